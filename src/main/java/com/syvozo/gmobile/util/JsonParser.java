/*
 * Builds geofence objects from server JSON. parseGeofenceLocal copies fields into a GeofenceLocal
 * tagged with the current session's resource id. parseGeofencePro turns a comma-separated point
 * string into a JSON array of points and renames keys in the "dr" object before building a
 * GeofencePro. Both catch JSONException and print its stack trace. If the failure comes before
 * construction, null is returned.
 */
package com.syvozo.gmobile.util;

import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.resources.GeofenceLocal;
import com.syvozo.gmobile.wialon.resources.GeofencePro;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser {

    public static GeofenceLocal parseGeofenceLocal(JSONObject jsonObject) {
        GeofenceLocal geofence = null;
        Session session = Session.getCurrentSession();
        // A current session must exist, and this lookup sits outside the try block.
        int resourceId = session.resources.getId();
        try {
            geofence = new GeofenceLocal(jsonObject.getInt("id"), resourceId, jsonObject.getString("n"),
                    jsonObject.getString("d"), jsonObject.getInt("t"), jsonObject.getInt("w"), jsonObject.getInt("f"),
                    jsonObject.getLong("c"), jsonObject.getJSONArray("p"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return geofence;
    }

    public static GeofencePro parseGeofencePro(JSONObject jsonObject, int resourceId) {
        GeofencePro geofencePro = null;

        try {
            String stringPolygon = jsonObject.getString("p");
            StringTokenizer tokenizer = new StringTokenizer(stringPolygon, ",");
            JSONArray jsonArray = new JSONArray();
            JSONObject jsonObj = new JSONObject();
            List<String> pointParts = new ArrayList<>();

            // points come as "y,x,r" triples
            while (tokenizer.hasMoreTokens()) {

                pointParts.add(tokenizer.nextToken());
                if (pointParts.size() == 3) {
                    // Tokens come as y, x, r, so "10.5,20.5,100" becomes {x:20.5, y:10.5,
                    // r:100.0}; a trailing group of fewer than three tokens is dropped.
                    jsonObj.put("x", Double.parseDouble(pointParts.get(1)));
                    jsonObj.put("y", Double.parseDouble(pointParts.get(0)));
                    jsonObj.put("r", Double.parseDouble(pointParts.get(2)));
                    jsonArray.put(jsonObj);
                    jsonObj = new JSONObject();
                    pointParts.clear();
                }
            }
            JSONObject dr = jsonObject.getJSONObject("dr");
            // The replacement runs over the whole serialized object, so a key such as "a_b"
            // becomes "aB", and any value text containing "_b" or "_e" changes as well.
            String drString = dr.toString().replace("_b", "B").replace("_e", "E");
            dr = new JSONObject(drString);
            geofencePro = new GeofencePro(jsonObject.getString("n"), jsonObject.getInt("t"),
                    jsonObject.getInt("d"), jsonArray, dr, resourceId);
            // This runs after construction, so if "i" is missing the exception still leaves a
            // non-null geofence with no id set.
            geofencePro.setId(jsonObject.getInt("i"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return geofencePro;
    }




}

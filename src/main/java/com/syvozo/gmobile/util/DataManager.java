/*
 * Keeps app settings in Android SharedPreferences through static helpers. The server list is
 * stored as one JSON array string, the first-launch flag flips once, and a geofence-name display
 * flag is kept. Most values share the preferences file named by SHARED_PREFERENCES. The
 * geofence-name flag lives in a separate file named by SHOW_GEOFENCE_NAME, which is also its key.
 * Writes use apply(), so they are queued and not committed before the method returns.
 */
package com.syvozo.gmobile.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvozo.gmobile.wialon.WialonServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    public static final String SHARED_PREFERENCES = "shared_preferences";
    public static final String WIALON_SERVERS = "wialon_servers";
    public static final String FIRST_LAUNCH = "first_launch";
    public static final String WIALON_SERVER = "wialon_server";
    public static final String PASSWORD = "password";
    public static final String LOGIN = "login";
    public static final String CREDENTIALS = "credentials";
    public static final String SHOW_GEOFENCE_NAME = "show_geo_names";

    public static void saveWialonServers(Context context, List<WialonServer> wialonServers) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONArray jsonArray = new JSONArray();
        for (WialonServer server : wialonServers) {
            // Each server supplies its own JSON through toJSON(), and the whole list replaces any
            // list stored earlier.
            jsonArray.put(server.toJSON());
        }
        sp.edit().putString(WIALON_SERVERS, jsonArray.toString()).apply();
    }

    public static boolean getShowGeoNames(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHOW_GEOFENCE_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(SHOW_GEOFENCE_NAME, false);
    }

    public static void setShowGeoNames(Context context, boolean isShow) {
        SharedPreferences sp = context.getSharedPreferences(SHOW_GEOFENCE_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(SHOW_GEOFENCE_NAME, isShow).apply();
    }

    public static boolean isFirstLaunch(Context context){
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // The default is true when the key was never written, so the first call returns true and
        // stores false, and every later call returns false.
        boolean isFirst = sp.getBoolean(FIRST_LAUNCH, true);
        if(isFirst){
           sp.edit().putBoolean(FIRST_LAUNCH, false).apply();
        }
        return isFirst;
    }

    public static List<WialonServer> getWialonServers(Context context) {
        SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // When nothing has been saved, the default value cannot be parsed as a JSON array, so the
        // catch below leaves the list empty.
        String wialonServersString = sp.getString(WIALON_SERVERS, "");
        List<WialonServer> wialonServers = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(wialonServersString);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                // Entries for which getInstance returns null are skipped, and the loop goes on to
                // the next entry.
                WialonServer wialonServer = WialonServer.getInstance(jsonObject);
                if(wialonServer != null){
                    wialonServers.add(wialonServer);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return wialonServers;
    }

    /**
     * Private so that the class is used only through its static methods.
     */
    private DataManager(){

    }

}

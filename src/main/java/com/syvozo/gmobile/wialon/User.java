/*
 * Wraps the user JSON from login and tracks which geofences the user has enabled, grouped by
 * resource id. The enabled list lives in the custom property "zlst" under "prp" for LOCAL or "pup"
 * for PRO, as a JSON array of "resId_zoneId" strings. parseActiveGeofences turns it into a map of
 * resource id to zone id set, built lazily by getActiveGeofences. enableZone edits that map,
 * writes the whole list back through Session, and on success stores the server's value and parses
 * it again. updateZone sends geofence edits, first fetching zone data for LOCAL zones that lack
 * it.
 */
package com.syvozo.gmobile.wialon;

import android.util.SparseArray;

import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.util.JsonParser;
import com.syvozo.gmobile.wialon.resources.Geofence;
import com.syvozo.gmobile.wialon.resources.GeofenceLocal;
import com.syvozo.gmobile.wialon.resources.Resources;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    private JSONObject data;
    private Session session;
    /**
     * Null until getActiveGeofences first runs; parseActiveGeofences always rebuilds it from
     * scratch.
     */
    private SparseArray<HashSet<Integer>> activeGeoZones;
    private int id;

    public User(JSONObject data, Session session) {
        this.data = data;
        // optInt yields 0 when the reply has no "id".
        id = data.optInt("id");
        this.session = session;
    }

    public JSONObject getData() {
        return data;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The local set changes before the request is sent and is not rolled back on error. Example:
     * resource 5 holding {12}, enabling zone 7 sends ["5_12","5_7"], with order following HashSet
     * iteration. On success the stored "zlst" becomes the server's "v" value and the map is
     * rebuilt from it.
     */
    public void enableZone(final Geofence zone, final boolean enable) {
        SparseArray<HashSet<Integer>> data = getActiveGeofences();
        HashSet<Integer> zones = data.get(zone.getResId());
        if(zones == null){
            zones = new HashSet<Integer>();
            data.put(zone.getResId(), zones);
        }
        if(enable){
            zones.add(zone.getId());
        } else {
            zones.remove(zone.getId());
        }
        JSONArray array = new JSONArray();
        for (int i = 0; i < data.size(); i++) {
            HashSet<Integer> list = data.valueAt(i);
            for (Integer id : list) {
                array.put(data.keyAt(i)+"_"+id);
            }
        }
        session.updateItemCustomProperty(id, "zlst", array.toString(), new JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // Flags the render manager so the map picks up the changed zone list.
                session.getRenderManager().setShouldUpdate(true);
                String key = session.wialonType == Session.WIALON_TYPE_LOCAL ? "prp" : "pup";
                try {
                    User.this.data.optJSONObject(key).put("zlst", json.getString("v"));
                    parseActiveGeofences();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onSuccess(json);
            }

            @Override
            public boolean onError(int code) {
                return super.onError(code);
            }
        });
    }

    /**
     * PRO forwards errors and array replies from the update to the caller's handler. LOCAL
     * requires a GeofenceLocal. If the zone has no data, only that one id is fetched and the first
     * element of the reply is parsed. It is stored in the resources' geofences, takes the name of
     * the passed zone so a rename is kept, and goes through updateZone again. A failed parse
     * reports -1.
     */
    public void updateZone(final Geofence zone, final JsonCallback handler) {
        // Captured at call time, so a fetched zone is stored in the resources that were current
        // when the update began.
        final Resources data = session.resources;
        switch (session.wialonType) {
            case Session.WIALON_TYPE_PRO:
                session.updateZone(zone.getResId(), zone.getId(), "update", zone, new JsonCallback() {
                    @Override
                    public boolean onError(int code) {
                        return handler.onError(code);
                    }

                    @Override
                    public void onSuccess(JSONArray json) {
                        handler.onSuccess(json);
                    }
                });
                break;
            case Session.WIALON_TYPE_LOCAL:
                List<Long> zones = new ArrayList<>();
                zones.add((long) zone.getId());
                final GeofenceLocal localZone = (GeofenceLocal) zone;
                if(localZone.hasData()) {
                    session.updateZone(localZone.getResId(), localZone.getId(), "update", localZone, handler);
                } else {
                    session.getZoneData(localZone.getResId(), zones, new JsonCallback() {
                        @Override
                        public void onSuccess(JSONArray json) {
                            GeofenceLocal localZone = null;
                            try {
                                localZone = JsonParser.parseGeofenceLocal(json.getJSONObject(0));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if(localZone != null) {
                                data.getGeofences().put(localZone.getId(), localZone);
                                localZone.setName(zone.getName());
                                updateZone(localZone, handler);
                            } else {
                                handler.onError(-1);
                            }
                        }

                        @Override
                        public boolean onError(int code) {
                            return handler.onError(code);
                        }
                    });
                }

        }
    }

    public SparseArray<HashSet<Integer>> getActiveGeofences() {
        if(activeGeoZones == null){
            parseActiveGeofences();
        }
        return activeGeoZones;
    }

    public void parseActiveGeofences() {
        // A missing "prp"/"pup" object, or a missing "zlst" (optString gives "", which JSONArray
        // rejects), throws JSONException. It is caught and leaves the map empty.
        String key = session.wialonType == Session.WIALON_TYPE_LOCAL ? "prp" : "pup";
        activeGeoZones = new SparseArray<>();
        try {
            String val = data.getJSONObject(key).optString("zlst");
            if(val != null){
                JSONArray list = new JSONArray(val);
                for(int i=0; i<list.length(); i++){
                    String line = list.getString(i);
                    if(line != null && !line.isEmpty()){
                        // Example: "5_12" gives resource 5, zone 12, and "5_12_x" also gives 5 and
                        // 12 since extra parts are ignored. "abc_12" and entries without "_" are
                        // skipped, and duplicates collapse in the set. The local array named data
                        // hides the field inside this block.
                        String data[] = line.split("_");
                        if(data.length >= 2){
                            Integer resId = Util.getInt(data[0]);
                            Integer zoneId = Util.getInt(data[1]);
                            if(resId != null && zoneId != null){
                                HashSet<Integer> set = activeGeoZones.get(resId);
                                if(set == null){
                                    set = new HashSet<>();
                                    activeGeoZones.put(resId, set);
                                }
                                set.add(zoneId);
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * False when the resource has no set at all.
     */
    public boolean isGeofenceEnabled(Geofence geofence) {
        SparseArray<HashSet<Integer>> data = getActiveGeofences();
        HashSet<Integer> zones = data.get(geofence.getResId());
        return zones != null && zones.contains(geofence.getId());
    }
}

/*
 * Holds a pro-server geofence with its points array and its description as a JSON object, while
 * name, type and radius live in Geofence.
 */
package com.syvozo.gmobile.wialon.resources;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geofence for WIALON_TYPE_PRO. The description stays a raw JSON object, not a string as in
 * GeofenceLocal.
 */
public class GeofencePro extends Geofence {
    private JSONArray points;
    private JSONObject description;

    /**
     * Leaves points and description null, so these fields come only from the setters.
     */
    public GeofencePro() {
    }

    public GeofencePro(String name, int type, int radius, JSONArray points, JSONObject description, int resId) {
        super(name, type, radius);
        this.description = description;
        this.points = points;
        // Unlike GeofenceLocal's full constructor, this sets no id; the id keeps the Geofence
        // default until setId is called.
        setResId(resId);
    }

    public JSONObject getDescription() {
        return description;
    }

    public void setDescription(JSONObject description) {
        this.description = description;
    }

    public JSONArray getPoints() {
        return points;
    }

    public void setPoints(JSONArray points) {
        this.points = points;
    }
}

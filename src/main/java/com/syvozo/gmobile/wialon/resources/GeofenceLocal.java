/*
 * Holds a local-server geofence in one of two forms. The light form comes from getInstance and
 * carries only the identifying fields. The full form carries shape and style data, either from the
 * long constructor or from the setters. hasData tells the two forms apart by checking points
 * alone.
 */
package com.syvozo.gmobile.wialon.resources;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Geofence for WIALON_TYPE_LOCAL. getInstance fills only the id, name and resource id, so
 * points, description, flag and color stay unset until the setters or the full constructor supply
 * them.
 */
public class GeofenceLocal extends Geofence {

    private JSONArray points;
    private String description;
    private int flag;
    private long color;

    /**
     * Reached only through getInstance, which then sets the id, name and resource id by setter.
     */
    private GeofenceLocal() {}

    public GeofenceLocal(int id, int resId, String name, String descr, int type, int radius,
            int flag, long color, JSONArray points) {
        // Name, type and radius go to Geofence, and id and resId are applied through setters once
        // the superclass constructor has run.
        super(name, type, radius);
        this.description = descr;
        this.flag = flag;
        this.color = color;
        this.points = points;
        setId(id);
        setResId(resId);
    }


    public static Geofence getInstance(JSONObject json, int resId) {
        // A missing "id" and an explicit JSON null both return null, which makes Resources skip
        // the entry; an id that is not a number gives 0 from optInt.
        if (json.isNull("id")) return null;
        GeofenceLocal geofence = new GeofenceLocal();
        geofence.setId(json.optInt("id"));
        geofence.setName(json.optString("n"));
        geofence.setResId(resId);
        return geofence;
    }

    public boolean hasData() {
        // Only points are checked, so an object with points but no description still counts as
        // having data, and setPoints(null) returns it to the light form.
        return points != null;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public long getColor() {
        return color;
    }

    public void setColor(long color) {
        this.color = color;
    }

    public JSONArray getPoints() {
        return points;
    }

    public void setPoints(JSONArray points) {
        this.points = points;
    }
}

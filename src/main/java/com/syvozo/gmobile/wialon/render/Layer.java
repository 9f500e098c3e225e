/*
 * Holds one render layer: its name and optional map bounds, read from a server reply, plus a unit
 * id and an enabled flag that are kept only on the client. Bounds are filled only when the reply
 * has a "bounds" array of exactly four entries, read as minLat, minLon, maxLat, maxLon. Any entry
 * that is not a number becomes 0. If the array is missing or has a different length, bounds stays
 * null.
 */
package com.syvozo.gmobile.wialon.render;

import com.syvozo.gmobile.wialon.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class Layer {

    private String name;

    /**
     * Stays 0 until RenderManager sets it to the track's item id.
     */
    private int unitId = 0;

    /**
     * New layers count as enabled; RenderManager updates this only after a batch succeeds.
     */
    private boolean enabled = true;

    public Layer(JSONObject data) {
        this.name = Util.getString(data, "name");
        JSONArray b = data.optJSONArray("bounds");
        if (b != null && b.length() == 4) {
            LayerBounds r = new LayerBounds();

            r.minLat = b.optDouble(0, 0);
            r.minLon = b.optDouble(1, 0);
            r.maxLat = b.optDouble(2, 0);
            r.maxLon = b.optDouble(3, 0);

            bounds = r;
        }
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public LayerBounds bounds;

    public int getUnitId() {
        return unitId;
    }

    public void setUnitId(int unitId) {
        this.unitId = unitId;
    }

    public static class LayerBounds {

        public double minLat;
        public double minLon;
        public double maxLat;
        public double maxLon;

    }
}

/*
 * Builds a pro-format geofence JSON by hand and checks how JsonParser.parseGeofencePro maps its
 * fields, including the resource id passed as a separate argument.
 */
package com.syvozo.gmobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syvozo.gmobile.wialon.resources.GeofencePro;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {

    @Test
    public void proGeofenceReadsLatLonRadiusTriplesAndDropsAPartialOne() throws Exception {
        JSONObject json = new JSONObject().put("i", 4).put("n", "Depot").put("t", 3).put("d", 250)
                .put("p", "51.19,71.4,250,51.2,71.5,0,52.0").put("dr", new JSONObject().put("a_b", 1));
        GeofencePro zone = JsonParser.parseGeofencePro(json, 2004);
        assertEquals(4, zone.getId());
        assertEquals(2004, zone.getResId());
        assertEquals(250, zone.getWidth());
        JSONArray points = zone.getPoints();
        assertEquals(2, points.length());
        // Longitude is stored under "x" and latitude under "y".
        assertEquals(71.4, points.getJSONObject(0).getDouble("x"), 0);
        assertEquals(51.19, points.getJSONObject(0).getDouble("y"), 0);
        assertEquals(250, points.getJSONObject(0).getDouble("r"), 0);
        assertEquals(71.5, points.getJSONObject(1).getDouble("x"), 0);
        // The key "a_b" inside "dr" comes back as "aB".
        assertEquals(1, zone.getDescription().getInt("aB"));

        json.remove("dr");
        // Without "dr" the parser returns null instead of a zone.
        assertNull(JsonParser.parseGeofencePro(json, 2004));
    }
}

/*
 * Checks how User reads and writes the "zlst" custom property, a JSON list of "resourceId_zoneId"
 * strings marking which geofences are enabled. The helpers build a Session for a given server type
 * and a User whose properties sit under a chosen key. The second test replaces the api client so
 * every write is captured instead of sent. The last test logs in through TestHost and waits for
 * resources before renaming a local zone.
 */
package com.syvozo.gmobile.wialon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.WithStandInServer;
import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.wialon.pro.WialonApiClientPro;
import com.syvozo.gmobile.wialon.resources.Geofence;
import com.syvozo.gmobile.wialon.resources.GeofenceLocal;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UserTest extends WithStandInServer {

    /**
     * Only serverType varies here; the first test shows it decides which properties key User
     * reads.
     */
    private static Session session(String type) throws Exception {
        return new Session(WialonServer.getInstance(new JSONObject()
                .put("id", 1).put("sdkUrl", "http://sdk-01.tracking.example/ajax.html").put("serverType", type)));
    }

    private static User user(Session session, String propsKey, String zlst) throws Exception {
        // zlst is stored as a string holding a JSON array, inside the properties object placed
        // under propsKey.
        return new User(new JSONObject().put("id", 7).put(propsKey, new JSONObject().put("zlst", zlst)), session);
    }

    private static Geofence zone(int resId, int id) {
        Geofence zone = new Geofence();
        zone.setResId(resId);
        zone.setId(id);
        return zone;
    }

    @Test
    public void zlstParsesResourceZonePairsFromTheServerTypesProperties() throws Exception {
        // Pro users read "pup". "5_12" and "5_13" give resource 5 zones 12 and 13, and "6_3_9"
        // still gives zone 3 for resource 6, so parts after the second are ignored. "bad", "x_1"
        // and "" add nothing, leaving two resources.
        User pro = user(session("pro"), "pup", "[\"5_12\",\"5_13\",\"6_3_9\",\"bad\",\"x_1\",\"\"]");
        assertEquals(2, pro.getActiveGeofences().size());
        assertEquals(new HashSet<>(Arrays.asList(12, 13)), pro.getActiveGeofences().get(5));
        assertEquals(Collections.singleton(3), pro.getActiveGeofences().get(6));
        assertTrue(pro.isGeofenceEnabled(zone(5, 12)));
        assertFalse(pro.isGeofenceEnabled(zone(5, 3)));

        // Local users read "prp"; zlst under "pup" is ignored in a local session, leaving no
        // active zones.
        User local = user(session("local"), "prp", "[\"2_1\"]");
        assertTrue(local.isGeofenceEnabled(zone(2, 1)));
        assertEquals(0, user(session("local"), "pup", "[\"2_1\"]").getActiveGeofences().size());
    }

    @Test
    public void enableZoneRewritesTheWholeZlstList() throws Exception {
        Session session = session("pro");
        String[] sent = new String[2];
        // Overriding updateCustomProperty stores the property name and value in sent, so each
        // write can be inspected without a request.
        session.wialonApiClient = new WialonApiClientPro("http://sdk-01.tracking.example/ajax.html") {
            @Override
            public void updateCustomProperty(int itemId, String name, String value, JsonCallback jsonCallback) {
                sent[0] = name;
                sent[1] = value;
            }
        };
        User user = user(session, "pup", "[\"5_12\",\"6_3\"]");
        // Enabling 5_14 sends the whole list with the new pair added, not just the change; the
        // sets make order irrelevant.
        user.enableZone(zone(5, 14), true);
        assertEquals("zlst", sent[0]);
        assertEquals(set("5_12", "5_14", "6_3"), set(new JSONArray(sent[1])));
        // Disabling removes only 6_3 from the sent list, and the user's own state follows, so
        // isGeofenceEnabled turns false.
        user.enableZone(zone(6, 3), false);
        assertEquals(set("5_12", "5_14"), set(new JSONArray(sent[1])));
        assertFalse(user.isGeofenceEnabled(zone(6, 3)));
    }

    private static Set<Object> set(Object... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static Set<Object> set(JSONArray array) {
        Set<Object> values = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            // opt keeps each element's type, so the strings compare equal to those given to
            // set(Object...).
            values.add(array.opt(i));
        }
        return values;
    }

    @Test
    public void localZoneLoadsItsFullDataBeforeTheRename() {
        // The courier account is expected to have a local zone at index 2 listed without its
        // points.
        TestHost.enterTabs("courier", "courier1");
        Session session = Session.getCurrentSession();
        TestHost.loopUntil(() -> session.resources != null);
        GeofenceLocal listed = (GeofenceLocal) session.resources.getGeofences().get(2);
        // The listed zone has no data yet, so updateZone must fetch the full zone before sending
        // the rename with all four points.
        assertFalse(listed.hasData());
        listed.setName("Tech Park East");
        JSONArray[] answer = new JSONArray[1];
        session.getUser().updateZone(listed, new JsonCallback() {
            @Override
            public void onSuccess(JSONArray json) {
                answer[0] = json;
            }
        });
        TestHost.loopUntil(() -> answer[0] != null);
        GeofenceLocal loaded = (GeofenceLocal) session.resources.getGeofences().get(2);
        assertTrue(loaded.hasData());
        assertEquals(4, loaded.getPoints().length());
        // The answer's second element is the updated zone, with its new name under "n" and its
        // points under "p".
        assertEquals("Tech Park East", answer[0].optJSONObject(1).optString("n"));
        assertEquals(4, answer[0].optJSONObject(1).optJSONArray("p").length());
    }
}

/*
 * Checks when a unit counts as offline and how Position reads a message in each dialect.
 * unitWithMessageAt builds a unit from a one-item search reply, with or without a position.
 */
package com.syvozo.gmobile.wialon.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.wialon.Session;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class UnitTest {

    @After
    public void reset() {
        TestHost.reset();
    }

    private static Unit unitWithMessageAt(Session session, long seconds) throws Exception {
        // A zero time leaves out "pos" entirely, giving a unit with no message.
        String pos = seconds == 0 ? "" : ",\"pos\":{\"y\":51,\"x\":71,\"t\":" + seconds + "}";
        return Unit.parseSearchResult(new JSONObject("{\"items\":[{\"id\":1,\"nm\":\"U\"" + pos + "}]}"), session).get(1);
    }

    @Test
    public void unitIsOfflineFromThirtyMinutesOrWithoutMessages() throws Exception {
        Session session = TestHost.cannedSession(new HashMap<>());
        long now = System.currentTimeMillis() / 1000;
        // The limit is thirty minutes: a message 29 minutes old is online, while one exactly 30
        // minutes old is offline.
        assertFalse(unitWithMessageAt(session, now - 29 * 60).isOffline());
        assertTrue(unitWithMessageAt(session, now - 30 * 60).isOffline());
        assertTrue(unitWithMessageAt(session, 0).isOffline());
        // A message time in the future does not count as offline.
        assertFalse(unitWithMessageAt(session, now + 600).isOffline());
    }

    @Test
    public void positionIsReadInBothDialects() throws Exception {
        Position pro = Position.getInstance(new JSONObject(
                "{\"pos\":{\"y\":51.1,\"x\":71.4,\"t\":90,\"s\":40,\"sc\":7,\"c\":180,\"p\":{\"a\":1}}}"), Session.WIALON_TYPE_PRO);
        // The message time is returned in milliseconds: 90 s becomes 90000.
        assertEquals("51.1 71.4 90000 40 7 180 1", pro.getLat() + " " + pro.getLon() + " " + pro.getTime() + " "
                + pro.getSpeed() + " " + pro.getSatellitesCount() + " " + pro.getCourse() + " " + pro.getParameters().opt("a"));
        // A "pos" without coordinates gives null.
        assertNull(Position.getInstance(new JSONObject("{\"pos\":{}}"), Session.WIALON_TYPE_PRO));

        // Local: coordinates from "pos", message time and parameters from "lmsg".
        Position local = Position.getInstance(new JSONObject(
                "{\"pos\":{\"y\":51.1,\"x\":71.4,\"t\":5,\"s\":40},\"lmsg\":{\"t\":90,\"p\":{\"a\":2}}}"), Session.WIALON_TYPE_LOCAL);
        // Time 90 comes from "lmsg", not the 5 in "pos", and parameter a is 2 from "lmsg".
        assertEquals("51.1 71.4 90000 40 2", local.getLat() + " " + local.getLon() + " " + local.getTime() + " "
                + local.getSpeed() + " " + local.getParameters().opt("a"));
        // Without "lmsg" a local position is null even when coordinates are present.
        assertNull(Position.getInstance(new JSONObject("{\"pos\":{\"y\":51.1,\"x\":71.4}}"), Session.WIALON_TYPE_LOCAL));
    }
}

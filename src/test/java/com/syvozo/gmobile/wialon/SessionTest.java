/*
 * Runs Session.loadUnits three times against answers canned with TestHost.cannedSession and checks
 * how each search reply is merged into session.units. reply builds search items from "id:time"
 * strings and ids lists a SparseArray's keys. An EventMachine listener records the list and unit
 * update events in order. Each load is followed by idling the main looper so the reply is applied
 * before the assertions.
 */
package com.syvozo.gmobile.wialon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.SparseArray;

import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.wialon.unit.Position;
import com.syvozo.gmobile.wialon.unit.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    @After
    public void reset() {
        TestHost.reset();
    }

    /** Search reply with units "id:time" (message time in seconds). */
    private static String reply(String... units) {
        // For example reply("1:100") gives
        // {"items":[{"id":1,"nm":"U1","pos":{"y":51,"x":71,"t":100}}]}.
        StringBuilder items = new StringBuilder();
        for (String u : units) {
            String[] f = u.split(":");
            items.append(items.length() == 0 ? "" : ",").append("{\"id\":").append(f[0]).append(",\"nm\":\"U").append(f[0])
                    .append("\",\"pos\":{\"y\":51,\"x\":71,\"t\":").append(f[1]).append("}}");
        }
        return "{\"items\":[" + items + "]}";
    }

    private static String ids(SparseArray<Unit> units) {
        List<Integer> ids = new ArrayList<>();
        // SparseArray keeps keys in ascending order, so the list is sorted whatever the reply
        // order.
        for (int i = 0; i < units.size(); i++) ids.add(units.keyAt(i));
        return ids.toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mergeAddsNewUnitsMovesChangedOnesAndDropsAbsentOnes() {
        Map<String, String> answers = new HashMap<>();
        Session session = TestHost.cannedSession(answers);
        List<Object> events = new ArrayList<>();
        EventMachine.getInstance().addListener((event, data) -> {
            // Only the two update events are recorded; a null payload is written with an empty id
            // part.
            if (event == EventMachine.UNITS_LIST_UPDATED || event == EventMachine.UNITS_UPDATED) events.add(event + " " + (data == null ? "" : ids((SparseArray<Unit>) data)));
        });
        // Both services the session may call are answered; the locations reply is empty.
        answers.put("gis/get_locations", "{\"locations\":[]}");
        answers.put("core/search_items", reply("1:100", "2:100", "3:100"));
        session.loadUnits();
        shadowOf(Looper.getMainLooper()).idle();
        Unit first = session.units.get(1);
        Position unchanged = session.units.get(2).position;

        answers.put("core/search_items", reply("1:200", "2:100", "4:100"));
        session.loadUnits();
        shadowOf(Looper.getMainLooper()).idle();
        // Unit 3, absent from the second reply, is dropped and unit 4 is added.
        assertEquals("[1, 2, 4]", ids(session.units));
        // The existing unit object is updated in place, and its time of 200 s is stored as 200000
        // ms.
        assertSame(first, session.units.get(1));
        assertEquals(200000L, (long) first.getLastMessageTime());
        // Unit 2 still reports time 100, so its Position object is left untouched.
        assertSame(unchanged, session.units.get(2).position);

        // With the same ids only the units whose message time changed are reported.
        answers.put("core/search_items", reply("1:300", "2:100", "4:100"));
        session.loadUnits();
        shadowOf(Looper.getMainLooper()).idle();
        // The two "7 " entries with no ids come from the first two loads, where the id set
        // changed. "1 [1]" comes from the third and names only unit 1, whose time went from 200 to
        // 300.
        assertEquals("[7 , 7 , 1 [1]]", events.toString());
    }
}

/*
 * Checks that ServiceInterval parses service intervals in both dialects and gives, for each kind
 * an interval sets, how much is left before the next service. A positive value means left and a
 * negative one means overdue.
 */
package com.syvozo.gmobile.wialon.unit;

import static org.junit.Assert.assertEquals;

import com.syvozo.gmobile.wialon.Session;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ServiceIntervalTest {

    /**
     * A null value leaves that counter out, like a unit that does not report it.
     */
    private static HashMap<String, Integer> counters(Integer km, Integer hours) {
        HashMap<String, Integer> counters = new HashMap<>();
        if (km != null) counters.put(Unit.COUNTER_MILEAGE, km);
        if (hours != null) counters.put(Unit.COUNTER_ENGINE_HOURS, hours);
        return counters;
    }

    @Test
    public void intervalsGiveWhatIsLeftOrOverdueForEachKindSet() throws Exception {
        // 150 days and one minute ago in seconds; the extra minute keeps the day count at whole
        // days.
        long daysAgo150 = System.currentTimeMillis() / 1000 - 150 * 86400 - 60;
        // Entry "2" has no id and is skipped, so only Oil remains.
        List<ServiceInterval> pro = ServiceInterval.parseIntervals(new JSONObject("{\"1\":{\"id\":1,\"txt\":\"Oil\",\"im\":10000,"
                + "\"ids\":180,\"ie\":250,\"pm\":80000,\"pd\":" + daysAgo150 + ",\"pe\":3000},\"2\":{\"nm\":\"no id\"}}"), Session.WIALON_TYPE_PRO);
        assertEquals(1, pro.size());
        assertEquals("Oil", pro.get(0).description);
        // Mileage 10000 from the last service at 80000 is due at 90000, so 88650 leaves 1350.
        // Engine hours 250 from 3000 are due at 3250, so 3120 leaves 130. The day interval of 180
        // from 150 days ago leaves 30.
        assertEquals("{engine_hours=130, mileage=1350, time=30}", new TreeMap<>(pro.get(0).getIntervals(counters(88650, 3120))).toString());
        // At 91000 km and 3270 h both are past due, by 1000 and 20.
        assertEquals("{engine_hours=-20, mileage=-1000, time=30}", new TreeMap<>(pro.get(0).getIntervals(counters(91000, 3270))).toString());
        // Without counters only the days are known.
        assertEquals("{time=30}", pro.get(0).getIntervals(counters(null, null)).toString());

        ServiceInterval local = ServiceInterval.parseIntervals(new JSONObject("{\"2\":{\"id\":2,\"t\":\"Tyres\",\"im\":15000,"
                + "\"pm\":400,\"it\":90,\"pt\":" + daysAgo150 + "}}"), Session.WIALON_TYPE_LOCAL).get(0);
        assertEquals("Tyres", local.description);
        // Local keys: mileage 15000 from 400 is due at 15400, so 15800 gives -400. Ninety days
        // from 150 days ago gives -60. This entry sets no engine hours, so the 10 h counter is
        // ignored.
        assertEquals("{mileage=-400, time=-60}", new TreeMap<>(local.getIntervals(counters(15800, 10))).toString());
    }
}

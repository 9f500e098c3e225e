/*
 * Parses report results in both dialects, where the second Report argument picks the keys: 0 reads
 * "nm" and "r", and 1 reads "name" and "rows".
 */
package com.syvozo.gmobile.wialon.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {

    @Test
    public void tableHeadersAreReadUnderEachDialectsKeys() throws Exception {
        Report pro = new Report(new JSONObject("{\"reportResult\":{\"tables\":["
                + "{\"nm\":\"unit_trips\",\"r\":12},{\"nm\":\"unit_stays\",\"r\":3}]}}"), 0);
        Report local = new Report(new JSONObject("{\"reportResult\":{\"tables\":["
                + "{\"name\":\"unit_trips\",\"rows\":7}]}}"), 1);
        // Tables keep reply order, so index 1 is unit_stays.
        assertEquals(2, pro.tables.size());
        assertEquals("unit_stays", pro.tables.get(1).name);
        assertEquals(12, pro.tables.get(0).numberOfRows);
        assertEquals("unit_trips", local.tables.get(0).name);
        assertEquals(7, local.tables.get(0).numberOfRows);
        // A result without "tables" gives an empty list, not null.
        assertTrue(new Report(new JSONObject("{\"reportResult\":{}}"), 0).tables.isEmpty());
    }
}

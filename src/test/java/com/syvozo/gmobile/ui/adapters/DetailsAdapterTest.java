/*
 * Builds a unit from canned JSON and a canned session, then binds every row of DetailsAdapter by
 * hand and checks the texts in order: name, location, last activity, speed and sensors, and after
 * loadDetailedInformation the service intervals. rows creates a fresh holder for each position, so
 * holder reuse plays no part in those checks; the last check reuses one holder on purpose.
 */
package com.syvozo.gmobile.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.wialon.unit.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DetailsAdapterTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        TestHost.reset();
    }

    /**
     * Row 0 is read from unit_name, every other row as name = value.
     */
    private static List<String> rows(DetailsAdapter adapter, Application context) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            rows.add(i == 0 ? ((TextView) holder.itemView.findViewById(R.id.unit_name)).getText().toString()
                    : ((TextView) holder.itemView.findViewById(R.id.name)).getText() + " = "
                    + ((TextView) holder.itemView.findViewById(R.id.value)).getText());
        }
        return rows;
    }

    @Test
    public void rowsShowInfoThenSensorsThenServiceIntervalsOnceLoaded() throws Exception {
        // Puts the Oil service date a minute past 150 days ago.
        long daysAgo150 = System.currentTimeMillis() / 1000 - 150 * 86400 - 60;
        Map<String, String> answers = new HashMap<>();
        // The expected interval texts follow from these figures when cnm 88650000 reads as 88650
        // km: Oil 80000 + 10000 − 88650 = 1350 km left, 3000 + 250 − 3120 = 130 engine hours left
        // and 180 − 150 = 30 days left; Tyres 73250 + 15000 = 88250, so 400 km overdue.
        answers.put("core/search_item", "{\"cnm\":88650000,\"cneh\":3120,\"si\":{"
                + "\"1\":{\"id\":1,\"txt\":\"Oil\",\"im\":10000,\"ids\":180,\"ie\":250,\"pm\":80000,\"pd\":" + daysAgo150 + ",\"pe\":3000},"
                + "\"2\":{\"id\":2,\"txt\":\"Tyres\",\"im\":15000,\"pm\":73250}}}");
        // Sensor values keyed by sensor id: Ignition 1, Tank 12.5, Door 0.
        answers.put("unit/calc_last_message", "{\"1\":1,\"2\":12.5,\"3\":0}");
        Unit unit = Unit.parseSearchResult(new JSONObject("{\"items\":[{\"id\":7,\"nm\":\"Bus\",\"pos\":{\"y\":51,\"x\":71,\"s\":40,\"t\":1699964000},"
                + "\"sens\":{\"1\":{\"nm\":\"Ignition\",\"tp\":\"engine operation\",\"me\":\"On/Off\"},"
                + "\"2\":{\"nm\":\"Tank\",\"tp\":\"fuel level\",\"me\":\"l\"},\"3\":{\"nm\":\"Door\",\"tp\":\"digital\",\"me\":\"On/Off\"}}}]}"),
                TestHost.cannedSession(answers)).get(7);
        unit.setAddress("Main street");
        DetailsAdapter adapter = new DetailsAdapter(context, unit);
        // Before loading there are seven rows: name, location, last activity, speed and three
        // sensors.
        assertEquals(7, adapter.getItemCount());

        unit.loadDetailedInformation();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = rows(adapter, context);
        assertEquals("[Bus, Location = Main street]", rows.subList(0, 2).toString());
        assertTrue(rows.get(2).startsWith("Last activity = 14.11.2023"));
        // Tank shows two decimals with its unit; the on/off sensors show their texts for 1 and 0.
        assertEquals("[Speed, km/h = 40, Ignition = Вкл, Tank = 12.50 l, Door = Выкл]", rows.subList(3, 7).toString());
        assertTrue(rows.get(7).matches("Oil = Left: +30 days\nLeft: 1350 km\nLeft: 130 engine hours"));
        assertEquals("Tyres = Overdue by 400 km", rows.get(8));
        // Two service intervals bring the count to nine rows.
        assertEquals(9, rows.size());

        // A holder that showed the location row, reused for another row, reports no location tap.
        boolean[] located = new boolean[1];
        adapter.setOnClickListener(() -> located[0] = true);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 1);
        adapter.onBindViewHolder(holder, 1);
        // Rebinding row 2 into the holder used for row 1 must drop the location click.
        adapter.onBindViewHolder(holder, 2);
        holder.itemView.findViewById(R.id.details_item_layout).performClick();
        assertFalse(located[0]);
    }
}

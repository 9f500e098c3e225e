/*
 * Checks that TripReportAdapter turns a trips-and-stays report into a flat list of view types, and
 * that it binds trip, stay and header rows from the report's cells. The report helper builds a
 * Report whose JSON carries only each table's name and a number. It then replaces each table's
 * rows with rows parsed from the TRIP or STAY cell arrays. The test reads the type at every
 * adapter position and binds a few chosen positions to check the texts they show.
 */
package com.syvozo.gmobile.ui.adapters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.wialon.resources.Report;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripReportAdapterTest {

    private static final String TRIP = "{\"c\":[\"1\",{\"t\":\"08:00\",\"x\":71.4,\"y\":51.1},{\"t\":\"Depot\"},"
            + "{\"t\":\"08:30\",\"x\":71.5,\"y\":51.2},{\"t\":\"Market\"},\"0:30:00\",\"12.50 km\",\"25 km/h\","
            + "\"2.0 l\",\"40.0 l\",{\"t\":\"61 km/h\"}]}";
    private static final String STAY = "{\"c\":[\"1\",{\"t\":\"08:30\"},{\"t\":\"09:00\"},\"0:30:00\","
            + "{\"t\":\"Market\",\"x\":71.5,\"y\":51.2}]}";

    @Test
    public void positionsAndViewTypesFollowTheTripsAndStays() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TripReportAdapter both = new TripReportAdapter(context, report(2, 1));
        // With 2 trips and 1 stay there are seven positions: types 0 and 1, a type-2 header, the
        // two trips as type 3 at positions 3 and 4, another type-2 header at 5 and the stay as
        // type 4 at 6.
        assertArrayEquals(new int[]{0, 1, 2, 3, 3, 2, 4}, types(both));
        TripReportAdapter staysOnly = new TripReportAdapter(context, report(0, 2));
        // With no trips, the trip rows and their header are absent: five positions, with the only
        // type-2 header at 2 and the two stays at 3 and 4.
        assertArrayEquals(new int[]{0, 1, 2, 4, 4}, types(staysOnly));

        FrameLayout parent = new FrameLayout(context);
        RecyclerView.ViewHolder trip = both.onCreateViewHolder(parent, 3);
        // Position 4 is the second trip, so the holder reads TRIP's cells: cell 5 "0:30:00", cell
        // 6 "12.50 km", and the "t" of cell 10 for the maximum speed.
        both.onBindViewHolder(trip, 4);
        assertEquals("0:30:00", ((TextView) trip.itemView.findViewById(R.id.duration)).getText().toString());
        assertEquals("12.50 km", ((TextView) trip.itemView.findViewById(R.id.distance)).getText().toString());
        assertEquals("61 km/h", ((TextView) trip.itemView.findViewById(R.id.max_speed)).getText().toString());
        RecyclerView.ViewHolder stay = both.onCreateViewHolder(parent, 4);
        // Position 6 is the single stay, whose address is the "t" of STAY cell 4.
        both.onBindViewHolder(stay, 6);
        assertEquals("Market", ((TextView) stay.itemView.findViewById(R.id.address)).getText().toString());
        RecyclerView.ViewHolder header = staysOnly.onCreateViewHolder(parent, 2);
        // In the stays-only list, position 2 is the stays header, titled with the stay count, so 2
        // rows give "2 stays".
        staysOnly.onBindViewHolder(header, 2);
        assertEquals("2 stays", ((TextView) header.itemView.findViewById(R.id.title)).getText().toString());
    }

    private static int[] types(TripReportAdapter adapter) {
        // Asks the adapter for the type of every position from 0 up to getItemCount.
        int[] types = new int[adapter.getItemCount()];
        for (int i = 0; i < types.length; i++) types[i] = adapter.getItemViewType(i);
        return types;
    }

    /** A pro report with a trips and a stays table holding the given numbers of rows. */
    private static Report report(int trips, int stays) throws Exception {
        Report report = new Report(new JSONObject("{\"unitId\":1,\"reportResult\":{\"tables\":[{\"nm\":\"unit_trips\",\"r\":"
                + trips + "},{\"nm\":\"unit_stays\",\"r\":" + stays + "}]}}"), 0);
        // Report.Row's constructor, taking the enclosing Report and a JSONObject, is not public,
        // so it is fetched by reflection and made accessible.
        Constructor<Report.Row> row = Report.Row.class.getDeclaredConstructor(Report.class, JSONObject.class);
        row.setAccessible(true);
        String[] cells = {TRIP, STAY};
        int[] counts = {trips, stays};
        for (int t = 0; t < 2; t++) {
            List<Report.Row> rows = new ArrayList<>();
            for (int i = 0; i < counts[t]; i++) rows.add(row.newInstance(report, new JSONObject(cells[t])));
            // Table 0 gets TRIP rows and table 1 gets STAY rows, in the same order as "unit_trips"
            // and "unit_stays" in the report JSON; every row parses its own JSONObject.
            report.tables.get(t).rows = rows;
        }
        return report;
    }
}

/*
 * Checks the rows UnitsAdapter binds: the satellite level, message-age level, info-button state
 * icon and engine icon visibility, taken from each unit's position and engine sensor. It also
 * checks that each row shows its own unit's image and that the name filter ignores case and
 * survives a data swap. Units come from Unit.parseSearchResult on a session made by
 * TestHost.cannedSession, and TestHost is reset after each test.
 */
package com.syvozo.gmobile.ui.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.unit.Unit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnitsAdapterTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // The test calls cannedSession itself, so resetting here gives every test a fresh
        // TestHost.
        TestHost.reset();
    }

    /** A unit with an engine sensor; minutesAgo < 0 gives no position. */
    private static Unit unit(Session session, String name, int minutesAgo, int satellites, int speed) throws Exception {
        // The id is the name's hashCode, so the distinct names here give distinct ids; the sensor
        // with type "engine operation" becomes the unit's engineSensor.
        JSONObject item = new JSONObject().put("id", name.hashCode()).put("nm", name)
                .put("sens", new JSONObject("{\"1\":{\"nm\":\"Ignition\",\"tp\":\"engine operation\",\"me\":\"On/Off\"}}"));
        if (minutesAgo >= 0) {
            // "t" is in seconds: the current time in seconds minus minutesAgo * 60, so 120 gives a
            // message two hours old.
            item.put("pos", new JSONObject().put("y", 51).put("x", 71).put("sc", satellites).put("s", speed)
                    .put("t", System.currentTimeMillis() / 1000 - minutesAgo * 60L));
        }
        // The search result holds a single item, so the unit is read at index 0.
        return Unit.parseSearchResult(new JSONObject().put("items", new org.json.JSONArray().put(item)), session).valueAt(0);
    }

    private static List<String> names(UnitsAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (Unit unit : adapter.getArray()) names.add(unit.getName());
        return names;
    }

    private static int resource(ImageView view) {
        // The check compares which drawable resource the view was filled from, not pixels.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsShowIndicatorsAndOwnIconAndFilterByNameInAnyCase() throws Exception {
        Session session = TestHost.cannedSession(new HashMap<>());
        List<Unit> units = Arrays.asList(unit(session, "Bus a", 5, 0, 0), unit(session, "Truck b", 20, 3, 20),
                unit(session, "Van c", 120, 4, 0), unit(session, "truck d", 25 * 60, 4, 0), unit(session, "Van e", -1, 0, 0));
        // Truck b is the only unit whose engine sensor is on, and the only row below that expects
        // a VISIBLE engine icon.
        units.get(1).engineSensor.setValue(1);
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Only Bus a gets its own bitmap; the others keep whatever image parsing gave them.
        units.get(0).image = icon;
        UnitsAdapter adapter = new UnitsAdapter(context, units);
        UnitsAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        // Each row holds satellites, age, state icon and engine visibility. Bus a (5 min, 0
        // satellites, standing) gives low, high, online but still. Truck b (20 min, 3, speed 20)
        // gives medium, medium, online. Van c (2 h, 4) gives high, medium2, offline. truck d (25
        // h) gives high, low, offline. Van e, without a position, gives low, low, offline.
        int[][] expected = {
                {R.drawable.ic_level_low, R.drawable.ic_level_high, R.drawable.car_button_online_no_move, View.INVISIBLE},
                {R.drawable.ic_level_medium, R.drawable.ic_level_medium, R.drawable.car_button_online, View.VISIBLE},
                {R.drawable.ic_level_high, R.drawable.ic_level_medium2, R.drawable.car_button_offline, View.INVISIBLE},
                {R.drawable.ic_level_high, R.drawable.ic_level_low, R.drawable.car_button_offline, View.INVISIBLE},
                {R.drawable.ic_level_low, R.drawable.ic_level_low, R.drawable.car_button_offline, View.INVISIBLE}};
        for (int i = 0; i < units.size(); i++) {
            // One holder is rebound for every unit, so any indicator or image left over from the
            // previous unit would fail the checks.
            adapter.onBindViewHolder(row, i);
            assertEquals("row " + i, Arrays.toString(expected[i]), Arrays.toString(new int[]{resource(row.satLevel),
                    resource(row.timeLevel), resource(row.infoButtonIcon), row.engineIcon.getVisibility()}));
            // The row shows this unit's icon (the default one until its own arrives), never the last unit's.
            assertSame(units.get(i).image, ((BitmapDrawable) row.image.getDrawable()).getBitmap());
        }
        // "TRUCK" matches both "Truck b" and "truck d", so the match ignores case.
        adapter.setFilter("TRUCK");
        assertEquals(Arrays.asList("Truck b", "truck d"), names(adapter));
        // The swapped list holds Van c, truck d and Van e, and only truck d is left, so the filter
        // is applied again to the new data.
        adapter.swapData(units.subList(2, 5));
        assertEquals(Arrays.asList("truck d"), names(adapter));
        // A row without an adapter position, as while its data is swapped, ignores its map button.
        adapter.onCreateViewHolder(new FrameLayout(context), 0).itemView.findViewById(R.id.map_button).performClick();
    }
}

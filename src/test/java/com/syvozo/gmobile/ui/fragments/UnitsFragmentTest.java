/*
 * Drives the units tab from login to the map and tracks pages. It logs in through
 * TestHost.enterTabs and waits for the list to fill. It then filters the list with the toolbar
 * search, edits the session's unit map and lets the periodic refresh restore it, and finally opens
 * the map and tracks pages from list rows. The helpers read only the RecyclerView children
 * currently attached, so every check polls with TestHost.loopUntil instead of asserting once. All
 * steps share one TabActivity and one Session and depend on running in this order; the map step,
 * for example, expects the full list restored.
 */
package com.syvozo.gmobile.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.WithStandInServer;
import com.syvozo.gmobile.ui.TabActivity;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.unit.Unit;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tall screen lets all four rows exist as RecyclerView children at once, which the helpers need
 * because they only walk attached children.
 */
@Config(qualifiers = "w400dp-h1200dp")
public class UnitsFragmentTest extends WithStandInServer {
    /**
     * Expected display order of the list; it is compared with equals, so order and count must both
     * match.
     */
    private static final List<String> ALL = Arrays.asList("Bus 12", "Delivery van 3", "Tow truck 7", "Trailer 12");

    /**
     * Collects the text of view id from each attached row, top to bottom; rows not laid out are
     * not included.
     */
    private static List<String> column(RecyclerView list, int id) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(TestHost.text(list.getChildAt(i), id));
        }
        return out;
    }

    /** Icons are fetched from the server at 32 px; the default one is 48 px. */
    private static boolean iconsDownloaded(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ImageView image = list.getChildAt(i).findViewById(R.id.image);
            if (((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != 32) return false;
        }
        return true;
    }

    @Test
    public void unitsTabListsFiltersRefreshesAndOpensMapAndTrack() throws Exception {
        TabActivity tabs = TestHost.enterTabs("demo", "demo");
        Session session = Session.getCurrentSession();
        RecyclerView list = tabs.findViewById(R.id.list_contacts);
        // Index 2 of ALL is Tow truck 7, so this also waits for that row's address to be
        // non-empty, and for every row's icon to reach the downloaded size.
        TestHost.loopUntil(() -> column(list, R.id.name).equals(ALL) && !column(list, R.id.address).get(2).isEmpty()
                && iconsDownloaded(list));

        SearchView search = (SearchView) ((Toolbar) tabs.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // The upper-case query must still match "Tow truck 7" and nothing else, so the filter is
        // expected to ignore case; passing false only changes the text without submitting.
        search.setQuery("TRUCK", false);
        TestHost.loopUntil(() -> column(list, R.id.name).equals(Arrays.asList("Tow truck 7")));
        // Clearing the query brings back the full list, which the refresh check below compares
        // against ALL.
        search.setQuery("", false);

        // A unit the server no longer sends leaves the list, one it sends again comes back, and
        // moving units take their new message.
        session.units.remove(3103);
        // Unit 9 is built from a bare search item with no position and put straight into the map;
        // the refresh has to drop it because the server does not send it.
        session.units.put(9, Unit.parseSearchResult(new JSONObject("{\"items\":[{\"id\":9,\"nm\":\"Ghost\"}]}"), session).get(9));
        long busTime = session.units.get(3101).getLastMessageTime();
        // Message times are whole seconds, so waiting over a second lets the bus's next message
        // time be larger than busTime.
        Thread.sleep(1100);
        // Advancing the main looper ten seconds runs the delayed refresh without waiting that long
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestHost.loopUntil(() -> column(list, R.id.name).equals(ALL) && session.units.get(9) == null);
        assertTrue(session.units.get(3101).getLastMessageTime() > busTime);

        // Row 0 is Bus 12, unit 3101; its map button should bring up the fragment tagged "map".
        list.getChildAt(0).findViewById(R.id.map_button).performClick();
        // The fragment's view exists only after the transaction has run, so both the fragment and
        // its view are awaited.
        TestHost.loopUntil(() -> tabs.getSupportFragmentManager().findFragmentByTag("map") != null
                && tabs.getSupportFragmentManager().findFragmentByTag("map").getView() != null);
        MapView map = tabs.getSupportFragmentManager().findFragmentByTag("map").getView().findViewById(R.id.map_view);
        Unit bus = session.units.get(3101);
        assertEquals(bus.position.getLat(), map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(bus.position.getLon(), map.getMapCenter().getLongitude(), 1e-4);
        // Only the clicked unit's marker may have its info window open; every other marker must be
        // closed.
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker) {
                assertEquals("Bus 12".equals(((Marker) overlay).getTitle()), ((Marker) overlay).isInfoWindowShown());
            }
        }

        tabs.selectTab(TabActivity.TAB_UNITS);
        // Back on the units tab the rows are rebuilt, and four children means the list is shown
        // again.
        TestHost.loopUntil(() -> list.getChildCount() == 4);
        // Row 1 is Delivery van 3; its track button must open the fragment tagged "tracks" showing
        // that unit's name.
        list.getChildAt(1).findViewById(R.id.track).performClick();
        TestHost.loopUntil(() -> {
            TracksFragment tracks = (TracksFragment) tabs.getSupportFragmentManager().findFragmentByTag("tracks");
            TextView unit = tracks == null || tracks.getView() == null ? null : tracks.getView().findViewById(R.id.unit_name);
            return unit != null && unit.getText().toString().equals("Delivery van 3");
        });
    }
}

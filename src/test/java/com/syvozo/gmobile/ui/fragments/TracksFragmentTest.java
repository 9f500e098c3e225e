/*
 * Checks the tracks tab. On both a pro and a local account, creating a track must move the pager
 * to the track page. That page needs a titled unit marker, a tiles overlay and a view that frames
 * the "track" layer's bounds closely. A later UNITS_UPDATED event must move the marker. A period
 * without messages must show the no-data dialog and leave the form page selected.
 */
package com.syvozo.gmobile.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.WithStandInServer;
import com.syvozo.gmobile.ui.TabActivity;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.render.Layer;
import com.syvozo.gmobile.wialon.unit.Position;
import com.syvozo.gmobile.wialon.unit.Unit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.util.BoundingBox;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.shadows.ShadowDialog;

public class TracksFragmentTest extends WithStandInServer {

    @Test
    public void trackShowsOnTrackPageOnPro() throws Exception {
        createdTrackShowsOnTrackPage("logist", "logist1", "Bus 21");
    }

    @Test
    public void trackShowsOnTrackPageOnLocal() throws Exception {
        createdTrackShowsOnTrackPage("courier", "courier1", "Courier 1");
    }

    /**
     * Shared body for both account kinds; unit is the name expected for the first unit in the
     * picker.
     */
    private static void createdTrackShowsOnTrackPage(String login, String password, String unit) throws JSONException {
        TracksFragment tracks = tracksTab(login, password);
        CreateTrackFragment create = (CreateTrackFragment) tracks.getChildFragmentManager().findFragmentByTag("left");
        View form = create.getView();
        form.findViewById(R.id.unit_select).performClick();
        TestHost.pickItem(0);
        assertEquals(unit, ((TextView) form.findViewById(R.id.unit_name)).getText().toString());
        form.findViewById(R.id.select_from_date).performClick();
        // The from-date is moved a day back, so the interval now spans more than 24 hours.
        TestHost.pickDate(-1);
        assertTrue(create.toDate - create.fromDate > 24 * 3600 * 1000L);
        View showStops = form.findViewById(R.id.switch_show_stop_container);
        // The show-stops switch is hidden when wialonType is 0 and shown otherwise.
        assertEquals(Session.getCurrentSession().wialonType == 0 ? View.GONE : View.VISIBLE, showStops.getVisibility());
        form.findViewById(R.id.switch_trip_detector).performClick();
        form.findViewById(R.id.switch_show_stop).performClick();

        form.findViewById(R.id.create_track).performClick();
        // Track creation is asynchronous, so the test waits for page 1, the right fragment and its
        // marker.
        TestHost.loopUntil(() -> tracks.pagerView.getSelectedPage() == 1
                && tracks.getChildFragmentManager().findFragmentByTag("right") != null
                && ((TrackFragment) tracks.getChildFragmentManager().findFragmentByTag("right")).marker != null);
        TrackFragment page = (TrackFragment) tracks.getChildFragmentManager().findFragmentByTag("right");
        MapView map = page.getView().findViewById(R.id.map_view);
        assertEquals(unit, page.marker.getTitle());
        assertTrue(map.getOverlays().contains(page.marker));
        boolean trackTiles = false;
        for (Object o : map.getOverlays()) trackTiles |= o instanceof TilesOverlay;
        assertTrue(trackTiles);
        Layer.LayerBounds layer = Session.getCurrentSession().getRenderManager().getLayers().get("track").bounds;
        BoundingBox shown = map.getBoundingBox();
        // The shown box must contain the whole track layer.
        assertTrue(shown.getLatNorth() >= layer.maxLat && shown.getLatSouth() <= layer.minLat
                && shown.getLonEast() >= layer.maxLon && shown.getLonWest() <= layer.minLon);
        // The shown latitude span is under four times the track's, so the map zooms to the track
        // rather than showing a wide area around it.
        assertTrue(shown.getLatNorth() - shown.getLatSouth() < 4 * (layer.maxLat - layer.minLat));

        // A location update that brings a new object for the tracked unit moves its marker.
        Unit moved = Unit.getInstance(new JSONObject().put("id", page.unit.id), Session.getCurrentSession());
        moved.position = Position.getInstance(new JSONObject().put("pos", new JSONObject().put("y", 50.5).put("x", 70.5)),
                Session.WIALON_TYPE_PRO);
        SparseArray<Unit> update = new SparseArray<>();
        update.put(moved.id, moved);
        EventMachine.getInstance().fireEvent(EventMachine.UNITS_UPDATED, update);
        assertEquals(50.5, page.marker.getPosition().getLatitude(), 1e-9);
    }

    @Test
    public void periodWithoutMessagesShowsNoDataMessage() {
        TracksFragment tracks = tracksTab("courier", "courier1");
        View form = tracks.getChildFragmentManager().findFragmentByTag("left").getView();
        form.findViewById(R.id.unit_select).performClick();
        TestHost.pickItem(1);
        form.findViewById(R.id.select_from_date).performClick();
        // The second unit over a window 20 to 19 days back has no messages.
        TestHost.pickDate(-20);
        form.findViewById(R.id.select_to_date).performClick();
        TestHost.pickDate(-19);
        form.findViewById(R.id.create_track).performClick();
        String message = tracks.getString(R.string.error_no_data_for_selected_period);
        TestHost.loopUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        // After the no-data dialog the pager stays on the form page, 0.
        assertEquals(0, tracks.pagerView.getSelectedPage());
    }

    private static TracksFragment tracksTab(String login, String password) {
        TabActivity tabs = TestHost.enterTabs(login, password);
        tabs.selectTab(TabActivity.TAB_TRACKS);
        // Running the looper after selecting the tab lets the tracks fragment and its child
        // fragments exist before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (TracksFragment) tabs.getSupportFragmentManager().findFragmentByTag("tracks");
    }
}

/*
 * Drives MapFragment in a logged-in TabActivity. The first test turns on directions and
 * my-location in the preferences and grants location permission. It then checks the tile URL, the
 * overlays, the location listener and zooming, that a moving unit's icon is taller, and that a
 * tapped unit's marker is followed on updates. Last, it checks that turning my-location off
 * removes its overlay and listener. The second test checks that a local account's map gets a zone
 * layer drawn as tiles.
 */
package com.syvozo.gmobile.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.WithStandInServer;
import com.syvozo.gmobile.ui.TabActivity;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.render.RenderManager;
import com.syvozo.gmobile.wialon.unit.Position;
import com.syvozo.gmobile.wialon.unit.Unit;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

/**
 * The fixed 400 by 800 dp screen gives the MapView a real size, which the drawing and marker tap
 * below rely on.
 */
@Config(qualifiers = "w400dp-h800dp")
public class MapFragmentTest extends WithStandInServer {

    private static Position position(double lat, double lon, int speed) throws Exception {
        // Builds a pro-type Position from JSON, with latitude as "y", longitude as "x", speed "s"
        // and course "c" of 90.
        return Position.getInstance(new JSONObject().put("pos", new JSONObject()
                .put("y", lat).put("x", lon).put("t", 1).put("s", speed).put("c", 90)), Session.WIALON_TYPE_PRO);
    }

    /** Markers as title and speed, other overlays by kind. */
    private static Set<String> overlays(MapView map) {
        // A TreeSet sorts and removes duplicates, so the string form doesn't depend on overlay
        // order.
        Set<String> out = new TreeSet<>();
        for (Overlay o : map.getOverlays()) {
            // Digits in marker snippets become N, so changing values in a snippet don't change the
            // expected text.
            out.add(o instanceof Marker ? ((Marker) o).getTitle() + " " + ((Marker) o).getSnippet().replaceAll("\\d+", "N")
                    : o.getClass().getSimpleName());
        }
        return out;
    }

    @Test
    public void mapTabShowsUnitsZonesAndMyLocationAndFollowsTheTappedUnit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The preferences are written before entering the tabs, so the map reads them when it is
        // first built.
        app.getSharedPreferences("shared_preferences", 0).edit()
                .putBoolean(app.getString(R.string.preference_directions_key), true)
                .putBoolean(app.getString(R.string.preference_my_location_key), true).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TabActivity tabs = TestHost.enterTabs("demo", "demo");
        tabs.selectTab(TabActivity.TAB_MAP);
        RenderManager render = Session.getCurrentSession().getRenderManager();
        // Waits until zones have a renderer and no render update is pending, so the overlay set is
        // complete.
        TestHost.loopUntil(() -> render.getZoneRenderer() != null && !render.isShouldUpdate());
        MapFragment fragment = (MapFragment) tabs.getSupportFragmentManager().findFragmentByTag("map");
        MapView map = fragment.getView().findViewById(R.id.map_view);

        assertEquals("http://sdk-01.tracking.example/map_gmaps/1_2_7.png",
                ((OnlineTileSourceBase) map.getTileProvider().getTileSource()).getTileURLString(new MapTile(10, 1, 2)));
        // Sorted set: three unit markers with their snippets, plus the map-events, my-location and
        // tiles overlays.
        assertEquals("[Bus 12 N km/h, Delivery van 3 N km/h, MapEventsOverlay, MyLocationNewOverlay, TilesOverlay, "
                + "Tow truck 7 N km/h]", overlays(map).toString());
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // My-location is on and permitted, so a location listener must be registered.
        assertFalse(shadowOf(locations).getLocationUpdateListeners().isEmpty());

        int zoom = map.getZoomLevel();
        fragment.getView().findViewById(R.id.zoom_in_btn).performClick();
        // The zoom runs on the looper, so the test loops until the level has risen by exactly one.
        TestHost.loopUntil(() -> map.getZoomLevel() == zoom + 1);

        // Directions on: a moving unit's icon carries the course arrow above it, a standing one not.
        Drawable[] icon = new Drawable[1];
        // This marker only records the drawable setMarkerBitmap passes to setIcon, so its size can
        // be measured.
        Marker probe = new Marker(map) {
            @Override
            public void setIcon(Drawable drawable) {
                icon[0] = drawable;
            }
        };
        Bitmap image = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
        fragment.setMarkerBitmap(position(51.1, 71.4, 0), probe, image);
        int standing = icon[0].getIntrinsicHeight();
        fragment.setMarkerBitmap(position(51.1, 71.4, 40), probe, image);
        // With directions on, speed 40 adds the course arrow above the image, so the icon is
        // taller than at speed 0.
        assertTrue(icon[0].getIntrinsicHeight() > standing);

        // A tap on a unit's marker opens its info window, and the map then follows that unit.
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        Marker bus = null;
        for (Overlay overlay : map.getOverlays()) {
            if (overlay instanceof Marker && ((Marker) overlay).getTitle().equals("Bus 12")) bus = (Marker) overlay;
        }
        // Converts the bus marker's geo position to screen pixels, where the tap lands.
        Point at = map.getProjection().toPixels(bus.getPosition(), null);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, at.x, at.y, 0));
        // Advances the clock 500 ms so the delayed tap handling runs before the info-window check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(bus.isInfoWindowShown());
        // Unit 3101 is the one whose update must move the tapped "Bus 12" marker, as the last
        // assertion checks.
        Unit unit = Session.getCurrentSession().units.get(3101);
        unit.position = position(51.15, 71.45, 30);
        // Its image has not downloaded yet: the marker keeps the default icon under the arrow.
        unit.image = null;
        SparseArray<Unit> moved = new SparseArray<>();
        moved.put(unit.id, unit);
        // The update carries only this unit; because the map follows it, the center moves to its
        // new position along with the marker.
        EventMachine.getInstance().fireEvent(EventMachine.UNITS_UPDATED, moved);
        assertEquals(51.15, map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(71.45, map.getMapCenter().getLongitude(), 1e-4);
        assertEquals(51.15, bus.getPosition().getLatitude(), 1e-9);

        // My location turned off in the settings: the overlay goes, and so do its location updates.
        app.getSharedPreferences("shared_preferences", 0).edit()
                .putBoolean(app.getString(R.string.preference_my_location_key), false).commit();
        // Leaving the map tab and coming back makes the fragment apply the changed preference.
        tabs.selectTab(TabActivity.TAB_UNITS);
        tabs.selectTab(TabActivity.TAB_MAP);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(overlays(map).contains("MyLocationNewOverlay"));
        // An empty listener list shows the location updates were removed, not just the overlay.
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void localMapDrawsGeofencesThroughAZoneLayer() {
        // The courier account is the local kind, whose geofences must come through a zone layer.
        TabActivity tabs = TestHost.enterTabs("courier", "courier1");
        tabs.selectTab(TabActivity.TAB_MAP);
        RenderManager render = Session.getCurrentSession().getRenderManager();
        // Waits until RenderManager holds a LAYER_ZONE layer and no update is pending.
        TestHost.loopUntil(() -> render.getLayers().containsKey(RenderManager.LAYER_ZONE) && !render.isShouldUpdate());
        MapView map = tabs.getSupportFragmentManager().findFragmentByTag("map").getView().findViewById(R.id.map_view);
        assertTrue(overlays(map).contains("TilesOverlay"));
        assertTrue(render.isZonesCreated());
    }
}

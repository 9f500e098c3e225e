/*
 * Drives the unit details screen end to end. A tap on the third row of the units list opens
 * DetailsActivity, whose rows are read back as text and checked against the session's unit 3303. A
 * tap on its location row then finishes that screen with a result, which, handed back to the tab
 * screen, opens the map centred on the same unit.
 */
package com.syvozo.gmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.WithStandInServer;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.unit.Unit;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The tall screen gives the details recycler room to lay out rows down to the service intervals,
 * which matters because texts only sees child views that are attached.
 */
@Config(qualifiers = "w400dp-h1200dp")
public class DetailsActivityTest extends WithStandInServer {

    /**
     * Collects every TextView text under view, depth first in child order, so a label and its
     * value land next to each other, e.g. "Location" followed by the address.
     */
    private static void texts(View view, List<String> out) {
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    @Test
    public void tapOnUnitShowsDetailsAndLocationOpensMapOnIt() {
        TabActivity tabs = TestHost.enterTabs("courier", "courier1");
        RecyclerView units = tabs.findViewById(R.id.list_contacts);
        TestHost.loopUntil(() -> units.getChildCount() == 3);
        View row = units.getChildAt(2);
        TestHost.tap(row);
        DetailsActivity details = (DetailsActivity) TestHost.followStartedActivity(tabs);

        Unit unit = Session.getCurrentSession().units.get(3303);
        RecyclerView rows = (RecyclerView) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
        List<String> shown = new ArrayList<>();
        // Clears and re-reads on each pass so repeated polls do not pile up duplicates; the wait
        // ends once the service interval row has loaded.
        TestHost.loopUntil(() -> {
            shown.clear();
            texts(rows, shown);
            return shown.contains("Engine oil and filters");
        });
        assertEquals("Shuttle 5", shown.get(0));
        assertEquals(unit.getAddress(), shown.get(shown.indexOf("Location") + 1));
        // Each line of the interval text may be either remaining or overdue, so only its shape is
        // checked, not the numbers.
        assertTrue(shown.get(shown.indexOf("Engine oil and filters") + 1).matches("(Left:|Overdue by) \\d+ km\n(Left:|Overdue by) \\d+ engine hours"));

        // Child 1 is the location row; clicking it must finish the details screen.
        rows.getChildAt(1).performClick();
        ShadowActivity shadow = shadowOf(details);
        assertTrue(details.isFinishing());
        // The result is passed back by hand so the tab screen handles it as it would a returning
        // activity.
        shadowOf(tabs).receiveResult(details.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        TestHost.loopUntil(() -> tabs.getSupportFragmentManager().findFragmentByTag("map") != null
                && tabs.getSupportFragmentManager().findFragmentByTag("map").getView() != null);
        MapView map = tabs.getSupportFragmentManager().findFragmentByTag("map").getView().findViewById(R.id.map_view);
        // The map centre must match the unit's position within 1e-4 degrees.
        assertEquals(unit.position.getLat(), map.getMapCenter().getLatitude(), 1e-4);
        assertEquals(unit.position.getLon(), map.getMapCenter().getLongitude(), 1e-4);
    }
}

/*
 * Creates reports through TestHost against the WithStandInServer accounts and checks what the
 * report pages show. The tests cover the header of a general "Fuel" report, the notice shown when
 * there are no templates, and the trips report on a pro ("logist") and a local ("courier")
 * account. In the trips report, tapping a trip or a stay opens the report map, where the markers
 * must sit at that row's coordinates.
 */
package com.syvozo.gmobile.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.WithStandInServer;
import com.syvozo.gmobile.ui.TabActivity;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.resources.Report;
import com.syvozo.gmobile.wialon.resources.Resources;

import org.json.JSONObject;
import org.junit.Test;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class ReportsFragmentTest extends WithStandInServer {

    @Test
    public void generalReportShowsUnitIntervalAndExport() {
        TabActivity tabs = TestHost.enterTabs("logist", "logist1");
        View page = TestHost.createReport(tabs, "Fuel");
        assertEquals("Bus 21", TestHost.text(page, R.id.unit_name));
        // The interval text ends at 23:59, so the default interval runs to the end of a day.
        assertTrue(TestHost.text(page, R.id.time_interval).endsWith(", 23:59"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.export).getVisibility());
    }

    @Test
    public void emptyTemplateListShowsNotice() {
        TabActivity tabs = TestHost.enterTabs("logist", "logist1");
        // The templates are emptied only after the trip report exists, and the tab is opened
        // afterwards.
        TestHost.loopUntil(() -> Session.getCurrentSession().resources.isTripReportCreated());
        Session.getCurrentSession().resources.updateReportTemplates(new JSONObject());
        tabs.selectTab(TabActivity.TAB_REPORTS);
        shadowOf(Looper.getMainLooper()).idle();
        ReportsFragment reports = (ReportsFragment) tabs.getSupportFragmentManager().findFragmentByTag("reports");
        // With no templates, the template picker shows a dialog titled dialog_no_template instead
        // of a list.
        reports.getChildFragmentManager().findFragmentByTag("left").getView().findViewById(R.id.report_remplate_select).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle);
        assertEquals(tabs.getString(R.string.dialog_no_template), title.getText().toString());
    }

    @Test
    public void tripsReportOnPro() {
        tripsReportListsTripsAndStaysAndOpensReportMap("logist", "logist1");
    }

    @Test
    public void tripsReportOnLocal() {
        tripsReportListsTripsAndStaysAndOpensReportMap("courier", "courier1");
    }

    private static void tripsReportListsTripsAndStaysAndOpensReportMap(String login, String password) {
        TabActivity tabs = TestHost.enterTabs(login, password);
        RecyclerView list = (RecyclerView) TestHost.createReport(tabs, Resources.TRIP_REPORT_NAME);
        // Waits for more than three children, since positions 0 to 3 are checked below.
        TestHost.loopUntil(() -> list.getChildCount() > 3);
        Report report = Session.getCurrentSession().resources.getActiveReport();
        Report.Table trips = report.tables.get(0), stays = report.tables.get(1);
        // Child 1 shows the second entry of the fourth row of the report's "stats".
        assertEquals(report.json.optJSONObject("reportResult").optJSONArray("stats").optJSONArray(3).optString(1),
                TestHost.text(list.getChildAt(1), R.id.field_value));
        // Child 2 is the trips header, titled with the trip count.
        assertEquals(trips.rows.size() + " trips", TestHost.text(list.getChildAt(2), R.id.title));
        Report.Row trip = trips.rows.get(0);
        // Child 3 is the first trip; cells 5 and 6 hold its duration and distance.
        assertEquals(trip.getCellValue(5), TestHost.text(list.getChildAt(3), R.id.duration));
        assertEquals(trip.getCellValue(6), TestHost.text(list.getChildAt(3), R.id.distance));

        // A trip opens the map with two markers: the start from cell 1's "y" and the end from cell
        // 3's "x".
        list.getChildAt(3).findViewById(R.id.trip_item_layout).performClick();
        List<GeoPoint> marked = reportMapMarkers(tabs);
        assertEquals(2, marked.size());
        assertEquals(Double.parseDouble(trip.getCellValue(1, "y")), marked.get(0).getLatitude(), 1e-9);
        assertEquals(Double.parseDouble(trip.getCellValue(3, "x")), marked.get(1).getLongitude(), 1e-9);

        // The stays header follows positions 0 to 2 and the trip rows, so it sits at trips + 3;
        // with 2 trips that is 5, and the first stay is at 6.
        int stayHeader = trips.rows.size() + 3;
        list.scrollToPosition(stayHeader + 1);
        // Stay rows may be off screen, so the list is scrolled and the test waits until the first
        // stay has a laid-out holder.
        TestHost.loopUntil(() -> list.findViewHolderForAdapterPosition(stayHeader + 1) != null);
        assertEquals(stays.rows.size() + " stays", TestHost.text(list.findViewHolderForAdapterPosition(stayHeader).itemView, R.id.title));
        list.findViewHolderForAdapterPosition(stayHeader + 1).itemView.performClick();
        marked = reportMapMarkers(tabs);
        // A stay gives one marker, at the coordinates in cell 4.
        assertEquals(1, marked.size());
        assertEquals(Double.parseDouble(stays.rows.get(0).getCellValue(4, "y")), marked.get(0).getLatitude(), 1e-9);
    }

    /** Follows the report map the app started; returns its marker positions after checking the report layer. */
    private static List<GeoPoint> reportMapMarkers(TabActivity tabs) {
        // followStartedActivity returns the activity the tap launched, whose map is read here.
        MapView map = TestHost.followStartedActivity(tabs).findViewById(R.id.map_view);
        List<GeoPoint> points = new ArrayList<>();
        boolean layer = false;
        for (Object o : map.getOverlays()) {
            if (o instanceof Marker) points.add(((Marker) o).getPosition());
            layer |= o instanceof TilesOverlay;
        }
        // The report's track must be drawn as a TilesOverlay.
        assertTrue(layer);
        return points;
    }
}

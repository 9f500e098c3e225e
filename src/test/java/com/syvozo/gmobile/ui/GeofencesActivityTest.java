/*
 * Tests the geofence list and single geofence screens reached from the settings tab.
 * openGeofences, row, name, answer and message wrap the lookups both tests share: the list's
 * laid-out holders, the name text in a row, the buttons and message of the latest dialog. The
 * first test uses a writable account to toggle name display, delete, rename and show a geofence on
 * the map, then checks that the map redraw flag clears. The second uses the demo account, where
 * delete and rename must fail with error dialogs and leave the list and names unchanged.
 */
package com.syvozo.gmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.WithStandInServer;
import com.syvozo.gmobile.util.DataManager;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.render.RenderManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class GeofencesActivityTest extends WithStandInServer {

    /** Passes the map tab (so it is there to redraw), then opens the geofence list from the settings tab. */
    private static GeofencesActivity openGeofences(TabActivity tabs) {
        tabs.selectTab(TabActivity.TAB_MAP);
        tabs.selectTab(TabActivity.TAB_SETTINGS);
        // Idling lets the settings fragment create its view before its geozones button is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        tabs.getSupportFragmentManager().findFragmentByTag("settings").getView().findViewById(R.id.geozones).performClick();
        GeofencesActivity list = (GeofencesActivity) TestHost.followStartedActivity(tabs);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    /**
     * Position 0 is the header carrying the show names switch; geofences start at position 1.
     */
    private static View row(Activity list, int position) {
        RecyclerView rows = list.findViewById(R.id.recycler_view_geofences);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.geofence_name)).getText().toString();
    }

    /**
     * Clicks one of the DialogInterface buttons on the latest AlertDialog, e.g. BUTTON_POSITIVE to
     * confirm.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void geofencesListDeleteRenameAndSwitchOnMap() {
        TabActivity tabs = TestHost.enterTabs("logist", "logist1");
        GeofencesActivity list = openGeofences(tabs);
        RenderManager renderManager = Session.getCurrentSession().getRenderManager();
        assertEquals("Railway Station", name(row(list, 1)));
        assertEquals("City Hospital", name(row(list, 2)));

        // The header's show names switch both saves the setting and flags the render manager to
        // redraw.
        row(list, 0).findViewById(R.id.show_names).performClick();
        assertTrue(DataManager.getShowGeoNames(list));
        assertTrue(renderManager.isShouldUpdate());

        row(list, 2).findViewById(R.id.deleteBtn).performClick();
        assertEquals(list.getString(R.string.geofence_delete_question, "City Hospital"), message(ShadowDialog.getLatestDialog()));
        // Confirming the delete shrinks the list from header plus two geofences to header plus
        // one, and the session's resources keep one geofence.
        answer(DialogInterface.BUTTON_POSITIVE);
        RecyclerView rows = list.findViewById(R.id.recycler_view_geofences);
        TestHost.loopUntil(() -> rows.getAdapter().getItemCount() == 2);
        assertEquals(1, Session.getCurrentSession().resources.getGeofences().size());

        TestHost.tap(row(list, 1));
        GeofenceActivity geofence = (GeofenceActivity) TestHost.followStartedActivity(list);
        TextView geofenceName = geofence.findViewById(R.id.geofence_name);
        assertEquals("Railway Station", geofenceName.getText().toString());
        geofence.findViewById(R.id.name_layout).performClick();
        TestHost.answerEditDialog(geofence.getSupportFragmentManager(), "Main Station");
        // The rename completes asynchronously, so the test waits for the new name on screen.
        TestHost.loopUntil(() -> "Main Station".equals(geofenceName.getText().toString()));

        SwitchCompat onMap = geofence.findViewById(R.id.show_geofence);
        assertFalse(onMap.isChecked());
        onMap.performClick();
        // Turning the geofence on must reach the user's stored data, where the zlst string under
        // pup must contain 2004_1.
        TestHost.loopUntil(() -> Session.getCurrentSession().getUser().getData().optJSONObject("pup")
                .optString("zlst").contains("2004_1"));

        // After a restart of the tabs and a return to the map, the redraw flag set by the show
        // names switch must clear.
        TestHost.controller(tabs).restart().resume();
        tabs.selectTab(TabActivity.TAB_MAP);
        TestHost.loopUntil(() -> !renderManager.isShouldUpdate());
    }

    @Test
    public void readOnlyAccountGetsErrorSevenOnDeleteAndRename() {
        GeofencesActivity list = openGeofences(TestHost.enterTabs("demo", "demo"));
        row(list, 1).findViewById(R.id.deleteBtn).performClick();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        answer(DialogInterface.BUTTON_POSITIVE);
        // The error dialog replaces the confirm question, so the wait is for any newer dialog.
        TestHost.loopUntil(() -> ShadowDialog.getLatestDialog() != question);
        assertEquals(list.getString(R.string.error_delete_geofence), message(ShadowDialog.getLatestDialog()));
        // All four rows stay, the header and three geofences, since the delete failed.
        assertEquals(4, ((RecyclerView) list.findViewById(R.id.recycler_view_geofences)).getAdapter().getItemCount());

        TestHost.tap(row(list, 1));
        GeofenceActivity geofence = (GeofenceActivity) TestHost.followStartedActivity(list);
        geofence.findViewById(R.id.name_layout).performClick();
        TestHost.answerEditDialog(geofence.getSupportFragmentManager(), "Depot");
        // Renaming fails too, and both the shown name and the name in resources must stay North
        // Depot.
        TestHost.loopUntil(() -> geofence.getString(R.string.error_rename_geofence).equals(message(ShadowDialog.getLatestDialog())));
        assertEquals("North Depot", ((TextView) geofence.findViewById(R.id.geofence_name)).getText().toString());
        assertEquals("North Depot", Session.getCurrentSession().resources.getGeofences().get(1).getName());
    }

    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}

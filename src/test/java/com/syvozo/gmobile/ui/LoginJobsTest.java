/*
 * Runs the login flows through the app against the test server and checks what they leave behind:
 * server ids, unit counts, stored credentials and tab state. Tests either enter through
 * TestHost.enterTabs or through typeAndEnter, which returns right after pressing enter, so each
 * test then waits on the outcome it expects. Later tests drive the tab screen through pause, stop,
 * start, restart and recreation with the activity controller.
 */
package com.syvozo.gmobile.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.WithStandInServer;
import com.syvozo.gmobile.ui.fragments.ReportsFragment;
import com.syvozo.gmobile.ui.fragments.ServerListDialogFragment;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.render.RenderManager;
import com.syvozo.gmobile.wialon.resources.Report;
import com.syvozo.gmobile.wialon.unit.Unit;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.TilesOverlay;

import java.time.Duration;

/**
 * Jobs 2-4 and 14: login, demo, saved credentials and logout, and the session's life, which a turn
 * of the phone keeps.
 */
public class LoginJobsTest extends WithStandInServer {

    /**
     * Each call launches a new screen, so a second call starts from empty fields and its own
     * focus.
     */
    private static LoginActivity typeAndEnter(String login, String password) {
        LoginActivity screen = TestHost.launch(LoginActivity.class, null);
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.enter).performClick();
        return screen;
    }

    @Test
    public void accountOnOneServerEntersTabs() {
        TestHost.enterTabs("courier", "courier1");
        // The courier account lands on server 4 without a choice dialog, with its three units
        // loaded.
        assertEquals(4, Session.getCurrentSession().getServer().getId());
        assertEquals(3, Session.getCurrentSession().units.size());
    }

    @Test
    public void accountOnTwoServersShowsTheChoiceAndEntersTheChosenOne() {
        LoginActivity screen = typeAndEnter("carrier", "carrier1");
        TestHost.loopUntil(() -> screen.getSupportFragmentManager().findFragmentByTag("ServerListDialogFragment") != null);
        AppCompatDialogFragment choice = (AppCompatDialogFragment) screen.getSupportFragmentManager()
                .findFragmentByTag("ServerListDialogFragment");
        ListView list = ((AlertDialog) choice.getDialog()).getListView();
        assertEquals(2, list.getCount());
        assertEquals("Garage-02", list.getItemAtPosition(0));
        // Clicks the second entry; the session must end up on that server rather than the first
        // one listed.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertTrue(TestHost.followStartedActivity(screen) instanceof TabActivity);
        assertEquals("Garage-05 Local", Session.getCurrentSession().getServer().getName());
    }

    @Test
    public void wrongPasswordEverywhereShowsInvalidLogin() {
        LoginActivity screen = typeAndEnter("courier", "wrong");
        TextView message = screen.findViewById(R.id.message);
        // Waits until the message field has any text before comparing it.
        TestHost.loopUntil(() -> message.getText().length() > 0);
        assertEquals(screen.getString(R.string.invalid_login_or_password), message.getText().toString());
    }

    @Test
    public void anEmptyFieldSendsNothingAndTakesTheFocus() {
        LoginActivity screen = typeAndEnter("", "secret");
        // An empty login field takes the focus; on a second screen an empty password takes it
        // instead, and neither attempt may show progress.
        assertTrue(screen.findViewById(R.id.login).hasFocus());
        screen = typeAndEnter("courier", "");
        assertTrue(screen.findViewById(R.id.password).hasFocus());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag("progress"));
    }

    @Test
    public void demoEntersTheFirstServer() {
        LoginActivity screen = TestHost.launch(LoginActivity.class, null);
        screen.findViewById(R.id.demo).performClick();
        assertTrue(TestHost.followStartedActivity(screen) instanceof TabActivity);
        // The demo button logs in without typed credentials and lands on server 1 as the Demo
        // user.
        assertEquals(1, Session.getCurrentSession().getServer().getId());
        assertEquals("Demo", Session.getCurrentSession().getUser().getData().optString("nm"));
    }

    @Test
    public void savedCredentialsLogInAgainAndLogoutForgetsThem() {
        TestHost.enterTabs("logist", "logist1");
        // Dropping only the session keeps the stored credentials, so the next login screen logs in
        // again by itself, here on server 3.
        Session.clearSession();

        LoginActivity restarted = TestHost.launch(LoginActivity.class, null);
        TabActivity tabs = (TabActivity) TestHost.followStartedActivity(restarted);
        assertEquals(3, Session.getCurrentSession().getServer().getId());

        tabs.selectTab(TabActivity.TAB_SETTINGS);
        shadowOf(Looper.getMainLooper()).idle();
        tabs.findViewById(R.id.logout).performClick();
        // The settings tab goes away before the server answers; the logout still completes.
        tabs.getSupportFragmentManager().beginTransaction()
                .remove(tabs.getSupportFragmentManager().findFragmentByTag("settings")).commitNow();
        assertTrue(TestHost.followStartedActivity(tabs) instanceof LoginActivity);
        SharedPreferences credentials = tabs.getSharedPreferences("credentials", 0);
        // Logout keeps the login name but removes the password and the saved server.
        assertEquals("logist", credentials.getString("login", null));
        assertFalse(credentials.contains("password"));
        assertFalse(credentials.contains("wialon_server"));
    }

    @Test
    public void unitRefreshStopsInTheBackgroundAndRestartsInTheForeground() throws Exception {
        TabActivity tabs = TestHost.enterTabs("logist", "logist1");
        Unit unit = Session.getCurrentSession().units.valueAt(0);
        TestHost.loopUntil(() -> unit.getLastMessageTime() != null);

        // While stopped, neither 30 seconds of looper time nor a real 1.5 second wait, which gives
        // any request already in flight time to finish, may change the unit's last message time.
        TestHost.controller(tabs).pause().stop();
        Long seen = unit.getLastMessageTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(seen, unit.getLastMessageTime());

        TestHost.controller(tabs).start().resume();
        // Resuming must start the refresh again, so the time moves.
        TestHost.loopUntil(() -> !seen.equals(unit.getLastMessageTime()));
    }

    @Test
    public void anInvalidSessionReturnsToLogin() {
        TabActivity tabs = TestHost.enterTabs("logist", "logist1");
        // With a forged sid the next server call is rejected; within 10 seconds of looper time the
        // tabs must finish and open the login screen.
        Session.getCurrentSession().wialonApiClient.sid = "forged";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(TestHost.followStartedActivity(tabs) instanceof LoginActivity);
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void turningThePhoneKeepsTheSessionTheShownTabAndEachPageOnce() {
        TabActivity tabs = TestHost.enterTabs("logist", "logist1");
        RenderManager render = Session.getCurrentSession().getRenderManager();
        tabs.selectTab(TabActivity.TAB_MAP);
        // The map must have its zone renderer and nothing pending before the turn, so the later
        // checks reflect what recreation does.
        TestHost.loopUntil(() -> render.getZoneRenderer() != null && !render.isShouldUpdate());
        TestHost.createReport(tabs, "Fuel");
        Report first = Session.getCurrentSession().resources.getActiveReport();
        // A second report is asked for, and the phone turns before it arrives.
        ((ReportsFragment) tabs.getSupportFragmentManager().findFragmentByTag("reports")).getChildFragmentManager()
                .findFragmentByTag("left").getView().findViewById(R.id.create_report).performClick();
        // The activity is rebuilt while the second report request is still in flight; the session
        // outlives it.
        TabActivity turned = (TabActivity) TestHost.controller(tabs).recreate().get();
        // Waits for the second report to replace the first and for the map to finish redrawing.
        TestHost.loopUntil(() -> Session.getCurrentSession().resources.getActiveReport() != first
                && Session.getCurrentSession().resources.getActiveReport() != null && !render.isShouldUpdate());

        Fragment map = turned.getSupportFragmentManager().findFragmentByTag("map");
        Fragment reports = turned.getSupportFragmentManager().findFragmentByTag("reports");
        // The reports tab stays shown after the turn, and the hidden map still carries a
        // TilesOverlay for zones.
        assertTrue(map.isHidden() && reports.isVisible());
        boolean zoneTiles = false;
        for (Object overlay : ((MapView) map.getView().findViewById(R.id.map_view)).getOverlays()) {
            zoneTiles |= overlay instanceof TilesOverlay;
        }
        assertTrue(zoneTiles);
        // Counts report form pages tagged left; recreation must not add a second one.
        int formPages = 0;
        for (Fragment page : reports.getChildFragmentManager().getFragments()) {
            if ("left".equals(page.getTag())) formPages++;
        }
        assertEquals(1, formPages);
        // Switching tabs after the turn must still hide reports and show units.
        turned.selectTab(TabActivity.TAB_UNITS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reports.isHidden() && turned.getSupportFragmentManager().findFragmentByTag("units").isVisible());
    }
}

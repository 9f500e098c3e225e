/*
 * Checks SettingsFragment on pro and local accounts. It covers the account details shown, email
 * changes saved to the server (under "pup" on pro and "prp" on local), and the directions and
 * my-location switches as the map and preferences see them. It also covers the about, instruction
 * and geofence links, the location-permission flow, and that an empty or unchanged email sends no
 * request.
 */
package com.syvozo.gmobile.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.TestHost;
import com.syvozo.gmobile.WithStandInServer;
import com.syvozo.gmobile.ui.AboutCompanyActivity;
import com.syvozo.gmobile.ui.GeofencesActivity;
import com.syvozo.gmobile.ui.TabActivity;
import com.syvozo.gmobile.ui.dialogs.PermissionsDialog;
import com.syvozo.gmobile.wialon.Session;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SettingsFragmentTest extends WithStandInServer {

    private static View openSettings(TabActivity tabs) {
        tabs.selectTab(TabActivity.TAB_SETTINGS);
        // Running the looper after selecting the tab lets the settings fragment create its view.
        shadowOf(Looper.getMainLooper()).idle();
        return tabs.getSupportFragmentManager().findFragmentByTag("settings").getView();
    }

    @Test
    public void settingsTabShowsAccountSavesEmailAndSwitchesAndOpensItsScreens() {
        // Granting the permission before login lets the my-location switch turn on without a
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TabActivity tabs = TestHost.enterTabs("logist", "logist1");
        View settings = openSettings(tabs);
        assertEquals("Logistics", TestHost.text(settings, R.id.account_name));
        assertEquals("logist@transport.example", TestHost.text(settings, R.id.account_email));
        assertEquals("+7 705 555 0404", TestHost.text(settings, R.id.account_phone));

        settings.findViewById(R.id.email_layout).performClick();
        // The email dialog lives in the settings fragment's child fragment manager, where
        // answerEditDialog enters the new value.
        TestHost.answerEditDialog(tabs.getSupportFragmentManager().findFragmentByTag("settings").getChildFragmentManager(),
                "ops@transport.example");
        TestHost.loopUntil(() -> "ops@transport.example".equals(TestHost.text(settings, R.id.account_email)));
        // A second Session logs in to the same server, so the email is read back from the server
        // rather than from the current user object.
        Session check = new Session(Session.getCurrentSession().getServer());
        check.login("logist", "logist1", null);
        TestHost.loopUntil(() -> check.getUser() != null);
        // On this pro account the saved email sits under "pup".
        assertEquals("ops@transport.example", check.getUser().getData().optJSONObject("pup").optString("email"));
        // A user without "pup" gets one for the saved email.
        Session.getCurrentSession().getUser().getData().remove("pup");
        settings.findViewById(R.id.email_layout).performClick();
        TestHost.answerEditDialog(tabs.getSupportFragmentManager().findFragmentByTag("settings").getChildFragmentManager(),
                "desk@transport.example");
        TestHost.loopUntil(() -> "desk@transport.example".equals(TestHost.text(settings, R.id.account_email)));

        // One click on each switch turns it on: afterwards the directions preference is true and
        // the map has a my-location overlay.
        settings.findViewById(R.id.switch_show_directions).performClick();
        settings.findViewById(R.id.switch_show_my_location).performClick();
        tabs.selectTab(TabActivity.TAB_MAP);
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences preferences = tabs.getSharedPreferences("shared_preferences", 0);
        assertTrue(preferences.getBoolean(tabs.getString(R.string.preference_directions_key), false));
        MapView map = tabs.getSupportFragmentManager().findFragmentByTag("map").getView().findViewById(R.id.map_view);
        boolean myLocationShown = false;
        for (Overlay overlay : map.getOverlays()) {
            myLocationShown |= overlay instanceof MyLocationNewOverlay;
        }
        assertTrue(myLocationShown);

        // The settings tab is reopened after visiting the map, before tapping about.
        openSettings(tabs).findViewById(R.id.about_layout).performClick();
        assertTrue(TestHost.followStartedActivity(tabs) instanceof AboutCompanyActivity);
        settings.findViewById(R.id.instruction_layout).performClick();
        Activity slides = TestHost.followStartedActivity(tabs);
        Button close = slides.findViewById(R.id.enter_btn);
        assertEquals(tabs.getString(R.string.instruction_close), close.getText().toString());
        close.performClick();
        // The instruction slides' close button finishes that activity.
        assertTrue(slides.isFinishing());
        settings.findViewById(R.id.geozones).performClick();
        assertTrue(TestHost.followStartedActivity(tabs) instanceof GeofencesActivity);
    }

    @Test
    public void myLocationWithoutPermissionAsksForItOrShowsThePermissionDialog() {
        TabActivity tabs = TestHost.enterTabs("courier", "courier1");
        View settings = openSettings(tabs);
        SwitchCompat myLocation = settings.findViewById(R.id.switch_show_my_location);
        myLocation.performClick();
        // Without the permission the switch stays off and a request for fine location is made
        // instead.
        assertFalse(myLocation.isChecked());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(tabs).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A result of 0 is PackageManager.PERMISSION_GRANTED, after which the switch turns on.
        tabs.onRequestPermissionsResult(shadowOf(tabs).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0});
        assertTrue(myLocation.isChecked());

        // This click turns the switch off; the permission is then denied with a rationale due.
        myLocation.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(tabs.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        myLocation.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(myLocation.isChecked());
        // With a rationale due, the next click shows a PermissionsDialog instead of turning the
        // switch on.
        assertTrue(tabs.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PermissionsDialog));
    }

    @Test
    public void localAccountShowsAndSavesEmailUnderPrpWithoutPhone() {
        TabActivity tabs = TestHost.enterTabs("courier", "courier1");
        View settings = openSettings(tabs);
        assertEquals("dispatch@courier.example", TestHost.text(settings, R.id.account_email));
        // The local account shows an email but hides the phone row.
        assertEquals(View.GONE, settings.findViewById(R.id.account_phone).getVisibility());
        settings.findViewById(R.id.email_layout).performClick();
        TestHost.answerEditDialog(tabs.getSupportFragmentManager().findFragmentByTag("settings").getChildFragmentManager(),
                "desk@courier.example");
        TestHost.loopUntil(() -> "desk@courier.example".equals(TestHost.text(settings, R.id.account_email)));
        // On the local account the saved email is stored under "prp".
        assertEquals("desk@courier.example", Session.getCurrentSession().getUser().getData().optJSONObject("prp").optString("email"));
    }

    @Test
    public void emptyOrUnchangedEmailSendsNothing() {
        List<String> asked = new ArrayList<>();
        // The canned session's map records every service name looked up and returns the caller's
        // default, so an empty list proves no request was made.
        TestHost.cannedSession(new HashMap<String, String>() {
            @Override
            public String getOrDefault(Object svc, String answer) {
                asked.add((String) svc);
                return answer;
            }
        });
        SettingsFragment settings = new SettingsFragment();
        // The first call gives an empty new value and the second a value equal to the old one.
        settings.onFieldChanged("a@b.example", "", "email");
        settings.onFieldChanged("a@b.example", "a@b.example", "email");
        assertEquals(new ArrayList<String>(), asked);
    }
}

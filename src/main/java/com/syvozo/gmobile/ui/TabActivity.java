/*
 * Hosts five tab screens (units, map, tracks, reports, settings) under a TabLayout and shows one
 * fragment at a time, hiding the others instead of replacing them so each keeps its state. A tab
 * selection goes through onTabSelected to showFragment. showFragment finds the fragment by tag or
 * creates and adds it, passes unitId to the map, tracks and reports fragments, hides the previous
 * fragment, and then updates the title and tab icons. unitId can be set from a details result and
 * is cleared after the next tab switch. Logout drops the session and the stored password and
 * server before returning to the login screen.
 */
package com.syvozo.gmobile.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.fragments.BaseUnitFragment;
import com.syvozo.gmobile.ui.fragments.MapFragment;
import com.syvozo.gmobile.ui.fragments.ReportsFragment;
import com.syvozo.gmobile.ui.fragments.SettingsFragment;
import com.syvozo.gmobile.ui.fragments.TracksFragment;
import com.syvozo.gmobile.ui.fragments.UnitsFragment;
import com.syvozo.gmobile.util.DataManager;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class TabActivity extends BaseActivity implements TabLayout.OnTabSelectedListener {

    /**
     * Tab ids are positions in the TabLayout, so they must follow the order of titles, both icon
     * arrays and the switches in getFragmentForPosition and getTagForPosition.
     */
    public static final int TAB_UNITS = 0;
    public static final int TAB_MAP = 1;
    public static final int TAB_TRACKS = 2;
    public static final int TAB_REPORTS = 3;
    public static final int TAB_SETTINGS = 4;
    /**
     * Intent extra key through which the details screen names the tab to open. A missing key reads
     * as -1, which selectTab ignores.
     */
    public static final String TAB_POSITION = "tab_position";
    public static final int DETAILS_REQUEST_CODE = 2000;
    /**
     * Only a details result carrying this code switches tabs in onActivityResult.
     */
    public static final int DETAILS_RESULT_CODE = 1000;

    /**
     * Static, so it is shared by every instance of this activity. initArrays refills it on each
     * onCreate, and entries are read by tab position.
     */
    public static String[] titles;
    private ActionBar actionBar;
    private TabLayout tabLayout;

    private int selectedTabColor;
    private int unselectedTabColor;
    /**
     * The fragment now shown. showFragment hides it before showing the next one, and it is null
     * until the first fragment is shown.
     */
    private Fragment curFragment;
    /**
     * -1 means no unit. It is set from a details result, handed to the next fragment shown and
     * reset to -1 after onTabSelected.
     */
    public int unitId = -1;

    //icons for each tab in selected and unselected state
    int[] unselected_tab_icon_id;
    /**
     * Same order as unselected_tab_icon_id, so each index matches a tab position.
     */
    int[] selected_tab_icon_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_activity);

        // Must run before createTabs, which reads titles and the icon arrays.
        initArrays();
        initColors();

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        actionBar = getSupportActionBar();
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        createTabs();

        // The listener is registered after the tabs are built, so adding them does not reach
        // onTabSelected.
        tabLayout.setOnTabSelectedListener(this);

        // Only on a fresh start. After recreation the fragment manager restores the fragments it
        // had added; the one still shown becomes current again, and its tab is selected.
        if (savedInstanceState == null) {
            showFragment(TAB_UNITS, unitId);
        } else {
            // For the units tab, showFragment is called directly: it is the tab already selected
            // after createTabs, so select() would only reach the empty onTabReselected and the
            // title and icons would not be set. Other restored tabs are selected, which goes
            // through onTabSelected.
            for (int tab = TAB_UNITS; tab <= TAB_SETTINGS; tab++) {
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(getTagForPosition(tab));
                if (fragment != null && !fragment.isHidden()) {
                    curFragment = fragment;
                    if (tab == TAB_UNITS)
                        showFragment(tab, unitId);
                    else
                        selectTab(tab);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerForSessionEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterForSessionEvents();
    }

    public void initColors() {
        selectedTabColor = ContextCompat.getColor(getApplicationContext(), R.color.selectedTab);
        unselectedTabColor = ContextCompat.getColor(getApplicationContext(), R.color.unSelectedTab);
    }


    /**
     * Builds one custom tab view per title, so titles must not have more entries than the five
     * icons. The unselected icon is set as the icon view's background, and the selected and
     * unselected states later set its image resource.
     */
    public void createTabs() {
        for (int i = 0; i < titles.length; i++) {
            View tabView = getLayoutInflater().inflate(R.layout.custom_tab_layout, null);
            tabView.findViewById(R.id.icon).setBackgroundResource(unselected_tab_icon_id[i]);
            TextView textView = (TextView) tabView.findViewById(R.id.text);
            textView.setText(titles[i]);
            tabLayout.addTab(tabLayout.newTab().setCustomView(tabView));
        }
    }

    /**
     * Source-only marker for parameters that take a tab id. It declares no allowed values, so it
     * only documents the parameter.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface MainActivityTab {
    }

    public void initArrays() {
        titles = getResources().getStringArray(R.array.titles_array);

        unselected_tab_icon_id = new int[]{
                R.drawable.units,
                R.drawable.map,
                R.drawable.tracks,
                R.drawable.reports,
                R.drawable.menu
        };

        selected_tab_icon_id = new int[]{
                R.drawable.selected_units,
                R.drawable.selected_map,
                R.drawable.selected_tracks,
                R.drawable.selected_reports,
                R.drawable.selected_menu,
        };

    }

    /**
     * Example, switching from units to map: the "map" tag is looked up; if it is absent, a new
     * MapFragment is added under that tag. The map fragment gets unitId, the units fragment is
     * hidden, and the map fragment is shown, all in one commit.
     */
    public void showFragment(@MainActivityTab int tab_id, int unitId) {
        //Getting Fragment and Adding if it was not added
        String fragTag = getTagForPosition(tab_id);
        Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(fragTag);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (currentFragment == null) {
            currentFragment = getFragmentForPosition(tab_id);
            transaction.add(R.id.fragment_container, currentFragment, fragTag);
        }
        if (currentFragment instanceof MapFragment)
            ((MapFragment) currentFragment).setUnitId(unitId);
        // Tracks and reports fragments are both cast to BaseUnitFragment, so each must extend it.
        if (currentFragment instanceof TracksFragment || currentFragment instanceof ReportsFragment)
            ((BaseUnitFragment) currentFragment).setUnitId(unitId);
        // Null only before the first show. When the same tab is shown again, the fragment is
        // hidden and then shown in the same transaction.
        if (curFragment != null)
            transaction.hide(curFragment);
        transaction.show(currentFragment).commit();

        curFragment = currentFragment;
        actionBar.setTitle(titles[tab_id]);
        TabLayout.Tab tab = tabLayout.getTabAt(tab_id);
        setTabSelected(tab);
    }
    /**
     * The tab's position selects the icon, so it must be a valid index into selected_tab_icon_id.
     */
    public void setTabSelected(TabLayout.Tab tab) {
        TextView textView = (TextView) tab.getCustomView().findViewById(R.id.text);
        textView.setTextColor(selectedTabColor);
        ImageView icon = (ImageView) tab.getCustomView().findViewById(R.id.icon);
        icon.setImageResource(selected_tab_icon_id[tab.getPosition()]);
    }

    public void setTabUnselected(TabLayout.Tab tab) {
        TextView textView = (TextView) tab.getCustomView().findViewById(R.id.text);
        textView.setTextColor(unselectedTabColor);
        ImageView icon = (ImageView) tab.getCustomView().findViewById(R.id.icon);
        icon.setImageResource(unselected_tab_icon_id[tab.getPosition()]);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // showFragment already marks the tab selected. unitId is cleared afterwards, so a unit
        // chosen on the details screen applies only to this one switch.
        showFragment(tab.getPosition(), unitId);
        setTabSelected(tab);
        unitId = -1;
    }



    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
        setTabUnselected(tab);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * Returns a new instance on every call; showFragment adds it under the tag from
     * getTagForPosition.
     */
    private Fragment getFragmentForPosition(@MainActivityTab int position) {
        Fragment fragment;
        switch (position) {
            case TAB_UNITS: {
                fragment = new UnitsFragment();
                break;
            }
            case TAB_MAP: {
                fragment = new MapFragment();
                break;
            }
            case TAB_TRACKS: {
                fragment = new TracksFragment();
                break;
            }
            case TAB_REPORTS: {
                fragment = new ReportsFragment();
                break;
            }
            case TAB_SETTINGS: {
                fragment = new SettingsFragment();
                break;
            }
            default: {
                fragment = null;
            }
        }
        return fragment;
    }


    /**
     * A null unit is ignored. The result comes back in onActivityResult under
     * DETAILS_REQUEST_CODE.
     */
    public void startDetailsActivity(Unit unit) {
        if (unit != null) {
            Intent intent = new Intent(this, DetailsActivity.class);
            intent.putExtra("unitId", unit.id);
            startActivityForResult(intent, DETAILS_REQUEST_CODE);
        }
    }

    /**
     * Clears the session, then removes only the password and server entries from the credentials
     * preferences and leaves any other keys. finish() removes this activity, so back from the
     * login screen does not return here.
     */
    public void logout() {
        Session.clearSession();
        Session.setCurrentSession(null);
        clearCredentials();
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    void clearCredentials() {
        SharedPreferences credentials = getSharedPreferences(DataManager.CREDENTIALS, MODE_PRIVATE);
        credentials.edit().remove(DataManager.PASSWORD)
                .remove(DataManager.WIALON_SERVER)
                .apply();
    }

    /**
     * Trace: details returns DETAILS_RESULT_CODE with unitId 7 and TAB_POSITION 1. unitId becomes
     * 7, and selecting tab 1 runs onTabSelected, which shows the map fragment with unit 7 and
     * resets unitId. If tab 1 is already selected, select() reaches only onTabReselected, so
     * unitId stays 7 until the next switch.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == DETAILS_REQUEST_CODE
                && resultCode == DETAILS_RESULT_CODE) {
            unitId = data.getIntExtra("unitId", -1);
            selectTab(data.getIntExtra(TAB_POSITION, -1));
        }
    }

    /**
     * -1 is ignored; any other value must be an existing tab position.
     */
    public void selectTab(@MainActivityTab int tab) {
        if (tab != -1) {
            tabLayout.getTabAt(tab).select();
        }
    }

    /**
     * Tags let onCreate find fragments again after recreation and let showFragment reuse an
     * already added fragment.
     */
    private String getTagForPosition(@MainActivityTab int tab_id) {
        String fragTag;
        switch (tab_id) {
            case TAB_UNITS: {
                fragTag = "units";
                break;
            }
            case TAB_MAP: {
                fragTag = "map";
                break;
            }
            case TAB_TRACKS: {
                fragTag = "tracks";
                break;
            }
            case TAB_REPORTS: {
                fragTag = "reports";
                break;
            }
            case TAB_SETTINGS: {
                fragTag = "settings";
                break;
            }
            default: {
                fragTag = "";
            }
        }
        return fragTag;
    }
}

/*
 * Reads the unit id from the launching intent, lists that unit's details, asks the unit for its
 * detailed information, and redraws the list when the event machine reports that same unit
 * updated. Listeners are added in onResume and removed in onPause, so redraws happen only while
 * the screen is in front. A tap on the location returns the unit id and the map tab as the result.
 */
package com.syvozo.gmobile.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.syvozo.gmobile.ui.adapters.DetailsAdapter;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.unit.Unit;

/**
 * Shows one unit's details. Tapping its location returns to the tabs on the map, centred on the
 * unit.
 */
public class DetailsActivity extends BaseActivity implements DetailsAdapter.OnClickListener,
        EventMachine.EventListener {

    private int unitId;
    private DetailsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must pass "unitId" for a unit already in the current session's units; the
        // lookup below reads it directly.
        unitId = getIntent().getIntExtra("unitId", -1);
        Unit unit = Session.getCurrentSession().units.get(unitId);
        setTitle(unit.getName());

        adapter = new DetailsAdapter(this, unit);
        adapter.setOnClickListener(this);
        RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        setContentView(list);
        // Counters, service intervals and sensor values arrive later as UNIT_UPDATED.
        unit.loadDetailedInformation();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerForSessionEvents();
        EventMachine.getInstance().addListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterForSessionEvents();
        EventMachine.getInstance().removeListener(this);
    }

    @Override
    public void onEvent(int event, Object data) {
        // The check compares by identity with the unit now held in the session. Events for other
        // units, or for an object no longer in the map, are ignored.
        if (event == EventMachine.UNIT_UPDATED && data == Session.getCurrentSession().units.get(unitId)) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLocationClick() {
        Intent result = new Intent();
        result.putExtra("unitId", unitId);
        result.putExtra(TabActivity.TAB_POSITION, TabActivity.TAB_MAP);
        // The custom result code and the tab position extra tell TabActivity to switch to the map
        // tab and centre on unitId.
        setResult(TabActivity.DETAILS_RESULT_CODE, result);
        finish();
    }
}

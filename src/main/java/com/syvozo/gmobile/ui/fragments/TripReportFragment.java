/*
 * Fills a vertical RecyclerView with an adapter made from the active report of the session's
 * resources, and keeps that adapter current through EventMachine events. The listener is
 * registered when the view is created and removed when it is destroyed, and the fragment is set as
 * the adapter's item listener.
 */
package com.syvozo.gmobile.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.adapters.TripReportAdapter;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.resources.Report;
import com.syvozo.gmobile.wialon.resources.Resources;

/**
 * Lists the session's active report. The list is rebuilt on REPORT_EXECUTED and its first row is redrawn
 * on UNITS_IMAGE_UPDATED.
 */
public class TripReportFragment extends Fragment implements TripReportAdapter.OnItemSelectedListener, EventMachine.EventListener {

    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_trip_report, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
        setupRecyclerView();
        // Registered here and removed in onDestroyView, so events only arrive while recyclerView
        // belongs to a live view.
        EventMachine.getInstance().addListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventMachine.getInstance().removeListener(this);
    }

    private void setupRecyclerView() {
        // The layout manager is set before updateUI attaches an adapter.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        updateUI();
    }

    private void updateUI() {
        // With no resources or no active report, the adapter is removed and the list stays empty
        // until REPORT_EXECUTED.
        recyclerView.setAdapter(null);
        Resources resources = Session.getCurrentSession().resources;
        if (resources != null) {
            Report report = resources.getActiveReport();
            if (report != null) {
                // A new adapter is built from the report on each call rather than refreshing the
                // old one.
                TripReportAdapter adapter = new TripReportAdapter(getContext(), report);
                adapter.setListener(this);
                recyclerView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void selectedElement(double lat, double lng) {

    }

    @Override
    public void onEvent(int event, Object data) {
        switch (event) {
            case EventMachine.REPORT_EXECUTED:
                updateUI();
                break;
            case EventMachine.UNITS_IMAGE_UPDATED:
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Only row 0 is rebound. With no report there is no adapter and nothing to
                    // redraw.
                    adapter.notifyItemChanged(0);
                }
                break;
        }
    }
}

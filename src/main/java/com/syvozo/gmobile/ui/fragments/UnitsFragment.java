/*
 * Lists the current session's units by name in a RecyclerView, narrows the list as the user types
 * in the toolbar search view, and opens the details screen for a tapped unit. onCreateView copies
 * the session's units into a sorted list and hands it to a UnitsAdapter. Between onResume and
 * onPause the fragment listens to EventMachine and refreshes or rebuilds the adapter's data.
 * currentFilter keeps the last query so a rebuilt options menu shows it again.
 */
package com.syvozo.gmobile.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.TabActivity;
import com.syvozo.gmobile.ui.adapters.UnitsAdapter;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class UnitsFragment extends Fragment implements UnitsAdapter.OnSelectionChangedListener,
        EventMachine.EventListener, SearchView.OnQueryTextListener {

    private UnitsAdapter unitsAdapter;

    private RecyclerView recyclerView;

    private String currentFilter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the fragment's onCreateOptionsMenu is never called and the search view
        // is not added.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab_activity_toolbar, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setQueryHint(getString(R.string.search_item_text));
        searchView.setOnQueryTextListener(this);
        // Puts the last query back into the search view when the menu is rebuilt; currentFilter is
        // unset until the user has typed.
        searchView.setQuery(currentFilter, true);
        // The view is collapsed to its icon only when there is no query, so a restored filter
        // stays visible.
        searchView.setIconified(searchView.getQuery().length() == 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_units, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.list_contacts);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // SparseArray has no list view, so values are copied out by index before sorting.
        SparseArray<Unit> units = Session.getCurrentSession().units;
        List<Unit> unitList = new ArrayList<>();
        for (int i = 0; i < units.size(); i++) {
            unitList.add(units.valueAt(i));
        }

        // String.compareTo is case-sensitive, so names starting with an uppercase letter sort
        // before lowercase ones. UNITS_LIST_UPDATED rebuilds the list with this same order.
        Collections.sort(unitList, new Comparator<Unit>() {
            @Override
            public int compare(Unit unit1, Unit unit2) {
                return unit1.getName().compareTo(unit2.getName());
            }
        });

        // unitsAdapter is first set here; onResume, onEvent and the search callbacks all use it,
        // so they depend on the view having been created.
        recyclerView.setAdapter(unitsAdapter = new UnitsAdapter(getActivity(), unitList));
        unitsAdapter.setOnSelectionChangedListener(this);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Events are not received while paused, so this redraws rows with any unit changes made in
        // the meantime.
        unitsAdapter.notifyDataSetChanged();
        EventMachine.getInstance().addListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventMachine.getInstance().removeListener(this);
    }

    @Override
    public void onSelectionChanged(int selected) {
        // selected is used as an index into the adapter's current list; the cast below requires
        // the host activity to be a TabActivity.
        Unit item = unitsAdapter.getArray().get(selected);
        ((TabActivity) getActivity()).startDetailsActivity(item);
    }

    @Override
    public void onEvent(int eventType, Object data) {
        // A list update can change which units exist, so the list is rebuilt and swapped; the
        // other three events keep the same list and only rebind its rows. Other event types are
        // ignored.
        switch (eventType) {
            case EventMachine.UNITS_LIST_UPDATED:
                List<Unit> unitList = new ArrayList<>();
                SparseArray<Unit> units = Session.getCurrentSession().units;
                for (int i = 0; i < units.size(); i++) {
                    unitList.add(units.valueAt(i));
                }

                Collections.sort(unitList, new Comparator<Unit>() {
                    @Override
                    public int compare(Unit unit1, Unit unit2) {
                        return unit1.getName().compareTo(unit2.getName());
                    }
                });
                unitsAdapter.swapData(unitList);
                break;
            case EventMachine.UNITS_UPDATED:
            case EventMachine.UNITS_ADDRESS_UPDATED:
            case EventMachine.UNITS_IMAGE_UPDATED:
                unitsAdapter.notifyDataSetChanged();
                break;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        // Returning false leaves submit handling to the SearchView; filtering already happens on
        // every text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Kept so onCreateOptionsMenu can restore the query.
        currentFilter = s;
        unitsAdapter.setFilter(s);
        return true;
    }
}

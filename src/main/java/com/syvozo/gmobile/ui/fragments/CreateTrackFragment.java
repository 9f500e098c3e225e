/*
 * Lets the user pick a unit and a time range, plus switches for stops and trip detection, then
 * asks the session's render manager to build a track layer. onCreate sets today as the default
 * range. onCreateView binds the views and takes, then clears, the unit id held by the parent
 * TracksFragment, and onViewCreated draws the dates. Picker dialogs report back through the
 * setters, which keep each field and label together. Progress shows while the layer request runs,
 * and a no-data error brings up a message instead.
 */
package com.syvozo.gmobile.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.BaseActivity;
import com.syvozo.gmobile.ui.dialogs.UnitSelectDialogFragment;
import com.syvozo.gmobile.util.JsonCallback;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class CreateTrackFragment extends Fragment implements View.OnClickListener {

    private TextView unitName;
    private TextView fromTextView;
    private TextView toTextView;
    private SwitchCompat showStopSwitch;
    private SwitchCompat tripDetectorSwitch;

    Unit selectedUnit;
    long fromDate;
    long toDate;
    /**
     * Unit id last read from the parent TracksFragment, where -1 means none is pending.
     */
    private int unitId;

    public void setSelectedUnit(Unit u) {
        selectedUnit = u;
        if (selectedUnit != null) {
            unitName.setText(u.getName());
        } else {
            unitName.setText(null);
        }
    }

    public void setFromDate(long date) {
        fromDate = date;
        fromTextView.setText(formatDate(date));
    }

    public void setToDate(long date) {
        toDate = date;
        toTextView.setText(formatDate(date));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_track, container, false);
        v.findViewById(R.id.unit_select).setOnClickListener(this);
        v.findViewById(R.id.select_from_date).setOnClickListener(this);
        v.findViewById(R.id.select_to_date).setOnClickListener(this);
        v.findViewById(R.id.create_track).setOnClickListener(this);

        unitName = (TextView) v.findViewById(R.id.unit_name);
        fromTextView = (TextView) v.findViewById(R.id.time_from);
        toTextView = (TextView) v.findViewById(R.id.time_to);
        showStopSwitch = (SwitchCompat) v.findViewById(R.id.switch_show_stop);
        tripDetectorSwitch = (SwitchCompat) v.findViewById(R.id.switch_trip_detector);

        // On the PRO session type, the stop switch and its border are hidden. showStopSwitch's
        // checked state still feeds the flags in createTrackButtonicked.
        if (Session.getCurrentSession().wialonType == Session.WIALON_TYPE_PRO) {
            v.findViewById(R.id.switch_show_stop_container).setVisibility(View.GONE);
            v.findViewById(R.id.switch_border).setVisibility(View.GONE);
        }
        // The parent's id is used and then reset to -1, so onHiddenChanged does not apply it
        // again. A null lookup just clears the label.
        unitId = ((TracksFragment) getParentFragment()).getUnitId();
        setSelectedUnit(Session.getCurrentSession().units.get(unitId));
        ((TracksFragment) getParentFragment()).setUnitId(-1);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The range set in onCreate can only be drawn now that the labels are bound.
        setFromDate(fromDate);
        setToDate(toDate);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The range is today from 00:00:00 to 23:59:00, keeping the current milliseconds. Seconds
        // stay zero when the hour and minute move to the end of the day.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        fromDate = c.getTimeInMillis();
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        toDate = c.getTimeInMillis();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.create_track:
                createTrackButtonicked();
                break;
            case R.id.select_from_date:
                DatePickerFragment f = new DatePickerFragment();
                Bundle args = new Bundle();
                // The start picker opens on the current start and is capped at the current end.
                args.putLong(DatePickerFragment.DATE_CURRENT, fromDate);
                args.putLong(DatePickerFragment.DATE_MAX, toDate);
                f.setArguments(args);
                f.setListener(new DatePickerFragment.OnDateTimeSelectedListener() {
                    @Override
                    public void onDateTimeSelected(long time) {
                        setFromDate(time);
                    }
                });
                f.show(getActivity().getSupportFragmentManager(), "DateTimeSelect");
                break;
            case R.id.select_to_date:
                DatePickerFragment date = new DatePickerFragment();
                Bundle argsTo = new Bundle();
                argsTo.putLong(DatePickerFragment.DATE_CURRENT, toDate);
                // The end picker is bounded below by the start and above by the present moment.
                argsTo.putLong(DatePickerFragment.DATE_MIN, fromDate);
                argsTo.putLong(DatePickerFragment.DATE_MAX, new Date().getTime());
                date.setArguments(argsTo);
                date.setListener(new DatePickerFragment.OnDateTimeSelectedListener() {
                    @Override
                    public void onDateTimeSelected(long time) {
                        setToDate(time);
                    }
                });
                date.show(getActivity().getSupportFragmentManager(), "DateTimeSelect");
                break;
            case R.id.unit_select:
                UnitSelectDialogFragment d = new UnitSelectDialogFragment();
                d.setListener(new UnitSelectDialogFragment.OnUnitSelectedListener() {
                    @Override
                    public void onUnitSelected(Unit unit) {
                        setSelectedUnit(unit);
                    }
                });
                d.show(getActivity().getSupportFragmentManager(), "UnitSelect");
                break;
        }
    }

    /**
     * Reads the range and both switches before checking for a unit. Without a unit it returns
     * before any progress is shown.
     */
    void createTrackButtonicked() {
        final long fromDate = this.fromDate;
        final long toDate = this.toDate;
        // Flags are 0x00a0 when the stop switch is on and 0 otherwise, and go to createTrackLayer
        // as they are.
        int flags = showStopSwitch.isChecked() ? 0x00a0 : 0;
        final boolean tripDetector = tripDetectorSwitch.isChecked();

        if (selectedUnit == null)
            return;

        int unitId = selectedUnit.id;

        ((BaseActivity) getActivity()).showProgress();
        // Times are sent as whole seconds, so a start of 1,700,000,000,000 ms becomes
        // 1,700,000,000. The other literal arguments are the same on every call.
        Session.getCurrentSession().getRenderManager().createTrackLayer(
                "test",
                unitId,
                (int) (fromDate / 1000),
                (int) (toDate / 1000),
                tripDetector,
                "00000000",
                5,
                true,
                true,
                "00000000",
                true,
                flags,
                new JsonCallback() {
                    @Override
                    public void onSuccess(JSONObject json) {
                        // A fragment detached meanwhile, as on rotation, has no screen to update.
                        if (!isAdded())
                            return;
                        ((BaseActivity) getActivity()).hideProgress();
                    }

                    @Override
                    public boolean onError(int code) {
                        if (!isAdded())
                            return false;
                        ((BaseActivity) getActivity()).hideProgress();
                        // Codes 6 and 1001 show the no-data-for-period message and return true.
                        // Any other code returns false with nothing shown.
                        if (code == 6 || code == 1001) {
                            ((BaseActivity) getActivity()).showSimpleInfoFragment(null, getString(R.string.error_no_data_for_selected_period));
                            return true;
                        }
                        return false;
                    }
                });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on every show or hide. A pending parent id other than -1 replaces the selected unit
        // and is reset to -1, so it is applied once.
        unitId = ((TracksFragment) getParentFragment()).getUnitId();
        if (unitId != -1) {
            setSelectedUnit(Session.getCurrentSession().units.get(unitId));
            ((TracksFragment) getParentFragment()).setUnitId(-1);
        }
    }

    /**
     * Gives the yyyy.MM.dd date, a line break, then the 24-hour HH:mm time, using the default
     * locale.
     */
    private static String formatDate(long date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd'\n'HH:mm", Locale.getDefault());
        return format.format(new Date(date));
    }
}

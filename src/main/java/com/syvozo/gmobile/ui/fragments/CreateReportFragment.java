/*
 * Lets the user pick a unit, a report template and a time range, then runs the report through the
 * session's resources. onCreate sets today as the default range. onCreateView binds the views and
 * takes the unit id held by the parent ReportsFragment, and onViewCreated draws the dates. Each
 * setter keeps its field and its label in step, and the picker dialogs report back through those
 * setters. After a run succeeds, the parent's pager moves to its right page; special templates
 * first load their table data.
 */
package com.syvozo.gmobile.ui.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.BaseActivity;
import com.syvozo.gmobile.ui.dialogs.ReportTemplateSelectDialogFragment;
import com.syvozo.gmobile.ui.dialogs.UnitSelectDialogFragment;
import com.syvozo.gmobile.ui.view.PageSwitcherView;
import com.syvozo.gmobile.util.SimpleCallback;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.resources.Report;
import com.syvozo.gmobile.wialon.resources.ReportTemplate;
import com.syvozo.gmobile.wialon.resources.Resources;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CreateReportFragment extends Fragment implements View.OnClickListener {

    /**
     * Unit id last read from the parent, where -1 means no unit is waiting to be applied.
     */
    private int unitId;
    ReportTemplate selectedTemplate;
    Unit selectedUnit;
    /**
     * Range bounds in epoch milliseconds, drawn by formatDate and passed to executeReport
     * unchanged.
     */
    long fromDate;
    long toDate;

    private TextView unitName;
    private TextView reportName;
    private TextView fromTextView;
    private TextView toTextView;

    /**
     * The labels must already be bound, so this works only after onCreateView. A null template
     * clears the label, and createReportButtonicked then does nothing.
     */
    public void setSelectedTemplate(ReportTemplate selectedTemplate) {
        this.selectedTemplate = selectedTemplate;
        if(selectedTemplate != null){
            reportName.setText(selectedTemplate.name);
        }else{
            reportName.setText(null);
        }
    }

    public void setSelectedUnit(Unit u) {
        this.selectedUnit = u;
        if (selectedUnit != null) {
            unitName.setText(u.getName());
        } else {
            unitName.setText(null);
        }
    }

    /**
     * Stores the bound and redraws its label without checking it against toDate; that limit comes
     * only from the picker dialog's bounds.
     */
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
        View v = inflater.inflate(R.layout.fragment_create_report, container, false);
        v.findViewById(R.id.unit_select).setOnClickListener(this);
        v.findViewById(R.id.report_remplate_select).setOnClickListener(this);
        v.findViewById(R.id.select_from_date).setOnClickListener(this);
        v.findViewById(R.id.select_to_date).setOnClickListener(this);
        v.findViewById(R.id.create_report).setOnClickListener(this);

        unitName = (TextView) v.findViewById(R.id.unit_name);
        reportName = (TextView) v.findViewById(R.id.report_name);
        fromTextView = (TextView) v.findViewById(R.id.time_from);
        toTextView = (TextView) v.findViewById(R.id.time_to);

        // The parent must be a ReportsFragment or the cast fails. Its pending id is read here but
        // not reset, unlike in onHiddenChanged. If the lookup gives null, the unit label is just
        // cleared.
        unitId = ((ReportsFragment) getParentFragment()).getUnitId();
        setSelectedUnit(Session.getCurrentSession().units.get(unitId));

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // onCreate sets the default range before any view exists, so the range can only be drawn
        // here, once the labels are bound.
        setFromDate(fromDate);
        setToDate(toDate);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default range is today, from 00:00:00 to 23:59:00, keeping the current milliseconds.
        // With the clock at 14:32:10.456, fromDate is today at 00:00:00.456 and toDate today at
        // 23:59:00.456.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        fromDate = c.getTimeInMillis();
        // Seconds are still zero from the step above, so only the hour and minute change for the
        // end of the day.
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        toDate = c.getTimeInMillis();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.create_report:
                createReportButtonicked();
                break;
            case R.id.report_remplate_select:
                ReportTemplateSelectDialogFragment rd = new ReportTemplateSelectDialogFragment();
                rd.setListener(new ReportTemplateSelectDialogFragment.OnReportTemplateSelectedListener() {
                    @Override
                    public void onReportTemplateSelected(ReportTemplate t) {
                        setSelectedTemplate(t);
                    }
                });
                rd.show(getActivity().getSupportFragmentManager(), "ReportSelect");
                break;
            case R.id.select_from_date:
                DatePickerFragment df = new DatePickerFragment();
                Bundle args = new Bundle();
                // The start picker opens on the current start and cannot go past the current end.
                args.putLong(DatePickerFragment.DATE_CURRENT, fromDate);
                args.putLong(DatePickerFragment.DATE_MAX, toDate);
                df.setArguments(args);
                df.setListener(new DatePickerFragment.OnDateTimeSelectedListener() {
                    @Override
                    public void onDateTimeSelected(long time) {
                        setFromDate(time);
                    }
                });
                df.show(getActivity().getSupportFragmentManager(), "DateTimeSelect");
                break;
            case R.id.select_to_date:
                DatePickerFragment date = new DatePickerFragment();
                Bundle argsTo = new Bundle();
                // The end picker is bounded below by the start and above by the present moment, so
                // a future end cannot be picked.
                argsTo.putLong(DatePickerFragment.DATE_CURRENT, toDate);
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
     * Does nothing without both a template and a unit, or when the session has no resources.
     * Progress is shown only when a run really starts.
     */
    void createReportButtonicked() {
        long fromDate = this.fromDate;
        long toDate = this.toDate;

        if (selectedTemplate == null)
            return;
        if (selectedUnit == null)
            return;

        // The ids are copied now, so a dialog choice made during the run does not change the
        // request already sent.
        final long reportId = selectedTemplate.id;
        final long unitId = selectedUnit.id;

        final Resources r = Session.getCurrentSession().resources;
        if (r != null) {
            ((BaseActivity) getActivity()).showProgress();
            r.executeReport(reportId, unitId, fromDate, toDate, new SimpleCallback() {
                @Override
                public void onSuccess() {
                    // A fragment detached meanwhile, as on rotation, has no screen to update.
                    if (!isAdded())
                        return;
                    ((BaseActivity) getActivity()).hideProgress();
                    Report activeReport = Session.getCurrentSession().resources.getActiveReport();
                    // selectedTemplate is read when the callback runs, not when the run started.
                    // Special templates fetch their table data before the result page is shown;
                    // others switch to the right page at once.
                    if (selectedTemplate.isSpecial())
                        downloadReportData(activeReport);
                    else {
                        ((ReportsFragment) getParentFragment()).pagerView.setSelectedPage(PageSwitcherView.PAGE_RIGHT);
                    }
                }

                @Override
                public boolean onError(int code) {
                    if (!isAdded())
                        return false;
                    ((BaseActivity) getActivity()).hideProgress();
                    // Every error code hides progress and returns false, with no message shown
                    // here.
                    return false;
                }
            });
        }
    }

    /**
     * Progress from the run was already hidden, so it is shown again for the table download. With
     * no tables it returns at once and the page is not switched.
     */
    private void downloadReportData(Report report) {
        if (report.tables.size() == 0)
            return;
        ((BaseActivity) getActivity()).showProgress();
        report.getTablesData(new SimpleCallback() {
            @Override
            public void onSuccess() {
                if (!isAdded())
                    return;
                ((BaseActivity) getActivity()).hideProgress();
                ((ReportsFragment) getParentFragment()).pagerView.setSelectedPage(PageSwitcherView.PAGE_RIGHT);
            }

            @Override
            public boolean onError(int code) {
                if (!isAdded())
                    return false;
                ((BaseActivity) getActivity()).hideProgress();
                return false;
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs on every show or hide. A pending parent id other than -1 replaces the selected unit
        // and is reset to -1, so it is applied only once.
        unitId = ((ReportsFragment) getParentFragment()).getUnitId();
        if (unitId != -1) {
            setSelectedUnit(Session.getCurrentSession().units.get(unitId));
            ((ReportsFragment) getParentFragment()).setUnitId(-1);
        }
    }

    /**
     * Gives the yyyy.MM.dd date, a line break, then the 24-hour HH:mm time, using the default
     * locale and a new formatter on each call.
     */
    private static String formatDate(long date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd'\n'HH:mm", Locale.getDefault());
        return format.format(new Date(date));
    }
}

/*
 * Shows the active report's unit name, unit image and time range, and opens the export screen. It
 * listens to EventMachine while its view exists and redraws from the session's active report when
 * the view is created, when a report runs and when unit images change. All values come from the
 * report's JSON, not from fields of this fragment.
 */
package com.syvozo.gmobile.ui.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.ExportReportActivity;
import com.syvozo.gmobile.wialon.EventMachine;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.resources.Report;
import com.syvozo.gmobile.wialon.resources.Resources;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class GeneralReportFragment extends Fragment
        implements View.OnClickListener, EventMachine.EventListener {

    private TextView unitName;
    private ImageView unitImage;
    private TextView timeInterval;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_general_report, container, false);

        unitName = ((TextView) v.findViewById(R.id.unit_name));
        timeInterval = ((TextView) v.findViewById(R.id.time_interval));
        unitImage = (ImageView) v.findViewById(R.id.unit_image);
        v.findViewById(R.id.export).setOnClickListener(this);

        // Paired with removeListener in onDestroyView, so events reach this fragment only while
        // its views exist.
        EventMachine.getInstance().addListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateUI();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventMachine.getInstance().removeListener(this);
    }

    /**
     * Returns without changes when there are no resources or no active report. A missing unitId
     * reads as 0, and a missing time reads as 0, which shows as the epoch start.
     */
    void updateUI() {
        Resources res = Session.getCurrentSession().resources;
        if (res == null)
            return;

        Report r = res.getActiveReport();
        if (r == null) return;
        JSONObject o = r.json;
        int id = o.optInt("unitId");
        Unit u = Session.getCurrentSession().units.get(id);
        if (u != null) {
            unitName.setText(u.getName());
            if (u.image != null)
                unitImage.setImageBitmap(u.image);
            else {
                // Shows the default icon and starts the download. A later UNITS_IMAGE_UPDATED
                // event calls updateUI again to draw the image.
                unitImage.setImageResource(R.drawable.default_car_icon);
                u.downloadImage(getContext());
            }
        }
        long timeFrom = o.optLong("timeFrom");
        long timeTo = o.optLong("timeTo");

        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());
        String text = String.format(Locale.getDefault(), "%s - %s",
                format.format(new Date(timeFrom)),
                format.format(new Date(timeTo)));
        // The SPANNABLE buffer type lets getText be cast to Spannable for coloring.
        timeInterval.setText(text, TextView.BufferType.SPANNABLE);
        Spannable s = (Spannable) timeInterval.getText();
        // The offsets assume two-digit fields: each "dd.MM.yyyy, HH:mm" is 17 characters and " - "
        // is 3, so the text is 37 long. The first date and comma take 0–11, the first time 12–17,
        // the second date and comma 20–31 and the second time 32–37. Both dates get one color and
        // both times the other.
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#232727")),
                0, 11, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#898991")),
                12, 17, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        s.setSpan(new ForegroundColorSpan(Color.parseColor("#232727")),
                20, 31, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#898991")),
                32, 37, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.export:
                // Opens ExportReportActivity with no extras.
                Intent i = new Intent(getActivity(), ExportReportActivity.class);
                startActivity(i);
                break;
        }
    }

    @Override
    public void onEvent(int eventType, Object data) {
        switch (eventType) {
            // UNITS_IMAGE_UPDATED and REPORT_EXECUTED redraw from the active report.
            case EventMachine.UNITS_IMAGE_UPDATED:
            case EventMachine.REPORT_EXECUTED:
                updateUI();
                break;
        }
    }
}

/*
 * Lays out a trips-and-stays report as one scrolling list: a unit header, a total-distance line,
 * then a titled section of trip rows and a titled section of stay rows, each section present only
 * when its table has rows. The constructor picks the two tables out of the report, and
 * getItemCount, getItemViewType and onBindViewHolder each derive the same position layout from the
 * row counts, so those three must change together. Tapping a trip or a stay builds an Intent for
 * ReportTrackActivity carrying the keys declared at the top, while fromLayoutClicked and
 * toLayoutClicked hand a coordinate pair to an OnItemSelectedListener instead.
 */
package com.syvozo.gmobile.ui.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.ReportTrackActivity;
import com.syvozo.gmobile.wialon.Session;
import com.syvozo.gmobile.wialon.resources.Report;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TripReportAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Keys of the Intent extras written by tripItemClicked (unit id, time range, start and end
     * coordinates) and stayClicked (stay flag and stay coordinates).
     */
    public final static String U_ID = "u_id";
    public final static String TIME_FROM = "t_f";
    public final static String TIME_TO = "t_t";
    public final static String FROM_LON = "from_x";
    public final static String FROM_LAT = "from_y";
    public final static String TO_LON = "to_x";
    public final static String TO_LAT = "to_y";
    public final static String STAY_LAT = "stay_lat";
    public final static String STAY_LON = "stay_lon";
    public final static String STAY = "stay";

    private Report tripReport;
    /**
     * Set by the constructor from the report's tables; either one stays null when no table has the
     * matching name, and the position calculations treat null like an empty table.
     */
    private Report.Table tripsTable;
    private Report.Table staysTable;

    private Context ctx;


    private OnItemSelectedListener listener;

    public interface OnItemSelectedListener {

        /**
         * Receives the latitude and longitude read from a trip's start or end cell, taken from its
         * "y" and "x" keys.
         */
        void selectedElement(double lat, double lon);

    }

    public TripReportAdapter(Context ctx, Report report) {
        this.ctx = ctx;
        tripReport = report;

        // Tables are matched by name; with duplicate names the later table wins, and tables with
        // any other name are ignored.
        for (Report.Table table : report.tables) {
            switch (table.name) {
                case "unit_trips":
                    tripsTable = table;
                    break;
                case "unit_stays":
                    staysTable = table;
                    break;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // View type numbers match getItemViewType: 0 report header, 1 distance line, 2 section
        // title, 3 trip, 4 stay; any other value is treated as a programming error.
        switch (viewType) {
            case 0:
                View view0 = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_header, parent, false);

                holder = new ReportHeader(view0);
                break;
            case 1:
                View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_trip_line_info, parent, false);

                holder = new LineViewHolder(view1);
                break;
            case 2:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_trip_line_header, parent, false);

                holder = new SectionHeader(view);
                break;
            case 3:
                View tripView = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_trip_trip, parent, false);

                holder = new TripHolder(tripView);
                break;
            case 4:
                View view4 = LayoutInflater.from(parent.getContext()).inflate(R.layout.report_trip_stay, parent, false);

                holder = new StayHolder(view4);
                break;
            default:
                throw new AssertionError();
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == 0) {

            ReportHeader header = (ReportHeader) holder;

            // optInt yields 0 when the report JSON has no unitId.
            int unitId = tripReport.json.optInt("unitId");

            Unit unit = Session.getCurrentSession().units.get(unitId);

            if (unit != null) {

                header.unitName.setText(unit.getName());
                if (unit.image != null) {
                    header.unitImage.setImageBitmap(unit.image);
                } else {
                    // Without a cached bitmap the default car icon is shown and the unit's image
                    // download is started with the adapter's context.
                    header.unitImage.setImageResource(R.drawable.default_car_icon);
                    unit.downloadImage(ctx);
                }
            }

            long timeFrom = tripReport.json.optLong("timeFrom");
            long timeTo = tripReport.json.optLong("timeTo");

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());

            String formattedInterval = String.format(Locale.getDefault(), "%s - %s",
                    dateFormat.format(new Date(timeFrom)),
                    dateFormat.format(new Date(timeTo)));

            header.timeInterval.setText(formattedInterval, TextView.BufferType.SPANNABLE);

            // The offsets assume the fixed-width pattern above: in "dd.MM.yyyy, HH:mm -
            // dd.MM.yyyy, HH:mm" characters 0-10 are the first date and comma, 12-16 its time,
            // 20-30 the second date and comma, and 32-36 its time, so both dates get one colour
            // and both times the other; the text must be at least 37 characters long or setSpan
            // throws IndexOutOfBoundsException.
            Spannable spannableText = (Spannable) header.timeInterval.getText();
            spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#232727")), 0, 11, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#898991")), 12, 17, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#232727")), 20, 31, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            spannableText.setSpan(new ForegroundColorSpan(Color.parseColor("#898991")), 32, 37, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        } else if (position == 1) {

            LineViewHolder viewHolder = (LineViewHolder) holder;

            viewHolder.fieldName.setText(ctx.getString(R.string.trip_report_total_distance));

            // Total distance is the second column of the fourth entry of reportResult.stats; if
            // any level is missing, the value text is left unchanged.
            JSONObject reportResult = tripReport.json.optJSONObject("reportResult");

            if (reportResult != null) {

                JSONArray stats = reportResult.optJSONArray("stats");

                if (stats != null) {

                    JSONArray arr2 = stats.optJSONArray(3);
                    if (arr2 != null) {
                        viewHolder.fieldValue.setText(arr2.optString(1));
                    }
                }
            }
        } else if (holder instanceof SectionHeader) {

            SectionHeader header = (SectionHeader) holder;

            // Position 2 titles the trips section when trips exist, and otherwise it is the stays
            // title; the stays title further down also takes the else branch. The plural form is
            // picked by the table's numberOfRows, which is also the count formatted into the text.
            if (position == 2 && tripsTable != null && tripsTable.rows.size() > 0) {
                header.title.setText(ctx.getResources().getQuantityString(R.plurals.trip_plurals, tripsTable.numberOfRows, tripsTable.numberOfRows));
            } else {
                header.title.setText(ctx.getResources().getQuantityString(R.plurals.stay_plurals, staysTable.numberOfRows, staysTable.numberOfRows));
            }
        } else if (holder instanceof TripHolder) {

            TripHolder trip = (TripHolder) holder;

            // Trip rows start at position 3, right after the report header, the distance line and
            // the trips title, so position 3 maps to row 0.
            Report.Row row = tripsTable.rows.get(position - 3);

            // Column indices follow the report table: 1 and 3 give the start and end times, 2 and
            // 4 the addresses, 5 the duration, 6 the distance and 10 the maximum speed; the second
            // argument picks a key inside the cell.
            trip.addressFrom.setText(row.getCellValue(2, "t"));
            trip.timeFrom.setText(row.getCellValue(1, "t"));
            trip.addressTo.setText(row.getCellValue(4, "t"));
            trip.timeTo.setText(row.getCellValue(3, "t"));
            trip.duration.setText(row.getCellValue(5));
            trip.distance.setText(row.getCellValue(6));
            trip.maxSpeed.setText(row.getCellValue(10, "t"));

        } else if (holder instanceof StayHolder) {

            // skip the two top rows, the trips section (header + rows) and the stays header
            int staysPosition = position - (tripsTable == null || tripsTable.rows.size() == 0 ? 0 : tripsTable.rows.size() + 1) - 3;

            StayHolder stay = (StayHolder) holder;

            // With 4 trip rows, position 8 gives 8 - 5 - 3 = stay row 0; with no trips, position 3
            // gives stay row 0.
            Report.Row row = staysTable.rows.get(staysPosition);

            // Column 4 holds the stay address, whose "x" and "y" keys stayClicked reads; 1 and 2
            // hold the start and end times, and 3 the duration.
            stay.address.setText(row.getCellValue(4, "t"));
            stay.timeFrom.setText(row.getCellValue(1, "t"));
            stay.timeTo.setText(row.getCellValue(2, "t"));
            stay.duration.setText(row.getCellValue(3));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else if (position == 1) {
            return 1;
        } else if (position == 2) {
            return 2;
        }

        // tripsSize counts the trips title plus its rows, or 0 when there are none. With 4 trips,
        // tripsSize is 5 and staysIndex is 7, so positions 3-6 are trips (type 3), 7 is the stays
        // title (type 2) and 8 onward are stays (type 4). With no trips, staysIndex is 2, which
        // the early return already covers, so every later position is a stay.
        int tripsSize = 0;
        if (tripsTable != null && tripsTable.rows.size() > 0) {
            tripsSize = tripsTable.rows.size() + 1;
        }

        int staysIndex = tripsSize + 2;

        if (position != staysIndex) {
            if (position < staysIndex)
                return 3;
            else
                return 4;
        }

        return 2;
    }

    @Override
    public int getItemCount() {

        // The count is the two fixed rows plus, for each non-empty table, one title and its rows;
        // for example 4 trips and 2 stays give 2 + 5 + 3 = 10 rows, and two empty tables give just
        // 2.
        int headersCount = 2;

        int tripSize = 0;
        if (tripsTable != null && tripsTable.rows.size() > 0) {
            tripSize = tripsTable.rows.size() + 1;
            headersCount += tripSize;
        }

        int staySize = 0;
        if (staysTable != null && staysTable.rows.size() > 0) {
            staySize = staysTable.rows.size() + 1;
            headersCount += staySize;
        }
        return headersCount;
    }

    private class SectionHeader extends RecyclerView.ViewHolder {
        TextView title;

        SectionHeader(View v) {
            super(v);

            title = (TextView) v.findViewById(R.id.title);
        }
    }

    private class ReportHeader extends RecyclerView.ViewHolder {

        TextView unitName;
        ImageView unitImage;
        TextView timeInterval;

        public ReportHeader(View itemLayoutView) {
            super(itemLayoutView);

            unitName = (TextView) itemLayoutView.findViewById(R.id.unit_name);
            unitImage = (ImageView) itemLayoutView.findViewById(R.id.unit_image);
            timeInterval = (TextView) itemLayoutView.findViewById(R.id.time_interval);
        }
    }

    private class LineViewHolder extends RecyclerView.ViewHolder {

        TextView fieldName;
        TextView fieldValue;

        public LineViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            fieldName = (TextView) itemLayoutView.findViewById(R.id.field_name);
            fieldValue = (TextView) itemLayoutView.findViewById(R.id.field_value);
        }
    }

    private class TripHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView addressFrom;
        TextView timeFrom;
        TextView addressTo;
        TextView timeTo;
        TextView duration;
        TextView distance;
        TextView maxSpeed;

        public TripHolder(View itemLayoutView) {
            super(itemLayoutView);

            addressFrom = (TextView) itemLayoutView.findViewById(R.id.address_from);
            timeFrom = (TextView) itemLayoutView.findViewById(R.id.time_from);
            addressTo = (TextView) itemLayoutView.findViewById(R.id.address_to);
            timeTo = (TextView) itemLayoutView.findViewById(R.id.time_to);
            duration = (TextView) itemLayoutView.findViewById(R.id.duration);
            distance = (TextView) itemLayoutView.findViewById(R.id.distance);
            maxSpeed = (TextView) itemLayoutView.findViewById(R.id.max_speed);

            // Only the trip_item_layout view takes clicks; tripItemClicked turns the layout
            // position into a row index.
            itemLayoutView.findViewById(R.id.trip_item_layout).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.trip_item_layout:
                    tripItemClicked(getLayoutPosition());
                    break;
            }
        }
    }

    private class StayHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView address;
        TextView timeFrom;
        TextView timeTo;
        TextView duration;

        StayHolder(View itemLayoutView) {
            super(itemLayoutView);

            address = (TextView) itemLayoutView.findViewById(R.id.address);
            timeFrom = (TextView) itemLayoutView.findViewById(R.id.time_from);
            timeTo = (TextView) itemLayoutView.findViewById(R.id.time_to);
            duration = (TextView) itemLayoutView.findViewById(R.id.duration);

            // Any click reaching this listener counts as a stay tap, since onClick does not check
            // the view id.
            itemLayoutView.findViewById(R.id.layout).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            stayClicked(getLayoutPosition());
        }
    }

    void fromLayoutClicked(int position) {

        // Uses the same position-to-row mapping as trip binding; the coordinates come straight
        // from the row's cells array, and optDouble yields NaN for a missing "x" or "y".
        Report.Row row = tripsTable.rows.get(position - 3);

        JSONObject cell = row.cells.optJSONObject(1);

        if (cell != null) {

            double lat = cell.optDouble("y");
            double lon = cell.optDouble("x");

            if (listener != null) {
                listener.selectedElement(lat, lon);
            }
        }
    }

    void toLayoutClicked(int position) {

        Report.Row row = tripsTable.rows.get(position - 3);

        JSONObject cell = row.cells.optJSONObject(3);

        if (cell != null) {
            double lat = cell.optDouble("y");
            double lon = cell.optDouble("x");

            if (listener != null) {
                listener.selectedElement(lat, lon);
            }
        }
    }

    void stayClicked(int position) {
        // Uses the same stays offset as onBindViewHolder, so the tapped layout position maps back
        // to its row in staysTable.
        int staysPosition = position - (tripsTable == null || tripsTable.rows.size() == 0 ? 0 : tripsTable.rows.size() + 1) - 3;

        Report.Row row = staysTable.rows.get(staysPosition);

        JSONObject cell = row.cells.optJSONObject(4);

        // A non-numeric coordinate string makes parseDouble throw NumberFormatException before any
        // activity starts.
        double lat = Double.parseDouble(row.getCellValue(4, "y"));
        double lon = Double.parseDouble(row.getCellValue(4, "x"));
        Intent intent = new Intent(ctx, ReportTrackActivity.class);
        // STAY set to 1 marks the Intent as a stay; only a single point is sent, with no unit id
        // or time range.
        intent.putExtra(STAY, 1);
        intent.putExtra(STAY_LAT, lat);
        intent.putExtra(STAY_LON, lon);
        ctx.startActivity(intent);
    }

    public OnItemSelectedListener getListener() {
        return listener;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    void tripItemClicked(int position) {

        Report.Row row = tripsTable.rows.get(position - 3);

        // The start and end "v" values are passed on as strings, while the coordinates are parsed
        // to double, where a non-numeric value throws before startActivity.
        String t_from = row.getCellValue(1, "v");
        String t_to = row.getCellValue(3, "v");

        int unitId = tripReport.json.optInt("unitId");

        double fromLon = Double.parseDouble(row.getCellValue(1, "x"));
        double fromLat = Double.parseDouble(row.getCellValue(1, "y"));
        double toLon = Double.parseDouble(row.getCellValue(3, "x"));
        double toLat = Double.parseDouble(row.getCellValue(3, "y"));
        Intent intent = new Intent(ctx, ReportTrackActivity.class);
        intent.putExtra(U_ID, unitId);
        intent.putExtra(TIME_FROM, t_from);
        intent.putExtra(TIME_TO, t_to);
        intent.putExtra(FROM_LON, fromLon);
        intent.putExtra(FROM_LAT, fromLat);
        intent.putExtra(TO_LON, toLon);
        intent.putExtra(TO_LAT, toLat);
        ctx.startActivity(intent);
    }

}

/*
 * Lists a unit's details. Row 0 is a header with the unit's name and image, and rows 1 to 3 are
 * location, last activity and speed. After those come one row per sensor and then one row per
 * service interval. getItemViewType separates the header from the info rows, and onBindViewHolder
 * maps each info position to its content. Only the location row is clickable, and its click is
 * forwarded to the OnClickListener.
 */
package com.syvozo.gmobile.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.wialon.unit.Sensor;
import com.syvozo.gmobile.wialon.unit.ServiceInterval;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private final Unit unit;
    private final Context context;
    /**
     * Optional; while it is null, clicks on the location row do nothing.
     */
    private OnClickListener mListener;


    public DetailsAdapter(Context context, Unit unit) {
        this.unit = unit;
        this.context = context;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 is the header and 1 is every info row, as returned by getItemViewType.
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case 0: {
                View unitInfoLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_detail_info, parent, false);
                viewHolder = new UnitViewHolder(unitInfoLayout);
                break;
            }
            case 1: {
                View infoItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_details_item, parent, false);
                viewHolder = new InfoViewHolder(infoItem);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof UnitViewHolder) {
            UnitViewHolder unitViewHolder = (UnitViewHolder) holder;
            unitViewHolder.unitName.setText(unit.getName());
            if (unit.image != null)
                unitViewHolder.imageView.setImageBitmap(unit.image);
        } else if (holder instanceof InfoViewHolder) {
            InfoViewHolder infoViewHolder = (InfoViewHolder) holder;
            // A reused holder may have been the location row, so its click handler is cleared.
            infoViewHolder.rootLayout.setOnClickListener(null);
            switch (position) {
                case 1: {
                    infoViewHolder.name.setText(R.string.location);
                    infoViewHolder.value.setText(unit.getAddress());
                    // Only the location row attaches this adapter's click handler.
                    infoViewHolder.rootLayout.setOnClickListener(this);
                    infoViewHolder.imageView.setImageResource(R.drawable.unit_info_location);
                    break;
                }
                case 2: {
                    infoViewHolder.name.setText(R.string.last_activity);
                    infoViewHolder.value.setText(String.valueOf(getLastActivity(unit)));
                    infoViewHolder.imageView.setImageResource(R.drawable.unit_info_last_message);
                    break;
                }
                case 3: {
                    infoViewHolder.name.setText(R.string.move_speed);
                    // Without a known position, the speed row shows "0".
                    if (unit.position != null)
                        infoViewHolder.value.setText(String.valueOf(unit.position.getSpeed()));
                    else
                        infoViewHolder.value.setText("0");
                    infoViewHolder.imageView.setImageResource(R.drawable.unit_info_speed);
                    break;
                }
                default: {
                    final int sensorsCount = unit.mSensors.size();
                    //draw circle instead icon
                    infoViewHolder.imageView.setImageResource(R.drawable.details_item_ellipse);
                    // Rows 0 to 3 are fixed, so sensors start at position 4. Example with 2
                    // sensors: positions 4 and 5 are sensors 0 and 1, and position 6 is service
                    // interval 6 - 4 - 2 = 0.
                    int index = position - 4;
                    if (index < sensorsCount) {
                        Sensor sensor = unit.mSensors.get(index);
                        infoViewHolder.name.setText(sensor.getName());
                        String stringValue = "";
                        String metrics = sensor.getMetrics();
                        // Sensors measured in "On/Off" show one of two fixed labels: the first
                        // when the value equals 1, the second otherwise.
                        if (metrics.equals("On/Off")){
                            stringValue = sensor.getValue() == 1 ? "Вкл" : "Выкл";
                        } else {
                            // Other sensors show two decimals and their unit. For example, 12.5
                            // with "km/h" gives "12.50 km/h", with the decimal separator taken
                            // from the default locale.
                            stringValue = String.format(Locale.getDefault(), "%.2f %s", sensor.getValue(), sensor.getMetrics());
                        }
                        infoViewHolder.value.setText(stringValue);
                    } else {
                        List<ServiceInterval> intervals = unit.getServiceIntervals();
                        if (intervals != null){
                            ServiceInterval serviceInterval = intervals.get(index - sensorsCount);
                            infoViewHolder.name.setText(serviceInterval.description);
                            infoViewHolder.value.setText(textForInterval(unit, serviceInterval));
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Builds up to three lines, one each for the "time", "mileage" and "engine_hours" entries that
     * are present, separated by newlines. Each line starts with the left or expired label, and the
     * plural form is chosen from the absolute value. Example: time -3 gives the expired label, two
     * spaces and the day plural for 3.
     */
    private String textForInterval(Unit unit, ServiceInterval serviceInterval) {
        StringBuilder stringBuilder = new StringBuilder();
        HashMap<String, Integer> intervals = serviceInterval.getIntervals(unit.getCounters());
        Integer time = intervals.get("time");
        if (time != null) {
            appendBeginning(stringBuilder, time);
            stringBuilder.append(" ")
                    .append(context.getResources().getQuantityString(R.plurals.day_plurals,
                                    Math.abs(time), Math.abs(time)));
        }
        Integer mileage = intervals.get("mileage");
        if (mileage != null) {
            if (stringBuilder.length() > 0)
                stringBuilder.append("\n");
            appendBeginning(stringBuilder, mileage);
            stringBuilder.append(context.getResources().getQuantityString(R.plurals.km_plurals,
                            Math.abs(mileage), Math.abs(mileage)));

        }
        Integer engineHours = intervals.get("engine_hours");
        if (engineHours != null) {
            if (stringBuilder.length() > 0)
                stringBuilder.append("\n");
            appendBeginning(stringBuilder, engineHours);
            stringBuilder.append(context.getResources().getQuantityString(R.plurals.engine_hour_plurals,
                            Math.abs(engineHours), Math.abs(engineHours)));

        }
        return stringBuilder.toString();
    }

    /**
     * A value above zero reads as remaining; zero or below reads as expired. A trailing space
     * always follows the label.
     */
    private void appendBeginning(StringBuilder stringBuilder, int time) {
        if (time > 0)
            stringBuilder.append(context.getString(R.string.service_interval_left));
        else
            stringBuilder.append(context.getString(R.string.service_interval_expired));
        stringBuilder.append(" ");
    }

    /**
     * Example: 2 sensors and 3 service intervals give 2 + 1 + 3 + 3 = 9 rows. A null interval list
     * counts as none.
     */
    @Override
    public int getItemCount() {
        int serviceInterval = 0;
        List<ServiceInterval> serviceIntervals = unit.getServiceIntervals();
        if (serviceIntervals != null)
            serviceInterval = serviceIntervals.size();
        return unit.mSensors.size() + // number of sensors
                1 + // info header
                3 + // last message, location, speed
                serviceInterval; // number of service interval items
    }


    @Override
    public void onClick(View view) {
        // Only the location row registers this handler, so matching the row's root id identifies a
        // location click.
        if (view.getId() == R.id.details_item_layout) {
            if (mListener != null)
                mListener.onLocationClick();
        }
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    public interface OnClickListener {
        void onLocationClick();
    }

    private class UnitViewHolder extends RecyclerView.ViewHolder {
        TextView unitName;
        ImageView imageView;

        UnitViewHolder(View layout) {
            super(layout);

            unitName = (TextView) layout.findViewById(R.id.unit_name);
            imageView = (ImageView) layout.findViewById(R.id.unit_image);
        }
    }


    private class InfoViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout rootLayout;
        ImageView imageView;
        TextView name;
        TextView value;

        InfoViewHolder(View layout) {
            super(layout);
            rootLayout = (RelativeLayout) layout.findViewById(R.id.details_item_layout);
            name = (TextView) layout.findViewById(R.id.name);
            value = (TextView) layout.findViewById(R.id.value);
            imageView = (ImageView) layout.findViewById(R.id.image);

        }
    }

    /**
     * Returns an empty string when the unit has no last message time. Otherwise the time is
     * treated as epoch milliseconds and formatted with the localized pattern.
     */
    private String getLastActivity(Unit unit) {
        String lastActivity = "";
        Long messageTime = unit.getLastMessageTime();
        if (messageTime != null){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(context.getString(R.string.details_activity_date_format), Locale.getDefault());
            lastActivity = simpleDateFormat.format(new Date(messageTime));
        }
        return lastActivity;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }
}

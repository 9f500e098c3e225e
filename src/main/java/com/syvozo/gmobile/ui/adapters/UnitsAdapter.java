/*
 * Feeds a RecyclerView of units: it keeps the full unit list plus a name-filtered copy, and
 * binding, counting and clicks all index the filtered copy. setFilter and swapData rebuild that
 * copy and refresh the view. onBindViewHolder turns each unit's position, last message time,
 * online state, engine sensor and image into icons and texts. A row touch records the picked
 * position and reports it to an optional listener, while the map and track buttons store the unit
 * id on the TabActivity context and switch tabs.
 */
package com.syvozo.gmobile.ui.adapters;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.syvozo.gmobile.R;
import com.syvozo.gmobile.ui.TabActivity;
import com.syvozo.gmobile.util.TouchListener;
import com.syvozo.gmobile.wialon.unit.Unit;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * UnitsAdapter class implements a units list.
 * There are two fields of the list:
 * - a complete list of units
 * - a filtered list of units, displayed directly in RecyclerView
 */

public class UnitsAdapter extends RecyclerView.Adapter<UnitsAdapter.ViewHolder> {
    /**
     * Used for resources, strings and colors, and in onClick it is cast to TabActivity.
     */
    private Context context;
    /**
     * The caller's list, kept by reference; every filter pass reads from it.
     */
    private List<Unit> allItems;
    /**
     * The rows actually shown. It is a separate list, so filtering never changes allItems.
     */
    private List<Unit> itemsToDisplay;
    private OnSelectionChangedListener listener;
    /**
     * Stays -1 until a row is touched; afterwards it holds a position in itemsToDisplay, not in
     * allItems.
     */
    private int selectedIndex = -1;
    /**
     * The last filter text, kept so swapData can apply it again to new data.
     */
    private String filter = "";

    public UnitsAdapter(Context aContext, List<Unit> aItems) {
        this.context = aContext;
        allItems = aItems;
        // The display list starts as an unfiltered copy, which matches the initial empty filter.
        itemsToDisplay = new ArrayList<>(aItems);
    }

    /**
     * Changes filter for list of units
     */
    public void setFilter(String aFilter) {
        filter = aFilter;
        // The match is a case-insensitive substring test, so "tru" keeps "Truck 7". An empty
        // filter keeps every unit. aFilter must not be null, or toLowerCase throws.
        List<Unit> anItemsToDisplay = new ArrayList<>();
        for (Unit unit : allItems) {
            if (unit.getName().toLowerCase().contains(aFilter.toLowerCase())) {
                anItemsToDisplay.add(unit);
            }
        }

        // The list is refilled in place rather than reassigned, so a list obtained earlier from
        // getArray still shows the current rows.
        itemsToDisplay.clear();
        itemsToDisplay.addAll(anItemsToDisplay);
        notifyDataSetChanged();
    }

    @Override
    public UnitsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_units_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(UnitsAdapter.ViewHolder holder, int position) {
        //Fill all fields of views
        Unit item = itemsToDisplay.get(position);

        holder.name.setText(item.getName());
        holder.address.setText(item.getAddress());

        // Satellite icon: no position or 0 satellites gives low, 1 to 3 gives medium, and 4 or
        // more gives high.
        if (item.position == null || item.position.getSatellitesCount() == 0) {
            holder.satLevel.setImageResource(R.drawable.ic_level_low);
        } else {
            if (item.position.getSatellitesCount() >= 4) {
                holder.satLevel.setImageResource(R.drawable.ic_level_high);
            } else {
                holder.satLevel.setImageResource(R.drawable.ic_level_medium);
            }
        }

        Long time = item.getLastMessageTime();
        long now = new Date().getTime();
        // Thresholds are 24 h (86400000 ms), 10 min (600000) and 1 h (3600000). For example, a
        // message 30 minutes old is not older than a day and not within 10 minutes, but it is
        // within an hour, so it shows medium. From 1 to 24 hours old it shows medium2.
        if (time == null || time + 86400000 < now) {
            holder.timeLevel.setImageResource(R.drawable.ic_level_low);
        } else if (time + 600000 >= now) {
            holder.timeLevel.setImageResource(R.drawable.ic_level_high);
        } else if (time + 3600000 >= now) {
            holder.timeLevel.setImageResource(R.drawable.ic_level_medium);
        } else {
            holder.timeLevel.setImageResource(R.drawable.ic_level_medium2);
        }

        // An offline unit shows the offline button and a grey label and always hides the engine
        // icon, whatever its sensor says.
        if (item.isOffline()) {
            holder.infoButtonIcon.setImageResource(R.drawable.car_button_offline);
            holder.infoButtonText.setTextColor(ContextCompat.getColor(context, R.color.colorMidGreyBlue));
            holder.infoButtonText.setText(R.string.offline);
            holder.engineIcon.setVisibility(View.INVISIBLE);
        } else {
            // Speed stays 0 when there is no position, which also picks the not-moving icon.
            int speed = 0;
            if (item.position != null) {
                speed = item.position.getSpeed();
            }
            if (speed == 0) {
                holder.infoButtonIcon.setImageResource(R.drawable.car_button_online_no_move);
            } else {
                holder.infoButtonIcon.setImageResource(R.drawable.car_button_online);
            }
            holder.infoButtonText.setTextColor(ContextCompat.getColor(context, R.color.colorDark));
            holder.infoButtonText.setText(context.getString(R.string.unit_speed, speed));
            // The engine icon shows only when an engine sensor exists and its value is nonzero.
            if (item.engineSensor != null && item.engineSensor.getValue() != 0) {
                holder.engineIcon.setVisibility(View.VISIBLE);
            } else {
                holder.engineIcon.setVisibility(View.INVISIBLE);
            }
        }

        // The default bitmap is stored on the unit before the download starts, so later binds do
        // not download again.
        if (item.image == null) {
            item.image = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_car_icon);
            item.downloadImage(context);
        }
        holder.image.setImageBitmap(item.image);

        // A missing last message time shows the no-data text instead of a formatted time.
        if (time != null) {
            holder.time.setText(formatTime(time));
        } else {
            holder.time.setText(R.string.unit_info_no_data);
        }

        // The map button is enabled only when the unit has a position.
        if (item.position == null) {
            holder.mapButton.setEnabled(false);
        } else {
            holder.mapButton.setEnabled(true);
        }
    }

    //Format of time that info panel prints
    private String formatTime(long toFormat) {
        Date now = new Date();
        Date passedTime = new Date(toFormat);
        // The elapsed seconds are split into days, hours, minutes and seconds. For example, 3725 s
        // gives d=0, h=1, m=2, s=5, which selects the hour-minute text with 1 and 2.
        long delta = (now.getTime() - passedTime.getTime()) / 1000;
        long d = delta / 86400;
        delta %= 86400;
        long h = delta / 3600;
        delta %= 3600;
        long m = delta / 60;
        delta %= 60;
        long s = delta;

        String dateString = "(";
        // Days and hours are shown only for 1 to 365 days. Otherwise the largest nonzero unit
        // among hours and minutes picks the format, falling back to seconds alone.
        if (d != 0 && d <= 365) {
            dateString += context.getString(R.string.lmsg_day_hour, d, h);
        } else {
            if (h == 0) {
                if (m == 0) {
                    dateString += context.getString(R.string.lmsg_sec, s);
                } else {
                    dateString += context.getString(R.string.lmsg_min_sec, m, s);
                }
            } else {
                dateString += context.getString(R.string.lmsg_hour_min, h, m);
            }
        }
        dateString += ")";

        // The absolute time uses the lmsg_time pattern in the default locale, followed by the
        // elapsed part in parentheses.
        SimpleDateFormat timeFormat = new SimpleDateFormat(context.getString(R.string.lmsg_time), Locale.getDefault());
        return timeFormat.format(passedTime) + " " +  dateString;
    }

    /**
     * This replaces the source list and re-runs the current filter, so the shown rows still match
     * the filter text.
     */
    public void swapData(List<Unit> newItems) {
        allItems = newItems;
        setFilter(filter);
    }

    @Override
    public int getItemCount() {
        return itemsToDisplay == null ? 0 : itemsToDisplay.size();
    }

    /**
     * This returns the live filtered list, not a copy, so changes made through it alter what the
     * adapter indexes.
     */
    public List<Unit> getArray(){ return itemsToDisplay; };

    public void setOnSelectionChangedListener(OnSelectionChangedListener aListener) {
        this.listener = aListener;
    }

    /**
     * ViewHolder class implements a view which displays an item in the list of units
     * <p>
     * The constructor specifies which actions should be made for touching different views:
     * a touch on the item selects it, the map and track buttons switch to the corresponding tab
     * <p>
     */

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView security;
        TextView track;
        TextView name;
        TextView address;
        ImageView image;
        ImageView satLevel;
        ImageView timeLevel;
        ImageView infoButtonIcon;
        ImageView engineIcon;
        TextView infoButtonText;
        ImageButton mapButton;
        TextView time;

        /**
         * Views are looked up once per inflated row and reused on every bind.
         */
        ViewHolder(View view) {
            super(view);

            security = (TextView) view.findViewById(R.id.security);
            track = (TextView) view.findViewById(R.id.track);
            name = (TextView) view.findViewById(R.id.name);
            address = (TextView) view.findViewById(R.id.address);
            image = (ImageView) view.findViewById(R.id.image);
            satLevel = (ImageView) view.findViewById(R.id.info_sat_level);
            timeLevel = (ImageView) view.findViewById(R.id.info_time_level);
            infoButtonIcon = (ImageView) view.findViewById(R.id.info_button_icon);
            engineIcon = (ImageView) view.findViewById(R.id.info_button_engine);
            infoButtonText = (TextView) view.findViewById(R.id.info_button_text);
            mapButton = (ImageButton) view.findViewById(R.id.map_button);
            time = (TextView) view.findViewById(R.id.time);

            //A touch on the item selects it
            final SwipeLayout unitItemLayout;
            // The SwipeLayout may be the inflated root itself or a child of it, so both cases are
            // handled.
            if (view.getId() == R.id.units_item_layout) {
                unitItemLayout = (SwipeLayout) view;
            }
            else {
                unitItemLayout = (SwipeLayout) view.findViewById(R.id.units_item_layout);
            }
            unitItemLayout.setOnTouchListener(new TouchListener(context) {

                @Override
                public void clicked() {
                    // This is the adapter position, which is an index into the filtered list.
                    selectedIndex = getAdapterPosition();
                    if (listener != null) {
                        listener.onSelectionChanged(selectedIndex);
                    }
                }
            });

            // Both buttons share onClick below, which tells them apart by view id.
            mapButton.setOnClickListener(this);
            track.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A row whose data is being swapped or removed has no position yet.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }

            // The position indexes itemsToDisplay, so a filtered row maps to the right unit.
            Unit unit = itemsToDisplay.get(position);
            // The adapter's context must be a TabActivity, or the cast throws ClassCastException.
            // unitId is set before the tab switch.
            switch (view.getId()) {
                case R.id.track:
                    ((TabActivity) context).unitId = unit.id;
                    ((TabActivity) context).selectTab(TabActivity.TAB_TRACKS);
                    break;
                case R.id.map_button:
                    ((TabActivity) context).unitId = unit.id;
                    ((TabActivity) context).selectTab(TabActivity.TAB_MAP);
                    break;
            }
        }
    }

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int newPos);
    }
}

/*
 * Lists geofences under a header row whose switch toggles showing geofence names. Row taps,
 * delete-button presses and switch changes go to a single Listener, which the holders call
 * directly. Adapter positions are offset by one for the header, and the positions passed to the
 * listener keep that offset, so position 1 is data.valueAt(0).
 */
package com.syvozo.gmobile.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.syvozo.gmobile.R;
import com.syvozo.gmobile.util.DataManager;
import com.syvozo.gmobile.util.TouchListener;
import com.syvozo.gmobile.wialon.resources.Geofence;

public class GeofencesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    public static final int HEADER = 0;
    public static final int VIEW = 1;
    /**
     * Read by index with valueAt, not by key, so rows follow the SparseArray's key order.
     */
    private SparseArray<Geofence> data;
    /**
     * Used by the holders to build the touch listener and to read the stored show-names setting.
     */
    public Context context;
    public Listener listener;

    public GeofencesAdapter(SparseArray<Geofence> data, Context context) {
        this.data = data;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType){
            case HEADER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.geozones_header, parent, false);
                holder = new HeaderHolder(view);
                break;
            }
            case VIEW: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_geofence, parent, false);
                holder = new ItemHolder(view);
                break;
            }
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemHolder){
            // Subtracts one to skip the header row.
            Geofence geofence = data.valueAt(position - 1);
            ((ItemHolder) holder).geofenceNameTextView.setText(geofence.getName());
        }
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // The extra row is the header, so empty data still shows the header alone.
        return data.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? HEADER : VIEW;
    }

    public class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView geofenceNameTextView;
        public Button deleteBtn;

        public ItemHolder(View itemView) {
            super(itemView);
            geofenceNameTextView = (TextView) itemView.findViewById(R.id.geofence_name);
            deleteBtn = (Button) itemView.findViewById(R.id.deleteBtn);
            // The row layout and the delete button share onClick, which acts only on the delete
            // button; row taps are reported through the touch listener set below.
            itemView.findViewById(R.id.geofence_item_layout).setOnClickListener(this);
            deleteBtn.setOnClickListener(this);

            // The inflated root may itself be the swipe layout, or the swipe layout may be a child
            // of it; both cases resolve to the same view.
            SwipeLayout swipeLayout = itemView.getId() == R.id.geofence_item_layout ? (SwipeLayout) itemView : (SwipeLayout) itemView.findViewById(R.id.geofence_item_layout);
            swipeLayout.setOnTouchListener(new TouchListener(context){

                @Override
                public void clicked() {
                        // Layout position includes the header, so the first geofence is reported
                        // as 1.
                        listener.onItemClicked(getLayoutPosition());
                }
            });
        }

        @Override
        public void onClick(View v) {
            // Also reports the layout position, with the same one-row header offset.
            if (v.getId() == R.id.deleteBtn)
                listener.onDeleteGeofence(getLayoutPosition());
        }
    }

    public interface Listener {
        void onItemClicked(int pos);
        void onSwitch(boolean state);
        void onDeleteGeofence(int pos);
    }

    public class HeaderHolder extends RecyclerView.ViewHolder{
        public SwitchCompat showNameSwitch;
        public HeaderHolder(View itemView) {
            super(itemView);
            showNameSwitch = (SwitchCompat) itemView.findViewById(R.id.show_names);
            // The stored state is applied before the change listener is attached, so setting it
            // here does not trigger onSwitch.
            showNameSwitch.setChecked(DataManager.getShowGeoNames(context));
            showNameSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listener.onSwitch(isChecked);
                }
            });
        }
    }
}

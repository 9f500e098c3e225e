/*
 * Lists UnitInfoItem entries as text/value rows and records which row was tapped, reporting that
 * index to an optional OnSelectionChangedListener. swapData replaces the list and refreshes every
 * row, and getItemCount treats a null list as empty.
 */
package com.syvozo.gmobile.ui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.model.UnitInfoItem;

import java.util.List;

public class UnitInfoAdapter extends RecyclerView.Adapter<UnitInfoAdapter.ViewHolder> {

    private Context context;

    /**
     * Index of the last tapped row: -1 until a tap, and it can again be -1
     * (RecyclerView.NO_POSITION) if a row is tapped while its position is still pending.
     */
    private int selectedIndex = -1;

    private List<UnitInfoItem> array;

    private RecyclerView recyclerView;

    private OnSelectionChangedListener listener;

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int index);
    }

    public UnitInfoAdapter(Context context, List<UnitInfoItem> objects) {
        this.context = context;
        array = objects;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_unit_info_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        this.recyclerView = recyclerView;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        UnitInfoItem unitInfoItem = array.get(position);

        holder.text.setText(unitInfoItem.text);
        holder.value.setText(unitInfoItem.value);
    }

    public void swapData(List<UnitInfoItem> objects) {

        // Stores the new list as given, possibly null, then rebinds all rows, since old and new
        // lists are not compared.
        array = objects;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return array == null ? 0 : array.size();
    }

    public List<UnitInfoItem> getArray() {
        return array;
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.listener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView text;
        public TextView value;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            text = (TextView) itemLayoutView.findViewById(R.id.text);
            value = (TextView) itemLayoutView.findViewById(R.id.value);

            LinearLayout layout;

            // The row's root may itself carry the unit_info_layout id or contain a view with it;
            // either way that view must exist and be a LinearLayout, or the constructor throws.
            if (itemLayoutView.getId() == R.id.unit_info_layout) {
                layout = (LinearLayout) itemLayoutView;
            } else {
                layout = (LinearLayout) itemLayoutView.findViewById(R.id.unit_info_layout);
            }

            layout.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.unit_info_layout:
                    // The selection is only stored and reported here; no row is rebound to show
                    // it.
                    selectedIndex = getAdapterPosition();

                    if (listener != null) {
                        listener.onSelectionChanged(selectedIndex);
                    }

                    break;
            }
        }
    }
}

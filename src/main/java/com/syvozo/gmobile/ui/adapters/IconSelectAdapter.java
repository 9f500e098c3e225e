/*
 * Shows a grid of selectable icons. Ordinary icons come from a per-color table and special icons
 * come from a single list, with the chosen icon highlighted by a rounded background. setColor
 * switches every ordinary icon to another color column and redraws. A click goes through
 * onItemClicked, which refreshes the whole grid and reports the position to the listener.
 */
package com.syvozo.gmobile.ui.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.syvozo.gmobile.R;

public class IconSelectAdapter extends RecyclerView.Adapter<IconSelectAdapter.IconHolder> {

    private final Context context;
    /**
     * One row per icon and one column per color index; selectedColor picks the column.
     */
    private final int[][] icons;
    private final OnIconSelectListener listener;
    /**
     * -1 means no icon is highlighted.
     */
    private int selectedItem = -1;
    private int selectedColor = 0;
    private int[] specialIcons;

    public IconSelectAdapter(Context context, int[][] icons, int[] specialIcons, OnIconSelectListener listener) {
        this.context = context;
        this.icons = icons;
        this.listener = listener;
        this.specialIcons = specialIcons;
    }

    @Override
    public IconHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_icon_adapter, null, false);
        return new IconHolder(view);
    }

    @Override
    public void onBindViewHolder(IconHolder holder, final int position) {
        if (position == selectedItem){
            // setBackground needs API 16, so older devices show no highlight and keep any previous
            // background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                holder.container.setBackground(ContextCompat.getDrawable(context, R.drawable.background_rounded_corners));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            holder.container.setBackground(null);
        int drawable;
        // Positions from 20 on read specialIcons, with 20 mapping to index 0. The icons table must
        // therefore hold exactly 20 rows to match getItemCount.
        if (position >= 20){
            drawable = specialIcons[position - 20];
        } else {
            drawable = icons[position][selectedColor];
        }
        holder.imageView.setImageResource(drawable);
    }

    @Override
    public int getItemCount() {
        return icons.length + specialIcons.length;
    }


    /**
     * Stores the color without notifying, so the change shows only when rows are next bound;
     * setColor also redraws.
     */
    public void updateIconColor(int color) {
        selectedColor = color;
    }

    public void setColor(int color){
        selectedColor = color;
        notifyDataSetChanged();
    }

    /**
     * A repeated click on the selected icon is ignored. Otherwise every row is rebound so the old
     * highlight is cleared, then the listener receives the new position.
     */
    public void onItemClicked(int adapterPosition) {
        if (adapterPosition == selectedItem)
            return;
        selectedItem = adapterPosition;
        notifyDataSetChanged();
        listener.iconSelected(adapterPosition);
    }

    class IconHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView imageView;
        RelativeLayout container;

        public IconHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            container = (RelativeLayout) itemView.findViewById(R.id.container);

            imageView.setClickable(true);
            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            onItemClicked(getAdapterPosition());
        }

    }

    public interface OnIconSelectListener {
        void iconSelected(int position);
    }
}

/*
 * Shows a list of color swatches with single selection: the selected swatch gets a check mark and
 * every other swatch gets a transparent image. A click on a swatch's image goes through
 * onItemClick, which moves the selection, redraws only the affected rows and reports the new
 * position to the listener.
 */
package com.syvozo.gmobile.ui.adapters;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.syvozo.gmobile.R;

public class ColorSelectAdapter extends RecyclerView.Adapter<ColorSelectAdapter.ColorHolder> {
    private final int[] colors;
    private final Context context;
    private OnColorSelectedListener listener;
    /**
     * -1 means nothing is selected yet, and no check mark is drawn.
     */
    private int selecetedItem = -1;

    public ColorSelectAdapter(Context context, int[] colors, OnColorSelectedListener listener) {
        this.colors = colors;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_adapter, null, false);
        return new ColorHolder(view);
    }


    @Override
    public void onBindViewHolder(ColorHolder holder, final int position) {
        int color = colors[position];
        // The swatch color is applied to the image view's background, so item_color_adapter must
        // give that view a GradientDrawable background or the cast fails.
        final GradientDrawable background = (GradientDrawable) holder.imageView.getBackground();
        background.setColor(color);
        if (position == selecetedItem){
            holder.imageView.setImageResource(R.drawable.check_mark);
        } else {
            holder.imageView.setImageResource(android.R.color.transparent);
        }
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }

    /**
     * A repeated click on the selected swatch does nothing. Example, going from 2 to 5: rows 2 and
     * 5 are redrawn and the listener receives 5. On the first selection, only the new row is
     * redrawn.
     */
    void onItemClick(int i){
        if (i == selecetedItem)
            return;
        int oldSelection = selecetedItem;
        selecetedItem = i;
        if (oldSelection != -1)
            notifyItemChanged(oldSelection);
        notifyItemChanged(i);
        listener.onColorSelect(selecetedItem);
    }

    class ColorHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView imageView;
        ColorHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            imageView.setClickable(true);
            imageView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            onItemClick(getAdapterPosition());
        }
    }

    public interface OnColorSelectedListener{
        void onColorSelect(int position);
    }
}

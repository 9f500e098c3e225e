/*
 * Shows each Command of a list as one row holding its name, and forwards a tap on a row to an
 * OnItemClickListener as that row's adapter position. RecyclerView creates rows through
 * onCreateViewHolder and fills them in onBindViewHolder, and each holder reports its clicks
 * through the listener stored on the adapter.
 */
package com.syvozo.gmobile.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvozo.gmobile.R;
import com.syvozo.gmobile.model.Command;
import com.syvozo.gmobile.util.OnItemClickListener;

import java.util.List;

public class SingleLineAdapter extends RecyclerView.Adapter<SingleLineAdapter.SingleLineViewHolder> {

    private List<Command> commandList;

    private OnItemClickListener onItemClickListener;
    
    public SingleLineAdapter(List<Command> list) {
        this.commandList = list;
    }

    @Override
    public void onBindViewHolder(SingleLineViewHolder holder, int position) {
        Command command = commandList.get(position);

        holder.commandNameTextView.setText(command.getName());
    }

    @Override
    public int getItemCount() {
        return commandList.size();
    }

    @Override
    public SingleLineAdapter.SingleLineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.command_list_item, parent, false);

        return new SingleLineViewHolder(itemLayoutView);
    }

    public List<Command> getCommandList() {
        return commandList;
    }

    /**
     * Only swaps the list reference; rows already on screen keep their old names until a notify
     * call on the adapter makes RecyclerView rebind them.
     */
    public void setCommandList(List<Command> commandList) {
        this.commandList = commandList;
    }

    public OnItemClickListener getOnItemClickListener() {
        return onItemClickListener;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public class SingleLineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView commandNameTextView;

        public SingleLineViewHolder(View itemLayoutView) {
            super(itemLayoutView);

            commandNameTextView = (TextView) itemLayoutView.findViewById(R.id.command_name);

            // Clicks are taken from the view with id root_layout, whether it is the inflated row
            // itself or a view inside it, and onClick matches on that same id.
            itemLayoutView.findViewById(R.id.root_layout).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.root_layout:
                    // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is
                    // pending, and that value is passed on unchanged; a listener has to be set
                    // before a row is tapped.
                    onItemClickListener.onItemClicked(getAdapterPosition());
                    break;
            }
        }
    }
}

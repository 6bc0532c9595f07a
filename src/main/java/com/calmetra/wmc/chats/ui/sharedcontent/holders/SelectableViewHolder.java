/*
 * Base RecyclerView holder for shared-content rows; it looks up the selection overlay once so
 * every subclass exposes it for the selected-state UI.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.calmetra.wmc.R;

public class SelectableViewHolder extends RecyclerView.ViewHolder {

    public final RelativeLayout selectedOverlay;

    public SelectableViewHolder(View itemView) {
        super(itemView);
        selectedOverlay = (RelativeLayout) itemView.findViewById(R.id.rl_selected);
    }
}

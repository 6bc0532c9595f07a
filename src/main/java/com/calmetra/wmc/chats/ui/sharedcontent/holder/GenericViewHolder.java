/*
 * Base RecyclerView holder for shared-content cells; it finds the selection overlay that
 * GenericItem.updateSelectedState shows or hides for each subclass.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;

import com.ixvoza.messaging.R;

public class GenericViewHolder extends RecyclerView.ViewHolder {

    public final RelativeLayout selected;

    public GenericViewHolder(View itemView) {
        super(itemView);
        selected = (RelativeLayout) itemView.findViewById(R.id.rl_selected);
    }
}

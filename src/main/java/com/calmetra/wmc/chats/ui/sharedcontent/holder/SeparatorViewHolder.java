/*
 * Holder for a separator row; it finds the month label and the count label on top of the selection
 * overlay from GenericViewHolder.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.holder;

import android.view.View;
import android.widget.TextView;

import com.ixvoza.messaging.R;

public class SeparatorViewHolder extends GenericViewHolder {

    public final TextView month;

    public final TextView count;

    public SeparatorViewHolder(View itemView) {
        super(itemView);

        month = (TextView) itemView.findViewById(R.id.tv_separator_month);
        count = (TextView) itemView.findViewById(R.id.tv_separator_count);
    }
}

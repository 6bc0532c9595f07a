/*
 * Caches the month and count text views of a separator row, looked up by id once, plus the
 * inherited selection overlay.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.holders;

import android.view.View;
import android.widget.TextView;

import com.calmetra.wmc.R;

public class SeparatorViewHolder extends SelectableViewHolder {

    public final TextView monthView;
    public final TextView countView;

    public SeparatorViewHolder(View itemView) {
        super(itemView);
        this.monthView = (TextView) itemView.findViewById(R.id.tv_separator_month);
        this.countView = (TextView) itemView.findViewById(R.id.tv_separator_count);
    }
}

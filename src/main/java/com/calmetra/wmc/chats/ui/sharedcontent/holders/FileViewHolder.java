/*
 * Caches the icon and name views of a file row, looked up by id once at creation, next to the
 * inherited selection overlay.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmetra.wmc.R;

public class FileViewHolder extends SelectableViewHolder {

    public final ImageView iconView;
    public final TextView  nameView;

    public FileViewHolder(View itemView) {
        super(itemView);
        this.iconView = (ImageView) itemView.findViewById(R.id.iv_image);
        this.nameView = (TextView) itemView.findViewById(R.id.tv_name);
    }
}

/*
 * Caches the image view of a thumbnail row, alongside the selection overlay from its base class.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.holders;

import android.view.View;
import android.widget.ImageView;

import com.calmetra.wmc.R;

public class ThumbnailViewHolder extends SelectableViewHolder {

    public final ImageView imageView;

    public ThumbnailViewHolder(View itemView) {
        super(itemView);
        this.imageView = (ImageView) itemView.findViewById(R.id.iv_image);
    }
}

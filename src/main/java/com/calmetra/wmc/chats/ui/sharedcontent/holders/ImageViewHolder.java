/*
 * Caches the single image view of an image row, next to the selection overlay from its base class.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.holders;

import android.view.View;
import android.widget.ImageView;

import com.calmetra.wmc.R;

public class ImageViewHolder extends SelectableViewHolder {

    public final ImageView imageView;

    public ImageViewHolder(View itemView) {
        super(itemView);
        this.imageView = (ImageView) itemView.findViewById(R.id.iv_image);
    }
}

/*
 * Holder for an image cell; it adds the image view to the selection overlay inherited from
 * GenericViewHolder.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.holder;

import android.view.View;
import android.widget.ImageView;

import com.ixvoza.messaging.R;

public class ImageViewHolder extends GenericViewHolder {

    public final ImageView image;

    public ImageViewHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.iv_image);
    }
}

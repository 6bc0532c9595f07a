/*
 * Holder for a location cell; it looks up the same image view id as the image holder, plus the
 * inherited overlay.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.holder;

import android.view.View;
import android.widget.ImageView;

import com.ixvoza.messaging.R;

public class LocationViewHolder extends GenericViewHolder {

    public final ImageView image;

    public LocationViewHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.iv_image);
    }
}

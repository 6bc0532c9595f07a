/*
 * Holder for a video cell; it finds the thumbnail image and the play overlay icon drawn over it,
 * besides the inherited selection overlay.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.holder;

import android.view.View;
import android.widget.ImageView;

import com.ixvoza.messaging.R;

public class VideoViewHolder extends GenericViewHolder {

    public final ImageView image;

    public final ImageView playOverlay;

    public VideoViewHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.iv_image);
        playOverlay = (ImageView) itemView.findViewById(R.id.iv_play_overlay);
    }
}

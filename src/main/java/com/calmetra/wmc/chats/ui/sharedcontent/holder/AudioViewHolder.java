/*
 * Caches the progress ring, stop icon and name label of one audio cell, and sets up the ring with
 * a background drawable and touch input turned off.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.components.RoundProgress;

public class AudioViewHolder extends GenericViewHolder {

    public final RoundProgress progress;

    public final ImageView stop;

    public final TextView name;

    /**
     * Transfer id of the item last bound here; audio callbacks compare against it to ignore events
     * for another transfer.
     */
    public int ftId;

    public AudioViewHolder(View itemView) {
        super(itemView);
        progress = (RoundProgress) itemView.findViewById(R.id.rp_audio_progress);
        stop = (ImageView) itemView.findViewById(R.id.iv_stop);
        name = (TextView) itemView.findViewById(R.id.tv_name);

        progress.setProgressBackgroundResource(R.drawable.audio_progress_clip);
        progress.setTouchEnabled(false);
    }
}

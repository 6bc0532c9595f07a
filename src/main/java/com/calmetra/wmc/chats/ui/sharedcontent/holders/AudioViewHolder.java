/*
 * Caches the views of one audio row in the shared-content grid: progress ring, stop button, icon,
 * name text and background, plus the selection overlay from its base class. AudioItem binds it and
 * writes the bound item's id into itemId.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calmetra.wmc.R;
import com.calmetra.wmc.components.RoundProgress;

public class AudioViewHolder extends SelectableViewHolder {

    public final RoundProgress progressView;
    public final ImageView stopButton;
    public final ImageView audioIconView;
    public final TextView  nameView;
    public final RelativeLayout backgroundView;
    // Id of the audio item bound to this holder, checked by the playback callbacks
    public int itemId;

    public AudioViewHolder(View itemView) {
        super(itemView);
        progressView = (RoundProgress) itemView.findViewById(R.id.rp_audio_progress);
        stopButton = (ImageView) itemView.findViewById(R.id.iv_stop);
        audioIconView = (ImageView) itemView.findViewById(R.id.iv_audio_icon);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        backgroundView = (RelativeLayout) itemView.findViewById(R.id.rl_bg);
        // The progress ring starts as a display only; AudioItem enables touch, and with it
        // seeking, only while this row's audio is playing.
        progressView.setProgressBackgroundResource(R.drawable.audio_progress_clip);
        progressView.setTouchEnabled(false);
    }
}

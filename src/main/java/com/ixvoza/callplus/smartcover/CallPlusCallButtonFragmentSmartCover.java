package com.ixvoza.callplus.smartcover;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
import android.telecom.CallAudioState;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.incallui.CallPlusCallButtonFragment;

/**
 * Call buttons for the smart cover layout. Adds cover speaker and mute buttons, plus a wake lock
 * that keeps the screen bright while audio is on the speaker.
 */
public class CallPlusCallButtonFragmentSmartCover extends CallPlusCallButtonFragment {

    ///////////////////////////////////////////////////////////
    // VARIABLES & OBJECTS
    ///////////////////////////////////////////////////////////

    private static final String LOGTAG = CallPlusCallButtonFragmentSmartCover.class.getName();
    private ImageButton speakerButtonSmartCover;
    private ImageButton muteButtonSmartCover;
    private PowerManager.WakeLock wakeLock;

    /**
     * layoutId must be set before super.onCreateView, which inflates it. The cover buttons are
     * then looked up in that view, so the layout must contain both ids.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // we need to override this one since the layout is different
        // for the smart cover part
        layoutId = R.layout.call_button_fragment_smart_cover;

        // assign events
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // speaker
        speakerButtonSmartCover = (ImageButton) view.findViewById(R.id.audioButton_smart_cover);
        // Clicks come back to onClick below, which handles these ids before falling back to the
        // parent.
        speakerButtonSmartCover.setOnClickListener(this);

        // mute
        muteButtonSmartCover = (ImageButton) view.findViewById(R.id.muteButton_smart_cover);
        muteButtonSmartCover.setOnClickListener(this);

        // prepare wake-lock
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        // This bright wake lock also turns the screen on when acquired. It is only created here;
        // updateAudioButtons acquires and releases it as the audio route changes.
        int flags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
        this.wakeLock = pm.newWakeLock(flags, "InCallPresenter");

        return view;
    }

    @Override
    public void onClick(View view) {

        int id = view.getId();

        // The cover buttons reuse the presenter actions of the regular buttons. Mute toggles from
        // mMuteButton's selection, not the cover button's, so both follow one state.
        if (id == R.id.audioButton_smart_cover) {
            // logic equivalent to the regular audio button
            getPresenter().toggleSpeakerphone();
        } else if (id == R.id.muteButton_smart_cover) {
            // logic equivalently to the regular mute button
            getPresenter().muteClicked(!mMuteButton.isSelected());
        } else {
            // logic done in parent
            super.onClick(view);
        }

    }

    /**
     * Keeps the cover mute icon in step with the state the parent applies.
     */
    @Override
    public void setMute(boolean checked) {
        super.setMute(checked);//parent set mute logic

        // for the smart cover part we also need to set a corresponding drawable
        if (checked) {
            // active
            muteButtonSmartCover.setImageResource(R.drawable.cp_icon_smartcover_mute_active);
        } else {
            // inactive
            muteButtonSmartCover.setImageResource(R.drawable.cp_icon_smartcover_mute);
        }
    }

    @Override
    protected void updateAudioButtons(int audioMode) {
        // parent logic
        super.updateAudioButtons(audioMode);

        // for the smart cover update also the speaker icon
        boolean showSpeaker = isAudio(CallAudioState.ROUTE_SPEAKER);
        // The wake lock is held only while audio is routed to the speaker. The isHeld checks stop
        // repeated acquires or releases on repeated updates.
        if (showSpeaker) {
            // active
            speakerButtonSmartCover.setImageResource(R.drawable.cp_icon_smartcover_speaker_active);

            // acquire a wake-lock
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire();
            }
        } else {
            // inactive
            speakerButtonSmartCover.setImageResource(R.drawable.cp_icon_smartcover_speaker);

            // release the wake lock
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
    }

    /**
     * Drops the wake lock if the speaker route left it held when the fragment goes away.
     */
    @Override
    public void onDetach() {
        // detach parent
        super.onDetach();

        // release wakelock
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * When the parent disables the buttons, the cover buttons are hidden (GONE), not just
     * disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // parent's implementation
        super.setEnabled(enabled);

        // for the smart cover case we only need to set different components
        if (enabled) {
            // we enable the sc buttons
            speakerButtonSmartCover.setVisibility(View.VISIBLE);
            muteButtonSmartCover.setVisibility(View.VISIBLE);
        } else {
            // disable the sc buttons
            speakerButtonSmartCover.setVisibility(View.GONE);
            muteButtonSmartCover.setVisibility(View.GONE);
        }
    }
}

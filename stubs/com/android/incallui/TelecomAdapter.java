/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.telecom.InCallService;

/**
 * Hands audio requests to the phone's in-call service when it is bound; the audio state the UI
 * shows follows at once.
 */
public class TelecomAdapter {

    private static TelecomAdapter sInstance;
    private InCallService mInCallService;

    private TelecomAdapter() {
    }

    public static synchronized TelecomAdapter getInstance() {
        if (sInstance == null) {
            sInstance = new TelecomAdapter();
        }
        return sInstance;
    }

    public void setInCallService(InCallService inCallService) {
        mInCallService = inCallService;
    }

    public void mute(boolean shouldMute) {
        if (mInCallService != null) {
            mInCallService.setMuted(shouldMute);
        }
        AudioModeProvider.getInstance().onMuteChanged(shouldMute);
    }

    public void setAudioRoute(int route) {
        if (mInCallService != null) {
            mInCallService.setAudioRoute(route);
        }
        AudioModeProvider.getInstance().onAudioModeChanged(route);
    }

    public void addCall() {
    }
}

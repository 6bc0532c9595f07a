/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.telecom.CallAudioState;

import java.util.ArrayList;
import java.util.List;

/**
 * The call's audio route and mute state, with their listeners.
 */
public class AudioModeProvider {

    public interface AudioModeListener {
        void onAudioMode(int newMode);

        void onMute(boolean muted);

        void onSupportedAudioMode(int modeMask);
    }

    private static final AudioModeProvider sInstance = new AudioModeProvider();

    private final List<AudioModeListener> mListeners = new ArrayList<>();
    private int mAudioMode = CallAudioState.ROUTE_EARPIECE;
    private int mSupportedModes = CallAudioState.ROUTE_EARPIECE | CallAudioState.ROUTE_SPEAKER;
    private boolean mMuted;

    public static AudioModeProvider getInstance() {
        return sInstance;
    }

    public void addListener(AudioModeListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
            listener.onSupportedAudioMode(mSupportedModes);
            listener.onAudioMode(mAudioMode);
            listener.onMute(mMuted);
        }
    }

    public void removeListener(AudioModeListener listener) {
        mListeners.remove(listener);
    }

    void onAudioModeChanged(int mode) {
        mAudioMode = mode;
        for (AudioModeListener listener : new ArrayList<>(mListeners)) {
            listener.onAudioMode(mode);
        }
    }

    void onMuteChanged(boolean muted) {
        mMuted = muted;
        for (AudioModeListener listener : new ArrayList<>(mListeners)) {
            listener.onMute(muted);
        }
    }

    public int getAudioMode() {
        return mAudioMode;
    }

    public int getSupportedModes() {
        return mSupportedModes;
    }

    public boolean getMute() {
        return mMuted;
    }
}

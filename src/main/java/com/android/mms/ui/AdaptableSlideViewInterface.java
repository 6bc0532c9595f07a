package com.android.mms.ui;

import android.net.Uri;

import java.util.Map;

/**
 * A view that plays one slide of a multimedia message: its text, video and audio.
 */
public interface AdaptableSlideViewInterface {

    /**
     * Told when the view's size changes.
     */
    interface OnSizeChangedListener {
        void onSizeChanged(int width, int height);
    }

    void setVideoVisibility(boolean visible);

    void startVideo();

    void stopVideo();

    void pauseVideo();

    void setAudio(Uri audio, String name, Map<String, ?> extras);

    void startAudio();

    void stopAudio();

    void pauseAudio();

    void seekAudio(int time);

    void setText(String name, String text);

    void setTextRegion(int left, int top, int width, int height);

    void setTextVisibility(boolean visible);

    void reset();

    void setVisibility(boolean visible);
}

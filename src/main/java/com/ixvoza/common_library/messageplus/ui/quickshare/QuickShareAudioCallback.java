package com.ixvoza.common_library.messageplus.ui.quickshare;

/**
 * Events of the quick share audio recorder, handled by its controller.
 */
public interface QuickShareAudioCallback {

    void onCancelAudioRecording();

    void onSendAudioRecording();

    void onVisibilityChange(boolean isVisible);

    void onSingleTap();
}

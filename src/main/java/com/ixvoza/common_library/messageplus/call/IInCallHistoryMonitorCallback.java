package com.ixvoza.common_library.messageplus.call;

import com.dortatra.wcl.MediaType;

/**
 * Items that the peer of an ongoing call adds to the history while the call lasts.
 */
public interface IInCallHistoryMonitorCallback {

    void onChatMessageEvent(String text);

    void onFileTransferEvent(MediaType mediaType, String path);

    void onGeolocationEvent(double latitude, double longitude);
}

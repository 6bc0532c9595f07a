package com.ixvoza.common_library.messageplus.ui.quickshare;

/**
 * Technology a quick share recording is sent with.
 */
public enum QuickShareTech {
    CHAT,
    SMS
}

package com.ixvoza.common_library.messageplus.cb;

/**
 * Told when the web access connection opens or closes.
 */
public interface IWebAccessStateCallback {

    void onStateChange(boolean connected);
}

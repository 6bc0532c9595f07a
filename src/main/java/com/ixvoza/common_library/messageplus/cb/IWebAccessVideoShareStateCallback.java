package com.ixvoza.common_library.messageplus.cb;

/**
 * Told when a video share over web access starts or stops.
 */
public interface IWebAccessVideoShareStateCallback {

    void onStateChange(boolean sharing);
}

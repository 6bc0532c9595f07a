package com.ixvoza.common_library.messageplus.cb;

/**
 * Answer of IMPlusAPI.checkIfVodafone, delivered on the UI thread.
 */
public interface ICheckIfVodafoneCallback {

    void onCheckIfVodafoneResultCallback(String phoneNumber, boolean isVodafone, boolean canSendInvite);
}

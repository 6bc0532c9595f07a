/*
 * When the push token is refreshed, sends the updated token through web access before
 * GCMTokenReceiver does its own refresh handling.
 */
package com.calmetra.wmc.gcm;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.push.gcm.GCMTokenReceiver;
import com.calmetra.wmc.activechat.WebAccessManager;

public class MyInstanceIDListenerService extends GCMTokenReceiver {

    @Override
    public void onTokenRefresh() {
        Logger.debug("MyInstanceIDListenerService", "onTokenRefresh");
        WebAccessManager.getInstance().sendUpdatedGcmToken();
        super.onTokenRefresh();
    }
}

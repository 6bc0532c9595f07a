/*
 * Fetches GCM registration tokens and reacts to token refresh events from the platform. When Play
 * services are unavailable, getToken answers immediately with an empty token. Otherwise it fetches
 * the token on a new background thread and hands it to the callback from that thread. The
 * registered provider is held in a static field set by GCMPushProvider's init and deinit.
 * onTokenRefresh requests a new token using that provider's current sender ID and does nothing if
 * no provider is registered.
 */
package com.dortatra.wcl.sdk.push.gcm;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.iid.InstanceIDListenerService;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;

/**
 * <br>
 *     <pre>
 * COMLib GCM token handler.
 * If you want to use your own token handler, just extend it with com.dortatra.wcl.sdk.push.gcm.GCMTokenReceiver class
 *
 * Example:
 *
 *      &lt;service android:name=".YourOwnGcmTokenReceiver" android:exported="false">
 *          &lt;intent-filter>
 *              &lt;action android:name="com.google.android.gms.iid.InstanceID"/>
 *          &lt;/intent-filter>
 *      &lt;/service>
 * </pre>
 *
 */
public class GCMTokenReceiver extends InstanceIDListenerService {

    private static final String TAG = "COMLib.GCMTokenReceiver";

    private static GCMPushProvider mPushProvider = null;


    @Override
    public synchronized void onTokenRefresh() {
        ReportManagerAPI.debug(TAG, "New token!");
        if (mPushProvider != null) {
            // The callback is the provider itself, so the refreshed token still goes through its
            // mask check in onToken.
            getToken(mPushProvider, mPushProvider.getSenderID());
        }
    }


    protected static void getToken(final IGCMTokenCallback cb, final String senderID) {
        ReportManagerAPI.debug(TAG, "Getting token - senderID=" + senderID);
        if (!isEnabled()) {
            ReportManagerAPI.debug(TAG, "Push disabled!");
            cb.onToken("");
        } else {
            ReportManagerAPI.debug(TAG, "Switching thread");

            // InstanceID.getToken blocks on network work, so it runs off the caller's thread.
            Thread t = new Thread() {
                /* Make this work on another thread*/
                @Override
                public void run() {
                    try {
                        InstanceID instanceID = InstanceID.getInstance(COMLibApp.getContext());
                        String token = instanceID.getToken(senderID,
                                GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                        cb.onToken(token);
                    } catch (Exception e) {
                        ReportManagerAPI.error(TAG, "Failed to acquire a token", e);
                    }
                }
            };

            t.start();
        }
    }

    static synchronized void setPushProvider(GCMPushProvider pushProvider) {
        ReportManagerAPI.debug(TAG, "Registering provider, provider=" + pushProvider);
        mPushProvider = pushProvider;
    }

    private static boolean isEnabled() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if (googleAPI.isGooglePlayServicesAvailable(COMLibApp.getContext()) != ConnectionResult.SUCCESS) {
            return false;
        } else {
            return true;
        }
    }

}

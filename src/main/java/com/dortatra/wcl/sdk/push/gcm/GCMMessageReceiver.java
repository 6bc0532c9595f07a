/*
 * Receives GCM push messages as a service and copies each Bundle into a String-to-String map. Each
 * map is queued in a static list shared by all instances of the service. Once a GCMPushProvider
 * has been registered through setPushProvider, the queue is drained into its onMessage in arrival
 * order. Until then messages wait, and a message that arrives with no provider records that the
 * launch came from a push. Registering a provider later flushes whatever was queued, so delivery
 * starts only after the provider's init calls setPushProvider.
 */
package com.dortatra.wcl.sdk.push.gcm;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.dortatra.wcl.ReportManagerAPI;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * <pre>
 * COMLib GCM push message handler. Messages are plain map of String -> String key-values.
 * If you want to use your own message handler, just extend it with com.dortatra.wcl.sdk.push.gcm.GCMMessageReceiver class
 *
 * Example:
 *
 * &lt;service android:name=".YourOwnGcmMessageReceiver" android:exported="false">
 *     &lt;intent-filter>
 *         &lt;action android:name="com.google.android.c2dm.intent.RECEIVE" />
 *     &lt;/intent-filter>
 * &lt;/service>
 * </pre>
 *
 */
public class GCMMessageReceiver extends GcmListenerService {

    private static final String TAG = "COMLib.GCMMessageReceiver";

    /**
     * Set only when a message arrives while no provider is registered, and never cleared
     * afterwards.
     */
    private static boolean sLaunchTriggeredByPush = false;
    private static GCMPushProvider mPushProvider = null;
    /**
     * FIFO queue of messages not yet handed to a provider; only deliverMessages empties it.
     */
    private static LinkedList<Map<String, String>> mUndeliveredMessages = new LinkedList<>();


    @Override
    public synchronized void onMessageReceived(String from, Bundle data) {
        Map<String, String> message = new HashMap<>();
        ReportManagerAPI.debug(TAG, "Message received - from=" + from);

        Set<String> keys = data.keySet();
        for (String key : keys) {
            try {
                // A key whose value is null throws here and is left out, so the map holds only
                // non-null values, each as its toString form.
                String value = data.get(key).toString();
                message.put(key, value);
                ReportManagerAPI.debug(TAG, "Message content: " + key + "=" + value);
            } catch (NullPointerException e) {
                //null values are skipped
                continue;
            }
        }

        // The message is queued even when a provider exists, so it is delivered after any messages
        // still pending and arrival order is kept.
        mUndeliveredMessages.add(message);
        if (mPushProvider != null) {
            deliverMessages();
        } else {
            if (!sLaunchTriggeredByPush) {
                sLaunchTriggeredByPush = true;
            }
        }
    }

    static synchronized void setPushProvider(GCMPushProvider pushProvider) {
        ReportManagerAPI.debug(TAG, "Set push provider - old=" + GCMMessageReceiver.mPushProvider + ", new=" + pushProvider);
        GCMMessageReceiver.mPushProvider = pushProvider;
        // Passing null only unregisters; queued messages stay until a provider is set again.
        if (GCMMessageReceiver.mPushProvider != null) {
            deliverMessages();
        }
    }

    static synchronized boolean wasLaunchTriggeredByPush() {
        return sLaunchTriggeredByPush;
    }

    private static synchronized void deliverMessages() {
        ReportManagerAPI.debug(TAG, "Delivering messages - undeliveredMessagesCount=" + mUndeliveredMessages.size());
        while (!mUndeliveredMessages.isEmpty()) {
            GCMMessageReceiver.mPushProvider.onMessage(mUndeliveredMessages.removeFirst());
        }
    }
}

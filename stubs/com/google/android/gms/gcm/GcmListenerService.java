/*
 * Stand-in (push service, not served): Google Cloud Messaging, which this machine can't reach.
 * Called members only; no push service is there, so no token comes. A push message that the system
 * delivers (a RECEIVE intent: the sender in "from", the message's data in the other extras) is
 * handed to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
    private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    /** Called for each push message. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && RECEIVE.equals(intent.getAction())) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString("from");
            data.remove("from");
            onMessageReceived(from, data);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

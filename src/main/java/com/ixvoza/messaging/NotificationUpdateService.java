package com.ixvoza.messaging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;

/**
 * Listens for action messages from the handheld device
 */
public class NotificationUpdateService extends WearableListenerService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private static final String TAG = "NotifUpdateService";

    private GoogleApiClient mGoogleApiClient;
    private boolean mAddListener = false;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");

        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mGoogleApiClient.connect();

        // connect() returns before the connection is made, so this is usually false. The flag
        // defers adding the listener to onConnected.
        if (mGoogleApiClient.isConnected()) {
            addListener();
        } else {
            mAddListener = true;
        }
    }

    private void addListener() {
        Log.d(TAG, "addListener");
        Wearable.MessageApi.addListener(mGoogleApiClient, new MessageApi.MessageListener() {
            @Override
            public void onMessageReceived(MessageEvent messageEvent) {

                Log.d(TAG, "MessageApi | Message received");

                // The payload is the username as bytes, decoded with the platform default charset.
                if (messageEvent.getPath().equals("ACTION.START.AUDIO.RECORDER")) {
                    String username = new String(messageEvent.getData());

                    Log.d(TAG, "MessageApi | username = " + username);
                    /* Start the Main Activity */
                    Intent intent = new Intent(NotificationUpdateService.this, MainActivity.class);
                    // Needed because the activity is started from a service context rather than an
                    // activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("com.ixvoza.messaging.intent.extra.USERNAME", username);
                    // MainActivity only checks that this extra is present, and then starts
                    // recording as soon as its layout is inflated.
                    intent.putExtra("com.ixvoza.messaging.intent.extra.START_RECORDING", true);
                    NotificationUpdateService.this.startActivity(intent);
                }
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand");
        // Asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
    }

    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
    }

    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected");
        // Clearing the flag keeps a later reconnect from adding a second message listener.
        if (mAddListener) {
            mAddListener = false;
            addListener();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "onConnectionSuspended i = " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed");
    }
}

/*
 * Handles two broadcast actions raised from wearable notifications. For a text reply, it reads the
 * reply text from the RemoteInput results and, when a phone number extra is also present, queues
 * the number and text as work for WearWorkerService. For a start-record request, it keeps the
 * number as a string in username, builds and connects a GoogleApiClient for the Wearable API,
 * starts WearMessageListenerService, and asks every connected wear node to open its audio
 * recorder. The request is sent at once if the client is already connected, and otherwise from
 * onConnected through the sendPending flag; a background thread sends it and then disconnects the
 * client.
 */
package com.calmetra.wmc.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.URI;

import java.util.Collection;
import java.util.HashSet;

public class NotificationIntentReceiver extends BroadcastReceiver implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final static String TAG = "NotificationIntentReceiver";

    /**
     * A new client is built for each start-record broadcast and shared with the callbacks and the
     * sender thread, which disconnects it when done.
     */
    private GoogleApiClient apiClient;
    /**
     * Sent as the message payload; it stays an empty string when no phone number extra arrives,
     * which gives a zero-length payload.
     */
    private String username;
    /**
     * True from a start-record broadcast that found the client not yet connected until the first
     * onConnected or onConnectionFailed callback.
     */
    private boolean sendPending = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.calmetra.wmc.wearable.notifications.ACTION_WEAR_TEXT")) {
            Logger.debug(TAG, "Received ACTION_WEAR_TEXT");
            // Get results from reply
            Bundle results = RemoteInput.getResultsFromIntent(intent);
            CharSequence chatMessage = null;
            if (results != null) {
                // results is null when the intent carries no RemoteInput data, which leaves
                // chatMessage null and skips the queueing below.
                chatMessage = results.getCharSequence("com.ixvoza.messaging.wearable.notifications.REPLY");
            }

            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER")
                    && chatMessage != null) {
                // A phone number and a reply are both required; the number is forwarded as the
                // same Serializable it arrived as and the reply as a plain String.
                Intent workIntent = new Intent(context, WearWorkerService.class);
                workIntent.setAction(intent.getAction());
                workIntent.putExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER",
                        intent.getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER"));
                workIntent.putExtra("com.ixvoza.messaging.intent.extra.CHAT_MESSAGE", chatMessage.toString());

                WearWorkerService.enqueueWork(context, WearWorkerService.class,
                        107, workIntent);
            }
        } else if (intent.getAction().equals("com.calmetra.wmc.wearable.notifications.ACTION_WEAR_START_RECORD")) {
            Logger.debug(TAG, "Received ACTION_WEAR_START_RECORD");

            // get parameters
            username = "";
            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER")) {
                // The extra is cast to URI, so any other Serializable type stored under this key
                // throws ClassCastException here.
                username = ((URI) intent
                        .getSerializableExtra("com.ixvoza.messaging.intent.extra.PHONE_NUMBER"))
                        .toString();
            }
            Logger.debug(TAG, "ACTION_WEAR_START_RECORD username = " + username);

            // open connection with wear device
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(NotificationIntentReceiver.this)
                    .addOnConnectionFailedListener(NotificationIntentReceiver.this).build();
            // connect() is asynchronous, so isConnected() below may still be false and the send is
            // then deferred to onConnected.
            apiClient.connect();

            // start listener service
            context.startService(new Intent(context, WearMessageListenerService.class));

            if (apiClient.isConnected()) {
                requestWearAudioRecorder();
            } else {
                sendPending = true;
            }
        }
    }

    /**
     * Send message to Wear Device requesting audio recorder screen
     */
    private void requestWearAudioRecorder() {
        // await() blocks, so the node lookup and the sends run on a new thread instead of the
        // receiver's thread.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                Logger.debug(TAG, "Request Wear Audio Recorder");
                Collection<String> nodes = getConnectedNodeIds();
                // Each node gets its own message; with no connected nodes the loop is skipped and
                // the client is just disconnected.
                for (String nodeId : nodes) {
                    MessageApi.SendMessageResult result = Wearable.MessageApi
                            .sendMessage(apiClient,
                                    nodeId,
                                    "ACTION.START.AUDIO.RECORDER",
                                    username.getBytes())
                            .await();

                    if (!result.getStatus().isSuccess()) {
                        Logger.error(TAG, "ERROR: failed to send Message: " + result.getStatus());
                    } else {
                        Logger.debug(TAG, "Audio recorder request sent to Wear Device");
                    }
                }
                // Runs after every node has been tried, whether each send succeeded or not.
                apiClient.disconnect();
            }
        };

        new Thread(task).start();
    }

    /**
     * Blocks on the node query; the HashSet drops duplicate ids, and a null result or null node
     * list gives an empty set.
     */
    private Collection<String> getConnectedNodeIds() {
        HashSet<String> results = new HashSet<String>();

        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(apiClient)
                .await();
        if (nodes != null) {
            if (nodes.getNodes() != null) {
                for (Node node : nodes.getNodes()) {
                    results.add(node.getId());
                }
            }
        }
        return results;
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug(TAG, "onDataConnected");
        // Only a send deferred by onReceive fires here; clearing the flag first stops a later
        // reconnect from sending the request again.
        if (sendPending) {
            sendPending = false;
            requestWearAudioRecorder();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.debug(TAG, "onConnectionSuspended " + i);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.debug(TAG, "onConnectionFailed");
        // Drops the deferred request, so nothing is sent for this broadcast.
        sendPending = false;
        apiClient.disconnect();
    }
}

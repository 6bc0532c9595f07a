/*
 * Writes log messages to the Android debug log and, while a connected Google API client is held,
 * also forwards each one to every node returned by Utils.getNodes through the Wearable message API
 * on the MESSAGE_LOGGER path. Sending runs on a new thread per call, and destroy drops the client
 * so later calls only log locally.
 */
package com.ixvoza.messaging.utils;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Wearable;

import java.util.Collection;

public class ReportManagerAPI {

    /**
     * The ordinal of each constant is what gets sent, so reordering constants changes the numbers
     * sent.
     */
    public enum LogLevel {
        LL_TRACE,
        LL_DEBUG,
        LL_INFO,
        LL_WARN,
        LL_ERROR,
        LL_FATAL,
        LL_ANALYTIC
    }


    private GoogleApiClient mGoogleApiClient;

    public ReportManagerAPI(GoogleApiClient googleApiClient) {
        mGoogleApiClient = googleApiClient;
    }

    public void destroy() {
        mGoogleApiClient = null;
    }

    public void log(final ReportManagerAPI.LogLevel level, final String moduleName, final String message) {

        Log.d(moduleName, message);

        // The same checks are repeated inside run because destroy may clear the field before the
        // thread starts.
        if (mGoogleApiClient == null || !mGoogleApiClient.isConnected())
            return;

        Runnable logThread = new Runnable() {
            public void run() {

                // A local copy keeps a concurrent destroy from nulling the client partway through
                // the loop.
                final GoogleApiClient client = mGoogleApiClient;
                if (client == null)
                    return;

                if (!client.isConnected())
                    return;

                Collection<String> nodes = Utils.getNodes(client);

                for (String node : nodes) {

                    // The payload is the ordinal, module name and message joined by "<>", so
                    // LL_WARN, "Rec", "hi" becomes "3<>Rec<>hi", encoded with the platform default
                    // charset.
                    byte[] msg = ((Integer) level.ordinal() + "<>" + moduleName + "<>" + message).getBytes();
                    // await blocks until the send finishes, which is why this work runs off the
                    // caller's thread.
                    MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage(client,
                            node,
                            Values.MESSAGE_LOGGER,
                            msg).await();
                    if (!result.getStatus().isSuccess()) {
                        Log.e(moduleName, "ERROR: failed to send log message: "
                                + result.getStatus());
                    }
                }
            }
        };
        new Thread(logThread).start();
    }

}

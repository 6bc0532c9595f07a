// Stand-in for Google Play services' side of the wearable API: the Play services app holds the
// phone's link to its watch, and the tests' Robolectric host has no such app, so the served
// play-services-wearable 17.1.0 finds nothing to bind. Robolectric shadows (listed in
// src/test/resources/robolectric.properties) answer for it on the device: a client with the
// wearable API connects as Play services reports it (its connection callbacks, on the main
// thread), the watch paired with the phone is its connected node, the message listeners the app
// adds are kept, a message the watch sends (watchSends) is handed to them, and one the app sends
// is kept (sent) and answered as sent (the watch is a plain stand-in: it does nothing with it).
package com.google.android.gms.wearable;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PlayServicesWearable {
    private static final Map<GoogleApiClient, List<GoogleApiClient.ConnectionCallbacks>> CALLBACKS = new WeakHashMap<>();
    private static final List<MessageApi.MessageListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Map<String, byte[]> SENT = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    private PlayServicesWearable() {
    }

    /** The watch sends a message: Play services hands it to every listener added. */
    public static void watchSends(MessageEvent message) {
        for (MessageApi.MessageListener listener : LISTENERS) {
            listener.onMessageReceived(message);
        }
    }

    /** The messages the app has sent so far, in order: each path with its data. */
    public static Map<String, byte[]> sent() {
        synchronized (SENT) {
            return new LinkedHashMap<String, byte[]>(SENT);
        }
    }

    /** Keeps the connection callbacks given to each client built. */
    @Implements(value = GoogleApiClient.Builder.class, isInAndroidSdk = false)
    public static class ClientBuilder {
        @RealObject
        private GoogleApiClient.Builder builder;
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
            callbacks.add(listener);
            return Shadow.directlyOn(builder, GoogleApiClient.Builder.class, "addConnectionCallbacks",
                    ClassParameter.from(GoogleApiClient.ConnectionCallbacks.class, listener));
        }

        @Implementation
        protected GoogleApiClient build() {
            GoogleApiClient client = Shadow.directlyOn(builder, GoogleApiClient.Builder.class, "build");
            synchronized (CALLBACKS) {
                CALLBACKS.put(client, callbacks);
            }
            return client;
        }
    }

    /** The client (the library's own for other APIs): with the wearable API it connects through Play services. */
    @Implements(className = "com.google.android.gms.common.api.internal.zaaw", isInAndroidSdk = false)
    public static class Client {
        private static final String CLIENT = "com.google.android.gms.common.api.internal.zaaw";
        @RealObject
        private GoogleApiClient client;
        private boolean connected;

        @Implementation
        protected void connect() {
            if (!client.hasApi(Wearable.API)) {
                Shadow.directlyOn(client, CLIENT, "connect");
                return;
            }
            final List<GoogleApiClient.ConnectionCallbacks> callbacks;
            synchronized (CALLBACKS) {
                callbacks = CALLBACKS.containsKey(client) ? CALLBACKS.get(client) : Collections.<GoogleApiClient.ConnectionCallbacks>emptyList();
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connected = true;
                    for (GoogleApiClient.ConnectionCallbacks callback : callbacks) {
                        callback.onConnected(null);
                    }
                }
            });
        }

        @Implementation
        protected void disconnect() {
            connected = false;
            Shadow.directlyOn(client, CLIENT, "disconnect");
        }

        @Implementation
        protected boolean isConnected() {
            return connected || Shadow.<Boolean>directlyOn(client, CLIENT, "isConnected");
        }
    }

    /** The message API: the listeners the app adds; a message the app sends is answered as sent. */
    @Implements(className = "com.google.android.gms.wearable.internal.zzfc", isInAndroidSdk = false)
    public static class Messages {
        private static int sNextRequest = 1;

        @Resetter
        public static void reset() {
            LISTENERS.clear();
            SENT.clear();
        }

        @Implementation
        protected PendingResult<MessageApi.SendMessageResult> sendMessage(GoogleApiClient client, String node, String path, byte[] data) {
            final int request;
            synchronized (Messages.class) {
                request = sNextRequest++;
            }
            SENT.put(path, data);
            return PendingResults.immediatePendingResult((MessageApi.SendMessageResult) new MessageApi.SendMessageResult() {
                public int getRequestId() {
                    return request;
                }

                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }

        @Implementation
        protected PendingResult<Status> addListener(GoogleApiClient client, MessageApi.MessageListener listener) {
            LISTENERS.add(listener);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> removeListener(GoogleApiClient client, MessageApi.MessageListener listener) {
            LISTENERS.remove(listener);
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }
    }

    /** The node API: the phone's watch, paired and nearby. */
    @Implements(className = "com.google.android.gms.wearable.internal.zzfp", isInAndroidSdk = false)
    public static class Nodes {
        @Implementation
        protected PendingResult<NodeApi.GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            final Node watch = new Node() {
                public String getId() {
                    return "watch";
                }

                public String getDisplayName() {
                    return "Watch";
                }

                public boolean isNearby() {
                    return true;
                }
            };
            return PendingResults.immediatePendingResult((NodeApi.GetConnectedNodesResult) new NodeApi.GetConnectedNodesResult() {
                public List<Node> getNodes() {
                    return Collections.singletonList(watch);
                }

                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }
    }
}

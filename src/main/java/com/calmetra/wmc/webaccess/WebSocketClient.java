/*
 * Opens a WebSocket to the server address kept in WebAccessHolder.value and routes its events into
 * the handlers inherited from ChannelClient. connect prepares a TLS context on the shared
 * AsyncHttpClient and builds a URL that carries either a hash of the auth token or a resume token
 * saved by handleHeartbeat. On success it swaps in the new socket and wires the socket's text,
 * binary, close and end callbacks to the handle methods. connect, disconnect and both send methods
 * do their work on the inherited executor, so sends and disconnects queued after a connect run
 * after it. The connecting flag admits one connect attempt at a time, and isConnected needs both
 * the connected flag and a non-null socket.
 */
package com.calmetra.wmc.webaccess;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessLogger;
import com.calmetra.wmc.webaccess.utils.WebAccessHolder;
import com.calmetra.wmc.webaccess.utils.WebHashUtils;

import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;

public class WebSocketClient extends ChannelClient {

    private static final String LOG_TAG = "Web.WebSocketClient";

    /**
     * Set by handleHeartbeat; when non-empty, the next connect resumes with it instead of sending
     * the auth token hash.
     */
    private String resumeToken;

    /**
     * The current socket, replaced on each successful connect and cleared by disconnect; volatile
     * because the executor tasks and the library's callbacks both read and write it.
     */
    private volatile WebSocket webSocket;

    /**
     * True from the moment connect accepts a call until that attempt ends; every exit path of the
     * attempt resets it, and while it is set further connect calls return at once.
     */
    private volatile boolean connecting = false;

    public WebSocketClient(IWebAccessLogger log) {
        super(log);
    }

    @Override
    public void handleOpen() {
        // Marks the link up before the inherited handler runs, so isConnected is already true for
        // anything that handler triggers.
        connected = true;
        super.handleOpen();
    }

    @Override
    public void handleTextMessage(final String text) {
        super.handleTextMessage(text);
    }

    @Override
    public void handleClose(int code, String reason) {
        // Recomputed rather than set to false: a close reported by a failed attempt or a replaced
        // socket leaves the flag true while the current socket is still open.
        connected = webSocket != null && webSocket.isOpen();
        super.handleClose(code, reason);
    }

    @Override
    public void handleBinaryMessage(byte[] data) {
        super.handleBinaryMessage(data);
    }

    /**
     * Only the check-and-set of connecting is under the lock; the attempt itself runs later on the
     * executor, so this returns before the socket opens and the outcome arrives through handleOpen
     * or handleClose.
     */
    public synchronized void connect(final String token, final String clientIp, final String authToken, final Context context) {
        if (connecting) {
            logger.debug(LOG_TAG, "WebSocket already connecting");
            return;
        }

        connecting = true;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // If a connection opened after this call was queued, the attempt does nothing
                // beyond clearing connecting.
                if (isConnected()) {
                    logger.debug(LOG_TAG, "WebSocket already connected");
                    connecting = false;
                    return;
                }
                SSLContext sslContext;
                try {
                    // Updates the platform security provider through Google Play services before
                    // asking for TLSv1.2; if Play services is missing or needs repair, the generic
                    // TLS context is used instead.
                    ProviderInstaller.installIfNeeded(context);
                    sslContext = SSLContext.getInstance("TLSv1.2");
                } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    logger.debug(LOG_TAG, e.getClass().getName() + " : " + e.getMessage());
                    //Fall back to the default TLS protocol
                    try {
                        sslContext = SSLContext.getInstance("TLS");
                    } catch (NoSuchAlgorithmException e2) {
                        logger.debug(LOG_TAG, e2.getClass().getName() + " : " + e2.getMessage());
                        // If no TLS context can be obtained, the attempt ends with code -1,
                        // reported the same way as a socket failure.
                        connecting = false;
                        handleClose(-1, e2.getMessage());
                        return;
                    }
                } catch (NoSuchAlgorithmException e) {
                    logger.debug(LOG_TAG, e.getClass().getName() + " : " + e.getMessage());
                    connecting = false;
                    handleClose(-1, e.getMessage());
                    return;
                }
                try {
                    sslContext.init(null, null, null);
                } catch (KeyManagementException e) {
                    logger.debug(LOG_TAG, e.getClass().getName() + " : " + e.getMessage());
                }
                sslContext.createSSLEngine();

                // Sets the context on the process-wide default client, so it applies to every
                // secure request made through that instance.
                AsyncHttpClient.getDefaultInstance().getSSLSocketMiddleware().setSSLContext(sslContext);
                if (WebAccessHolder.value.startsWith("wss://")) {
                    WebAccessHolder.value = WebAccessHolder.value.replaceFirst("wss://", "https://");
                } else if (WebAccessHolder.value.startsWith("ws://")) {
                    WebAccessHolder.value = WebAccessHolder.value.replaceFirst("ws://", "http://");
                }
                String uri = WebAccessHolder.value;
                if (TextUtils.isEmpty(resumeToken)) {
                    uri += "?u=" + WebHashUtils.md5(authToken, logger);
                } else {
                    uri += "?r=" + resumeToken;
                }

                AsyncHttpGet get = new AsyncHttpGet(uri);
                // The client IP travels in the w_r request header.
                get.addHeader("w_r", clientIp);
                logger.debug(LOG_TAG, "Connecting to: " + WebAccessHolder.value);
                // Shared by the connect callback and the future callback below, both of which can
                // see the same failure; only the first to flip it calls handleClose.
                final AtomicBoolean failureReported = new AtomicBoolean(false);

                AsyncHttpClient.getDefaultInstance().websocket(get, WebAccessHolder.value.startsWith("https") ? "https" : "http", new AsyncHttpClient.WebSocketConnectCallback() {
                    @Override
                    public void onCompleted(Exception ex, WebSocket webSocket) {
                        if (ex != null) {
                            connecting = false;
                            if (failureReported.compareAndSet(false, true)) {
                                handleClose(-1, ex.getMessage() != null ? ex.getMessage() : ex.toString());
                            }
                        } else {
                            // Detaches the callbacks from the previous socket so its late events
                            // cannot reach the handlers once the new socket takes over.
                            if (WebSocketClient.this.webSocket != null) {
                                WebSocketClient.this.webSocket.setStringCallback(null);
                                WebSocketClient.this.webSocket.setClosedCallback(null);
                                WebSocketClient.this.webSocket.setDataCallback(null);
                                WebSocketClient.this.webSocket.setEndCallback(null);
                            }
                            WebSocketClient.this.webSocket = webSocket;
                            if (WebSocketClient.this.webSocket == null) {
                                connecting = false;
                                handleClose(-1, "Websocket unavailable");
                            } else {
                                WebSocketClient.this.webSocket.setStringCallback(new WebSocket.StringCallback() {
                                    @Override
                                    public void onStringAvailable(String text) {
                                        handleTextMessage(text);
                                    }
                                });
                                // One flag per socket, shared by the closed and end callbacks, so
                                // only one handleClose is reported for this socket even if both
                                // fire.
                                final AtomicBoolean closeReported = new AtomicBoolean(false);
                                WebSocketClient.this.webSocket.setClosedCallback(new CompletedCallback() {
                                    @Override
                                    public void onCompleted(Exception ex) {
                                        if (!closeReported.compareAndSet(false, true)) {
                                            return;
                                        }
                                        if (ex != null) {
                                            handleClose(-1, ex.getMessage() != null ? ex.getMessage() : ex.toString());
                                        } else {
                                            handleClose(-1, "Websocket closed");
                                        }
                                    }
                                });
                                WebSocketClient.this.webSocket.setDataCallback(new DataCallback() {
                                    @Override
                                    public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                                        // Copies the bytes out before the buffer is recycled back
                                        // to the library.
                                        handleBinaryMessage(bb.getAllByteArray());
                                        bb.recycle();
                                    }
                                });
                                WebSocketClient.this.webSocket.setEndCallback(new CompletedCallback() {
                                    @Override
                                    public void onCompleted(Exception ex) {
                                        if (!closeReported.compareAndSet(false, true)) {
                                            return;
                                        }
                                        if (ex != null) {
                                            handleClose(-1, ex.getMessage() != null ? ex.getMessage() : ex.toString());
                                        } else {
                                            handleClose(-1, "Websocket closed");
                                        }
                                    }
                                });
                                //Handle connection
                                connecting = false;
                                // connecting is cleared before handleOpen, so the attempt counts
                                // as finished by the time open listeners are told.
                                handleOpen();
                            }
                        }
                    }
                }).setCallback(new FutureCallback<WebSocket>() {
                    @Override
                    public void onCompleted(Exception e, WebSocket result) {
                        // Runs when the future settles, whatever the outcome, so connecting is
                        // reset every time; a failure is reported here only if the connect
                        // callback has not already reported one.
                        connecting = false;
                        if (e != null && failureReported.compareAndSet(false, true)) {
                            handleClose(-1, e.getMessage() != null ? e.getMessage() : e.toString());
                        }
                    }
                });
            }
        });
    }

    @Override
    public void disconnect() {
        // The inherited disconnect runs at once on the caller's thread; the socket itself is
        // closed later on the executor.
        super.disconnect();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // disconnect runs on the executor after earlier queued sends or connects. The
                // socket is closed and dropped only while it still counts as connected; it closes
                // on its own thread, after the sends still pending there.
                connecting = false;
                if (isConnected()) {
                    final WebSocket socket = webSocket;
                    socket.getServer().post(new Runnable() {
                        @Override
                        public void run() {
                            socket.close();
                        }
                    });
                    webSocket = null;
                }
            }
        });
    }

    @Override
    public boolean isConnected() {
        // Both must hold: a socket object can exist while the flag is false after a close, and the
        // flag alone says nothing once disconnect has dropped the socket.
        return webSocket != null && connected;
    }

    @Override
    public void sendText(final String text) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Text sent while no socket is connected is dropped without notice.
                if (isConnected()) {
                    webSocket.send(text);
                }
            }
        });
    }

    @Override
    public void sendBinary(final byte[] data) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (isConnected()) {
                    webSocket.send(data);
                    // Logs 200 bytes of the payload decoded as UTF-8; Arrays.copyOf cuts longer
                    // data and pads shorter data with zero bytes.
                    logger.debug(LOG_TAG, "Sending splitted binary data on " + getTransportName() + "; data: " + new String(Arrays.copyOf(data, 200), Charset.forName("UTF8")));
                }
            }
        });
    }

    @Override
    protected String getTransportName() {
        return "WebSocket";
    }

    /**
     * Only stores the token; it takes effect on the next connect.
     */
    public void handleHeartbeat(String token) {
        resumeToken = token;
    }

    public String getResumeToken() {
        return resumeToken;
    }
}

/*
 * Runs a WebRTC data-channel connection as a ChannelClient. It answers an offer received through
 * signalling and sends the answer and local ICE candidates back over a WebSocketClient. connect
 * tears down any earlier session, arms a 60 second timeout and builds the peer connection. It then
 * sets the remote offer, and creates, sets and sends the answer, handing each step to the
 * inherited executor. Each attempt reports its outcome to ConnectionManager.onWebRtcSession at
 * most once: from ICE state, the data channel opening, an SDP failure or the timeout, whichever
 * comes first. Data channel messages feed the inherited heartbeat and listener dispatch, and
 * outgoing data is sent only while connected.
 */
package com.calmetra.wmc.webaccess;

import android.content.Context;

import com.calmetra.wmc.webaccess.interfaces.IWebAccessLogger;
import com.calmetra.wmc.webaccess.utils.WebCommandUtils;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class WebRtcClient extends ChannelClient {
    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    private DataChannel dataChannel;

    private WebSocketClient webSocket;
    private ConnectionManager connectionManager;
    private List<PeerConnection.IceServer> iceServers;
    private Timer timeoutTimer;
    /**
     * Set once a result is reported for the current attempt, and reset by connect, so each attempt
     * reports at most once.
     */
    private boolean resultReported;

    /**
     * Static, so the Android globals are initialized once per process across all instances.
     */
    private static boolean globalsInitialized = false;

    public WebRtcClient(WebSocketClient webSocket, ConnectionManager connectionManager, IWebAccessLogger logger, List<PeerConnection.IceServer> iceServers) {
        super(logger);
        // Shorter than the base default of 8000 ms; pongTimeout keeps its inherited 4000 ms.
        pingInterval = 5000;
        this.webSocket = webSocket;
        this.connectionManager = connectionManager;
        this.iceServers = iceServers;
    }

    public void connect(final String transactionId, final String sdp, final String sessionId, final Context context) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Disposes any previous data channel, peer connection and factory and stops the
                // timers before the new attempt reuses these fields.
                closeConnection();

                resultReported = false;

                timeoutTimer = new Timer();
                // If nothing has reported a result within 60 s, the attempt counts as failed;
                // closeConnection cancels this timer.
                timeoutTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        notifyConnectionResult(false);
                    }
                }, 60000L);

                // Initialize android globals
                if (!globalsInitialized) {
                    PeerConnectionFactory.initializeAndroidGlobals(context, true, false, false);
                    globalsInitialized = true;
                }
                // Create peer connection
                peerConnectionFactory = new PeerConnectionFactory();
                peerConnection = peerConnectionFactory.createPeerConnection(iceServers, new MediaConstraints(), new PeerConnection.Observer() {

                    @Override
                    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
                        logger.debug("Web.WebRTCClient", "onSignalingChange; signalingState=" + signalingState.toString());
                    }

                    @Override
                    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                        logger.debug("Web.WebRTCClient", "onIceConnectionChange; iceConnectionState=" + iceConnectionState.toString());
                        // CONNECTED or COMPLETED reports success. DISCONNECTED closes the client,
                        // then falls through to report failure, which has no effect if success was
                        // already reported.
                        switch (iceConnectionState) {
                            case CONNECTED:
                            case COMPLETED:
                                notifyConnectionResult(true);
                                break;
                            case DISCONNECTED:
                                disconnect();
                            case FAILED:
                                notifyConnectionResult(false);
                                break;
                        }
                    }

                    @Override
                    public void onIceConnectionReceivingChange(boolean connected) {
                        logger.debug("Web.WebRTCClient", "onIceConnectionReceivingChange; state=" + connected);
                    }

                    @Override
                    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
                        logger.debug("Web.WebRTCClient", "onIceGatheringChange; iceGatheringState=" + iceGatheringState.toString());
                    }

                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        logger.debug("Web.WebRTCClient", "onIceCandidate; iceCandidate=" + iceCandidate.toString());
                        // Each local candidate is forwarded over the WebSocket as soon as it is
                        // gathered.
                        sendIceCandidate(iceCandidate);
                    }

                    @Override
                    public void onAddStream(MediaStream mediaStream) {
                        logger.debug("Web.WebRTCClient", "onAddStream; mediaStream=" + mediaStream.toString());
                    }

                    @Override
                    public void onRemoveStream(MediaStream mediaStream) {
                        logger.debug("Web.WebRTCClient", "onRemoveStream; mediaStream=" + mediaStream.toString());
                    }

                    // The remote side creates the channel, and this client receives it here. A new
                    // observer is attached before the channel is stored in the field.
                    @Override
                    public void onDataChannel(DataChannel dataChannel) {
                        logger.debug("Web.WebRTCClient", "onDataChannel; dataChannel=" + dataChannel.label());
                        dataChannel.registerObserver(new DataChannel.Observer() {
                            @Override
                            public void onBufferedAmountChange(long l) {
                                logger.debug("Web.WebRTCClient", "onBufferedAmountChange; amount=" + l);
                            }

                            @Override
                            public void onStateChange() {
                                // Reads the state of the channel held in the field, which is set
                                // only after this observer is registered; a change that arrives
                                // while the field is null is ignored.
                                if (WebRtcClient.this.dataChannel != null) {
                                    switch (WebRtcClient.this.dataChannel.state()) {
                                        case OPEN:
                                            connected = true;
                                            // OPEN starts the heartbeat and notifies listeners,
                                            // then reports the session as established.
                                            WebRtcClient.this.handleOpen();
                                            notifyConnectionResult(true);
                                            break;
                                        case CLOSED:
                                            connected = false;
                                            WebRtcClient.this.handleClose(-1, "dataChannel closed");
                                            break;
                                    }
                                }
                            }

                            @Override
                            public void onMessage(DataChannel.Buffer buffer) {
                                // Copies exactly the remaining bytes: a 12-byte frame yields a
                                // 12-byte array.
                                byte[] data = new byte[buffer.data.remaining()];
                                buffer.data.get(data);

                                if (buffer.binary) {
                                    // handleBinaryMessage also decodes as UTF-8, so both frame
                                    // kinds reach listeners as text and both are checked for ping
                                    // and pong.
                                    WebRtcClient.this.handleBinaryMessage(data);
                                } else {
                                    String message = new String(data, Charset.forName("UTF-8"));
                                    WebRtcClient.this.handleTextMessage(message);
                                }
                            }
                        });

                        // The previous channel's observer is detached and the channel is disposed
                        // before it is replaced.
                        if (WebRtcClient.this.dataChannel != null) {
                            WebRtcClient.this.dataChannel.unregisterObserver();
                            WebRtcClient.this.dataChannel.dispose();
                        }
                        WebRtcClient.this.dataChannel = dataChannel;
                    }

                    @Override
                    public void onRenegotiationNeeded() {
                        logger.debug("Web.WebRTCClient", "onRenegotiationNeeded");
                    }
                });

                // The offer SDP passed to connect is handed to handleOffer as its second argument.
                handleOffer(transactionId, sdp);
            }
        });
    }

    /**
     * Synchronized so that two callers, such as the timeout timer thread and a library callback,
     * cannot both pass the check before resultReported is set.
     */
    private synchronized void notifyConnectionResult(boolean success) {
        if (!resultReported) {
            connectionManager.onWebRtcSession(success);
            resultReported = true;
        }
    }

    @Override
    public void disconnect() {
        super.disconnect();

        // Cleared at once, so send tasks that run before the close task find the client
        // disconnected and drop their data.
        connected = false;

        executor.execute(new Runnable() {
            @Override
            public void run() {
                closeConnection();
                // Listeners are told only after the resources are released, with code -1 and this
                // reason.
                handleClose(-1, "WebRTC Connection closed");
            }
        });
    }

    /**
     * The connected flag and heartbeat timers are cleared immediately. Disposal then runs directly
     * on the calling executor task and releases resources in order: the timeout timer, the data
     * channel, the peer connection, then the factory.
     */
    private void closeConnection() {
        connected = false;
        cancelTimers();

        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer.purge();
            timeoutTimer = null;
        }

        if (dataChannel != null) {
            dataChannel.dispose();
            // Fields are nulled so that executor tasks that check peerConnection for null skip
            // their work after a close.
            dataChannel = null;
        }

        if (peerConnection != null) {
            peerConnection.dispose();
            peerConnection = null;
        }

        if (peerConnectionFactory != null) {
            peerConnectionFactory.dispose();
            peerConnectionFactory = null;
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void sendText(String data) {
        // String.getBytes uses the platform default charset, while incoming text is decoded as
        // UTF-8.
        sendData(data.getBytes(), false);
    }

    @Override
    public void sendBinary(byte[] data) {
        sendData(data, true);
        // Logs a 200-byte copy of the payload decoded as UTF-8; Arrays.copyOf truncates longer
        // data and pads shorter data with zero bytes.
        logger.debug("Web.WebRTCClient", "Sending splitted binary data on " + getTransportName() + "; data: " + new String(Arrays.copyOf(data, 200), Charset.forName("UTF8")));
    }

    public void sendData(final byte[] data, final boolean binary) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it was queued, so data queued before a
                // disconnect is dropped without notice.
                if (isConnected()) {
                    DataChannel.Buffer buffer = new DataChannel.Buffer(ByteBuffer.wrap(data), binary);
                    dataChannel.send(buffer);
                }
            }
        });
    }

    @Override
    protected String getTransportName() {
        return "WebRTC";
    }

    public void handleOffer(final String transactionId, String sessionId) {
        // The offer must be the remote description before an answer can be created; both steps are
        // handed to the executor in this order.
        setRemoteDescription(sessionId);
        createAnswer(transactionId);
    }

    private void createAnswer(final String transactionId) {

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Skips the step if closeConnection has already cleared the peer connection.
                if (peerConnection != null) {
                    peerConnection.createAnswer(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(final SessionDescription sessionDescription) {
                            logger.debug("Web.WebRTCClient", "createAnswer onCreateSuccess: " + sessionDescription.description);
                            // Only an answer that was created successfully goes on to be set
                            // locally and sent.
                            setLocalDescriptionAndSend(sessionDescription, transactionId);
                        }

                        @Override
                        public void onSetSuccess() {
                            logger.debug("Web.WebRTCClient", "createAnswer onSetSuccess");
                        }

                        @Override
                        public void onCreateFailure(final String error) {
                            logger.debug("Web.WebRTCClient", "createAnswer onCreateFailure: " + error);
                            notifyConnectionResult(false);
                        }

                        @Override
                        public void onSetFailure(String error) {
                            logger.debug("Web.WebRTCClient", "createAnswer onSetFailure: " + error);
                            notifyConnectionResult(false);
                        }
                    }, new MediaConstraints());
                }
            }
        });

    }

    private void setLocalDescriptionAndSend(final SessionDescription sessionDescription, final String transactionId) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    peerConnection.setLocalDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            logger.debug("Web.WebRTCClient", "setLocalDescription onCreateSuccess; sessionDescription=" + sessionDescription.description);
                        }

                        @Override
                        public void onSetSuccess() {
                            logger.debug("Web.WebRTCClient", "setLocalDescription onSetSuccess");
                            // The answer is sent only after it has been applied locally, with the
                            // transaction id, the answer SDP and status 200.
                            sendWebRtcAnswer(transactionId, sessionDescription);
                        }

                        @Override
                        public void onCreateFailure(String error) {
                            logger.debug("Web.WebRTCClient", "setLocalDescription onCreateFailure:" + error);
                            notifyConnectionResult(false);
                        }

                        @Override
                        public void onSetFailure(String error) {
                            logger.debug("Web.WebRTCClient", "setLocalDescription onSetFailure:" + error);
                            notifyConnectionResult(false);
                        }
                    }, sessionDescription);
                }
            }
        });
    }

    private void setRemoteDescription(final String sessionDescription) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (peerConnection != null) {
                    // The text is wrapped as an OFFER description, and any failure ends the
                    // attempt as unsuccessful.
                    peerConnection.setRemoteDescription(new SdpObserver() {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            logger.debug("Web.WebRTCClient", "setRemoteDescription onCreateSuccess; sessionDescription=" + sessionDescription.description);
                        }

                        @Override
                        public void onSetSuccess() {
                            logger.debug("Web.WebRTCClient", "setRemoteDescription onSetSuccess");
                        }

                        @Override
                        public void onCreateFailure(String error) {
                            logger.debug("Web.WebRTCClient", "setRemoteDescription onCreateFailure:" + error);
                            notifyConnectionResult(false);
                        }

                        @Override
                        public void onSetFailure(String error) {
                            logger.debug("Web.WebRTCClient", "setRemoteDescription onSetFailure:" + error);
                            notifyConnectionResult(false);
                        }
                    }, new SessionDescription(SessionDescription.Type.OFFER, sessionDescription));
                }
            }
        });
    }

    private void sendIceCandidate(IceCandidate iceCandidate) {
        logger.debug("Web.WebRTCClient", "sendIceCandidate: " + iceCandidate.toString());
        if (webSocket == null || !webSocket.isConnected())
            logger.debug("Web.WebRTCClient", "Unable to send IceCandidate through WebSocket");
        try {
            // The message is the built prefix followed directly by the JSON text, with no
            // separator added here.
            String message = WebCommandUtils.buildPrefix("d", "evt", "webrtcCandidate");
            JSONObject request = new JSONObject();
            request.put("sdpMid", iceCandidate.sdpMid);
            request.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            request.put("candidate", iceCandidate.sdp);
            message += request.toString();

            webSocket.sendText(message);

        } catch (JSONException e) {
            logger.debug("Web.WebRTCClient", "Unable to send IceCandidate through WebSocket; message=" + e.getMessage());
        }
    }

    private void sendWebRtcAnswer(String transactionId, SessionDescription sessionDescription) {
        logger.debug("Web.WebRTCClient", "sendWebRtcAnswer; transactionId=" + transactionId + " ;sessionDescription=" + sessionDescription.description);
        if (webSocket == null || !webSocket.isConnected())
            logger.debug("Web.WebRTCClient", "Unable to send webRTC answer through WebSocket");
        try {
            String message = WebCommandUtils.buildPrefix("d", "res", "webrtcOffer");
            JSONObject request = new JSONObject();
            request.put("tid", transactionId);
            request.put("answer", sessionDescription.description);
            request.put("status", 200);
            message += request.toString();

            webSocket.sendText(message);

        } catch (JSONException e) {
            logger.debug("Web.WebRTCClient", "Unable to send webRTC answer through WebSocket; message=" + e.getMessage());
        }
    }

    public void addIceCandidate(final IceCandidate iceCandidate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                logger.debug("Web.WebRTCClient", "addIceCandidate: " + iceCandidate.toString());
                // Remote candidates that arrive while there is no peer connection are dropped, not
                // queued.
                if (peerConnection != null)
                    peerConnection.addIceCandidate(iceCandidate);
            }
        });
    }
}

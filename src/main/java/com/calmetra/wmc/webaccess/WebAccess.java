/*
 * Runs one web-client session for the app over two channels: a WebSocket server channel and a
 * WebRTC data channel. The constructor wires both clients, a ConnectionManager and the feature
 * controllers. Incoming text is routed by command code to the event, request or response handler,
 * and responses are matched to RequestCallbacks by transaction id. Outgoing commands and file
 * chunks are queued in maps while no usable channel is open, then flushed from onOpen or
 * sendPendingData. Timers close the WebSocket when a code expires or a connection goes unused, and
 * after five minutes without sends they enter idle mode and close both channels.
 */
package com.calmetra.wmc.webaccess;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.calmetra.wmc.webaccess.handlers.EventHandler;
import com.calmetra.wmc.webaccess.handlers.RequestHandler;
import com.calmetra.wmc.webaccess.handlers.ResponseHandler;
import com.calmetra.wmc.webaccess.calls.CallCommandHandler;
import com.calmetra.wmc.webaccess.calls.ChatController;
import com.calmetra.wmc.webaccess.calls.ConfigController;
import com.calmetra.wmc.webaccess.calls.ContactsController;
import com.calmetra.wmc.webaccess.calls.HistoryController;
import com.calmetra.wmc.webaccess.calls.PluginsController;
import com.calmetra.wmc.webaccess.calls.StickersController;
import com.calmetra.wmc.webaccess.callbacks.ReconnectCallback;
import com.calmetra.wmc.webaccess.callbacks.RequestCallback;
import com.calmetra.wmc.webaccess.callbacks.RequestCodeCallback;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessCalls;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessChat;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessConfig;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessContacts;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessHistory;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessLogger;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessPlugins;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessStickers;
import com.calmetra.wmc.webaccess.listeners.WebConnectionListener;
import com.calmetra.wmc.webaccess.listeners.WebResponseListener;
import com.calmetra.wmc.webaccess.listeners.WebSocketListener;
import com.calmetra.wmc.webaccess.objects.ChunkUploadTracker;
import com.calmetra.wmc.webaccess.utils.AesCrypto;
import com.calmetra.wmc.webaccess.utils.Preferences;
import com.calmetra.wmc.webaccess.utils.WebAccessHolder;
import com.calmetra.wmc.webaccess.utils.WebCommandUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

/**
 * Receives open, close and message callbacks from both channel clients, and connection events from
 * ConnectionManager once attachHandlers registers it.
 */
public class WebAccess implements
        WebConnectionListener, WebSocketListener, WebResponseListener
{
    /**
     * Monitor held while the pending queues are drained in onOpen and sendPendingData, so those
     * two drains do not interleave.
     */
    private final Boolean syncLock = false;

    private IWebAccessLogger logger;
    private Context appContext;
    private String myPhoneNumber;
    private String encryptionKey;
    private WebSocketClient webSocketClient;
    private WebRtcClient webRtcClient;
    private RequestHandler requestDispatcher;
    private ResponseHandler responseDispatcher;
    private EventHandler eventDispatcher;
    private HistoryController historyHandler;
    private ContactsController chatContactsHandler;
    private ChatController chatSyncHandler;
    private CallCommandHandler callsHandler;
    private StickersController stickersHandler;
    private ConfigController configHandler;
    private PluginsController pluginsHandler;
    /**
     * Increases for the life of the object; createTransactionId appends it to transactionPrefix,
     * which onClose resets once no channel is left.
     */
    private long transactionCounter;
    private String transactionPrefix;
    /**
     * Session-channel payloads waiting for the WebSocket, keyed by transaction id; the skip-list
     * map iterates in sorted key order and allows removal during iteration.
     */
    private Map<String, String> pendingSessionCommands;
    /**
     * Payloads for the data channels that could not be sent, flushed by sendPendingData on the
     * first channel that is connected.
     */
    private Map<String, String> pendingCommands;
    /**
     * Callbacks waiting for a response; each is removed exactly when it is notified, either in
     * onResponse or when a channel closes.
     */
    private Map<String, RequestCallback> requestCallbacks;
    /**
     * Chunked file uploads in progress, kept until removeFileContentTransaction or logout removes
     * them.
     */
    private Map<String, ChunkUploadTracker> fileTransfers;
    private SecureRandom random;
    private Timer codeExpiryTimer;
    private Timer disconnectTimer;
    private Timer idleTimer;
    private Timer delayedDisconnectTimer;
    private boolean reconnectEnabled;
    private ConnectionManager connectionManager;
    private boolean idle = false;
    /**
     * Last generated login code and the millisecond time it arrived; cleared when the server
     * connection opens or the WebSocket closes.
     */
    private Pair<String, Long> lastCodeInfo;
    /**
     * One-shot callback for the next WebSocket connection attempt, notified and cleared on the
     * next open or close.
     */
    private ReconnectCallback reconnectCallback;
    /**
     * Automatic reconnects made since the WebSocket last opened; onClose retries only while this
     * is below one.
     */
    private int retryCount;
    /**
     * Start times that the timer tasks check again, so a task already running when its timer is
     * stopped sees too little elapsed time and does nothing.
     */
    private long disconnectStartTime;
    private long idleStartTime;
    private long delayedStartTime;

    /**
     * Web-side UI state, reset to null and false once neither channel is connected.
     */
    private String currentActiveChat;
    private boolean webHasFocus;

    /**
     * Creates all collaborators but subscribes none of them; the controllers only begin listening
     * when attachHandlers runs on the first channel open. ConnectionManager is built before the
     * clients because WebRtcClient and ConfigController take it.
     */
    public WebAccess(@NonNull Context context,
                     @NonNull IWebAccessLogger logger,
                     @NonNull IWebAccessConfig config,
                     @NonNull IWebAccessChat chat,
                     @NonNull IWebAccessHistory history,
                     @NonNull IWebAccessContacts contacts,
                     @NonNull IWebAccessCalls calls,
                     @NonNull IWebAccessStickers stickers,
                     @NonNull IWebAccessPlugins plugins,
                     @NonNull String webAccessUrl,
                     @NonNull String msisdn,
                     @NonNull List<PeerConnection.IceServer> iceServers,
                     @NonNull String encryptionKey)
    {
        // Only an Application context is accepted, so holding it for the object's lifetime keeps
        // no Activity alive.
        if (!(context instanceof Application))
        {
            throw new RuntimeException("Application Context required to prevent leaks");
        }

        appContext = context;
        myPhoneNumber = msisdn;
        // Writes a static holder, so the server URL is shared with every other instance and with
        // later connects.
        setWebAccessServer(webAccessUrl);
        this.encryptionKey = encryptionKey;
        this.logger = logger;

        // The first id issued is "m" plus the prefix plus "1".
        transactionCounter = 1;
        pendingSessionCommands = new ConcurrentSkipListMap<>();
        pendingCommands = new ConcurrentSkipListMap<>();
        requestCallbacks = new ConcurrentHashMap<>();
        fileTransfers = new ConcurrentHashMap<>();

        random = new SecureRandom();

        connectionManager = new ConnectionManager(this);

        webSocketClient = new WebSocketClient(this.logger);
        webSocketClient.setListener(this);

        webRtcClient = new WebRtcClient(webSocketClient, connectionManager, this.logger, iceServers);
        webRtcClient.setListener(this);

        historyHandler = new HistoryController(this, history, contacts);
        chatContactsHandler = new ContactsController(this, contacts, chat);
        chatSyncHandler = new ChatController(this, chat, config, contacts);
        callsHandler = new CallCommandHandler(this, calls);
        stickersHandler = new StickersController(this, stickers);
        pluginsHandler = new PluginsController(this, plugins);
        configHandler = new ConfigController(this, connectionManager, config);
        // The request dispatcher gets every feature controller, while events go only to the chat
        // controller.
        requestDispatcher = new RequestHandler(historyHandler, chatContactsHandler, chatSyncHandler,
                stickersHandler, configHandler, callsHandler, pluginsHandler);
        responseDispatcher = new ResponseHandler(this);
        eventDispatcher = new EventHandler(chatSyncHandler);
    }

    public Context getContext()
    {
        return appContext;
    }

    public void setMyPhoneNumber(String msisdn) {
        myPhoneNumber = msisdn;
    }

    /**
     * Called for each channel that opens. It restarts the one-minute disconnect timer, then
     * handles the channel by type before flushing queued session commands.
     */
    @Override
    public void onOpen(ChannelClient channelClient)
    {
        debug("Web.WebAccess", "onOpen " + channelClient.getName());

        startDisconnectTimer();

        if (channelClient == webRtcClient)
        {
            // A data channel opened without a login is closed at once and not reported to
            // ConnectionManager.
            if(!isLoggedIn())
            {
                channelClient.disconnect();
                return;
            }

            connectionManager.onDataChannelOpened();
        } else
        {
            // A fresh WebSocket session allows automatic reconnects again and resets the retry
            // budget.
            reconnectEnabled = true;
            retryCount = 0;
        }

        attachHandlers();

        synchronized (syncLock)
        {

            if (channelClient == webSocketClient)
            {
                for (String transactionId : pendingSessionCommands.keySet())
                {
                    String data = pendingSessionCommands.get(transactionId);

                    // If the socket drops mid-drain the loop stops; the entries not sent stay in
                    // the map, and onClose clears them.
                    if (!channelClient.isConnected())
                    {
                        break;
                    }

                    debug("Web.WebAccess", "Sending pending data; transactionId: " + transactionId + " command: " + data);

                    channelClient.send(data);

                    pendingSessionCommands.remove(transactionId);
                }

                // A push token changed while offline is sent to the server as soon as the session
                // channel is back.
                if (Preferences.isWebAccessTokenRefreshNeeded(appContext))
                {
                    configHandler.onUpdatedGcmToken();
                }
            }
        }
        // The callback is cleared after use so a later open does not report success twice.
        if (reconnectCallback != null) {
            reconnectCallback.onSuccess();
        }
        reconnectCallback = null;
    }

    @Override
    public void onTextMessage(String message, ChannelClient channelClient)
    {
        debug("Web.WebAccess", "onTextMessage from " + channelClient.getName() + ": " + message);

        // Messages whose code is not "evt", "req" or "res" are ignored.
        switch (WebCommandUtils.getCommandCode(message))
        {
            case "evt":{
                eventDispatcher.handleEvent(message, channelClient, this, connectionManager);
                break;
            }
            case "req":{
                requestDispatcher.handleRequest(message, channelClient, this, connectionManager);
                break;
            }
            case "res":{
                responseDispatcher.handleResponse(message, this);
                break;
            }
        }
    }

    /**
     * Fails every waiting RequestCallback with the close code and reason, whichever channel
     * closed, then updates session state and may reconnect once.
     */
    @Override
    public synchronized void onClose(int i, String s, ChannelClient channelClient)
    {
        debug("Web.WebAccess", "onClose " + channelClient.getName() + " code: " + i + " reason: " + s);

        if(reconnectCallback != null){
            reconnectCallback.onError(i, s);
            reconnectCallback = null;
        }

        for (String transactionId : requestCallbacks.keySet()) {
            RequestCallback callback = requestCallbacks.remove(transactionId);
            callback.onError(i, s);
        }

        // The prefix is dropped only when this close leaves the other channel down too, so the
        // next createTransactionId draws a new prefix.
        if (channelClient == webSocketClient && !connectionManager.isDataConnected() ||
                channelClient == webRtcClient && !webSocketClient.isConnected())
        {
            transactionPrefix = null;
        }

        // Closing the WebSocket clears the resume value in the heartbeat, drops queued session
        // commands and forgets the login code. ConnectionManager is told whether both channels are
        // now down.
        if (channelClient == webSocketClient)
        {
            webSocketClient.handleHeartbeat("");
            pendingSessionCommands.clear();
            lastCodeInfo = null;
            connectionManager.onServerChannelClosed(!webRtcClient.isConnected());
        } else
        {
            connectionManager.onDataChannelClosed(!webSocketClient.isConnected());
        }

        boolean isConnected = connectionManager.isNetworkAvailable(appContext);
        debug("Web.WebAccess",    "mIsIdle: " +
                idle +
                " mShouldReconnect: " +
                reconnectEnabled +
                "; channelClient == mWebRTCClient:" +
                (channelClient == webRtcClient) +
                "; !mWebSocketClient.isConnected():" +
                !webSocketClient.isConnected() +
                "; channelClient == mWebSocketClient:" +
                (channelClient == webSocketClient) +
                "; !mWebRTCClient.isConnected()" +
                !webRtcClient.isConnected() +
                "; mRetryCount:" +
                retryCount +
                "WebConstants.RETRY_LIMIT:" +
                1 +
                "; ConnectionManager.getInstance().isConnected()" +
                isConnected
        );
        // Retries only when not idle, reconnects are enabled, the other channel is also down, the
        // network is up and no retry has been used. Example: the socket closes with retryCount 0,
        // so the count becomes 1 and reconnect runs. If that attempt closes again before opening,
        // 1 < 1 fails and no further retry happens. A successful onOpen resets the count.
        if (!idle && reconnectEnabled &&
                (channelClient == webRtcClient && !webSocketClient.isConnected() ||
                channelClient == webSocketClient && !webRtcClient.isConnected()) &&
                retryCount < 1 &&
                isConnected) {
            retryCount++;
            debug("Web.WebAccess", "retry: " + retryCount);
            reconnect();
        }
    }

    /**
     * Binary frames are only logged, decoded as UTF-8.
     */
    public void onData(byte[] bytes)
    {
        debug("Web.WebAccess", "onData: " + new String(bytes, Charset.forName("UTF-8")));
    }

    /**
     * The callback is removed before it is used, so a repeated response for the same id is
     * ignored. Status 200 gives onResult. Any other status gives onError with the "info" text, or
     * a fixed reason when "info" is missing. A body without "status" gives onError with code -1.
     */
    @Override
    public void onResponse(String transactionId, JSONObject dataResponse) {
        RequestCallback callback = requestCallbacks.remove(transactionId);
        String reason;
        if (callback != null) {
            try {
                int status = dataResponse.getInt("status");
                if (status == 200) {
                    callback.onResult(dataResponse);
                }
                else {
                    try {
                        reason = dataResponse.getString("info");
                    } catch (JSONException e) {
                        reason = "no reason received";
                        debug("Web.WebAccess", "onResponse no reason received");
                    }
                    callback.onError(status, reason);
                }
            } catch (JSONException e) {
                debug("Web.WebAccess", "onResponse no status received");
                callback.onError(-1, "no status received");
            }
        }
    }

    /**
     * Reconnects without a callback; the flag decides whether the reconnectEnabled setting is
     * bypassed.
     */
    public void reconnect(boolean bypassDisconnectCheck) {
        reconnect(null, bypassDisconnectCheck);
    }

    /**
     * Always bypasses reconnectEnabled, but still requires a valid token.
     */
    public void reconnect()
    {
        reconnect(null, true);
    }

    /**
     * Proceeds when reconnects are enabled or bypassed, and the stored token is valid. The cookie
     * is always built with the stored token, whatever the flag.
     */
    public void reconnect(ReconnectCallback callback, boolean bypassDisconnectCheck) {
        debug("Web.WebAccess", "reconnect mShouldReconnect:" + reconnectEnabled + "; force:"+bypassDisconnectCheck+"; isTokenValid():" + isTokenValid());

        if((reconnectEnabled || bypassDisconnectCheck) && isTokenValid()) {

            debug("Web.WebAccess", "reconnect");
            connectSessionChannel(true, callback);
        }
    }

    /**
     * True when at least one of the session or auth tokens is stored and the stored validity flag
     * is set.
     */
    public boolean isTokenValid(){
        return (!TextUtils.isEmpty(Preferences.getWebAccessToken(appContext)) ||
                !TextUtils.isEmpty(Preferences.getWebAccessAuthToken(appContext)))
                && Preferences.isWebAccessTokenValid(appContext);
    }

    /**
     * Replaces any earlier reconnectCallback. When the flag is false the cookie carries no stored
     * token; sendSessionData uses this to request a new code.
     */
    private void connectSessionChannel(boolean bypassDisconnectCheck, ReconnectCallback callback)
    {
        debug("Web.WebAccess", "connectSessionChannelClient");

        this.reconnectCallback = callback;
        webSocketClient.connect(WebAccessHolder.value, buildCookie(bypassDisconnectCheck, null, null), myPhoneNumber, appContext);
    }

    public void disconnectWebSocketClient()
    {
        debug("Web.WebAccess", "disconnectSessionChannelClient");

        if (webSocketClient.isConnected())
        {
            webSocketClient.disconnect();
        }
    }

    /**
     * Starts the WebRTC handshake from a remote offer, passing the peer number and this device's
     * number.
     */
    public void webRtcOfferReceived(String offer, String msisdn)
    {
        webRtcClient.connect(offer, msisdn, myPhoneNumber, appContext);
    }

    public void iceCandidateReceived(IceCandidate iceCandidate)
    {
        webRtcClient.addIceCandidate(iceCandidate);
    }

    /**
     * Logout; disconnect channel clients and clear session token
     */
    public void logout()
    {
        // Defaults to telling the server about the logout.
        logout(true);
    }

    /**
     * Logout; disconnect channel clients and clear session token
     */
    public void logout(boolean shouldSendToServer)
    {
        debug("Web.WebAccess", "logout");

        reconnectEnabled = false;

        if(shouldSendToServer && !webSocketClient.isConnected() && isLoggedIn())
        {
            connectSessionChannel(true, new ReconnectCallback() {
                @Override
                public void onSuccess() {
                    // Leaving idle mode here lets the logout proceed as a normal session.
                    idle = false;
                    logoutInternal(true);
                }

                @Override
                public void onError(int code, String description) {
                    onSuccess();
                }
            });
        } else {
            logoutInternal(shouldSendToServer);
        }
    }

    /**
     * Sends "sevtlogout" on each connected channel before closing it, then wipes the stored
     * tokens, the queues and the uploads, and detaches the controllers.
     */
    private void logoutInternal(boolean shouldSendToServer){
        debug("Web.WebAccess", "logoutInternal");

        if (webSocketClient != null && webSocketClient.isConnected())
        {
            if (shouldSendToServer)
            {
                webSocketClient.send("sevtlogout");
            }
            webSocketClient.disconnect();
        }

        if (webRtcClient != null && webRtcClient.isConnected())
        {
            if (shouldSendToServer)
            {
                webRtcClient.send("sevtlogout");
            }
            webRtcClient.disconnect();
        }

        clearToken();
        pendingSessionCommands.clear();
        pendingCommands.clear();
        fileTransfers.clear();

        detachHandlers();

        // ConnectionManager is told about the logout, then that both channels are closed, with
        // false passed to each close call.
        connectionManager.onLogout();
        connectionManager.onDataChannelClosed(false);
        connectionManager.onServerChannelClosed(false);
    }

    /**
     * After this, isTokenValid returns false, so reconnect does nothing until a new token is
     * stored.
     */
    public void clearToken()
    {
        Preferences.setWebAccessToken(appContext, "");
        Preferences.setWebAccessAuthToken(appContext, "");
        Preferences.setWebAccessTokenValid(appContext, false);
    }

    /**
     * Request authentication code
     *
     * @param timeout Expiration time in milliseconds
     */
    public boolean requestCode(final RequestCodeCallback callback, final long timeout)
    {
        final String transactionId = createTransactionId();
        String payload;

        try
        {
            String command = WebCommandUtils.buildPrefix("s", "req", "generateCode");

            JSONObject options = new JSONObject();
            options.put("tid", transactionId);
            options.put("msisdn", myPhoneNumber);

            payload = command + options.toString();
        } catch (JSONException e)
        {
            debug("Web.WebAccess", "Unable to request code: " + e.getMessage());

            return false;
        }

        sendSessionData(transactionId, payload, new RequestCallback()
        {
            @Override
            public void onResult(JSONObject response)
            {
                // A response, good or bad, stops the one-minute disconnect timer started on open.
                stopDisconnectTimer();

                try
                {
                    String code = response.getString("code");

                    if (code != null)
                    {
                        // The expiry is measured from the moment the response arrived.
                        long timestamp = System.currentTimeMillis();
                        scheduleCodeExpiry(code, timestamp, timeout);
                    }

                    // optString yields an empty string when there is no session token, so an
                    // earlier stored token is kept.
                    String token = response.optString("sessionToken");
                    if (!TextUtils.isEmpty(token))
                    {
                        Preferences.setWebAccessToken(appContext, token);
                    }

                    callback.onResult(true, code);
                } catch (JSONException e)
                {
                    debug("Web.WebAccess", "Unable to parse code message=" + e.getMessage());
                    callback.onResult(false, null);
                }
            }

            @Override
            public void onError(int code, String reason)
            {
                // On failure the session socket is closed and the caller is told with a false
                // result and no code.
                stopDisconnectTimer();
                disconnectWebSocketClient();
                callback.onResult(false, null);
            }
        });

        return true;
    }

    /**
     * The callback is stored before sending so a fast response can find it. When the socket is
     * down, the data is queued and a connection without stored tokens is opened; onOpen sends the
     * queue.
     */
    public void sendSessionData(String transactionId, String data, RequestCallback callback)
    {
        debug("Web.WebAccess", "Sending session data; transactionId: " + transactionId + " command: " + data);

        if (callback != null)
        {
            requestCallbacks.put(transactionId, callback);
        }

        if (webSocketClient != null && webSocketClient.isConnected())
        {
            webSocketClient.send(data);
        } else
        {
            pendingSessionCommands.put(transactionId, data);
            connectSessionChannel(false, null);
        }
    }

    /**
     * Send data using default channel (WebRTC data channel)
     *
     * @param data Data to send
     */
    public void sendData(String transactionId, String data, boolean forceSend) {
        sendData(transactionId, data, webRtcClient, forceSend,false);
    }

    /**
     * Uses forceSend true, so data that cannot be sent is queued.
     */
    public void sendData(String transactionId, String data)
    {
        sendData(transactionId, data, webRtcClient, true,false);
    }

    public void sendData(String transactionId, String data, ChannelClient channelClient)
    {
        sendData(transactionId, data, channelClient, true,false);
    }

    /**
     * Drops the data silently when the stored token is not marked valid. A successful send
     * restarts the idle timer.
     */
    public void sendData(String transactionId, String data, ChannelClient channelClient, boolean forceSend, boolean binary)
    {
        if (!Preferences.isWebAccessTokenValid(appContext))
            return;

        // A channel that is down, or that ConnectionManager does not report connected, is swapped
        // for the other one when that one is reported connected. Example: a WebRTC send while only
        // the server connection is up goes out on the WebSocket.
        if (!channelClient.isConnected() ||
                channelClient == webSocketClient && !connectionManager.isServerConnected() ||
                channelClient == webRtcClient && !connectionManager.isDataConnected())
        {
            if (channelClient == webRtcClient && connectionManager.isServerConnected())
            {
                channelClient = webSocketClient;
            } else if (channelClient == webSocketClient && connectionManager.isDataConnected())
            {
                channelClient = webRtcClient;
            }
        }

        if (channelClient.isConnected())
        {
            debug("Web.WebAccess", "Sending data on " + channelClient.getName() + "; transactionId: " + transactionId + " command: " + data);

            if(binary)
            {
                // String.getBytes() here uses the platform default charset.
                channelClient.send(data.getBytes());
            }
            else {
                channelClient.send(data);
            }

            // Each send clears idle mode and restarts the five-minute idle countdown.
            startIdleDisconnectTimer();
        } else
        {
            if (forceSend)
            {
                debug("Web.WebAccess", "Pending data; transactionId: " + transactionId + " command: " + data);

                // Queued under its transaction id until sendPendingData runs on the next
                // connection open.
                pendingCommands.put(transactionId, data);

                // While idle the reconnect bypasses reconnectEnabled; otherwise it needs that flag
                // set.
                reconnect(idle);
            } else{
                debug("Web.WebAccess", "Unable to send data; transactionId: " + transactionId + " command: " + data);

                reconnect(idle);
            }
        }
    }

    // Send a file to the web app in packets
    public synchronized void sendFileData(String transactionId, String data, JSONObject dataObject, File sourceFile, ChannelClient channelClient) {
        if (!Preferences.isWebAccessTokenValid(appContext))
            return;

        if (!channelClient.isConnected() ||
                channelClient == webSocketClient && !connectionManager.isServerConnected() ||
                channelClient == webRtcClient && !connectionManager.isDataConnected())
        {
            if (channelClient == webRtcClient && connectionManager.isServerConnected())
            {
                channelClient = webSocketClient;
            } else if (channelClient == webSocketClient && connectionManager.isDataConnected())
            {
                channelClient = webRtcClient;
            }
        }

        fileTransfers.put(transactionId, new ChunkUploadTracker(this, transactionId, sourceFile, data, dataObject));

        if(channelClient.isConnected())
        {
            sendNextFileDataPacket(transactionId, channelClient);
        }
        else
        {
            debug("Web.WebAccess", "Pending binary data; transactionId: " + transactionId + " command: "
                    + data + sourceFile.toString());
        }
    }

    /**
     * Synchronized so concurrent callers never share a counter value. Each of the five prefix
     * digits comes from nextInt(9), giving 0 to 8. Example: prefix "30718" with counter 42 gives
     * "m3071842".
     */
    public synchronized String createTransactionId()
    {
        if (transactionPrefix == null)
        {
            transactionPrefix = "" +
                    random.nextInt(9) +
                    random.nextInt(9) +
                    random.nextInt(9) +
                    random.nextInt(9) +
                    random.nextInt(9);
        }

        // Adding the char to a String makes a string concatenation, not arithmetic.
        return 'm' + transactionPrefix + (transactionCounter++);
    }

    // Builds the encrypted connection cookie: a random part and the phone number,
    // plus the key code and key value when both are given,
    // plus the stored auth or session token when requested.
    private String buildCookie(boolean bypassDisconnectCheck, String keyCode, String keyValue)
    {
        char[] charArray = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz".toCharArray();
        // Four characters from the 62-character alphabet, then the phone number and platform, each
        // field ending with ";".
        String tokenStr = "r=" +
                charArray[random.nextInt(charArray.length)] +
                charArray[random.nextInt(charArray.length)] +
                charArray[random.nextInt(charArray.length)] +
                charArray[random.nextInt(charArray.length)] +
                ";u=" + myPhoneNumber + ";t=android;";

        if (!TextUtils.isEmpty(keyCode) && !TextUtils.isEmpty(keyValue))
        {
            tokenStr += ("kc=" + keyCode + ";");
            tokenStr += ("k=" + keyValue + ";");
        }

        // The auth token is preferred; the session token is added only when there is no auth
        // token, so at most one token goes in.
        if (bypassDisconnectCheck)
        {
            String authToken = Preferences.getWebAccessAuthToken(appContext);
            if (!TextUtils.isEmpty(authToken))
            {
                tokenStr += ("ato=" + authToken + ";");
            } else
            {
                String token = Preferences.getWebAccessToken(appContext);
                if (!TextUtils.isEmpty(token))
                {
                    tokenStr += ("sto=" + token + ";");
                }
            }
        }

        debug("Web.WebAccess", "getWitRandom");

        // The whole plain string is encrypted with the configured key before it is sent as the
        // cookie.
        return AesCrypto.encrypt(tokenStr, encryptionKey);
    }

    /**
     * Replaces any running expiry timer. The delay is the timeout minus the time already elapsed
     * since the timestamp, so it must not be negative, because Timer.schedule rejects a negative
     * delay. Example: a timeout of 120000 with a fresh timestamp fires after about 120000 ms.
     */
    private void scheduleCodeExpiry(String code, long timestamp, long timeout)
    {
        lastCodeInfo = new Pair<>(code, timestamp);

        if (codeExpiryTimer != null)
        {
            codeExpiryTimer.cancel();
            codeExpiryTimer.purge();
        }

        codeExpiryTimer = new Timer();
        codeExpiryTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // The socket is closed only if the server connection still has not been reported
                // open by then.
                if (!connectionManager.isServerConnected())
                {
                    disconnectWebSocketClient();
                }
            }
        }, (timeout - (System.currentTimeMillis() - timestamp)));
    }

    /**
     * Returns null when no code is pending.
     */
    public String getLastCode()
    {
        return (lastCodeInfo != null ? lastCodeInfo.first : null);
    }

    /**
     * Returns -1 when no code is pending.
     */
    public long getLastCodeTimestamp()
    {
        return (lastCodeInfo != null ? lastCodeInfo.second : -1);
    }

    /**
     * A network connection returning reconnects only when automatic reconnects are enabled.
     */
    @Override
    public void onDataConnected()
    {
        reconnect(false);
    }

    /**
     * Queued commands and file chunks go out as soon as a data channel opens.
     */
    @Override
    public void onDataConnectionOpened() {

        sendPendingData();
    }

    /**
     * ConnectionManager login, logout and session notifications need no action here.
     */
    @Override
    public void onLogin(String token, boolean wasLoggedInWithKeyCode) {

    }

    @Override
    public void onLogout() {

    }

    @Override
    public void onWebRtcSession(boolean open) {

    }

    /**
     * Losing the network closes both channels; onClose then decides whether to retry.
     */
    @Override
    public void onDataDisconnected()
    {
        webSocketClient.disconnect();
        webRtcClient.disconnect();
    }

    /**
     * Web UI state is reset only when no channel at all remains.
     */
    @Override
    public void onDataConnectionClosed() {
        if (!connectionManager.isConnected())
        {
            currentActiveChat = null;
            webHasFocus = false;
            stopIdleDisconnectTimer();
        }
    }

    /**
     * With a resume value and a still-open socket, the socket is closed and reopened with the
     * stored token. Clearing the heartbeat value first stops the socket from using it again.
     */
    @Override
    public void onServerConnectionClosed()
    {
        // if u was provided, lets use it to dc websocket and reconnect
        if(!TextUtils.isEmpty(webSocketClient.getResumeToken()) && webSocketClient.isConnected()) {
            debug("Web.WebAccess", "Closing websocket and reconnecting using U");
            webSocketClient.handleHeartbeat("");
            webSocketClient.disconnect();
            reconnect(true);
        }
        if (!connectionManager.isConnected())
        {
            currentActiveChat = null;
            webHasFocus = false;
            stopIdleDisconnectTimer();
        }
    }

    /**
     * An open server connection confirms the token, so it is marked valid before the queues are
     * flushed.
     */
    @Override
    public void onServerConnectionOpened()
    {
        Preferences.setWebAccessTokenValid(appContext, true);

        sendPendingData();
    }

    /**
     * A working connection means the login code is used, so the code data and its expiry timer are
     * cleared first. The queues are then drained on the WebRTC channel if it is connected, else on
     * the WebSocket.
     */
    private void sendPendingData()
    {
        // Clean code expiration info
        lastCodeInfo = null;

        // Clean code expiry timer
        if (codeExpiryTimer != null)
        {
            codeExpiryTimer.cancel();
            codeExpiryTimer.purge();
            codeExpiryTimer = null;
        }

        synchronized (syncLock)
        {
            // Prefer the WebRTC client, fall back to the WebSocket client
            ChannelClient channelClient = webRtcClient;
            if (!channelClient.isConnected())
            {
                channelClient = webSocketClient;
            }

            for (String transactionId : pendingCommands.keySet())
            {
                String value = pendingCommands.get(transactionId);

                if (!channelClient.isConnected())
                {
                    break;
                }

                debug("Web.WebAccess", "Sending pending data; transactionId: " + transactionId + " command: " + value);

                channelClient.send(value);

                pendingCommands.remove(transactionId);
            }

            // Uploads are not removed here; each is only pushed as far as its send window allows,
            // and further chunks follow acknowledgements.
            for (String transactionId : fileTransfers.keySet())
            {
                if(!channelClient.isConnected())
                {
                    break;
                }

                debug("Web.WebAccess", "Sending pending data; transactionId: " + transactionId);

                sendNextFileDataPacket(transactionId, channelClient);
            }

        }
    }

    public boolean isWebSocketOpen()
    {
        return webSocketClient.isConnected();
    }

    /**
     * Lets outside listeners receive the same ConnectionManager events as this object.
     */
    public void subscribeConnectionEvents(WebConnectionListener webConnectionListener)
    {
        connectionManager.addListener(webConnectionListener);
    }

    public void unsubscribeConnectionEvents(WebConnectionListener webConnectionListener)
    {
        connectionManager.removeListener(webConnectionListener);
    }

    /**
     * Runs on every channel open. It registers this object with ConnectionManager and starts the
     * feature controllers; detachHandlers undoes each step on logout.
     */
    private void attachHandlers()
    {
        connectionManager.addListener(this);
        historyHandler.subscribe();
        chatContactsHandler.subscribe();
        chatSyncHandler.subscribe();
        stickersHandler.subscribe();
        configHandler.start();
        callsHandler.subscribe();
    }

    private void detachHandlers()
    {
        connectionManager.removeListener(this);
        historyHandler.unsubscribe();
        chatContactsHandler.unsubscribe();
        chatSyncHandler.unsubscribe();
        stickersHandler.unsubscribe();
        configHandler.stop();
        callsHandler.unsubscribe();
    }

    public void setCurrentActiveChatWeb(String contact)
    {
        currentActiveChat = contact;
    }

    public String getCurrentActiveChatWeb()
    {
        return currentActiveChat;
    }

    public void setWebHasFocus(boolean focus)
    {
        webHasFocus = focus;
    }

    /**
     * Reports no focus when no channel is connected, whatever was last set.
     */
    public boolean getWebHasFocus()
    {
        return connectionManager.isConnected() && webHasFocus;
    }

    /**
     * True when an auth token is stored; buildCookie prefers it over the session token.
     */
    public boolean hasKeepMeLoggedInToken() {
        return !TextUtils.isEmpty(Preferences.getWebAccessAuthToken(appContext));
    }

    /**
     * Returns false for an unknown transfer, otherwise the tracker's result for the acknowledged
     * list.
     */
    public boolean packetsAcknowledged(String transactionId, List<Integer> acknowledgedPackets)
    {
        ChunkUploadTracker fileTransfer = fileTransfers.get(transactionId);
        if (fileTransfer == null)
        {
            debug("Web.WebAccess", "sendNextFileDataPacket unable to find transactionId:" + transactionId);
            return false;
        }

        return fileTransfer.requeueSentChunks(acknowledgedPackets);
    }

    /**
     * Returns false for an unknown transfer, otherwise whether the tracker accepted the
     * acknowledgement.
     */
    public boolean packetAcknowledged(String transactionId, Integer packet)
    {
        ChunkUploadTracker fileTransfer = fileTransfers.get(transactionId);
        if (fileTransfer == null)
        {
            debug("Web.WebAccess", "sendNextFileDataPacket unable to find transactionId:" + transactionId);
            return false;
        }

        return fileTransfer.acknowledgeChunk(packet);
    }

    /**
     * True only when an upload with that id was present and removed.
     */
    public boolean removeFileContentTransaction(String transactionId)
    {
        return (fileTransfers.remove(transactionId) != null);
    }

    /**
     * Sends chunks one after another while the tracker's window stays open, calling itself after
     * each send. Each frame is a header, made of the mime-type string and the metadata JSON,
     * followed by the raw chunk bytes.
     */
    public void sendNextFileDataPacket(String transactionId, ChannelClient channelClient)
    {
        ChunkUploadTracker fileTransfer = fileTransfers.get(transactionId);
        if (fileTransfer == null)
        {
            debug("Web.WebAccess", "sendNextFileDataPacket unable to find transactionId:" + transactionId);
            return;
        }

        if (!fileTransfer.isWindowOpen())
        {
            debug("Web.WebAccess", "sendNextFileDataPacket cannot send next packet, waiting for acknowledge for transactionId:" + transactionId);
            return;
        }

        Integer packet = fileTransfer.peekNextChunk();

        if(packet == null) {
            debug("Web.WebAccess", "sendNextFileDataPacket no more packets to send for transactionId:" + transactionId);
            return;
        }

        // The chunk is marked sent before it is read, so each failure path below puts it back with
        // requeueChunk.
        fileTransfer.markChunkSent(packet);

        // Build the packet header and read its content
        String command = fileTransfer.getMimeType();

        FileInputStream input = null;
        try
        {
            JSONObject metaData = fileTransfer.getMetadata();

            input = new FileInputStream(fileTransfer.getFile());
            // Chunks are 64512 bytes, and the last one is shorter. Example: a 150000-byte file at
            // index 2 starts at 129024 and has min(20976, 64512) = 20976 bytes.
            int packetLength = (int) Math.min(fileTransfer.getFile().length() - (packet * 64512), 64512L);
            // The header numbers packets from 1, while tracker indices start at 0.
            metaData.put("packet", packet + 1);
            metaData.put("contentLength", packetLength);

            command += metaData.toString();

            byte[] headerBuffer = command.getBytes(Charset.forName("UTF-8"));
            byte[] buffer = new byte[headerBuffer.length + packetLength];
            System.arraycopy(headerBuffer, 0, buffer, 0, headerBuffer.length);
            // Skips to this chunk's offset and reads the bytes directly behind the header in the
            // same buffer.
            input.skip(packet * 64512);
            input.read(buffer, headerBuffer.length, packetLength);

            // send data
            channelClient.send(buffer);

            input.close();
        } catch(JSONException e)
        {
            debug("Web.WebAccess", "sendFileData unable to parse arguments: " + e.getMessage());
            fileTransfer.requeueChunk(packet);
            return;
        } catch (IOException e)
        {
            debug("Web.WebAccess", "sendFileData unable to read packet: " + packet + " from file: " + fileTransfer.getFile().toString() + "; message: " + e.getMessage());
            fileTransfer.requeueChunk(packet);
            return;
        } finally
        {
            if (input != null)
            {
                try
                {
                    input.close();
                } catch (IOException ignored)
                {
                }
            }
        }

        // Continues while the window allows, so each extra chunk adds one more nested call.
        if(fileTransfer.isWindowOpen()) {
            sendNextFileDataPacket(transactionId, channelClient);
        }
    }

    @Override
    public void onDataConnectionChanged(String dataConnection, boolean isFrontDoor)
    {
        configHandler.sendConnectionChanged(dataConnection, isFrontDoor);
    }

    /**
     * Sets the flag that reconnect and onClose check before reconnecting.
     */
    public void shouldReconnect(boolean shouldReconnect)
    {
        reconnectEnabled = shouldReconnect;
    }

    /**
     * Restarted on every channel open and runs only while the socket is connected. After 60000 ms
     * without a server connection, it disables automatic reconnects and closes the socket.
     */
    public synchronized void startDisconnectTimer()
    {
        stopDisconnectTimer();
        if (webSocketClient.isConnected())
        {
            disconnectStartTime = System.currentTimeMillis();

            disconnectTimer = new Timer();
            disconnectTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    if (System.currentTimeMillis() - disconnectStartTime >= 60000L &&
                            !connectionManager.isServerConnected() && webSocketClient != null && webSocketClient.isConnected())
                    {
                        debug("Web.WebAccess", "Disconnecting after 1 minute without connection to client");

                        reconnectEnabled = false;
                        webSocketClient.disconnect();
                    }
                }
            }, 60000L);
        }
    }

    /**
     * Resetting the start time makes a task that is already running see less than 60000 ms elapsed
     * and skip the disconnect.
     */
    public void stopDisconnectTimer()
    {
        if (disconnectTimer != null)
        {
            disconnectStartTime = System.currentTimeMillis();
            disconnectTimer.cancel();
            disconnectTimer.purge();
        }
    }

    /**
     * Clears idle mode and restarts a 300000 ms countdown. If no send has restarted it and a
     * channel is still up when it ends, the session goes idle.
     */
    public synchronized void startIdleDisconnectTimer()
    {
        idle = false;
        stopIdleDisconnectTimer();

        idleStartTime = System.currentTimeMillis();

        idleTimer = new Timer();
        idleTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (System.currentTimeMillis() - idleStartTime >= 300000L &&
                        connectionManager.isConnected())
                {
                    debug("Web.WebAccess", "Entering idle mode");

                    // This send restarts the idle timer and clears idle, so idle is set only
                    // afterwards. The following stop cancels the timer that the send just created.
                    sendData(createTransactionId(), "devtidle", false);

                    idle = true;

                    stopIdleDisconnectTimer();
                    startDelayedDisconnectTimer();
                }
            }
        }, 300000L);
    }

    /**
     * Also cancels any pending idle disconnect.
     */
    public void stopIdleDisconnectTimer()
    {
        if (idleTimer != null)
        {
            idleStartTime = System.currentTimeMillis();

            idleTimer.cancel();
            idleTimer.purge();
        }

        stopDelayedDisconnectTimer();
    }

    /**
     * Closes both channels 2000 ms after idle mode begins. Idle stays true, so onClose does not
     * retry; the next send reconnects through reconnect(idle).
     */
    public synchronized void startDelayedDisconnectTimer()
    {
        stopDelayedDisconnectTimer();

        delayedStartTime = System.currentTimeMillis();

        delayedDisconnectTimer = new Timer();
        delayedDisconnectTimer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                if (System.currentTimeMillis() - delayedStartTime >= 2000L)
                {
                    debug("Web.WebAccess", "Disconnecting after idle");

                    webSocketClient.disconnect();

                    webRtcClient.disconnect();
                }
            }
        }, 2000L);
    }

    /**
     * Resets the start time so a task already running skips the disconnect.
     */
    public void stopDelayedDisconnectTimer()
    {
        if (delayedDisconnectTimer != null)
        {
            delayedStartTime = System.currentTimeMillis();
            delayedDisconnectTimer.cancel();
            delayedDisconnectTimer.purge();
        }
    }

    public void debug(String tag, String message)
    {
        logger.debug(tag, message);
    }

    /**
     * Static, so it changes the server for every instance and for later connects.
     */
    public void setWebAccessServer(String server)
    {
        WebAccessHolder.value = server;
    }

    public boolean isAnyChannelOpen()
    {
        return connectionManager.isConnected();
    }

    /**
     * Closes any open socket first, then decrypts the key material. It accepts only decrypted text
     * exactly 31 characters long and uses characters 4 to 27, 24 in all, as the key code. Returns
     * false for null or other lengths, and the socket stays closed then.
     */
    public boolean loginWithKeyCode(String sto, String refreshToken, String u, ReconnectCallback callback)
    {
        debug("Web.WebAccess", "loginWithKeyCode");

        if (webSocketClient.isConnected())
        {
            debug("Web.WebAccess", "disconnect previously connected websocket");

            webSocketClient.disconnect();
        }

        String data = AesCrypto.decrypt(sto, encryptionKey);

        if (data != null && data.length() == 31)
        {
            // The given value is handed to the heartbeat before connecting;
            // onServerConnectionClosed later uses the client's resume token to reconnect.
            webSocketClient.handleHeartbeat(u);

            String stoCode = data.substring(4, 28);
            // Wraps the caller's callback so a null callback is tolerated on success and on error.
            this.reconnectCallback = new ReconnectCallback() {
                @Override
                public void onSuccess() {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }

                @Override
                public void onError(int code, String description) {
                    if (callback != null) {
                        callback.onError(code, description);
                    }
                }
            };


            // The cookie carries the key code and refresh token but no stored token.
            webSocketClient.connect(WebAccessHolder.value, buildCookie(false, stoCode, refreshToken), myPhoneNumber, getContext());
            return true;
        }
        return false;
    }
    
    public boolean isIdle()
    {
        return idle;
    }

    /**
     * True when any channel is connected, or the socket is open and the token is marked valid. It
     * is also true when the socket is closed but a token is stored and marked valid.
     */
    public boolean isLoggedIn()
    {
        return connectionManager.isConnected() ||
                (isWebSocketOpen() && Preferences.isWebAccessTokenValid(getContext())) ||
                //websocket is closed and there's a [valid] token
                (!isWebSocketOpen() && (!TextUtils.isEmpty(Preferences.getWebAccessToken(getContext())) || !TextUtils.isEmpty(Preferences.getWebAccessAuthToken(getContext()))) && Preferences.isWebAccessTokenValid(getContext()));
    }
}

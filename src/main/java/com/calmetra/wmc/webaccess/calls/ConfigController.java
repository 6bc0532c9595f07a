/*
 * Serves configuration, credential and device-state commands for web access clients, and pushes
 * events when that state changes. Each handler takes a transaction id and a client channel, builds
 * a JSON body, prefixes it with WebCommandUtils.buildPrefix and passes the string to WebAccess for
 * sending. buildConfig assembles one snapshot from IWebAccessConfig, the connection manager and
 * the optional call history. handleGetConfig and sendConfigUpdate both store that snapshot in
 * lastConfig, so later updates carry only the keys that changed. start subscribes to config events
 * and registers for four power and battery broadcasts, stop undoes both, and onReceive and
 * onUpdatedConfig then push events without any client request.
 */
package com.calmetra.wmc.webaccess.calls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.support.v4.util.Pair;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.calmetra.wmc.webaccess.ChannelClient;
import com.calmetra.wmc.webaccess.ConnectionManager;
import com.calmetra.wmc.webaccess.WebAccess;
import com.calmetra.wmc.webaccess.callbacks.RequestCallback;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessConfig;
import com.calmetra.wmc.webaccess.listeners.WebAccessConfigEventsListener;
import com.calmetra.wmc.webaccess.utils.Preferences;
import com.calmetra.wmc.webaccess.utils.WebCommandUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the receiver for power and battery broadcasts and as the config events listener;
 * onReceive and the listener callbacks only fire after start has registered this instance for
 * both.
 */
public class ConfigController extends BroadcastReceiver implements WebAccessConfigEventsListener {

    // api version used to identify the client
    private final static Integer apiVersion = 4;

    /**
     * Monitor for start and stop, so that checking registered and then registering or
     * unregistering happen as one step.
     */
    private final Boolean lock = false;

    // web access engine
    private WebAccess webAccess;

    // network helper manager
    private ConnectionManager networkHelper;

    // config
    private IWebAccessConfig config;

    // if the controller is or not registered
    private boolean registered;

    /**
     * Snapshot last sent to a client, either in full by handleGetConfig or as the new baseline in
     * sendConfigUpdate; while it is null, the next update sends the whole config.
     */
    private JSONObject lastConfig;

    /**
     * ConfigController Constructor
     *
     * @param webAccess       {@link WebAccess}
     * @param networkHelper   {@link ConnectionManager}
     * @param webAccessConfig {@link IWebAccessConfig}
     */
    public ConfigController(WebAccess webAccess, ConnectionManager networkHelper, IWebAccessConfig webAccessConfig) {
        // Only stores the collaborators; nothing is subscribed or registered until start is
        // called.
        this.webAccess = webAccess;
        this.networkHelper = networkHelper;
        this.config = webAccessConfig;
    }

    /**
     * Start this controller
     */
    public void start() {
        synchronized (lock) {
            // The registered flag keeps repeated start calls from subscribing and registering
            // twice; it is read and written only while holding lock.
            if (!registered) {
                config.subscribe(this);
                IntentFilter iF = new IntentFilter();
                iF.addAction(Intent.ACTION_POWER_CONNECTED);
                iF.addAction(Intent.ACTION_POWER_DISCONNECTED);
                iF.addAction(Intent.ACTION_BATTERY_LOW);
                iF.addAction(Intent.ACTION_BATTERY_OKAY);
                // Registering here is what makes onReceive fire for the four actions above; stop
                // must unregister through the same context.
                webAccess.getContext().registerReceiver(this, iF);
                registered = true;
            }
        }
    }

    /**
     * Stop the controller
     */
    public void stop() {
        synchronized (lock) {
            // Unregister only after a successful start, since Android throws
            // IllegalArgumentException when asked to unregister a receiver that is not registered.
            if (registered) {
                config.unsubscribe();
                webAccess.getContext().unregisterReceiver(this);
                registered = false;
            }
        }
    }

    /**
     * Handles the command "getConfig" to obtain the current configuration
     *
     * @param tid     transaction identifier
     * @param client  client to send the response
     * @param history call history
     * @throws JSONException Unable to deserialize JSON
     */
    public void handleGetConfig(final String tid, ChannelClient client, HistoryController history) throws JSONException {
        String response = WebCommandUtils.buildPrefix("d", "res", "getConfig");
        JSONObject obj = new JSONObject();
        obj.put("tid", tid);
        obj.put("status", 200);
        // Sending the full snapshot also replaces lastConfig, so the next configUpdated event is
        // diffed against what this client has just received.
        lastConfig =  buildConfig(history);
        obj.put("config", lastConfig);
        String data = response + obj.toString();
        webAccess.sendData(tid, data, client);
    }

    /**
     * Build the conf necessaries to send on the command "getConfig"
     *
     * @param history Call history information
     * @return the configuration
     * @throws JSONException Unable to deserialize the config
     */
    private JSONObject buildConfig(HistoryController history) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("msisdnCountryCode", config.getDefaultCountryCode());
        // Language and country are joined by a dash, so en and US give en-US; an empty country
        // leaves a trailing dash, as in en-.
        result.put("appLanguageCode", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());
        result.put("timestamp", System.currentTimeMillis());
        result.put("maxFileSize", config.getFileTransferMaxSize());
        result.put("warnFileSize", config.getFileTransferWarningSize());
        result.put("maxChatMessageSize", config.getChatMessageMaxSize());
        result.put("maxGroupChatParticipants", config.getMaxGroupChatSize());
        result.put("maxGroupChatMessageSize", config.getGroupChatMessageMaxSize());
        result.put("smsDefault", config.isDefaultSmsApp());
        result.put("phoneDefault", config.isDefaultPhoneApp());
        result.put("smsWithLinkAvailable", config.isSmsWithDownloadLinkEnabled());
        result.put("bearer", networkHelper.getNetworkType(webAccess.getContext()));
        result.put("username", config.getFTHTTTPUsername());
        result.put("contentServer", config.getFTHTTTPUri());

        TelephonyManager telManager = (TelephonyManager) webAccess.getContext().
                getSystemService(Context.TELEPHONY_SERVICE);
        // Current calls are included only when a history is passed and the telephony service
        // exists; onUpdatedConfig passes null, so its snapshots never carry this key.
        if (history != null && telManager != null) {
            result.put("calls", history.getCurrentCalls());
        }

        // permissions
        JSONArray permissions = new JSONArray();
        if (config.hasContactsPermission()) {
            permissions.put("contacts");
        }
        if (config.hasStoragePermission()) {
            permissions.put("storage");
        }
        if (config.hasPhonePermission()) {
            permissions.put("phone");
        }
        if (config.hasSmsPermission()) {
            permissions.put("sms");
        }
        result.put("permissions", permissions);

        // app version
        result.put("appVersion", config.getApplicationVersion());
        result.put("isRegistered", config.isRegistered());
        result.put("hasFileAuth", config.hasFileAuth());
        result.put("apiVersion", apiVersion);
        result.put("orderType", config.getOrderType());

        // call flags
        StringBuilder callFlags = new StringBuilder();
        callFlags.append(config.supportsGSMVoiceCalls() ? "1" : "0");
        callFlags.append(config.supportsGSMVideoCalls() ? "1" : "0");
        callFlags.append(config.supportsIPVoiceCalls() ? "1" : "0");
        callFlags.append(config.supportsIPVideoCalls() ? "1" : "0");
        callFlags.append(config.supportsPreCall() ? "1" : "0");
        callFlags.append(config.supportsPreCallSMS() ? "1" : "0");
        callFlags.append(config.supportsPostCall() ? "1" : "0");
        callFlags.append(config.supportsPostCallSMS() ? "1" : "0");
        callFlags.append(config.canAcceptGSMCalls() ? "1" : "0");
        callFlags.append(config.canHangUpGSMCalls() ? "1" : "0");
        callFlags.append(config.canAcceptIPCalls() ? "1" : "0");
        callFlags.append(config.canHangUpIPCalls() ? "1" : "0");
        result.put("callFlags", callFlags.toString());

        // chat flags
        StringBuilder chatFlags = new StringBuilder();
        chatFlags.append(config.supportsIM() ? "1" : "0");
        chatFlags.append(config.supportsSMS() ? "1" : "0");
        chatFlags.append(config.supportsGroupChat() ? "1" : "0");
        chatFlags.append(config.supportsLocationIM() ? "1" : "0");
        chatFlags.append(config.supportsLocationSMS() ? "1" : "0");
        chatFlags.append(config.supportsLocationGroupChat() ? "1" : "0");
        chatFlags.append(config.supportsFileTransferIM() ? "1" : "0");
        chatFlags.append(config.supportsFileTransferSMS() ? "1" : "0");
        chatFlags.append(config.supportsFileTransferGroupChat() ? "1" : "0");
        chatFlags.append(config.supportsStickersIM() ? "1" : "0");
        chatFlags.append(config.supportsStickersSMS() ? "1" : "0");
        chatFlags.append(config.supportsStickersGroupChat() ? "1" : "0");
        chatFlags.append(config.imCapAlwaysOn() ? "1" : "0");
        chatFlags.append(config.ftCapAlwaysOn() ? "1" : "0");
        result.put("chatFlags", chatFlags.toString());

        // bot
        result.put("botGwUrl", config.getBotGwUrl());
        result.put("botContentType", config.getBotContentType());
        result.put("botInternalContentType", config.getBotInternalContentType());

        return result;
    }

    /**
     * Send the configUpdated event to the current client
     * if the event is different from the last config.
     */
    public void sendConfigUpdate(HistoryController history) {
        // send the new configuration
        try {
            String response = WebCommandUtils.buildPrefix("d", "evt", "configUpdated");
            JSONObject obj = new JSONObject();
            JSONObject res = new JSONObject();
            // Each key of the fresh snapshot whose value is not equal to the stored value goes
            // into res; keys found only in lastConfig are not reported.
            JSONObject update = buildConfig(history);
            if (lastConfig != null) {
            Iterator<String> itr = update.keys();
                while (itr.hasNext()) {
                    String key = itr.next();
                    Object value = update.get(key);
                    if (!value.equals(lastConfig.opt(key))) {
                        res.put(key, value);
                    }
                }
                // The timestamp is read again on each build, so it usually differs; when it is the
                // only differing key, the event is skipped and lastConfig is left unchanged. If
                // only smsDefault flips from false to true, res holds smsDefault and timestamp and
                // is sent.
                if(res.length() == 1 && res.has("timestamp")){
                    return;
                }
            }else{
                // With no baseline yet, the whole snapshot is sent.
                res = update;
            }
            // The baseline moves only when an event is actually going to be sent.
            lastConfig = update;
            obj.put("config", res);
            String data = response + obj.toString();
            // The event gets a newly created transaction id, because no request started it.
            webAccess.sendData(webAccess.createTransactionId(), data, false);
        } catch (JSONException e) {
            // If buildConfig or the diff throws, nothing is sent and lastConfig keeps its previous
            // value.
            webAccess.debug("Web.ConfigController",
                    "Unable to send updated config event");
        }
    }

    /**
     * Sends response with the current GCM Id
     *
     * @param tid    transaction identifier
     * @param action action
     */
    public void respondPushId(String tid, String action) {
        //request the pushId to GCM
        config.getGcmToken(new IWebAccessConfig.GcmTokenCallback() {
            @Override
            public void onGcmToken(boolean success, String gcmToken) {
                // The response is built only when the token callback runs, so respondPushId may
                // return before anything is sent; action is echoed as the command name in the
                // prefix, and tid ties the reply to the request.
                try {
                    String response = WebCommandUtils.buildPrefix("s", "res", action);
                    JSONObject obj = new JSONObject();
                    obj.put("tid", tid);
                    // Success gives status 200 with the token as pushId; failure gives status 404
                    // and no pushId key.
                    if (success) {
                        obj.put("status", 200);
                        obj.put("pushId", gcmToken);
                    } else {
                        obj.put("status", 404);
                    }
                    String data = response + obj.toString();
                    // Sent with a null callback, so no reply to this response is awaited.
                    webAccess.sendSessionData(tid, data, null);
                } catch (JSONException | NumberFormatException e) {
                    webAccess.debug("Web.ConfigController",
                            "Unable to create response for command: " + action + "; code: "
                                    + e.getMessage());
                }
            }
        });
    }

    // WebAccessConfigEventsListener

    /**
     * Sends a refreshPushId request
     */
    @Override
    public void onUpdatedGcmToken() {
        // Nothing happens unless a web access auth token is stored, so no refreshPushId is sent
        // before a login.
        if (!TextUtils.isEmpty(Preferences.getWebAccessAuthToken(webAccess.getContext()))) {
            // The refresh-needed flag is raised before the token is requested, and it stays raised
            // if config is null or the token fetch fails, so the pending refresh remains recorded.
            Preferences.setWebAccessTokenRefreshNeeded(webAccess.getContext(), true);
            if (config != null) {
                config.getGcmToken(new IWebAccessConfig.GcmTokenCallback() {
                    @Override
                    public void onGcmToken(boolean success, String gcmToken) {
                        if (success) {
                            try {
                                String response = WebCommandUtils.buildPrefix("s", "req", "refreshPushId");
                                JSONObject obj = new JSONObject();
                                String tid = webAccess.createTransactionId();
                                obj.put("tid", tid);
                                obj.put("pushId", gcmToken);
                                String data = response + obj.toString();
                                // The flag is cleared before sending and again on a result, while
                                // onError raises it again; once the reply arrives, the flag shows
                                // whether the server took the new push id.
                                Preferences.setWebAccessTokenRefreshNeeded(webAccess.getContext(), false);
                                webAccess.sendSessionData(tid, data, new RequestCallback() {
                                    @Override
                                    public void onResult(JSONObject message) {
                                        Preferences.setWebAccessTokenRefreshNeeded(webAccess.getContext(), false);
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorReason) {
                                        webAccess.debug("Web.ConfigController",
                                                "Unable to refresh token code: " + errorCode + "; reason: " + errorReason);
                                        Preferences.setWebAccessTokenRefreshNeeded(webAccess.getContext(), true);
                                    }
                                });
                            } catch (JSONException e) {
                                webAccess.debug("Web.ConfigController",
                                        "Unable to create event for command: keepMeLoggedIn; code: " +
                                                e.getMessage());
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends 'connectionChanged' event to client.
     *
     * @param bearer   current bearer
     * @param entering whether the device is entering doze mode
     */
    public void sendConnectionChanged(String bearer, boolean entering) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("bearer", bearer);
            // enteringDoze is added only when true; otherwise the event holds just the bearer.
            if (entering) {
                obj.put("enteringDoze", entering);
            }
            String data = WebCommandUtils.buildPrefix("d", "evt", "connectionChanged")
                    + obj.toString();
            webAccess.sendData(webAccess.createTransactionId(), data, false);
        } catch (JSONException e) {
            webAccess.debug("Web.ConfigController",

                    "Unable to send connection changed: " +
                            bearer + "; code: " + e.getMessage());
        }
    }

    /**
     * Handles the command "dg" to obtain the digest of a credential
     *
     * @param tid       Transaction ID
     * @param arguments Arguments
     * @param channel   The client's {@link ChannelClient}
     */
    public void handleDigestAuth(String tid, JSONObject arguments, ChannelClient channel) throws JSONException {
        String response = WebCommandUtils.buildPrefix("d", "res", "dg");
        JSONObject obj = new JSONObject();
        try {
            obj.put("tid", tid);
            // A single MD5 instance is reused for every stage, because MessageDigest.digest()
            // resets it. The algorithm argument only chooses between plain and session HA1; the
            // hash function is MD5 in both cases.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            String algorithm = arguments.optString("algorithm", "MD5");
            // realm, method, uri and nonce are required; if any is missing, getString throws
            // JSONException and the reply carries status 400.
            String realm = arguments.getString("realm");
            String method = arguments.getString("method");
            String uri = arguments.getString("uri");
            String nonce = arguments.getString("nonce");
            // The check ignores case. For MD5-sess, HA1 is MD5 of the hex of
            // MD5(username:realm:password) joined with nonce and clientNonce; otherwise HA1 is
            // MD5(username:realm:password).
            if (algorithm.equalsIgnoreCase("MD5-sess")) {
                digest.update((config.getFTHTTTPUsername() + ":" + realm + ":" +
                        config.getFTHTTTPPassword()).getBytes());
                digest.update((toHexString(digest.digest()) + ":" + nonce + ":"
                        + arguments.getString("clientNonce")).getBytes());
            } else {
                digest.update((config.getFTHTTTPUsername() + ":" + realm + ":" +
                        config.getFTHTTTPPassword()).getBytes());
            }
            String ha1 = toHexString(digest.digest());
            String qop = arguments.optString("qop", "");
            // With qop auth-int, HA2 covers method, uri and the client-supplied entityBodyMD5; for
            // any other qop, or none, it covers only method:uri.
            if (qop.equalsIgnoreCase("auth-int")) {
                digest.update((method + ':' + uri + ':'
                        + arguments.getString("entityBodyMD5")).getBytes());
            } else {
                digest.update((method + ':' + uri).getBytes());
            }
            String ha2 = toHexString(digest.digest());
            // With qop auth or auth-int, the result is
            // MD5(HA1:nonce:nonceCount:clientNonce:qop:HA2), and nonceCount and clientNonce are
            // then required; otherwise it is MD5(HA1:nonce:HA2).
            if (qop.equalsIgnoreCase("auth") || qop.equalsIgnoreCase("auth-int")) {
                digest.update((ha1 + ":" + nonce + ":"
                        + arguments.getString("nonceCount") + ":"
                        + arguments.getString("clientNonce") +
                        ":" + qop + ":" + ha2).getBytes());
            } else {
                digest.update((ha1 + ":" + nonce + ":" + ha2).getBytes());
            }

            // convert hash to string
            obj.put("result", toHexString(digest.digest()));
            obj.put("status", 200);
            webAccess.sendData(tid,
                    response + obj.toString(), channel, true, true);
        } catch (JSONException e) {
            // tid is already in obj, so the 400 reply still names the transaction; if a put fails
            // here, it propagates as the declared JSONException.
            obj.put("status", 400);
            webAccess.sendData(tid,
                    response + obj.toString(), channel, true, true);
            webAccess.debug("Web.ConfigController",
                    "Unable to create response for transactionId: " + tid
                            + "action: dg"
                            + "; arguments: " + arguments.toString()
                            + "; code: " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            obj.put("status", 400);
            webAccess.sendData(tid,
                    response + obj.toString(), channel, true, true);
            webAccess.debug("Web.ConfigController",
                    "Unable to create response for transactionId: " + tid
                            + "action: dg"
                            + "; arguments: " + arguments.toString()
                            + "; code: " + e.getMessage());
        }
    }

    /**
     * Handles the command "basicAuth" to obtain the credential encoded
     *
     * @param tid                     Transaction ID
     * @param arguments               Arguments
     * @param channel                 The client's {@link ChannelClient}
     */
    public void handleBasicAuth(String tid, JSONObject arguments, ChannelClient channel) {
        String response = WebCommandUtils.buildPrefix("d", "res", "basicAuth");
        JSONObject obj = new JSONObject();
        try {
            obj.put("tid", tid);
            String username = config.getFTHTTTPUsername();
            String password = config.getFTHTTTPPassword();
            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                // NO_WRAP keeps the Base64 on one line; a username u with password p encodes u:p
                // as dTpw.
                String result = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
                obj.put("result", result);
                obj.put("status", 200);
                webAccess.sendData(tid, response + obj.toString(), channel);
            } else {
                // Either value being empty or null gives status 500 with an info text instead of a
                // result; arguments is used only in the log messages.
                obj.put("status", 500);
                obj.put("info", "Username or Password is empty");
                webAccess.sendData(tid, response + obj.toString(), channel);
                webAccess.debug("Web.ConfigController",
                        "Unable to create response for transactionId: " + tid
                                + "action: basicAuth"
                                + "; arguments: " + arguments.toString()
                                + "; code: Username or Password are empty");
            }
        } catch (JSONException e) {
            webAccess.debug("Web.ConfigController",
                    "Unable to create response for transactionId: " + tid
                            + "action: basicAuth"
                            + "; arguments: " + arguments.toString()
                            + "; code: " + e.getMessage());
        }
    }

    /**
     * Convert array of bytes to hexadecimal string
     *
     * @param data array of bytes
     * @return hexadecimal string
     */
    private String toHexString(byte[] data) {
        // Each byte is masked to the range 0 to 255 and written as two lowercase hex digits, with
        // a leading zero below 0x10; bytes 0x0A and -1 give 0aff, so a 16-byte MD5 digest becomes
        // 32 characters.
        String hexValue = "";
        for (byte aData : data) {
            if ((aData & 0xff) < 0x10) {
                hexValue += "0" + Integer.toHexString((aData & 0xFF));
            } else {
                hexValue += Integer.toHexString(aData & 0xFF);
            }
        }
        return hexValue;
    }

    /**
     * Enables SMS with download link and sends the response.
     *
     * @param tid       current transaction
     * @param arguments arguments
     * @param client    client channel
     * @throws JSONException exception
     */
    public void handleEnableSmsWithLink(String tid, JSONObject arguments, ChannelClient client) throws JSONException {
        // The setting is enabled before the reply is built; the reply carries status 200 whenever
        // the JSON is built, and arguments is not read.
        config.enableSmsWithLink();
        JSONObject obj = new JSONObject();
        obj.put("tid", tid);
        obj.put("status", 200);
        String response = WebCommandUtils.buildPrefix("d", "res", "enableSmsWithLink");
        String resp = response + obj.toString();
        webAccess.sendData(webAccess.createTransactionId(), resp, client);
    }

    @Override
    public void onUpdatedConfig() {
        // Config-change callbacks carry no call history, so these diffed snapshots omit calls.
        sendConfigUpdate(null);
    }

    /**
     * Send response for the current battery state.
     * @param tid current transaction
     * @param arguments arguments
     * @param client client channel
     * @throws JSONException exception
     */
    public void handleGetBatteryInfo(String tid, JSONObject arguments, ChannelClient client)
            throws JSONException {
        // Percentage and charging come from getBatteryState, which falls back to 0 and false when
        // no battery intent is available.
        JSONObject obj = new JSONObject();
        obj.put("tid", tid);
        obj.put("status", 200);
        Pair<Boolean, Integer> batteryState = getBatteryState();
        obj.put("percentage", batteryState.second);
        obj.put("charging", batteryState.first);
        String response = WebCommandUtils.buildPrefix("d", "res", "getBatteryInfo");
        String resp = response + obj.toString();
        webAccess.sendData(webAccess.createTransactionId(), resp, client);
    }

    // Reads the sticky battery intent to get the charging state and the percentage
    private Pair<Boolean,Integer> getBatteryState() {
        // With a null receiver, registerReceiver registers nothing and just returns the last
        // sticky ACTION_BATTERY_CHANGED intent, or null if there is none.
        Intent batteryIntent = webAccess.getContext().registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (batteryIntent != null) {
            // A missing extra reads as -1.
            int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging, so a plugged-in device at 100 percent reports
            // charging true.
            boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL);
            // The multiply comes before the integer division so fractions are not lost: level 45
            // of scale 100 gives 45, and level 1 of scale 3 gives 100/3 = 33.
            return new Pair<>(isCharging, level * 100 / scale);
        }
        return new Pair<>(false, 0);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the four registered actions produce a batteryInfo event; any other action falls
        // through the switch and is ignored.
        switch (intent.getAction()) {
            case Intent.ACTION_POWER_CONNECTED:
            case Intent.ACTION_POWER_DISCONNECTED:
            case Intent.ACTION_BATTERY_OKAY:
            case Intent.ACTION_BATTERY_LOW:
                // Percentage always comes from the sticky intent, while for power connected and
                // disconnected the charging value follows the action itself; low and okay events
                // use the sticky status instead.
                Pair<Boolean, Integer> batteryState = getBatteryState();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("tid", webAccess.createTransactionId());
                    obj.put("percentage", batteryState.second);
                    if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
                        obj.put("charging", true);
                    } else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
                        obj.put("charging", false);
                    } else {
                        obj.put("charging", batteryState.first);
                    }
                    String data = WebCommandUtils.buildPrefix("d", "evt", "batteryInfo")
                            + obj.toString();
                    // The event is sent with a fresh transaction id and is not addressed to any
                    // particular requesting client.
                    webAccess.sendData(webAccess.createTransactionId(), data, false);
                } catch (JSONException e) {
                    webAccess.debug("Web.ConfigController",
                            "Unable to send battery event charging:" + batteryState.first +
                            "; percentage: " + batteryState.second + "; code: " + e.getMessage());
                }
                break;
        }
    }
}

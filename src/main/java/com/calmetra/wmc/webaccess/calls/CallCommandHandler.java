/*
 * Turns call commands from a web client into calls on the IWebAccessCalls API, reports each result
 * back to that client, and pushes call events from the API to the web side. Each command handler
 * reads its JSON arguments and starts a response holding the transaction id under tid. When the
 * API answers, the handler adds status, plus info on failure, and sends the command's prefix
 * followed by the JSON through WebAccess.sendData to the same client. Events received as a
 * WebAccessCallsEventsListener are sent with a fresh transaction id and no target client. They
 * arrive only after subscribe has registered this object with the calls API, which unsubscribe
 * undoes.
 */
package com.calmetra.wmc.webaccess.calls;

import android.text.TextUtils;

import com.calmetra.wmc.webaccess.ChannelClient;
import com.calmetra.wmc.webaccess.WebAccess;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessCalls;
import com.calmetra.wmc.webaccess.listeners.WebAccessCallsEventsListener;
import com.calmetra.wmc.webaccess.objects.WebEntry;
import com.calmetra.wmc.webaccess.objects.WebUri;
import com.calmetra.wmc.webaccess.utils.WebCommandUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the commands for the call module
 *
 */
public class CallCommandHandler implements WebAccessCallsEventsListener {
    private static final String LOG_TAG = "Web.ChatController";

    private WebAccess webAccess;
    private IWebAccessCalls callsApi;

    /**
     * Tracks registration so that repeated subscribe or unsubscribe calls reach the calls API only
     * once.
     */
    private boolean subscribed;

    private final Boolean lock = false;

    public CallCommandHandler(WebAccess webAccess, IWebAccessCalls callsApi) {
        this.webAccess = webAccess;
        this.callsApi = callsApi;
    }

    public void subscribe() {
        // The check and the API call happen together under the lock, so two threads subscribing at
        // the same time register only once.
        synchronized (lock) {
            if (!subscribed) {
                callsApi.subscribe(this);
                subscribed = true;
            }
        }
    }

    public void unsubscribe() {
        synchronized (lock) {
            if (subscribed) {
                callsApi.unsubscribe();
                subscribed = false;
            }
        }
    }

    /**
     * A missing peer makes getString throw JSONException to the caller before anything is sent;
     * the other fields fall back to null, to an empty string for tech, or to 0 for fileSize.
     */
    public void prepareCall(final String transactionId, final JSONObject arguments, final ChannelClient client) throws JSONException {
        final String peer = arguments.getString("peer");
        final String tech = arguments.optString("tech");
        final String mimeType = arguments.optString("mimeType", null);
        final String fileUrl = arguments.optString("fileUrl", null);
        final String fileName = arguments.optString("fileName", null);
        final String fileId = arguments.optString("id", null);
        final long fileSize = arguments.optLong("fileSize", 0);
        final String validity = arguments.optString("until", null);

        // The reply is this prefix followed by the JSON, e.g. one that holds tid t1, id c9 and
        // status 200 after a successful result.
        final String preparedCallCommand = WebCommandUtils.buildPrefix("d", "res", "prepareCall");
        final JSONObject response = new JSONObject();
        response.put("tid", transactionId);

        WebEntry entry = new WebEntry.Builder().setUri(new WebUri.Builder().setPeer(peer).build()).setTech(tech).setMimeType(mimeType).setFileUrl(fileUrl).setFileName(fileName).setFileSize(fileSize).setValidity(validity).build();
        // The reply is sent from the callback, so it may go out after this method has returned;
        // the response object is filled by whichever of the two callbacks runs.
        callsApi.sendCallComposerImage(fileId, entry, new IWebAccessCalls.StartCallCallback() {
            @Override
            public void onCallResult(String callId) {
                try {
                    response.put("id", callId);
                    response.put("status", 200);
                    webAccess.sendData(transactionId, preparedCallCommand + response.toString(), client);
                } catch (JSONException e) {
                    // A JSON failure here is only logged, so the client gets no reply for this
                    // transaction.
                    webAccess.debug(LOG_TAG, "Unable to create response object transaction id: " + transactionId + "; arguments: " + arguments.toString() + "; message: " + e.getMessage());
                }
            }

            @Override
            public void onFailed(int statusCode, String info) {
                try {
                    // On failure the API's status code and info text are sent, and no id is
                    // included.
                    response.put("status", statusCode);
                    response.put("info", info);
                    webAccess.sendData(transactionId, preparedCallCommand + response.toString(), client);
                } catch (JSONException e) {
                    webAccess.debug(LOG_TAG, "Unable to create response object transaction id: " + transactionId + "; arguments: " + arguments.toString() + "; message: " + e.getMessage());
                }
            }
        });

    }

    /**
     * Same flow as prepareCall, but the entry also carries call type, importance, subject text and
     * location; -1 stands for a missing latitude or longitude, and a missing important flag reads
     * as false.
     */
    public void startCallWithComposer(final String transactionId, final JSONObject arguments, final ChannelClient client) throws JSONException {
        String peer = arguments.getString("peer");
        String tech = arguments.optString("tech");
        double latitude = arguments.optDouble("latitude", -1);
        double longitude = arguments.optDouble("longitude", -1);
        final String mimeType = arguments.optString("mimeType", null);
        final String fileUrl = arguments.optString("fileUrl", null);
        final String fileName = arguments.optString("fileName", null);
        final long fileSize = arguments.optLong("fileSize", 0);
        final String validity = arguments.optString("until", null);
        boolean isImportant = arguments.optBoolean("important");
        String subject = arguments.optString("text", null);
        final String fileId = arguments.optString("id", null);
        final String callType = arguments.optString("callType", null);

        final String startCallWithComposer = WebCommandUtils.buildPrefix("d", "res", "startCallWithComposer");
        final JSONObject response = new JSONObject();
        response.put("tid", transactionId);

        WebEntry entry = new WebEntry.Builder().setUri(new WebUri.Builder().setPeer(peer).build()).setCallType(callType).setTech(tech).setImportant(isImportant).setSubject(subject).setLatitude(latitude).setLongitude(longitude).setMimeType(mimeType).setFileUrl(fileUrl)
                .setFileName(fileName).setFileSize(fileSize).setValidity(validity).build();

        // Replies from the callback in the same way as prepareCall, under the
        // startCallWithComposer prefix.
        callsApi.startCallWithComposer(fileId, entry, new IWebAccessCalls.StartCallCallback() {
            @Override
            public void onCallResult(String callId) {
                try {
                    response.put("id", callId);
                    response.put("status", 200);
                    webAccess.sendData(transactionId, startCallWithComposer + response.toString(), client);
                } catch (JSONException e) {
                    webAccess.debug(LOG_TAG, "Unable to create response object transaction id: " + transactionId + "; arguments: " + arguments.toString() + "; message: " + e.getMessage());
                }
            }

            @Override
            public void onFailed(int statusCode, String info) {
                try {
                    response.put("status", statusCode);
                    response.put("info", info);
                    webAccess.sendData(transactionId, startCallWithComposer + response.toString(), client);
                } catch (JSONException e) {
                    webAccess.debug(LOG_TAG, "Unable to create response object transaction id: " + transactionId + "; arguments: " + arguments.toString() + "; message: " + e.getMessage());
                }
            }
        });
    }

    public void hangUpCall(final String transactionId, final JSONObject arguments, final ChannelClient client) throws JSONException {
        final String hangUpCommand = WebCommandUtils.buildPrefix("d", "res", "hangUp");
        final JSONObject response = new JSONObject();
        response.put("tid", transactionId);

        // A missing peer is passed on as an empty string rather than causing an error.
        String peer = arguments.optString("peer", "");

        callsApi.hangUpCall(peer, new IWebAccessCalls.SimpleCallsCallback() {
            @Override
            public void onResult(boolean success, int statusCode, String info) {
                try {
                    response.put("status", statusCode);
                    // info is added only on failure, e.g. onResult(false, 404, "gone") sends tid,
                    // status 404 and info gone, while a success sends only tid and status.
                    if (!success) {
                        response.put("info", info);
                    }
                    webAccess.sendData(transactionId, hangUpCommand + response.toString(), client);
                } catch (JSONException e) {
                    webAccess.debug(LOG_TAG, "Unable to create response object transaction id: " + transactionId + "; arguments: " + arguments.toString() + "; message: " + e.getMessage());
                }
            }
        });
    }

    public void acceptCall(final String transactionId, final JSONObject arguments, final ChannelClient client) throws JSONException {
        final String acceptCall = WebCommandUtils.buildPrefix("d", "res", "acceptCall");
        final JSONObject response = new JSONObject();
        response.put("tid", transactionId);

        // Uses the same empty-string default for peer and the same reply shape as hangUpCall.
        String peer = arguments.optString("peer", "");

        callsApi.acceptCall(peer, new IWebAccessCalls.SimpleCallsCallback() {
            @Override
            public void onResult(boolean success, int statusCode, String info) {
                try {
                    response.put("status", statusCode);
                    if (!success) {
                        response.put("info", info);
                    }
                    webAccess.sendData(transactionId, acceptCall + response.toString(), client);
                } catch (JSONException e) {
                    webAccess.debug(LOG_TAG, "Unable to create response object transaction id: " + transactionId + "; arguments: " + arguments.toString() + "; message: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onUpdatedCallOptions(String peer) {
        //We always send updated call options
        sendCallOptions(peer);
    }

    @Override
    public void onIncomingVideoShare(int id, String peer, String sdp) {
        try {
            // Events carry no tid field and go to WebAccess without a client, under a new id from
            // createTransactionId.
            final JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("peer", peer);
            // sdp is left out when it is null or empty.
            if (!TextUtils.isEmpty(sdp)) {
                data.put("sdp", sdp);
            }
            String incomingVideoShare = WebCommandUtils.buildPrefix("d", "evt", "incomingVideoShare") + data.toString();
            webAccess.sendData(webAccess.createTransactionId(), incomingVideoShare);
        } catch (JSONException e) {
            webAccess.debug(LOG_TAG, "Unable to send incoming video share; code: " + e.getMessage());
        }
    }

    @Override
    public void onVideoShareStateChanged(int id, String peer, String state, String sdp, boolean isLocal) {
        try {
            final JSONObject data = new JSONObject();
            data.put("id", id);
            data.put("peer", peer);
            data.put("state", state);
            // The isLocal flag is sent under the key incoming.
            data.put("incoming", isLocal);
            if (!TextUtils.isEmpty(sdp)) {
                data.put("sdp", sdp);
            }
            String incomingVideoShare = WebCommandUtils.buildPrefix("d", "evt", "videoShareStateChanged") + data.toString();
            webAccess.sendData(webAccess.createTransactionId(), incomingVideoShare);
        } catch (JSONException e) {
            webAccess.debug(LOG_TAG, "Unable to send incoming video share; code: " + e.getMessage());
        }
    }

    /**
     * Builds the callOptions event: peer is included only when non-empty, while canVideoShare is
     * asked of the API even for an empty or null peer.
     */
    private void sendCallOptions(String peer) {
        try {
            final JSONObject data = new JSONObject();
            if (!TextUtils.isEmpty(peer)) {
                data.put("peer", peer);
            }
            data.put("canVideoShare", callsApi.canVideoShare(peer));
            String updatedCallOptions = WebCommandUtils.buildPrefix("d", "evt", "callOptions") + data.toString();
            webAccess.sendData(webAccess.createTransactionId(), updatedCallOptions);
        } catch (JSONException e) {
            webAccess.debug(LOG_TAG, "Unable to send updated call options; code: " + e.getMessage());
        }
    }

    public void startVideoShare(final String transactionId, final JSONObject arguments, final ChannelClient client) throws JSONException {
        // Both peer and sdp are required; if either is missing, an exception is thrown before any
        // reply is sent.
        String peer = arguments.getString("peer");
        String sdp = arguments.getString("sdp");

        final String startVideoShare = WebCommandUtils.buildPrefix("d", "res", "startVideoShare");
        final JSONObject response = new JSONObject();
        response.put("tid", transactionId);

        // Capability is checked first; if the peer cannot video share, an immediate 400 reply with
        // a fixed info text is sent and the API is not called.
        if (callsApi.canVideoShare(peer)) {
            callsApi.startVideoShare(peer, sdp, new IWebAccessCalls.SimpleCallsCallback() {
                @Override
                public void onResult(boolean success, int statusCode, String info) {
                    try {
                        response.put("status", statusCode);
                        if (!success) {
                            response.put("info", info);
                        }
                        webAccess.sendData(transactionId, startVideoShare + response.toString(), client);
                    } catch (JSONException e) {
                        webAccess.debug(LOG_TAG, "Unable to create response object transaction id: " + transactionId + "; arguments: " + arguments.toString() + "; message: " + e.getMessage());
                    }

                }
            });
        } else {
            response.put("status", 400);
            response.put("info", "Not video share capable");
            webAccess.sendData(transactionId, startVideoShare + response.toString(), client);
        }
    }

    public void acceptVideoShare(final String transactionId, final JSONObject arguments, final ChannelClient client) throws JSONException {
        // id is required; a missing sdp is passed on as an empty string.
        int id = arguments.getInt("id");
        String sdp = arguments.optString("sdp");

        final String acceptVideoShare = WebCommandUtils.buildPrefix("d", "res", "acceptVideoShare");
        final JSONObject response = new JSONObject();
        response.put("tid", transactionId);

        callsApi.acceptVideoShare(id, sdp, new IWebAccessCalls.SimpleCallsCallback() {
            @Override
            public void onResult(boolean success, int statusCode, String info) {
                try {
                    response.put("status", statusCode);
                    if (!success) {
                        response.put("info", info);
                    }
                    webAccess.sendData(transactionId, acceptVideoShare + response.toString(), client);
                } catch (JSONException e) {
                    webAccess.debug(LOG_TAG, "Unable to create response object transaction id: " + transactionId + "; arguments: " + arguments.toString() + "; message: " + e.getMessage());
                }

            }
        });
    }

    public void rejectVideoShare(final String transactionId, final JSONObject arguments, final ChannelClient client) throws JSONException {
        int id = arguments.getInt("id");

        final String rejectVideoShare = WebCommandUtils.buildPrefix("d", "res", "rejectVideoShare");
        final JSONObject response = new JSONObject();
        response.put("tid", transactionId);

        // The reply does not wait on the API: status 200 is sent as soon as rejectVideoShare
        // returns without an exception.
        callsApi.rejectVideoShare(id);
        response.put("status", 200);
        webAccess.sendData(transactionId, rejectVideoShare + response.toString(), client);
    }

    public void terminateVideoShare(final String transactionId, final JSONObject arguments, final ChannelClient client) throws JSONException {
        int id = arguments.getInt("id");

        final String terminateVideoShare = WebCommandUtils.buildPrefix("d", "res", "terminateVideoShare");
        final JSONObject response = new JSONObject();
        response.put("tid", transactionId);

        // As with rejectVideoShare, status 200 is sent right after the call returns.
        callsApi.terminateVideoShare(id);
        response.put("status", 200);
        webAccess.sendData(transactionId, terminateVideoShare + response.toString(), client);
    }
}

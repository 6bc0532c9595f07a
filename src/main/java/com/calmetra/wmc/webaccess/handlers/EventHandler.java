/*
 * Dispatches event commands from the web channel by name to the web access object, the connection
 * manager, stored preferences and the chat controller. handleEvent parses the command name and
 * arguments through WebCommandUtils and returns at once when the name is empty. It then runs one
 * switch case and, unless that case cleared the flag, restarts the idle disconnect timer. A
 * JSONException or NumberFormatException skips the restart and is only logged through
 * webAccess.debug.
 */
package com.calmetra.wmc.webaccess.handlers;

import android.text.TextUtils;

import com.calmetra.wmc.webaccess.ChannelClient;
import com.calmetra.wmc.webaccess.ConnectionManager;
import com.calmetra.wmc.webaccess.WebAccess;
import com.calmetra.wmc.webaccess.calls.ChatController;
import com.calmetra.wmc.webaccess.utils.Preferences;
import com.calmetra.wmc.webaccess.utils.WebCommandUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;

/**
 * Class responsible for handling events
 */
public class EventHandler {

    private ChatController chat;

    public EventHandler(ChatController chat) {
        this.chat = chat;
    }

    /**
     * Handles received event
     *
     * @param completeCommand Command received in web socket message
     * @param webSocketClient WebSocketClient that handled message
     * @param webAccess       WEB instance
     * @param connectionMgr   Connection manager instance
     */
    public void handleEvent(String completeCommand, ChannelClient webSocketClient,
                            WebAccess webAccess, ConnectionManager connectionMgr) {
        // Cleared for sigChannelClosed, authFailed, unknown events and pageFocusChanged without
        // focus; every other handled event restarts the idle timer.
        boolean resetDisconnectTimer = true;
        String commandName = WebCommandUtils.getCommandName(completeCommand);
        JSONObject commandArgs = WebCommandUtils.getCommandArguments(completeCommand, webAccess);
        if (TextUtils.isEmpty(commandName)) {
            return;
        }

        try {
            switch (commandName) {
                // With null arguments the protocol check is skipped, so the channel still counts
                // as created and reconnection is enabled.
                case "sigChannelCreated":
                    // A missing protocol fails the event
                    if (commandArgs != null) {
                        commandArgs.getString("protocol");
                    }

                    webAccess.shouldReconnect(true);
                    webAccess.stopDisconnectTimer();
                    break;
                // Reconnection is turned off before the connection manager is told, and the
                // regular disconnect timer is started while the idle timer is not restarted.
                case "sigChannelClosed":
                    webAccess.shouldReconnect(false);
                    connectionMgr.onServerChannelClosed(false);

                    webAccess.startDisconnectTimer();
                    resetDisconnectTimer = false;
                    break;
                case "webrtcCandidate":
                    // All three candidate fields are required; if any is missing, the exception
                    // skips the candidate and the idle timer restart.
                    if (commandArgs != null) {
                        String sdpMid = commandArgs.getString("sdpMid");
                        int sdpMLineIndex = commandArgs.getInt("sdpMLineIndex");
                        String candidate = commandArgs.getString("candidate");

                        IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, candidate);
                        webAccess.iceCandidateReceived(iceCandidate);
                    }
                    break;
                // Nothing to do beyond the idle timer restart after the switch.
                case "authOk":
                    break;
                case "authFailed":
                    // Auth failed, clear device tokens
                    if (!TextUtils.isEmpty(Preferences.getWebAccessToken(webAccess.getContext()))
                            || !TextUtils.isEmpty(Preferences.getWebAccessAuthToken(webAccess.getContext()))) {
                        // Both tokens are overwritten with "" and the valid flag set false, and
                        // only when at least one of them is non-empty.
                        Preferences.setWebAccessToken(webAccess.getContext(), "");
                        Preferences.setWebAccessAuthToken(webAccess.getContext(), "");
                        Preferences.setWebAccessTokenValid(webAccess.getContext(), false);
                    }
                    // The idle timer is stopped and the flag cleared so the restart after the
                    // switch does not undo the stop for a client that is being disconnected.
                    webAccess.stopIdleDisconnectTimer();
                    webAccess.disconnectWebSocketClient();
                    resetDisconnectTimer = false;
                    break;
                case "logout":
                    webAccess.logout(false);
                    break;
                case "isTyping":
                    chat.sendIsTyping(commandArgs);
                    break;
                case "activeChat":
                    chat.setActiveChat(commandArgs);
                    break;
                case "contentAck": {
                    String tid = commandArgs.getString("tid");
                    Integer status = commandArgs.has("status") ? commandArgs.getInt("status") : 0;
                    // A missing status counts as 0, so only an explicit 200 or 403 ends the
                    // transfer; any other value records acknowledgements and then tries to send
                    // the next packet.
                    if (status == 200 || status == 403) {
                        //All content was sent
                        webAccess.removeFileContentTransaction(tid);
                    } else {
                        // Packet numbers arrive 1-based and are stored 0-based: "packet": 3
                        // becomes index 2, and "packets": [1, 2, 5] becomes [0, 1, 4]; the next
                        // packet is still attempted when neither key is present.
                        if (commandArgs.has("packet")) {
                            //One acknowledge at a time
                            webAccess.packetAcknowledged(tid, Integer.valueOf(commandArgs.getInt("packet")) - 1);
                        } else if (commandArgs.has("packets")) {
                            //Multiple acknowledges at a time
                            JSONArray packets = commandArgs.getJSONArray("packets");
                            List<Integer> packetIndices = new ArrayList<>();
                            for (int i = 0; i < packets.length(); i++) {
                                //Client starts packets at 1
                                packetIndices.add(packets.getInt(i) - 1);
                            }
                            webAccess.packetsAcknowledged(tid, packetIndices);
                        }

                        //Send data if there's any accepted transfer ready to continuate
                        webAccess.sendNextFileDataPacket(tid, webSocketClient);
                    }
                    break;
                }
                case "loggedIn": {
                    // onLogin runs only with a non-empty user agent and passes false here, whereas
                    // keepMeLoggedIn passes true; optString gives "" for a missing key, so an
                    // absent session token is not stored.
                    String userAgent = commandArgs.optString("browserUserAgent", "");
                    if (!TextUtils.isEmpty(userAgent)) {
                        connectionMgr.onLogin(userAgent, false);
                    }
                    String sessionToken = commandArgs.optString("sessionToken");
                    if (!TextUtils.isEmpty(sessionToken)) {
                        Preferences.setWebAccessToken(webAccess.getContext(), sessionToken);
                    }
                    break;
                }
                case "pageFocusChanged": {
                    // A missing focus value reads as false, so it counts as losing focus and skips
                    // the idle timer restart.
                    boolean focus = commandArgs.optBoolean("focus", false);
                    webAccess.setWebHasFocus(focus);
                    chat.setFocused(focus);
                    // Idle timer only restarts when the page gained focus
                    resetDisconnectTimer = focus;
                    break;
                }
                default:
                    resetDisconnectTimer = false;
                    break;
            }

            if (resetDisconnectTimer) {
                webAccess.startIdleDisconnectTimer();
            }
        } catch (JSONException | NumberFormatException e) {
            webAccess.debug("Web.EventHandler", "Unable to handle event from command: " + completeCommand
                    + "; code: " + e.getMessage());
        }
    }
}

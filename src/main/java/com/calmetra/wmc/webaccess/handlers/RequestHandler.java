/*
 * Dispatches request commands from the web channel to the controller that answers them, passing
 * the request's tid, its arguments and the client it came from. handleRequest parses the command
 * name and arguments through WebCommandUtils, ignores the message when either is missing, and
 * reads the "tid" before any dispatch. A few requests are handled in place: webrtcOffer goes to
 * webAccess, while getConfig and keepMeLoggedIn also update connection state, focus or stored
 * tokens. Every recognised request that completes without a JSONException or NumberFormatException
 * restarts the idle disconnect timer, and those exceptions are only logged.
 */
package com.calmetra.wmc.webaccess.handlers;

import android.text.TextUtils;

import com.calmetra.wmc.webaccess.ChannelClient;
import com.calmetra.wmc.webaccess.ConnectionManager;
import com.calmetra.wmc.webaccess.WebAccess;
import com.calmetra.wmc.webaccess.calls.CallCommandHandler;
import com.calmetra.wmc.webaccess.calls.ChatController;
import com.calmetra.wmc.webaccess.calls.ConfigController;
import com.calmetra.wmc.webaccess.calls.ContactsController;
import com.calmetra.wmc.webaccess.calls.HistoryController;
import com.calmetra.wmc.webaccess.calls.PluginsController;
import com.calmetra.wmc.webaccess.calls.StickersController;
import com.calmetra.wmc.webaccess.utils.Preferences;
import com.calmetra.wmc.webaccess.utils.WebCommandUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for handling requests
 */
public class RequestHandler {

    /**
     * Controllers the switch forwards to, one per command group, each supplied by the constructor.
     */
    private ContactsController contactsController;
    private HistoryController conversationsController;
    private ChatController chat;
    private CallCommandHandler callController;
    private ConfigController settingsController;
    private StickersController stickersController;
    private PluginsController pluginsController;

    /**
     * The parameter order differs from the field order: the history controller comes first, and
     * the config controller is stored as settingsController.
     */
    public RequestHandler(HistoryController conversationsController,
                          ContactsController contactsController, ChatController chat,
                          StickersController stickersController, ConfigController configController,
                          CallCommandHandler callController, PluginsController pluginsController) {
        this.contactsController = contactsController;
        this.conversationsController = conversationsController;
        this.chat = chat;
        this.stickersController = stickersController;
        this.settingsController = configController;
        this.callController = callController;
        this.pluginsController = pluginsController;
    }

    /**
     * Handles received request
     *
     * @param completeCommand Command received in web socket message
     * @param webSocketClient WebSocketClient that handled message
     * @param webAccess       WEB instance
     * @param connectionMgr   Connection manager instance
     */
    public void handleRequest(String completeCommand, ChannelClient webSocketClient,
                              WebAccess webAccess, ConnectionManager connectionMgr) {
        // Stays true for every named case; only the default clears it, so unknown commands never
        // restart the idle timer.
        boolean resetDisconnectTimer = true;
        String commandName = WebCommandUtils.getCommandName(completeCommand);
        JSONObject commandArgs = WebCommandUtils.getCommandArguments(completeCommand, webAccess);
        // Unlike events, requests need arguments, because each reply is keyed by the tid taken
        // from them.
        if (TextUtils.isEmpty(commandName) || commandArgs == null) {
            return;
        }

        try {
            // Read before the switch, so a request without "tid" throws and is logged without
            // reaching any controller, even for commands that use no other argument.
            String tid = commandArgs.getString("tid");
            switch (commandName) {
                //History controller commands
                case "getConversations":
                    // History, contacts, chat and call cases each hand the tid, the full argument
                    // object and the requesting client to one controller method; a JSONException
                    // or NumberFormatException escaping that method is caught below.
                    conversationsController.getConversations(tid, commandArgs, webSocketClient);
                    break;
                case "getConversation":
                    conversationsController.getConversation(tid, commandArgs, webSocketClient);
                    break;
                case "getHistory":
                    conversationsController.getHistory(tid, commandArgs, webSocketClient);
                    break;
                case "updateConversations":
                    conversationsController.updateConversations(tid, commandArgs, webSocketClient);
                    break;
                case "updateHistory":
                    conversationsController.updateHistory(tid, commandArgs, webSocketClient);
                    break;
                case "messageDisplayed":
                    conversationsController.messageDisplayed(tid, commandArgs, webSocketClient);
                    break;
                case "allMessagesDisplayed":
                    conversationsController.allMessagesDisplayed(tid, commandArgs, webSocketClient);
                    break;
                case "searchConversations":
                    conversationsController.searchConversations(tid, commandArgs, webSocketClient);
                    break;
                case "deleteMessages":
                    conversationsController.deleteMessages(tid, commandArgs, webSocketClient);
                    break;
                case "getDeliveryStatus":
                    conversationsController.getDeliveryStatus(tid, commandArgs, webSocketClient);
                    break;
                //Contacts controller commands
                case "getContacts":
                    contactsController.getContacts(tid, commandArgs, webSocketClient);
                    break;
                case "getAvatar":
                    contactsController.getContactAvatar(tid, commandArgs, webSocketClient);
                    break;
                case "getBlockedNumbers":
                    contactsController.getBlockedNumbers(tid, commandArgs, webSocketClient);
                    break;
                case "blockNumbers":
                    contactsController.blockNumbers(tid, commandArgs, webSocketClient);
                    break;
                case "unblockNumbers":
                    contactsController.unblockNumbers(tid, commandArgs, webSocketClient);
                    break;
                case "getMostContacted":
                    contactsController.getMostContacted(tid, commandArgs, webSocketClient);
                    break;
                //Chat controller commands
                case "getCapabilities":
                    chat.getCapabilities(tid, commandArgs, webSocketClient);
                    break;
                case "sendMessage":
                    chat.sendMessage(tid, commandArgs, webSocketClient);
                    break;
                case "createGroupChat":
                    chat.createGroupChat(tid, commandArgs, webSocketClient);
                    break;
                case "leaveGroupChat":
                    chat.leaveGroupChat(tid, commandArgs, webSocketClient);
                    break;
                case "addParticipants":
                    chat.addParticipants(tid, commandArgs, webSocketClient);
                    break;
                case "getFileTransferContent":
                    chat.getFileTransferContent(tid, commandArgs, webSocketClient);
                    break;
                case "acceptFileTransfer":
                    chat.acceptFileTransfer(tid, commandArgs, webSocketClient);
                    break;
                case "resumeFileTransfer":
                    chat.resumeFileTransfer(tid, commandArgs, webSocketClient);
                    break;
                case "cancelFileTransfer":
                    chat.cancelFileTransfer(tid, commandArgs, webSocketClient);
                    break;
                case "forward":
                    chat.forward(tid, commandArgs, webSocketClient);
                    break;
                case "getMutedGroups":
                    chat.getMutedGroups(tid, commandArgs, webSocketClient);
                    break;
                case "muteGroup":
                    chat.muteGroup(tid, commandArgs, webSocketClient);
                    break;
                case "unmuteGroup":
                    chat.unmuteGroup(tid, commandArgs, webSocketClient);
                    break;
                //Calls controller commands
                case "hangUp":
                    callController.hangUpCall(tid, commandArgs, webSocketClient);
                    break;
                case "acceptCall":
                    callController.acceptCall(tid, commandArgs, webSocketClient);
                    break;
                case "startCallWithComposer":
                    callController.startCallWithComposer(tid, commandArgs, webSocketClient);
                    break;
                case "prepareCall":
                    callController.prepareCall(tid, commandArgs, webSocketClient);
                    break;
                case "webrtcOffer":
                    // The offer goes to webAccess rather than the call controller, with only the
                    // tid and the offer text; a missing "offer" throws before anything is passed
                    // on.
                    String offer = commandArgs.getString("offer");
                    webAccess.webRtcOfferReceived(tid, offer);
                    break;
                case "startVideoShare":
                    callController.startVideoShare(tid, commandArgs, webSocketClient);
                    break;
                case "acceptVideoShare":
                    callController.acceptVideoShare(tid, commandArgs, webSocketClient);
                    break;
                case "rejectVideoShare":
                    callController.rejectVideoShare(tid, commandArgs, webSocketClient);
                    break;
                case "terminateVideoShare":
                    callController.terminateVideoShare(tid, commandArgs, webSocketClient);
                    break;
                // Only the tid and client are used, so the library list does not depend on the
                // arguments.
                case "getAvailableStickersLibraries":
                    stickersController.sendStickersLibraries(tid, webSocketClient);
                    break;
                // The stickers controller reads "id" and the optional "type" from the arguments
                // itself.
                case "getStickersLibrary":
                    stickersController.sendStickersLibrary(tid, commandArgs, webSocketClient);
                    break;
                case "getConfig":
                    // The channel is marked open with the connection manager before the config
                    // reply is built and before the active chat and focus are applied.
                    connectionMgr.onServerChannelOpened();
                    settingsController.handleGetConfig(tid, webSocketClient, conversationsController);
                    // A missing active chat becomes "" and a missing focus becomes false; focus is
                    // set on both webAccess and the chat controller, as the pageFocusChanged event
                    // does.
                    webAccess.setCurrentActiveChatWeb(commandArgs.optString("activeChat", ""));
                    boolean focus = commandArgs.optBoolean("focus", false);
                    webAccess.setWebHasFocus(focus);
                    chat.setFocused(focus);
                    break;
                case "keepMeLoggedIn":
                    // Token received, store it
                    String authToken = commandArgs.getString("authToken");
                    Preferences.setWebAccessAuthToken(webAccess.getContext(), authToken);
                    // respondPushId gets the command name rather than the client, so this reply
                    // takes the same path as getPushId.
                    settingsController.respondPushId(tid, commandName);
                    // Login is reported with true here, while the loggedIn event reports false; an
                    // empty user agent skips the report.
                    String userAgent = commandArgs.optString("browserUserAgent", "");
                    if (!TextUtils.isEmpty(userAgent)) {
                        connectionMgr.onLogin(userAgent, true);
                    }
                    break;
                case "getPushId":
                    settingsController.respondPushId(tid, commandName);
                    break;
                // dg and basicAuth both go to authentication handlers on the config controller
                // with the full arguments.
                case "dg":
                    settingsController.handleDigestAuth(tid, commandArgs, webSocketClient);
                    break;
                case "basicAuth":
                    settingsController.handleBasicAuth(tid, commandArgs, webSocketClient);
                    break;
                case "enableSmsWithLink":
                    settingsController.handleEnableSmsWithLink(tid, commandArgs, webSocketClient);
                    break;
                case "getBatteryInfo":
                    settingsController.handleGetBatteryInfo(tid, commandArgs, webSocketClient);
                    break;
                // The plugin list uses only the tid and client, while getPluginInfo needs an "id"
                // in the arguments.
                case "getPlugins":
                    pluginsController.sendPluginsList(tid, webSocketClient);
                    break;
                case "getPluginInfo":
                    pluginsController.sendPluginInfo(tid, commandArgs, webSocketClient);
                    break;
                default:
                    resetDisconnectTimer = false;
                    break;
            }

            if (resetDisconnectTimer) {
                webAccess.startIdleDisconnectTimer();
            }
        } catch (JSONException | NumberFormatException e) {
            // Exceptions thrown inside a controller land here too, so a failed request is only
            // logged with the whole raw command text.
            webAccess.debug("Web.RequestHandler", "Unable to handle response for command: " + completeCommand
                    + "; code: " + e.getMessage());
        }
    }
}

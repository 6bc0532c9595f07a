/*
 * Routes response commands from the web channel to the response listener by transaction id, then
 * restarts the idle disconnect timer for most of them. handleResponse needs parsed arguments
 * carrying a "tid", and calls the listener with that tid and the whole argument object before it
 * checks the command name.
 */
package com.calmetra.wmc.webaccess.handlers;

import com.calmetra.wmc.webaccess.WebAccess;
import com.calmetra.wmc.webaccess.listeners.WebResponseListener;
import com.calmetra.wmc.webaccess.utils.WebCommandUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for handling responses
 */
public class ResponseHandler {

    private WebResponseListener responseListener;

    public ResponseHandler(WebResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    public void handleResponse(String completeCommand, WebAccess webAccess) {
        boolean shouldResetDisconnectTimer = false;

        JSONObject jsonCommand = WebCommandUtils.getCommandArguments(completeCommand, webAccess);
        try {
            if (jsonCommand != null) {
                // A missing tid throws before the listener is called, so the response is logged
                // and dropped and the timer is left alone.
                responseListener.onResponse(jsonCommand.getString("tid"), jsonCommand);

                String receivedCommandName = WebCommandUtils.getCommandName(completeCommand);
                if (receivedCommandName != null) {
                    //Some initial commands doesn't need to reset disconnect timer
                    switch (receivedCommandName) {
                        // generateCode and refreshPushId responses leave the timer as it is; any
                        // other name, and a response with no parsed name, restarts it.
                        case "generateCode":
                        case "refreshPushId":
                            break;
                        default:
                            shouldResetDisconnectTimer = true;
                            break;
                    }
                } else {
                    shouldResetDisconnectTimer = true;
                }

                if (shouldResetDisconnectTimer) {
                    webAccess.startIdleDisconnectTimer();
                }
            }
        } catch (JSONException e) {
            webAccess.debug("Web.ResponseHandler", "Unable to handle response for command: " + completeCommand
                    + "; code: " + e.getMessage());
        }
    }
}

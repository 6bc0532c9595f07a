/*
 * Splits command strings by fixed character positions and builds prefixes by plain concatenation.
 * A command has a three-character code at indexes 1 to 3, a name from index 4 up to the first
 * colon, and JSON arguments after that colon.
 */
package com.calmetra.wmc.webaccess.utils;

import android.text.TextUtils;

import com.calmetra.wmc.webaccess.WebAccess;

import org.json.JSONException;
import org.json.JSONObject;

public class WebCommandUtils {

    private static final String INVALID = "inv";

    public static String getCommandCode(final String prefix) {
        String result = INVALID;

        // A prefix of four or more characters yields indexes 1 to 3, so "1abc" gives "abc"; a
        // shorter, empty or null one gives "inv".
        if (!TextUtils.isEmpty(prefix) && prefix.length() > 3) {
            result = prefix.substring(1, 4);
        }

        return result;
    }

    public static String getCommandName(final String command) {
        String result = null;

        // With no colon the name runs to the end, so "1abcping" gives "ping", and so does
        // "1abcping:{}"; a colon at index 4 or earlier gives null.
        int index = command.indexOf(":");
        if (index == -1) {
            index = command.length();
        }

        if (index > 4) {
            result = command.substring(4, index);
        }

        return result;
    }

    public static JSONObject getCommandArguments(final String command, WebAccess webAccess) {
        JSONObject result = null;

        int index = command.indexOf(":");
        // Arguments need a colon past index 4, so "1abcping:{"a":1}" gives {"a":1}; a JSON parse
        // failure is logged through webAccess and gives null.
        if (index > 4) {
            final String arguments = command.substring(index + 1, command.length());

            try {
                result = new JSONObject(arguments);
            } catch (JSONException e) {
                webAccess.debug("Web.Utils", "getCommandArguments unable to parse arguments: " + e.getMessage());
            }
        }

        return result;
    }

    public static String buildPrefix(final String protocolVersion, final String reqId, final String commandCode) {
        StringBuilder builder = new StringBuilder();
        builder.append(protocolVersion)
                .append(reqId)
                .append(commandCode)
                .append(":");

        return builder.toString();
    }
}

package com.calmetra.wmc.webaccess;

import com.dortatra.wcl.GroupChatParticipant;

/**
 * Maps the web client's names back to the history's values: the entry types that the web entries
 * carry, and the group chat participant states.
 */
public class WebAccessUtils {

    /**
     * Entry type of a web entry type name: chats 1, file transfers and plug-in items 2, locations
     * 16384, call composer entries 65536, unanswered calls 131072; any other name 0.
     */
    public static int getEntryTypeInt(String type) {
        if (type == null) {
            return 0;
        }
        switch (type) {
            case "chat":
            case "group_chat":
                return 1;
            case "file_transfer":
            case "group_file_transfer":
            case "plugin":
                return 2;
            case "location":
            case "group_location":
                return 16384;
            case "call_composer":
                return 65536;
            case "call_unanswered":
                return 131072;
            default:
                return 0;
        }
    }

    /**
     * Name of a participant state for the web client; null gives "none".
     */
    public static String getParticipantState(GroupChatParticipant.GroupChatParticipantState state) {
        if (state == null) {
            return "none";
        }
        switch (state) {
            case GCP_STATE_INVITED:
                return "invited";
            case GCP_STATE_CONNECTED:
                return "connected";
            case GCP_STATE_DISCONNECTED:
                return "disconnected";
            case GCP_STATE_LEFT:
                return "left";
            case GCP_STATE_ADDED:
                return "added";
            default:
                return "none";
        }
    }
}

package com.calmetra.wmc.activechat;

import com.dortatra.wcl.GroupChatParticipant;
import com.dortatra.wcl.HistoryFilter;

import java.util.Random;

/**
 * Class containing methods useful for both 1-to-1 and group chats.
 */
public class ChatUtils {

    /**
     * Creates an HistoryFilter to be used in methods related to history.
     *
     * @param offset                      Position of the first entry to be retrieved.
     * @param size                        Number of entries to be retrieved.
     * @param groupFile                   TRUE to also include group participant entries.
     * @param excludeSpamEntriesWebAccess TRUE to include two additional entry types.
     * @return HistoryFilter object.
     */
    public static HistoryFilter getHistoryFilter(int offset, int size, boolean groupFile, boolean excludeSpamEntriesWebAccess) {
        HistoryFilter historyFilter = new HistoryFilter();
        // Worked values for the type mask: 213507 | 0x30 gives 213555, and 214531 | 0x30 gives
        // 214579. Neither base value already has bit 0x10 or 0x20 set.
        int type = groupFile ? 214531 : 213507;

        if (excludeSpamEntriesWebAccess) {
            type |= 0x10 | 0x20;
        }

        historyFilter.setTypes(type);
        historyFilter.setOffset(offset);
        historyFilter.setCount(size);
        // The spam filter is always NON_SPAM, whatever the last argument is. Offset and size are
        // passed on without checks.
        historyFilter.setSpamFilter(HistoryFilter.SpamFilterType.NON_SPAM);
        return historyFilter;
    }

    /**
     * Get the value that represents the type of the entry.
     *
     * @param type The type of the entry.
     * @return The value that represents the type of the entry.
     */
    public static int getEntryTypeInt(String type) {
        // Passing null throws NullPointerException, as Java does for a switch on a String. Names
        // that are not listed give -1.
        switch (type) {
            case "chat":
                // Every value returned is a single bit. The -1 fallback has all bits set, so it
                // must be caught before being combined with others using |.
                return 8;
            case "group_chat":
                return 1;
            case "participant":
                return 1024;
            case "plugin":
            case "file_transfer":
            case "group_file_transfer":
                return 2;
            case "location":
            case "group_location":
                return 16384;
            case "call_composer":
                return 65536;
            case "call_unanswered":
                return 131072;
            default:
                return -1;
        }
    }

    /**
     * Get the String that represents the participant state.
     *
     * @param state The state of the participant.
     * @return The String that represents the participant state.
     */
    public static String getParticipantState(GroupChatParticipant.GroupChatParticipantState state) {
        // Passing null throws NullPointerException. States that are not listed give an empty
        // string.
        switch (state) {
            case GCP_STATE_INVITED:
                return "invited";
            case GCP_STATE_ADDED:
                return "added";
            case GCP_STATE_CONNECTED:
                return "connected";
            case GCP_STATE_DISCONNECTED:
                return "disconnected";
            case GCP_STATE_LEFT:
                return "left";
            default:
                return "";
        }
    }

    /**
     * Use this method to obtain a random number as string.
     *
     * @param length Number of digits of the random number.
     * @return The generated random number.
     */
    public static String getRandomId(int length) {
        // Digits are drawn uniformly and a leading zero is allowed. For example, length 4 can give
        // "0731". A length of zero or less gives an empty string.
        char[] alphabet = "1234567890".toCharArray();
        StringBuilder result = new StringBuilder();
        Random r = new Random();
        for (int i = 0; i < length; i++) {
            result.append(alphabet[r.nextInt(alphabet.length)]);
        }
        return result.toString();
    }
}

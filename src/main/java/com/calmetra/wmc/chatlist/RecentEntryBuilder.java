/*
 * Chooses the ChatListEntry subclass for a history entry from its entry type number and from
 * whether its URI is a group chat URI. It can also wrap a GroupChatInfo directly as a group chat
 * row. The text argument is passed unchanged to every entry it builds.
 */
package com.calmetra.wmc.chatlist;

import android.app.Activity;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.GroupChatInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;

public class RecentEntryBuilder {

    public static ChatListEntry createRecentEntry(HistoryEntry entry, Activity context, String text) {
        ChatListEntry newEntry = null;

        // Types 1, 256, 32768 and 2 choose a group or single row from the URI. Type 512 is always
        // a group row, 16384 chooses a group row or a RecentLocationItem, and 65536 and 131072 are
        // always single rows.
        switch (entry.getHistoryId().getEntryType()) {
            case 1:
            case 256:
            case 32768:
                newEntry = GroupChatUtils.isGroupChatURI(entry.getURI()) ?
                        createGroupChatEntry(entry, context, text) : createSingleChatEntry(entry, context, text);
                break;
            case 2:
                newEntry = GroupChatUtils.isGroupChatURI(entry.getURI()) ?
                        createGroupChatEntry(entry, context, text) : createSingleChatEntry(entry, context, text);
                break;
            case 512:
                newEntry = createGroupChatEntry(entry, context, text);
                break;
            case 16384:
                if (GroupChatUtils.isGroupChatURI(entry.getURI())) {
                    newEntry = createGroupChatEntry(entry, context, text);
                } else {
                    newEntry = createBroadcastEntry(entry, context, text);
                }
                break;
            case 65536:
            case 131072:
                newEntry = createSingleChatEntry(entry, context, text);
                break;
            // Any other type is only logged, so the method returns null and callers must handle a
            // null entry.
            default:
                Logger.warn("RecentListEntryBuilder", "Unhandled entry type " + entry.getHistoryId().getEntryType());
        }

        return newEntry;
    }

    public static ChatListEntry createRecentEntry(GroupChatInfo groupChatInfo, Activity context, String text) {
        return new GroupChatListEntry(context, groupChatInfo, text);
    }

    private static ChatListEntry createSingleChatEntry(HistoryEntry entry, Activity context, String text) {
        return new RecentChatItem(context, entry, text);
    }

    private static ChatListEntry createBroadcastEntry(HistoryEntry entry, Activity context, String text) {
        return new RecentLocationItem(context, entry, text);
    }

    private static ChatListEntry createGroupChatEntry(HistoryEntry entry, Activity context, String text) {
        return new GroupChatListEntry(context, entry, text);
    }
}

/*
 * Callbacks RecentController uses to reach its screen: the activity for building rows, the current
 * search text for dropping stale results, and list replacement, merging or selection.
 */
package com.calmetra.wmc.chatlist;

import android.app.Activity;

import com.dortatra.wcl.HistoryChatListEntry;

import java.util.List;

public interface RecentListView {

    Activity getRecentActivity();

    String getSearchText();

    void selectAllEntries(List<HistoryChatListEntry> historyChatListEntryList);

    void setEntries(List<ChatListEntry> historyEntryList);

    void updateEntries(List<ChatListEntry> historyEntryList);
}

/*
 * Implemented by the chat list screen. It receives entries and counts, and it provides the
 * activity and the current search text used to discard stale search results.
 */
package com.calmetra.wmc.recent;

import android.app.Activity;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.URI;

import java.util.List;

public interface RecentControllerCallback
{

	Activity getRecentActivity();

	void updateGeneralUnreadCount(long count);

	void updateUnreadCount(URI uri, long count);

	void setEntries(List<RecentEntry> recentEntries);

	void updateEntries(List<RecentEntry> recentEntries);

	void selectAllEntries(List<Entry> entries);

	String getSearchText();

}

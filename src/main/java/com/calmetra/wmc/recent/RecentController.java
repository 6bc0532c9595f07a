/*
 * Loads the chat list from HistoryAPI and pushes it to a RecentControllerCallback view. Results
 * come either from the newest filtered history or from a search by URIs and text. Each callback
 * turns the entries into RecentEntry items through ChatListAdapter, then either replaces the
 * view's list or updates it, depending on the full flag. Search state is kept in fields, so later
 * loadLastHistory calls rerun the active search until cancelSearch clears it.
 */
package com.calmetra.wmc.recent;

import android.content.Context;

import com.dortatra.wcl.Entry;
import com.dortatra.wcl.HistoryAPI;
import com.dortatra.wcl.HistoryAPI.DeleteHistoryCallback;
import com.dortatra.wcl.HistoryAPI.HistoryLoadedCallback;
import com.dortatra.wcl.HistoryDefinitions.LastHistoryType;
import com.dortatra.wcl.HistoryDefinitions.UnreadCountType;
import com.dortatra.wcl.HistoryFilter;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.ChatListAdapter;
import com.calmetra.wmc.modules.ModuleManager;

import java.util.ArrayList;
import java.util.List;

public class RecentController
{
	private static final String TAG = "RecentController";
	private RecentControllerCallback mView;

	private boolean mIsSearching;
	private String mSearchText = "";

	private List<URI> mSearchURIs;
	
	/**
	 * Static and overwritten by each new controller from the module configuration, so the last
	 * constructed instance decides the value every reader sees.
	 */
	public static long PAGE_SIZE;

	public RecentController(RecentControllerCallback view)
	{
		mView = view;

		PAGE_SIZE = ModuleManager.getIntArgumentByName("Recent", "chat_list_page_size");
    
		mSearchURIs = new ArrayList<URI>();
	}

	public void create()
	{
	}

	public void resume()
	{
	}

	public void pause()
	{
	}

	public void destroy()
	{
	}

	public long getGeneralUnreadCount()
	{
		return HistoryAPI.getUnreadCount(UnreadCountType.ALL);
	}

	public void loadLastHistory(HistoryFilter filter, final boolean full)
	{
		final long initTime = System.currentTimeMillis();
		
		// While a search is active, a reload repeats the stored URIs and text with the new filter
		// instead of loading plain history.
		if (mIsSearching)
		{
			searchLastHistory(filter, full, mSearchURIs, mSearchText);
		}
		else
		{

			LastHistoryType loaderType = LastHistoryType.NEWEST;

			HistoryAPI.loadLastHistoryFiltered(new HistoryLoadedCallback() {
				@Override
				public void onHistoryLoaded(List<Entry> entries)
				{
					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "loadLastHistory | callback time=" + (System.currentTimeMillis() - initTime));
					handleEntries(entries, full);
				}
			}, loaderType, filter);
		}

	}
	
	/**
	 * Results are dropped when the view has no activity. The current mSearchText goes to
	 * createRecents, and it is empty outside a search.
	 */
	private void handleEntries(List<Entry> entries, final boolean full)
	{
		Context context = mView.getRecentActivity();
		if (context != null)
		{
			ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "onLastMessagesLoaded count=" + entries.size());

			List<RecentEntry> recents = ChatListAdapter.createRecents(entries, mView.getRecentActivity(), mSearchText);
			if (full)
			{
				mView.setEntries(recents);
			}
			else
			{
				mView.updateEntries(recents);
			}
		}
	}

	public void deleteHistory(HistoryFilter filter, DeleteHistoryCallback callback)
	{
		// A null callback is replaced with one that only logs the delete result.
		if (callback == null)
		{
			callback = new DeleteHistoryCallback() {
				@Override
				public void onDeleteHistory(boolean arg0)
				{
					ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "delete result=" + arg0);
				}
			};
		}
		HistoryAPI.deleteHistoryFiltered(callback, filter);
	}

	public void loadAllHistory(HistoryFilter filter)
	{
		HistoryAPI.loadLastHistoryFiltered(new HistoryLoadedCallback() {
			@Override
			public void onHistoryLoaded(List<Entry> entries)
			{
				mView.selectAllEntries(entries);
			}
		}, LastHistoryType.NEWEST, filter);
	}

	public void searchLastHistory(HistoryFilter filter, final boolean full, List<URI> searchURIs, final String searchText)
	{
		// Copies the caller's list so that later changes to it do not alter the stored search
		// URIs.
		mSearchURIs = new ArrayList<URI>(searchURIs);
		mIsSearching = true;
		mSearchText = searchText;

		HistoryAPI.searchLastHistoryByURIs(new HistoryLoadedCallback() {
			@Override
			public void onHistoryLoaded(List<Entry> entries)
			{
				// Ignores a response whose text no longer matches what the view shows. For
				// example, results for "ab" that arrive after the user typed "abc" are discarded.
				if (mView != null && mView.getSearchText().equals(searchText))
				{
					handleEntries(entries, full);
				}
			}
		}, LastHistoryType.NEWEST, filter, searchURIs, searchText);
	}

	public void cancelSearch(HistoryFilter filter)
	{
		if (mIsSearching)
		{
			// Cleared before reloading so that loadLastHistory takes the plain branch. Otherwise
			// it would start the search again.
			mIsSearching = false;

			// Retrieve chat list with applied filters
			if (filter != null)
			{
				loadLastHistory(filter, true);
			}
		}
		// The reset runs even when no search was active, leaving the text empty and the URI list
		// empty.
		mIsSearching = false;
		mSearchURIs = new ArrayList<URI>();
		mSearchText = "";
	}

	public boolean isSearching()
	{
		return mIsSearching;
	}

}

package com.calmetra.wmc.recent;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;

import java.util.Date;

/**
 * Class that represents an item of the load more button in the chat list.
 * 
 * @see RecentEntry
 * 
 */
public class RecentEntryLoadMore extends RecentEntry {
	private TextView mLoadMoreText;
	private ProgressBar mSpinner;
	private ChatListFragment mChatListFragment;

	/**
	 * Modes of fetching more recent entries
	 * 
	 */
	private enum LoadMoreMode {
		BUTTON, AUTO
	}

	/**
	 * Constructor of RecentEntryLoadMore
	 * 
	 */
	public RecentEntryLoadMore(Activity activity, ChatListFragment fragment) {
		super(activity);
		mChatListFragment = fragment;
		// This row has no entry, so its history timestamp is fixed at the epoch; updateEntry never
		// changes it.
		mLastMessageHistoryTimestamp = new Date(0);
		mLastMessageHistoryTimestampText = Utils.getSimpleFormattedTime(mContext, mLastMessageHistoryTimestamp);
	}

	@Override
	public void updateEntry(Entry entry, boolean updateUnreadCount, String highlightText) {

	}

	@Override
	public void updateDraft(String draft, MediaType contentType) {

	}

	@Override
	public Date getLastMessageHistoryTimestamp() {
		return mLastMessageHistoryTimestamp;
	}

	@Override
	public int compareTo(RecentEntry another) {
		// Always reports equality, so this comparison alone never places the row before or after
		// another entry.
		return 0;
	}
	
	@Override
	public View getView(View view,
			LayoutInflater inflater,
			ViewGroup parent,
			Activity activity,
			BaseFragment fragment,
			BaseAdapter adapter) {

		if (view == null) {
			view = inflater.inflate(R.layout.recent_load_more_item, parent, false);
		}

		// Load more text and spinner
		mLoadMoreText = (TextView) RecentEntryViewHolder.get(view, R.id.tv_load_more);
		mSpinner = (ProgressBar) RecentEntryViewHolder.get(view, R.id.pb_spinner);

		// Set UI according to the current load more mode
		if (getLoadMoreMode() == LoadMoreMode.AUTO) {
			loadMoreRecents(adapter);
			mLoadMoreText.setText(activity.getString(R.string.recent_loading_more));
			mSpinner.setVisibility(View.VISIBLE);
		} else {
			mLoadMoreText.setText(activity.getString(R.string.recent_load_more));
			mSpinner.setVisibility(View.GONE);
		}

		return view;
	}
	
	@Override
	public void onItemAction(BaseFragment fragment, BaseAdapter adapter) {
		// If load more mode is button fetch the batch
		if (getLoadMoreMode() == LoadMoreMode.BUTTON) {
			// Uses the views cached by getView. This must not run before the row has been bound at
			// least once, or these fields are still null.
			mLoadMoreText.setText(mActivity.getString(R.string.recent_loading_more));
			mSpinner.setVisibility(View.VISIBLE);
			loadMoreRecents(adapter);
		}
	}

	@Override
	public int getViewType() {
		return RECENT_ENTRY_TYPE.RECENT_LOAD_MORE.ordinal();
	}
	
	/**
	 * Returns the current load more mode defined in the chat list module
	 * arguments.
	 * 
	 */
	private LoadMoreMode getLoadMoreMode() {
		// The argument is read on every call. It must match a constant name exactly, BUTTON or
		// AUTO, or valueOf throws.
		String defaultModeName = ModuleManager.getStringArgument(
				ChatListFragment.class.getName(),
				"load_more_mode");
		return LoadMoreMode.valueOf(defaultModeName);
	}
	
	/**
	 * Fetch the next batch of recent entries.
	 * 
	 * @param adapter object that represents the adapter of the chat list.
	 * @see LoadMoreMode
	 */
	private void loadMoreRecents(BaseAdapter adapter) {
		// Without a fragment the request is silently dropped, and in BUTTON mode the spinner stays
		// visible.
		if (mChatListFragment != null) {
			mChatListFragment.loadMoreRecents();
		}
	}
}

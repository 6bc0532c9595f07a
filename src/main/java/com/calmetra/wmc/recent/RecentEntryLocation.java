/*
 * Builds the chat-list row for a conversation whose latest message is a location. updateEntry
 * copies the peer, timestamps, highlight text and, when asked, the unread count from the Entry,
 * then picks the summary line: a non-null draft from getDraftMessage wins, otherwise an unread or
 * read location notice with a theme-resolved icon. updateDraft repeats only that summary choice
 * and relies on lastEntry already being set. getView later binds these cached fields into a
 * recycled or newly inflated row.
 */
package com.calmetra.wmc.recent;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.utils.Utils;

/**
 * Class that represents a recent location entry
 * 
 * @see RecentEntry
 * 
 */
public class RecentEntryLocation extends RecentEntry {

	/**
	 * Summary text for the row, holding either the draft text or a location notice.
	 */
	private SpannableString mLastMessage;
	private Drawable mIcon;
	/**
	 * True hides the location icon and shows the draft notice; it is kept in step with mIcon being
	 * null.
	 */
	private boolean mHasDraft = false;

	/**
	 * Constructor of RecentEntryLocation
	 * 
	 * @param activity
	 */
	public RecentEntryLocation(Activity activity, Entry entry, String highlightText) {
		super(activity);

		// Runs the full update, including the unread count, so every cached field is filled before
		// the first getView.
		updateEntry(entry, true, highlightText);
	}

	@Override
	public void updateEntry(Entry entry, boolean updateUnreadCount, String highlightText) {
		// Last entry message
		lastEntry = entry;

		// Entry peer
		mNumber = entry.getPeer();

		// Entry timestamp
		mLastMessageTimestamp = entry.getTimestamp();

		// Entry history timestamp
		mLastMessageHistoryTimestamp = entry.getHistoryTimestamp();

		// Entry history timestamp text
		mLastMessageHistoryTimestampText = Utils.getSimpleFormattedTime(mContext,
				mLastMessageHistoryTimestamp);

		mHighlightText = highlightText;

		// Entry unread count
		if (updateUnreadCount) {
			// When false, the earlier unread count is kept.
			mUnreadMessagesCount = entry.getUnreadCount();
		}

		SpannableString message = getDraftMessage(entry);
		if (message != null) {
			mLastMessage = message;
			mHasDraft = true;
			mIcon = null;
		} else {

			// Only an incoming message not yet displayed gets the unread wording; a sent location
			// always gets the plain wording.
			if (lastEntry.isIncoming() && !lastEntry.isDisplayed()) {
				mLastMessage = new SpannableString(mContext.getString(R.string.notification_unread_new_location));
			} else {
				mLastMessage = new SpannableString(mContext.getString(R.string.notification_new_location));
			}
			TypedValue theme = new TypedValue();
			// Following references turns the theme attribute into a drawable resource id, so the
			// icon matches the active theme.
			mContext.getTheme().resolveAttribute(R.attr.imageChatListLocation, theme, true);
			mIcon = mContext.getResources().getDrawable(theme.resourceId);
			mHasDraft = false;
		}
	}

	@Override
	public void updateDraft(String draft, MediaType contentType) {

		// Only the summary, icon and draft flag change here; peer, timestamps and unread count
		// stay as updateEntry set them.
		SpannableString message = getDraftMessage(draft);
		if (message != null) {
			mLastMessage = message;
			mHasDraft = true;
			mIcon = null;
		} else {
			// lastEntry must already be set, which the constructor ensures through updateEntry.
			if (lastEntry.isIncoming() && !lastEntry.isDisplayed()) {
				mLastMessage = new SpannableString(mContext.getString(R.string.notification_unread_new_location));
			} else {
				mLastMessage = new SpannableString(mContext.getString(R.string.notification_new_location));
			}
			TypedValue theme = new TypedValue();
			mContext.getTheme().resolveAttribute(R.attr.imageChatListLocation, theme, true);
			mIcon = mContext.getResources().getDrawable(theme.resourceId);
			mHasDraft = false;
		}
	}

	@Override
	public View getView(View convertView,
			LayoutInflater inflater,
			ViewGroup parent,
			Activity activity,
			BaseFragment fragment,
			BaseAdapter adapter) {
		// A recycled row is reused, and its child views are found through RecentEntryViewHolder.
		if (convertView == null) {
			// Inflate the view from XML
			convertView = inflater.inflate(R.layout.recent_location_chat_list_item, parent, false);
		}

		// Show contact name/image
		setContactDetails(convertView, activity, adapter);

		// Show last message
		TextView textLastMessage = (TextView) RecentEntryViewHolder.get(convertView, R.id.tv_last_message);
		textLastMessage.setText(mLastMessage);

		setLastTimestamp(convertView);

		// Show notification about unread messages
		setUnreadCount(convertView);

		// Show notification about unsent message
		setDraftMessageNotificationLayout(convertView, mHasDraft);

		// Show/Hide edit mode layout
		setEditModeLayout(convertView, fragment);

		// Show location icon
		ImageView locationIcon = (ImageView) RecentEntryViewHolder.get(convertView, R.id.iv_location_icon);
		if (mHasDraft) {
			// INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
			// when a draft appears.
			locationIcon.setVisibility(View.INVISIBLE);
		} else {
			locationIcon.setVisibility(View.VISIBLE);
		}

		// Set file icon
		ImageView fileIcon = (ImageView) RecentEntryViewHolder.get(convertView, R.id.iv_file_icon);
		// Null only while a draft is shown, so the file icon collapses.
		if (mIcon == null) {
			fileIcon.setVisibility(View.GONE);
		} else {
			fileIcon.setVisibility(View.VISIBLE);
			fileIcon.setImageDrawable(mIcon);
		}

		return convertView;
	}

	@Override
	public int getViewType() {
		// The ordinal serves as the adapter view type, so recycled location rows are not handed to
		// other kinds of entries.
		return RECENT_ENTRY_TYPE.RECENT_LOCATION.ordinal();
	}
}

package com.calmetra.wmc.recent;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.controllers.PluginController;
import com.calmetra.wmc.emoticons.EmoticonManager;
import com.calmetra.wmc.plugin.PluginAPI;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Utils;

/**
 * Class that represents a recent entry (text message, file transfer or group
 * chat)
 * 
 * @see RecentEntry
 * 
 */
public class RecentEntryChat extends RecentEntry {
	/**
	 * Remembered from the last updateEntry so updateDraft can rebuild the preview the same way
	 * when the draft is cleared.
	 */
	private boolean mCanEmoticizeString = false;

	private Activity mActivity;
	private SpannableString mLastMessage;
	private SpannableString mOriginalLastMessage;
	private Drawable mIcon;
	private int mTextViewLastWidth;
	private int mPreviousEllipsisStart = 0;
	private boolean mHasDraft = false;
	private boolean mIsFileTransfer;
	private boolean mIsPlugin;
	private String mPluginMimeType;

	/**
	 * Constructor of RecentEntryChat
	 * 
	 * @param activity
	 */
	public RecentEntryChat(Activity activity, Entry entry, String highlightText) {
		super(activity);
		mActivity = activity;

		// Passes true so the first unread count comes from the entry; later updates may keep the
		// current count.
		updateEntry(entry, true, highlightText);
	}

	@Override
	public void updateEntry(Entry entry, boolean updateUnreadCount, String highlightText) {
		// Reset icon
		mIcon = null;

		// Last entry data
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

		// Entry unread count
		if (updateUnreadCount) {
			mUnreadMessagesCount = entry.getUnreadCount();
		}

		// Timeout state
		mIsTimedOut = entry.isTimedOut();

		mHighlightText = highlightText;

		String msg = entry.getTextPreview();

		// Verify if it is a file transfer (entry type 2)
		mIsFileTransfer = entry.getType() == 2;

		// Is a vCard?
		boolean isVCard = MimeTypeUtils.isVCardType(msg) && mIsFileTransfer;

		// Is a Plugin message?
		mIsPlugin = false;
		// The && stops the FileTransferInfo cast for entries that are not of type 2.
		// mPluginMimeType is only read while mIsPlugin is true, so a stale value from an earlier
		// entry is never used.
		if (mIsFileTransfer && PluginController.isPluginFileTransfer(mContext, ((FileTransferInfo) entry.getData()))) {
			mIsPlugin = true;
			mPluginMimeType = ((FileTransferInfo) entry.getData()).getFileType().toString();
		}

		// Only plain text messages get emoticons
		mCanEmoticizeString = !mIsFileTransfer && !isVCard;

		// A draft takes precedence over the last message, and mHasDraft also stops getView from
		// writing the timestamp.
		SpannableString message = getDraftMessage(entry);
		if (message != null) {
			mLastMessage = message;
			mHasDraft = true;
		} else {
			mHasDraft = false;
			if (mCanEmoticizeString) {
				EmoticonManager emoManager = EmoticonManager.getInstance(mContext);
				mLastMessage = emoManager.replaceEmoticonsWithImages(mContext, msg, R.dimen.emoticon_default, false);

				mTextViewLastWidth = 0;
			} else if (!mIsPlugin && mIsFileTransfer) {
				FileTransferEntry ft = (FileTransferEntry) entry;
				mIcon = mContext.getResources().getDrawable(
						FileTransferUtils.getNotificationResourceFromFile(mContext, ft.getData()));
				mLastMessage = new SpannableString(FileTransferUtils.getNotificationMessageFromFile(mContext,
						ft.getData(),
						ft.isIncoming() && !ft.isDisplayed()));
			} else {
				mLastMessage = new SpannableString(msg);
			}
		}

		// getView shows mOriginalLastMessage, and for plugins it overwrites this field. Every
		// update resets it so a new preview is not hidden by an old label.
		mOriginalLastMessage = mLastMessage;
	}

	@Override
	public void updateDraft(String draft, MediaType contentType) {
		mIcon = null;
		SpannableString message = getDraftMessage(draft);
		if (message != null) {
			mLastMessage = message;
			mHasDraft = true;
		} else {
			mHasDraft = false;

			// Relies on lastEntry and the type flags from the last updateEntry; the constructor
			// guarantees both are set.
			String msg = lastEntry.getTextPreview();

			if (mCanEmoticizeString) {
				EmoticonManager emoManager = EmoticonManager.getInstance(mContext);
				mLastMessage = emoManager.replaceEmoticonsWithImages(mContext, msg, R.dimen.emoticon_default, false);

				mTextViewLastWidth = 0;
			} else if (!mIsPlugin && mIsFileTransfer) {

				FileTransferEntry ft = (FileTransferEntry) lastEntry;
				mIcon = mContext.getResources().getDrawable(
						FileTransferUtils.getNotificationResourceFromFile(mContext, ft.getData()));
				mLastMessage = new SpannableString(FileTransferUtils.getNotificationMessageFromFile(mContext,
						ft.getData(),
						ft.isIncoming() && !ft.isDisplayed()));

			} else {
				mLastMessage = new SpannableString(msg);
			}
		}

		mOriginalLastMessage = mLastMessage;
	}

	@Override
	public View getView(View convertView,
			LayoutInflater inflater,
			ViewGroup parent,
			Activity activity,
			BaseFragment fragment,
			BaseAdapter adapter) {
		if (convertView == null) {
			// Inflate the view from XML
			convertView = inflater.inflate(R.layout.recent_chat_list_item, parent, false);
		}

		// Plugin messages show the plugin label
		if (mIsPlugin) {
			// With no extension info, the fallback text depends on the unread count: there is an
			// unread wording when the count is above zero.
			ExtensionInfo extensionInfo = PluginAPI.getExtensionInfo(mPluginMimeType);
			if (extensionInfo == null) {
				if (mUnreadMessagesCount > 0) {
					mOriginalLastMessage = new SpannableString(mActivity.getString(R.string.notification_unread_new_plugin));
				} else {
					mOriginalLastMessage = new SpannableString(mActivity.getString(R.string.notification_new_plugin));
				}
			} else {
				mOriginalLastMessage = new SpannableString(extensionInfo.label);
			}
		}

		// Show contact name/image
		setContactDetails(convertView, activity, adapter);

		// Show last message
		TextView textLastMessage = (TextView) RecentEntryViewHolder.get(convertView, R.id.tv_last_message);
		textLastMessage.setText(mOriginalLastMessage);

		// Show notification about unread messages
		setUnreadCount(convertView);

		// Show notification about unsent message
		setDraftMessageNotificationLayout(convertView, mHasDraft);

		// Show/Hide edit mode layout
		setEditModeLayout(convertView, fragment);

		// Show attachment if the message entry has a file attached to it
		ImageView attachmentIcon = (ImageView) RecentEntryViewHolder.get(convertView, R.id.iv_attachment);
		// The row view is recycled, so every branch sets the visibility. INVISIBLE keeps the
		// icon's space in the layout, while GONE frees it.
		if (mIsFileTransfer) {
			attachmentIcon.setVisibility(View.VISIBLE);
		} else if (mUnreadMessagesCount > 0) {
			attachmentIcon.setVisibility(View.GONE);
		} else {
			attachmentIcon.setVisibility(View.INVISIBLE);
		}

		// While a draft is shown, the timestamp is left as the draft notification layout sets it.
		if (!mHasDraft) {
			setLastTimestamp(convertView);
		}

		// Set file icon
		ImageView fileIcon = (ImageView) RecentEntryViewHolder.get(convertView, R.id.iv_file_icon);
		// Sets GONE explicitly so a recycled view does not keep the previous row's icon.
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
		// The adapter uses distinct view types so convertView always comes from this row's own
		// layout.
		return RECENT_ENTRY_TYPE.RECENT_CHAT.ordinal();
	}
}

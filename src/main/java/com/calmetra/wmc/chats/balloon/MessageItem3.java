/*
 * Renders a plain text chat balloon. getChatView inflates the left layout for incoming entries and
 * the right layout for outgoing ones, and caches the child views in a ViewHolder whose flagged
 * field records that direction. It then hands binding to the incoming or outgoing method of
 * BaseMessageItem, aligns the status row with the last text line, and finally applies the on-call
 * status. The query constructor replaces the entry's text preview with the trimmed query after
 * emoticon replacement.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.HistoryEntry;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.emoticons.EmoticonsManager;

public class MessageItem3 extends BaseMessageItem {

	/**
	 * The query must be non-null; surrounding whitespace is trimmed before emoticons are swapped
	 * in, and the result replaces the entry's text preview.
	 */
	public MessageItem3(Activity activity, BaseChatFragment adapter, HistoryEntry chatEntry, String query) {
		super(activity, adapter, chatEntry);
		this.chatEntry.setTextPreview(EmoticonsManager.getInstance().replaceEmoticonsResizingByNumber(
				activity, query.trim()));
	}
	
	public MessageItem3(Activity activity, BaseChatFragment adapter, HistoryEntry chatEntry) {
		super(activity, adapter, chatEntry);
	}

	public MessageItem3(Activity activity, BaseChatFragment adapter,
			HistoryEntry chatEntry, HistoryEntry deletedEntry) {
		super(activity, adapter, chatEntry, deletedEntry);
	}

	@Override
	public View getChatView(final int position, View convertView,
			ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {

		HistoryEntryPreview entryPreview = this.chatEntry;
		ViewHolder holder = null;
		// A view is reused only when its tag is a ViewHolder whose flagged value matches this
		// entry's direction, because the left and right layouts differ. An outgoing entry handed a
		// recycled incoming view inflates anew.
		if (convertView == null || convertView.getTag() == null ||
				!(convertView.getTag() instanceof ViewHolder) || 
				HistoryEntryUtils.isIncoming(entryPreview.getEntry()) != ((ViewHolder)(convertView.getTag())).flagged) {

			holder = new ViewHolder();
			
			View v = null;
			if (HistoryEntryUtils.isIncoming(entryPreview.getEntry())) {
				v = inflater.inflate(R.layout.chat_balloon_left_message, parent, false);
			} else {
				v = inflater.inflate(R.layout.chat_balloon_right_message, parent, false);
			}

			holder.sendingIcon = (ImageView) v
					.findViewById(R.id.iv_sending_animation);
			holder.statusIcon = (ImageView) v
					.findViewById(R.id.iv_message_status);
			holder.progressWrapper = (LinearLayout) v
					.findViewById(R.id.ll_status_container);
			holder.deliveryIcon = (ImageView) v
					.findViewById(R.id.iv_message_status_failed);
			holder.participantName = (TextView) v
					.findViewById(R.id.tv_message_status); // and timestamp
			holder.locationLabel = (TextView) v
					.findViewById(R.id.tv_message);
			holder.selectBox = (CheckBox) v.findViewById(R.id.cb_delete);
			holder.flagged = HistoryEntryUtils.isIncoming(entryPreview.getEntry());
			v.setTag(holder);
			convertView = v;
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Binding must come before alignStatus, because alignment measures the text and reads the
		// status visibilities that binding sets.
		if (HistoryEntryUtils.isIncoming(entryPreview.getEntry()))
			// Incoming
			setIncomingInstantMessageViewComponents(convertView, holder, entryPreview, position);
		else
			// Outgoing
			setOutgoingInstantMessageViewComponents(convertView, holder, entryPreview, position);
		
		alignStatus(holder);
		
		setOncallMessageStatus(convertView);

		return convertView;
	}

	/**
	 * Align status information (check mark, "sending" icon, etiquette text) with the last line of the
	 * message
	 * 
	 * @param holder
	 *            view holder of the view
	 */
	private void alignStatus(ViewHolder holder) {
		// flagged equals the entry's direction, since it was set at inflation or checked on reuse.
		if (holder.flagged) {// incoming items
			alignStatusWithLastLineIncoming(holder, holder.participantName);
		} else {// outgoing items
			alignStatusWithLastLineOutgoing(holder);
		}
	}

	@Override
	public int getViewType() {
		// Separate types for incoming and outgoing match the two layouts, so recycling mostly
		// supplies a view of the right side.
		return isIncoming() ? 2 : 3;
	}
}

/*
 * Builds a chat balloon for one history entry, with the per-kind view building left to
 * getChatView, which getView calls directly. The two binding methods wrap the entry data in a
 * MessageItem according to its entry type. They then set the balloon background and side margin,
 * the text with links, and the long-click and click handlers, and fill the participantName view
 * with a timestamp (incoming) or a read status (outgoing). After binding, a subclass calls the
 * matching alignment method, as MessageItem3 does. That method measures the text and visible
 * status views and decides whether the status row sits beside the last text line or below it. The
 * activity and the inherited adapter field, both set in the constructors, are shared by all these
 * steps.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCall;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.Date;

/**
 * Abstract because only the view-building step differs per balloon kind. The constructors store
 * the Activity for strings, dates and sender binding, and store the fragment in the inherited
 * adapter field.
 */
public abstract class BaseMessageItem extends MessageItem2 implements SmsMessageItem {

	protected Activity activity;

	public BaseMessageItem(Activity activity, BaseChatFragment adapter, HistoryEntry chatEntry) {
		super(chatEntry);
		this.activity = activity;
		this.adapter = adapter;
	}

	/**
	 * Same as the first constructor but also forwards deletedEntry to the parent constructor.
	 */
	public BaseMessageItem(Activity activity, BaseChatFragment adapter,
			HistoryEntry chatEntry, HistoryEntry deletedEntry) {
		super(chatEntry, deletedEntry);
		this.activity = activity;
		this.adapter = adapter;
	}

	/**
	 * Implementations inflate or reuse convertView, bind it and return it; getView hands that
	 * result straight back to the list.
	 */
	abstract View getChatView(final int position, View convertView,
			ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter);

	@Override
	public View getView(final int position, View convertView, ViewGroup parent,
			LayoutInflater inflater, ChatAdapter adapter) {
		return getChatView(position, convertView, parent, inflater, adapter);
	}

	/**
	 * Binds an incoming balloon; the sender line is bound only when senderURI is non-null and the
	 * wrapped MessageItem has no ChatMessage.
	 */
	protected void setIncomingInstantMessageViewComponents(final View v, ViewHolder holder,
			HistoryEntryPreview preview, final int position, URI senderURI) {
		MessageItem message = null;
		final boolean inDeleteMode = adapter.isInDeleteMode();
		// The entry type chooses the cast of the payload: 131072 to EnrichedCallingPostCall, 1 to
		// GroupChatMessage or ChatMessage depending on isGC, 2 to FileTransferInfo together with
		// this item's text preview. Any other type returns before the view is touched, so a
		// recycled view keeps what it showed last.
		if (preview.getEntry().getHistoryId().getEntryType() == 131072) {
			EnrichedCallingPostCall postCallData = (EnrichedCallingPostCall) ((HistoryEntryData) preview.getEntry()).getData();
			message = new MessageItem(postCallData);
		} else if (preview.getEntry().getHistoryId().getEntryType() == 1) {
			if (preview.getEntry().isGC()) {
				GroupChatMessage cm = (GroupChatMessage) ((HistoryEntryData) preview.getEntry()).getData();
				message = new MessageItem(cm);
			} else {
				ChatMessage cm = (ChatMessage) ((HistoryEntryData) preview.getEntry()).getData();
				message = new MessageItem(cm);
			}
		} else if (preview.getEntry().getHistoryId().getEntryType() == 2) {
			FileTransferInfo fileTransferInfo = (FileTransferInfo) ((HistoryEntryData) preview.getEntry()).getData();
			message = new MessageItem(fileTransferInfo, this.chatEntry.getTextPreview());
		} else {
			return;
		}

		final RelativeLayout sideWrapper = (RelativeLayout) v
				.findViewById(R.id.rl_message_container);

		final LinearLayout messageWrapper = (LinearLayout) v
				.findViewById(R.id.ll_message_container);

		// The incoming flag is read from the entry itself, so the background follows the entry's
		// direction.
		setBackgroundResource(sideWrapper, messageWrapper,
				HistoryEntryUtils.isIncoming(preview.getEntry()), false, null);

		sideWrapper.setOnLongClickListener(createLongClickListener(adapter,
				position, v));

		// With a sender line the balloon keeps the wider avatar margin on its right; otherwise it
		// uses the plain side margin.
		if (senderURI != null && message.getChatMessage() == null) {
			bindGroupSender(activity, preview.getEntry(), senderURI, v);
			AppUtils.setRightMargin(sideWrapper, this.adapter.balloonSideMarginWithAvatar);
		} else
			AppUtils.setRightMargin(sideWrapper, this.adapter.balloonSideMargin);

		String timestamp;
		SpannableString tst;

		// Type 0 casts this item's own entry data to ChatMessage to decide on the timestamp row;
		// every other type only takes the text preview and leaves the row's visibility as it was.
		switch (message.getType()) {
		case 0:
			//Gets the message instance inside the history entry
			ChatMessage chatMessage = (ChatMessage)((HistoryEntryData) chatEntry.getEntry()).getData();
			tst = chatEntry.getTextPreview();

			// The row is cleared as well as hidden so a recycled view never carries an old time
			// into alignStatusWithLastLineIncoming.
			if (adapter.isInDeleteMode() || !shouldShowTimestamp(chatMessage, position)) {
				holder.participantName.setVisibility(View.GONE);
				holder.participantName.setText("");
			} else {
				holder.participantName.setVisibility(View.VISIBLE);
				timestamp = AppUtils.getFormattedDate(activity, chatMessage.getTimestamp());
				holder.participantName.setText(timestamp);
			}

			break;
		default:
			tst = chatEntry.getTextPreview();
			break;
		}

		// Links are added after the text is set; in delete mode the movement method is removed so
		// taps on links do nothing while rows are being selected.
		holder.locationLabel.setText(tst);
		AppUtils.addLinks(holder.locationLabel);
		if (inDeleteMode)
			holder.locationLabel.setMovementMethod(null);
		// The text view gets the same long-click listener as the wrapper, so a long press on the
		// text acts like one on the balloon.
		holder.locationLabel.setOnLongClickListener(createLongClickListener(adapter, position, v));

		applyTextLayout(holder, holder.locationLabel);

		// Repeats the delete-mode hide here because the default switch branch never touches the
		// timestamp row.
		if (inDeleteMode)
			holder.participantName.setVisibility(View.GONE);

		// A long press on the row outside the balloon opens the background selection dialog;
		// returning true consumes the event.
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				adapter.showBackgroundSelectionDialog();
				return true;
			}
		});

		applyBubbleLayout(holder, sideWrapper);

		applyTextLayout(holder, holder.locationLabel);

		// Taps on the row area go through emptySpaceClicked to the fragment.
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				emptySpaceClicked();
			}
		});

		// Disable Sound
		v.setSoundEffectsEnabled(false);
	}

	/**
	 * Verifies if should show the timestamp for a message
	 * @param chatMessage ChatMessage
	 * @param currentIndex Current position to verify
	 * @return boolean
	 */
	private boolean shouldShowTimestamp(ChatMessage chatMessage, int currentIndex) {
		// Only IM-tech messages can show a time; any other tech returns false. When the minute
		// difference between history and message timestamps is above 15, the time is always shown.
		// Otherwise it shows only if the adapter's last incoming SMS date at this position exists
		// and is after the message timestamp. Examples: a difference of 20 gives true; a
		// difference of 3 with no date at that position gives false.
		if (chatMessage.getTech() == ChatMessage.Tech.TECH_IM) {
			long diff = AppUtils.getMinutesDifference(chatMessage.getHistoryTimestamp(), chatMessage.getTimestamp());
			if (diff <= 15) {
				Date dateAtCurrentPosition = adapter.getLastIncomingSmsTimestamp(currentIndex);
                return dateAtCurrentPosition != null && dateAtCurrentPosition.after(chatMessage.getTimestamp());
			}
			return true;
		}
		return false;
	}

	/**
	 * Overload with no sender, so no sender line is bound and the plain side margin is used.
	 */
	protected void setIncomingInstantMessageViewComponents(final View v, ViewHolder holder,
			HistoryEntryPreview entryPreview, final int position) {
		setIncomingInstantMessageViewComponents(v, holder, entryPreview, position, null);
	}

	/**
	 * Binds an outgoing balloon with the same entry-type dispatch and early return as the incoming
	 * method.
	 */
	protected void setOutgoingInstantMessageViewComponents(final View v, ViewHolder holder,
			final HistoryEntryPreview entryPreview, final int position) {
		MessageItem message = null;
		if (entryPreview.getEntry().getHistoryId().getEntryType() == 131072) {
			EnrichedCallingPostCall postCallData = (EnrichedCallingPostCall) ((HistoryEntryData) entryPreview.getEntry()).getData();
			message = new MessageItem(postCallData);
		} else if (entryPreview.getEntry().getHistoryId().getEntryType() == 1) {
			if (entryPreview.getEntry().isGC()) {
				GroupChatMessage cm = (GroupChatMessage) ((HistoryEntryData) entryPreview
						.getEntry()).getData();
				message = new MessageItem(cm);
			} else {
				ChatMessage cm = (ChatMessage) ((HistoryEntryData) entryPreview
						.getEntry()).getData();
				message = new MessageItem(cm);
			}
		} else if (entryPreview.getEntry().getHistoryId().getEntryType() == 2) {
			FileTransferInfo fileTransferInfo = (FileTransferInfo) ((HistoryEntryData) entryPreview
					.getEntry()).getData();
			message = new MessageItem(fileTransferInfo, this.chatEntry.getTextPreview());
		} else {
			return;
		}

		final RelativeLayout sideWrapper = (RelativeLayout) v
				.findViewById(R.id.rl_message_container);

		final LinearLayout messageWrapper = (LinearLayout) v
				.findViewById(R.id.ll_message_container);

		setBackgroundResource(sideWrapper, messageWrapper,
				HistoryEntryUtils.isIncoming(entryPreview.getEntry()), false, null);
		// Outgoing balloons always use the plain margin, on the left.
		AppUtils.setLeftMargin(sideWrapper, this.adapter.balloonSideMargin);

		applyBubbleLayout(holder, sideWrapper);

		// Sets the status, delivery and sending icons and the participantName view from the
		// message state first. The read-status branch below may then override participantName and
		// hide statusIcon, so this call must stay before the switch.
		updateStatusIconWithState(activity, holder.statusIcon, holder.deliveryIcon, 
				holder.sendingIcon, holder.participantName,
				message.getState(), message.getTimeoutState(),
				message.getTech() == 1,
				entryPreview.getEntry(),
				position, v);

		sideWrapper.setOnLongClickListener(createLongClickListener(adapter, position, v));
		TextView tv_timeLeft = holder.participantName;

		String timestamp = "";
		SpannableString tst;

		switch (message.getType()) {
		case 0:
			//Gets the message instance inside the history entry
			ChatMessage chatMessage = (ChatMessage)((HistoryEntryData) this.chatEntry.getEntry()).getData();	
			tst = this.chatEntry.getTextPreview();

			// The read status is only shown on the last displayed IM when display notifications are enabled
			if (adapter.isInDeleteMode() || !isLastDisplayedMessage() || 
					chatMessage.getState() != ChatMessage.State.STATE_DISPLAYED ||
					!PreferencesHelper.isSendImDisplayNotificationEnabled() ||
					chatMessage.getTech() == ChatMessage.Tech.TECH_XMS) {
				// Hidden and cleared when any read-status condition fails, so a reused view shows
				// no stale read text.
				tv_timeLeft.setVisibility(View.GONE);				
				tv_timeLeft.setText("");
			} else {
				tv_timeLeft.setVisibility(View.VISIBLE);

				// Example: a state time 8 minutes after the message gives the read string followed
				// by the formatted state time; 5 minutes or less gives the read string alone.
				long diff = AppUtils.getMinutesDifference(chatMessage.getStateTimestamp(), message.getTimestamp());
				if (diff > 5)
					timestamp = activity.getString(R.string.chat_message_read_status) + ", " + AppUtils.getFormattedTime(chatMessage.getStateTimestamp());
				else {
					timestamp = activity.getString(R.string.chat_message_read_status);
				}

				// The read text takes the place of the status icon, so
				// alignStatusWithLastLineOutgoing then counts only the text width.
				holder.statusIcon.setVisibility(View.GONE);
				tv_timeLeft.setText(timestamp);
			}
			break;
		default:
			tst = this.chatEntry.getTextPreview();
			break;
		}

		holder.locationLabel.setText(tst);
		AppUtils.addLinks(holder.locationLabel);
		// In delete mode links stop reacting to taps, as in the incoming method.
		if(this.adapter.isInDeleteMode()){
			holder.locationLabel.setMovementMethod(null);	
		}
		holder.locationLabel.setOnLongClickListener(createLongClickListener(adapter, position, v));

		applyTextLayout(holder, holder.locationLabel);

		v.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View view) {
				adapter.showBackgroundSelectionDialog();
				return true;
			}
		});

		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				emptySpaceClicked();
			}
		});

		// Disable Sound
		v.setSoundEffectsEnabled(false);
	}

	protected void emptySpaceClicked() {
		this.adapter.emptySpaceClicked();
	}

	/**
	 * Align status information (check mark, "sending" icon, etiquette text) with the last line of the
	 * message, on an outgoing message
	 * 
	 * @param holder
	 *            view holder of the view where the alignment will be
	 *            performed
	 */
	protected void alignStatusWithLastLineOutgoing(ViewHolder holder) {
		
		// There is a status row when the status icon, the sending icon or the participantName text
		// is visible.
		boolean hasStatus = false;
		if (holder.statusIcon.getVisibility() == View.VISIBLE || holder.sendingIcon.getVisibility() == View.VISIBLE || holder.participantName.getVisibility() == View.VISIBLE) {
			hasStatus = true;
		}
		
		// The progressWrapper layout params are changed in place, and only when a value differs.
		LinearLayout.LayoutParams progWrapperParams = (LinearLayout.LayoutParams) holder.progressWrapper.getLayoutParams();
		int topMargin = 0;
		
		if (hasStatus) {
			// Get all text lines
			String[] lines = holder.locationLabel.getText().toString().split("\n");
			// charCounter tracks where each line starts in the full text. For "ab\ncde" the ranges
			// measured are 0–2 and 3–6, and textMinWidth becomes the widest of those span-aware
			// widths.
			int charCounter = 0;
			int textMinWidth = 0;

			// Iterate through each text line
			for (String line : lines) {
				// Set max Width between old and current line width
				textMinWidth = Math.max(
						textMinWidth,
						(int) AppUtils.measureSpannableText(holder.locationLabel.getText(),
								charCounter, charCounter + line.length(), holder.locationLabel.getPaint()));
				// Increment charCounter for the next line, skipping the line break
				charCounter += line.length() + 1;
			}
			
			// The status width is the sending icon width, replaced by the status icon width when
			// that is visible. The participantName text width plus its left and right padding is
			// then added, which relies on fixed icon widths in the layout params.
			int statusWidth = 0;
			// Use the sendingIcon width if it is shown
			if (holder.sendingIcon.getVisibility() == View.VISIBLE) {
				statusWidth = holder.sendingIcon.getLayoutParams().width;
			}

			// The statusIcon width replaces the sendingIcon width if it is shown
			if (holder.statusIcon.getVisibility() == View.VISIBLE) {
				statusWidth = holder.statusIcon.getLayoutParams().width;
			}
			
			if (holder.participantName.getVisibility() == View.VISIBLE) {
				statusWidth += (int)(holder.participantName.getPaint().measureText(holder.participantName.getText(), 0, holder.participantName.getText().length()) + 
						holder.participantName.getPaddingRight() + holder.participantName.getPaddingLeft());
			}

			int padding = (int) adapter.getResources().getDimension(R.dimen.chat_bubble_status_padding);
			
			// The target width is the widest line plus status plus padding, capped by the
			// adapter's maximum balloon width, which shrinks by two half dimensions during a call.
			// Example: 200 + 60 + 10 = 270, unless the cap is lower.
			int maxTextWidth = (int) Math.min(textMinWidth + statusWidth + padding, 
					adapter.maxBalloonTextViewWidth - (oncall ? adapter.getResources().getDimension(R.dimen.vf_dim_half) * 2 : 0));
			// Rewraps the text at that width minus the label's horizontal padding to find how wide
			// the last wrapped line really is.
			StaticLayout layout = new StaticLayout(holder.locationLabel.getText(),
					holder.locationLabel.getPaint(), maxTextWidth - holder.locationLabel.getPaddingLeft() - holder.locationLabel.getPaddingRight(),
					Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
			float lastLineWidth = layout.getLineWidth((layout.getLineCount() - 1));
			// If the status plus padding is wider than the space left after the last line, the
			// status stays below the text at the quarter left margin.
			if (statusWidth + padding > (int)(maxTextWidth - holder.locationLabel.getPaddingLeft() - holder.locationLabel.getPaddingRight() - lastLineWidth)) {//fits the last line?
				if (progWrapperParams.leftMargin != (int)(adapter.getResources().getDimension(R.dimen.vf_dim_quarter)))
					progWrapperParams.leftMargin = (int)(adapter.getResources().getDimension(R.dimen.vf_dim_quarter));
			} else {
				topMargin = -(int)(adapter.getResources().getDimension(R.dimen.vf_dim_ten));
				int leftMargin = (int) Math.min(lastLineWidth + adapter.getResources().getDimension(R.dimen.chat_bubble_status_padding),
						maxTextWidth - statusWidth);
				if (progWrapperParams.leftMargin != leftMargin)
					progWrapperParams.leftMargin = leftMargin;
			}
		} else {
			if (progWrapperParams.leftMargin != (int)(adapter.getResources().getDimension(R.dimen.vf_dim_quarter)))
				progWrapperParams.leftMargin = (int)(adapter.getResources().getDimension(R.dimen.vf_dim_quarter));
		}
		
		// Reset to 0 whenever the status is not pulled up, so a recycled view drops an earlier
		// negative margin.
		if(progWrapperParams.topMargin != topMargin) {
			progWrapperParams.topMargin = topMargin;
		}

		// The text keeps no bottom margin when a status row follows it; otherwise it gets the
		// quarter margin.
		if (hasStatus) {
			((LinearLayout.LayoutParams) holder.locationLabel.getLayoutParams()).bottomMargin = 0;
		} else {
			((LinearLayout.LayoutParams) holder.locationLabel.getLayoutParams()).bottomMargin = (int)adapter.getResources().getDimension(R.dimen.vf_dim_quarter);
		}
	}

	/**
	 * Align status information (check mark, "sending" icon, etiquette text) with the last line of the
	 * message, on an incoming message
	 * 
	 * @param holder
	 *            view holder of the view where the alignment will be
	 *            performed
	 * @param participantNameTextView textview with the information
	 */
	protected void alignStatusWithLastLineIncoming(ViewHolder holder, TextView participantNameTextView) {
		
		// With no status view, only the text bottom margin is set, to half, and no status layout
		// is adjusted.
		if (participantNameTextView == null) {
			((LinearLayout.LayoutParams) holder.locationLabel.getLayoutParams()).bottomMargin = (int)adapter.getResources().getDimension(R.dimen.vf_dim_half);
		} else {
			boolean hasStatus = false;
			if (participantNameTextView.getVisibility() == View.VISIBLE) {
				hasStatus = true;
			}

			// Unlike the outgoing case, the status text view's own layout params are moved, not
			// progressWrapper.
			LinearLayout.LayoutParams progWrapperParams = (LinearLayout.LayoutParams) participantNameTextView.getLayoutParams();
			int topMargin = 0;
			
			if (hasStatus) {
				// Get all text lines
				String[] lines = holder.locationLabel.getText().toString().split("\n");
				int charCounter = 0;
				int textMinWidth = 0;
	
				// Iterate through each text line
				for (String line : lines) {
					// Set max Width between old and current line width
					textMinWidth = Math.max(
							textMinWidth,
							(int) AppUtils.measureSpannableText(holder.locationLabel.getText(),
									charCounter, charCounter + line.length(), holder.locationLabel.getPaint()));
					// Increment charCounter for the next line, skipping the line break
					charCounter += line.length() + 1;
				}
				
				// Only the status text width counts here, with no icon and no padding of the
				// status view.
				int statusWidth = 0;
				
				if (participantNameTextView.getVisibility() == View.VISIBLE) {
					statusWidth += (int)(participantNameTextView.getPaint().measureText(participantNameTextView.getText(), 0, participantNameTextView.getText().length()));
				}

				int padding = (int) adapter.getResources().getDimension(R.dimen.chat_bubble_status_padding);
				
				// The cap is the group chat width when this item is an InstantMessageView, else
				// the normal balloon width; there is no on-call reduction.
				int maxTextWidth = Math.min(textMinWidth + statusWidth + padding, 
						this instanceof InstantMessageView ? adapter.maxBalloonTextViewWidthGC : adapter.maxBalloonTextViewWidth);
				StaticLayout layout = new StaticLayout(holder.locationLabel.getText(),
						holder.locationLabel.getPaint(), maxTextWidth - holder.locationLabel.getPaddingLeft() - holder.locationLabel.getPaddingRight(),
						Layout.Alignment.ALIGN_NORMAL, 1f, 0, false);
				float lastLineWidth = layout.getLineWidth((layout.getLineCount() - 1));
				if (statusWidth + padding > (int)(maxTextWidth - holder.locationLabel.getPaddingLeft() - holder.locationLabel.getPaddingRight() - lastLineWidth)) {//fits the last line?
					if (progWrapperParams.leftMargin != (int)(adapter.getResources().getDimension(R.dimen.vf_dim_quarter)))
						progWrapperParams.leftMargin = (int)(adapter.getResources().getDimension(R.dimen.vf_dim_quarter));
				} else {
					// Same placement rule as for outgoing balloons: pull the status up by the ten
					// dimension and place it after the last wrapped line.
					topMargin = -(int)(adapter.getResources().getDimension(R.dimen.vf_dim_ten));
					int leftMargin = (int) Math.min(lastLineWidth + adapter.getResources().getDimension(R.dimen.chat_bubble_status_padding),
							maxTextWidth - statusWidth);
					if (progWrapperParams.leftMargin != leftMargin)
						progWrapperParams.leftMargin = leftMargin;
				}
	
			} else {
				if (progWrapperParams.leftMargin != (int)(adapter.getResources().getDimension(R.dimen.vf_dim_quarter)))
					progWrapperParams.leftMargin = (int)(adapter.getResources().getDimension(R.dimen.vf_dim_quarter));
			}
	
			if(progWrapperParams.topMargin != topMargin) {
				progWrapperParams.topMargin = topMargin;
			}
	
			// Without a visible status the text gets the half bottom margin, larger than the
			// quarter used for outgoing balloons.
			if (hasStatus) {
				((LinearLayout.LayoutParams) holder.locationLabel.getLayoutParams()).bottomMargin = 0;
			} else {
				((LinearLayout.LayoutParams) holder.locationLabel.getLayoutParams()).bottomMargin = (int)adapter.getResources().getDimension(R.dimen.vf_dim_half);
			}
		}
	}
}

/*
 * Renders the body of one chat message row, incoming or outgoing, for both one-to-one and group
 * messages. getView stores the inflater and hands off to the subclass's getChatView, which reuses
 * or inflates a row and then calls one of the two setup methods below. Each setup method wraps the
 * entry in an InstantMessageWrapper, styles and pads the balloon, fills the text from
 * mMessageWrapper, and decides whether the time view shows a sent or read note. It then wires the
 * long-click, click and delete listeners. alignStatusWithLastLineOutgoing reads the visibility and
 * text those methods set, so it must run after them.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.text.Layout;
import android.text.SpannableString;
import android.text.StaticLayout;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.GroupChatFragment;
import com.calmetra.wmc.emoticons.EmoticonManager;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

public abstract class MessageEntryChat extends MessageEntry {
    /**
     * Used for string resources, the emoticon manager, date formatting and group contact info.
     */
    private Activity mActivity;
    /**
     * Overwritten with the adapter's inflater on every getView call.
     */
    private LayoutInflater mInflater;

    /**
     * The entry goes to the superclass; the fragment is kept in the inherited mChatFragment, which
     * every render step reads for margins, delete mode and dialogs.
     */
    public MessageEntryChat(Activity activity, BaseChatFragment baseChatFragmentObject, Entry message) {
        super(message);
        this.mActivity = activity;
        this.mChatFragment = baseChatFragmentObject;

    }

    /**
     * Records the inflater, then returns whatever row view the subclass builds.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapterObject) {
        mInflater = inflater;
        return getChatView(position, convertView, parent, inflater, chatAdapterObject);
    }

    /**
     * Implementations return the row for this entry, reusing convertView when it fits, and must
     * call one of the setup methods.
     */
    abstract View getChatView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapterObject);

    /**
     * A null contactURI means no sender header is drawn. A non-null URI with a group message adds
     * the group contact info and uses the group balloon margin.
     */
    protected void setIncomingInstantMessageViewComponents(View convertView, InstantMessageViewHolder holder, EntryWrapper entryWrapper,
                                                           int position, URI contactURI) {

        boolean deleteMode = mChatFragment.isInDeleteMode();
        InstantMessageWrapper im;
        // Any entry that is not a ChatMessageEntry is cast to GroupChatMessageEntry, so other
        // entry types throw ClassCastException here.
        if (entryWrapper.getEntry() instanceof ChatMessageEntry) {
            com.dortatra.wcl.ChatMessage chatMessage = ((ChatMessageEntry) entryWrapper.getEntry()).getData();
            im = new InstantMessageWrapper(chatMessage);
        } else {
            com.dortatra.wcl.GroupChatMessage groupChatMessage = ((GroupChatMessageEntry) entryWrapper.getEntry()).getData();
            im = new InstantMessageWrapper(groupChatMessage);
        }

        RelativeLayout mainContainerBase = (RelativeLayout) convertView.findViewById(R.id.rl_message_container);
        LinearLayout mainContainer = (LinearLayout) convertView.findViewById(R.id.ll_message_container);

        setBackgroundResource(mainContainerBase, mainContainer, entryWrapper.getEntry().isIncoming(), false, null);
        mainContainerBase.setOnLongClickListener(longClickListner(mChatFragment, position, convertView));

        // Set timestamp
        setTimestamp(holder.time, entryWrapper.getTimestamp());

        // One-to-one messages use marginBalloon even when a contactURI is passed; only group
        // messages with a sender URI use marginBalloonGC.
        if (contactURI == null || im.getChatMessage() != null) {
            Utils.setRightMargin(mainContainerBase, mChatFragment.marginBalloon);
        } else {
            setGroupChatContactInfo(mActivity, entryWrapper.getEntry(), contactURI, convertView);
            Utils.setRightMargin(mainContainerBase, mChatFragment.marginBalloonGC);
        }

        // Set the message content
        TextView sentStatus = holder.time;
        // Rows are recycled, so the text is cleared first and the new content is appended onto an
        // empty view.
        holder.message.setText("");
        SpannableString ss;
        // Group content has emoticons turned into images only inside a GroupChatFragment;
        // elsewhere the stored text preview is shown.
        if (im.getChatMessage() == null) {
            GroupChatMessage gcMessage = ((GroupChatMessageEntry) mMessageWrapper.getEntry()).getData();
            String messageContent = gcMessage.getContent();
            if (mChatFragment instanceof GroupChatFragment) {
                EmoticonManager emoticonManager = EmoticonManager.getInstance(mActivity);
                ss = emoticonManager.replaceEmoticonsWithImages(mActivity, messageContent, R.dimen.emoticon_chat_balloon, false);
            } else {
                ss = mMessageWrapper.getTextPreview();
            }
        } else {
            com.dortatra.wcl.ChatMessage iMessage = ((ChatMessageEntry) mMessageWrapper.getEntry()).getData();
            ss = mMessageWrapper.getTextPreview();

            // The time view doubles as the sent status. It is shown outside delete mode when
            // needToShowSFTimestamp allows it. Otherwise it is hidden and emptied so a recycled
            // row keeps no old date.
            if (!mChatFragment.isInDeleteMode() && needToShowSFTimestamp(iMessage, position)) {
                sentStatus.setVisibility(View.VISIBLE);
                sentStatus.setText(Utils.getFormattedDate(mActivity, iMessage.getTimestamp(), iMessage.getHistoryTimestamp()));
            } else {
                sentStatus.setVisibility(View.GONE);
                sentStatus.setText("");
            }
        }

        // A null preview leaves the message view empty.
        if (ss != null) {
            holder.message.append(ss);
        }

        // Runs after the text is set so links are found in the final content; ALL covers web URLs,
        // email addresses, phone numbers and map addresses.
        Linkify.addLinks(holder.message, Linkify.ALL);
        holder.message.setOnLongClickListener(longClickListner(mChatFragment, position, convertView));
        addDeleteClickListener(holder, holder.message);

        // The group path never touches the time view's visibility, so this is the only place it
        // gets hidden for group rows in delete mode.
        if (deleteMode) {
            sentStatus.setVisibility(View.GONE);
        }

        // Handle long click on background
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        setDeleteMode(holder, mainContainerBase);

        addDeleteClickListener(holder, holder.message);

        // Taps on the row outside the balloon are forwarded to the fragment.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emptySpaceClicked();
            }
        });

        // Turns off the click sound for taps on the row itself.
        convertView.setSoundEffectsEnabled(false);
    }

    /**
     * Only TECH_IM messages qualify. A minutes difference above 15 between history and message
     * timestamps returns true: 16 shows the time, 15 falls through to the SMS check.
     */
    private boolean needToShowSFTimestamp(final com.dortatra.wcl.ChatMessage iMessage, final int position) {
        if (iMessage.getTech() != com.dortatra.wcl.ChatMessage.Tech.TECH_IM) {
            return false;
        }
        // Messages delayed by more than fifteen minutes always show the timestamp
        if (Utils.getMinutesDifference(iMessage.getHistoryTimestamp(), iMessage.getTimestamp()) > 15) {
            return true;
        }

        // Otherwise the time shows only when the fragment's last incoming SMS for this position is
        // newer than this message; no such SMS gives false.
        final com.dortatra.wcl.ChatMessage lastSms = mChatFragment.getLastIncomingSms(position);
        return (lastSms != null && lastSms.getTimestamp().after(iMessage.getTimestamp()));
    }

    /**
     * One-to-one form: passes a null contactURI, so no group sender info is drawn.
     */
    protected void setIncomingInstantMessageViewComponents(View convertView, InstantMessageViewHolder holder, EntryWrapper entryWrapper,
                                                           int position) {
        setIncomingInstantMessageViewComponents(convertView, holder, entryWrapper, position, null);
    }

    /**
     * Outgoing balloons get a left margin and a delivery status icon. The time view may show a
     * read note instead of a sent time.
     */
    protected void setOutgoingInstantMessageViewComponents(View convertView, InstantMessageViewHolder holder, EntryWrapper entryWrapper,
                                                           int position) {
        InstantMessageWrapper im;
        if (entryWrapper.getEntry() instanceof ChatMessageEntry) {
            ChatMessage chatMessage = ((ChatMessageEntry) entryWrapper.getEntry()).getData();
            im = new InstantMessageWrapper(chatMessage);
        } else {
            GroupChatMessage groupChatMessage = ((GroupChatMessageEntry) entryWrapper.getEntry()).getData();
            im = new InstantMessageWrapper(groupChatMessage);
        }

        RelativeLayout mainContainerBase = (RelativeLayout) convertView.findViewById(R.id.rl_message_container);
        LinearLayout mainContainer = (LinearLayout) convertView.findViewById(R.id.ll_message_container);

        setBackgroundResource(mainContainerBase, mainContainer, entryWrapper.getEntry().isIncoming(), false, null);

        Utils.setLeftMargin(mainContainerBase, mChatFragment.marginBalloon);

        setDeleteMode(holder, mainContainerBase);

        // Status drawing depends on the message state, the timeout state, whether the message went
        // as XMS, and whether the fragment reports capabilities.
        setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation, im.getState(), im.getTimeoutState(),
                im.getTech() == InstantMessageWrapper.InstantMessageWrapperTech.TECH_XMS, mChatFragment.hasCapabilities(),
                entryWrapper.getEntry());

        // Set timestamp
        setTimestamp(holder.time, entryWrapper.getTimestamp());

        mainContainerBase.setOnLongClickListener(longClickListner(mChatFragment, position, convertView));

        // Set the message content
        TextView readStatus = holder.time;
        holder.message.setText("");
        SpannableString ss;

        if (im.getChatMessage() == null) {
            ss = mMessageWrapper.getTextPreview();
        } else {
            com.dortatra.wcl.ChatMessage iMessage = ((ChatMessageEntry) mMessageWrapper.getEntry()).getData();
            ss = mMessageWrapper.getTextPreview();

            // The read note needs all five conditions: not in delete mode, this is the last
            // displayed message, its state is STATE_DISPLAYED, display notifications are enabled
            // in preferences, and it was not sent as XMS.
            if (!mChatFragment.isInDeleteMode() && isLastDisplayedMessage() && iMessage.getState() == ChatMessage.State.STATE_DISPLAYED
                    && Preferences.isSendImDisplayNotificationEnabled() && iMessage.getTech() != ChatMessage.Tech.TECH_XMS) {
                // If there is already a next display status message, the last outgoing message is not the one with this status
                ChatMessage nextMessage = null;
                if (nextMessage == null || nextMessage.getState() != ChatMessage.State.STATE_DISPLAYED) {
                    readStatus.setVisibility(View.VISIBLE);

                    // If the state changed more than 5 minutes after the message time, the read
                    // string gets a comma and the formatted read time. With exactly 5 minutes only
                    // the read string shows.
                    if (Utils.getMinutesDifference(iMessage.getStateTimestamp(), im.getTimestamp()) > 5) {
                        readStatus.setText(mActivity.getString(R.string.chat_message_read_status) + ", "
                                + Utils.getFormattedTime(iMessage.getStateTimestamp()));
                    } else {
                        readStatus.setText(mActivity.getString(R.string.chat_message_read_status));
                    }
                    // The read note takes the place of the status icon, so the icon is hidden.
                    holder.status.setVisibility(View.GONE);
                }
            } else {
                // Cleared as well as hidden so a recycled row keeps no old read text.
                readStatus.setVisibility(View.GONE);
                readStatus.setText("");
            }
        }

        if (ss != null) {
            holder.message.append(ss);
        }

        Linkify.addLinks(holder.message, Linkify.ALL);
        holder.message.setOnLongClickListener(longClickListner(mChatFragment, position, convertView));
        addDeleteClickListener(holder, holder.message);

        // Handle long click on background
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emptySpaceClicked();
            }
        });

        convertView.setSoundEffectsEnabled(false);
    }

    /**
     * Delegates to the fragment so the row needs no click logic of its own.
     */
    private void emptySpaceClicked() {
        mChatFragment.emptySpaceClicked();
    }

    /**
     * Aligns the status with the last line of the message
     *
     * @param holder
     */
    protected void alignStatusWithLastLineOutgoing(InstantMessageViewHolder holder) {

        // The status container holds the sending animation, the status icon and the time. If none
        // is visible, it falls back to default margins.
        boolean isAnyStatusVisible = holder.sendingAnimation.getVisibility() == View.VISIBLE ||
                holder.status.getVisibility() == View.VISIBLE ||
                holder.time.getVisibility() == View.VISIBLE;

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.statusContainer.getLayoutParams();
        // Verify if status is visible
        int topMargin = 0;
        if (isAnyStatusVisible) {
            // Get text width
            String[] lines = holder.message.getText().toString().split("\n");
            int index = 0;
            int textWidth = 0;
            for (String line : lines) {
                textWidth = (int) Math.max(textWidth,
                        Utils.measureSpannableText(holder.message.getText(),
                                index,
                                line.length() + index,
                                holder.message.getPaint()));
                // Skip the line break as well
                index += line.length() + 1;
            }
            // Get total status width
            int totalStatusWidth = 0;
            // Check if status is shown or sending animation is shown
            if (holder.sendingAnimation.getVisibility() == View.VISIBLE) {
                // Only one icon width counts: if the status icon is also visible, its width
                // replaces the animation's instead of adding to it.
                totalStatusWidth = holder.sendingAnimation.getLayoutParams().width;
            }
            if (holder.status.getVisibility() == View.VISIBLE) {
                totalStatusWidth = holder.status.getLayoutParams().width;
            }
            if (holder.time.getVisibility() == View.VISIBLE) {
                // The time text width plus its left and right padding is added to the icon width.
                totalStatusWidth += holder.time.getPaint().measureText(holder.time.getText(), 0, holder.time.getText().length()) +
                        holder.time.getPaddingRight() +
                        holder.time.getPaddingLeft();
            }
            int horizontalPadding = (int) mChatFragment.getResources().getDimension(R.dimen.chat_bubble_status_padding);
            // Bubble width is the widest line plus the status and padding, capped at
            // maxBalloonTextViewWidth. For example, 120 + 40 + 8 = 168 stays 168 under a cap of
            // 200.
            textWidth = Math.min(textWidth + totalStatusWidth + horizontalPadding, mChatFragment.maxBalloonTextViewWidth);
            // Get the width of the last line
            StaticLayout lineCalculator = new StaticLayout(holder.message.getText(), holder.message.getPaint(),
                    textWidth - holder.message.getPaddingLeft() - holder.message.getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f,
                    false);
            // Lays the text out at that width, less the message view's own padding, to find where
            // the last line ends.
            float lastLineWidth = lineCalculator.getLineWidth(lineCalculator.getLineCount() - 1);
            // Verify if the status can fit on this line
            int availableLineSpace = (int) (textWidth - lastLineWidth);

            // The status fits if its width plus padding is at most the space left after the last
            // line. Example: 168 − 100 = 68 ≥ 48, so it fits. A negative top margin then pulls it
            // onto that line, and the left margin is min(100 + 8, 168 − 40) = 108.
            if (totalStatusWidth + horizontalPadding <= availableLineSpace) {
                topMargin = -(int) mChatFragment.getResources().getDimension(R.dimen.vf_dim_ten);
                // Set the Status left margin
                int marginLeft = (int) Math.min(lastLineWidth + mChatFragment.getResources().getDimension(R.dimen.chat_bubble_status_padding),
                        textWidth - totalStatusWidth);
                if (layoutParams.leftMargin != marginLeft) {
                    layoutParams.leftMargin = marginLeft;
                }
            } else {
                // Set the default left margin
                int marginLeft = (int) mChatFragment.getResources().getDimension(R.dimen.vf_dim_quarter);
                if (layoutParams.leftMargin != marginLeft) {
                    layoutParams.leftMargin = marginLeft;
                }
            }
        } else {
            // Set the default left margin
            int marginLeft = (int) mChatFragment.getResources().getDimension(R.dimen.vf_dim_quarter);
            if (layoutParams.leftMargin != marginLeft) {
                layoutParams.leftMargin = marginLeft;
            }
        }
        if (layoutParams.topMargin != topMargin) {
            layoutParams.topMargin = topMargin;
        }

        // With a status shown the message needs no bottom gap, because the status supplies the
        // spacing; otherwise a quarter-dimension gap is added.
        if (isAnyStatusVisible) {
            ((LinearLayout.LayoutParams) holder.message.getLayoutParams()).bottomMargin = 0;
        } else {
            ((LinearLayout.LayoutParams) holder.message.getLayoutParams()).bottomMargin = (int) mChatFragment.getResources().getDimension
                    (R.dimen.vf_dim_quarter);
        }
    }
}

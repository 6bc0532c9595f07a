package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.GroupChatActivity;
import com.calmetra.wmc.chats.ui.GroupChatFragment;
import com.calmetra.wmc.components.RoundedImageView;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

/**
 * This abstract class is the base class for all the messages that will appear on the list that
 * shows the chat messages.
 * 
 * Messages are represented by instances of the EntryWrapper wrapped in a MessageEntry.
 * 
 * The MessageEntry class also encapsulates standard View caching (using the ViewHolder pattern) and
 * handles various View interactions using listeners.
 */
public abstract class MessageEntry {

    /**
     * Enum that represents all the entries that can be shown on the ListView
     */
    protected enum MESSAGE_ENTRY_TYPE {
        MESSAGE_ENTRY_CALL_INCOMING,
        MESSAGE_ENTRY_CALL_OUTGOING,
        MESSAGE_ENTRY_CHAT_SINGLE_INCOMING,
        MESSAGE_ENTRY_CHAT_SINGLE_OUTGOING,
        MESSAGE_ENTRY_CHAT_GROUP_INCOMING,
        MESSAGE_ENTRY_CHAT_GROUP_OUTGOING,
        MESSAGE_ENTRY_FILE_TRANSFER_INCOMING,
        MESSAGE_ENTRY_FILE_TRANSFER_OUTGOING,
        MESSAGE_ENTRY_LOCATION_INCOMING,
        MESSAGE_ENTRY_LOCATION_OUTGOING,
        MESSAGE_ENTRY_VCARD_INCOMING,
        MESSAGE_ENTRY_VCARD_OUTGOING,
        MESSAGE_ENTRY_SEPARATOR,
        MESSAGE_ENTRY_IS_TYPING,
        MESSAGE_ENTRY_LOAD_MORE,
        MESSAGE_ENTRY_PARTICIPANT,
        MESSAGE_ENTRY_GROUP_FILE_TRANSFER_INCOMING,
        MESSAGE_ENTRY_GROUP_FILE_TRANSFER_OUTGOING,
        MESSAGE_ENTRY_MISSED_MESSAGES_SEPARATOR,
        MESSAGE_ENTRY_GROUP_LOCATION_INCOMING,
        MESSAGE_ENTRY_GROUP_LOCATION_OUTGOING,
        MESSAGE_ENTRY_GROUP_VCARD_INCOMING,
        MESSAGE_ENTRY_GROUP_VCARD_OUTGOING,
        MESSAGE_ENTRY_CALL_END,
        MESSAGE_ENTRY_CALL_INCOMING_COMPOSER,
        MESSAGE_ENTRY_CALL_OUTGOING_COMPOSER
    }

    /**
     * Stack mode is used to flag the layout type of the message.
     * For example, if the <tt>STACK_MODE</tt> is <tt>STACK_MODE.TOP</tt> it means only the
     * messages below the current one can be stacked.
     */
    public enum STACK_MODE {
        /** This message is allowed to stack messages below it. */
        TOP,
        /** This message is allowed to stack messages on top of it. */
        BOTTOM,
        /** This message is allowed to stack messages on top and below of it. */
        TOP_BOTTOM,
        /** This message is not allowed to stack messages neither on top nor below of it. */
        NONE
    }

    /**
     * The ChatFragment instance to which this message entry is associated with
     */
    protected BaseChatFragment mChatFragment;

    /**
     * The wrapper for the message entry
     */
    protected EntryWrapper mMessageWrapper;

    /**
     * The stack mode of the message
     */
    private STACK_MODE mStackMode = STACK_MODE.NONE;

    /**
     * Flag if the message is the last displayed
     */
    private boolean mIsLastDisplayedMessage = false;

    /**
     * Flag if the message is the last delivered
     */
    private boolean mIsLastDeliveredMessage = false;

    /**
     * Flag if the message entry is selected for deletion or not
     */
    private boolean mIsSelectedForDeletion = false;

    /**
     * Flag if the voice call status has to be added on the message or not.
     */
    protected boolean mIsOnCall = false;

    /**
     * The {@link AnimationDrawable} of the message status when sending it
     */
    private AnimationDrawable frameAnimation;

    /**
     * The empty constructor of MessageEntry subclass
     */
    public MessageEntry() { }

    /**
     * The constructor of MessageEntry subclass, which initializes the attributes with the value
     * of the received parameters.
     *
     * @param message - The chat message from data provider
     */
    public MessageEntry(Entry message) {
        mMessageWrapper = new EntryWrapper(message);

        // Every new entry starts as not on a call. Only code that sets mIsOnCall later turns the
        // call line on.
        mIsOnCall = false;
    }

    /**
     * Function used to return the message wrapper
     * @return the message wrapper
     */
    public EntryWrapper getMessage() {
        return mMessageWrapper;
    }

    /**
     * Function used to set the message wrapper
     *
     * @param message the {@link Entry}
     */
    public void setMessage(Entry message) {
        mMessageWrapper = new EntryWrapper(message);
    }

    /**
     * @param message The {@link Entry}
     *
     * @return Returns a negative, zero or positive integer that indicates the chronological
     * position of the given message relative to this message object.
     *
     * The position is given by the history order and, when equal, by the timestamps.
     */
    public int compareTo(Entry message) {
        Entry olderMessage = mMessageWrapper.getEntry();
        // History order decides first, and timestamps are compared only when the orders are equal.
        // The result is negative when the given message comes before this one. For example, a
        // given order of 3 against this entry's 5 gives -1, and 7 against 5 gives 1.
        return message.getHistoryOrder() == olderMessage
                .getHistoryOrder() ? message.getHistoryTimestamp().compareTo(
                        olderMessage.getHistoryTimestamp()) : (message.getHistoryOrder() < olderMessage
                        .getHistoryOrder() ? -1 : 1);
    }

    /**
     * Creates the OnLongClickListner to perform the actions when the user perform a long press
     * on any {@link InstantMessageWrapper} message type.
     *
     * @param fragment the {@link BaseChatFragment}
     * @param position the item position
     * @param anchorView the view the long click dialog is anchored to
     * @return {@link View.OnLongClickListener}
     */
    public View.OnLongClickListener longClickListner(final BaseChatFragment fragment,
            final int position, final View anchorView) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                fragment.showLongClickDialog(position, anchorView);
                // Returning true consumes the long press, so no click is delivered after the
                // dialog opens.
                return true;
            }
        };
    }

    /**
     * Check if the message was incoming or not
     *
     * @return {@code true} if the message was incoming, {@code false} otherwise
     */
    public boolean isIncoming() {
        // A missing wrapper counts as not incoming.
        return mMessageWrapper != null && mMessageWrapper.getEntry().isIncoming();
    }

    /**
     * Sets the status of a given message based on its ImageView, with no timeout and with
     * capabilities available.
     * 
     * @param act             - Activity used to resolve theme attributes
     * @param iv_status       - The ImageView where the status image will be set
     * @param iv_statusFailed - The ImageView where the failed image status will be set
     * @param sending_view    - The ImageView with the sending animation
     * @param message_state   - The state of a given message
     * @param sms             - A flag that says if a given message is an SMS or not
     * @param message         - The message entry
     */
    protected void setMessageStatus(Activity act, ImageView iv_status, ImageView iv_statusFailed,
                                    ImageView sending_view, InstantMessageWrapper.InstantMessageWrapperState message_state, boolean sms, Entry message) {
        setMessageStatus(act, iv_status, iv_statusFailed, sending_view, message_state, ChatMessage.TimeoutState.TIMEOUT_STATE_NONE, sms, true, message);
    }

    /**
     * Sets the status of a given message based on its ImageView. For outgoing group chat
     * messages the status image can be replaced by the partial or delivered group state image.
     * 
     * @param act             Activity used to resolve theme attributes
     * @param iv_status       The ImageView where the status image will be set
     * @param iv_statusFailed The ImageView where the failed image status will be set
     * @param sending_view    The ImageView with the sending animation
     * @param message_state   The state of a given message
     * @param timeoutState    The timeout state of the message
     * @param sms             A flag that says if a given message is an SMS or not
     * @param doCheckCaps     A flag that says if the capabilities are available
     * @param message         The message entry
     */
    protected void setMessageStatus(Activity act, ImageView iv_status, ImageView iv_statusFailed,
                                    ImageView sending_view, InstantMessageWrapper.InstantMessageWrapperState message_state, ChatMessage.TimeoutState timeoutState, boolean sms, boolean doCheckCaps, Entry message) {
        // Do not change status if in delete mode
        if (mChatFragment.isInDeleteMode()) {
            return;
        }

        // reset status if needed
        if (iv_statusFailed != null && iv_statusFailed.getVisibility() == View.VISIBLE) {
            iv_statusFailed.setVisibility(View.GONE);
        }
        iv_status.setVisibility(View.VISIBLE);
        // Listeners are cleared on every bind because only the timeout and group chat paths attach
        // them again.
        iv_status.setOnClickListener(null);
        iv_status.setOnLongClickListener(null);
        if (sending_view != null) {
            sending_view.setVisibility(View.GONE);
            // frameAnimation belongs to this entry and holds the animation started by its last
            // bind. It is stopped before the reference is dropped so that it does not keep running
            // on a view that may now be hidden.
            if (frameAnimation != null) {
                frameAnimation.stop();
                frameAnimation = null;
            }
        }

        // Set status icon and mark content description if needed
        boolean markDescription = true;
        TypedValue value = new TypedValue();
        switch (message_state) {
        case STATE_PENDING:
        case STATE_SENDING:
            // Show timeout or sending animation
            if (timeoutState == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT || (!doCheckCaps && !sms)) {
                setTimeoutImage(act, iv_status, value);
            } else {
                iv_status.setVisibility(View.GONE);
                // Sending image
                if (sending_view != null) {
                    sending_view.setVisibility(View.VISIBLE);
                    if (sms) {
                        sending_view.setImageResource(WmcApplication.getAttributeId(R.attr.imageAnimationSendingSms));
                    } else {
                        sending_view.setImageResource(WmcApplication.getAttributeId(R.attr.imageAnimationSendingChat));
                    }
                    // The sending attributes must resolve to an AnimationDrawable, otherwise this
                    // cast throws a ClassCastException.
                    frameAnimation = (AnimationDrawable) sending_view.getDrawable();
                    frameAnimation.start();
                    sending_view.setContentDescription(message_state.toString());
                }
            }
            break;
        case STATE_SENT:
            if (sms) {
                // SMS sent icon
                act.getTheme().resolveAttribute(R.attr.imageViewSmsSentIcon, value, true);
                iv_status.setImageResource(value.resourceId);
            } else {
                if (timeoutState == ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT || !doCheckCaps) {
                    setTimeoutImage(act, iv_status, value);
                } else {
                    // Chat sent icon
                    act.getTheme().resolveAttribute(R.attr.imageViewChatSentIcon, value, true);
                    iv_status.setImageResource(value.resourceId);
                    // The sent icon is set first so that a group chat state image set by the
                    // helper replaces it. When the helper handles the message it also sets its own
                    // content description, so the generic one is skipped.
                    markDescription = !setPartialDeliveredImage(act, iv_status, value, message);
                }
            }
            break;
        case STATE_DELIVERED:
            // Only the last delivered message shows the delivered icon. Older delivered messages
            // hide their status.
            if (!isLastDeliveredMessage()) {
                iv_status.setVisibility(View.GONE);
            } else {
                if (sms) {
                    // SMS delivered icon
                    act.getTheme().resolveAttribute(R.attr.imageViewSmsDeliveredIcon, value, true);
                } else {
                    // Chat delivered icon
                    act.getTheme().resolveAttribute(R.attr.imageViewChatDeliveredIcon, value, true);
                }

                // setPartialDeliveredImage writes into the same TypedValue, so this line shows
                // whichever icon was resolved last: the group partial or delivered icon if the
                // helper resolved one, otherwise the delivered icon resolved just above.
                markDescription = !setPartialDeliveredImage(act, iv_status, value, message);
                iv_status.setImageResource(value.resourceId);
            }
            break;
        case STATE_DISPLAYED:
            // The read icon needs both flags. A displayed message that is not also the last
            // delivered one shows no status.
            if (!isLastDisplayedMessage() || !isLastDeliveredMessage()) {
                iv_status.setVisibility(View.GONE);
            } else {
                if (sms) {
                    // SMS is displayed icon
                    act.getTheme().resolveAttribute(R.attr.imageViewSmsReadIcon, value, true);
                } else {
                    // Chat is displayed icon
                    act.getTheme().resolveAttribute(R.attr.imageViewChatReadIcon, value, true);
                }
                // As in the delivered case, the helper may overwrite value.resourceId, so the read
                // icon is only used when the helper resolved nothing else.
                markDescription = !setPartialDeliveredImage(act, iv_status, value, message);
                iv_status.setImageResource(value.resourceId);
            }
            break;
        case STATE_FAILED:
            act.getTheme().resolveAttribute(R.attr.imageViewChatErrorIcon, value, true);
            // Failed icon
            Drawable errorDrawable = act.getResources().getDrawable(value.resourceId);
            // Some layouts have a separate failed view and others reuse the status view, so the
            // error icon goes to whichever one exists.
            if (iv_statusFailed != null) {
                iv_status.setVisibility(View.GONE);
                iv_statusFailed.setVisibility(View.VISIBLE);
                iv_statusFailed.setImageResource(value.resourceId);
            } else {
                iv_status.setImageResource(value.resourceId);
                iv_status.setVisibility(View.VISIBLE);
            }
            break;
        default:
            iv_status.setVisibility(View.GONE);
            break;
        }

        // Mark image view content description for accessibility
        if (markDescription) {
            // The enum constant name is used as the accessibility text.
            iv_status.setContentDescription(message_state.toString());
        }
    }

    /**
     * Method to set the partial or delivered state image on the message status
     * 
     * @param act       the current activity
     * @param iv_status the status image
     * @param value     the image resource
     * @param message   the entry message
     * @return {@code true} if it's setup as partial or delivered state, {@code false} otherwise
     */
    private boolean setPartialDeliveredImage(final Activity act, ImageView iv_status, final TypedValue value, final Entry message) {
        // Check if it's a group chat message and is an outgoing one
        if (!message.isIncoming() && (message instanceof GroupChatMessageEntry || GroupChatUtils.isGroupChatURI(message.getPeer()))) {
            // Image status behavior changes for group chats. Check peer states
            boolean showSingleTooltip = false;
            // The group state combines the states of all peers. Partial shows its own icon, any
            // delivered or displayed variant is handled like delivered, and sent may switch to the
            // disabled icon.
            ChatUtils.GC_PARTIAL_STATE gcPeersState = ChatUtils.getGroupChatPartialState(message);

            if (gcPeersState == ChatUtils.GC_PARTIAL_STATE.STATE_PARTIAL) {
                // Use partial delivered image
                act.getTheme().resolveAttribute(R.attr.imageViewChatPartialIcon, value, true);
                iv_status.setImageResource(value.resourceId);
            } else if (gcPeersState == ChatUtils.GC_PARTIAL_STATE.STATE_DELIVERED || gcPeersState == ChatUtils.GC_PARTIAL_STATE.STATE_DISPLAYED
                    || gcPeersState == ChatUtils.GC_PARTIAL_STATE.STATE_DELIVERED_DISPLAYED) {
                // Show better alternative depending if it's the last delivered message
                if (!isLastDeliveredMessage()) {
                    iv_status.setVisibility(View.GONE);
                } else {
                    // Use delivered image
                    act.getTheme().resolveAttribute(R.attr.imageViewChatDeliveredIcon, value, true);
                    iv_status.setImageResource(value.resourceId);
                }
            } else if (gcPeersState == ChatUtils.GC_PARTIAL_STATE.STATE_SENT) {
                // In the sent state the tooltip shown on click also reports display notification
                // support, and the first-time hint below is suppressed.
                showSingleTooltip = true;

                // When display notifications are supported, the icon set by the caller is left
                // unchanged.
                if (!mChatFragment.isGroupDisplayNotificationsSupported()) {
                    // Use delivered notifications disabled icon
                    act.getTheme().resolveAttribute(R.attr.imageViewDeliveredDisabledIcon, value, true);
                    iv_status.setImageResource(value.resourceId);
                }
            }

            final boolean finalCheckDisplayNotificationsSupport = showSingleTooltip;
            // The tooltip listener is attached for every handled group message, even when the
            // status view was hidden above.
            iv_status.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mChatFragment.showPartialDeliveredTooltip(act, v, false, message, finalCheckDisplayNotificationsSupport);
                }
            });

            boolean isTooltipOnScreen = false;
            // The first-time hint appears only while the preference reads false, no dialog is
            // showing and the state is not sent. It also needs a GroupChatFragment with no alias
            // screen open.
            if (!Preferences.getBoolean(act, "group_chat_participants_info_first_tooltip", false) && !DialogManager.isShowingDialog()
                    && !showSingleTooltip) {
                // Check if display notifications are supported and there is no alias dialog open
                if (mChatFragment.isGroupDisplayNotificationsSupported() && mChatFragment instanceof GroupChatFragment && !((GroupChatFragment) mChatFragment).isAliasScreenShowing()) {
                    mChatFragment.showPartialDeliveredTooltipHint(act, iv_status, true);
                    isTooltipOnScreen = true;
                }
                // The participants list is hidden only when the hint was actually shown, so the
                // two do not overlap.
                if (isTooltipOnScreen && act instanceof GroupChatActivity) {
                    ((GroupChatActivity) act).hideSharedContent();
                }
            }
            // This description replaces the generic one. Returning true tells the caller not to
            // overwrite it.
            iv_status.setContentDescription(gcPeersState.toString());
            return true;
        }

        return false;
    }

    /**
     * Method to set the timeout status.
     */
    private void setTimeoutImage(final Activity act, ImageView iv_status, TypedValue value) {
        // Timeout icon
        act.getTheme().resolveAttribute(R.attr.imageViewChatTimeoutIcon, value, true);
        iv_status.setImageResource(value.resourceId);
        // A long press on the timeout icon opens the pending tooltip on demand.
        iv_status.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                mChatFragment.showPendingTooltip(act, v, false, true);
                return true;
            }
        });
        // Show pending tooltip hint in case it hasn't been shown
        boolean isPendingTooltipShown = Preferences.getBoolean(act, "chat_pending_message_tooltip", false);
        // The hint is shown on every bind for as long as this preference reads false.
        if (!isPendingTooltipShown) {
            mChatFragment.showPendingTooltip(act, iv_status, true, true);
        }
    }

    /**
     * Function used to identify if the Entry is a message or not.
     *
     * @return <tt>true</tt> if the Entry is a message or <tt>false</tt> if otherwise (for
     * example a notification).
     */
    public boolean isMessage() {
        return true;
    }

    /**
     * Sets the stack mode of the message
     *
     * @param mode The stack mode
     */
    public void setStackMode(STACK_MODE mode) {
        this.mStackMode = mode;
    }

    /**
     * Gets the stack mode of the message
     *
     * @return The stack mode
     */
    public STACK_MODE getStackMode() {
        return this.mStackMode;
    }

    /**
     * Get message margin (left, top, right, bottom)
     *
     * @return int[]
     */
    protected int[] getMargin() {
        // The indices are left, top, right, bottom. Only indices 1 and 3 change with the stack
        // mode, and NONE keeps the quarter dimension on both.
        int[] margins = new int[] {
                (int) WmcApplication.getContext().getResources().getDimension(R.dimen.vf_dim_half),
                (int) WmcApplication.getContext().getResources().getDimension(R.dimen.vf_dim_quarter),
                (int) WmcApplication.getContext().getResources().getDimension(R.dimen.vf_dim_half),
                (int) WmcApplication.getContext().getResources().getDimension(R.dimen.vf_dim_quarter)};

        switch (getStackMode()) {
        case TOP:
            margins[1] = (int) WmcApplication.getContext().getResources()
                    .getDimension(R.dimen.chat_stacked_message_margin);
            break;
        case BOTTOM:
            margins[3] = (int) WmcApplication.getContext().getResources()
                    .getDimension(R.dimen.chat_stacked_message_margin);
            break;
        case TOP_BOTTOM:
            margins[1] = (int) WmcApplication.getContext().getResources()
                    .getDimension(R.dimen.chat_stacked_message_margin);
            margins[3] = (int) WmcApplication.getContext().getResources()
                    .getDimension(R.dimen.chat_stacked_message_margin);
            break;
        default:
            break;
        }

        return margins;
    }

    /**
     * Sets the timestamp according to the stack mode
     *
     * @param txt_time The Time view
     * @param timestamp The message timestamp
     */
    protected void setTimestamp(TextView txt_time, String timestamp) {
        if ((getStackMode() == STACK_MODE.TOP || getStackMode() == STACK_MODE.NONE) && !mChatFragment.isInDeleteMode()) {
            txt_time.setVisibility(View.VISIBLE);
            txt_time.setText(timestamp);
        } else {
            txt_time.setVisibility(View.GONE);
            txt_time.setText("");
        }
    }

    /**
     * Sets the message bubble type for messages (exception ft messages)
     * 
     * @param cell Main message container - background color grey
     * @param bubble - message container - background color white
     * @param isIncoming - if it's an incoming message
     * @param isGroupChat - if it's a group chat
     * @param contact - contact URI
     */
    protected void setBackgroundResource(View cell, View bubble, boolean isIncoming,
            boolean isGroupChat, URI contact) {
        if (cell != null) {
            // Only the top and bottom margins are applied; the left and right values are not used
            // here.
            int margins[] = getMargin();
            Utils.setTopMargin(cell, margins[1]);
            Utils.setBottomMargin(cell, margins[3]);
        }

        // set the default background
        if (cell != null) {
            // Both views are reset to the white bubble first so that a recycled view does not keep
            // the previous message's background.
            cell.setBackgroundResource(R.drawable.vf_chat_bubble_white);
        }
        if (bubble != null) {
            bubble.setBackgroundResource(R.drawable.vf_chat_bubble_white);
        }

        if (isIncoming) {
            // Incoming group messages keep the white bubble tinted with the sender's colour. An
            // alpha of 77 out of 255 is about 30 percent opacity.
            if (isGroupChat && contact != null && bubble != null) {
                Drawable db = bubble.getBackground();
                int id = ChatUtils.getContactBackgroundColor(contact);
                db.setColorFilter(WmcApplication.getContext().getResources().getColor(id),
                        PorterDuff.Mode.MULTIPLY);
                db.setAlpha(77);
            } else {
                if (bubble != null) {
                    bubble.setBackgroundResource(R.drawable.vf_chat_bubble_incoming);
                }
            }
        } else {
            if (bubble != null) {
                bubble.setBackgroundResource(R.drawable.vf_chat_bubble_outgoing);
            }
        }
    }

    /**
     * Sets the message bubble type for ft messages
     * 
     * @param cell - Main message container - background color grey
     * @param bubble - message container - background color white
     * @param isIncoming - if it's an incoming message
     * @param isGroupChat - if it's a group chat
     * @param contact - contact URI
     */
    protected void setBackgroundResourceFT(View cell, View bubble, boolean isIncoming,
            boolean isGroupChat, URI contact) {
        if (cell != null) {
            int margins[] = getMargin();
            Utils.setTopMargin(cell, margins[1]);
            Utils.setBottomMargin(cell, margins[3]);
        }
        // set the default background
        if (cell != null) {
            cell.setBackgroundResource(R.drawable.vf_chat_bubble_white);
        }
        if (bubble != null) {
            bubble.setBackgroundResource(R.drawable.vf_chat_bubble_white);
        }

        if (isIncoming) {
            if (isGroupChat && contact != null && bubble != null) {
                Drawable db = bubble.getBackground();
                int id = ChatUtils.getContactBackgroundColor(contact);
                db.setColorFilter(WmcApplication.getContext().getResources().getColor(id),
                        PorterDuff.Mode.MULTIPLY);
                // 179 out of 255 is about 70 percent opacity, so file transfer bubbles are tinted
                // more strongly than text bubbles (77).
                db.setAlpha(179);
            } else {
                if (bubble != null) {
                    bubble.setBackgroundResource(R.drawable.vf_chat_bubble_incoming_ft);
                }
            }
        } else {
            if (bubble != null) {
                bubble.setBackgroundResource(R.drawable.vf_chat_bubble_outgoing_ft);
            }
        }
    }

    /**
     * Sets the status bar background color of ft messages
     * 
     * @param cell - status bar
     * @param isIncoming - if it's an incoming message
     * @param contact - the contact URI
     */
    protected void setBackgroundStatus(View cell, boolean isIncoming, URI contact) {
        if (cell != null) {
            cell.setBackgroundResource(R.drawable.vf_chat_bubble_ft_status_rounded);
        }
        // This holds the colour value returned by getColor, which is then passed directly to the
        // colour filter.
        int backgroundId;
        if (isIncoming) {
            if (contact != null) {
                int id = ChatUtils.getContactBackgroundColor(contact);
                backgroundId = WmcApplication.getContext().getResources().getColor(id);
            } else {
                backgroundId = WmcApplication.getContext().getResources()
                        .getColor(R.color.vf_chat_bubble_incoming);
            }
        } else {
            backgroundId = WmcApplication.getContext().getResources().getColor(
                    R.color.vf_chat_bubble_outgoing);
        }

        if (cell != null) {
            Drawable db = cell.getBackground();
            db.setColorFilter(backgroundId, PorterDuff.Mode.MULTIPLY);
            // 77 out of 255 is about 30 percent opacity.
            db.setAlpha(77);
        }
    }

    /**
     * Sets the visibility of the top bar inside any message entry
     * 
     * @param statusContainer top bar container
     */
    protected void setStatusBarVisibility(RelativeLayout statusContainer) {
        if (statusContainer != null) {
            TextView participantName = (TextView) statusContainer
                    .findViewById(R.id.tv_participant_name);
            TextView time = (TextView) statusContainer.findViewById(R.id.tv_message_time);
            ImageView status = (ImageView) statusContainer.findViewById(R.id.iv_message_status);
            ImageView sendingAnimation = (ImageView) statusContainer
                    .findViewById(R.id.iv_sending_animation);
            LinearLayout progressWrapper = (LinearLayout) statusContainer
                    .findViewById(R.id.ll_progress_wrapper);

            // This must be called after the child visibilities are set. The container is shown if
            // any of the five children is visible. All five ids must exist in the container,
            // otherwise a NullPointerException is thrown.
            if (participantName.getVisibility() == View.VISIBLE || time.getVisibility() == View.VISIBLE
                    || status.getVisibility() == View.VISIBLE
                    || sendingAnimation.getVisibility() == View.VISIBLE
                    || progressWrapper.getVisibility() == View.VISIBLE) {
                statusContainer.setVisibility(View.VISIBLE);
            } else {
                statusContainer.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Gets the correct name of the participant on group chat
     * 
     * @param groupChatFragment - GroupChatFragment instance
     * @param contact - contact for which we want the username
     * @param contactURI - contact uri
     * @param ellipsize - if the name should be ellipsized
     * @return The participant username
     */
    protected String getParticipantName(GroupChatFragment groupChatFragment, Contact contact, URI contactURI, boolean ellipsize) {
        String participantName = null;

        if (contact != null) {
            if (contact.getFirstName() == null) {
                participantName = "";
            } else {
                // The trailing space separates the first name from the surname initial and is
                // trimmed if no initial follows.
                participantName = contact.getFirstName() + " ";
            }
            // Check if first name is distinct
            if (!groupChatFragment.isFirstNameDistinct(contact)) {
                // Get surname
                String surname = null;

                if (contact.getSurname() == null) {
                    surname = "";
                } else {
                    surname = contact.getSurname();
                }

                if (surname.length() > 0) {
                    participantName += surname.charAt(0) + ".";
                }
            }
            participantName = participantName.trim();
            // If both names are missing or blank, the contact's display name is used instead.
            if (participantName.length() == 0) {
                participantName = contact.getDisplayName();
            }
        } else {
            // get contact info
            participantName = ContactUtils.getUriContactName(contactURI);
        }

        if (ellipsize) {
            participantName = ChatUtils.ellipsizeFilename(participantName);
        }
        return participantName;
    }

    /**
     * Function used to return true if it's the last displayed message or false otherwise
     * 
     * @return true if the message is the last displayed message, false otherwise
     */
    public boolean isLastDisplayedMessage() {
        return mIsLastDisplayedMessage;
    }

    /**
     * Function used to set if the message is the last sent or received and displayed
     * 
     * @param isLastMessage true if it's the last message, false otherwise
     */
    public void setIsLastDisplayedMessage(boolean isLastMessage) {
        this.mIsLastDisplayedMessage = isLastMessage;
    }

    /**
     * Function used to return true if it's the last delivered message or false otherwise
     * 
     * @return true if the message is the last delivered message, false otherwise
     */
    public boolean isLastDeliveredMessage() {
        return mIsLastDeliveredMessage;
    }

    /**
     * Function used to set/flag if the message is the last delivered
     * 
     * @param isLastDeliveredMessage true if it's the last delivered message, false otherwise
     */
    public void setIsLastDeliveredMessage(boolean isLastDeliveredMessage) {
        this.mIsLastDeliveredMessage = isLastDeliveredMessage;
    }

    /**
     * Method to know if the message is selected for deletion or not
     *
     * @return {@code true} if entry is selected for deletion, {@code false} otherwise
     */
    public boolean isSelectedForDeletion() {
        return mIsSelectedForDeletion;
    }

    /**
     * Method to flag the message as selected for deletion or not
     *
     * @param isSelectedForDeletion {@code true} if selected for deletion, {@code false} otherwise
     */
    public void setIsSelectedForDeletion(boolean isSelectedForDeletion) {
        this.mIsSelectedForDeletion = isSelectedForDeletion;
    }

    /**
     * Method to change adapter view according to delete mode
     *
     * @param holder InstantMessageViewHolder
     * @param selectableView view where click listener will be applied
     */
    protected void setDeleteMode(final InstantMessageViewHolder holder, View selectableView) {
        // Check if it's using delete mode
        if (mChatFragment.isInDeleteMode()) {
            // hide time and status
            if (holder.time != null) {
                holder.time.setVisibility(View.GONE);
            }
            if (holder.status != null) {
                holder.status.setVisibility(View.GONE);
            }
            if (holder.statusFailed != null) {
                holder.statusFailed.setVisibility(View.GONE);
            }
            if (holder.sendingAnimation != null) {
                holder.sendingAnimation.setVisibility(View.GONE);
            }

            // deleteCheckBox must be present in every holder that uses delete mode; it is
            // dereferenced without a null check.
            holder.deleteCheckBox.setVisibility(View.VISIBLE);
            holder.deleteCheckBox.setChecked(isSelectedForDeletion());

            holder.deleteCheckBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // The checkbox has already toggled itself by the time onClick runs, so its new
                    // state is copied into the entry and reported to the fragment.
                    mIsSelectedForDeletion = holder.deleteCheckBox.isChecked();
                    mChatFragment.toggleMessageFromSelectedForDeletion(MessageEntry.this, mIsSelectedForDeletion);

                }
            });
            // The whole message area also toggles the selection through the touch listener.
            selectableView.setOnTouchListener(getDeleteClickListener(holder));
        } else {
            // Remove single click listener
            selectableView.setOnTouchListener(null);
            holder.deleteCheckBox.setVisibility(View.GONE);
        }
    }

    protected void addDeleteClickListener(final InstantMessageViewHolder holder, View selectableView) {
        if (selectableView != null) {
            // Check if it's using delete mode
            if (mChatFragment.isInDeleteMode()) {
                selectableView.setOnTouchListener(getDeleteClickListener(holder));
            } else {
                // Remove single click listener
                selectableView.setOnTouchListener(null);
            }
        }
    }

    /**
     * Method to get the delete mode touch listener instance
     *
     * @param holder InstantMessageViewHolder to get delete checkbox
     * @return {@link View.OnTouchListener}
     */
    private View.OnTouchListener getDeleteClickListener(final InstantMessageViewHolder holder) {
        return new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ACTION_DOWN returns true so that the matching ACTION_UP is delivered to this
                // listener.
                boolean result = false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        holder.deleteCheckBox.setPressed(true);
                        result = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        holder.deleteCheckBox.setPressed(false);

                        // ACTION_UP toggles the checkbox by hand because the touch did not land on
                        // the checkbox itself.
                        holder.deleteCheckBox.setChecked(holder.deleteCheckBox.isChecked() ? false : true);
                        mIsSelectedForDeletion = holder.deleteCheckBox.isChecked();
                        mChatFragment.toggleMessageFromSelectedForDeletion(MessageEntry.this, mIsSelectedForDeletion);
                        break;
                    // A cancelled or outside touch only clears the pressed look and leaves the
                    // selection unchanged.
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        holder.deleteCheckBox.setPressed(false);
                        break;

                    default:
                        break;
                }
                return result;
            }
        };
    }

    /**
     * Set group chat contact info avatar and name
     * @param activity the current activity
     * @param message the message
     * @param contact the contact URI
     * @param view the message view
     */
    protected void setGroupChatContactInfo(Activity activity, Entry message, URI contact,
                                           View view) {
        // Outgoing messages and messages without a sender URI show no avatar or name.
        if (!message.isIncoming() || contact == null) {
            return;
        }

        GroupChatContactInfoHolder groupChatHolder;
        // The holder is cached as a view tag, so the findViewById lookups happen only once per
        // recycled view.
        Object holderObject = view.getTag(R.id.tag_key_group_chat_holder);
        if (holderObject != null && holderObject instanceof GroupChatContactInfoHolder) {
            groupChatHolder = (GroupChatContactInfoHolder) holderObject;
        } else {
            groupChatHolder = new GroupChatContactInfoHolder();
            groupChatHolder.avatar = (RoundedImageView) view.findViewById(R.id.iv_contact_avatar);
            groupChatHolder.participantName = (TextView) view.findViewById(R.id.tv_participant_name);
            view.setTag(R.id.tag_key_group_chat_holder, groupChatHolder);
        }

        //get contact info
        Contact contactInfo = null;
        if (groupChatHolder.avatar != null || groupChatHolder.participantName != null) {
            // The contact is looked up only when there is a view to fill.
            contactInfo = ChatManager.getInstanceInternal().getContactInfo(contact.getUsername());
        }

        if (groupChatHolder.avatar != null) {
            //set avatar
            groupChatHolder.avatar.setRoundedEnabled(true);
            // -1L is passed when the contact is unknown.
            ChatManager.getInstanceInternal().getContactPhoto(activity, (contactInfo == null ? -1L : contactInfo.getId()), groupChatHolder.avatar, contact);
        }

        // Only the first message of a stack (TOP or NONE) shows the sender. Stacked messages below
        // it hide both the name and the avatar.
        if ((getStackMode() == STACK_MODE.TOP) || (getStackMode() == STACK_MODE.NONE)) {
            //set participant name
            if (groupChatHolder.participantName != null) {
                // This cast requires mChatFragment to be a GroupChatFragment, otherwise it throws
                // a ClassCastException.
                groupChatHolder.participantName.setText(getParticipantName((GroupChatFragment) mChatFragment, contactInfo, contact, true));
                groupChatHolder.participantName.setVisibility(View.VISIBLE);
            }
            if (groupChatHolder.avatar != null) {
                groupChatHolder.avatar.setVisibility(View.VISIBLE);
            }
        } else {
            //hide participant
            if (groupChatHolder.participantName != null) {
                groupChatHolder.participantName.setText("");
                groupChatHolder.participantName.setVisibility(View.GONE);
            }
            if (groupChatHolder.avatar != null) {
                groupChatHolder.avatar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Function to get the number of messages represented by this MessageEntry
     *
     * @return 1 if MessageEntry has a CHAT message or 0 if otherwise
     */
    public int getMessagesCount() {
        // An entry without a wrapper or wrapped entry counts as zero messages.
        return mMessageWrapper != null && mMessageWrapper.getEntry() != null ? 1 : 0;
    }

    /**
     * Updates the message receptions view's background depending if the message is ONCALL or not.
     *
     * @param receptionsContainer Receptions container view.
     */
    protected void setOncallMessageStatus(View receptionsContainer) {
        if (mIsOnCall) {
            receptionsContainer.setBackgroundResource(
                    WmcApplication.getAttributeId(R.attr.imageLineCall));
        } else {
            // A resource id of 0 removes the call line background from a recycled view.
            receptionsContainer.setBackgroundResource(0);
        }
    }

    /**
     * Method used to retrieve if the message was sent during a voice call or not.
     *
     * @return {@code true} if message was sent during a voice call, {@code false} otherwise.
     */
    public boolean getIsOnCall() { return mIsOnCall; }

    /**
     * The abstract method needed for the MessageEntry to be able to properly interact with the
     * ListView and ListAdapter. These methods are responsible to draw each Entry's view.
     *
     * @param posInList     The position of the item in the list
     * @param convertView   The view to manipulate
     * @param parent        The parent view
     * @param layoutManager The layout inflater
     * @param adapter       The adapter of the list
     * @return The view to shown in the list (convertView)
     */
    public abstract View getView(int posInList, View convertView, ViewGroup parent,
                                 LayoutInflater layoutManager, ChatAdapter adapter);

    /**
     * The abstract method needed for the MessageEntry to be able to properly interact with the
     * ListView and ListAdapter. These methods are responsible to know each MessageEntry type,
     * which can be used by the ListAdapter to call the appropriate getView() function
     *
     * @return Returns the view type of this entry.
     */
    public abstract int getViewType();

    /**
     * Inner class to hold referencing views
     * 
     */
    protected class InstantMessageViewHolder {

        /** The status icon */
        ImageView status;
        /** The failed status icon */
        ImageView statusFailed;
        /** The time stamp */
        TextView time;
        /** The chat message view */
        TextView message;
        /** The Sending icon animation */
        ImageView sendingAnimation;
        /** The icons container **/
        LinearLayout statusContainer;

        /** Flag if is message from me or other user **/
        boolean incoming;
        /** The checkbox for chat message delete mode **/
        CheckBox deleteCheckBox;

    }

    /**
     * Avatar and name views cached under tag_key_group_chat_holder by setGroupChatContactInfo.
     */
    protected class GroupChatContactInfoHolder {
        RoundedImageView avatar;
        TextView participantName;
    }

}

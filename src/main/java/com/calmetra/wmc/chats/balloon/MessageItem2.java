package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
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

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.HistoryDefinitions;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.GroupChatFragment;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

/**
 * This abstract class represents the message to be inserted in the respective adapter
 */
public abstract class MessageItem2 {

    /**
     * Instance of AnimationDrawable to animate the default sending icon
     */
    private AnimationDrawable sendingAnimation;

    /**
     * ID representing the stacked position of the message
     */
    private int stackMode = 0;

    /**
     * Property identifying if this message is the last one displayed in the current page
     */
    private boolean lastDisplayed = false;

    /**
     * Property identifying if this message is the last one delivered in the current page
     */
    private boolean lastDelivered = false;

    /**
     * Property identifying if this message is selected for deletion
     */
    private boolean selectedForDeletion = false;

    /**
     * Flag to indicate if the entry has on-call relations with the same peer
     */
    boolean oncall = false;

    /**
     * BaseChatFragment used
     */
    protected BaseChatFragment adapter;

    /**
     * Instance of chat message
     */
    protected HistoryEntryPreview chatEntry;

    /**
     * Instance of HistoryEntry related to bot message
     */
    private HistoryEntry botEntry;

    public MessageItem2() {
    }

    /**
     * Abstract class constructor
     *
     * @param historyEntry the HistoryEntry object
     */
    public MessageItem2(HistoryEntry historyEntry) {
        // The wrapper is created even for a null entry, so chatEntry is only null for items built
        // with the no-argument constructor.
        chatEntry = new HistoryEntryPreview(historyEntry);

        // The flag is false when the entry or its relation list is null.
        oncall = historyEntry != null && historyEntry.getRelations() != null
                && historyEntry.getRelationCount(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER) > 0;
    }

    /**
     * Abstract class constructor
     *
     * @param historyEntry the HistoryEntry object
     * @param botEntry     HistoryEntry object related to bot message
     */
    public MessageItem2(HistoryEntry historyEntry, HistoryEntry botEntry) {
        chatEntry = new HistoryEntryPreview(historyEntry);

        oncall = historyEntry != null && historyEntry.getRelations() != null
                && historyEntry.getRelationCount(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER) > 0;

        this.botEntry = botEntry;
    }

    /**
     * Sets the ChatMessage instance
     *
     * @param historyEntry the HistoryEntry object
     */
    public void setMessage(HistoryEntry historyEntry) {
        // Only the chat entry is replaced. Any bot entry stays and keeps taking precedence in
        // getEntry.
        chatEntry = new HistoryEntryPreview(historyEntry);

        oncall = historyEntry != null && historyEntry.getRelations() != null
                && historyEntry.getRelationCount(HistoryDefinitions.RelationType.ON_CALL_SAME_PEER) > 0;
    }

    /**
     * Compares historyEntry position.
     *
     * @param historyEntry The HistoryEntry object
     * @return The result of comparing the given entry position with this item's entry position
     */
    public int compareTo(HistoryEntry historyEntry) {
        HistoryEntry currentHistoryEntry = getEntry();
        // The given entry is compared against this item's entry, so a negative result means the
        // given entry sorts before this one. Throws if either entry or its position is null.
        return historyEntry.getHistoryPosition().compareTo(currentHistoryEntry.getHistoryPosition());
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        boolean res = false;

        if (o instanceof MessageItem2) {
            HistoryEntry entry = ((MessageItem2) o).getEntry();
            HistoryEntry usedEntry = getEntry();
            // Two items are equal when both have a non-null entry and those entries are equal. If
            // either entry is null, equality falls back to identity.
            res = entry != null && usedEntry != null && usedEntry.equals(entry) ? true
                    : super.equals(o);
        }

        return res;
    }

    /**
     * Gets the HistoryEntry instance from WCL Chat Module.
     *
     * @return HistoryEntry instance
     */
    public HistoryEntry getEntry() {
        // A bot entry, when set, takes precedence over the wrapped chat entry. Equality, ordering,
        // direction and message count all follow this choice.
        return botEntry != null ? botEntry : chatEntry != null ? chatEntry.getEntry() : null;
    }

    /**
     * Setup FT progress value
     *
     * @param progress The file transfer progress.
     */
    public void setFtProgress(int progress) {
        if (chatEntry != null) {
            chatEntry.setFtProgress(progress);
        }
    }

    /**
     * Create a onLongClickTouch listener
     *
     * @param chatFragment Reference to the {@link BaseChatFragment}
     * @param index        Adapter item index
     * @param row          Reference to the {@link View} clicked
     * @return {@link View.OnTouchListener} listener
     */
    private View.OnTouchListener createLongClickTouchListener(final BaseChatFragment chatFragment, int index, final View row) {
        // The index is stored on the row instead of being captured, so a recycled row that is
        // tagged again reports its current adapter position when the event fires.
        row.setTag(R.id.tag_key_adapter_position, index);
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // This fires for every touch event, not only a long press. Each one is consumed,
                // but only the release opens the dialog.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    chatFragment.showLongClickDialog((Integer) row.getTag(R.id.tag_key_adapter_position), row);
                }
                return true;
            }
        };
    }

    /**
     * Create a onLongClick listener
     *
     * @param chatFragment Reference to the {@link BaseChatFragment}
     * @param index        Adapter item index
     * @param row          Reference to the {@link View} clicked
     * @return {@link View.OnLongClickListener} listener
     */
    View.OnLongClickListener createLongClickListener(final BaseChatFragment chatFragment, int index, final View row) {
        row.setTag(R.id.tag_key_adapter_position, index);
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                chatFragment.showLongClickDialog((Integer) row.getTag(R.id.tag_key_adapter_position), row);
                return true;
            }
        };
    }

    /**
     * Check if this message entry is incoming.
     *
     * @return True if message entry is incoming, false otherwise.
     */
    public boolean isIncoming() {
        // False when no chat entry was ever set, even if a bot entry exists.
        return chatEntry != null && HistoryEntryUtils.isIncoming(getEntry());
    }

    /**
     * Update a logo status icon
     *
     * @param context      Application context.
     * @param statusIcon   Status icon view to be updated.
     * @param deliveredIcon Secondary status icon view, used for the error state.
     * @param sendingIcon  Sending status icon view.
     * @param errorView    The status text view
     * @param status       History entry status
     * @param isSMSEntry   True if entry is SMS, or false otherwise.
     * @param entry        The HistoryEntry object
     * @param position     The message position in adapter
     * @param row          The selected view in list.
     */
    void updateStatusIcon(Activity context, ImageView statusIcon, ImageView deliveredIcon, ImageView sendingIcon,
                          TextView errorView, int status, boolean isSMSEntry, HistoryEntry entry, int position, View row) {
        updateStatusIconWithState(context, statusIcon, deliveredIcon, sendingIcon, errorView, status,
                ChatMessage.TimeoutState.TIMEOUT_STATE_NONE, isSMSEntry, entry, position, row);
    }

    /**
     * Update a logo status icon
     *
     * @param context      Application context.
     * @param statusIcon   Status icon view to be updated.
     * @param deliveredIcon Secondary status icon view, used for the error state.
     * @param sendingIcon  Sending status icon view.
     * @param errorView    The status text view
     * @param status       History entry status
     * @param state        History entry timeout state
     * @param isSMSEntry   True if entry is SMS, or false otherwise.
     * @param entry        The HistoryEntry object
     * @param position     The message position in adapter
     * @param row          The selected view in list.
     */
    void updateStatusIconWithState(final Activity context, ImageView statusIcon, final ImageView deliveredIcon, ImageView sendingIcon,
                                   TextView errorView, int status, ChatMessage.TimeoutState state, boolean isSMSEntry, final HistoryEntry entry, int position, View row) {
        // In delete mode the status views are left untouched. bindDeleteMode hides them instead.
        if (!adapter.isInDeleteMode()) {
            // Reset the visibility
            if (deliveredIcon != null && deliveredIcon.getVisibility() == View.VISIBLE) {
                deliveredIcon.setVisibility(View.GONE);
            }
            if (errorView != null) {
                errorView.setVisibility(View.GONE);
            }
            statusIcon.setVisibility(View.VISIBLE);
            statusIcon.setOnClickListener(null);
            statusIcon.setOnLongClickListener(null);

            // Reset the animation state!
            if (sendingIcon != null) {
                sendingIcon.setVisibility(View.GONE);
                // The animation is kept in a field of this item so a later binding can stop it. It
                // is only stopped when a sending icon view is passed.
                if (sendingAnimation != null) {
                    sendingAnimation.stop();
                    sendingAnimation = null;
                }
            }

            // Setup the new state
            boolean setDescription = true;
            // A single TypedValue is reused by every resolveAttribute call in this method and
            // passed on to the helpers, which can overwrite it.
            TypedValue resValue = new TypedValue();
            switch (status) {
                // Sent
                case 0:
                    if (isSMSEntry) {
                        context.getTheme().resolveAttribute(R.attr.imageViewSmsSentIcon, resValue, true);
                        statusIcon.setImageResource(resValue.resourceId);
                    } else {
                        // Chat sent status.
                        if (state != ChatMessage.TimeoutState.TIMEOUT_STATE_NONE) {
                            context.getTheme().resolveAttribute(R.attr.imageViewChatTimeoutIcon, resValue, true);
                            setPendingIcon(context, statusIcon, resValue);
                            setDescription = false;
                            // The description is set by hand and setDescription is cleared, so the
                            // generic assignment at the end of the switch cannot overwrite it.
                            statusIcon.setContentDescription("4");
                        } else {
                            context.getTheme().resolveAttribute(R.attr.imageViewChatSentIcon, resValue, true);
                            statusIcon.setImageResource(resValue.resourceId);
                            // When the partial delivery helper handled the icon, it has already
                            // set the content description to the partial state name. Clearing
                            // setDescription keeps that text.
                            setDescription = !setPartialDeliveryIcon(context, statusIcon, resValue, entry);
                        }
                    }
                    break;
                // Delivered
                case 1:
                    if (isLastDeliveredMessage()) {
                        if (isSMSEntry) {
                            context.getTheme().resolveAttribute(R.attr.imageViewSmsDeliveredIcon, resValue, true);
                        } else {
                            context.getTheme().resolveAttribute(R.attr.imageViewChatDeliveredIcon, resValue, true);
                        }
                        // setPartialDeliveryIcon may resolve a different attribute into the shared
                        // resValue, so the image set on the next line is whichever icon was
                        // resolved last. For a partially delivered group message that is the
                        // partial icon, not the delivered one. Keep this call before the line
                        // below.
                        setDescription = !setPartialDeliveryIcon(context, statusIcon, resValue, entry);
                        statusIcon.setImageResource(resValue.resourceId);
                    } else {
                        statusIcon.setVisibility(View.GONE);
                    }
                    break;
                // Displayed
                case 2:
                    if (isLastDisplayedMessage() && isLastDeliveredMessage()) {
                        if (errorView != null) {
                            // Entries of type 1, or any entry when the display-notification
                            // preference is off, never get the read text. The error view is then
                            // cleared.
                            if (entry.getHistoryId().getEntryType() != 1
                                    && PreferencesHelper.isSendImDisplayNotificationEnabled()) {
                                errorView.setVisibility(View.VISIBLE);
                                errorView.setText(context.getString(R.string.chat_message_read_status));
                                statusIcon.setVisibility(View.GONE);
                            } else {
                                errorView.setVisibility(View.GONE);
                                errorView.setText("");
                            }
                        } else {
                            if (isSMSEntry) {
                                context.getTheme().resolveAttribute(R.attr.imageViewSmsReadIcon, resValue, true);
                            } else {
                                context.getTheme().resolveAttribute(R.attr.imageViewChatReadIcon, resValue, true);
                            }
                            statusIcon.setImageResource(resValue.resourceId);
                            statusIcon.setVisibility(View.VISIBLE);
                        }
                        setDescription = !setPartialDeliveryIcon(context, statusIcon, resValue, entry);
                    } else {
                        statusIcon.setVisibility(View.GONE);
                    }
                    break;
                // Failed
                case 3:
                    context.getTheme().resolveAttribute(R.attr.imageViewChatErrorIcon, resValue, true);
                    context.getResources().getDrawable(resValue.resourceId);
                    // Sticker renderers always keep the error icon in the status icon. They never
                    // get the error text or the touch handler.
                    if (!(this instanceof FileTransferStickerView)
                    && !(this instanceof StickerMessageRenderer)) {
                        if (deliveredIcon != null) {
                            statusIcon.setVisibility(View.GONE);
                            deliveredIcon.setVisibility(View.VISIBLE);
                            deliveredIcon.setImageResource(resValue.resourceId);
                            // A touch on the error icon opens the same long-click dialog as the
                            // row, using the position tagged on the row.
                            deliveredIcon.setOnTouchListener(createLongClickTouchListener(adapter, position, row));
                        } else {
                            statusIcon.setImageResource(resValue.resourceId);
                            statusIcon.setVisibility(View.VISIBLE);
                        }
                        if (errorView != null) {
                            errorView.setVisibility(View.VISIBLE);
                            errorView.setText(context.getString(R.string.chat_message_failed_status));
                            // The error text replaces the status icon, even if it was made visible
                            // just above.
                            statusIcon.setVisibility(View.GONE);
                        }
                    } else {
                        statusIcon.setImageResource(resValue.resourceId);
                        statusIcon.setVisibility(View.VISIBLE);
                    }
                    break;
                // Pending states: show the timeout icon or the sending animation
                case 4:
                case 6:
                    if (state != ChatMessage.TimeoutState.TIMEOUT_STATE_NONE) {
                        if (isSMSEntry) {
                            context.getTheme().resolveAttribute(R.attr.imageViewSmsTimeoutIcon, resValue, true);
                        } else {
                            context.getTheme().resolveAttribute(R.attr.imageViewChatTimeoutIcon, resValue, true);
                        }
                        setPendingIcon(context, statusIcon, resValue);
                        setDescription = false;
                        statusIcon.setContentDescription("4");
                    } else {
                        statusIcon.setVisibility(View.GONE);
                        if (sendingIcon != null) {
                            sendingIcon.setVisibility(View.VISIBLE);
                            if (isSMSEntry) {
                                sendingIcon.setImageResource(WmcApplication.getAttributeId(R.attr.imageAnimationSendingSms));
                            } else {
                                sendingIcon.setImageResource(WmcApplication.getAttributeId(R.attr.imageAnimationSendingChat));
                            }
                            // The cast assumes the sending attribute resolves to an animation-list
                            // drawable. Any other drawable type throws here.
                            sendingAnimation = (AnimationDrawable) sendingIcon.getDrawable();
                            sendingAnimation.start();
                            // The sending icon receives the numeric status as its description. The
                            // status icon, which is hidden here, is still given the same value
                            // after the switch.
                            sendingIcon.setContentDescription(status + "");
                        }
                    }
                    break;
                // Unknown status values hide the icon, but they still receive the status as
                // content description.
                default:
                    statusIcon.setVisibility(View.GONE);
                    break;
            }
            // Reached for every status, including unknown ones that only hide the icon. Branches
            // that set their own description clear the flag first.
            if (setDescription) {
                statusIcon.setContentDescription("" + status);
            }
        }
    }

    /**
     * Setup partial delivered icon if needed.
     *
     * @param context     Application context.
     * @param statusIcon  Status icon view to be updated.
     * @param resValue    Icon resource value.
     * @param entry       The HistoryEntry object
     * @return True if status icon was updated, or false otherwise.
     */
    private boolean setPartialDeliveryIcon(final Activity context, final ImageView statusIcon,
                                           final TypedValue resValue, final HistoryEntry entry) {
        boolean res = true;

        // Only outgoing group chat entries are handled. For all others nothing is changed and
        // false is returned, so callers keep their own icon and description.
        if (!HistoryEntryUtils.isIncoming(entry) && entry.isGC()) {
            // Each data type has its own partial state enum. All three are mapped to 0 (none), 1
            // (some) and 2 (full), and any unexpected value is treated as none.
            int partialState = 0;
            String currState = null;
            // The entry type decides how the data is read: type 2 as FileTransferInfo, type 16384
            // as Location, and anything else as GroupChatMessage. The cast throws if the data does
            // not match the type.
            if (entry.getHistoryId().getEntryType() == 2) {
                FileTransferInfo fileTransferInfo = (FileTransferInfo) ((HistoryEntryData) entry).getData();
                FileTransferInfo.PartialState partialStatus = fileTransferInfo.getDeliverPartialState();
                switch (partialStatus) {
                    case NONE:
                        partialState = 0;
                        break;
                    case SOME:
                        partialState = 1;
                        break;
                    case FULL:
                        partialState = 2;
                        break;
                    default:
                        partialState = 0;
                        break;
                }
                // The enum name becomes the icon's content description below.
                currState = partialStatus.toString();
            } else if (entry.getHistoryId().getEntryType() == 16384) {
                Location location = (Location) ((HistoryEntryData) entry).getData();
                FileTransferInfo.PartialState partialStatus = location.getDeliverPartialState();
                switch (partialStatus) {
                    case NONE:
                        partialState = 0;
                        break;
                    case SOME:
                        partialState = 1;
                        break;
                    case FULL:
                        partialState = 2;
                        break;
                    default:
                        partialState = 0;
                        break;
                }
                currState = partialStatus.toString();
            } else {
                // Check for the delivery state of a GC message
                GroupChatMessage gcMessage = (GroupChatMessage) ((HistoryEntryData) entry).getData();
                GroupChatMessage.PartialState partialStatus = gcMessage.getDeliverPartialState();
                switch (partialStatus) {
                    case NONE:
                        partialState = 0;
                        break;
                    case SOME:
                        partialState = 1;
                        break;
                    case FULL:
                        partialState = 2;
                        break;
                    default:
                        partialState = 0;
                        break;
                }
                currState = partialStatus.toString();
            }

            final boolean partialTooltipHint;
            if (partialState == 1) {
                // Partial deliver icon.
                context.getTheme().resolveAttribute(R.attr.imageViewChatPartialIcon, resValue, true);
                statusIcon.setImageResource(resValue.resourceId);
                partialTooltipHint = false;
            } else if (partialState == 2) {
                if (isLastDeliveredMessage()) {
                    // Full deliver icon.
                    context.getTheme().resolveAttribute(R.attr.imageViewChatDeliveredIcon, resValue, true);
                    statusIcon.setImageResource(resValue.resourceId);
                    partialTooltipHint = false;
                } else {
                    statusIcon.setVisibility(View.GONE);
                    partialTooltipHint = false;
                }
            } else {
                // With no partial delivery, the icon the caller chose is kept when group display
                // notifications are supported. Only this case sets partialTooltipHint.
                if (!adapter.isGroupDisplayNotificationsSupported()) {
                    context.getTheme().resolveAttribute(R.attr.imageViewDeliveredDisabledIcon, resValue, true);
                    statusIcon.setImageResource(resValue.resourceId);
                }
                partialTooltipHint = true;
            }

                // The click listener is installed for every outgoing group entry, whatever its
                // partial state.
                statusIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adapter.showPartialDeliveredTooltip(context, v, false, entry, partialTooltipHint);
                    }
                });

                // The one-time hint appears only while the preference flag is unset, no dialog is
                // showing, some or all participants have received the message, and the screen is a
                // group chat fragment that is neither showing the alias screen nor in delete mode.
                if (!PreferencesHelper.getBoolean(context, "group_chat_participants_info_first_tooltip", false)
                        && !DialogManager.isShowingDialog()
                        && !partialTooltipHint
                        && adapter.isGroupDisplayNotificationsSupported()
                        && (adapter instanceof GroupChatFragment && !((GroupChatFragment) adapter).isAliasScreenShowing())
                        && !adapter.isInDeleteMode()) {
                    adapter.showPartialDeliveredTooltipHint(context, statusIcon, true);
                }
                statusIcon.setContentDescription(currState);
        } else {
            res = false;
        }

        return res;
    }

    /**
     * Show the pending icon and setup the long click listener
     *
     * @param context    Application context.
     * @param statusIcon Status icon view to be updated.
     * @param resValue   Icon resource value to be used.
     */
    private void setPendingIcon(final Activity context, final ImageView statusIcon, final TypedValue resValue) {
        statusIcon.setImageResource(resValue.resourceId);
        statusIcon.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                adapter.showPendingTooltip(context, v, false, true);
                return true;
            }
        });

        // The pending tooltip opens on its own for every pending icon bound while this preference
        // flag is unset. After that it is only shown on long press.
        if (!PreferencesHelper.getBoolean(context, "chat_pending_message_tooltip", false)) {
            adapter.showPendingTooltip(context, statusIcon, true, true);
        }
    }

    /**
     * Set the stacked mode of the message item
     *
     * @param mode Value to mark the position of the message item in stack
     */
    public void setStackMode(int mode) {
        stackMode = mode;
    }

    /**
     * Retrieve the stacked mode of the message item
     *
     * @return The stacked position
     */
    public int getStackMode() {
        return stackMode;
    }

    /**
     * Retrieve the proper bubble margin according to message stack position
     *
     * @return The margins to be used by the bubble
     */
    private int[] getBubbleMargins() {
        // The order is left, top, right, bottom. Callers only use the top and bottom values.
        int[] bubbleMargins = new int[4];

        // Always using half margins to the sides
        bubbleMargins[0] = bubbleMargins[2] = (int) WmcApplication.getContext().getResources().getDimension(R.dimen.vf_dim_half);
        // Quarter margin to the top and bottom
        bubbleMargins[1] = bubbleMargins[3] = (int) WmcApplication.getContext().getResources().getDimension(R.dimen.vf_dim_quarter);

        // Mode 0 and any other unlisted value keep the quarter margins on both top and bottom.
        switch (getStackMode()) {
            // Stacked margin on the top
            case 1:
                bubbleMargins[1] = (int) WmcApplication.getContext().getResources().getDimension(R.dimen.chat_stacked_message_margin);
                break;
            // Stacked margin on the bottom
            case 2:
                bubbleMargins[3] = (int) WmcApplication.getContext().getResources().getDimension(R.dimen.chat_stacked_message_margin);
                break;
            // Stacked margin on the top and bottom
            case 3:
                bubbleMargins[1] = bubbleMargins[3] = (int) WmcApplication.getContext().getResources().getDimension(R.dimen.chat_stacked_message_margin);
                break;
        }

        return bubbleMargins;
    }

    /**
     * Sets the appropriate background for the bubble view
     *
     * @param view       The view to be used
     * @param isIncoming A boolean flag to identify a resource to be used for incoming or outgoing message
     */
    protected void setBackgroundResource(View view, View viewBack, boolean isIncoming, boolean isGroup, URI uri) {
        // Check if the message is to be stacked or to be displayed isolated
        if (view != null) {
            int[] bubbleMargins = getBubbleMargins();
            AppUtils.setTopMargin(view, bubbleMargins[1]);
            AppUtils.setBottomMargin(view, bubbleMargins[3]);
        }

        // Set item background resource
        if (view != null) {
            view.setBackgroundResource(R.drawable.vf_chat_bubble_white);
        }

        if (viewBack != null) {
            viewBack.setBackgroundResource(R.drawable.vf_chat_bubble_white);
        }

        if (isIncoming) {
            // Set different backgrounds for different participants (in group chats)
            if (isGroup && uri != null && viewBack != null) {
                final Drawable backgroundDrawable = viewBack.getBackground();

                final int filterColor = ChatUtils.getContactBackgroundColor(uri);
                backgroundDrawable.setColorFilter(WmcApplication.getContext().getResources()
                        .getColor(filterColor), PorterDuff.Mode.MULTIPLY);
                // Alpha runs from 0 to 255, so 77 draws the tinted bubble at about 30% opacity, on
                // top of a multiply tint by the participant's colour.
                backgroundDrawable.setAlpha(77);
            } else {
                if (viewBack != null) {
                    viewBack.setBackgroundResource(R.drawable.vf_chat_bubble_incoming);
                }
            }
        } else if (viewBack != null) {
            viewBack.setBackgroundResource(R.drawable.vf_chat_bubble_outgoing);
        }
    }

    /**
     * Sets the appropriate background for the bubble view
     *
     * @param view       The view to be used
     * @param isIncoming A boolean flag to identify a resource to be used for incoming or outgoing message
     */
    void setBubbleBackground(View view, View viewBack, boolean isIncoming, boolean isGroup, URI uri) {
        // Check if the message is to be stacked or to be displayed isolated
        if (view != null) {
            int[] bubbleMargins = getBubbleMargins();
            AppUtils.setTopMargin(view, bubbleMargins[1]);
            AppUtils.setBottomMargin(view, bubbleMargins[3]);
        }

        // Set item background resource
        if (view != null) {
            view.setBackgroundResource(R.drawable.vf_chat_bubble_white);
        }

        if (viewBack != null) {
            viewBack.setBackgroundResource(R.drawable.vf_chat_bubble_white);
        }

        if (isIncoming) {
            // Set different backgrounds for different participants (in group chats)
            if (isGroup && uri != null && viewBack != null) {
                final Drawable backgroundDrawable = viewBack.getBackground();

                final int filterColor = ChatUtils.getContactBackgroundColor(uri);
                backgroundDrawable.setColorFilter(WmcApplication.getContext().getResources()
                        .getColor(filterColor), PorterDuff.Mode.MULTIPLY);
                // 179 of 255 is about 70% opacity. This is the only difference from
                // setBackgroundResource apart from the non-group resources.
                backgroundDrawable.setAlpha(179);
            } else {
                if (viewBack != null) {
                    viewBack.setBackgroundResource(R.drawable.vf_chat_bubble_incoming_ft);
                }
            }
        } else {
            if (viewBack != null) {
                viewBack.setBackgroundResource(R.drawable.vf_chat_bubble_outgoing_ft);
            }
        }
    }

    /**
     * Sets the appropriate background for the bubble view
     *
     * @param viewBack   The view to be used
     * @param isIncoming A boolean flag to identify a resource to be used for incoming or outgoing message
     */
    void setFileTransferBubbleBackground(View viewBack, boolean isIncoming, URI uri) {

        if (viewBack != null) {
            viewBack.setBackgroundResource(R.drawable.vf_chat_bubble_ft_status_rounded);
        }

        final int filterColor;

        if (isIncoming) {
            // An incoming transfer without a sender URI falls back to the default incoming colour.
            filterColor = uri != null ? WmcApplication.getContext().getResources().
                    getColor(ChatUtils.getContactBackgroundColor(uri)) :
                    WmcApplication.getContext().getResources().getColor(R.color.vf_chat_bubble_incoming);
        } else {
            filterColor = WmcApplication.getContext().getResources().getColor(R.color.vf_chat_bubble_outgoing);
        }

        if (viewBack != null) {
            final Drawable backgroundDrawable = viewBack.getBackground();
            backgroundDrawable.setColorFilter(filterColor, PorterDuff.Mode.MULTIPLY);
            // 77 of 255 is about 30% opacity, the same as chat bubbles.
            backgroundDrawable.setAlpha(77);
        }

    }

    /**
     * Set the visibility of the status bar container (Participant name, status logos, status text)
     *
     * @param statusBarContainer The container view
     */
    protected void setStatusBarVisibility(RelativeLayout statusBarContainer) {
        if (statusBarContainer != null) {
            TextView partName = (TextView) statusBarContainer.findViewById(R.id.tv_participant_name);
            TextView locationText = (TextView) statusBarContainer.findViewById(R.id.tv_location_label);
            TextView status = (TextView) statusBarContainer.findViewById(R.id.tv_message_status);
            ImageView alarm = (ImageView) statusBarContainer.findViewById(R.id.iv_message_status);
            ImageView sendingAlarm = (ImageView) statusBarContainer.findViewById(R.id.iv_sending_animation);
            LinearLayout progressWrapper = (LinearLayout) statusBarContainer.findViewById(R.id.ll_progress_wrapper);

            // Show the status bar if any of its children is visible
            if (partName.getVisibility() == View.VISIBLE || status.getVisibility() == View.VISIBLE
                    || alarm.getVisibility() == View.VISIBLE || sendingAlarm.getVisibility() == View.VISIBLE
                    || progressWrapper.getVisibility() == View.VISIBLE
                    || (locationText != null && locationText.getVisibility() == View.VISIBLE)) {
                statusBarContainer.setVisibility(View.VISIBLE);
            }
            // Otherwise, the status bar is hidden
            else {
                statusBarContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats a contact name. the name between <first name> and <surname> is only separated by a white
     * space.
     *
     * @param provider Fragment context.
     * @param contact  The Contact object.
     * @param uri      The uri URI object.
     * @return A string with the formated contact name.
     */
    private String formatContactName(GroupChatFragment provider, Contact contact, URI uri) {
        String name;

        if (contact == null) {
            // Without a contact, the name is derived from the URI.
            name = ContactUtils.getUriContactName(uri);
        } else {
            // A non-null first name gets a trailing space so the surname initial can be appended.
            String firstName = contact.getFirstName() == null ? "" : contact.getFirstName() + " ";

            // The surname initial is only added when the first name alone does not identify the
            // contact. With "John" and "Doe" the result is "John D."; with a null first name it is
            // "D.".
            if (!provider.isFirstNameDistinct(contact)) {
                String surname = contact.getSurname() == null ? "" : contact.getSurname();
                if (surname.length() > 0) {
                    firstName += surname.charAt(0) + ".";
                }
            }

            name = firstName.trim();

            // When both names are null or blank, the display name is used.
            if (name.length() == 0) {
                name = contact.getDisplayName();
            }
        }

        return ChatUtils.ellipsizeFilename(name);
    }

    /**
     * Retrieve the lastDisplayed flag state
     *
     * @return The lastDisplayed flag state
     */
    public boolean isLastDisplayedMessage() {
        return lastDisplayed;
    }

    /**
     * Set the lastDisplayed flag state
     *
     * @param isLastDisplayed The lastDisplayed flag state
     */
    public void setIsLastDisplayedMessage(boolean isLastDisplayed) {
        this.lastDisplayed = isLastDisplayed;
    }

    /**
     * Retrieve the lastDelivered flag state
     *
     * @return The lastDelivered flag state
     */
    public boolean isLastDeliveredMessage() {
        return lastDelivered;
    }

    /**
     * Set the lastDelivered flag state
     *
     * @param isLastDelivered The lastDelivered flag state
     */
    public void setIsLastDeliveredMessage(boolean isLastDelivered) {
        this.lastDelivered = isLastDelivered;
    }

    /**
     * Returns if this message is selected for deletion
     *
     * @return True if the message is selected for deletion, or false otherwise.
     */
    public boolean isSelectedForDeletion() {
        return selectedForDeletion;
    }

    public void setIsSelectedForDeletion(boolean isSelectedForDeletion) {
        this.selectedForDeletion = isSelectedForDeletion;
    }

    /**
     * Bind modifications for delete mode.
     *
     * @param holder Viewholder that contains item information to be modify.
     * @param row    View container.
     */
    void bindDeleteMode(ViewHolder holder, View row) {
        bindDeleteMode(this, holder, row);
    }

    /**
     * Bind modifications for delete mode
     *
     * @param item   MessageItem2 instance
     * @param holder Viewholder that contains item information to be modify.
     * @param row    View container.
     */
    void bindDeleteMode(final MessageItem2 item, final ViewHolder holder, View row) {
        // selectBox must exist in every holder bound here. The other views are optional.
        if (adapter.isInDeleteMode()) {
            if (holder.participantName != null) {
                holder.participantName.setVisibility(View.GONE);
            }
            if (holder.sendingIcon != null) {
                holder.sendingIcon.setVisibility(View.GONE);
            }
            if (holder.deliveryIcon != null) {
                holder.deliveryIcon.setVisibility(View.GONE);
            }
            if (holder.statusIcon != null) {
                holder.statusIcon.setVisibility(View.GONE);
            }

            holder.selectBox.setVisibility(View.VISIBLE);
            holder.selectBox.setChecked(isSelectedForDeletion());
            holder.selectBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag written belongs to this instance; item is only what the adapter
                    // receives.
                    selectedForDeletion = holder.selectBox.isChecked();
                    adapter.toggleMessageFromSelectedForDeletion(item, selectedForDeletion);
                }
            });
            row.setOnTouchListener(createSelectTouchListener(item, holder));
        } else {
            // Set an invisible item for the selection
            row.setOnTouchListener(null);
            holder.selectBox.setVisibility(View.GONE);
        }
    }

    /**
     * Bind modifications for delete mode.
     *
     * @param holder Viewholder that contains item information to be modify.
     * @param view   The user avatar/image view.
     */
    void bindDeleteTouch(final ViewHolder holder, View view) {
        bindDeleteTouch(this, holder, view);
    }

    /**
     * Binds the delete touch listener.
     *
     * @param item   MessageItem2
     * @param holder Viewholder that contains item information to be modify.
     * @param view   The user avatar/image view.
     */
    void bindDeleteTouch(final MessageItem2 item, final ViewHolder holder, View view) {
        if (view != null) {
            if (adapter.isInDeleteMode()) {
                view.setOnTouchListener(createSelectTouchListener(item, holder));
            } else {
                // Set an invisible item for the selection
                view.setOnTouchListener(null);
            }
        }
    }

    /**
     * Create a touch listener for item selection.
     *
     * @return OnTouchListener to be set on the view.
     */
    private View.OnTouchListener createSelectTouchListener(final MessageItem2 item, final ViewHolder holder) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isConsumed = false;
                // Only ACTION_DOWN is consumed, which keeps the rest of the gesture coming to this
                // view. ACTION_UP toggles the checkbox and is then also passed on to the view.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isConsumed = true;
                        holder.selectBox.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        holder.selectBox.setPressed(false);
                        holder.selectBox.setChecked(!holder.selectBox.isChecked());
                        selectedForDeletion = holder.selectBox.isChecked();
                        adapter.toggleMessageFromSelectedForDeletion(item, selectedForDeletion);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_OUTSIDE:
                        holder.selectBox.setPressed(false);
                        break;
                    default:
                        break;
                }
                return isConsumed;
            }
        };
    }

    /**
     * Bind group chat participant information.
     *
     * @param context Application context.
     * @param entry   HistoryEntry Instance.
     * @param provider The participant URI.
     * @param row     View holding participant info.
     */
    void bindGroupSender(final Activity context, final HistoryEntry entry, URI provider, View row) {
        // Setup GroupChat sender info
        if (HistoryEntryUtils.isIncoming(entry) && provider != null) {
            GroupHolder groupHolder;
            Object tag = row.getTag(R.id.tag_key_group_chat_holder);
            // The holder is cached on the row so recycled rows skip the view lookups.
            if (tag != null && tag instanceof GroupHolder) {
                groupHolder = (GroupHolder) tag;
            } else {
                groupHolder = new GroupHolder();
                groupHolder.avatar = (RoundedImageView) row.findViewById(R.id.iv_contact_avatar);
                groupHolder.participantName = (TextView) row.findViewById(R.id.tv_participant_name);
                row.setTag(R.id.tag_key_group_chat_holder, groupHolder);
            }

            // The contact is only looked up when there is a view to fill.
            Contact user = (
                    (groupHolder.avatar != null || groupHolder.participantName != null) ?
                            ChatManager.getInstanceInternal().getContactInfo(provider.getUsername()) : null
            );

            //load image
            if (groupHolder.avatar != null) {
                groupHolder.avatar.setRoundedEnabled(true);
                // -1 is passed when the sender is not a known contact.
                ChatManager.getInstanceInternal().getContactPhoto(context, user == null ? -1L : user.getId(), groupHolder.avatar, provider);
            }

            // Name and avatar are only shown for stack modes 0 and 1. In other modes they are
            // cleared so a recycled row shows neither.
            if (getStackMode() == 1
                    || getStackMode() == 0) {
                if (groupHolder.participantName != null) {
                    TextView status = (TextView) row.findViewById(R.id.tv_message_status);
                    // The participant name gives way to a visible status text.
                    if (status != null && status.getVisibility() == View.VISIBLE) {
                        groupHolder.participantName.setVisibility(View.GONE);
                    } else {
                        // This cast assumes group senders are only bound inside a
                        // GroupChatFragment. Any other fragment throws here.
                        groupHolder.participantName.setText(formatContactName((GroupChatFragment) adapter, user, provider));
                        groupHolder.participantName.setVisibility(View.VISIBLE);
                    }
                }

                if (groupHolder.avatar != null) {
                    groupHolder.avatar.setVisibility(View.VISIBLE);
                }
            } else {
                if (groupHolder.participantName != null) {
                    groupHolder.participantName.setText("");
                    groupHolder.participantName.setVisibility(View.GONE);
                }

                if (groupHolder.avatar != null) {
                    groupHolder.avatar.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Returns the messages count held by this item
     *
     * @return {@link Integer}
     */
    public int getMessagesCount() {
        // An item holds at most one message: 0 when it has no entry, otherwise 1.
        return getEntry() == null ? 0 : 1;
    }

    /**
     * Updates oncall message status
     *
     * @param view the view in which the update should apply
     */
    protected void setOncallMessageStatus(View view) {

        if (oncall) {
            int paddingHalf = (int) view.getContext().getResources().getDimension(R.dimen.vf_dim_half);

            // Delete mode drops the right padding. Top and bottom padding are always kept as they
            // are.
            if (adapter.isInDeleteMode()) {
                view.setBackgroundResource(R.drawable.vf_chat_bubble_in_call_background_delete_mode);

                view.setPadding(paddingHalf, view.getPaddingTop(),
                        0, view.getPaddingBottom());
            } else {
                view.setBackgroundResource(R.drawable.vf_chat_bubble_in_call_background);

                view.setPadding(paddingHalf, view.getPaddingTop(),
                        paddingHalf, view.getPaddingBottom());
            }

        } else {
            // Clearing the background and horizontal padding undoes a previous on-call binding on
            // a recycled view.
            view.setBackgroundResource(0);

            view.setPadding(0, view.getPaddingTop(),
                    0, view.getPaddingBottom());
        }
    }

    public boolean getIsOnCall() {
        return oncall;
    }

    public void setIsOnCall(boolean isOnCall) {
        this.oncall = isOnCall;
    }

    /**
     * Check if this entry is a bot relationship.
     * @return true if this entry is a bot relationship
     */
    public boolean isBot(){
        return botEntry != null;
    }

    /**
     * Retrieve the HistoryEntry on a bot relationship
     * @return {@link HistoryEntry}
     */
    public HistoryEntry getBotEntry() {
        return botEntry;
    }

    /**
     * Set the HistoryEntry on a bot relationship
     * @param botEntry {@link HistoryEntry}
     */
    public void setBotEntry(HistoryEntry botEntry) {
        this.botEntry = botEntry;
    }

    /**
     * Converts the file transfer timeout state into the chat timeout state used by
     * updateStatusIconWithState.
     */
    protected ChatMessage.TimeoutState getTimeoutState(FileTransferInfo fileTransferInfo) {
        ChatMessage.TimeoutState state;
        // File transfer timeout states are mapped onto chat ones. Any other value means no
        // timeout.
        switch (fileTransferInfo.getTimeoutState()) {
            case FT_TIMEOUT_STATE_IGNORE:
                state = ChatMessage.TimeoutState.TIMEOUT_STATE_IGNORE;
                break;
            case FT_TIMEOUT_STATE_TIMEOUT:
                state = ChatMessage.TimeoutState.TIMEOUT_STATE_TIMEOUT;
                break;
            default:
                state = ChatMessage.TimeoutState.TIMEOUT_STATE_NONE;
                break;
        }
        return state;
    }

    /**
     * Get media icon
     * @param fileTransferInfo File transfer info
     * @return int resource id
     */
    public static int getMediaIcon(@Nullable FileTransferInfo fileTransferInfo) {
        int currentIcon;
        if (fileTransferInfo == null) {
            // A missing transfer gets the generic file icon.
            currentIcon = WmcApplication.getAttributeId(R.attr.imageChatListFile);
        } else {
            // Assumes the transfer has a file path. Image is tested first, then video, then audio,
            // and the first match wins.
            String contentName = fileTransferInfo.getFilePath().getPath();
            MediaType contentType = fileTransferInfo.getFileType();

            if (MediaTypeUtils.isImageMediaType(contentName, contentType)) {
                currentIcon = WmcApplication.getAttributeId(R.attr.imageChatListPicture);
            } else if (MediaTypeUtils.isVideoMediaType(contentName, contentType)) {
                currentIcon = WmcApplication.getAttributeId(R.attr.imageChatListVideo);
            } else if (MediaTypeUtils.isAudioMediaType(contentName, contentType)) {
                currentIcon = WmcApplication.getAttributeId(R.attr.imageChatListAudio);
            } else {
                currentIcon = WmcApplication.getAttributeId(R.attr.imageChatListFile);
            }
        }
        return currentIcon;
    }

    public abstract View getView(int position, View convertView, ViewGroup parent,
                                 LayoutInflater inflater, ChatAdapter adapter);

    public abstract int getViewType();

    /**
     * Called once the item has left the chat list for good. An item that subscribed to engine
     * events drops its subscription here; the others hold nothing to release.
     */
    public void release() {
    }

    static int getBaseType() {
        return 33;
    }

    /**
     * Class holding common viewholder elements between balloon items.
     */
    protected class ViewHolder {
        LinearLayout progressWrapper;
        // Participant name
        TextView participantName;
        // Chat sending status.
        ImageView sendingIcon;
        // Chat delivery status.
        ImageView deliveryIcon;
        // Chat read icon
        ImageView statusIcon;
        // The content view select checkbox.
        CheckBox selectBox;
        // Location message preview text.
        TextView locationLabel;
        // Flag containing item state.
        boolean flagged;
        // Status text of the balloon (state or size).
        TextView statusText;
        // Status icon of the balloon.
        ImageView statusIcon3;
        // Failed state icons.
        ImageView failedStatusIcon;
        ImageView statusFailedIcon;
        // Sending animation.
        ImageView sendingAnimation;
        // Selection box in delete mode.
        CheckBox deleteCheckBox;
        // Status text of plugin balloons.
        FontTextView messageStatus;
        // Further status view of some layouts.
        View extraStatusView;
        // Direction the view was inflated for.
        boolean isIncoming;
        boolean incoming;
    }

    /**
     * Class holding viewholder elements for group chat involving participants.
     */
    class GroupHolder {
        // Group chat participant user avatar.
        RoundedImageView avatar;
        // Group chat participant name.
        TextView participantName;
    }

    /*
     * Delete mode of a balloon's views, under the names the balloons use: the view that carries
     * the row (its selection box shows in delete mode and a touch toggles it) and the views inside
     * it (a touch on them toggles the selection too).
     */
    private ViewHolder withSelectBox(ViewHolder holder) {
        if (holder.selectBox == null) {
            holder.selectBox = holder.deleteCheckBox;
        }
        return holder;
    }

    void applyBubbleDefaults(ViewHolder holder, View row) {
        if (withSelectBox(holder).selectBox != null) {
            bindDeleteMode(holder, row);
        }
    }

    void applyDeleteMode(ViewHolder holder, View row) {
        applyBubbleDefaults(holder, row);
    }

    void applyBubbleLayout(ViewHolder holder, View row) {
        applyBubbleDefaults(holder, row);
    }

    void applyMessageWrapper(ViewHolder holder, View row) {
        applyBubbleDefaults(holder, row);
    }

    void applyMessageContainer(ViewHolder holder, View row) {
        applyBubbleDefaults(holder, row);
    }

    void configureBalloon(ViewHolder holder, View row) {
        applyBubbleDefaults(holder, row);
    }

    void applyWrapperState(MessageItem2 item, ViewHolder holder, View row) {
        if (withSelectBox(holder).selectBox != null) {
            bindDeleteMode(item, holder, row);
        }
    }

    void applySelectBoxState(MessageItem2 item, ViewHolder holder, CheckBox selectBox) {
        holder.selectBox = selectBox;
    }

    void setupBubbleTouch(ViewHolder holder, View view) {
        if (withSelectBox(holder).selectBox != null) {
            bindDeleteTouch(holder, view);
        }
    }

    void applyTextLayout(ViewHolder holder, View view) {
        setupBubbleTouch(holder, view);
    }

    void applyMapImage(ViewHolder holder, View view) {
        setupBubbleTouch(holder, view);
    }

    void applyImageView(ViewHolder holder, View view) {
        setupBubbleTouch(holder, view);
    }

    void prepareMediaView(ViewHolder holder, View view) {
        setupBubbleTouch(holder, view);
    }

    void configureActionBalloon(ViewHolder holder, View view) {
        setupBubbleTouch(holder, view);
    }

    /**
     * The tinted background of a file transfer status bar.
     */
    void setStatusBarBackground(View statusBar, boolean isIncoming, URI uri) {
        setFileTransferBubbleBackground(statusBar, isIncoming, uri);
    }

    /**
     * The bubble background of a file transfer balloon and its tint.
     */
    void setFileTransferBubbleBackground(View view, View viewBack, boolean isIncoming, boolean isGroup, URI uri) {
        setBubbleBackground(view, viewBack, isIncoming, isGroup, uri);
    }
}

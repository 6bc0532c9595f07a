package com.calmetra.wmc.chats.ui;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import com.ixvoza.messaging.R;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.ChatMessageEntry;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatMessage;
import com.dortatra.wcl.GroupChatMessageEntry;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.LocationEntry;
import com.dortatra.wcl.MediaAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.capabilities.CapabilitiesControllerCallback;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.controllers.ChatBackgroundControllerCallback;
import com.calmetra.wmc.chats.controllers.ChatController;
import com.calmetra.wmc.chats.controllers.ChatControllerCallback;
import com.calmetra.wmc.chats.controllers.FileTransferController;
import com.calmetra.wmc.chats.controllers.FileTransferControllerCallback;
import com.calmetra.wmc.chats.controllers.LocationControllerCallback;
import com.calmetra.wmc.chats.controllers.PluginController;
import com.calmetra.wmc.chats.controllers.PluginControllerCallback;
import com.calmetra.wmc.chats.controllers.VCardControllerCallback;
import com.calmetra.wmc.chats.object.InstantMessageWrapper;
import com.calmetra.wmc.chats.object.MessageEntry;
import com.calmetra.wmc.chats.object.MessageEntryFileTransferSticker;
import com.calmetra.wmc.components.IQuickShareCallback;
import com.calmetra.wmc.contacts.cb.ContactsControllerCallback;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.utils.ContactUtils;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This is the base for the chats fragments.
 */
public abstract class BaseChatFragment extends BaseFragment implements
        AdapterView.OnItemLongClickListener, ChatControllerCallback, ChatBackgroundControllerCallback, LocationControllerCallback,
        VCardControllerCallback, CapabilitiesControllerCallback, FileTransferControllerCallback, ContactsControllerCallback, PluginControllerCallback, IQuickShareCallback, MediaAPI.EventAudioRecordingCallback
{
    protected FragmentActivity   mActivity;
    protected ChatController     mChatController;
    protected FileTransferController mFileTransferController;
    protected ChatAdapter        mAdapter;
    /**
     * Defaults to SMS. It picks the resend technology and decides whether the SMS warning is
     * shown.
     */
    protected ChatUtils.TECH_TYPE mTechType = ChatUtils.TECH_TYPE.TECH_SMS;

    /**
     * Used as the sender for incoming locations outside group chats.
     */
    public URI                   mContactUri;

    public void showLongClickDialog(int position, View view)
    {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onItemLongClick position=" + position + ";message=" + mAdapter.getItem(position));

        // A null item or an item without a message shows no dialog at all.
        MessageEntry messageEntry = mAdapter.getItem(position);
        if (messageEntry != null && messageEntry.getMessage() != null)
        {
            // Get long click options dialog external view (if exists)
            View dialogFooterView = getLongClickOptionsDialogFooter(messageEntry);

            // Get long click options
            List<ChatOptionChooserAdapter.ChatOptionChooserItem> options = getLongClickOptions(messageEntry, view);
            // Delete is added for every non-null entry, so the list is empty only when the entry
            // itself is null. In that case no dialog is shown.
            if (!options.isEmpty())
            {
                TypedValue resIcon = new TypedValue();
                getActivity().getTheme().resolveAttribute(R.attr.customDialogChatListIcon, resIcon, true);

                // Create chat options dialog
                DialogParams.Builder builder = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_LIST, DialogParams.PriorityLevel.PRIORITY_LOW)
                        .dialogId("Chat message long press options list")
                        .title(getActivity().getString(R.string.chat_dialog_title_long_action))
                        .setPopOutDialog(true)
                        .persistent(false);

                // If there's a external view, add it to the dialog
                if (dialogFooterView != null)
                    builder.externalView(dialogFooterView);

                // Add options
                for (ChatOptionChooserAdapter.ChatOptionChooserItem option : options)
                    builder.addItem(option.title, option.action);

                // The dialog is low priority and not persistent.
                DialogManager.createDialog(builder.build());
            }
        }
    }

    /**
     * Chat options dialog external view with the selected message status. Shows the date of when the message
     * was sent, delivered or read.
     */
    public View getLongClickOptionsDialogFooter(MessageEntry messageEntry)
    {
        View dialogFooterView = null;

        // Both the message and its entry must be non-null here. The caller checks only the message
        // before calling.
        Entry entry = messageEntry.getMessage().getEntry();

        InstantMessageWrapper.InstantMessageWrapperState state = InstantMessageWrapper.InstantMessageWrapperState.STATE_UNDEFINED;
        // For group messages the state timestamp is never read and stays null.
        Date sentTimestamp = null, stateUpdatedTimestamp = null;
        // Stays empty for entry types not listed below, which leaves the dialog without a footer.
        String timestampStr = "";
        // Entry types: 1 chat message, 8 group chat message; 2, 16, 128 and 2048 carry file transfer info
        if (entry.getType() == 1 || entry.getType() == 2 ||
                entry.getType() == 16 || entry.getType() == 8 ||
                entry.getType() == 128 || entry.getType() == 2048)
        {
            // Incoming entries show only the history timestamp with no prefix, whatever their
            // state.
            if (entry.isIncoming())
                timestampStr = Utils.getFormattedTimeFullWithDayOfWeek(mActivity, entry.getHistoryTimestamp());
            else
            {
                switch (entry.getType())
                {
                    case 1:
                        ChatMessage chatMessage = (ChatMessage) entry.getData();
                        sentTimestamp = chatMessage.getHistoryTimestamp();
                        stateUpdatedTimestamp = chatMessage.getStateTimestamp();
                        // Any state not listed here stays STATE_UNDEFINED and yields no footer
                        // text.
                        switch (chatMessage.getState())
                        {
                            case STATE_SENT:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT;
                                break;
                            case STATE_DELIVERED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED;
                                break;
                            case STATE_DISPLAYED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED;
                                break;
                            case STATE_FAILED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED;
                                break;
                            case STATE_PENDING:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_PENDING;
                                break;
                            case STATE_SENDING:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_SENDING;
                                break;
                        }
                        break;
                    case 2:
                    case 16:
                    case 128:
                    case 2048:
                        FileTransferInfo fileTransferInfo = (FileTransferInfo) entry.getData();
                        sentTimestamp = fileTransferInfo.getHistoryTimestamp();
                        stateUpdatedTimestamp = fileTransferInfo.getStateTimestamp();
                        // Pending resume, both kinds of cancel and expiry all count as failed.
                        // Queued, accept, connecting and transferring count as sending, which
                        // produces no footer text.
                        switch (fileTransferInfo.getState())
                        {
                            case FT_STATE_PENDING_RESUME:
                            case FT_STATE_CANCELLED_LOCALLY:
                            case FT_STATE_CANCELLED_REMOTELY:
                            case FT_STATE_EXPIRED:
                            case FT_STATE_FAILED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED;
                                break;
                            case FT_STATE_TRANSFER_QUEUE:
                            case FT_STATE_PENDING_ACCEPT:
                            case FT_STATE_CONNECTING:
                            case FT_STATE_TRANSFERRING:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_SENDING;
                                break;
                            case FT_STATE_TRANSFERRED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT;
                                break;
                            case FT_STATE_DELIVERED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED;
                                break;
                            case FT_STATE_DISPLAYED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED;
                                break;
                        }
                        break;
                    case 8:
                        GroupChatMessage groupChatMessage = (GroupChatMessage) entry.getData();
                        sentTimestamp = groupChatMessage.getHistoryTimestamp();
                        // Group messages read no state timestamp, and delivered and displayed both
                        // collapse to sent. A group message therefore shows at most a single "sent
                        // on" line.
                        switch (groupChatMessage.getOwnState())
                        {
                            case GCM_STATE_FAILED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED;
                                break;
                            case GCM_STATE_SENT:
                            case GCM_STATE_DELIVERED:
                            case GCM_STATE_DISPLAYED:
                                state = InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT;
                                break;
                        }
                        break;
                }

                // Failed and sent messages need only the sent time. Delivered and displayed
                // messages need both times and give two lines, for example "sent on <time>" then
                // "delivered on <time>". Pending, sending and undefined states leave the text
                // empty, so no footer is shown.
                if (state == InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED && sentTimestamp != null)
                    timestampStr = mActivity.getString(R.string.chat_dialog_message_failed_on) + " " + Utils.getFormattedTimeFullWithDayOfWeek(mActivity, sentTimestamp);
                else if (state == InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT && sentTimestamp != null)
                    timestampStr = mActivity.getString(R.string.chat_dialog_message_sent_on) + " " + Utils.getFormattedTimeFullWithDayOfWeek(mActivity, sentTimestamp);
                else if (state == InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED && sentTimestamp != null &&
                        stateUpdatedTimestamp != null)
                    timestampStr = mActivity.getString(R.string.chat_dialog_message_sent_on) + " " + Utils.getFormattedTimeFullWithDayOfWeek(mActivity, sentTimestamp) +
                            "\n" + mActivity.getString(R.string.chat_dialog_message_delivered_on) + " " + Utils.getFormattedTimeFullWithDayOfWeek(mActivity, stateUpdatedTimestamp);
                else if (state == InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED && sentTimestamp != null &&
                        stateUpdatedTimestamp != null)
                    timestampStr = mActivity.getString(R.string.chat_dialog_message_sent_on) + " " + Utils.getFormattedTimeFullWithDayOfWeek(mActivity, sentTimestamp) +
                            "\n" + mActivity.getString(R.string.chat_dialog_message_read_on) + " " + Utils.getFormattedTimeFullWithDayOfWeek(mActivity, stateUpdatedTimestamp);
            }
        }

        // An empty string means there is no footer, and the caller then builds the dialog without
        // an external view.
        if (!TextUtils.isEmpty(timestampStr))
        {
            dialogFooterView = LayoutInflater.from(mActivity).inflate(R.layout.custom_dialog_footer_text, null);
            ((TextView) dialogFooterView.findViewById(R.id.tv_dialog_main_text)).setText(timestampStr);
            // Android marks a view clickable even when the listener is null, so taps on the footer
            // are consumed and do nothing instead of reaching the views beneath it.
            dialogFooterView.setOnClickListener(null);
        }

        return dialogFooterView;
    }

    /**
     * Options are appended in display order: open, resend, resend by SMS, copy, forward, file
     * transfer options, subclass options, delete, details. An empty list is returned when the
     * message or its entry is null.
     */
    private List<ChatOptionChooserAdapter.ChatOptionChooserItem> getLongClickOptions(final MessageEntry messageEntry, final View view)
    {
        TypedValue resIcon = new TypedValue();
        getActivity().getTheme().resolveAttribute(R.attr.customDialogChatListIcon, resIcon, true);
        List<ChatOptionChooserAdapter.ChatOptionChooserItem> options = new ArrayList<>();
        if (messageEntry != null && messageEntry.getMessage() != null)
        {
            final Entry entry = messageEntry.getMessage().getEntry();
            if (entry != null)
            {
                //Options: Open
                if (entry.getType() == 2 && entry.isIncoming())
                {
                    // Transfers handled by a plugin get no Open option.
                    final FileTransferInfo info = ((FileTransferEntry) entry).getData();
                    if(!PluginController.isPluginFileTransfer(mActivity.getApplicationContext(), info))
                        mFileTransferController.addFileTransferOpenFileOption(options, entry);
                }
                else if (entry.getType() == 16 && entry instanceof LocationEntry)
                {
                    final Location location = ((LocationEntry) entry).getData();
                    // Outgoing locations can always be opened. Incoming ones can be opened only
                    // once the transfer has reached transferred, delivered or displayed. Open and
                    // Navigate are always added together.
                    if (!location.isIncoming() || location.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED ||
                            location.getState() == FileTransferInfo.State.FT_STATE_DELIVERED || location.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED)
                    {
                        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_list_dialog_open), new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                String displayName;
                                if (location.isIncoming())
                                {
                                    // In a group chat the incoming sender comes from the
                                    // location's from field. In a one-to-one chat the sender is
                                    // the contact this fragment was opened for.
                                    URI number = GroupChatUtils.isGroupChatURI(location.getPeer()) ? location.getFrom() : mContactUri;
                                    displayName = ContactUtils.getContactName(number);
                                }
                                else
                                {
                                    displayName = getActivity().getString(R.string.location_me);

                                }
                                mAdapter.openLocation(location, displayName);
                            }
                        }));
                        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.location_navigate_to), new ICustomDialogAction()
                        {
                            @Override
                            public void onSelection(DialogFragment dialog)
                            {
                                startActivity(IntentCreator.startNavigation(location.getLatitude(), location.getLongitude()));
                            }
                        }));
                    }
                }

                //Options: Resend
                if (!entry.isIncoming())
                {
                    // Resend is offered only for failed outgoing one-to-one messages.
                    if (entry.getType() == 1 && entry instanceof ChatMessageEntry)
                    {
                        final ChatMessage im = ((ChatMessageEntry) entry).getData();
                        if (im.getState() == ChatMessage.State.STATE_FAILED)
                        {
                            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_resend), new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    // The technology is taken from mTechType when the option is
                                    // tapped, not from the failed message. Only the text content
                                    // is sent again, as a new message.
                                    ChatController.SendMessageResults result = mChatController.sendTextMessage(im.getContent(),
                                            mTechType == ChatUtils.TECH_TYPE.TECH_CHAT ? ChatMessage.Tech.TECH_IM : ChatMessage.Tech.TECH_XMS);

                                    switch (result)
                                    {
                                        case INVALID_NUMBER:
                                            showInvalidDestinationPopup();
                                            break;

                                        // After a successful send in SMS or MMS mode, the SMS
                                        // no-network warning helper is called. Other results need
                                        // no handling here.
                                        case SENT:
                                            if (mTechType == ChatUtils.TECH_TYPE.TECH_SMS || mTechType == ChatUtils.TECH_TYPE.TECH_MMS)
                                                ChatUtils.showSmsNoNetworkWarning(mActivity);
                                            break;
                                    }
                                }
                            }));
                        }
                    }
                    else if (entry.getType() == 8 && entry instanceof GroupChatMessageEntry)
                    {
                        final GroupChatMessage im = ((GroupChatMessageEntry) entry).getData();
                        if (im.getOwnState() == GroupChatMessage.GroupChatMessageState.GCM_STATE_FAILED)
                        {
                            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_resend), new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    ChatController.SendMessageResults result = mChatController.sendGroupTextMessage(im.getContent());

                                    // Only an invalid destination is reported. Every other result
                                    // is silent.
                                    switch (result)
                                    {
                                        case INVALID_NUMBER:
                                            showInvalidDestinationPopup();
                                            break;
                                    }
                                }
                            }));
                        }
                    }
                    else if (entry.getType() == 2 && !(messageEntry instanceof MessageEntryFileTransferSticker))
                        mFileTransferController.addFileTransferResendOption(options, entry);
                }

                // Copy and forward are offered for one-to-one and group text messages in both
                // directions.
                if (entry.getType() == 1 || entry.getType() == 8)
                {
                    // Resend by SMS
                    if (entry.getType() == 1 && entry instanceof ChatMessageEntry)
                    {
                        ChatMessage chatMessage = ((ChatMessageEntry) entry).getData();
                        // Resend by SMS is offered for messages that are still pending, sending or
                        // sent and have a timeout state other than none. It applies in either
                        // direction.
                        if ((chatMessage.getState() == ChatMessage.State.STATE_PENDING || chatMessage.getState() == ChatMessage.State.STATE_SENDING ||
                                chatMessage.getState() == ChatMessage.State.STATE_SENT) && chatMessage.getTimeoutState() != ChatMessage.TimeoutState.TIMEOUT_STATE_NONE)
                        {
                            options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_resend_by_sms), new ICustomDialogAction()
                            {
                                @Override
                                public void onSelection(DialogFragment dialog)
                                {
                                    // Sending as XMS requires this instance to be a
                                    // SingleChatFragment.
                                    ArrayList<Entry> entries = new ArrayList<Entry>();
                                    entries.add(entry);
                                    ((SingleChatFragment) BaseChatFragment.this).sendAsXms(entries);
                                }
                            }));
                        }
                    }

                    //Options: Copy to clipboard
                    options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_copy_text), new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            InstantMessageWrapper im = null;
                            // The entry is final, so this type check gives the same result as when
                            // the option was built.
                            if (entry.getType() == 8 && entry instanceof GroupChatMessageEntry)
                            {
                                GroupChatMessage chatMessage = ((GroupChatMessageEntry) entry).getData();
                                im = new InstantMessageWrapper(chatMessage);
                            }
                            else if (entry instanceof ChatMessageEntry)
                            {
                                ChatMessage chatMessage = ((ChatMessageEntry) entry).getData();
                                im = new InstantMessageWrapper(chatMessage);
                            }

                            if (im != null)
                            {
                                String message = im.getText();
                                Utils.saveStringToClipboard(mActivity, message);
                            }
                        }
                    }));

                    //Options: Forward
                    options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_forward), new ICustomDialogAction()
                    {
                        @Override
                        public void onSelection(DialogFragment dialog)
                        {
                            // The entry to forward is stored before the number picker is launched,
                            // because the destination only arrives later through the activity
                            // result.
                            setMessageForward(entry);
                            // Request code for picking the forward destination
                            startActivityForResult(IntentCreator.pickNumber(getActivity()), 13);
                        }
                    }));
                }

                // Incoming transfers that are awaiting accept, connecting or transferring hide the
                // MMS copy and forward options.
                boolean showFTOptions = true;
                if (entry.getType() == 2 && entry.isIncoming() && entry instanceof FileTransferEntry)
                {
                    FileTransferInfo ftInfo = ((FileTransferEntry) entry).getData();
                    switch (ftInfo.getState())
                    {
                        case FT_STATE_PENDING_ACCEPT:
                        case FT_STATE_CONNECTING:
                        case FT_STATE_TRANSFERRING:
                            showFTOptions = false;
                            break;

                        default:
                            break;
                    }
                }

                // Resume is added whatever showFTOptions is. The controller decides whether it
                // applies.
                if (entry.getType() == 2 && entry instanceof FileTransferEntry)
                {
                    final FileTransferInfo info = ((FileTransferEntry) entry).getData();

                    // Plugin transfers also hide the MMS copy and forward options.
                    if(PluginController.isPluginFileTransfer(mActivity.getApplicationContext(), info))
                    {
                        showFTOptions = false;
                    }

                    if (showFTOptions)
                    {
                        // Options: MMS Copy Text
                        mFileTransferController.addMMSCopyTextOption(options, entry);

                        // Options: FT Forward
                        mFileTransferController.addFileTransferForwardOption(options, entry, messageEntry);
                    }

                    //Options: FT Resume
                    mFileTransferController.addFileTransferResumeOption(options, entry);
                }

                //Options: Specific
                createSpecificLongClickDialog(options, messageEntry);

                //Options: Delete
                options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(getActivity().getString(R.string.chat_dialog_delete), new ICustomDialogAction()
                {
                    @Override
                    public void onSelection(DialogFragment dialog)
                    {
                        showDeleteConfirmationDialog(view, messageEntry, entry, false);
                    }
                }));

                // Outgoing group transfers get the group details option. Other transfers get
                // per-transfer details unless a plugin handles them. The check that follows adds
                // group details for outgoing types 8, 128 and 2048, and for type 16 only when the
                // peer is a group URI.
                if (entry.getType() == 2 && entry instanceof FileTransferEntry)
                {
                    final FileTransferInfo info = ((FileTransferEntry) entry).getData();
                    if (!entry.isIncoming() && GroupChatUtils.isGroupChatURI(entry.getPeer()))
                        addGroupChatDetailsOption(options, entry);
                    else if(!PluginController.isPluginFileTransfer(mActivity.getApplicationContext(), info))
                        mFileTransferController.addFileTransferDetailsOption(options, entry);
                }

                //Options group chat details
                if ((!entry.isIncoming() && (entry.getType() == 8 || entry.getType() == 128 || entry.getType() == 2048)) ||
                        ((!entry.isIncoming() && GroupChatUtils.isGroupChatURI(entry.getPeer())) && entry.getType() == 16))
                    addGroupChatDetailsOption(options, entry);
            }
        }

        return options;
    }

    private void addGroupChatDetailsOption(final List<ChatOptionChooserAdapter.ChatOptionChooserItem> options, final Entry entry)
    {
        // Failed group messages and group messages sent by XMS get no details option. All other
        // entries always get it.
        if (entry instanceof GroupChatMessageEntry)
        {
            GroupChatMessage chatMessage = ((GroupChatMessageEntry) entry).getData();
            if (chatMessage.getOwnState() == GroupChatMessage.GroupChatMessageState.GCM_STATE_FAILED || chatMessage.getTech() == GroupChatMessage.Tech.TECH_XMS)
                return;
        }
        options.add(new ChatOptionChooserAdapter.ChatOptionChooserItem(mActivity.getString(R.string.chat_dialog_details), new ICustomDialogAction()
        {
            @Override
            public void onSelection(DialogFragment dialog)
            {
                showGroupChatDetailsDialog(entry);
            }
        }));
    }
}

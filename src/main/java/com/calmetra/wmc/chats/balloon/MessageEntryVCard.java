/*
 * Builds and binds the chat list row for a vCard file transfer, and reuses a recycled row only
 * when its holder matches the entry's direction. getView passes the entry to getVCardView, which
 * inflates one of three balloon layouts and caches their child views in a VCardHolder stored as
 * the row's tag. It then calls bindVCardContent for incoming entries or bindIncomingVCard for
 * outgoing ones. Both binders first call resetBubbleViews to clear state left by the previous
 * entry, then set visibility, progress, status icon and listeners from the FileTransferInfo state,
 * and end with setDeleteMode, which can override those listeners. Accept, reject and cancel taps
 * go through the library's file transfer API, and opening a file is gated on storage permission.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.FileTransferUtils2;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.VCardUtils;

/**
 * Creates the MessageEntryVCard item to be placed on the chat conversation
 *
 */
public class MessageEntryVCard extends MessageItem2 {

    /**
     * Used for resources, permission checks and opening files; createOpenFileListener casts it to
     * FragmentActivity, so it must be one.
     */
    protected Activity activity;

    /**
     * Instantiates a new Message entry v card.
     *
     * @param activity    the activity
     * @param chatAdapter the chat adapter
     * @param params      the params
     */
    public MessageEntryVCard(Activity activity, BaseChatFragment chatAdapter, HistoryEntry params) {
        // The entry goes to the superclass; the fragment passed as chatAdapter becomes the
        // inherited adapter, which supplies margins, bubble width, the vCard controller, the image
        // fetcher and the delete-mode state.
        super(params);
        this.activity = activity;
        this.adapter = chatAdapter;
    }

    /**
     * This method is used to return the view item to be rendered on the screen.
     *
     * @param position      the position
     * @param convertView   the convert view
     * @param parent        the parent
     * @param inflater      the inflater
     * @param chatAdapterV2 the adapter v 2
     * @return the view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapterV2) {
        // Always passes a null participant number, so on this path bindVCardContent hides the
        // participant name view; chatEntry is the entry held by the superclass.
        return getVCardView(position, convertView, parent, inflater, chatEntry, null);
    }

    /**
     * Gets vCard view.
     *
     * @param position          the position
     * @param convertView       the convert view
     * @param parent            the parent
     * @param inflater          the inflater
     * @param chatAdapterV2     the adapter v 2
     * @param participantNumber the participant number
     * @return the vCard view
     */
    protected View getVCardView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, HistoryEntryPreview chatAdapterV2,
                                URI participantNumber) {

        VCardHolder viewHolder;
        // A recycled row is reused only if its tag is a VCardHolder whose incoming flag matches
        // this entry, because incoming and outgoing rows come from different layouts; the
        // short-circuiting || guarantees the instanceof test passes before the cast in the last
        // clause runs.
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof VCardHolder) || HistoryEntryUtils.isIncoming(chatAdapterV2.getEntry()) != ((VCardHolder) convertView.getTag()).incoming) {
            viewHolder = new VCardHolder();

            // inflate the layout
            if (HistoryEntryUtils.isIncoming(chatAdapterV2.getEntry())) {
                // Incoming group-chat entries use a separate left layout; one-to-one incoming
                // entries use the plain left balloon.
                if (GroupChatUtils.isGroupChatURI(chatAdapterV2.getEntry().getURI())) {
                    convertView = inflater.inflate(R.layout.group_chat_balloon_vcard_left, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.chat_balloon_left_vcard, parent, false);
                }
            } else {
                // Outgoing entries always use the right balloon, and only this branch fills
                // sendingAnimation, which the XMS pass in bindIncomingVCard hands to
                // updateStatusIcon.
                convertView = inflater.inflate(R.layout.chat_balloon_right_vcard, parent, false);
                if (convertView != null)
                    viewHolder.sendingAnimation = (ImageView) convertView.findViewById(R.id.iv_sending_animation);
            }

            // Every child is looked up once here so that rebinding a recycled row needs no further
            // lookups; findViewById gives null for ids a layout lacks, and later code null-checks
            // vcardArrow, participantName and statusBar before use.
            if (convertView != null) {
                viewHolder.messageContainer = (LinearLayout) convertView.findViewById(R.id.ll_message_container);
                viewHolder.balloonWrapper = (RelativeLayout) convertView.findViewById(R.id.rl_balloon_wrapper);

                viewHolder.vcardPhotoWrapper = (RelativeLayout) convertView.findViewById(R.id.rl_vcard_photo_wrapper);
                viewHolder.vcardButtonsWrapper = (LinearLayout) convertView.findViewById(R.id.ll_vcard_buttons_wrapper);

                viewHolder.progressWrapper2 = (LinearLayout) convertView.findViewById(R.id.ll_progress_wrapper);

                viewHolder.acceptButton = (ImageView) convertView.findViewById(R.id.iv_vcard_button_accept);
                viewHolder.rejectButton = (ImageView) convertView.findViewById(R.id.iv_vcard_button_reject);
                viewHolder.cancelButton = (ImageView) convertView.findViewById(R.id.iv_vcard_button_cancel);

                viewHolder.fileInfoWrapper = (LinearLayout) convertView.findViewById(R.id.ll_file_info_wrapper);

                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_progressbar);

                viewHolder.vcardPhoto = (RoundedImageView) convertView.findViewById(R.id.iv_vcard_photo);

                viewHolder.statusText = (TextView) convertView.findViewById(R.id.tv_message_status);
                viewHolder.contactName = (TextView) convertView.findViewById(R.id.tv_vcard_contact_name);

                viewHolder.statusIcon = (ImageView) convertView.findViewById(R.id.iv_message_status);
                viewHolder.statusFailedIcon = (ImageView) convertView.findViewById(R.id.iv_message_status_failed);
                viewHolder.fileSize = (TextView) convertView.findViewById(R.id.tv_file_size);
                viewHolder.messageWrapper = (LinearLayout) convertView.findViewById(R.id.ll_message_wrapper);
                viewHolder.participantName = (TextView) convertView.findViewById(R.id.tv_participant_name);

                viewHolder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.cb_delete);
                viewHolder.statusBar = (RelativeLayout) convertView.findViewById(R.id.rl_status_bar);
                viewHolder.vcardArrow = (ImageView) convertView.findViewById(R.id.iv_vcard_arrow_open);

                // Records the direction the row was built for; the reuse test above compares each
                // later entry against it.
                viewHolder.incoming = HistoryEntryUtils.isIncoming(chatAdapterV2.getEntry());

                // Enabled once at inflation, since the setting stays with the view when the row is
                // recycled.
                viewHolder.vcardPhoto.setRoundedEnabled(true);

                // Storing the holder as the tag is what lets the next getView call for this row
                // take the reuse branch.
                convertView.setTag(viewHolder);
            }
        } else {
            viewHolder = (VCardHolder) convertView.getTag();
        }

        // Incoming entries go to bindVCardContent and outgoing ones to bindIncomingVCard.
        if (HistoryEntryUtils.isIncoming(chatAdapterV2.getEntry())) {
            bindVCardContent(viewHolder, chatAdapterV2, position, viewHolder.balloonWrapper, participantNumber);
            if (GroupChatUtils.isGroupChatURI(chatAdapterV2.getEntry().getURI())) {
                // Runs after bindVCardContent, whose resetBubbleViews applied the non-group
                // background, so this call replaces it with the group-chat background for the
                // given participant.
                setBubbleBackground(viewHolder.messageContainer, viewHolder.messageWrapper, true, true, participantNumber);
            }
        } else {
            bindIncomingVCard(viewHolder, chatAdapterV2, position, viewHolder.balloonWrapper);
        }

        if (convertView != null) {
            // A long press on the row outside the bubble opens the background selection dialog;
            // the bubble's own long-press listener is set separately by each binder.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    adapter.showBackgroundSelectionDialog();
                    return true;
                }
            });

            // to handle margins out of image click
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Forwards to the fragment's emptySpaceClicked.
                    getBubbleMargins();
                }
            });
            convertView.setSoundEffectsEnabled(false);
        }

        // Incoming rows get a right margin and outgoing rows a left margin of
        // adapter.marginBalloon; this runs after binding because resetBubbleViews gives
        // messageContainer fresh LayoutParams, which would discard a margin set before it.
        if (viewHolder.incoming) {
            AppUtils.setRightMargin(viewHolder.messageContainer, adapter.marginBalloon);
        } else {
            AppUtils.setLeftMargin(viewHolder.messageContainer, adapter.marginBalloon);
        }

        setStatusBarVisibility(viewHolder.statusBar);
        // Rows that are VCardMessageRenderer instances skip the on-call status update; every other
        // row applies it.
        if (!(this instanceof VCardMessageRenderer)) setOncallMessageStatus(convertView);

        return convertView;
    }

    /**
     * Binds the vCard entry data to the view holder components in order to populate the respective
     * views
     *
     * @param holder            the holder
     * @param chatAdapterV2     the adapter v 2
     * @param position          the position
     * @param view              the view
     * @param participantNumber the participant number
     */
    private void bindVCardContent(final VCardHolder holder, HistoryEntryPreview chatAdapterV2, final int position, View view,
                                  URI participantNumber) {
        // Reset comes first so that visibility and listeners from the entry this recycled row
        // showed before do not carry over.
        resetBubbleViews(view, holder, HistoryEntryUtils.isIncoming(chatAdapterV2.getEntry()));
        // The entry must be a HistoryEntryData whose data is a FileTransferInfo; any other type
        // fails these casts with ClassCastException.
        final FileTransferInfo transfer = (FileTransferInfo) ((HistoryEntryData) chatAdapterV2.getEntry()).getData();

        // Set vCard transfer name
        holder.contactName.setText(R.string.notification_unread_new_vcard);
        holder.contactName.setVisibility(View.VISIBLE);

        // Set status icon
        updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, null, holder.statusText, 5,
                transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatAdapterV2.getEntry(), position, view);

        // The status icon set just above with value 5 is the starting point; the stopped and
        // failed branch calls updateStatusIcon again with 3, and the later call wins.
        switch (transfer.getState()) {

            case FT_STATE_IDLE:
            case FT_STATE_PRE_PROCESSING:
                showVCardIcon(holder);
                holder.messageContainer.setOnClickListener(null);
                break;
            // Only in this state can the receiver act: accept is always shown, while reject is
            // hidden for HTTP transfers and shown for every other tech.
            case FT_STATE_PENDING_ACCEPT:
                showVCardIcon(holder);
                holder.acceptButton.setVisibility(View.VISIBLE);
                if (transfer.getTech() == FileTransferInfo.Tech.FT_TECH_HTTP) {
                    holder.rejectButton.setVisibility(View.GONE);
                } else {
                    holder.rejectButton.setVisibility(View.VISIBLE);
                }
                holder.cancelButton.setVisibility(View.GONE);

                holder.vcardButtonsWrapper.setVisibility(View.VISIBLE);
                holder.progressWrapper2.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.INVISIBLE);

                // With storage permission the buttons give way to the progress area and the
                // transfer is accepted with a null second argument; without it the id and file
                // path are stored in FileTransferManager as the pending transfer before permission
                // is requested.
                holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Verify permission to access storage
                        if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                            holder.vcardButtonsWrapper.setVisibility(View.GONE);
                            holder.progressWrapper2.setVisibility(View.VISIBLE);
                            Logger.debug("MessageEntryVCard", "acceptVCardShare id=" + transfer.getId() + ";path=" +
                                    transfer.getFilePath());

                            COMLibApp.comLibInstance().apis().fileTransfer().acceptFileTransfer(
                                    transfer.getId(), null);
                        } else {
                            Pair pair = new Pair<>(transfer.getId(), transfer.getFilePath());

                            FileTransferManager.getInstance().setPendingFileTransfer(pair);
                            PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE);
                        }
                    }
                });
                // Rejecting uses terminateFileTransfer, the same call as cancelling; all buttons
                // hide and the progress area shows at once, before any state change arrives.
                holder.rejectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.acceptButton.setVisibility(View.GONE);
                        holder.rejectButton.setVisibility(View.GONE);
                        holder.cancelButton.setVisibility(View.GONE);
                        holder.vcardButtonsWrapper.setVisibility(View.GONE);
                        holder.progressWrapper2.setVisibility(View.VISIBLE);
                        Logger.debug("MessageEntryVCard", "rejectVCardShare id=" + transfer.getId());
                        // Terminates the file transfer
                        COMLibApp.comLibInstance().apis().fileTransfer().terminateFileTransfer(
                                transfer.getId());
                    }
                });

                holder.messageContainer.setOnClickListener(null);
                break;
            // Every active state shows cancel and a progress bar; calculateProgress returns a
            // long, which is narrowed to int for setProgress.
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFERRING:
            case FT_STATE_SENDING:
                showVCardIcon(holder);
                holder.acceptButton.setVisibility(View.GONE);
                holder.rejectButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.VISIBLE);

                holder.vcardButtonsWrapper.setVisibility(View.VISIBLE);

                holder.progressWrapper2.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                // Calculate the upload percentage
                long progress = FileTransferUtils2.calculateProgress(transfer);
                holder.progressBar.setProgress((int) progress);

                // Cancel hides the three buttons but leaves the progress area as it is.
                holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.acceptButton.setVisibility(View.GONE);
                        holder.rejectButton.setVisibility(View.GONE);
                        holder.cancelButton.setVisibility(View.GONE);
                        Logger.debug("MessageEntryVCard", "terminateVCardSharing id=" + transfer.getId());
                        // Terminates the file transfer
                        COMLibApp.comLibInstance().apis().fileTransfer().terminateFileTransfer(
                                transfer.getId());
                    }
                });
                // The listener is cleared, so tapping an unfinished vCard does nothing.
                holder.messageContainer.setOnClickListener(null);
                break;
            // Only finished transfers can be opened; the vCard is parsed from the full store path,
            // and if that yields null the generic icon replaces the avatar while the name stays
            // the placeholder label.
            case FT_STATE_TRANSFERRED:
            case FT_STATE_POST_PROCESSING:
                holder.acceptButton.setVisibility(View.GONE);
                holder.rejectButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);

                holder.vcardButtonsWrapper.setVisibility(View.GONE);
                holder.progressWrapper2.setVisibility(View.GONE);

                // Get the vCard information
                VCard vCard = adapter.getVCardController().getVCard(FileStore.fullpath(transfer.getFilePath()));
                if (vCard != null) {
                    holder.contactName.setText(VCardUtils.getFormattedNameForBubble(transfer.isIncoming(), vCard));
                    adapter.imageFetcher.loadVCardAvatarImage(FileStore.fullpath(transfer.getFilePath()), holder.vcardPhoto, holder.vcardPhotoWrapper, null, null);
                } else {
                    showVCardIcon(holder);
                }

                // Set a listener to open the vCard on click
                holder.messageContainer.setOnClickListener(createOpenFileListener(transfer));

                // The arrow exists only in layouts that define it, hence the null check;
                // resetBubbleViews hides it again before the next binding.
                if (holder.vcardArrow != null) {
                    holder.vcardArrow.setVisibility(View.VISIBLE);
                }
                break;
            // Stopped or failed transfers keep the icon with no controls; the status value 3 set
            // below replaces the earlier 5.
            case FT_STATE_PENDING_RESUME:
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                showVCardIcon(holder);
                holder.acceptButton.setVisibility(View.GONE);
                holder.rejectButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);

                holder.vcardButtonsWrapper.setVisibility(View.GONE);
                holder.progressWrapper2.setVisibility(View.GONE);

                // Unbind the background image from the avatar
                holder.vcardPhoto.setBackgroundDrawable(null);

                // Set status icon
                updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, null, holder.statusText, 3,
                        transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatAdapterV2.getEntry(), position, view);

                // No open action for a transfer that never completed.
                holder.messageContainer.setOnClickListener(null);
                break;
            // Any state not listed above gets the icon with buttons and progress hidden.
            default:
                showVCardIcon(holder);
                holder.acceptButton.setVisibility(View.GONE);
                holder.rejectButton.setVisibility(View.GONE);
                holder.cancelButton.setVisibility(View.GONE);

                holder.vcardButtonsWrapper.setVisibility(View.GONE);
                holder.progressWrapper2.setVisibility(View.GONE);
                break;
        }

        // Show the participant name only when a participant number is given
        if (participantNumber == null) {
            // participantName is null-checked only in this branch; the else branch dereferences it
            // directly, so a caller that passes a participant number needs a layout containing
            // tv_participant_name.
            if (holder.participantName != null) {
                holder.participantName.setVisibility(View.GONE);
            }
        } else {
            holder.participantName.setVisibility(View.VISIBLE);
        }

        //XMS LOGIC
        if (transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
            //XMS LOGIC: hide buttons and progress
            holder.vcardButtonsWrapper.setVisibility(View.GONE);
            // Runs after the switch, so for XMS transfers it overrides whatever the state branch
            // showed, for example the accept buttons of a pending transfer.
            holder.progressWrapper2.setVisibility(View.GONE);
        }

        // Long click on the bubble
        holder.messageContainer.setOnLongClickListener(createLongClickListener(adapter, position, view));

        // Delete mode behaviour
        setDeleteMode(holder);
    }

    /**
     * Binds the vCard entry data to the view holder components in order to populate the respective
     * views (when vCard is outgoing)
     *
     * @param holder        the holder
     * @param chatAdapterV2 the item of the chat view
     * @param position      the position on the list of chat messages
     * @param view          the main balloon view
     */
    private void bindIncomingVCard(final VCardHolder holder, HistoryEntryPreview chatAdapterV2, final int position,
                                   final View view) {
        // Same reset as for incoming entries, but with incoming false, so accept, reject and the
        // arrow are left alone.
        resetBubbleViews(view, holder, HistoryEntryUtils.isIncoming(chatAdapterV2.getEntry()));
        // Same cast as in bindVCardContent, with the same requirement on the entry type.
        final FileTransferInfo transfer = (FileTransferInfo) ((HistoryEntryData) chatAdapterV2.getEntry()).getData();

        // The bubble shows the parsed contact name and avatar when the file reads as a vCard;
        // otherwise it shows the shortened file name with the generic icon.
        VCard vCard = adapter.getVCardController().getVCard(FileStore.fullpath(transfer.getFilePath()));
        if (vCard != null) {
            holder.fileInfoWrapper.setVisibility(View.VISIBLE);
            holder.contactName.setVisibility(View.VISIBLE);
            holder.contactName.setText(VCardUtils.getFormattedNameForBubble(transfer.isIncoming(), vCard));
            adapter.imageFetcher.loadVCardAvatarImage(FileStore.fullpath(transfer.getFilePath()), holder.vcardPhoto, holder.vcardPhotoWrapper, null, null);
        } else {
            holder.contactName.setText(ChatUtils.ellipsizeFilename(transfer.getFileName()));
            holder.contactName.setVisibility(View.VISIBLE);
            holder.fileInfoWrapper.setVisibility(View.VISIBLE);
            showVCardIcon(holder);
        }

        // Counts as XMS when the tech is XMS or when the conversation URI uses the SMS scheme; for
        // example, an HTTP transfer in an SMS-scheme conversation still passes true to every
        // status icon call.
        boolean xmsTransfer = transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS ||
                URI.Schema.fromString(chatAdapterV2.getEntry().getURI().getScheme()) == URI.Schema.SCHEMA_SMS;

        // Set status icon
        updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, null, holder.statusText, 5,
                xmsTransfer, chatAdapterV2.getEntry(), position, view);

        // updateStatusIcon calls in the branches below replace the initial value 5 set just above.
        switch (transfer.getState()) {
            // Before the transfer starts, cancel is offered and the progress area shows, with the
            // bar INVISIBLE so it keeps its space but draws nothing.
            case FT_STATE_IDLE:
            case FT_STATE_PENDING_ACCEPT:
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.progressWrapper2.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);

                holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.cancelButton.setVisibility(View.GONE);
                        holder.progressWrapper2.setVisibility(View.GONE);
                        Logger.debug("MessageEntryVCard", "terminateVCardShare id=" + transfer.getId());
                        // Terminates the file transfer
                        COMLibApp.comLibInstance().apis().fileTransfer().terminateFileTransfer(
                                transfer.getId());
                    }
                });

                break;
            // Once preprocessing or queueing begins, the bar is shown with the percentage from
            // calculateProgress, narrowed to int.
            case FT_STATE_PRE_PROCESSING:
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_CONNECTING:
                holder.cancelButton.setVisibility(View.VISIBLE);
                holder.progressWrapper2.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);
                // Calculate the upload percentage
                long progress = FileTransferUtils2.calculateProgress(transfer);
                holder.progressBar.setProgress((int) progress);

                holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        holder.cancelButton.setVisibility(View.GONE);
                        holder.progressWrapper2.setVisibility(View.GONE);
                        Logger.debug("MessageEntryVCard", "terminateVCardShare id=" + transfer.getId());
                        // Terminates the file transfer
                        COMLibApp.comLibInstance().apis().fileTransfer().terminateFileTransfer(
                                transfer.getId());
                    }
                });
                break;
            case FT_STATE_TRANSFERRING:
            case FT_STATE_SENDING:

                // HTTP transfers in these states show no cancel or progress; because this branch
                // runs only for HTTP, isInReplyState is always true here and transfState is always
                // 0. Other techs get cancel and a progress bar.
                if (transfer.getTech() == FileTransferInfo.Tech.FT_TECH_HTTP) {
                    holder.cancelButton.setVisibility(View.GONE);
                    holder.progressWrapper2.setVisibility(View.GONE);

                    boolean isInReplyState = transfer.getTech() == FileTransferInfo.Tech.FT_TECH_HTTP;
                    int transfState = isInReplyState ? 0 : 1;
                    updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, null, holder.statusText, transfState, xmsTransfer,
                            chatAdapterV2.getEntry(), position, view);
                } else {
                    holder.cancelButton.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                    holder.progressWrapper2.setVisibility(View.VISIBLE);
                    // Calculate the upload percentage
                    progress = FileTransferUtils2.calculateProgress(transfer);
                    holder.progressBar.setProgress((int) progress);

                    holder.cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            holder.cancelButton.setVisibility(View.GONE);
                            holder.progressWrapper2.setVisibility(View.GONE);
                            Logger.debug("MessageEntryVCard", "terminateVCardShare id=" + transfer.getId());
                            // Terminates the file transfer
                            COMLibApp.comLibInstance().apis().fileTransfer().terminateFileTransfer(
                                    transfer.getId());
                        }
                    });
                }
                break;
            // For finished transfers the status follows the disposition: delivered passes 1,
            // displayed passes 2, and anything else passes 0 together with the timeout state from
            // getTimeoutState, through updateStatusIconWithState.
            case FT_STATE_TRANSFERRED:
            case FT_STATE_POST_PROCESSING:
                int notificationStatus;
                switch (transfer.getDispositionState()) {
                    case DISPOSITION_STATE_DELIVERED:
                        holder.cancelButton.setVisibility(View.GONE);
                        holder.progressWrapper2.setVisibility(View.GONE);
                        notificationStatus = 1;
                        updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, null, holder.statusText,
                                notificationStatus, xmsTransfer, chatAdapterV2.getEntry(), position, view);
                        break;
                    case DISPOSITION_STATE_DISPLAYED:
                        holder.cancelButton.setVisibility(View.GONE);
                        holder.progressWrapper2.setVisibility(View.GONE);
                        notificationStatus = 2;
                        updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, null, holder.statusText,
                                notificationStatus, xmsTransfer, chatAdapterV2.getEntry(), position, view);
                        break;
                    default:
                        holder.cancelButton.setVisibility(View.GONE);
                        holder.progressWrapper2.setVisibility(View.GONE);
                        ChatMessage.TimeoutState timeoutState = getTimeoutState(transfer);
                        updateStatusIconWithState(activity, holder.statusIcon, holder.statusFailedIcon, null, holder.statusText,
                                0, timeoutState, xmsTransfer, chatAdapterV2.getEntry(), position, view);
                        break;
                }
                break;
            // These states pass 3; FT_STATE_PENDING_RESUME is not listed, so it falls to the
            // default, which only hides cancel and progress.
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                // Set status icon
                updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, null, holder.statusText, 3,
                        xmsTransfer, chatAdapterV2.getEntry(), position, view);
                holder.cancelButton.setVisibility(View.GONE);
                holder.progressWrapper2.setVisibility(View.GONE);
                break;
            default:
                holder.cancelButton.setVisibility(View.GONE);
                holder.progressWrapper2.setVisibility(View.GONE);
                break;
        }

        //XMS LOGIC
        if (transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
            //XMS LOGIC: update status icon when History entry status changes
            switch (transfer.getState()) {
                // For XMS transfers this second pass, which includes the sendingAnimation view,
                // overrides every icon set above: the listed pre-completion states pass 6,
                // finished ones pass 1, 2 or 0 by disposition, FT_STATE_FAILED passes 3, and every
                // other state, including the cancelled and expired ones, passes 5.
                case FT_STATE_IDLE:
                    updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, holder.sendingAnimation, holder.statusText,
                            6, transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                            chatAdapterV2.getEntry(), position, view);
                    break;
                case FT_STATE_PRE_PROCESSING:
                case FT_STATE_TRANSFERRING:
                case FT_STATE_SENDING:
                    updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, holder.sendingAnimation, holder.statusText,
                            6, transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                            chatAdapterV2.getEntry(), position, view);
                    break;
                case FT_STATE_PENDING_ACCEPT:
                    updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, holder.sendingAnimation, holder.statusText,
                            6, transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                            chatAdapterV2.getEntry(), position, view);
                    break;
                case FT_STATE_CONNECTING:
                    updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, holder.sendingAnimation, holder.statusText,
                            6, transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                            chatAdapterV2.getEntry(), position, view);
                    break;
                case FT_STATE_TRANSFERRED:
                case FT_STATE_POST_PROCESSING:
                    switch (transfer.getDispositionState()) {
                        case DISPOSITION_STATE_DELIVERED:
                            updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, holder.sendingAnimation, holder.statusText,
                                    1, transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                                    chatAdapterV2.getEntry(), position, view);
                            break;
                        case DISPOSITION_STATE_DISPLAYED:
                            updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, holder.sendingAnimation, holder.statusText,
                                    2, transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                                    chatAdapterV2.getEntry(), position, view);
                            break;
                        default:
                            updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, holder.sendingAnimation, holder.statusText,
                                    0, transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                                    chatAdapterV2.getEntry(), position, view);
                            break;
                    }
                    break;
                case FT_STATE_FAILED:
                    updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, holder.sendingAnimation, holder.statusText,
                            3, transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                            chatAdapterV2.getEntry(), position, view);
                    break;
                default:
                    updateStatusIcon(activity, holder.statusIcon, holder.statusFailedIcon, holder.sendingAnimation, holder.statusText,
                            5, transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                            chatAdapterV2.getEntry(), position, view);
                    break;
            }
        }

        // NONE and XMS transfers never show progress or cancel, whatever the state branch set.
        if (transfer.getTech() == FileTransferInfo.Tech.FT_TECH_NONE || transfer.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
            holder.progressWrapper2.setVisibility(View.GONE);
            holder.cancelButton.setVisibility(View.GONE);
        }

        // to handle margins out of images
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getBubbleMargins();
            }
        });
        // The balloon view gets the empty-space click listener that resetBubbleViews cleared, with
        // its sound disabled like the row's.
        view.setSoundEffectsEnabled(false);

        // open file on click
        holder.messageContainer.setOnClickListener(createOpenFileListener(transfer));

        // Unlike the incoming path, the outgoing bubble's open-file listener is set for every
        // state; the long-press listener set here is removed again by setDeleteMode while delete
        // mode is on.
        holder.messageContainer.setOnLongClickListener(createLongClickListener(adapter, position, view));

        // Delete mode behaviour
        setDeleteMode(holder);
    }

    /**
     * Notifies the fragment that empty space around the bubble was clicked
     */
    private void getBubbleMargins() {
        adapter.emptySpaceClicked();
    }

    /**
     * Hides the transfer buttons and removes the click listeners of the bubble while the delete
     * mode is active
     *
     * @param holder the viewHolder
     */
    protected void setDeleteMode(VCardHolder holder) {
        // Called last in both binders, so in delete mode it overrides the buttons and container
        // listeners that the state branches set up; the null checks cover layouts without accept
        // or reject buttons.
        if (adapter.isInDeleteMode()) {
            if (holder.acceptButton != null) {
                holder.acceptButton.setVisibility(View.GONE);
            }
            if (holder.cancelButton != null) {
                holder.cancelButton.setVisibility(View.GONE);
            }
            if (holder.rejectButton != null) {
                holder.rejectButton.setVisibility(View.GONE);
            }
            holder.messageContainer.setOnClickListener(null);
            holder.messageContainer.setOnLongClickListener(null);
        }
        // The superclass step runs whether or not delete mode is on.
        super.applyDeleteMode(holder, holder.messageWrapper);
    }

    /**
     * Override the vCard thumbnail image and changes the layout to present the default vCard icon
     *
     * @param holder the holder
     */
    private void showVCardIcon(VCardHolder holder) {
        // Resizes the photo wrapper in place to the configured vCard size; if the wrapper has no
        // layout params, the resize is skipped and only the image is set.
        int[] vCardSize = getVCardSize();

        holder.vcardPhotoWrapper.setVisibility(View.VISIBLE);

        ViewGroup.LayoutParams vcardPhotoLayoutParams = holder.vcardPhotoWrapper.getLayoutParams();
        if (vcardPhotoLayoutParams != null) {
            vcardPhotoLayoutParams.width = vCardSize[0];
            vcardPhotoLayoutParams.height = vCardSize[1];
        }
        // The icon resource comes from the theme attribute imageViewVCardIcon, so it follows the
        // current theme.
        int defaultVCardResId = WmcApplication.getAttributeId(R.attr.imageViewVCardIcon);
        holder.vcardPhoto.setImageResource(defaultVCardResId);
    }

    /**
     * Obtains the size defined in resources for the vcard icon's width and height
     *
     * @return the width and height as "int[0]" and "int[1]", respectively
     */
    private int[] getVCardSize() {
        // getDimension returns pixels as a float, and the cast truncates, e.g. 56.7 becomes 56.
        int width = (int) activity.getResources().getDimension(R.dimen.chat_vcard_width);
        int height = (int) activity.getResources().getDimension(R.dimen.chat_vcard_height);
        return new int[]{width, height};
    }

    /**
     * Creates a click listener that will open the file transfer itself
     *
     * @param fileInfo the file transfer object
     * @return the click listener to open the file transfer
     */
    private View.OnClickListener createOpenFileListener(final FileTransferInfo fileInfo) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Permission is checked at tap time rather than at bind time, so the same listener
                // opens the file once permission has been granted; without it only the request or
                // snackbar appears.
                if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                    AppUtils.openFile((FragmentActivity) activity, FileStore.fullpath(fileInfo.getFilePath()),
                            fileInfo.getFileName());
                } else {
                    PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE);
                }
            }
        };
    }

    /**
     * Resets the bubble view's component properties such as visibility, on click listener,
     * long click listener, drawables, image views, layout params, etc and prepares them for a
     * proper rebinding operation, which will fill the views with new data.
     *
     * @param view     the main balloon view
     * @param holder   the holder
     * @param incoming indicates if the vCard is incoming or not
     */
    private void resetBubbleViews(View view, VCardHolder holder, boolean incoming) {
        // empty the callbacks
        view.setOnClickListener(null);
        // Only the balloon view's listeners are cleared here; each binder sets messageContainer's
        // click and long-press listeners itself.
        view.setOnLongClickListener(null);
        holder.progressWrapper2.setVisibility(View.GONE);
        holder.cancelButton.setVisibility(View.GONE);
        // Clearing the bitmap keeps a recycled row from showing the previous entry's status before
        // updateStatusIcon runs.
        holder.statusIcon.setImageBitmap(null);
        // Only incoming balloons carry accept, reject and the open arrow, so only they need these
        // reset.
        if (incoming) {
            holder.vcardButtonsWrapper.setVisibility(View.GONE);
            holder.acceptButton.setVisibility(View.GONE);
            holder.rejectButton.setVisibility(View.GONE);

            // Hide the open arrow
            if (holder.vcardArrow != null) {
                holder.vcardArrow.setVisibility(View.GONE);
            }
        }
        // Set media bubble width
        holder.messageContainer.setLayoutParams(new LinearLayout.LayoutParams(adapter.getMediaBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
        // Container and wrapper both get the adapter's media bubble width with wrap-content
        // height; the new LayoutParams also drop any margins applied earlier.
        holder.messageWrapper.setLayoutParams(new LinearLayout.LayoutParams(adapter.getMediaBubbleWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

        // Always applies the non-group background; getVCardView replaces it afterwards for
        // incoming group-chat rows.
        setBubbleBackground(holder.messageContainer, holder.messageWrapper, incoming, false, null);
        setStatusBarVisibility(holder.statusBar);
        // Outgoing status bars get the right-hand file-transfer bubble background.
        if (holder.statusBar != null && !incoming) {
            holder.statusBar.setBackgroundResource(R.drawable.vf_chat_bubble_right_ft_status);
        }
    }

    /**
     * Returns the view type of this item, so that views of the same type can be recycled
     *
     * @return the view type
     */
    @Override
    public int getViewType() {
        // The two directions return different view types, so the list recycles rows only within
        // one direction; getVCardView still checks the holder's incoming flag.
        return isIncoming() ? 10 : 11;
    }

    /**
     * Holds the child views of one row, filled once per inflation and stored as the row's tag; the
     * status, incoming and sending-animation fields used above come from ViewHolder.
     */
    private class VCardHolder extends ViewHolder {

        RelativeLayout balloonWrapper;
        RelativeLayout vcardPhotoWrapper;
        LinearLayout messageContainer;
        LinearLayout messageWrapper;
        LinearLayout vcardButtonsWrapper;
        /**
         * The binders toggle this separately from progressBar, e.g. visible while the bar is
         * INVISIBLE before an outgoing transfer starts.
         */
        LinearLayout progressWrapper2;
        ImageView vcardArrow;

        ImageView cancelButton;
        ImageView acceptButton;
        ImageView rejectButton;

        LinearLayout fileInfoWrapper;
        ProgressBar progressBar;

        RoundedImageView vcardPhoto;

        TextView fileSize;
        TextView contactName;
        TextView participantName;
        RelativeLayout statusBar;
    }

}

/*
 * Renders one chat-list row for a message entry whose payload is a shared contact card sent as a
 * file transfer, and wires the row's buttons to transfer actions. getView hands off to
 * getVCardView, which either reuses the VCardShareViewHolder stored in the recycled view's tag or
 * inflates a fresh balloon layout and caches its child views. It then calls the incoming or
 * outgoing filler. Each filler first runs resetView to clear listeners and visibilities left by a
 * recycled row, then shows buttons, progress, status icons, contact name and avatar according to
 * the FileTransferInfo state and tech. The activity and chat fragment from the constructor serve
 * every one of these paths.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferAPI;
import com.dortatra.wcl.FileTransferEntry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.object.InstantMessageWrapper.InstantMessageWrapperState;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;

public class MessageEntryVCard extends MessageEntry {

    /**
     * Log tag passed to ReportManagerAPI.log by the accept, reject and cancel click handlers.
     */
    private static final String TAG = "MessageEntryVCard";

    /**
     * The Activity.
     */
    protected Activity mActivity;

    /**
     * Constructor.
     *
     * @param activity       The activity
     * @param chatFragment   The fragment
     * @param messageWrapper The message wrapper
     */
    public MessageEntryVCard(Activity activity, BaseChatFragment chatFragment,
                             Entry messageWrapper) {
        super(messageWrapper);

        // Used for dimension resources and status icons, and cast to FragmentActivity by the
        // open-file click, so that click throws ClassCastException if another Activity type is
        // passed.
        mActivity = activity;
        // mChatFragment is not declared here. It supplies the vCard controller, the image fetcher,
        // the bubble width, the delete-mode flag and the dialogs that the rows use.
        mChatFragment = chatFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                        ChatAdapter adapter) {
        // Passes a null peer, so rows built through getView hide the participant name. Only direct
        // callers of the protected getVCardView can supply a peer.
        EntryWrapper entryWrapper = mMessageWrapper;
        return getVCardView(position, convertView, parent, inflater, entryWrapper, null);
    }

    /**
     * Return vCard view.
     *
     * @param position      The position
     * @param convertView   The convertView
     * @param parent        The parent view
     * @param inflater      The LayoutInflater
     * @param messageWrapper  The imessageWrapper
     * @param peer          peer uri
     * @return vCard view
     */
    protected View getVCardView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
                                EntryWrapper messageWrapper, URI peer) {

        final VCardShareViewHolder vsHolder;
        // Reuse the recycled view only when its tag is a vCard holder of the same direction.
        // Incoming and outgoing rows come from different layouts with different children, such as
        // sendingAnimation existing only on the right-hand balloon. The test compares direction
        // only, not the group versus one-to-one layout.
        if (convertView == null || convertView.getTag() == null
                || !(convertView.getTag() instanceof VCardShareViewHolder)
                || messageWrapper.getEntry().isIncoming() != ((VCardShareViewHolder) convertView
                .getTag()).incoming) {
            vsHolder = new VCardShareViewHolder();

            // Layout choice: an incoming message from a group chat URI gets the group left
            // balloon, any other incoming message gets the plain left balloon, and outgoing
            // messages get the right balloon.
            if (messageWrapper.getEntry().isIncoming()) {
                if (GroupChatUtils.isGroupChatURI(messageWrapper.getEntry().getPeer())) {
                    convertView = inflater.inflate(R.layout.group_chat_balloon_vcard_left, parent, false);
                } else {
                    convertView = inflater.inflate(R.layout.chat_balloon_left_vcard, parent, false);
                }
            } else {
                convertView = inflater.inflate(R.layout.chat_balloon_right_vcard, parent, false);
                if (convertView != null) {
                    // Only outgoing holders get the sending animation. Incoming holders leave it
                    // null, and only the outgoing filler passes it to setMessageStatus, in its XMS
                    // status pass.
                    vsHolder.sendingAnimation = (ImageView) convertView
                            .findViewById(R.id.iv_sending_animation);
                }
            }

            // Child lookups and the tag are set only when inflation returned a view.
            if (convertView != null) {

                vsHolder.messageContainer = (LinearLayout) convertView
                        .findViewById(R.id.ll_message_container);
                vsHolder.vCardBalloonWrapper = (RelativeLayout) convertView
                        .findViewById(R.id.rl_balloon_wrapper);
                vsHolder.vCardPhotoWrapper = (RelativeLayout) convertView
                        .findViewById(R.id.rl_vcard_photo_wrapper);
                vsHolder.buttonsWrapper = (LinearLayout) convertView
                        .findViewById(R.id.ll_vcard_buttons_wrapper);
                vsHolder.progressWrapper = (LinearLayout) convertView
                        .findViewById(R.id.ll_progress_wrapper);
                vsHolder.accept = (ImageView) convertView.findViewById(R.id
                        .iv_vcard_button_accept);
                vsHolder.reject = (ImageView) convertView.findViewById(R.id
                        .iv_vcard_button_reject);

                vsHolder.cancel = (ImageView) convertView.findViewById(R.id.iv_vcard_button_cancel);
                vsHolder.vcardInfo = (LinearLayout) convertView.findViewById(R.id.ll_file_info_wrapper);
                vsHolder.vCardShareProgressBar = (ProgressBar) convertView
                        .findViewById(R.id.pb_progressbar);
                vsHolder.vCardPhoto = (RoundedImageView) convertView
                        .findViewById(R.id.iv_vcard_photo);
                vsHolder.time = (TextView) convertView.findViewById(R.id.tv_message_time);
                vsHolder.contactName = (TextView) convertView
                        .findViewById(R.id.tv_vcard_contact_name);
                vsHolder.status = (ImageView) convertView.findViewById(R.id.iv_message_status);
                vsHolder.statusFailed = (ImageView) convertView
                        .findViewById(R.id.iv_message_status_failed);
                vsHolder.fileSize = (TextView) convertView.findViewById(R.id
                        .tv_file_size);
                vsHolder.messageWrapper = (LinearLayout) convertView
                        .findViewById(R.id.ll_message_wrapper);
                vsHolder.participantName = (TextView) convertView
                        .findViewById(R.id.tv_participant_name);
                vsHolder.deleteCheckBox = (CheckBox) convertView
                        .findViewById(R.id.cb_delete);
                vsHolder.statusWrapper = (RelativeLayout) convertView
                        .findViewById(R.id.rl_status_bar);
                // findViewById returns null when a layout lacks the id, which is why arrowOpen and
                // participantName are null-checked further down.
                vsHolder.arrowOpen = (ImageView) convertView.findViewById(R.id.iv_vcard_arrow_open);

                // Stored so that the reuse test above can compare the holder's direction with the
                // next entry bound to this view.
                vsHolder.incoming = messageWrapper.getEntry().isIncoming();
                vsHolder.vCardPhoto.setRoundedEnabled(true);

                // The tag is what lets a later bind take the else branch and skip every
                // findViewById call.
                convertView.setTag(vsHolder);
            }
        } else {
            vsHolder = (VCardShareViewHolder) convertView.getTag();
        }

        // The filler is passed the balloon wrapper, not convertView, so resetView and the filler
        // listeners act on that inner view.
        if (messageWrapper.getEntry().isIncoming()) {
            setIncomingVCardShareViewComponents(vsHolder, messageWrapper, position,
                    vsHolder.vCardBalloonWrapper, peer);
            // Must run after the filler. resetView inside it has already drawn the non-group
            // background with a null peer, and this call replaces it with the group background
            // built from the peer.
            if (GroupChatUtils.isGroupChatURI(messageWrapper.getEntry().getPeer())) {
                setBackgroundResourceFT(vsHolder.messageContainer, vsHolder.messageWrapper,
                        true, true, peer);
            }
        } else {
            setOutgoingVCardShareViewComponents(vsHolder, messageWrapper, position,
                    vsHolder.vCardBalloonWrapper);
        }

        if (convertView != null) {
            // A long press anywhere on the row opens the background selection dialog. Returning
            // true consumes the event so no click follows it.
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mChatFragment.showBackgroundSelectionDialog();
                    return true;
                }

            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emptySpaceClicked();
                }
            });
            // Row taps only forward to the fragment, so the click sound is turned off.
            convertView.setSoundEffectsEnabled(false);
        }

        // Applied after the filler so the status bar visibility and on-call status have the final
        // say over what the filler set.
        setStatusBarVisibility(vsHolder.statusWrapper);
        setOncallMessageStatus(convertView);

        return convertView;
    }

    /**
     * Set VCard share view wrapper (Incoming message).
     *
     * @param holder  view holder
     * @param messageWrapper instant message wrapper
     * @param position       message postion
     * @param view          message view parent
     * @param peer           peer uri
     */
    private void setIncomingVCardShareViewComponents(
            final VCardShareViewHolder holder, EntryWrapper messageWrapper, int position, View view, URI peer) {
        // The last argument is always true on this path, so resetView also hides accept, reject,
        // buttonsWrapper and arrowOpen.
        resetView(view, holder, messageWrapper.getEntry().isIncoming());

        // Precondition: the entry must be a FileTransferEntry, or this cast throws
        // ClassCastException.
        final FileTransferInfo ft = ((FileTransferEntry) messageWrapper.getEntry()).getData();

        // The ellipsized file name is a placeholder. Only the transferred, delivered and displayed
        // branch replaces it with the card's formatted name, and only when the card parses.
        holder.contactName.setText(ChatUtils.ellipsizeFilename(ft.getFileName()));
        holder.contactName.setVisibility(View.VISIBLE);

        // Baseline status with an undefined state. The failure branch below calls setMessageStatus
        // again with STATE_FAILED and overrides it.
        setMessageStatus(mActivity, holder.status, holder.statusFailed, null,
                InstantMessageWrapper.InstantMessageWrapperState.STATE_UNDEFINED,
                ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                messageWrapper.getEntry());

        switch (ft.getState()) {
            case FT_STATE_IDLE:
                setImageHolder(holder);
                break;
            // Awaiting the user's decision. Accept is always offered, but reject is hidden for
            // HTTP transfers. The progress bar is INVISIBLE rather than GONE, so it keeps its
            // space in the layout.
            case FT_STATE_PENDING_ACCEPT:
                setImageHolder(holder);
                holder.accept.setVisibility(View.VISIBLE);

                if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_HTTP) {
                    holder.reject.setVisibility(View.GONE);
                } else {
                    holder.reject.setVisibility(View.VISIBLE);
                }

                holder.cancel.setVisibility(View.GONE);
                holder.buttonsWrapper.setVisibility(View.VISIBLE);
                holder.progressWrapper.setVisibility(View.GONE);
                holder.vCardShareProgressBar.setVisibility(View.INVISIBLE);

                holder.accept.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Hides the buttons and shows the progress area before the API call, so
                        // the row gives feedback until it is bound again with the new state.
                        holder.buttonsWrapper.setVisibility(View.GONE);
                        holder.progressWrapper.setVisibility(View.VISIBLE);
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "acceptVCardShare id=" + ft
                                .getId() + ";path=" + ft.getFilePath());
                        // The transfer's id and stored file path are passed as the transfer
                        // library's API expects them.
                        FileTransferAPI.acceptFileTransfer(ft.getId(), ft.getFilePath());
                    }
                });
                holder.reject.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.accept.setVisibility(View.GONE);
                        holder.reject.setVisibility(View.GONE);
                        holder.cancel.setVisibility(View.GONE);
                        holder.buttonsWrapper.setVisibility(View.GONE);
                        holder.progressWrapper.setVisibility(View.VISIBLE);
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "rejectVCardShare id=" + ft
                                .getId());
                        // Rejecting uses the same terminate call as cancelling a running transfer.
                        FileTransferAPI.terminateFileTransfer(ft.getId());
                    }
                });
                // Cleared so that tapping a card that has not arrived does not try to open a file.
                // The same clearing happens in the in-progress and failure branches.
                holder.messageContainer.setOnClickListener(null);
                break;

            // Queued, connecting and transferring incoming cards show only cancel, together with a
            // visible progress bar.
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFERRING:
                setImageHolder(holder);
                holder.accept.setVisibility(View.GONE);
                holder.reject.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.VISIBLE);
                holder.buttonsWrapper.setVisibility(View.VISIBLE);
                holder.progressWrapper.setVisibility(View.VISIBLE);
                holder.vCardShareProgressBar.setVisibility(View.VISIBLE);
                long progress = FileTransferUtils.calculateProgress(ft);
                // calculateProgress returns a long, which is narrowed to int for
                // ProgressBar.setProgress.
                holder.vCardShareProgressBar.setProgress((int) progress);

                holder.cancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        holder.accept.setVisibility(View.GONE);
                        holder.reject.setVisibility(View.GONE);
                        holder.cancel.setVisibility(View.GONE);
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "terminateVCardSharing id="
                                + ft.getId());
                        FileTransferAPI.terminateFileTransfer(ft.getId());
                    }
                });
                holder.messageContainer.setOnClickListener(null);
                break;
            // Completed transfers drop all controls and try to parse the stored card from its full
            // path. On success the bubble shows the formatted name and the avatar. If the vCard
            // comes back null, the generic icon and file name stay.
            case FT_STATE_TRANSFERRED:
            case FT_STATE_DELIVERED:
            case FT_STATE_DISPLAYED:
                holder.accept.setVisibility(View.GONE);
                holder.reject.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
                holder.buttonsWrapper.setVisibility(View.GONE);
                holder.progressWrapper.setVisibility(View.GONE);

                VCard vCard = mChatFragment.getVCardController().getVCard(FileStore
                        .fullpath(ft.getFilePath()));
                if (vCard != null) {
                    // The first argument is the negated incoming flag, which is false on this
                    // incoming path.
                    holder.contactName.setText(VCardUtils.getFormattedNameForBubble(!isIncoming(), vCard));
                    mChatFragment.imageFetcher.loadVCardAvatarImage(FileStore
                                    .fullpath(ft.getFilePath()),
                            holder.vCardPhoto, holder.vCardPhotoWrapper, null, null);

                } else {
                    setImageHolder(holder);
                }

                // Only completed incoming cards get the open-file click. The other branches set
                // the container's click to null.
                holder.messageContainer.setOnClickListener(openVCardClickListener(ft));

                if (holder.arrowOpen != null) {
                    holder.arrowOpen.setVisibility(View.VISIBLE);
                }
                break;
            // Paused, failed, cancelled and expired transfers show the generic icon with no
            // controls. The photo background is also cleared here, which no other incoming branch
            // does.
            case FT_STATE_PENDING_RESUME:
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                setImageHolder(holder);
                holder.accept.setVisibility(View.GONE);
                holder.reject.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
                holder.buttonsWrapper.setVisibility(View.GONE);
                holder.progressWrapper.setVisibility(View.GONE);
                holder.vCardPhoto.setBackgroundDrawable(null);

                // Overrides the baseline STATE_UNDEFINED status set before the switch.
                setMessageStatus(mActivity, holder.status, holder.statusFailed, null, InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED,
                        ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                        messageWrapper.getEntry());

                holder.messageContainer.setOnClickListener(null);
                break;
            default:
                setImageHolder(holder);
                holder.accept.setVisibility(View.GONE);
                holder.reject.setVisibility(View.GONE);
                holder.cancel.setVisibility(View.GONE);
                holder.buttonsWrapper.setVisibility(View.GONE);
                holder.progressWrapper.setVisibility(View.GONE);
                break;

        }

        // The participant name shows only when a peer was given. The else branch does not
        // null-check participantName, so a caller passing a peer needs a layout that contains it.
        if (peer == null) {
            if (holder.participantName != null) {
                holder.participantName.setVisibility(View.GONE);
            }
        } else {
            holder.participantName.setVisibility(View.VISIBLE);
        }

        // Runs after the switch, so XMS transfers never show buttons or progress, whatever their
        // state.
        if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
            holder.buttonsWrapper.setVisibility(View.GONE);
            holder.progressWrapper.setVisibility(View.GONE);
        }

        // Runs after the state branches so that delete mode can hide accept, reject and cancel
        // over what those branches showed.
        setDeleteMode(holder);
        setTimestamp(holder.time, messageWrapper.getTimestamp());
        // Set on every bind, after setDeleteMode, so in delete mode the container still keeps this
        // long-click listener.
        holder.messageContainer.setOnLongClickListener(longClickListner(mChatFragment, position, view));
    }

    /**
     * Set VCard share view wrapper (Outgoing message).
     * @param vsHolder view holder
     * @param messageWrapper instant message wrapper info
     * @param position position of item
     */
    private void setOutgoingVCardShareViewComponents(
            final VCardShareViewHolder vsHolder, EntryWrapper messageWrapper, int position, View view) {
        // Passes false, so resetView leaves accept, reject, buttonsWrapper and arrowOpen untouched
        // and sets the outgoing status bar background.
        resetView(view, vsHolder, messageWrapper.getEntry().isIncoming());
        final FileTransferInfo ft = ((FileTransferEntry) messageWrapper.getEntry()).getData();

        // Unlike the incoming side, the card is parsed in every state, because the sender's file
        // is already local. A null result falls back to the file name and the generic icon.
        VCard vCard = mChatFragment.getVCardController().getVCard(FileStore
                .fullpath(ft.getFilePath()));
        if (vCard != null) {
            vsHolder.vcardInfo.setVisibility(View.VISIBLE);
            vsHolder.contactName.setVisibility(View.VISIBLE);
            vsHolder.contactName.setText(VCardUtils.getFormattedNameForBubble(!isIncoming(), vCard));

            mChatFragment.imageFetcher.loadVCardAvatarImage(FileStore.fullpath(ft.getFilePath()),
                    vsHolder.vCardPhoto, vsHolder.vCardPhotoWrapper, null, null);
        } else {
            vsHolder.contactName.setText(ChatUtils.ellipsizeFilename(ft.getFileName()));
            vsHolder.contactName.setVisibility(View.VISIBLE);
            vsHolder.vcardInfo.setVisibility(View.VISIBLE);
            setImageHolder(vsHolder);
        }


        // Treated as XMS for status icons when the tech is XMS or the peer URI scheme maps to SMS.
        // The later XMS-only passes test the tech alone.
        boolean isXms = ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS ||
                URIUtils.Schema.fromString(messageWrapper.getEntry().getPeer().getScheme()) == URIUtils.Schema.SCHEMA_SMS;

        setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                null, InstantMessageWrapper.InstantMessageWrapperState.STATE_UNDEFINED, isXms,
                messageWrapper.getEntry());

        switch (ft.getState()) {
            // Before the peer accepts, the sender can cancel. The progress area is shown, but the
            // bar stays INVISIBLE because no bytes have moved yet.
            case FT_STATE_IDLE:
            case FT_STATE_PENDING_ACCEPT:
                vsHolder.cancel.setVisibility(View.VISIBLE);
                vsHolder.progressWrapper.setVisibility(View.VISIBLE);
                vsHolder.vCardShareProgressBar.setVisibility(View.INVISIBLE);

                vsHolder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vsHolder.cancel.setVisibility(View.GONE);
                        vsHolder.progressWrapper.setVisibility(View.GONE);
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "terminateVCardShare id=" + ft
                                .getId());
                        FileTransferAPI.terminateFileTransfer(ft.getId());
                    }
                });

                break;
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_CONNECTING:
                vsHolder.cancel.setVisibility(View.VISIBLE);
                vsHolder.progressWrapper.setVisibility(View.VISIBLE);
                vsHolder.vCardShareProgressBar.setVisibility(View.VISIBLE);
                long progress = FileTransferUtils.calculateProgress(ft);
                vsHolder.vCardShareProgressBar.setProgress((int) progress);

                vsHolder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vsHolder.cancel.setVisibility(View.GONE);
                        vsHolder.progressWrapper.setVisibility(View.GONE);
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "terminateVCardShare id=" + ft
                                .getId());
                        FileTransferAPI.terminateFileTransfer(ft.getId());
                    }
                });
                break;
            // HTTP uploads in progress show no cancel or progress. Inside this if the tech is
            // HTTP, so the ternary always yields STATE_SENT.
            case FT_STATE_TRANSFERRING:
                if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_HTTP) {
                    vsHolder.cancel.setVisibility(View.GONE);
                    vsHolder.progressWrapper.setVisibility(View.GONE);
                    // The delivery-status updates in this switch happen only when the module
                    // argument is enabled for ChatListFragment's class name. Otherwise the
                    // baseline undefined status stays.
                    if (ModuleManager.isBoolArgumentEnabled(ChatListFragment.class.getName(),
                            "msrp_show_delivery_status_notification")) {
                        InstantMessageWrapperState state = ft.getTech() ==
                                FileTransferInfo.Tech.FT_TECH_HTTP ?
                                InstantMessageWrapperState.STATE_SENT :
                                InstantMessageWrapperState.STATE_DELIVERED;
                        setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                                null, state, isXms, messageWrapper.getEntry());
                    }
                    // Leaving the switch here keeps HTTP transfers out of the cancel-and-progress
                    // path below, which serves the other techs.
                    break;
                }
                // Non-HTTP transfers in progress show cancel and the live progress value.
                vsHolder.cancel.setVisibility(View.VISIBLE);
                vsHolder.vCardShareProgressBar.setVisibility(View.VISIBLE);
                vsHolder.progressWrapper.setVisibility(View.VISIBLE);
                progress = FileTransferUtils.calculateProgress(ft);
                vsHolder.vCardShareProgressBar.setProgress((int) progress);

                vsHolder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vsHolder.cancel.setVisibility(View.GONE);
                        vsHolder.progressWrapper.setVisibility(View.GONE);
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "terminateVCardShare id=" + ft
                                .getId());
                        FileTransferAPI.terminateFileTransfer(ft.getId());
                    }
                });

                break;
            // Transferred, delivered and displayed map to the SENT, DELIVERED and DISPLAYED
            // statuses, again gated by the module argument.
            case FT_STATE_TRANSFERRED:
                vsHolder.cancel.setVisibility(View.GONE);
                vsHolder.progressWrapper.setVisibility(View.GONE);

                if (ModuleManager.isBoolArgumentEnabled(ChatListFragment.class.getName(), "msrp_show_delivery_status_notification")) {
                    setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                            null, InstantMessageWrapperState.STATE_SENT, isXms, messageWrapper.getEntry());
                }
                break;
            case FT_STATE_DELIVERED:
                vsHolder.cancel.setVisibility(View.GONE);
                vsHolder.progressWrapper.setVisibility(View.GONE);

                if (ModuleManager.isBoolArgumentEnabled(ChatListFragment.class.getName(), "msrp_show_delivery_status_notification")) {
                    setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                            null, InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED, isXms, messageWrapper.getEntry());
                }
                break;
            case FT_STATE_DISPLAYED:
                vsHolder.cancel.setVisibility(View.GONE);
                vsHolder.progressWrapper.setVisibility(View.GONE);

                if (ModuleManager.isBoolArgumentEnabled(ChatListFragment.class.getName(), "msrp_show_delivery_status_notification")) {
                    setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                            null, InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED, isXms, messageWrapper.getEntry());
                }
                break;
            // Failure states always mark the message failed, with no module check.
            // FT_STATE_PENDING_RESUME is not listed here, unlike on the incoming side, so it falls
            // to default and keeps the baseline status.
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                        null, InstantMessageWrapperState.STATE_FAILED, isXms, messageWrapper.getEntry());
                vsHolder.cancel.setVisibility(View.GONE);
                vsHolder.progressWrapper.setVisibility(View.GONE);
                break;
            default:
                vsHolder.cancel.setVisibility(View.GONE);
                vsHolder.progressWrapper.setVisibility(View.GONE);
                break;
        }


        // XMS transfers get a second status pass that also drives the sending animation. Idle,
        // pending, connecting and transferring show SENDING. States not listed, such as queued,
        // cancelled or expired, reset to UNDEFINED and overwrite the failure status set above.
        if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
            switch (ft.getState()) {
                case FT_STATE_IDLE:
                    setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                            vsHolder.sendingAnimation, InstantMessageWrapperState.STATE_SENDING,
                            ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, messageWrapper
                                    .getEntry());
                    break;
                case FT_STATE_PENDING_ACCEPT:
                    setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                            vsHolder.sendingAnimation, InstantMessageWrapperState.STATE_SENDING,
                            ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, messageWrapper
                                    .getEntry());
                    break;
                case FT_STATE_CONNECTING:
                    setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                            vsHolder.sendingAnimation, InstantMessageWrapperState.STATE_SENDING,
                            ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, messageWrapper
                                    .getEntry());
                    break;
                case FT_STATE_TRANSFERRING:
                    setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                            vsHolder.sendingAnimation, InstantMessageWrapperState.STATE_SENDING,
                            ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, messageWrapper
                                    .getEntry());

                    break;
                case FT_STATE_TRANSFERRED:
                    setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                            vsHolder.sendingAnimation, InstantMessageWrapperState.STATE_SENT,
                            ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, messageWrapper
                                    .getEntry());
                    break;
                case FT_STATE_DELIVERED:
                    setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                            vsHolder.sendingAnimation, InstantMessageWrapperState.STATE_DELIVERED,
                            ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, messageWrapper
                                    .getEntry());
                    break;
                case FT_STATE_DISPLAYED:
                    setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                            vsHolder.sendingAnimation, InstantMessageWrapperState.STATE_DISPLAYED,
                            ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, messageWrapper
                                    .getEntry());
                    break;
                case FT_STATE_FAILED:
                    setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                            vsHolder.sendingAnimation, InstantMessageWrapperState.STATE_FAILED,
                            ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, messageWrapper
                                    .getEntry());
                    break;
                default:
                    setMessageStatus(mActivity, vsHolder.status, vsHolder.statusFailed,
                            vsHolder.sendingAnimation, InstantMessageWrapperState.STATE_UNDEFINED,
                            ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, messageWrapper
                                    .getEntry());
                    break;
            }
        }

        // Applied last among the visibility rules: transfers with no tech or XMS tech never show
        // progress or cancel.
        if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_NONE ||
                ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
            vsHolder.progressWrapper.setVisibility(View.GONE);
            vsHolder.cancel.setVisibility(View.GONE);
        }

        // The avatar gets the entry long-click and, through addDeleteClickListener, the
        // delete-mode click handling.
        vsHolder.vCardPhoto.setOnLongClickListener(longClickListner(mChatFragment, position,
                view));
        setDeleteMode(vsHolder);
        addDeleteClickListener(vsHolder, vsHolder.vCardPhoto);
        setTimestamp(vsHolder.time, messageWrapper.getTimestamp());
        // resetView cleared this wrapper's click earlier in the bind, and it is restored here so
        // that taps on empty balloon space reach the fragment.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emptySpaceClicked();
            }
        });
        view.setSoundEffectsEnabled(false);
        // Outgoing cards get the open-file click in every state, and it is set after
        // setDeleteMode.
        vsHolder.messageContainer.setOnClickListener(openVCardClickListener(ft));
        vsHolder.messageContainer.setOnLongClickListener(longClickListner(mChatFragment, position,
                view));
    }

    /**
     * Handle empty space clicked event.
     */
    private void emptySpaceClicked() {
        // Forwards to the fragment so that a tap on empty row space behaves the same as elsewhere
        // in the chat.
        mChatFragment.emptySpaceClicked();
    }

    /**
     * View holder.
     */
    private class VCardShareViewHolder extends InstantMessageViewHolder {
        /**
         * Fields used above but not declared here, such as status, statusFailed, time,
         * sendingAnimation, deleteCheckBox and incoming, come from InstantMessageViewHolder.
         */
        LinearLayout vcardInfo;
        ProgressBar vCardShareProgressBar;
        ImageView accept;
        ImageView reject;
        ImageView cancel;
        LinearLayout buttonsWrapper;
        LinearLayout progressWrapper;
        RoundedImageView vCardPhoto;
        RelativeLayout vCardPhotoWrapper;
        /**
         * The inner balloon view that the fillers reset and attach listeners to, as opposed to the
         * whole row.
         */
        RelativeLayout vCardBalloonWrapper;
        TextView contactName;
        TextView fileSize;
        LinearLayout messageContainer;
        LinearLayout messageWrapper;
        TextView participantName;
        RelativeLayout statusWrapper;
        /**
         * Shown only for completed incoming cards and hidden by resetView on incoming binds. It
         * may be absent from a layout, so uses are null-checked.
         */
        ImageView arrowOpen;
    }

    /**
     * In delete mode, hides the per-transfer action buttons and clears the container's click and
     * long-click, so taps cannot accept, cancel or open a card. It then always delegates to the
     * base implementation with the holder's messageWrapper. Action buttons are null-checked
     * because they can be missing from a layout.
     */
    protected void setDeleteMode(VCardShareViewHolder vsHolder) {

        if (mChatFragment.isInDeleteMode()) {
            if (vsHolder.accept != null) {
                vsHolder.accept.setVisibility(View.GONE);
            }

            if (vsHolder.cancel != null) {
                vsHolder.cancel.setVisibility(View.GONE);
            }

            if (vsHolder.reject != null) {
                vsHolder.reject.setVisibility(View.GONE);
            }

            vsHolder.messageContainer.setOnClickListener(null);
            vsHolder.messageContainer.setOnLongClickListener(null);
        }

        super.setDeleteMode(vsHolder, vsHolder.messageWrapper);
    }

    /**
     * Set default image on FT image holder.
     *
     * @param holder FT view holder
     */
    private void setImageHolder(VCardShareViewHolder holder) {
        // Width and height come from dimension resources, not from the card's own image, so every
        // placeholder has the same size.
        int[] imageSize = getScaledVCardPhotoSize();
        holder.vCardPhotoWrapper.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams imageParams = holder.vCardPhotoWrapper.getLayoutParams();
        // Layout params can be null before the view is attached. The size is then skipped, and the
        // wrapper keeps whatever size the layout gives it.
        if (imageParams != null) {
            // update thumbnail size
            imageParams.width = imageSize[0];
            imageParams.height = imageSize[1];
        }

        // The icon is taken from a theme attribute, so the drawable follows the current theme.
        int resID = WmcApplication.getAttributeId(R.attr.imageViewVCardIcon);
        holder.vCardPhoto.setImageResource(resID);
    }

    /**
     * Get scaled vCard photo size.
     *
     * @return scaled image size: int[] {width, height}
     */
    private int[] getScaledVCardPhotoSize() {
        // Get image thumbnail size
        int width = (int) mActivity.getResources().getDimension(R.dimen.chat_vcard_width);
        // getDimension returns pixels as a float, and the cast truncates: 72.6 px becomes 72.
        int height = (int) mActivity.getResources().getDimension(R.dimen.chat_vcard_height);
        return new int[]{width, height};
    }

    /**
     * Get click listener to open vcard.
     *
     * @param vCard vCard info
     * @return click listener
     */
    private View.OnClickListener openVCardClickListener(final FileTransferInfo vCard) {
        // The listener captures the FileTransferInfo from this bind, so a tap opens the path that
        // was current when the row was last bound.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored path is turned into a full path and opened together with the display
                // file name.
                Utils.openFile((FragmentActivity) mActivity,
                        FileStore.fullpath(vCard.getFilePath()), vCard.getFileName());
            }
        };
    }

    /**
     * Reset view and holder components values.
     *
     * @param convertView View to reset
     * @param holder      Holder to reset
     * @param isIm        Whether the message is incoming
     */
    private void resetView(final View convertView, final VCardShareViewHolder holder, boolean isIm) {
        // Clears listeners on the view passed in, the balloon wrapper, not on the row root. The
        // fillers then reattach what each state needs.
        convertView.setOnClickListener(null);
        convertView.setOnLongClickListener(null);
        holder.progressWrapper.setVisibility(View.GONE);
        holder.cancel.setVisibility(View.GONE);
        // Clears the previous row's status icon before setMessageStatus draws the new one.
        holder.status.setImageBitmap(null);
        if (isIm) {
            holder.buttonsWrapper.setVisibility(View.GONE);
            holder.accept.setVisibility(View.GONE);
            holder.reject.setVisibility(View.GONE);
            if (holder.arrowOpen != null) {
                holder.arrowOpen.setVisibility(View.GONE);
            }
        }
        // The bubble width is written into the existing layout params on every bind, so both
        // containers follow the fragment's current media bubble width.
        holder.messageContainer.getLayoutParams().width = mChatFragment.getMediaBubbleWidth();
        holder.messageWrapper.getLayoutParams().width = mChatFragment.getMediaBubbleWidth();

        // Draws the non-group background with no peer. getVCardView replaces it afterwards for
        // incoming group rows.
        setBackgroundResourceFT(holder.messageContainer, holder.messageWrapper, isIm, false, null);
        setStatusBarVisibility(holder.statusWrapper);

        // Only outgoing rows get this status-bar background, and only when the layout contains a
        // status bar.
        if (holder.statusWrapper != null && !isIm) {
            holder.statusWrapper.setBackgroundResource(R.drawable.vf_chat_bubble_right_ft_status);
        }
    }

    @Override
    public int getViewType() {
        // Returns two different view types, one per direction, so the adapter recycles incoming
        // and outgoing vCard rows separately, in line with the direction check in getVCardView.
        return (isIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_VCARD_INCOMING : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_VCARD_OUTGOING).ordinal();
    }
}

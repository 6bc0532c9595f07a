/*
 * Renders one chat-list row for a file transfer entry, which is either a single file (image,
 * video, audio or other) or an MMS, and connects its buttons to the transfer, audio and MMS viewer
 * calls. getView hands off to getFileTransferView, which inflates or reuses a layout with a
 * FileTransferViewHolder and then takes the incoming or the outgoing path. Each path first calls
 * resetView to undo whatever a recycled row last showed, then sets visibility, previews and
 * listeners from the transfer's state. MMS rows go through handleIncomingMms and drawMmsBody,
 * which read the parsed message cached in the chat fragment. A static LRU map of per-transfer
 * timestamps, shared by every instance, lets a connecting MMS fall back to the accept prompt after
 * 30 seconds.
 */
package com.calmetra.wmc.chats.object;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvono.smilintegration.utils.Utility;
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
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.mms.MmsDatabase;
import com.dortatra.wcl.sync.live.mms.WclMmsContentAuthorityTranslator;
import com.dortatra.wcl.sync.live.mms.WclMmsContentSubIdColumnTranslator;
import wit.android.database.sqlite.SqliteWrapper;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.mms.MmsMessage;
import com.calmetra.wmc.chats.mms.AudioPart;
import com.calmetra.wmc.chats.mms.MediaPart;
import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.calmetra.wmc.chats.mms.SlideSeparatorPart;
import com.calmetra.wmc.chats.mms.TextPart;
import com.calmetra.wmc.chats.mms.VCardPart;
import com.calmetra.wmc.chats.ui.BaseChatActivity;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.chats.ui.sharedcontent.items.SharedContentItem;
import com.calmetra.wmc.chats.ui.sharedcontent.items.ImageItem;
import com.calmetra.wmc.components.IRoundProgressCallback;
import com.calmetra.wmc.components.RoundProgress;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.emoticons.EmoticonManager;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.media.MediaUtils;
import com.calmetra.wmc.media.manager.AudioManager;
import com.calmetra.wmc.media.manager.IAudioManager;
import com.calmetra.wmc.media.manager.IAudioManagerCallback;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.MimeTypeUtils;
import com.calmetra.wmc.utils.Utils;
import com.calmetra.wmc.utils.VCardUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.NotificationInd;

/**
 * Keeps the hosting activity next to the fragment field inherited from MessageEntry. The activity
 * supplies resources, the theme, UI-thread posting and intent launching, and the fragment supplies
 * the MMS cache, the image fetcher and the delete-mode flag.
 */
public class MessageEntryFileTransfer extends MessageEntry {

    private final static String TAG = "MessageEntryFileTransfer";

    /**
     * Capacity of the timestamp cache: at most 20 transfer ids are tracked at once. When a
     * twenty-first id is stored, the least recently used entry is dropped, and the next
     * updateLastMmsTimestamp for the dropped id stores a fresh value, which restarts its timeout.
     */
    private static final int MAX_MMS_CONNECTING = 20;
    /**
     * Timeout in milliseconds. expiredMmsConnectingState compares it with the current time minus
     * the stored timestamp, so a transfer accepted at time t counts as expired from t + 30001 ms.
     */
    private static final int MAX_MMS_CONNECTING_TIMEOUT = 30000;// 30 secs
    /**
     * Static, so all rows and all instances share it. Keys are transfer ids turned into strings
     * and values are millisecond timestamps. Entries are written on accept or first connecting
     * bind, and removed once the MMS is fully retrieved.
     */
    private static final LruCache<String, Long> lastTimestampUpdateForMms = new LruCache<>(MAX_MMS_CONNECTING);

    /**
     * Used for resources, the theme, runOnUiThread in the audio callbacks and startActivity. The
     * open-file listeners cast it to FragmentActivity, so the activity passed to the constructor
     * has to be one for those taps to work.
     */
    protected Activity mActivity;

    /**
     * One holder is stored as the tag of each inflated row, so findViewById runs only once per
     * inflation. The incoming flag inherited from the base holder decides whether a recycled view
     * can be reused for an entry of the same direction.
     */
    protected class FileTransferViewHolder extends MessageEntry.InstantMessageViewHolder {
        /**
         * Id of the transfer the row currently shows. The audio callbacks compare event ids
         * against it, because a recycled row may already show a different transfer when an event
         * arrives.
         */
        int fileTransferId;
        RoundedImageView fileTransferPreviewView;
        RelativeLayout  imagePreviewWrapper;
        ImageView       videoPreviewOverlay;
        View            imagePreviewOverlay;
        LinearLayout    fileInfoWrapper;
        LinearLayout    mmsWrapper;
        LinearLayout    mmsBody;
        TextView        mmsSubject;
        LinearLayout    buttonsWrapper;
        LinearLayout    progressWrapper;
        LinearLayout    messageWrapper;
        RelativeLayout  messageContainer;
        RelativeLayout  messageStatus;
        ProgressBar     fileTransferProgress;
        ImageView       cancel;
        ImageView       accept;
        ImageView       reject;
        TextView        fileTransferSizeView;
        TextView        fileTransferSizeImageView;
        TextView        fileExtension;
        TextView        participantName;
        ImageView       arrowOpen;
        ImageView       audioPlayer;
        RoundProgress audioProgress;
    }

    /**
     * Stores the activity and fragment needed for binding. The entry itself goes to the base
     * class, which exposes it through mMessageWrapper.
     */
    public MessageEntryFileTransfer(Activity activity, BaseChatFragment fragment, Entry msg) {
        super(msg);
        mActivity = activity;
        mChatFragment = fragment;
    }

    @Override
    public View getView(int id, View v, ViewGroup parent, LayoutInflater inflater, final ChatAdapter adapter) {
        // The adapter argument is not used. The peer is passed as null, so incoming rows built
        // through this path always hide the participant name.
        return getFileTransferView(id, v, parent, inflater, mMessageWrapper, null);
    }

    protected View getFileTransferView(int id, View view, ViewGroup parent,
                                       LayoutInflater inflater, EntryWrapper messageWrapper, URI peer) {

        FileTransferViewHolder holder;

        // A new holder and layout are made when there is no view to reuse, when it carries no tag
        // or another holder type, or when its direction differs from the entry's. The left and
        // right layouts are different, so a view cannot switch direction.
        if (view == null || view.getTag() == null || !(view.getTag() instanceof FileTransferViewHolder)
                || messageWrapper.getEntry().isIncoming() != ((FileTransferViewHolder) view.getTag()).incoming) {
            holder = new FileTransferViewHolder();

            if (messageWrapper.getEntry().isIncoming()) {
                // Incoming rows from a group chat peer get their own left-hand layout; one-to-one
                // incoming rows and all outgoing rows use the plain balloon layouts.
                if (GroupChatUtils.isGroupChatURI(messageWrapper.getEntry().getPeer())) {
                    view = inflater.inflate(R.layout.group_chat_balloon_file_transfer_left, parent, false);
                } else {
                    view = inflater.inflate(R.layout.chat_balloon_left_file_transfer, parent, false);
                }
            } else {
                view = inflater.inflate(R.layout.chat_balloon_right_file_transfer, parent, false);
            }

            // If inflation returned null, no holder is stored, and the code below still reads the
            // holder's fields, so every layout must inflate.
            if (view != null) {
                holder.messageContainer = (RelativeLayout) view.findViewById(R.id.rl_message_container);
                holder.imagePreviewWrapper = (RelativeLayout) view.findViewById(R.id.rl_file_transfer_preview_wrapper);
                holder.buttonsWrapper = (LinearLayout) view.findViewById(R.id.ll_buttons_wrapper);
                holder.progressWrapper = (LinearLayout) view.findViewById(R.id.ll_progress_wrapper);
                holder.fileInfoWrapper = (LinearLayout) view.findViewById(R.id.ll_file_info_wrapper);
                holder.messageWrapper = (LinearLayout) view.findViewById(R.id.ll_message_wrapper);
                holder.accept = (ImageView) view.findViewById(R.id.iv_button_accept);
                holder.reject = (ImageView) view.findViewById(R.id.iv_button_reject);
                holder.cancel = (ImageView) view.findViewById(R.id.iv_button_cancel);
                holder.fileTransferProgress = (ProgressBar) view.findViewById(R.id.pb_progressbar);
                holder.fileTransferPreviewView = (RoundedImageView) view.findViewById(R.id.iv_file_transfer_preview);
                holder.videoPreviewOverlay = (ImageView) view.findViewById(R.id.iv_file_transfer_video_preview_overlay);
                holder.imagePreviewOverlay = view.findViewById(R.id.iv_file_transfer_image_preview_overlay);
                holder.fileTransferSizeView = (TextView) view.findViewById(R.id.tv_file_size);
                holder.fileTransferSizeImageView = (TextView) view.findViewById(R.id.tv_file_size_image);
                holder.time = (TextView) view.findViewById(R.id.tv_message_time);
                holder.fileExtension = (TextView) view.findViewById(R.id.tv_file_extension);
                holder.status = (ImageView) view.findViewById(R.id.iv_message_status);
                holder.statusFailed = (ImageView) view.findViewById(R.id.iv_message_status_failed);
                holder.participantName = (TextView) view.findViewById(R.id.tv_participant_name);
                holder.deleteCheckBox = (CheckBox) view.findViewById(R.id.cb_delete);
                holder.messageStatus = (RelativeLayout) view.findViewById(R.id.rl_status_bar);
                holder.arrowOpen = (ImageView) view.findViewById(R.id.iv_file_transfer_arrow_open);
                holder.sendingAnimation = (ImageView) view.findViewById(R.id.iv_sending_animation);

                holder.mmsWrapper = (LinearLayout) view.findViewById(R.id.ll_mms_wrapper);
                holder.mmsBody = (LinearLayout) view.findViewById(R.id.ll_mms_body);
                holder.mmsSubject = (TextView) view.findViewById(R.id.tv_mms_subject);
                holder.audioPlayer = (ImageView) view.findViewById(R.id.iv_button_player);
                holder.audioProgress = (RoundProgress) view.findViewById(R.id
                        .rp_audio_progress);
                // Recorded so that the reuse test above can reject this view later for an entry of
                // the other direction.
                holder.incoming = messageWrapper.getEntry().isIncoming();

                // Round corners on download preview
                holder.fileTransferPreviewView.setRoundedEnabled(true);
                // The preview corners take the same radius as the chat bubble, read from the
                // dimension resource in pixels.
                holder.fileTransferPreviewView.setRadius(mActivity.getResources().getDimension(R.dimen.chat_bubble_radius));
                view.setTag(holder);
            }
        } else {
            holder = (FileTransferViewHolder) view.getTag();
        }

        // The file-transfer background is applied on every bind before the direction-specific
        // setup. drawMmsBody may later replace it with the plain message background when an MMS
        // has text.
        setBackgroundResourceFT(holder.messageContainer, holder.messageWrapper, messageWrapper.getEntry().isIncoming(), false, null);
        if (messageWrapper.getEntry().isIncoming()) {
            setIncomingFileTransferViewComponents(holder, messageWrapper, id, view, inflater, peer);
        } else {
            setOutgoingFileTransferViewComponents(holder, messageWrapper, id, view, inflater);
        }
        // Runs after the direction-specific setup, so its result is the last one applied to the
        // status bar. resetView calls it as well, but later steps may change the bar in between.
        setStatusBarVisibility(holder.messageStatus);
        // Applied last so that the on-call status from the base class covers the fully bound row.
        setOncallMessageStatus(view);

        return view;
    }

    /**
     * Binds an incoming row. MMS transfers, recognised by the ".mms" file name suffix, are handed
     * to handleIncomingMms. Every other file is drawn by a switch on the transfer state that picks
     * the preview, the file info, and the accept, reject or cancel buttons. Listeners for delete
     * mode, long click and empty-space taps are attached after the switch.
     */
    private void setIncomingFileTransferViewComponents(final FileTransferViewHolder holder, EntryWrapper mmessageWrapper, final int id, View layout, LayoutInflater inflater, URI peer) {

        // The holder may come from a row that showed another transfer, so all visibility,
        // listeners, images and sizes are cleared before anything is set.
        resetView(layout, holder, mmessageWrapper.getEntry().isIncoming());

        final FileTransferInfo ft = ((FileTransferEntry) mmessageWrapper.getEntry()).getData();
        holder.fileTransferId = ft.getId();
        // Image and video rows show their file info only when the fragment's detail flag is on;
        // audio and other files show it unconditionally in the branches below.
        int showInfo = mChatFragment.showFileTransferDetails ? (View.VISIBLE) : (View.GONE);
        // XMS transfers have no download controls. The same check runs again after the state
        // switch, because several cases there make these wrappers visible again.
        if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
            holder.buttonsWrapper.setVisibility(View.GONE);
            holder.progressWrapper.setVisibility(View.GONE);
        }

        // Videos use the same round download-button style as images, so the flag passed as isImage
        // is true for either media type.
        setDownloadButtonsIcons(holder, MimeTypeUtils.isVideoMediaType(ft.getFileName())
                || MimeTypeUtils.isImageMediaType(ft.getFileName()), ft.isIncoming());

        setTimestamp(holder.time, mmessageWrapper.getTimestamp());

        holder.fileTransferSizeView.setText(Utils.getFileSizeLabel(ft.getFileSize()));
        holder.fileTransferSizeImageView.setText(Utils.getFileSizeLabel(ft.getFileSize()));
        // The extension label is upper-cased for display. Audio rows later replace this text with
        // the localized audio label in setAudioPlayerLayout.
        holder.fileExtension.setText(MimeTypeUtils.getFileExtensionFromUrl(ft.getFileName()).toUpperCase());
        holder.fileTransferPreviewView.setContentDescription(ft.getFileName());
        // MMS entries are recognised only by the suffix of the file name. The outgoing path checks
        // the full stored path instead.
        if (ft.getFileName().endsWith(".mms")) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Handling MMS.");
            // The regular status icon and all transfer buttons are hidden first; the MMS drawing
            // methods show only the ones their state needs.
            holder.status.setVisibility(View.GONE);
            holder.accept.setVisibility(View.GONE);
            holder.reject.setVisibility(View.GONE);
            holder.cancel.setVisibility(View.GONE);
            holder.mmsWrapper.setVisibility(View.VISIBLE);
            // If the fragment has no parsed MMS for this transfer yet, the entry is added to the
            // cache. handleIncomingMms reads the cache again, and if it still finds no PDU it
            // shows the accept prompt, or the expired view for an expired transfer.
            MmsMessage mmsParser = mChatFragment.getMmsCache(ft.getId());
            if (mmsParser == null) {
                mChatFragment.addMmsCache(mmessageWrapper.getEntry());
            }
            handleIncomingMms(holder, ft, id, inflater, layout);
            // Long-pressing empty space in the row opens the background selection dialog.
            // Returning true consumes the event, so no click follows.
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mChatFragment.showBackgroundSelectionDialog();
                    return true;
                }
            });
            // A tap on the row's empty area is forwarded to the fragment. Sound effects are turned
            // off for the row just below so this tap gives no click sound.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageEntryFileTransfer.this.emptySpaceClicked();
                }
            });
            layout.setSoundEffectsEnabled(false);
            // The bubble's long click opens the shared message long-click handling. It is set
            // before setDeleteMode, which clears it again when the fragment is in delete mode.
            holder.messageContainer.setOnLongClickListener(longClickListner(mChatFragment, id, layout));

            setDeleteMode(holder);

            // In delete mode a tap on the MMS area selects the row instead of opening anything.
            addDeleteClickListener(holder, holder.mmsWrapper);

        } else {

            setFileTransferTypeContentDescription(holder, ft);
            // Starts from an undefined status. The failure cases in the switch replace it with the
            // failed status icon.
            setMessageStatus(mActivity, holder.status, holder.statusFailed, null, InstantMessageWrapper.InstantMessageWrapperState.STATE_UNDEFINED, (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS), mmessageWrapper.getEntry());

            switch (ft.getState()) {
                case FT_STATE_IDLE:
                    setImageHolder(holder, ft.getFileName(), ft.getThumbnailPath(), false);
                    break;
                // Waiting for the user's decision. HTTP transfers show only accept, while other
                // technologies also get a reject button. The progress bar is INVISIBLE rather than
                // GONE, so it keeps its layout space.
                case FT_STATE_PENDING_ACCEPT:
                    setImageHolder(holder, ft.getFileName(), ft.getThumbnailPath(), false);
                    if (MimeTypeUtils.isImageMediaType(ft.getFileName()) || MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                        holder.fileInfoWrapper.setVisibility(showInfo);
                        holder.fileTransferSizeImageView.setVisibility(View.VISIBLE);
                    } else if (MimeTypeUtils.isAudioMediaType(ft.getFileName())) {
                        holder.fileInfoWrapper.setVisibility(View.VISIBLE);
                        setAudioPlayerLayout(holder, ft, id, layout, false);
                    } else {
                        holder.fileInfoWrapper.setVisibility(View.VISIBLE);
                    }

                    holder.buttonsWrapper.setVisibility(View.VISIBLE);
                    holder.progressWrapper.setVisibility(View.GONE);
                    holder.fileTransferProgress.setVisibility(View.INVISIBLE);
                    holder.accept.setVisibility(View.VISIBLE);
                    if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_HTTP) {
                        holder.reject.setVisibility(View.GONE);
                    } else {
                        holder.reject.setVisibility(View.VISIBLE);
                    }
                    holder.cancel.setVisibility(View.GONE);
                    // Tapping accept hides the buttons and shows the progress area immediately,
                    // before the transfer layer reports a new state. The next rebind then draws
                    // the row from whatever state the transfer really has.
                    holder.accept.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.buttonsWrapper.setVisibility(View.GONE);
                            holder.accept.setVisibility(View.GONE);
                            holder.reject.setVisibility(View.GONE);
                            holder.progressWrapper.setVisibility(View.VISIBLE);
                            holder.fileTransferSizeImageView.setVisibility(View.GONE);
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "acceptFileTransfer id=" + ft.getId() + ";path=" + ft.getFilePath());
                            FileTransferAPI.acceptFileTransfer(ft.getId(), ft.getFilePath());
                        }
                    });
                    // Reject hides every control and tells the transfer layer to reject the
                    // transfer by its id; the row is redrawn when the state changes.
                    holder.reject.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.buttonsWrapper.setVisibility(View.GONE);
                            holder.accept.setVisibility(View.GONE);
                            holder.reject.setVisibility(View.GONE);
                            holder.progressWrapper.setVisibility(View.GONE);
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "rejectFileTransfer id=" + ft.getId());
                            FileTransferAPI.rejectFileTransfer(ft.getId());
                        }
                    });
                    // While buttons or progress are shown the balloon keeps the fragment's minimum
                    // width. The finished, failed and default cases reset it to 0.
                    holder.messageWrapper.setMinimumWidth(mChatFragment.minBalloonSize);
                    break;
                case FT_STATE_TRANSFER_QUEUE:
                // Queued, connecting and transferring rows show the same progress layout. The bar
                // value comes from the transfer manager's calculation for this transfer, cast to
                // int for the ProgressBar.
                case FT_STATE_CONNECTING:
                case FT_STATE_TRANSFERRING:
                    setImageHolder(holder, ft.getFileName(), ft.getThumbnailPath(), false);
                    if (MimeTypeUtils.isImageMediaType(ft.getFileName()) || MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                        holder.fileInfoWrapper.setVisibility(showInfo);
                    } else if (MimeTypeUtils.isAudioMediaType(ft.getFileName())) {
                        holder.fileInfoWrapper.setVisibility(View.VISIBLE);
                        setAudioPlayerLayout(holder, ft, id, layout, false);
                    } else {
                        holder.fileInfoWrapper.setVisibility(View.VISIBLE);
                    }
                    holder.buttonsWrapper.setVisibility(View.VISIBLE);
                    holder.progressWrapper.setVisibility(View.VISIBLE);
                    holder.fileTransferProgress.setVisibility(View.VISIBLE);
                    holder.accept.setVisibility(View.GONE);
                    holder.reject.setVisibility(View.GONE);
                    holder.cancel.setVisibility(View.VISIBLE);
                    long progress = FileTransferManager.getInstance().calculateFileTransferProgress(ft);
                    holder.fileTransferProgress.setProgress((int) progress);
                    // Cancel terminates the transfer by id. The row's controls are left to the
                    // next rebind, which follows the state change.
                    holder.cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "terminateFileTransfer id=" + ft.getId());
                            FileTransferAPI.terminateFileTransfer(ft.getId());
                        }
                    });
                    holder.messageWrapper.setMinimumWidth(mChatFragment.minBalloonSize);
                    break;

                // Finished transfers drop all transfer controls. Images and videos get a tappable
                // preview; audio gets the player; other files get the large file icon with an open
                // arrow.
                case FT_STATE_TRANSFERRED:
                case FT_STATE_DELIVERED:
                case FT_STATE_DISPLAYED:
                    //check if the image is an image or an video
                    if (MimeTypeUtils.isImageMediaType(ft.getFileName()) || MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                        holder.fileInfoWrapper.setVisibility(showInfo);
                    } else {
                        holder.fileInfoWrapper.setVisibility(View.VISIBLE);
                    }
                    if (MimeTypeUtils.isAudioMediaType(ft.getFileName())) {
                        // For audio the bubble itself does nothing on tap, because playback is
                        // driven by the player button that setAudioPlayerLayout wires.
                        holder.messageContainer.setOnClickListener(null);
                    } else {
                        holder.messageContainer.setOnClickListener(openFileClickListener(ft));
                    }
                    holder.buttonsWrapper.setVisibility(View.GONE);
                    holder.progressWrapper.setVisibility(View.GONE);
                    holder.fileTransferProgress.setVisibility(View.GONE);
                    holder.accept.setVisibility(View.GONE);
                    holder.reject.setVisibility(View.GONE);
                    holder.cancel.setVisibility(View.GONE);

                    //check if the image is an image or an video
                    if (MimeTypeUtils.isImageMediaType(ft.getFileName()) || MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                        holder.imagePreviewWrapper.setVisibility(View.VISIBLE);
                        holder.fileTransferPreviewView.setVisibility(View.VISIBLE);
                        // In delete mode the preview is loaded without an open listener, so
                        // tapping a picture does not open it while messages are being selected.
                        if (mChatFragment.isInDeleteMode()) {
                            mChatFragment.imageFetcher.loadLocalImage(FileStore.fullpath(ft.getFilePath()), holder.fileTransferPreviewView,
                                    holder.imagePreviewWrapper, null, longClickListner(mChatFragment, id, layout));
                        } else {
                            mChatFragment.imageFetcher.loadLocalImage(FileStore.fullpath(ft.getFilePath()), holder.fileTransferPreviewView,
                                    holder.imagePreviewWrapper, openFileClickListener(ft), longClickListner(mChatFragment, id, layout));
                        }
                        // Videos get a play overlay that opens the file; images keep the overlay
                        // hidden.
                        if (MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                            holder.videoPreviewOverlay.setVisibility(View.VISIBLE);
                            holder.videoPreviewOverlay.setOnClickListener(openFileClickListener(ft));
                            holder.videoPreviewOverlay.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
                        } else {
                            holder.videoPreviewOverlay.setVisibility(View.GONE);
                        }
                    } else {
                        if (MimeTypeUtils.isAudioMediaType(ft.getFileName())) {
                            setAudioPlayerLayout(holder, ft, id, layout, true);
                        } else {
                            holder.fileTransferPreviewView.setOnClickListener(openFileClickListener(ft));
                            holder.fileTransferPreviewView.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
                            holder.videoPreviewOverlay.setVisibility(View.GONE);
                            holder.fileTransferPreviewView.setBackgroundDrawable(null);
                            // Non-media files get the large file icon, and the background is
                            // cleared before that so no earlier image remains behind it.
                            setImageHolder(holder, ft.getFileName(), ft.getThumbnailPath(), true);
                            if (holder.arrowOpen != null) {
                                holder.arrowOpen.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    holder.messageWrapper.setMinimumWidth(0);
                    break;
                // Stopped or failed transfers show the failed status icon, no buttons and no
                // progress, and they never load the full file preview, only the type icon or
                // thumbnail from setImageHolder.
                case FT_STATE_PENDING_RESUME:
                case FT_STATE_FAILED:
                case FT_STATE_CANCELLED_LOCALLY:
                case FT_STATE_CANCELLED_REMOTELY:
                case FT_STATE_EXPIRED:
                    setMessageStatus(mActivity, holder.status, holder.statusFailed, null, InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED, (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS), mmessageWrapper.getEntry());
                    holder.buttonsWrapper.setVisibility(View.GONE);
                    holder.progressWrapper.setVisibility(View.GONE);
                    holder.fileTransferProgress.setVisibility(View.GONE);

                    if (MimeTypeUtils.isImageMediaType(ft.getFileName()) || MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                        holder.fileInfoWrapper.setVisibility(showInfo);
                    } else {
                        holder.fileInfoWrapper.setVisibility(View.VISIBLE);
                    }
                    holder.fileTransferPreviewView.setBackgroundDrawable(null);
                    // The bitmap is cleared explicitly so a recycled view cannot keep showing
                    // another transfer's picture.
                    holder.fileTransferPreviewView.setImageBitmap(null);
                    setImageHolder(holder, ft.getFileName(), ft.getThumbnailPath(), false);

                    holder.fileTransferPreviewView.setOnLongClickListener(longClickListner(mChatFragment, id, layout));

                    holder.accept.setVisibility(View.GONE);
                    holder.reject.setVisibility(View.GONE);
                    holder.cancel.setVisibility(View.GONE);
                    if (MimeTypeUtils.isAudioMediaType(ft.getFileName())) {
                        // Audio rows still get the player layout, but with finish false, so the
                        // play button and seek ring stay hidden.
                        setAudioPlayerLayout(holder, ft, id, layout, false);
                    }
                    holder.messageWrapper.setMinimumWidth(0);
                    break;
                // Any other state shows only the file info and the type icon, with every control
                // hidden.
                default:
                    if (MimeTypeUtils.isImageMediaType(ft.getFileName()) || MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                        holder.fileInfoWrapper.setVisibility(showInfo);
                    } else {
                        holder.fileInfoWrapper.setVisibility(View.VISIBLE);
                    }
                    setImageHolder(holder, ft.getFileName(), ft.getThumbnailPath(), false);
                    holder.buttonsWrapper.setVisibility(View.GONE);
                    holder.progressWrapper.setVisibility(View.GONE);
                    holder.fileTransferProgress.setVisibility(View.GONE);
                    holder.fileTransferPreviewView.setBackgroundDrawable(null);
                    holder.accept.setVisibility(View.GONE);
                    holder.reject.setVisibility(View.GONE);
                    holder.cancel.setVisibility(View.GONE);
                    holder.messageWrapper.setMinimumWidth(0);
                    break;
            }

            // Repeats the XMS rule after the switch, since the pending and transferring cases
            // turned these wrappers back on.
            if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
                holder.buttonsWrapper.setVisibility(View.GONE);
                holder.progressWrapper.setVisibility(View.GONE);
            }

            holder.fileTransferPreviewView.setOnLongClickListener(longClickListner(mChatFragment, id, layout));

            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    mChatFragment.showBackgroundSelectionDialog();
                    return true;
                }
            });


            // When no peer is given the participant name is hidden if the layout has one. With a
            // peer the name view is shown without a null check, so the layout in use must contain
            // it.
            if (peer == null) {
                if (holder.participantName != null) {
                    holder.participantName.setVisibility(View.GONE);
                }

            } else {
                holder.participantName.setVisibility(View.VISIBLE);
            }

            // The image overlay is shown for images whatever the state, on top of the preview or
            // the icon.
            if (MimeTypeUtils.isImageMediaType(ft.getFileName())) {
                holder.imagePreviewOverlay.setVisibility(View.VISIBLE);
            }

            // Applies delete mode after the state switch. The long-click listeners set just below
            // are attached again after it, so in delete mode the bubble keeps its long click.
            setDeleteMode(holder);

            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MessageEntryFileTransfer.this.emptySpaceClicked();
                }
            });
            layout.setSoundEffectsEnabled(false);
            holder.messageContainer.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
            holder.imagePreviewWrapper.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
            holder.audioPlayer.setOnLongClickListener(longClickListner(mChatFragment, id, layout));

            // Each of these views selects the row on tap in delete mode, instead of opening or
            // playing the file.
            addDeleteClickListener(holder, holder.fileTransferPreviewView);
            addDeleteClickListener(holder, holder.videoPreviewOverlay);
            addDeleteClickListener(holder, holder.audioProgress);
        }
    }

    /**
     * Binds an outgoing row. MMS files go straight to drawMmsBody, since an outgoing MMS needs no
     * accept step. Other files get their preview by media type, then a switch on state sets the
     * cancel button, progress and delivery status. For XMS transfers a second switch replaces the
     * status with the sending animation or the final status.
     */
    private void setOutgoingFileTransferViewComponents(final FileTransferViewHolder holder, EntryWrapper mmessageWrapper, final int id, View layout, LayoutInflater inflater) {

        resetView(layout, holder, mmessageWrapper.getEntry().isIncoming());

        final FileTransferInfo ft = ((FileTransferEntry) mmessageWrapper.getEntry()).getData();
        // Set when the transfer uses XMS or the peer's URI scheme is SMS; it is passed to every
        // setMessageStatus call in this method.
        boolean isXms = false;
        holder.fileTransferId = ft.getId();
        int showInfo = mChatFragment.showFileTransferDetails ? (View.VISIBLE) : (View.GONE);
        //check if the image is an image or an video
        if (MimeTypeUtils.isImageMediaType(ft.getFileName()) || MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
            holder.fileInfoWrapper.setVisibility(showInfo);
        } else {
            holder.fileInfoWrapper.setVisibility(View.VISIBLE);
        }

        setDownloadButtonsIcons(holder, MimeTypeUtils.isVideoMediaType(ft.getFileName())
                || MimeTypeUtils.isImageMediaType(ft.getFileName()), ft.isIncoming());
        // Hidden by default and shown again by the state switch for videos.
        holder.videoPreviewOverlay.setVisibility(View.GONE);

        holder.fileTransferSizeView.setText(Utils.getFileSizeLabel(ft.getFileSize()));
        holder.fileTransferSizeImageView.setText(Utils.getFileSizeLabel(ft.getFileSize()));
        holder.fileExtension.setText(MimeTypeUtils.getFileExtensionFromUrl(ft.getFileName()).toUpperCase());

        holder.mmsWrapper.setVisibility(View.GONE);

        // Outgoing MMS is recognised by the full stored path, not by the file name as on the
        // incoming path.
        if (FileStore.fullpath(ft.getFilePath()).endsWith(".mms")) {

            holder.mmsWrapper.setVisibility(View.VISIBLE);
            holder.cancel.setVisibility(View.GONE);
            MmsMessage mmsParser = mChatFragment.getMmsCache(ft.getId());
            if (mmsParser == null) {
                mChatFragment.addMmsCache(mmessageWrapper.getEntry());
            }
            // The cache is filled first so drawMmsBody can find the parsed MMS. If it is not
            // found, drawMmsBody shows the plain file info and preview.
            drawMmsBody(holder, ft, id, inflater, layout);
        } else {

            //check if the image is an image or an video
            if (MimeTypeUtils.isImageMediaType(ft.getFileName()) || MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                holder.fileTransferPreviewView.setVisibility(View.VISIBLE);
                holder.imagePreviewWrapper.setVisibility(View.VISIBLE);
                // In delete mode the preview loaders get no open listener, so tapping selects
                // instead of opening.
                View.OnClickListener listener = mChatFragment.isInDeleteMode() ? null: openFileClickListener(ft);

                if (MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                    // Videos are loaded through the video loader and get an overlay that opens the
                    // file even though the preview listener may be null in delete mode.
                    mChatFragment.imageFetcher.loadLocalVideo(FileStore.fullpath(ft.getFilePath()), holder.fileTransferPreviewView,
                            holder.imagePreviewWrapper, listener, longClickListner(mChatFragment, id, layout));
                    holder.videoPreviewOverlay.setOnClickListener(openFileClickListener(ft));
                    holder.videoPreviewOverlay.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
                } else {
                    mChatFragment.imageFetcher.loadLocalImage(FileStore.fullpath(ft.getFilePath()),
                            holder.fileTransferPreviewView, holder.imagePreviewWrapper, listener, longClickListner(mChatFragment, id, layout));
                }
                holder.fileTransferPreviewView.setContentDescription(ft.getFileName());
                setFileTransferTypeContentDescription(holder, ft);
                holder.fileTransferPreviewView.setContentDescription(ft.getFileName());
                setFileTransferTypeContentDescription(holder, ft);
            } else if (MimeTypeUtils.isAudioMediaType(ft.getFileName())) {
                // The audio player shows the play button and seek ring only once the file has been
                // sent, delivered or displayed.
                setAudioPlayerLayout(holder, ft, id, layout, ft.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
                        || ft.getState() == FileTransferInfo.State.FT_STATE_DELIVERED
                        || ft.getState() == FileTransferInfo.State.FT_STATE_DISPLAYED);
            } else {
                // Other files get the large file icon, which opens the file on tap.
                holder.fileTransferPreviewView.setBackgroundDrawable(null);
                setImageHolder(holder, ft.getFileName(), ft.getThumbnailPath(), true);
                holder.fileTransferPreviewView.setOnClickListener(openFileClickListener(ft));
                holder.fileTransferPreviewView.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
                holder.fileTransferPreviewView.setContentDescription(ft.getFileName());
                setFileTransferTypeContentDescription(holder, ft);
            }
        }

        // Long-pressing empty space in the row opens the background selection dialog, as on the
        // incoming path.
        layout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        if ((ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) || (URIUtils.Schema.fromString(mmessageWrapper.getEntry().getPeer().getScheme()) == URIUtils.Schema.SCHEMA_SMS)) {
            isXms = true;
        }
        setMessageStatus(mActivity, holder.status, holder.statusFailed, null, InstantMessageWrapper.InstantMessageWrapperState.STATE_UNDEFINED, isXms, mmessageWrapper.getEntry());

        switch (ft.getState()) {
            // Before the transfer starts only cancel is offered. The progress bar is INVISIBLE so
            // it keeps its space inside the visible progress area.
            case FT_STATE_IDLE:
            case FT_STATE_PENDING_ACCEPT:
                holder.cancel.setVisibility(View.VISIBLE);
                holder.progressWrapper.setVisibility(View.VISIBLE);
                holder.fileTransferProgress.setVisibility(View.INVISIBLE);
                // Cancel hides the progress area right away and then terminates the transfer; the
                // rest of the row follows on the next rebind.
                holder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.progressWrapper.setVisibility(View.GONE);
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "terminateFileTransfer id=" + ft.getId());
                        FileTransferAPI.terminateFileTransfer(ft.getId());
                    }
                });
                break;
            // Queued and connecting rows show the buttons, cancel and the computed progress. This
            // declares the progress local used by the transferring case.
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_CONNECTING:
                holder.buttonsWrapper.setVisibility(View.VISIBLE);
                holder.cancel.setVisibility(View.VISIBLE);
                holder.progressWrapper.setVisibility(View.VISIBLE);
                holder.fileTransferProgress.setVisibility(View.VISIBLE);
                long progress = FileTransferManager.getInstance().calculateFileTransferProgress(ft);
                holder.fileTransferProgress.setProgress((int) progress);
                holder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.progressWrapper.setVisibility(View.GONE);
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "terminateFileTransfer id=" + ft.getId());
                        FileTransferAPI.terminateFileTransfer(ft.getId());
                    }
                });
                break;
            case FT_STATE_TRANSFERRING:
                holder.buttonsWrapper.setVisibility(View.VISIBLE);
                holder.cancel.setVisibility(View.VISIBLE);
                holder.progressWrapper.setVisibility(View.VISIBLE);
                holder.fileTransferProgress.setVisibility(View.VISIBLE);
                // Reuses the progress variable declared in the connecting case. Java scopes it to
                // the whole switch block, so it is assigned here rather than declared again.
                progress = FileTransferManager.getInstance().calculateFileTransferProgress(ft);
                holder.fileTransferProgress.setProgress((int) progress);
                holder.cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.progressWrapper.setVisibility(View.GONE);
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "terminateFileTransfer id=" + ft.getId());
                        FileTransferAPI.terminateFileTransfer(ft.getId());
                    }
                });
                break;
            // The SENT, DELIVERED and DISPLAYED icons are shown only when the chat list module
            // enables the delivery status option; otherwise the undefined status set above
            // remains.
            case FT_STATE_TRANSFERRED:
                holder.cancel.setVisibility(View.GONE);
                holder.progressWrapper.setVisibility(View.GONE);
                if (ModuleManager.isBoolArgumentEnabled(ChatListFragment.class.getName(), "msrp_show_delivery_status_notification")) {
                    setMessageStatus(mActivity, holder.status, holder.statusFailed, null, InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT, isXms, mmessageWrapper.getEntry());
                }

                if (MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                    holder.videoPreviewOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.videoPreviewOverlay.setVisibility(View.GONE);
                }
                break;
            case FT_STATE_DELIVERED:
                holder.cancel.setVisibility(View.GONE);
                holder.progressWrapper.setVisibility(View.GONE);
                if (ModuleManager.isBoolArgumentEnabled(ChatListFragment.class.getName(), "msrp_show_delivery_status_notification")) {
                    setMessageStatus(mActivity, holder.status, holder.statusFailed, null, InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED, isXms, mmessageWrapper.getEntry());
                }

                if (MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                    holder.videoPreviewOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.videoPreviewOverlay.setVisibility(View.GONE);
                }
                break;
            case FT_STATE_DISPLAYED:
                holder.cancel.setVisibility(View.GONE);
                holder.progressWrapper.setVisibility(View.GONE);
                if (ModuleManager.isBoolArgumentEnabled(ChatListFragment.class.getName(), "msrp_show_delivery_status_notification")) {
                    setMessageStatus(mActivity, holder.status, holder.statusFailed, null, InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED, isXms, mmessageWrapper.getEntry());
                }

                if (MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                    holder.videoPreviewOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.videoPreviewOverlay.setVisibility(View.GONE);
                }
                break;
            // Failed and stopped outgoing rows keep the video overlay for videos and show the
            // failed status icon.
            case FT_STATE_PENDING_RESUME:
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                holder.cancel.setVisibility(View.GONE);
                holder.progressWrapper.setVisibility(View.GONE);
                if (MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                    holder.videoPreviewOverlay.setVisibility(View.VISIBLE);
                } else {
                    holder.videoPreviewOverlay.setVisibility(View.GONE);
                }

                if (MimeTypeUtils.isAudioMediaType(ft.getFileName())) {
                    // Unlike the incoming failure case, the audio player is shown with its
                    // controls, since the file being sent is local.
                    setAudioPlayerLayout(holder, ft, id, layout, true);

                }
                setMessageStatus(mActivity, holder.status, holder.statusFailed, null, InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED, isXms, mmessageWrapper.getEntry());
                break;
            default:
                holder.cancel.setVisibility(View.GONE);
                holder.progressWrapper.setVisibility(View.GONE);
                break;
        }


        // For XMS transfers the status is recomputed with the sending animation view. Idle,
        // pending, connecting and transferring all count as sending. Queued, cancelled, expired
        // and pending-resume fall to the default and show an undefined status.
        switch (ft.getTech()) {
            case FT_TECH_XMS:
                switch (ft.getState()) {
                    case FT_STATE_IDLE:
                        setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation, InstantMessageWrapper.InstantMessageWrapperState.STATE_SENDING, (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS), mmessageWrapper.getEntry());
                        break;
                    case FT_STATE_PENDING_ACCEPT:
                        setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation, InstantMessageWrapper.InstantMessageWrapperState.STATE_SENDING, (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS), mmessageWrapper.getEntry());
                        break;
                    case FT_STATE_CONNECTING:
                        setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation, InstantMessageWrapper.InstantMessageWrapperState.STATE_SENDING, (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS), mmessageWrapper.getEntry());
                        break;
                    case FT_STATE_TRANSFERRING:
                        setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation, InstantMessageWrapper.InstantMessageWrapperState.STATE_SENDING, (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS), mmessageWrapper.getEntry());
                        break;
                    case FT_STATE_TRANSFERRED:
                        setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation, InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT, (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS), mmessageWrapper.getEntry());
                        break;
                    case FT_STATE_DELIVERED:
                        setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation, InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED, (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS), mmessageWrapper.getEntry());
                        break;
                    case FT_STATE_DISPLAYED:
                        setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation, InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED, (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS), mmessageWrapper.getEntry());
                        break;
                    case FT_STATE_FAILED:
                        setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation, InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED, (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS), mmessageWrapper.getEntry());
                        break;
                    default:
                        setMessageStatus(mActivity, holder.status, holder.statusFailed, holder.sendingAnimation, InstantMessageWrapper.InstantMessageWrapperState.STATE_UNDEFINED, (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS), mmessageWrapper.getEntry());
                        break;
                }
                break;
            default:
                break;
        }
        // Transfers with no technology, or with XMS, never show buttons, progress or cancel,
        // whatever the state switch set.
        if (ft.getTech() == FileTransferInfo.Tech.FT_TECH_NONE || ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
            holder.buttonsWrapper.setVisibility(View.GONE);
            holder.progressWrapper.setVisibility(View.GONE);
            holder.cancel.setVisibility(View.GONE);
        }

        // Delete mode is applied here, before the container and preview listeners below, which are
        // attached again after it.
        setDeleteMode(holder);

        setTimestamp(holder.time, mmessageWrapper.getTimestamp());

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MessageEntryFileTransfer.this.emptySpaceClicked();
            }
        });
        layout.setSoundEffectsEnabled(false);
        // For non-MMS files the bubble opens the file on tap, except for audio, where playback
        // uses the player button. MMS rows keep the listeners drawMmsBody set.
        if (!FileStore.fullpath(ft.getFilePath()).endsWith(".mms")) {
            if (MimeTypeUtils.isAudioMediaType(ft.getFileName())) {
                holder.messageContainer.setOnClickListener(null);

            } else {
                holder.messageContainer.setOnClickListener(openFileClickListener(ft));
            }
        }

        if (MimeTypeUtils.isImageMediaType(ft.getFileName())) {
            holder.imagePreviewOverlay.setVisibility(View.VISIBLE);
        }

        holder.messageContainer.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
        holder.imagePreviewWrapper.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
        holder.audioPlayer.setOnLongClickListener(longClickListner(mChatFragment, id, layout));

        // These views select the row on tap in delete mode, instead of opening or playing the
        // file.
        addDeleteClickListener(holder, holder.mmsWrapper);
        addDeleteClickListener(holder, holder.fileTransferPreviewView);
        addDeleteClickListener(holder, holder.videoPreviewOverlay);
        addDeleteClickListener(holder, holder.audioProgress);
    }

    /**
     * Plays the transfer's own file, resolved from its stored path.
     */
    private void setAudioPlayerLayout(final FileTransferViewHolder holder, final FileTransferInfo ft, int id, View layout, boolean finish) {
        setAudioPlayerLayout(holder, ft, FileStore.fullpath(ft.getFilePath()), id, layout, finish);
    }

    /**
     * Shows the audio player in the row for the audio at filePath, which is the transfer's file
     * or, for MMS, the audio part's file. The finish flag shows the play button and seek ring;
     * without it only the file info shows. A row bound while its transfer is already playing picks
     * up the current position and takes the audio manager's callback over.
     */
    private void setAudioPlayerLayout(final FileTransferViewHolder holder, final FileTransferInfo ft, final String filePath, int id, View layout, boolean finish) {

        holder.fileTransferPreviewView.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
        holder.videoPreviewOverlay.setVisibility(View.GONE);
        removeImage(holder.fileTransferPreviewView);
        // The path is passed as the name, so setImageHolder picks the audio icon from its
        // extension.
        setImageHolder(holder, filePath, ft.getThumbnailPath(), true);

        if (finish) {
            holder.audioPlayer.setVisibility(View.VISIBLE);
            holder.fileTransferSizeView.setVisibility(View.VISIBLE);
        } else {
            holder.fileTransferSizeView.setVisibility(View.GONE);
        }
        // Posted so it runs after layout, when the message wrapper has a measured height. The seek
        // ring is then made as tall as the bubble.
        holder.messageContainer.post(new Runnable() {
            @Override
            public void run() {
                holder.audioProgress.getLayoutParams().height = holder.messageWrapper.getHeight();
                holder.audioProgress.updateHeight(holder.messageWrapper.getHeight());
            }
        });
        // Toggles playback. Stopping resets the time label and ring to the start. Playing first
        // installs this row's callback and then starts from the ring's current progress, so a seek
        // made while stopped is honoured.
        holder.audioPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IAudioManager audioManager = AudioManager.getInstance();
                if (audioManager.isPlaying(ft.getId())) {
                    audioManager.stopAudio();
                    setInitialProgress(holder, ft, filePath);
                    setPlayerButtonIcon(holder, ft.isIncoming(), true);

                } else {
                    // The callback is set before playAudio, so the prepared and progress events
                    // from this start reach this row.
                    audioManager.setCallback(getAudioManagerCallback(holder, ft, filePath));
                    audioManager.playAudio(filePath, ft.getId(), (int) holder.audioProgress.getProgress(),
                            (int) holder.audioProgress.getMax());
                    holder.audioProgress.setRoundProgressCallback(getRoundProgressCallback(holder));
                }
            }
        });
        if (finish) {
            holder.audioProgress.setVisibility(View.VISIBLE);
        } else {
            holder.audioProgress.setVisibility(View.GONE);
        }

        IAudioManager audioManager = AudioManager.getInstance();

        // If this transfer is already playing, for example after the list scrolled and rebound the
        // row, the time, ring and stop icon show the live position and both callbacks are attached
        // to this holder again.
        if (audioManager.isPlaying(ft.getId())) {
            holder.fileTransferSizeView.setText(MediaUtils.getPlayBackTime(audioManager.getAudioCurrentPosition()));
            holder.audioProgress.setMax(audioManager.getAudioDuration());
            holder.audioProgress.setProgress(audioManager.getAudioCurrentPosition());
            setPlayerButtonIcon(holder, ft.isIncoming(), false);
            audioManager.setCallback(getAudioManagerCallback(holder, ft, filePath));
            holder.audioProgress.setRoundProgressCallback(getRoundProgressCallback(holder));
        } else {
            setInitialProgress(holder, ft, filePath);
            setPlayerButtonIcon(holder, ft.isIncoming(), true);
        }

        // Audio rows always show the info area, and the extension text becomes the localized audio
        // label.
        holder.fileInfoWrapper.setVisibility(View.VISIBLE);
        holder.fileExtension.setVisibility(View.VISIBLE);
        holder.fileTransferSizeView.setVisibility(View.VISIBLE);
        holder.fileExtension.setText(mActivity.getString(R.string.chat_audio_bubble_text));
        holder.audioProgress.setLongClickListener(longClickListner(mChatFragment, id, layout));

        // Outgoing audio rows get the right-hand status bar background.
        if (holder.messageStatus != null && !holder.incoming) {
            holder.messageStatus.setBackgroundResource(R.drawable.vf_chat_bubble_right_ft_status);
        }

    }

    /**
     * Shows the full duration and puts the ring at 0. The values are set immediately and then
     * again after work already queued on the view's UI thread, so a progress update still in the
     * queue cannot overwrite the reset.
     */
    private void setInitialProgress(final FileTransferViewHolder holder, final FileTransferInfo ft, final String filePath) {
        int audioDuration = geAudioDuration(ft, filePath);
        final String duration = MediaUtils.getPlayBackTime(audioDuration);

        holder.audioProgress.post(new Runnable() {
            @Override
            public void run() {
                holder.fileTransferSizeView.setText(duration);
                holder.audioProgress.setProgress(0);
            }
        });
        holder.fileTransferSizeView.setText(duration);
        holder.audioProgress.setProgress(0);
    }

    /**
     * Returns the audio length in milliseconds, or 0 when it cannot be found. It first reads the
     * "duration-millis" field of the transfer's JSON metadata, for example
     * {"duration-millis":65000} gives 65000. optInt returns 0 when the field is missing.
     */
    private int geAudioDuration(FileTransferInfo ft, String filePath) {
        int duration = 0;

        String metaData = ft.getMetaData() != null ? ft.getMetaData().get(FileTransferInfo.MetaDataType.DURATION_MILLIS) : null;
        if (!TextUtils.isEmpty(metaData)) {
            try {
                JSONObject metaDataObject = new JSONObject(metaData);
                duration = metaDataObject.optInt("duration-millis");
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                        TAG, "Unknown audio duration");
            }
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                    TAG, "Unknown audio duration");
        }

        // Only when the metadata gave nothing is the file opened with MediaPlayer to read its
        // duration. MediaPlayer.create returns null when the file cannot be prepared. The player
        // is released at once, so reading the length holds no player.
        if (duration <= 0 && !TextUtils.isEmpty(filePath)) {
            try {
                MediaPlayer mp = MediaPlayer.create(mActivity,
                        Uri.parse(filePath));
                if (mp != null) {
                    duration = mp.getDuration();
                    mp.release();
                }
            } catch (Exception e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG,
                        TAG, "Unknown audio duration: " + e.getMessage());
            }
        }

        return duration;
    }

    /**
     * Incoming bubbles use the white icon variants. A stopped player shows the play icon and a
     * playing one shows the stop icon.
     */
    private void setPlayerButtonIcon(FileTransferViewHolder holder, boolean isIncoming, boolean isStopped) {

        if (isIncoming) {
            if (isStopped) {
                holder.audioPlayer.setImageResource(R.drawable.vf_ic_chat_audio_play_white);
            } else {
                holder.audioPlayer.setImageResource(R.drawable.vf_ic_chat_audio_stop_white);
            }
        } else {
            if (isStopped) {
                holder.audioPlayer.setImageResource(R.drawable.vf_ic_chat_audio_play);
            } else {
                holder.audioPlayer.setImageResource(R.drawable.vf_ic_chat_audio_stop);
            }
        }


    }

    /**
     * Dragging the ring seeks only if this row's transfer is the one playing. The position comes
     * from the ring's own progress, not from the callback's progress argument.
     */
    private IRoundProgressCallback getRoundProgressCallback(final FileTransferViewHolder holder) {
        return new IRoundProgressCallback() {
            @Override
            public void onSeek(double progress, boolean done) {
                IAudioManager audioManager = AudioManager.getInstance();
                if (audioManager.isPlaying(holder.fileTransferId)) {
                    audioManager.seekTo((int) holder.audioProgress.getProgress());
                }
            }
        };
    }

    /**
     * Callbacks from the shared audio manager may arrive off the UI thread, so each one posts its
     * work with runOnUiThread. Prepared and progress events check their id against
     * holder.fileTransferId, so a row recycled for another transfer ignores them.
     */
    private IAudioManagerCallback getAudioManagerCallback(final FileTransferViewHolder holder, final FileTransferInfo ft, final String filePath) {

        return new IAudioManagerCallback() {
            @Override
            public void onAudioPrepared(int id, final int length) {
                if (id == holder.fileTransferId && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setPlayerButtonIcon(holder, holder.incoming, false);

                            holder.audioProgress.setMax(length);

                        }
                    });

                }
            }

            @Override
            public void onAudioCompletion() {
                // The completion event carries no id, so the transfer captured when the callback
                // was made is compared with the holder's current transfer instead.
                if (ft.getId() == holder.fileTransferId && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            setInitialProgress(holder, ft, filePath);
                            setPlayerButtonIcon(holder, holder.incoming, true);

                        }
                    });
                }
            }

            @Override
            public void onAudioProgress(int id, final int progress) {
                final int finalProgress = progress;
                if (id == holder.fileTransferId && mActivity != null) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.audioProgress.setVisibility(View.VISIBLE);

                            // The label is rewritten only when the formatted time differs, so
                            // frequent progress events do not reset unchanged text.
                            String currentTime = holder.fileTransferSizeView.getText().toString();
                            String progerssTime = MediaUtils.getPlayBackTime(finalProgress);
                            if (!currentTime.equals(progerssTime)) {
                                holder.fileTransferSizeView.setText(progerssTime);
                            }

                            holder.audioProgress.setProgress(finalProgress);

                        }
                    });
                }
            }
        };
    }

    /**
     * In delete mode accept, the size label on images and the button wrapper are hidden. The
     * bubble loses its click and long-click listeners, so taps reach the delete handling the base
     * class installs.
     */
    protected void setDeleteMode(FileTransferViewHolder holder) {

        if (mChatFragment.isInDeleteMode()) {

            if (holder.accept != null) {
                holder.accept.setVisibility(View.GONE);
            }
            if (holder.fileTransferSizeImageView != null) {
                holder.fileTransferSizeImageView.setVisibility(View.GONE);
            }
            if (holder.buttonsWrapper != null) {
                holder.buttonsWrapper.setVisibility(View.GONE);
            }

            holder.messageContainer.setOnClickListener(null);
            holder.messageContainer.setOnLongClickListener(null);
        }

        // The base class applies its own delete-mode handling to the message wrapper whether or
        // not the mode is on, so this call also undoes that handling when delete mode is off.
        super.setDeleteMode(holder, holder.messageWrapper);
    }

    /**
     * Set the image in the preview according file extension of the image URL.
     *
     * @param holder the view holder.
     * @param filename the file filename.
     * @param thumbnailPath the path of thumbnail if exists.
     * @param largeView true to use the large preview size, false to use the medium one.
     */
    private void setImageHolder(FileTransferViewHolder holder, String filename, FileStorePath thumbnailPath, boolean largeView) {
            // Chooses the preview size. Others use the OTHER size, while images and videos both
            // start from the VIDEO size. If a thumbnail exists for a non-video, its shape decides:
            // taller than wide, such as 300x400, keeps the VIDEO size; otherwise the IMAGE size is
            // used.
            int[] size = Utils.getFileTransferPreviewSize(mActivity, MimeTypeUtils.MimeType.OTHER, largeView);
            TypedValue v = new TypedValue();

            if (MimeTypeUtils.isImageMediaType(filename)) {
                size = Utils.getFileTransferPreviewSize(mActivity, MimeTypeUtils.MimeType.VIDEO, largeView);

            } else if (MimeTypeUtils.isAudioMediaType(filename)) {
                if (mActivity.getTheme() != null) {
                    mActivity.getTheme().resolveAttribute(R.attr.imageViewAudioIcon, v, true);
                }
            } else if (MimeTypeUtils.isVideoMediaType(filename)) {
                size = Utils.getFileTransferPreviewSize(mActivity, MimeTypeUtils.MimeType.VIDEO, largeView);

            } else {
                if (mActivity.getTheme() != null) {
                    mActivity.getTheme().resolveAttribute(R.attr.imageViewFileDefaultIcon, v, true);
                }
            }

            Bitmap thumbnail = null;
            // The thumbnail is decoded only when the stored thumbnail file exists; a decode that
            // fails leaves it null and skips the bitmap branch below.
            if (FileStore.exists(thumbnailPath)) {

                thumbnail = ImageResizer.decodeFile(FileStore.fullpath(thumbnailPath));
                if (!(MimeTypeUtils.isVideoMediaType(filename))) {
                    if (thumbnail != null && thumbnail.getHeight() > thumbnail.getWidth()) {
                        size = Utils.getFileTransferPreviewSize(mActivity, MimeTypeUtils.MimeType.VIDEO, largeView);
                    } else {
                        size = Utils.getFileTransferPreviewSize(mActivity, MimeTypeUtils.MimeType.IMAGE, largeView);
                    }
                }
            }

            holder.imagePreviewWrapper.setVisibility(View.VISIBLE);
            // With a decoded thumbnail, the preview and its wrapper are both sized to the chosen
            // size and show the bitmap.
            if (FileStore.exists(thumbnailPath) && thumbnail != null
                    && (holder.fileTransferPreviewView.getLayoutParams() != null)
                    && (holder.imagePreviewWrapper.getLayoutParams() != null)) {
                // Resize media view to the preview dimension
                holder.fileTransferPreviewView.getLayoutParams().width = size[0];
                holder.fileTransferPreviewView.getLayoutParams().height = size[1];
                holder.imagePreviewWrapper.getLayoutParams().width = size[0];
                holder.imagePreviewWrapper.getLayoutParams().height = size[1];

                holder.fileTransferPreviewView.setImageBitmap(thumbnail);
                holder.fileTransferPreviewView.setVisibility(View.VISIBLE);

            } else if (MimeTypeUtils.isVideoMediaType(filename) || MimeTypeUtils.isImageMediaType(filename)) {
                holder.fileTransferPreviewView.getLayoutParams().width = size[0];
                holder.fileTransferPreviewView.getLayoutParams().height = size[1];

                int resId;
                if (filename.endsWith(".mms")) {
                    resId = WmcApplication.getAttributeId(R.attr.imageAnimationSendingSms);
                } else {
                    resId = WmcApplication.getAttributeId(R.attr.imageAnimationSendingChat);
                }

                // The theme attribute must point to an animation drawable, since the result is
                // cast to AnimationDrawable; the null check only guards start.
                AnimationDrawable sendingIcon = (AnimationDrawable) mActivity.getResources().getDrawable(resId);
                holder.fileTransferPreviewView.setImageDrawable(sendingIcon);
                if (sendingIcon != null) {
                    sendingIcon.start();
                }
                holder.fileTransferPreviewView.setScaleType(ImageView.ScaleType.CENTER);
                holder.fileTransferPreviewView.setVisibility(View.VISIBLE);
            } else {
                holder.fileTransferPreviewView.setVisibility(View.GONE);
            }
    }

    private void emptySpaceClicked() {
        // The row forwards taps on its empty space to the fragment.
        mChatFragment.emptySpaceClicked();
    }

    /**
     * Draws an incoming MMS from the PDU cached in the fragment. The transfer state picks a
     * drawing method, and drawMmsFinished or drawMmsConnecting return false when the PDU does not
     * fit that state. In that case the accept prompt is drawn. With no cached PDU, only the
     * expired view or the accept prompt can be shown.
     */
    private void handleIncomingMms(final FileTransferViewHolder holder, final FileTransferInfo ft, int id, LayoutInflater inflater, View layout) {

        int showInfo = mChatFragment.showFileTransferDetails ? (View.VISIBLE) : (View.GONE);
        MmsMessage mmsParser = mChatFragment.getMmsCache(ft.getId());
        if (mmsParser != null && mmsParser.getPdu() != null) {

            GenericPdu gPdu = mmsParser.getPdu();
            resetMmsHolder(holder);
            switch (ft.getState()) {
                // Idle, pending and failed transfers may already hold a retrieved message, so that
                // is tried first, before falling back to the accept prompt.
                case FT_STATE_IDLE:
                case FT_STATE_PENDING_ACCEPT:
                case FT_STATE_FAILED:
                    if(!drawMmsFinished(holder, gPdu, ft, id, inflater, layout)) {
                            drawMmsWaitingAccept(holder, gPdu, ft, showInfo, id, layout);
                    }
                    break;
                case FT_STATE_CONNECTING:
                case FT_STATE_TRANSFERRING:
                    // While connecting, the prompt comes back if the PDU is not a notification or
                    // the 30-second connecting window has passed, so the user can accept again.
                    if(!drawMmsConnecting(holder, gPdu, ft, showInfo)) {
                        drawMmsWaitingAccept(holder, gPdu, ft, showInfo, id, layout);
                    }
                    break;
                case FT_STATE_TRANSFERRED:
                case FT_STATE_DELIVERED:
                case FT_STATE_DISPLAYED:
                    if(!drawMmsFinished(holder, gPdu, ft, id, inflater, layout)) {
                        drawMmsWaitingAccept(holder, gPdu, ft, showInfo, id, layout);
                    }
                    break;
                // Expired messages draw the expired view; any other state draws nothing beyond the
                // reset.
                case FT_STATE_EXPIRED:
                    drawMmsExpired(holder, ft, id, layout);

                    break;
                default:
                    break;
            }

        } else {
            if (ft.getState() == FileTransferInfo.State.FT_STATE_EXPIRED) {
                drawMmsExpired(holder, ft, id, layout);
            } else {
                drawMmsWaitingAccept(holder, null, ft, showInfo, id, layout);
            }
        }

    }

    /**
     * Hides the preview, buttons, body and subject, so each MMS drawing method starts from the
     * same empty state.
     */
    private void resetMmsHolder(FileTransferViewHolder holder) {
        holder.imagePreviewWrapper.setVisibility(View.GONE);
        if (holder.buttonsWrapper != null) {
            holder.buttonsWrapper.setVisibility(View.GONE);
        }
        holder.mmsBody.setVisibility(View.GONE);
        holder.mmsSubject.setVisibility(View.GONE);
    }

    /**
     * Shows the type icon and the failed status for an expired MMS. No entry is passed to
     * setMessageStatus.
     */
    private void drawMmsExpired(final FileTransferViewHolder holder, final FileTransferInfo ft, int id, View layout) {
        holder.buttonsWrapper.setVisibility(View.GONE);
        holder.status.setVisibility(View.VISIBLE);
        holder.fileInfoWrapper.setVisibility(View.VISIBLE);
        setImageHolder(holder, ft.getFileName(), ft.getThumbnailPath(), false);

        holder.fileTransferPreviewView.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
        setMessageStatus(mActivity, holder.status, holder.statusFailed, null, InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED, (ft.getTech() == FileTransferInfo.Tech.FT_TECH_XMS), null);
    }

    /**
     * Draws the accept prompt and returns true when the PDU is missing or is a notification. Any
     * other PDU type is logged and the method returns false. With no PDU, no subject is shown and
     * the size label keeps the size set from the transfer info.
     */
    private boolean drawMmsWaitingAccept(final FileTransferViewHolder holder, GenericPdu gPdu, final FileTransferInfo ft, int showInfo, int id, View layout) {

        // 130 is the notification indication message type
        if (gPdu == null || gPdu.getMessageType() == 130) {
            final NotificationInd notificationInd = (NotificationInd) gPdu;

            if (notificationInd != null && notificationInd.getSubject() != null) {
                holder.mmsSubject.setText(notificationInd.getSubject().getString());
                holder.mmsSubject.setVisibility(View.VISIBLE);
            } else {
                holder.mmsSubject.setVisibility(View.GONE);
            }

            //check if the image is an image or an video
            if (MimeTypeUtils.isImageMediaType(ft.getFileName()) || MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                holder.fileInfoWrapper.setVisibility(showInfo);
                holder.fileTransferSizeImageView.setVisibility(View.VISIBLE);
            } else {
                holder.fileInfoWrapper.setVisibility(View.VISIBLE);
            }

            if (notificationInd != null) {
                // The notification's own message size replaces the size label that came from the
                // transfer info.
                holder.fileTransferSizeView.setText(Utils.getFileSizeLabel(notificationInd.getMessageSize()));
            }

            holder.buttonsWrapper.setVisibility(View.VISIBLE);
            // MMS downloads can be accepted but not rejected from the row.
            holder.reject.setVisibility(View.GONE);
            holder.accept.setVisibility(View.VISIBLE);
            /*
             * Callback for touch event on accept.
             */
            holder.accept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Forcing the timestamp to now starts the 30-second connecting window at the
                    // tap. drawMmsConnecting does not overwrite an existing entry.
                    updateLastMmsTimestamp(ft.getId(), System.currentTimeMillis(), true);
                    FileTransferAPI.acceptFileTransfer(ft.getId(), ft.getFilePath());
                }
            });
            setImageHolder(holder, ft.getFileName(), ft.getThumbnailPath(), false);

            holder.fileTransferPreviewView.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
            return true;
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Ignoring message type " + gPdu.getMessageType()
                    + " on state:" + ft.getState() + " id:" + ft.getId() + " networkId:" + ft.getNetworkId());
        }

        return false;
    }

    /**
     * Draws the connecting view for a notification PDU and returns true. The caller has already
     * checked that the PDU is not null. The first call for a transfer stores its history
     * timestamp. If that was accepted at t and the row is drawn at t + 31000, the 31000 ms elapsed
     * exceeds 30000, so it returns false and the prompt is shown.
     */
    private boolean drawMmsConnecting(final FileTransferViewHolder holder, GenericPdu gPdu, final FileTransferInfo ft, int showInfo) {
        // 130 is the notification indication message type
        if (gPdu.getMessageType() == 130) {
            updateLastMmsTimestamp(ft.getId(), ft.getHistoryTimestamp().getTime(), false);
            if (expiredMmsConnectingState(ft.getId())) {
                return false;
            }
            final NotificationInd notificationInd = (NotificationInd) gPdu;

            //check if the image is an image or an video
            if (MimeTypeUtils.isImageMediaType(ft.getFileName()) || MimeTypeUtils.isVideoMediaType(ft.getFileName())) {
                holder.fileInfoWrapper.setVisibility(showInfo);
            } else {
                holder.fileInfoWrapper.setVisibility(View.VISIBLE);
            }
            // No buttons while connecting; the row shows only the size and the type icon.
            holder.buttonsWrapper.setVisibility(View.GONE);

            if (notificationInd != null) {
                holder.fileTransferSizeView.setText(Utils.getFileSizeLabel(notificationInd.getMessageSize()));
            }

            setImageHolder(holder, ft.getFileName(), ft.getThumbnailPath(), false);
            return true;
        } else {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Ignoring message type "
                    + gPdu.getMessageType() + " on state:" + ft.getState());
        }

        return false;
    }

    private boolean expiredMmsConnectingState(int id) {
        // A transfer with no stored timestamp is never counted as expired.
        Long l = lastTimestampUpdateForMms.get(String.valueOf(id));
        return l != null && (System.currentTimeMillis() - l) > MAX_MMS_CONNECTING_TIMEOUT;
    }

    private void updateLastMmsTimestamp(int id, long timestamp, boolean force) {
        // A forced update always overwrites; an unforced one only fills a missing entry, so the
        // first recorded time is kept.
        if (force || lastTimestampUpdateForMms.get(String.valueOf(id)) == null) {
            lastTimestampUpdateForMms.put(String.valueOf(id), timestamp);
        }
    }

    /**
     * Draws the retrieved message and returns true only for a retrieve-confirmation PDU. The info,
     * buttons and progress are hidden even on false, and the caller's accept prompt then shows
     * them again as needed.
     */
    private boolean drawMmsFinished(final FileTransferViewHolder holder, final GenericPdu gPdu, final FileTransferInfo ft, int id, LayoutInflater inflater, View layout) {

        holder.fileInfoWrapper.setVisibility(View.GONE);
        holder.buttonsWrapper.setVisibility(View.GONE);
        holder.progressWrapper.setVisibility(View.GONE);

        // 132 is the retrieve confirmation message type
        if (gPdu.getMessageType() == 132) {
            // Once the message is retrieved, its connecting timestamp is no longer needed, so it
            // is dropped from the shared cache.
            removeLastMmsTimestamp(ft.getId());
            drawMmsBody(holder, ft, id, inflater, layout);
            return true;
        }
        return false;
    }

    private void removeLastMmsTimestamp(int id) {
        lastTimestampUpdateForMms.remove(String.valueOf(id));
    }

    /**
     * Fills the MMS bubble from the fragment's cached parse. The body's child views are removed
     * first because the holder is reused. A missing or failed part parse shows the failure icon. A
     * multi-slide message with a preview shows just that preview, which opens the whole MMS.
     * Otherwise each part is drawn in order into the body or the shared preview.
     */
    private void drawMmsBody(final FileTransferViewHolder holder, final FileTransferInfo ft, int id, LayoutInflater inflater, View layout) {
        holder.mmsBody.removeAllViews();
        holder.mmsBody.setVisibility(View.VISIBLE);
        holder.imagePreviewWrapper.setVisibility(View.VISIBLE);
        holder.fileInfoWrapper.setVisibility(View.GONE);

        MmsMessage mmsParser = mChatFragment.getMmsCache(ft.getId());
        if (mmsParser != null && mmsParser.getPdu() != null) {

            MmsPartParser mmsParserPart = mmsParser.getMmsPartParser();
            // With no part parser, or a parser reporting status 1, the preview shows the
            // transfer-failed icon from the theme and cannot be tapped.
            if (mmsParserPart == null || mmsParserPart.getStatus() == 1) {
                RoundedImageView imageView = holder.fileTransferPreviewView;
                TypedValue v = new TypedValue();
                mActivity.getTheme().resolveAttribute(R.attr.iconChatTransferFailed, v, true);
                imageView.setBackgroundResource(v.resourceId);
                imageView.setOnClickListener(null);
                imageView.setClickable(false);
            } else {
                String subject = mmsParserPart.getSubject();
                // A null or blank subject hides the subject line; otherwise it is shown as is.
                if (subject == null || subject.trim().length() == 0) {
                    holder.mmsSubject.setVisibility(View.GONE);
                } else {
                    holder.mmsSubject.setText(subject);
                    holder.mmsSubject.setVisibility(View.VISIBLE);
                }
                Object mmsPreviewPart = mmsParserPart.getMmsPreviewPart();
                List<Object> mmsParts;
                // Only multi-slide messages that have a preview part take this path; multi-slide
                // messages without a preview fall through to drawing every part.
                if (mmsParserPart.isMultiSlide() && mmsPreviewPart != null) {
                    // Multi slide, draw preview with slideshow icon overlay
                    RoundedImageView imageView = holder.fileTransferPreviewView;
                    ImageView icon = holder.videoPreviewOverlay;
                    if (mmsPreviewPart instanceof MediaPart) {
                        MediaPart mmsPreview = (MediaPart) mmsPreviewPart;

                        // In delete mode the preview gets no open listener. Videos also show the
                        // play overlay.
                        if (mChatFragment.isInDeleteMode()) {
                            if (mmsPreview.isImage()) {
                                mChatFragment.imageFetcher.loadMMSImage(mmsPreview.getFilePath(), mmsPreview.getData(), imageView, holder.messageContainer,
                                        null, longClickListner(mChatFragment, id, layout));
                            } else {
                                icon.setVisibility(View.VISIBLE);
                                mChatFragment.imageFetcher.loadLocalVideo(mmsPreview.getFilePath(), imageView, holder.messageContainer,
                                        null, longClickListner(mChatFragment, id, layout));
                            }
                        } else {
                            if (mmsPreview.isImage()) {
                                mChatFragment.imageFetcher.loadMMSImage(mmsPreview.getFilePath(), mmsPreview.getData(), imageView, holder.messageContainer,
                                        openMmsClickListener(ft.getNetworkId()), longClickListner(mChatFragment, id, layout));
                            } else {
                                icon.setVisibility(View.VISIBLE);
                                mChatFragment.imageFetcher.loadLocalVideo(mmsPreview.getFilePath(), imageView, holder.messageContainer,
                                        openMmsClickListener(ft.getNetworkId()), longClickListner(mChatFragment, id, layout));
                            }
                        }

                        if (mmsPreview.isImage()) {
                            holder.imagePreviewOverlay.setVisibility(View.VISIBLE);
                        }
                        icon.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
                        StorageManager.getInstance().scanFile(mmsPreview.getFilePath());

                    } else if (mmsPreviewPart instanceof VCardPart) {
                        // A vCard preview shows the contact's avatar in the preview view. Its tap
                        // is set after this branch, with the other preview views.
                        VCardPart vCardPart = (VCardPart) mmsPreviewPart;

                        mChatFragment.imageFetcher.loadVCardAvatarImage(vCardPart.getFilePath(), imageView, holder.messageContainer, null, null);
                        imageView.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
                    } else if (mmsPreviewPart instanceof AudioPart) {
                        // An audio-type preview shows the info area with the audio label and an
                        // open arrow rather than an inline player.
                        AudioPart genericFilePart = (AudioPart) mmsPreviewPart;
                        holder.messageContainer.setOnLongClickListener(longClickListner(mChatFragment, id, layout));

                        if (genericFilePart.isAudio()) {
                            holder.fileExtension.setText(mActivity.getString(R.string.chat_audio_bubble_text));
                        }

                        holder.fileInfoWrapper.setVisibility(View.VISIBLE);
                        holder.imagePreviewWrapper.setVisibility(View.VISIBLE);
                        if (holder.arrowOpen != null) {
                            holder.arrowOpen.setVisibility(View.VISIBLE);
                        }
                    }

                    // Outside delete mode, the overlay, the preview wrapper and the bubble all
                    // open the full MMS in the viewer by network id, not a single part's file.
                    if (mChatFragment.isInDeleteMode()) {
                        addDeleteClickListener(holder, icon);
                        addDeleteClickListener(holder, holder.imagePreviewWrapper);
                    } else {
                        icon.setOnClickListener(openMmsClickListener(ft.getNetworkId()));
                        holder.imagePreviewWrapper.setOnClickListener(openMmsClickListener(ft.getNetworkId()));
                        holder.messageContainer.setOnClickListener(openMmsClickListener(ft.getNetworkId()));
                    }

                } else {
                    // onlyVcard starts true only when there is exactly one part. Every part type
                    // except a vCard sets it to false, so [VCardPart] keeps it true and hides the
                    // subject, while [TextPart] or [VCardPart, VCardPart] do not.
                    mmsParts = mmsParserPart.getParts();
                    boolean onlyVcard = true;
                    if (mmsParts.size() > 1 || mmsParts.size() == 0) {
                        onlyVcard = false;
                    }
                    for (int i = 0; i < mmsParts.size(); i++) {
                        Object part = mmsParts.get(i);
                        // Child count before drawing the part. Text, vCard and separator parts add
                        // a child to the body, while media and audio parts draw into existing
                        // views; the margin rules below apply only when a child was added.
                        int childCountBefore = holder.mmsBody.getChildCount();
                        if (part instanceof TextPart) {
                            TextPart text = (TextPart) part;
                            // Each text part gets its own text view with emoticons replaced and
                            // links made clickable. The bubble then switches to wrap-content size
                            // with the normal message background and a margin on the side away
                            // from the sender.
                            TextView textView = (TextView) inflater.inflate(R.layout.chat_mms_text, holder.mmsBody, false);
                            SpannableString spannableStr = EmoticonManager.getInstance(mActivity)
                                    .replaceEmoticonsWithImages(mActivity, text.getText(), R.dimen.emoticon_chat_balloon,
                                            false);
                            textView.setText(spannableStr);

                            Linkify.addLinks(textView, Linkify.ALL);

                            holder.mmsBody.addView(textView);
                            onlyVcard = false;
                            holder.messageContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            holder.messageContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            holder.messageWrapper.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                            holder.messageWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                            setBackgroundResource(holder.messageContainer, holder.messageWrapper, holder.incoming, false, null);
                            if (holder.incoming) {
                                Utils.setRightMargin(holder.messageContainer, mChatFragment.marginBalloon);
                            } else {
                                Utils.setLeftMargin(holder.messageContainer, mChatFragment.marginBalloon);
                            }

                            holder.messageContainer.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
                        } else if (part instanceof MediaPart) {
                            // Every image or video part loads into the same preview view, so a
                            // message with several media parts ends up showing only one of them
                            // there.
                            MediaPart imageOrVideo = (MediaPart) part;
                            if (imageOrVideo.isImage()) {
                                holder.imagePreviewOverlay.setVisibility(View.VISIBLE);
                            }
                            if (imageOrVideo.isImage()) {
                                RoundedImageView imageView = holder.fileTransferPreviewView;
                                if (mChatFragment.isInDeleteMode()) {
                                    mChatFragment.imageFetcher.loadMMSImage(imageOrVideo.getFilePath(), imageOrVideo.getData(), imageView, holder.messageContainer,
                                            null, longClickListner(mChatFragment, id, layout));
                                } else {
                                    mChatFragment.imageFetcher.loadMMSImage(imageOrVideo.getFilePath(), imageOrVideo.getData(), imageView, holder.messageContainer,
                                            openFileClickListener(imageOrVideo.getFilePath()), longClickListner(mChatFragment, id, layout));
                                }

                                addDeleteClickListener(holder, imageView);

                                StorageManager.getInstance().scanFile(imageOrVideo.getFilePath());
                            } else {
                                RoundedImageView imageView = holder.fileTransferPreviewView;
                                ImageView icon = holder.videoPreviewOverlay;
                                icon.setVisibility(View.VISIBLE);

                                if (mChatFragment.isInDeleteMode()) {
                                    mChatFragment.imageFetcher.loadLocalVideo(imageOrVideo.getFilePath(), imageView, holder.messageContainer,
                                            null, longClickListner(mChatFragment, id, layout));

                                    addDeleteClickListener(holder, icon);
                                } else {
                                    mChatFragment.imageFetcher.loadLocalVideo(imageOrVideo.getFilePath(), imageView, holder.messageContainer,
                                            openFileClickListener(imageOrVideo.getFilePath()), longClickListner(mChatFragment, id, layout));

                                    icon.setOnClickListener(openFileClickListener(imageOrVideo.getFilePath()));
                                }
                                icon.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
                                StorageManager.getInstance().scanFile(imageOrVideo.getFilePath());
                            }
                            onlyVcard = false;
                        } else if (part instanceof AudioPart) {
                            AudioPart file = (AudioPart) part;

                            // An audio part replaces the MMS body with the inline audio player for
                            // that part's file. Any other file part shows the info area, and
                            // tapping the bubble opens it.
                            if (file.isAudio()) {
                                holder.mmsSubject.setVisibility(View.GONE);
                                holder.mmsWrapper.setVisibility(View.GONE);
                                holder.mmsBody.setVisibility(View.GONE);
                                setAudioPlayerLayout(holder, ft, file.getFilePath(), id, layout, true);

                            } else {
                                holder.fileInfoWrapper.setVisibility(View.VISIBLE);
                                holder.imagePreviewWrapper.setVisibility(View.VISIBLE);
                                if (holder.arrowOpen != null) {
                                    holder.arrowOpen.setVisibility(View.VISIBLE);
                                }
                                holder.messageContainer.setOnClickListener(openFileClickListener(file.getFilePath()));
                                holder.messageContainer.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
                            }

                            addDeleteClickListener(holder, holder.messageContainer);


                            onlyVcard = false;
                        } else if (part instanceof VCardPart) {
                            // Each vCard part is inflated as its own left or right card with the
                            // avatar. Incoming cards open the vCard file on tap and show an arrow;
                            // outgoing cards are not clickable. The name line is hidden when the
                            // vCard has no name.
                            VCardPart vCard = (VCardPart) part;

                            VCard theVCard = mChatFragment.getVCardController().getVCard(vCard.getFilePath());
                            LinearLayout rl;
                            if (ft.isIncoming()) {
                                rl = (LinearLayout) inflater.inflate(R.layout.chat_mms_vcard_left, holder.mmsBody, false);
                            } else {
                                rl = (LinearLayout) inflater.inflate(R.layout.chat_mms_vcard_right, holder.mmsBody, false);
                            }
                            RoundedImageView imageView = (RoundedImageView) rl.findViewById(R.id.iv_vcard_photo);
                            TextView contactName = (TextView) rl.findViewById(R.id.tv_vcard_contact_name);


                            imageView.setRoundedEnabled(true);
                            mChatFragment.imageFetcher.loadVCardAvatarImage(vCard.getFilePath(), imageView, null, null, null);

                            if (holder.incoming) {
                                imageView.setOnClickListener(openFileClickListener(vCard.getFilePath()));
                                holder.messageContainer.setOnClickListener(openFileClickListener(vCard.getFilePath()));
                                rl.findViewById(R.id.iv_vcard_arrow_open).setVisibility(View.VISIBLE);
                            } else {
                                imageView.setOnClickListener(null);
                                imageView.setClickable(false);
                                holder.messageContainer.setOnClickListener(null);
                            }
                            if (TextUtils.isEmpty(VCardUtils.getName(theVCard))) {
                                contactName.setVisibility(View.GONE);
                            } else {
                                contactName.setText(VCardUtils.getFormattedNameForBubble(!isIncoming(), theVCard));
                                contactName.setVisibility(View.VISIBLE);
                            }

                            imageView.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
                            holder.messageContainer.setOnLongClickListener(longClickListner(mChatFragment, id, layout));
                            addDeleteClickListener(holder, imageView);
                            addDeleteClickListener(holder, holder.messageContainer);

                            holder.mmsBody.addView(rl);
                        } else if (part instanceof SlideSeparatorPart) {
                            // Slide separators are inflated per direction and only add spacing
                            // between slides.
                            LinearLayout ll;
                            if (ft.isIncoming()) {
                                ll = (LinearLayout) inflater.inflate(R.layout.chat_mms_slide_separator_left, holder.mmsBody, false);
                            } else {
                                ll = (LinearLayout) inflater.inflate(R.layout.chat_mms_slide_separator_right, holder.mmsBody, false);
                            }
                            holder.mmsBody.addView(ll);
                            onlyVcard = false;
                        }

                        // When the first part added a view, more parts follow and there is no
                        // subject, that view gets an 8 dp top margin. For example a leading vCard
                        // before text in a message with a blank subject.
                        if (i == 0 && mmsParts.size() > 1 && (subject == null || subject.trim().length() == 0)
                                && holder.mmsBody.getChildCount() > childCountBefore) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                                    holder.mmsBody.getChildAt(holder.mmsBody.getChildCount() - 1).getLayoutParams();
                            layoutParams.topMargin = (int) Utils.convertDpToPixel(mActivity, 8);
                        }
                        // A non-text view gets an 8 dp bottom margin when the next part is not
                        // text, or when it is the last of several parts. For example, in
                        // [TextPart, VCardPart] the vCard at index 1 is last and not first, so it
                        // gets the margin.
                        if (!(part instanceof TextPart) && holder.mmsBody.getChildCount() > childCountBefore
                                && ((mmsParts.size() > (i + 1) && !(mmsParts.get(i + 1) instanceof TextPart))
                                || (i == mmsParts.size() - 1 && i != 0))) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)
                                    holder.mmsBody.getChildAt(holder.mmsBody.getChildCount() - 1).getLayoutParams();
                            layoutParams.bottomMargin = (int) Utils.convertDpToPixel(mActivity, 8);
                        }
                    }
                    // A message holding a single vCard shows no subject line.
                    if (onlyVcard) {
                        holder.mmsSubject.setVisibility(View.GONE);
                    }
                }
            }
        } else {
            // Without a cached PDU the bubble falls back to the plain file info and preview with
            // no subject.
            holder.mmsSubject.setVisibility(View.GONE);
            holder.fileInfoWrapper.setVisibility(View.VISIBLE);
            holder.imagePreviewWrapper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the transfer's file on tap. Images open in the internal gallery when the module option
     * is on and the activity is a BaseChatActivity; everything else goes to Utils.openFile. If the
     * activity returns no gallery list, the tap does nothing.
     */
    private View.OnClickListener openFileClickListener(final FileTransferInfo ft) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (MimeTypeUtils.isImageMediaType(ft.getFileName()) &&
                        ModuleManager.isBoolArgumentEnabledName("Configurations", "use_internal_gallery") &&
                        mActivity instanceof BaseChatActivity) {
                    List<SharedContentItem> item = ((BaseChatActivity) mActivity).getGalleryMediaItems();
                    if (item != null) {
                        List<SharedContentItem> comingItems = new ArrayList<>(item);
                        // The shared items are reversed and only image items are kept. The start
                        // index is the position the tapped transfer reaches among them: reversed
                        // [image 5, video 6, image 7] and transfer 7 give index 1. If no item
                        // matches, the gallery starts at 0.
                        Collections.reverse(comingItems);
                        int itemPosition = 0;
                        ArrayList<GalleryItem> galleryItems = new ArrayList<>();
                        for (int position = 0; position < comingItems.size(); position++) {
                            SharedContentItem o = comingItems.get(position);
                            if ((o instanceof ImageItem)) {
                                if (o.getId() == ft.getId()) {
                                    itemPosition = galleryItems.size();
                                }
                                galleryItems.add(o.getGalleryItem());
                            }
                        }
                        Intent intent = IntentCreator.openInternalGallery(mActivity, galleryItems, itemPosition);
                        mActivity.startActivity(intent);
                    }
                } else {
                    Utils.openFile((FragmentActivity) mActivity, FileStore.fullpath(ft.getFilePath()), ft.getFileName());
                }
            }
        };
    }

    /**
     * Opens a file given by path, using the text after the last "/" as its name. "/a/b/pic.jpg"
     * gives "pic.jpg"; a path with no slash gives lastIndexOf -1, so the whole path becomes the
     * name.
     */
    private View.OnClickListener openFileClickListener(final String filePath) {
        int pos = filePath.lastIndexOf("/");
        final String name = filePath.substring(pos + 1, filePath.length());

        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.openFile((FragmentActivity) mActivity, filePath, name);
            }
        };
    }

    /**
     * Opens the MMS viewer for a message. The native id is looked up only when a network id
     * exists, otherwise the intent is built with an empty id. The tap is ignored when there is no
     * activity.
     */
    private View.OnClickListener openMmsClickListener(final String networkId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {

                    String id = "";
                    if (!TextUtils.isEmpty(networkId)) {
                        // The MMS database of the SDK maps the network id to the native one.
                        id = new MmsDatabase(mActivity, PlatformService.getInstance().deviceController(),
                                new SqliteWrapper(new WclMmsContentAuthorityTranslator(), new WclMmsContentSubIdColumnTranslator()))
                                .loadNativeId(networkId);
                    }

                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Opening SMIL Player (version: " + Utility.getVersion() + ")");
                    mActivity.startActivity(IntentCreator.openMms(mActivity, id));
                }
            }
        };
    }

    /**
     * Labels the preview wrapper for accessibility by media type. A null or empty name leaves the
     * empty description that resetView set.
     */
    private void setFileTransferTypeContentDescription(FileTransferViewHolder holder, FileTransferInfo ft) {
        String fileName = ft.getFileName();
        if (fileName != null && fileName.length() > 0) {
            if (MimeTypeUtils.isImageMediaType(fileName)) {
                holder.imagePreviewWrapper.setContentDescription("image");
            } else if (MimeTypeUtils.isVideoMediaType(fileName)) {
                holder.imagePreviewWrapper.setContentDescription("video");
            } else if (MimeTypeUtils.isAudioMediaType(fileName)) {
                holder.imagePreviewWrapper.setContentDescription("audio");
            } else {
                holder.imagePreviewWrapper.setContentDescription("others");
            }
        }
    }

    /**
     * Styles the transfer buttons. Image and video rows get the round download background at the
     * image button size. Other rows get no background, no minimum size and no size-on-image label.
     * The cancel, reject and accept icons follow the same split, with variants by direction for
     * non-image rows.
     */
    private void setDownloadButtonsIcons(FileTransferViewHolder holder, boolean isImage, boolean incomingMessage) {
        if (isImage) {
            holder.buttonsWrapper.setBackgroundResource(R.drawable.vf_chat_download_button_background);
            holder.buttonsWrapper.setMinimumHeight((int) mActivity.getResources().getDimension(R.dimen.chat_image_button_size));
            holder.buttonsWrapper.setMinimumWidth((int) mActivity.getResources().getDimension(R.dimen.chat_image_button_size));
        } else {
            holder.buttonsWrapper.setBackgroundResource(0);
            holder.buttonsWrapper.setMinimumHeight(0);
            holder.buttonsWrapper.setMinimumWidth(0);
            holder.fileTransferSizeImageView.setVisibility(View.GONE);

        }

        if (holder.cancel != null) {
            if (!isImage) {
                if (incomingMessage) {
                    holder.cancel.setImageResource(R.drawable.icn_tab_bar_audio_cancel_w);
                } else {
                    holder.cancel.setImageResource(R.drawable.icn_tab_bar_audio_micro);
                }
            } else {
                holder.cancel.setImageResource(R.drawable.vf_ic_chat_share_cancel);
            }
        }

        if (holder.reject != null) {
            if (!isImage) {
                if (incomingMessage) {
                    holder.reject.setImageResource(R.drawable.icn_tab_bar_audio_cancel_w);
                } else {
                    holder.reject.setImageResource(R.drawable.icn_tab_bar_audio_micro);
                }
            } else {
                holder.reject.setImageResource(R.drawable.vf_ic_chat_share_cancel);
            }
        }

        if (holder.accept != null) {
            if (!isImage) {
                if (incomingMessage) {
                    holder.accept.setImageResource(R.drawable.vf_ic_chat_file_load_white);
                } else {
                    holder.accept.setImageResource(R.drawable.vf_ic_chat_file_load_white);
                }
            } else {
                holder.accept.setImageResource(R.drawable.vf_ic_chat_download);
            }
        }

    }

    /**
     * Clears everything a previous bind may have set on this recycled row: listeners on the row,
     * bubble and preview, every optional view's visibility, images and backgrounds, content
     * descriptions and sizes. Most views end up hidden, except the extension and size labels. The
     * bubble width is reset to the fragment's media bubble width, and the seek ring to
     * wrap-content height.
     */
    private void resetView(View layout, FileTransferViewHolder holder, boolean incomingMessage) {
        layout.setOnClickListener(null);
        layout.setOnLongClickListener(null);
        holder.fileTransferPreviewView.setContentDescription("");
        removeImage(holder.fileTransferPreviewView);
        holder.fileTransferPreviewView.setImageBitmap(null);
        holder.fileTransferPreviewView.setOnClickListener(null);
        holder.fileTransferPreviewView.setOnLongClickListener(null);
        holder.fileTransferPreviewView.setVisibility(View.GONE);
        holder.fileTransferPreviewView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        holder.videoPreviewOverlay.setVisibility(View.GONE);
        holder.imagePreviewOverlay.setVisibility(View.GONE);
        holder.mmsWrapper.setVisibility(View.GONE);
        holder.progressWrapper.setVisibility(View.GONE);
        holder.fileInfoWrapper.setVisibility(View.GONE);
        holder.fileTransferProgress.setVisibility(View.GONE);
        holder.mmsBody.setVisibility(View.GONE);
        holder.imagePreviewWrapper.setVisibility(View.GONE);
        holder.imagePreviewWrapper.setContentDescription("");
        holder.status.setImageBitmap(null);
        removeImage(holder.fileTransferPreviewView);
        holder.fileExtension.setVisibility(View.VISIBLE);
        holder.fileTransferSizeView.setVisibility(View.VISIBLE);
        holder.fileTransferSizeImageView.setVisibility(View.GONE);
        holder.messageStatus.setVisibility(View.GONE);
        holder.cancel.setVisibility(View.GONE);
        holder.accept.setVisibility(View.GONE);
        holder.reject.setVisibility(View.GONE);
        holder.buttonsWrapper.setVisibility(View.GONE);
        holder.buttonsWrapper.setBackgroundResource(0);
        holder.imagePreviewWrapper.setOnClickListener(null);
        holder.imagePreviewWrapper.setClickable(false);
        holder.messageContainer.setOnClickListener(null);

        holder.audioPlayer.setVisibility(View.GONE);
        holder.audioProgress.setVisibility(View.GONE);
        holder.messageWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.imagePreviewWrapper.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.imagePreviewWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.messageContainer.getLayoutParams().width = mChatFragment.getMediaBubbleWidth();
        holder.messageContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

        holder.audioProgress.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        holder.audioProgress.updateHeight(0);

        holder.sendingAnimation.setVisibility(View.GONE);

        if (holder.arrowOpen != null) {
            holder.arrowOpen.setVisibility(View.GONE);
        }
        setStatusBarVisibility(holder.messageStatus);
    }

    /**
     * Clears the background with setBackground on Jelly Bean and later and with the older
     * setBackgroundDrawable call before it; both remove the drawable.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void removeImage(RoundedImageView imageView) {
        if (Utils.hasMinimumSdk(Build.VERSION_CODES.JELLY_BEAN)) {
            imageView.setBackground(null);
        } else {
            imageView.setBackgroundDrawable(null);
        }
    }

    /**
     * Incoming and outgoing rows report different view types, so the adapter only recycles rows
     * between entries of the same direction.
     */
    @Override
    public int getViewType() {
        return (isIncoming()) ? (MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_INCOMING.ordinal())
                : (MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_OUTGOING.ordinal());
    }

}

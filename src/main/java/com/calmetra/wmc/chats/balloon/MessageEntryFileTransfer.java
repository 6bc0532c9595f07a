/*
 * Builds and binds the chat-list bubble for one file transfer history entry, including MMS
 * messages carried as transfers whose name or path ends in .mms. getFileTransferView reuses or
 * inflates a layout with its ViewHolder, then bindFileTransfer handles incoming entries and
 * bindFileTransferNoUri the rest. Both start from resetBubbleViews and switch on the transfer
 * state to set preview, progress, buttons and status. MMS content comes from the adapter's MMS
 * cache and is laid out by bindMms and bindMmsParts. Audio bubbles share the AudioPlayer singleton
 * and filter its callbacks by the holder's fileTransferId. A static LRU map shares MMS
 * notification timestamps across instances for a 30-second timeout.
 */
package com.calmetra.wmc.chats.balloon;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvono.smilintegration.utils.Utility;
import com.ixvoza.common_library.messageplus.Logger;
import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.SyncAPI;
import com.dortatra.wcl.api.enrichedcalling.postcall.EnrichedCallingPostCallFT;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.vcard.VCard;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.FileTransferUtils2;
import com.calmetra.wmc.chats.mms.AudioPart;
import com.calmetra.wmc.chats.mms.MediaPart;
import com.calmetra.wmc.chats.mms.MmsMessage;
import com.calmetra.wmc.chats.mms.MmsPartParser;
import com.calmetra.wmc.chats.mms.SlideSeparatorPart;
import com.calmetra.wmc.chats.mms.TextPart;
import com.calmetra.wmc.chats.mms.VCardPart;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.GifView;
import com.calmetra.wmc.components.IRoundProgressCallback;
import com.calmetra.wmc.components.RoundProgress;
import com.calmetra.wmc.components.RoundedImageView;
import com.calmetra.wmc.emoticons.EmoticonsManager;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.media.PlayBackTimeFormatter;
import com.calmetra.wmc.media.audio.AudioPlayer;
import com.calmetra.wmc.media.audio.AudioPlayerCallback;
import com.calmetra.wmc.media.audio.AudioPlayerManager;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.ImageResizer;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;
import com.calmetra.wmc.utils.VCardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import wit.com.google.android.mms.pdu.GenericPdu;
import wit.com.google.android.mms.pdu.NotificationInd;

/**
 * One list item per file transfer history entry. Binding state lives partly in the ViewHolder,
 * which is reused across entries, and partly in the singlePart and hasTextPreview fields of this
 * item, which carry over from one bind to the next.
 */
public class MessageEntryFileTransfer extends MessageItem2 implements SmsMessageItem, MmsMessageItem {

	/**
	 * Used for resources, theme attributes, permission checks and runOnUiThread. The audio
	 * callbacks and the MMS open listener test it for null before touching the UI.
	 */
	protected Activity activity;
	/**
	 * Written by bindMmsParts when it lays out the non-multi-slide part list. resetBubbleViews
	 * reads it at the start of the next bind to decide whether messageWrapper gets the adapter's
	 * media bubble width.
	 */
	private boolean singlePart;
	/**
	 * Set to true by bindMmsParts when a multi-slide MMS shows a preview text. adjustTextMargin
	 * reads it after binding to give textPreview a bottom margin that depends on the status bar.
	 */
	private boolean hasTextPreview;

	/**
	 * Static, so every instance shares it. Keys are transfer ids as strings and values are
	 * millisecond timestamps. The LruCache keeps at most 20 ids; an evicted id has no stamp, which
	 * isMmsExpired reads as not expired.
	 */
	private static final LruCache<String, Long> expiryTimes = new LruCache<String, Long>(20);

	/**
	 * The fragment is stored in the inherited adapter field. Every later call to adapter.* (MMS
	 * cache, image fetcher, delete mode, sizes) goes through it.
	 */
	public MessageEntryFileTransfer(Activity activity, BaseChatFragment adapter, HistoryEntry entry) {
		super(entry);
		this.activity = activity;
		this.adapter = adapter;
	}

	/**
	 * Same as the other constructor, but also passes the previous history entry to the base class.
	 */
	public MessageEntryFileTransfer(Activity activity, BaseChatFragment adapter, HistoryEntry entry, HistoryEntry previousEntry) {
		super(entry, previousEntry);
		this.activity = activity;
		this.adapter = adapter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter adapter) {
		// Passes a null contact, so bindFileTransfer hides the participant name for items built
		// through this entry point. The ChatAdapter argument is not used.
		return getFileTransferView(position, convertView, parent, inflater, chatEntry, null);
	}

	protected View getFileTransferView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, HistoryEntryPreview chatEntry, URI contact) {
		View view = convertView;
		ViewHolder holder;
		// A recycled view is reused only if its tag is this ViewHolder type and it was built for
		// the same direction. Left and right layouts differ, so an incoming entry never binds into
		// an outgoing view.
		if (convertView != null && convertView.getTag() != null && convertView.getTag() instanceof ViewHolder && HistoryEntryUtils.isIncoming(chatEntry.getEntry()) == ((ViewHolder) convertView.getTag()).isIncoming)
			holder = (ViewHolder) convertView.getTag();
		else {
			// Incoming entries pick the group-chat left layout when the entry URI is a group chat
			// URI, otherwise the plain left layout. Non-incoming entries get the right layout.
			holder = new ViewHolder();
			if (HistoryEntryUtils.isIncoming(chatEntry.getEntry())) {
				if (GroupChatUtils.isGroupChatURI(chatEntry.getEntry().getURI()))
					view = inflater.inflate(R.layout.group_chat_balloon_file_transfer_left, parent, false);
				else
					view = inflater.inflate(R.layout.chat_balloon_left_file_transfer, parent, false);
			} else
				view = inflater.inflate(R.layout.chat_balloon_right_file_transfer, parent, false);
			if (view != null) {
				// Each lookup casts to the view class the layouts are expected to use. Some ids
				// (arrowOpen, participantName3, text previews) are null-checked later, because not
				// every layout is assumed to contain them.
				holder.messageContainer = (RelativeLayout) view.findViewById(R.id.rl_message_container);
				holder.previewWrapper = (RelativeLayout) view.findViewById(R.id.rl_file_transfer_preview_wrapper);
				holder.buttonsWrapper = (LinearLayout) view.findViewById(R.id.ll_buttons_wrapper);
				holder.progressWrapper3 = (LinearLayout) view.findViewById(R.id.ll_progress_wrapper);
				holder.fileInfoWrapper = (LinearLayout) view.findViewById(R.id.ll_file_info_wrapper);
				holder.messageWrapper = (LinearLayout) view.findViewById(R.id.ll_message_wrapper);
				holder.acceptButton = (ImageView) view.findViewById(R.id.iv_button_accept);
				holder.rejectButton = (ImageView) view.findViewById(R.id.iv_button_reject);
				holder.cancelButton = (ImageView) view.findViewById(R.id.iv_button_cancel);
				holder.progressBar = (ProgressBar) view.findViewById(R.id.pb_progressbar);
				holder.previewImage = (GifView) view.findViewById(R.id.iv_file_transfer_preview);
				holder.videoOverlay = (ImageView) view.findViewById(R.id.iv_file_transfer_video_preview_overlay);
				holder.imageOverlay = view.findViewById(R.id.iv_file_transfer_image_preview_overlay);
				holder.fileSizeText = (TextView) view.findViewById(R.id.tv_file_size);
				holder.fileSizeImageText = (TextView) view.findViewById(R.id.tv_file_size_image);
				holder.statusText = (TextView) view.findViewById(R.id.tv_message_status);
				holder.extensionText = (TextView) view.findViewById(R.id.tv_file_extension);
				holder.statusIcon3 = (ImageView) view.findViewById(R.id.iv_message_status);
				holder.failedStatusIcon = (ImageView) view.findViewById(R.id.iv_message_status_failed);
				holder.participantName3 = (TextView) view.findViewById(R.id.tv_participant_name);
				holder.deleteCheckBox = (CheckBox) view.findViewById(R.id.cb_delete);
				holder.statusBar = (RelativeLayout) view.findViewById(R.id.rl_status_bar);
				holder.arrowOpen = (ImageView) view.findViewById(R.id.iv_file_transfer_arrow_open);
				holder.sendingAnimation = (ImageView) view.findViewById(R.id.iv_sending_animation);
				holder.textPreview = (TextView) view.findViewById(R.id.tv_text_preview);
				holder.textPreviewSecondary = (TextView) view.findViewById(R.id.tv_text_preview_secondary);
				holder.mmsWrapper = (LinearLayout) view.findViewById(R.id.ll_mms_wrapper);
				holder.mmsBody = (LinearLayout) view.findViewById(R.id.ll_mms_body);
				holder.mmsSubject = (TextView) view.findViewById(R.id.tv_mms_subject);
				holder.playButton = (ImageView) view.findViewById(R.id.iv_button_player);
				holder.audioProgress = (RoundProgress) view.findViewById(R.id.rp_audio_progress);
				// Stored so that the reuse test above can compare directions on the next recycle.
				holder.isIncoming = HistoryEntryUtils.isIncoming(chatEntry.getEntry());
				holder.previewImage.setRoundedEnabled(true);
				// Rounded corners use the chat bubble radius dimension, so previews match the
				// bubble shape.
				holder.previewImage.setRadius(activity.getResources().getDimension(R.dimen.chat_bubble_radius));
				view.setTag(holder);
			}
		}
		// Runs before binding because bindMmsParts may replace the background again through
		// setBackgroundResource when it lays out text parts.
		setBubbleBackground(holder.messageContainer, holder.messageWrapper, HistoryEntryUtils.isIncoming(chatEntry.getEntry()), false, null);
		// Incoming entries bind with the contact (used only for the participant name). Everything
		// else goes through bindFileTransferNoUri, which also handles SMS-scheme status.
		if (HistoryEntryUtils.isIncoming(chatEntry.getEntry()))
			bindFileTransfer(holder, chatEntry, position, view, inflater, contact);
		else
			bindFileTransferNoUri(holder, chatEntry, position, view, inflater);
		// Called after binding because resetBubbleViews hides the status bar and the bind methods
		// run in between; this call sets its final visibility.
		setStatusBarVisibility(holder.statusBar);
		// Subclasses of type FileTransferView skip the on-call status update.
		if (!(this instanceof FileTransferView))
			setOncallMessageStatus(view);
		// Must run after setStatusBarVisibility, since the margin it picks depends on whether the
		// status bar ended up visible.
		adjustTextMargin(holder);
		return view;
	}

	protected FileTransferInfo getFileTransferInfo() {
		// Entries of type 131072 wrap the transfer in an EnrichedCallingPostCallFT and return its
		// inner FileTransferInfo. Other entries hold a FileTransferInfo as their data directly.
		// The entry must be a HistoryEntryData for either cast to succeed.
		return chatEntry.getEntry().getHistoryId().getEntryType() == 131072 ?
		       ((EnrichedCallingPostCallFT) ((HistoryEntryData) chatEntry.getEntry()).getData()).getFileTransfer() :
		       (FileTransferInfo) ((HistoryEntryData) chatEntry.getEntry()).getData();
	}

	private void bindFileTransfer(final ViewHolder holder, HistoryEntryPreview chatEntry, final int position, View view, LayoutInflater inflater, URI contact) {
		final FileTransferInfo info = getFileTransferInfo();
		// Until the adapter's initial load is done, the file info overlay of image and video
		// bubbles stays GONE. Other file types show it regardless.
		final int previewVisibility = adapter.initialLoadDone ? View.VISIBLE : View.GONE;
		// Clears listeners, overlays, sizes and visibilities left by a previous bind, so each
		// state branch below only turns on what it needs.
		resetBubbleViews(view, holder, info);
		// XMS MESSAGE
		if (info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
			// XMS transfers have no accept, reject or cancel controls. The same hiding is repeated
			// after the state switch, because some cases turn these views back on.
			holder.buttonsWrapper.setVisibility(View.GONE);
			holder.progressWrapper3.setVisibility(View.GONE);
		}
		// File type icons
		boolean isImageVideo = MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType()) ||
				MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType());
		// Image and video bubbles get the round download background and media icons; other files
		// get plain icons with no background.
		setDownloadButtonIcons(holder, isImageVideo, info.isIncoming());
		// File size
		holder.fileSizeImageText.setText(AppUtils.getFileSizeLabel(FileTransferUtils2.getFileSize(info)));
		holder.fileSizeText.setText(AppUtils.getFileSizeLabel(FileTransferUtils2.getFileSize(info)));
		// File extension
		holder.extensionText.setText(MediaTypeUtils.getFileExtensionFromUrl(info.getFileName()).toUpperCase());
		holder.previewImage.setContentDescription(info.getFileName());
		// MMS
		if (info.getFileName().endsWith(".mms")) {
			Logger.debug("MessageEntryFileTransfer", "Handling MMS.");
			holder.statusIcon3.setVisibility(View.GONE);
			holder.acceptButton.setVisibility(View.GONE);
			holder.rejectButton.setVisibility(View.GONE);
			holder.cancelButton.setVisibility(View.GONE);
			holder.mmsWrapper.setVisibility(View.VISIBLE);
			// The cache entry must exist before bindMms, which reads it back by transfer id to get
			// the PDU.
			if (adapter.getMmsCache(info.getId()) == null)
				adapter.addMmsCache(chatEntry.getEntry());
			bindMms(holder, info, position, inflater, view);
			// A long press on the bubble's empty area opens the background selection dialog only
			// when storage permission is held; otherwise it asks for the permission or shows the
			// snackbar.
			view.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE))
						adapter.showBackgroundSelectionDialog();
					else
						PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE);
					return true;
				}
			});
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Forwards a tap on the empty area to adapter.emptySpaceClicked.
					getBubbleMargins();
				}
			});
			view.setSoundEffectsEnabled(false);
			holder.messageContainer.setOnLongClickListener(createLongClickListener(adapter, position, view));
			holder.previewWrapper.setOnLongClickListener(createLongClickListener(adapter, position, view));
			holder.playButton.setOnLongClickListener(createLongClickListener(adapter, position, view));
			// In delete mode this removes the container click and long-click listeners set just
			// above, so the order of these calls matters.
			applyDeleteModeState(holder);
			setupBubbleTouch(holder, holder.mmsWrapper);
			// Recorded last. The next bind compares it in resetBubbleViews and bindImagePreview to
			// tell whether the holder moved to another transfer, and the audio callbacks compare
			// it to drop events for other transfers.
			holder.fileTransferId = info.getId();
		}
		// NON MMS
		else {
			setPreviewContentDescription(holder, info);
			// Sets an initial status with code 5. Some state cases below overwrite it, for example
			// with code 3 for failed states or with the file size for pending accept.
			updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, null, holder.statusText,
				5, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatEntry.getEntry(), position, view);
			int extensionVisibility;
			switch (info.getState()) {
				case FT_STATE_IDLE:
				case FT_STATE_PRE_PROCESSING:
					// Idle and pre-processing transfers only get a preview. Buttons and progress
					// stay as reset left them.
					loadPreview(holder, info.getFileName(), info.getThumbnailPath(), info, false);
					break;
				case FT_STATE_TRANSFER_QUEUE:
				case FT_STATE_CONNECTING:
				case FT_STATE_TRANSFERRING:
				case FT_STATE_SENDING:
					loadPreview(holder, info.getFileName(), info.getThumbnailPath(), info, false);
					// While the transfer is running, image and video bubbles follow
					// previewVisibility for the info overlay. Audio binds its bubble without a
					// play button, and other files show the info row.
					if (MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType()) || MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
						extensionVisibility = previewVisibility;
						holder.fileInfoWrapper.setVisibility(extensionVisibility);
					} else
						// Set audio extension visible
						if (MediaTypeUtils.isAudioMediaType(info.getFilePath().getPath(), info.getFileType())) {
							holder.fileInfoWrapper.setVisibility(View.VISIBLE);
							bindAudioFileTransfer(holder, info, position, view, false);
						} else {
							holder.fileInfoWrapper.setVisibility(View.VISIBLE);
						}
					holder.buttonsWrapper.setVisibility(View.VISIBLE);
					holder.progressWrapper3.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.VISIBLE);
					holder.acceptButton.setVisibility(View.GONE);
					holder.rejectButton.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.VISIBLE);
					// Progress comes from FileTransferManager and is cast to int for the
					// ProgressBar.
					long ftProgress = FileTransferManager.getInstance().calculateFileTransferProgress(info);
					holder.progressBar.setProgress((int) ftProgress);
					holder.cancelButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Logger.debug("MessageEntryFileTransfer", "terminateFileTransfer id=" + info.getId());
							// Cancel only asks the library to terminate the transfer. This handler
							// does not change any views.
							COMLibApp.comLibInstance().apis().fileTransfer().terminateFileTransfer(info.getId());
						}
					});
					// Keeps the bubble at least adapter.minBalloonSize wide while the cancel and
					// progress controls are shown. The failed, transferred and default cases reset
					// the minimum to 0.
					holder.messageWrapper.setMinimumWidth(adapter.minBalloonSize);
					break;
				case FT_STATE_PENDING_ACCEPT:
					loadPreview(holder, info.getFileName(), info.getThumbnailPath(), info, false);
					if (MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType()) || MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
						holder.fileInfoWrapper.setVisibility(previewVisibility);
						holder.fileSizeImageText.setVisibility(View.VISIBLE);
// Set audio extension visible
					} else if (MediaTypeUtils.isAudioMediaType(info.getFilePath().getPath(), info.getFileType())) {
						holder.fileInfoWrapper.setVisibility(View.VISIBLE);
						bindAudioFileTransfer(holder, info, position, view, false);
					} else {
						holder.fileSizeImageText.setVisibility(View.VISIBLE);
						holder.fileInfoWrapper.setVisibility(View.VISIBLE);
					}
					holder.buttonsWrapper.setVisibility(View.VISIBLE);
					holder.progressWrapper3.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.INVISIBLE);
					holder.acceptButton.setVisibility(View.VISIBLE);
					// Reject is hidden for HTTP transfers, leaving accept as the only button.
					// Other techs show both accept and reject.
					if (info.getTech() == FileTransferInfo.Tech.FT_TECH_HTTP)
						holder.rejectButton.setVisibility(View.GONE);
					else
						holder.rejectButton.setVisibility(View.VISIBLE);
					holder.cancelButton.setVisibility(View.GONE);
					holder.acceptButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// With storage permission, the controls swap to the progress row at
							// once and the transfer is accepted with a null path. Without it, the
							// id and path are stored as the pending transfer in
							// FileTransferManager before the permission request.
							if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
								holder.buttonsWrapper.setVisibility(View.GONE);
								holder.acceptButton.setVisibility(View.GONE);
								holder.rejectButton.setVisibility(View.GONE);
								holder.progressWrapper3.setVisibility(View.VISIBLE);
								holder.fileSizeImageText.setVisibility(View.GONE);
								Logger.debug("MessageEntryFileTransfer", "acceptFileTransfer id=" + info.getId() + ";path=" + info.getFilePath());
								COMLibApp.comLibInstance().apis().fileTransfer().acceptFileTransfer(info.getId(), null);
							} else {
								Pair<Integer, FileStorePath> pending = new Pair<>(info.getId(), info.getFilePath());
								FileTransferManager.getInstance().setPendingFileTransfer(pending);
								PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE);
							}
						}
					});
					holder.rejectButton.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The controls are hidden before the reject call, so the bubble
							// changes at once.
							holder.buttonsWrapper.setVisibility(View.GONE);
							holder.acceptButton.setVisibility(View.GONE);
							holder.rejectButton.setVisibility(View.GONE);
							holder.progressWrapper3.setVisibility(View.GONE);
							Logger.debug("MessageEntryFileTransfer", "rejectFileTransfer id=" + info.getId());
							COMLibApp.comLibInstance().apis().fileTransfer().rejectFileTransfer(info.getId());
						}
					});
					holder.messageWrapper.setMinimumWidth(adapter.minBalloonSize);
					// Both size labels are hidden and the size moves to the status text, next to a
					// media-type icon. This overrides what updateStatusIcon set above.
					holder.fileSizeImageText.setVisibility(View.GONE);
					holder.fileSizeText.setVisibility(View.GONE);
					holder.statusText.setText(AppUtils.getFileSizeLabel(FileTransferUtils2.getFileSize(info)));
					holder.statusText.setVisibility(View.VISIBLE);
					holder.statusIcon3.setImageResource(getMediaIcon(info));
					holder.statusIcon3.setVisibility(View.VISIBLE);
					break;
				case FT_STATE_PENDING_RESUME:
				case FT_STATE_FAILED:
				case FT_STATE_CANCELLED_LOCALLY:
				case FT_STATE_CANCELLED_REMOTELY:
				case FT_STATE_EXPIRED:
					// Failed, cancelled, expired and pending-resume states share status code 3 and
					// show no controls.
					updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, null, holder.statusText, 3, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatEntry.getEntry(), position, view);
					holder.buttonsWrapper.setVisibility(View.GONE);
					holder.progressWrapper3.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					if (MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType()) || MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
						extensionVisibility = previewVisibility;
						holder.fileInfoWrapper.setVisibility(extensionVisibility);
					} else {
						holder.fileInfoWrapper.setVisibility(View.VISIBLE);
					}
					// The previous image is cleared before loadPreview, so a recycled holder does
					// not briefly show another transfer's picture.
					holder.previewImage.setBackgroundDrawable(null);
					holder.previewImage.setImageBitmap(null);
					loadPreview(holder, info.getFileName(), info.getThumbnailPath(), info, false);
					holder.previewImage.setOnLongClickListener(createLongClickListener(adapter, position, view));
					holder.acceptButton.setVisibility(View.GONE);
					holder.rejectButton.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.GONE);
					if (MediaTypeUtils.isAudioMediaType(info.getFilePath().getPath(), info.getFileType())) {
						bindAudioFileTransfer(holder, info, position, view, false);
					}
					holder.messageWrapper.setMinimumWidth(0);
					break;
				case FT_STATE_TRANSFERRED:
				case FT_STATE_POST_PROCESSING:
					if (MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType()) || MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
						extensionVisibility = previewVisibility;
						holder.fileInfoWrapper.setVisibility(extensionVisibility);
					} else {
						holder.fileInfoWrapper.setVisibility(View.VISIBLE);
					}
					// Audio bubbles get no container click, because playback is driven by the play
					// button. Other files open through AppUtils.openFileTransfer with the entry
					// type.
					if (MediaTypeUtils.isAudioMediaType(info.getFilePath().getPath(), info.getFileType())) {
						// AUDIO PREVIEW NO CLICK
						holder.messageContainer.setOnClickListener(null);
					} else {
						holder.messageContainer.setOnClickListener(openFileClickListener(info, chatEntry.getEntry().getHistoryId().getEntryType()));
						holder.fileInfoWrapper.setOnClickListener(openFileClickListener(info, chatEntry.getEntry().getHistoryId().getEntryType()));
						holder.fileInfoWrapper.setOnLongClickListener(createLongClickListener(adapter, position, view));
					}
					holder.buttonsWrapper.setVisibility(View.GONE);
					holder.progressWrapper3.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.acceptButton.setVisibility(View.GONE);
					holder.rejectButton.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.GONE);
					if (MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType()) || MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
						// A finished image or video is forced into a square of
						// chat_bubble_ft_image_video_width. The container, image and wrapper all
						// get the same width and height.
						int width = (int) activity.getResources().getDimension(R.dimen.chat_bubble_ft_image_video_width);
						holder.messageContainer.getLayoutParams().width = width;
						holder.messageContainer.getLayoutParams().height = width;
						holder.previewImage.getLayoutParams().width = width;
						holder.previewImage.getLayoutParams().height = width;
						holder.previewWrapper.getLayoutParams().width = width;
						holder.previewWrapper.getLayoutParams().height = width;
						holder.previewWrapper.setVisibility(View.VISIBLE);
						holder.previewImage.setVisibility(View.VISIBLE);
						// Check whether is a gif file
						if (FileStore.fullpath(info.getFilePath()).endsWith(".gif") ||
								(info.getFileType() != null && info.getFileType().getMinortype().equalsIgnoreCase("gif"))) {
							bindImagePreview(holder, info, createLongClickListener(adapter, position, view),
									(adapter.isInDeleteMode() ? null : openFileClickListener(info, chatEntry.getEntry().getHistoryId().getEntryType())));
						} else {
							// In delete mode the fetcher gets a null click listener, so tapping
							// the image does not open it. The long-click listener is still
							// attached.
							if (adapter.isInDeleteMode()) {
								adapter.imageFetcher.loadLocalImage(FileStore.fullpath(info.getFilePath()), holder.previewImage, holder.previewWrapper,
										null, createLongClickListener(adapter, position, view), false);
							} else {
								adapter.imageFetcher.loadLocalImage(FileStore.fullpath(info.getFilePath()), holder.previewImage, holder.previewWrapper,
										openFileClickListener(info, chatEntry.getEntry().getHistoryId().getEntryType()), createLongClickListener(adapter, position, view), false);
							}
						}
						// Video files keep the still preview and show the overlay, which opens the
						// file on tap.
						if (MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
							holder.videoOverlay.setVisibility(View.VISIBLE);
							holder.videoOverlay.setOnClickListener(openFileClickListener(info, chatEntry.getEntry().getHistoryId().getEntryType()));
							holder.videoOverlay.setOnLongClickListener(createLongClickListener(adapter, position, view));
						} else
							holder.videoOverlay.setVisibility(View.GONE);
					} else if (MediaTypeUtils.isAudioMediaType(info.getFilePath().getPath(), info.getFileType())) {
						// Only a transferred audio file gets its play button and progress ring.
						bindAudioFileTransfer(holder, info, position, view, true);
					} else {
						holder.previewImage.setOnClickListener(openFileClickListener(info, chatEntry.getEntry().getHistoryId().getEntryType()));
						holder.previewImage.setOnLongClickListener(createLongClickListener(adapter, position, view));
						holder.videoOverlay.setVisibility(View.GONE);
						holder.previewImage.setBackgroundDrawable(null);
						// Other file types use the extended preview size and show the open arrow
						// when the layout has one.
						loadPreview(holder, info.getFileName(), info.getThumbnailPath(), info, true);
						if (holder.arrowOpen != null)
							holder.arrowOpen.setVisibility(View.VISIBLE);
					}
					holder.messageWrapper.setMinimumWidth(0);
					break;
				default:
					// Unlisted states show a plain preview with every control hidden and no
					// minimum width.
					if (MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType()) || MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
						extensionVisibility = previewVisibility;
						holder.fileInfoWrapper.setVisibility(extensionVisibility);
					} else {
						holder.fileInfoWrapper.setVisibility(View.VISIBLE);
					}
					loadPreview(holder, info.getFileName(), info.getThumbnailPath(), info, false);
					holder.buttonsWrapper.setVisibility(View.GONE);
					holder.progressWrapper3.setVisibility(View.GONE);
					holder.progressBar.setVisibility(View.GONE);
					holder.previewImage.setBackgroundDrawable(null);
					holder.acceptButton.setVisibility(View.GONE);
					holder.rejectButton.setVisibility(View.GONE);
					holder.cancelButton.setVisibility(View.GONE);
					holder.messageWrapper.setMinimumWidth(0);
					break;
			}
			// Runs after the switch so XMS transfers never keep the buttons or progress row that a
			// state case just made visible.
			if (info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
				holder.buttonsWrapper.setVisibility(View.GONE);
				holder.progressWrapper3.setVisibility(View.GONE);
			}
			holder.previewImage.setOnLongClickListener(createLongClickListener(adapter, position, view));
			// Replaces the long-click handler without the permission check used in the MMS branch.
			view.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					adapter.showBackgroundSelectionDialog();
					return true;
				}
			});
			// getView passes a null contact, so the name is hidden there. participantName3 is
			// null-checked only on the hiding path.
			if (contact == null) {
				if (holder.participantName3 != null)
					holder.participantName3.setVisibility(View.GONE);
			} else
				holder.participantName3.setVisibility(View.VISIBLE);
			if (MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType())) {
				holder.imageOverlay.setVisibility(View.VISIBLE);
			}
			// Runs before the container listeners below, so in delete mode the container still
			// gets a long-click listener from the line that follows.
			applyDeleteModeState(holder);

			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					getBubbleMargins();
				}
			});
			view.setSoundEffectsEnabled(false);
			holder.messageContainer.setOnLongClickListener(createLongClickListener(adapter, position, view));
			holder.previewWrapper.setOnLongClickListener(createLongClickListener(adapter, position, view));
			holder.playButton.setOnLongClickListener(createLongClickListener(adapter, position, view));
			// Each interactive child is registered through setupBubbleTouch, including the audio
			// progress ring.
			setupBubbleTouch(holder, holder.previewWrapper);
			setupBubbleTouch(holder, holder.playButton);
			setupBubbleTouch(holder, holder.previewImage);
			setupBubbleTouch(holder, holder.videoOverlay);
			setupBubbleTouch(holder, holder.audioProgress);
			holder.fileTransferId = info.getId();
		}
	}

	private void bindFileTransferNoUri(final ViewHolder holder, final HistoryEntryPreview chatEntry, final int position, View view, LayoutInflater inflater) {
		final FileTransferInfo info = getFileTransferInfo();
		// Set only in the MMS branch. Later it keeps the disposition cases from touching the video
		// overlay of an MMS bubble.
		boolean isMms = false; // Whether the file is an MMS
		final int previewVisibility = adapter.initialLoadDone ? View.VISIBLE : View.GONE;
		resetBubbleViews(view, holder, info);
		int extensionVisibility;
		// As in the incoming path, image and video info overlays wait for the adapter's initial
		// load.
		if (MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType()) || MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
			extensionVisibility = previewVisibility;
			holder.fileInfoWrapper.setVisibility(extensionVisibility);
		} else {
			holder.fileInfoWrapper.setVisibility(View.VISIBLE);
		}
		// File type icons
		boolean isImageOrVideo = MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType()) ||
				MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType());
		setDownloadButtonIcons(holder, isImageOrVideo, info.isIncoming());
		// Hidden here; the transferred and failed state cases show it again for video files.
		holder.videoOverlay.setVisibility(View.GONE);
		// File size
		holder.fileSizeText.setText(AppUtils.getFileSizeLabel(FileTransferUtils2.getFileSize(info)));
		holder.fileSizeImageText.setText(AppUtils.getFileSizeLabel(FileTransferUtils2.getFileSize(info)));
		// File extension
		holder.extensionText.setText(MediaTypeUtils.getFileExtensionFromUrl(info.getFileName()).toUpperCase());
		// Hide the mms background
		holder.mmsWrapper.setVisibility(View.GONE);
		// MMS
		if (FileStore.fullpath(info.getFilePath()) != null && FileStore.fullpath(info.getFilePath()).endsWith(".mms")) {
			isMms = true;
			holder.mmsWrapper.setVisibility(View.VISIBLE);
			holder.cancelButton.setVisibility(View.GONE);
			if (adapter.getMmsCache(info.getId()) == null)
				adapter.addMmsCache(chatEntry.getEntry());
			// Non-incoming MMS goes straight to bindMmsParts, without the notification and timeout
			// handling that bindMms applies to incoming ones.
			bindMmsParts(holder, info, position, inflater, view);
		}
		// IMAGE PREVIEW
		else if (MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType()) || MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
			// Images and videos get a square bubble of chat_bubble_ft_image_video_width, and the
			// preview is loaded from the local file.
			int width = (int) activity.getResources().getDimension(R.dimen.chat_bubble_ft_image_video_width);
			int height = width;
			holder.previewImage.getLayoutParams().width = width;
			holder.previewImage.getLayoutParams().height = height;
			holder.previewWrapper.getLayoutParams().width = width;
			holder.previewWrapper.getLayoutParams().height = height;
			holder.messageContainer.getLayoutParams().width = width;
			holder.messageContainer.getLayoutParams().height = height;
			holder.previewImage.setVisibility(View.VISIBLE);
			holder.previewWrapper.setVisibility(View.VISIBLE);
			// Built once for the image and video loaders; null in delete mode. The video overlay
			// below always gets an open listener.
			View.OnClickListener clickListener = adapter.isInDeleteMode() ? null : openFileClickListener(info, chatEntry.getEntry().getHistoryId().getEntryType());
			if (MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
				adapter.imageFetcher.loadLocalVideo(info.getFilePath().getPath(), holder.previewImage, holder.previewWrapper,
						clickListener,
						createLongClickListener(adapter, position, view), false);
				holder.videoOverlay.setOnClickListener(openFileClickListener(info, chatEntry.getEntry().getHistoryId().getEntryType()));
				holder.videoOverlay.setOnLongClickListener(createLongClickListener(adapter, position, view));
			} else if (FileStore.fullpath(info.getFilePath()).endsWith(".gif") ||
					(info.getFileType() != null && info.getFileType().getMinortype().equalsIgnoreCase("gif"))) {
				bindImagePreview(holder, info, createLongClickListener(adapter, position, view),
						(adapter.isInDeleteMode() ? null : openFileClickListener(info, chatEntry.getEntry().getHistoryId().getEntryType())));
			} else
				adapter.imageFetcher.loadLocalImage(FileStore.fullpath(info.getFilePath()), holder.previewImage, holder.previewWrapper,
						clickListener, createLongClickListener(adapter, position, view), false);
			holder.previewImage.setContentDescription(info.getFileName());
			setPreviewContentDescription(holder, info);
			holder.previewImage.setContentDescription(info.getFileName());
			setPreviewContentDescription(holder, info);
		}
		// AUDIO MESSAGE
		else if (MediaTypeUtils.isAudioMediaType(info.getFilePath().getPath(), info.getFileType())) {
			// The play button is shown only when the transfer state is TRANSFERRED.
			bindAudioFileTransfer(holder, info, position, view, (info.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED));
		}
		// OTHER TYPES OF PREVIEW
		else {
			holder.previewImage.setBackgroundDrawable(null);
			// Other files use the extended preview size and open on tap through
			// AppUtils.openFileTransfer.
			loadPreview(holder, info.getFileName(), info.getThumbnailPath(), info, true);
			holder.previewImage.setOnClickListener(openFileClickListener(info, chatEntry.getEntry().getHistoryId().getEntryType()));
			holder.previewImage.setOnLongClickListener(createLongClickListener(adapter, position, view));
			holder.previewImage.setContentDescription(info.getFileName());
			setPreviewContentDescription(holder, info);
		}
		view.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				adapter.showBackgroundSelectionDialog();
				return true;
			}
		});
		// Treated as XMS when the tech is XMS or the entry URI scheme maps to SCHEMA_SMS. This
		// flag feeds every status update below.
		boolean isXms = info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS || URI.Schema.fromString(chatEntry.getEntry().getURI().getScheme()) == URI.Schema.SCHEMA_SMS;
		updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, null, holder.statusText,
			5, isXms, chatEntry.getEntry(), position, view);
		switch (info.getState()) {
			case FT_STATE_IDLE:
			case FT_STATE_PENDING_ACCEPT:
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.progressWrapper3.setVisibility(View.VISIBLE);
				// A progress bar is shown only when the transfer has more than one step; otherwise
				// it stays INVISIBLE while the cancel button shows.
				if (info.getProgressTotalSteps() > 1) {
					holder.buttonsWrapper.setVisibility(View.VISIBLE);
					holder.progressBar.setVisibility(View.VISIBLE);
					// The stored progress from the preview is used unless it is 0, which is
					// treated as not yet known. In that case it is computed from transferred size,
					// file size and finished and total steps.
					int progress = this.chatEntry.getFtProgress();
					if (progress == 0)
						progress = FileTransferUtils2.calculateFtProgress(info.getTransferredSize(),
								info.getFileSize(), info.getProgressFinishedSteps(), info.getProgressTotalSteps());
					holder.progressBar.setProgress(progress);
				} else
					holder.progressBar.setVisibility(View.INVISIBLE);
				holder.cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The progress row is hidden at once, before the terminate call returns.
						holder.progressWrapper3.setVisibility(View.GONE);
						Logger.debug("MessageEntryFileTransfer", "terminateFileTransfer id=" + info.getId());
						COMLibApp.comLibInstance().apis().fileTransfer().terminateFileTransfer(info.getId());
					}
				});
				break;
			case FT_STATE_PRE_PROCESSING:
			case FT_STATE_TRANSFER_QUEUE:
			case FT_STATE_CONNECTING:
			case FT_STATE_TRANSFERRING:
			case FT_STATE_SENDING:
				holder.buttonsWrapper.setVisibility(View.VISIBLE);
				holder.cancelButton.setVisibility(View.VISIBLE);
				holder.progressWrapper3.setVisibility(View.VISIBLE);
				holder.progressBar.setVisibility(View.VISIBLE);
				int progress = this.chatEntry.getFtProgress();
				if (progress == 0)
					progress = FileTransferUtils2.calculateFtProgress(info.getTransferredSize(),
							info.getFileSize(), info.getProgressFinishedSteps(), info.getProgressTotalSteps());
				holder.progressBar.setProgress(progress);
				holder.cancelButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						holder.progressWrapper3.setVisibility(View.GONE);
						Logger.debug("MessageEntryFileTransfer", "terminateFileTransfer id=" + info.getId());
						COMLibApp.comLibInstance().apis().fileTransfer().terminateFileTransfer(info.getId());
					}
				});
				break;
			case FT_STATE_TRANSFERRED:
			case FT_STATE_POST_PROCESSING:
				// Java matches the DELIVERED and DISPLAYED labels first even though default is
				// written first; any other disposition uses the default body.
				switch (info.getDispositionState()) {
					default:
						holder.cancelButton.setVisibility(View.GONE);
						holder.progressWrapper3.setVisibility(View.GONE);
						// Post-call transfers (entry type 131072) use status code 1. Other entries
						// use code 0 together with the timeout state from getTimeoutState.
						if (chatEntry.getEntry().getHistoryId().getEntryType() == 131072)
							updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, null, holder.statusText,
								1, isXms, chatEntry.getEntry(), position, view);
						else
							updateStatusIconWithState(activity, holder.statusIcon3, holder.failedStatusIcon, null, holder.statusText,
								0, getTimeoutState(info), isXms, chatEntry.getEntry(), position, view);
						// MMS bubbles leave the video overlay as bindMmsParts set it.
						if (!isMms) {
							if (MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType()))
								holder.videoOverlay.setVisibility(View.VISIBLE);
							else
								holder.videoOverlay.setVisibility(View.GONE);
						}
						break;
					case DISPOSITION_STATE_DELIVERED:
						holder.cancelButton.setVisibility(View.GONE);
						holder.progressWrapper3.setVisibility(View.GONE);
						updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, null, holder.statusText,
							1, isXms, chatEntry.getEntry(), position, view);
						if (!isMms) {
							if (MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType()))
								holder.videoOverlay.setVisibility(View.VISIBLE);
							else
								holder.videoOverlay.setVisibility(View.GONE);
						}
						break;
					case DISPOSITION_STATE_DISPLAYED:
						holder.cancelButton.setVisibility(View.GONE);
						holder.progressWrapper3.setVisibility(View.GONE);
						updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, null, holder.statusText,
							2, isXms, chatEntry.getEntry(), position, view);
						if (!isMms) {
							if (MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType()))
								holder.videoOverlay.setVisibility(View.VISIBLE);
							else
								holder.videoOverlay.setVisibility(View.GONE);
						}
						break;
				}
				break;
			case FT_STATE_PENDING_RESUME:
			case FT_STATE_FAILED:
			case FT_STATE_CANCELLED_LOCALLY:
			case FT_STATE_CANCELLED_REMOTELY:
			case FT_STATE_EXPIRED:
				holder.cancelButton.setVisibility(View.GONE);
				holder.progressWrapper3.setVisibility(View.GONE);
				if (MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType()))
					holder.videoOverlay.setVisibility(View.VISIBLE);
				else
					holder.videoOverlay.setVisibility(View.GONE);
				if (MediaTypeUtils.isAudioMediaType(info.getFilePath().getPath(), info.getFileType())) {
					// Failed audio transfers still get a play button, unlike the running states.
					bindAudioFileTransfer(holder, info, position, view, true);
				}
				updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, null, holder.statusText,
					3, isXms, chatEntry.getEntry(), position, view);
				break;
			default:
				holder.cancelButton.setVisibility(View.GONE);
				holder.progressWrapper3.setVisibility(View.GONE);
				break;
		}
		// Update status icons for XMS transfers
		if (info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
			switch (info.getState()) {
				case FT_STATE_FAILED:
					updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, holder.sendingAnimation, holder.statusText,
						3, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatEntry.getEntry(), position, view);
					break;
				case FT_STATE_TRANSFERRED:
				case FT_STATE_POST_PROCESSING:
					switch (info.getDispositionState()) {
						default:
							updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, holder.sendingAnimation, holder.statusText,
								0, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatEntry.getEntry(), position, view);
							break;
						case DISPOSITION_STATE_DELIVERED:
							updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, holder.sendingAnimation, holder.statusText,
								1, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatEntry.getEntry(), position, view);
							break;
						case DISPOSITION_STATE_DISPLAYED:
							updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, holder.sendingAnimation, holder.statusText,
								2, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatEntry.getEntry(), position, view);
							break;
					}
					break;
				case FT_STATE_CONNECTING:
					updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, holder.sendingAnimation, holder.statusText,
						6, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatEntry.getEntry(), position, view);
					break;
				case FT_STATE_TRANSFERRING:
				case FT_STATE_SENDING:
					updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, holder.sendingAnimation, holder.statusText,
						6, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatEntry.getEntry(), position, view);
					break;
				case FT_STATE_PRE_PROCESSING:
					updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, holder.sendingAnimation, holder.statusText,
						6, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatEntry.getEntry(), position, view);
					break;
				case FT_STATE_PENDING_ACCEPT:
					updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, holder.sendingAnimation, holder.statusText,
						6, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatEntry.getEntry(), position, view);
					break;
				case FT_STATE_IDLE:
					updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, holder.sendingAnimation, holder.statusText,
						6, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatEntry.getEntry(), position, view);
					break;
				default:
					updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, holder.sendingAnimation, holder.statusText,
						5, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, chatEntry.getEntry(), position, view);
					break;
			}
		}
		// Transfers with no tech or XMS tech never keep the buttons, progress row or cancel
		// button, whatever the state switch showed.
		if (info.getTech() == FileTransferInfo.Tech.FT_TECH_NONE || info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS) {
			holder.buttonsWrapper.setVisibility(View.GONE);
			holder.progressWrapper3.setVisibility(View.GONE);
			holder.cancelButton.setVisibility(View.GONE);
		}
		applyDeleteModeState(holder);
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getBubbleMargins();
			}
		});
		view.setSoundEffectsEnabled(false);
		// The container opens the file only for non-MMS, non-audio files with a known full path.
		// Audio relies on its play button, and MMS clicks are set by bindMmsParts.
		if (FileStore.fullpath(info.getFilePath()) != null && !FileStore.fullpath(info.getFilePath()).endsWith(".mms")) {
			// AUDIO PREVIEW NO CLICK
			if (MediaTypeUtils.isAudioMediaType(info.getFilePath().getPath(), info.getFileType())) {
				holder.messageContainer.setOnClickListener(null);
			} else {
				holder.messageContainer.setOnClickListener(openFileClickListener(info, chatEntry.getEntry().getHistoryId().getEntryType()));
			}
		}
		if (MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType()))
			holder.imageOverlay.setVisibility(View.VISIBLE);
		// Set after applyDeleteModeState, so the container keeps a long-click listener even in
		// delete mode.
		holder.messageContainer.setOnLongClickListener(createLongClickListener(adapter, position, view));
		holder.previewWrapper.setOnLongClickListener(createLongClickListener(adapter, position, view));
		holder.playButton.setOnLongClickListener(createLongClickListener(adapter, position, view));
		setupBubbleTouch(holder, holder.previewWrapper);
		setupBubbleTouch(holder, holder.playButton);
		setupBubbleTouch(holder, holder.mmsWrapper);
		setupBubbleTouch(holder, holder.previewImage);
		setupBubbleTouch(holder, holder.videoOverlay);
		setupBubbleTouch(holder, holder.audioProgress);
		// Recorded last, as in bindFileTransfer, for the next reset and for the audio callbacks.
		holder.fileTransferId = info.getId();
	}

	private void bindAudioFileTransfer(ViewHolder holder, FileTransferInfo info, int position, View view, boolean showPlayButton) {
		// Resolves the full store path and delegates to bindAudioMessage, which MMS audio parts
		// call directly with their own path.
		String path = FileStore.fullpath(info.getFilePath());
		bindAudioMessage(holder, info, path, position, view, showPlayButton);
	}

	private void bindAudioMessage(final ViewHolder holder, final FileTransferInfo info, final String path,
	                              int position, View view, boolean showPlayButton) {
		holder.previewImage.setOnLongClickListener(createLongClickListener(adapter, position, view));
		// Hide the video overlay
		holder.videoOverlay.setVisibility(View.GONE);
		// The background is cleared before the extended preview loads.
		clearBackground(holder.previewImage);
		loadPreview(holder, path, info.getThumbnailPath(), info, true);
		// Even when showPlayButton is false, fileSizeText is made visible again at the end of this
		// method, so only the progress ring stays hidden.
		if (showPlayButton) {
			holder.playButton.setVisibility(View.VISIBLE);
			holder.fileSizeText.setVisibility(View.VISIBLE);
			holder.audioProgress.setVisibility(View.VISIBLE);
		} else {
			holder.fileSizeText.setVisibility(View.GONE);
			holder.audioProgress.setVisibility(View.GONE);
		}
		final AudioPlayer audioManager = AudioPlayerManager.getInstance();
		if (!adapter.isInDeleteMode()) {
			// Posted so that it runs after layout, when messageWrapper has a measured height. The
			// ring then matches the bubble height.
			holder.messageContainer.post(new Runnable() {

				@Override
				public void run() {
					holder.audioProgress.getLayoutParams().height = holder.messageWrapper.getHeight();
					holder.audioProgress.updateHeight(holder.messageWrapper.getHeight());
				}
			});
			holder.playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping toggles: if this transfer is playing, playback stops and the bubble
					// resets to its duration and play icon. Otherwise a new callback bound to this
					// holder is installed and playback starts from the ring's current progress and
					// max, so a position the ring already shows is kept.
					if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
						AudioPlayer audioManager = AudioPlayerManager.getInstance();
						if (audioManager.isPlaying(info.getId())) {
							holder.audioProgress.setTouchEnabled(false);
							audioManager.stopAudio();
							setAudioDuration(holder, info, path);
							setAudioButtonIcon(holder, info.isIncoming(), true);
						} else {
							holder.audioProgress.setTouchEnabled(true);
							audioManager.setCallback(createAudioListener(holder, info, path));
							audioManager.playAudio(path, info.getId(), (int) holder.audioProgress.getProgress(), (int) holder.audioProgress.getMax());
							holder.audioProgress.setRoundProgressCallback(createProgressCallback(path, holder));
						}
					} else
						PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE);
				}
			});
			// On rebind during playback, the ring and text are restored from the player. The
			// callbacks are installed again because the old ones captured whichever holder was
			// bound before.
			if (audioManager.isPlaying(info.getId())) {
				holder.audioProgress.setTouchEnabled(true);
				holder.fileSizeText.setText(PlayBackTimeFormatter.getPlayBackTime(audioManager.getAudioCurrentPosition()));
				holder.audioProgress.setMax(audioManager.getAudioDuration());
				holder.audioProgress.setProgress(audioManager.getAudioCurrentPosition());
				setAudioButtonIcon(holder, info.isIncoming(), false);
				audioManager.setCallback(createAudioListener(holder, info, path));
				holder.audioProgress.setRoundProgressCallback(createProgressCallback(path, holder));
			} else {
				holder.audioProgress.setTouchEnabled(false);
				setAudioDuration(holder, info, path);
				setAudioButtonIcon(holder, info.isIncoming(), true);
			}
		} // DELETE MODE
		else {
			// In delete mode the button does nothing, and this transfer's playback is stopped if
			// it was running.
			holder.playButton.setOnClickListener(null);
			holder.audioProgress.setTouchEnabled(false);
			setAudioDuration(holder, info, path);
			setAudioButtonIcon(holder, info.isIncoming(), true);
			if (audioManager.isPlaying(info.getId()))
				audioManager.stopAudio();
		}
		holder.fileInfoWrapper.setVisibility(View.VISIBLE);
		holder.extensionText.setVisibility(View.VISIBLE);
		holder.fileSizeText.setVisibility(View.VISIBLE);
		// The extension label becomes the audio bubble text, replacing the file extension set
		// earlier.
		holder.extensionText.setText(activity.getString(R.string.chat_audio_bubble_text));
		holder.audioProgress.setLongClickListener(createLongClickListener(adapter, position, view));
		// Status bar background
		if (holder.statusBar != null && !holder.isIncoming)
			holder.statusBar.setBackgroundResource(R.drawable.vf_chat_bubble_right_ft_status);
	}

	private void setAudioDuration(final ViewHolder holder, final FileTransferInfo info, String path) {
		// The duration comes from AppUtils.getMediaDuration. It is formatted and applied
		// immediately, then again through post so the write also lands after runnables already
		// queued on the view.
		final String duration = PlayBackTimeFormatter.getPlayBackTime(AppUtils.getMediaDuration(info, path, activity));
		holder.audioProgress.post(new Runnable() {

			@Override
			public void run() {
				holder.fileSizeText.setText(duration);
				holder.audioProgress.setProgress(0.0);
			}
		});
		holder.fileSizeText.setText(duration);
		holder.audioProgress.setProgress(0.0);
	}

	private void setAudioButtonIcon(ViewHolder holder, boolean isIncoming, boolean showPlay) {
		// Incoming bubbles use white play and stop icons. showPlay picks the play icon when true
		// and the stop icon when false.
		if (isIncoming)
			if (showPlay)
				holder.playButton.setImageResource(R.drawable.vf_ic_chat_audio_play_white);
			else
				holder.playButton.setImageResource(R.drawable.vf_ic_chat_audio_stop_white);
		else if (showPlay)
			holder.playButton.setImageResource(R.drawable.vf_ic_chat_audio_play);
		else
			holder.playButton.setImageResource(R.drawable.vf_ic_chat_audio_stop);
	}

	private IRoundProgressCallback createProgressCallback(final String path, final ViewHolder holder) {
		// Reads holder.fileTransferId when a seek happens, not when the callback is built, so it
		// follows whatever transfer the holder shows at that moment.
		return new IRoundProgressCallback() {

			@Override
			public void onSeek(double value, boolean stop) {
				AudioPlayer audioManager = AudioPlayerManager.getInstance();
				// If nothing is playing for this id, a seek starts playback at the ring's
				// position. While playing, only seeks without the stop flag move the player.
				if (!audioManager.isPlaying(holder.fileTransferId))
					audioManager.playAudio(path, holder.fileTransferId, (int) holder.audioProgress.getProgress(), (int) holder.audioProgress.getMax());
				else if (!stop)
					audioManager.seekTo((int) holder.audioProgress.getProgress());
			}
		};
	}

	private AudioPlayerCallback createAudioListener(final ViewHolder holder, final FileTransferInfo info, final String path) {
		// Player events may arrive off the UI thread, so each handler hops with runOnUiThread.
		// Each one checks the holder's current transfer id, so a holder recycled to another
		// transfer ignores them.
		return new AudioPlayerCallback() {

			@Override
			public void onAudioPrepared(int fileTransferId, final int duration) {
				if (fileTransferId == holder.fileTransferId && activity != null)
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Once prepared, the icon switches to stop and the ring's max becomes
							// the track duration.
							setAudioButtonIcon(holder, holder.isIncoming, false);
							holder.audioProgress.setMax(duration);
						}
					});
			}

			@Override
			public void onAudioCompletion() {
				// Completion carries no id. Only a holder that still shows this transfer is reset
				// to its stopped look: touch off, duration text and the play icon.
				if (info.getId() == holder.fileTransferId && activity != null)
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							holder.audioProgress.setTouchEnabled(false);
							setAudioDuration(holder, info, path);
							setAudioButtonIcon(holder, holder.isIncoming, true);
						}
					});
			}

			@Override
			public void onAudioProgress(final int fileTransferId, final int progress) {
				if (fileTransferId == holder.fileTransferId && activity != null)
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The time text is set only when the formatted value changes. The ring
							// is made visible because a rebind may have hidden it.
							holder.audioProgress.setVisibility(View.VISIBLE);
							String text = holder.fileSizeText.getText().toString();
							String newText = PlayBackTimeFormatter.getPlayBackTime(progress);
							if (!text.equals(newText))
								holder.fileSizeText.setText(newText);
							holder.audioProgress.setProgress(progress);
						}
					});
			}
		};
	}

	private void applyDeleteModeState(ViewHolder holder) {
		// Delete mode hides accept, the image size label and the buttons row, and strips the
		// container's listeners. The base defaults from applyBubbleDefaults apply in both modes.
		if (adapter.isInDeleteMode()) {
			if (holder.acceptButton != null)
				holder.acceptButton.setVisibility(View.GONE);
			if (holder.fileSizeImageText != null)
				holder.fileSizeImageText.setVisibility(View.GONE);
			if (holder.buttonsWrapper != null)
				holder.buttonsWrapper.setVisibility(View.GONE);
			holder.messageContainer.setOnClickListener(null);
			holder.messageContainer.setOnLongClickListener(null);
		}
		// Apply bubble default behaviour
		super.applyBubbleDefaults(holder, holder.messageWrapper);
	}

	private void loadPreview(final ViewHolder holder, String filePath, FileStorePath thumbnailPath, final FileTransferInfo info, boolean isExtended) {
		// Calc Images sizes
		Bitmap thumb = null;
		// Preview size kind 4 is the default. Images and videos switch to kind 1. With a thumbnail
		// on disk, a non-video uses kind 1 for portrait and kind 0 otherwise: a 200 by 300
		// thumbnail gives 1, and 300 by 200 gives 0.
		int[] sizes = AppUtils.getFileTransferPreviewSize(activity, 4, isExtended);
		if (MediaTypeUtils.isImageMediaType(filePath, info.getFileType())) {
			sizes = AppUtils.getFileTransferPreviewSize(activity, 1, isExtended);
		} else if (MediaTypeUtils.isVideoMediaType(filePath, info.getFileType()))
			sizes = AppUtils.getFileTransferPreviewSize(activity, 1, isExtended);
		if (FileStore.exists(thumbnailPath)) {
			// Decoded even when the file type has no preview; in that case the bitmap is only used
			// to pick the size.
			thumb = ImageResizer.decodeFile(FileStore.fullpath(thumbnailPath));
			if (!MediaTypeUtils.isVideoMediaType(filePath, info.getFileType())) {
				// If the picture is in portrait
				if (thumb != null && thumb.getHeight() > thumb.getWidth()) {
					sizes = AppUtils.getFileTransferPreviewSize(activity, 1, isExtended);
				} else {
					sizes = AppUtils.getFileTransferPreviewSize(activity, 0, isExtended);
				}
			}
		}
		holder.previewWrapper.setVisibility(View.VISIBLE);
		// With a decoded thumbnail, an image or video gets the computed size (sizes[0] width,
		// sizes[1] height) on the image, wrapper and container, and shows the bitmap.
		if ((MediaTypeUtils.isVideoMediaType(filePath, info.getFileType())
				|| MediaTypeUtils.isImageMediaType(filePath, info.getFileType())) && FileStore.exists(thumbnailPath)
				&& thumb != null && holder.previewImage.getLayoutParams() != null && holder.previewWrapper.getLayoutParams() != null) {
			holder.previewImage.getLayoutParams().width = sizes[0];
			holder.previewImage.getLayoutParams().height = sizes[1];
			holder.previewWrapper.getLayoutParams().width = sizes[0];
			holder.previewWrapper.getLayoutParams().height = sizes[1];
			holder.messageContainer.getLayoutParams().width = sizes[0];
			holder.messageContainer.getLayoutParams().height = sizes[1];
			holder.previewImage.setImageBitmap(thumb);
			holder.previewImage.setVisibility(View.VISIBLE);
		} else if (MediaTypeUtils.isVideoMediaType(filePath, info.getFileType())
				|| MediaTypeUtils.isImageMediaType(filePath, info.getFileType())) {
			// Without a thumbnail, an image or video gets the same size and a looping theme
			// animation instead. The .mms suffix chooses the SMS animation attribute, and CENTER
			// scaling keeps it unstretched.
			holder.previewImage.getLayoutParams().width = sizes[0];
			holder.previewImage.getLayoutParams().height = sizes[1];
			holder.previewWrapper.getLayoutParams().width = sizes[0];
			holder.previewWrapper.getLayoutParams().height = sizes[1];
			holder.messageContainer.getLayoutParams().width = sizes[0];
			holder.messageContainer.getLayoutParams().height = sizes[1];
			int attributeId;
			if (filePath.endsWith(".mms")) {
				attributeId = AppContextHolder.getAttributeId(R.attr.imageAnimationSendingSms);
			} else {
				attributeId = AppContextHolder.getAttributeId(R.attr.imageAnimationSendingChat);
			}

			AnimationDrawable animationDrawable = (AnimationDrawable) ContextCompat.getDrawable(activity, attributeId);
			holder.previewImage.setImageDrawable(animationDrawable);
			if (animationDrawable != null)
				animationDrawable.start();
			holder.previewImage.setScaleType(ImageView.ScaleType.CENTER);
			holder.previewImage.setVisibility(View.VISIBLE);
		} else
			holder.previewImage.setVisibility(View.GONE);
	}

	private void getBubbleMargins() {
		// Forwards a tap on the empty part of the bubble to adapter.emptySpaceClicked.
		adapter.emptySpaceClicked();
	}

	private void bindMms(ViewHolder holder, FileTransferInfo info, int position, LayoutInflater inflater, View view) {
		int extensionVisibility;
		// Same rule as previewVisibility elsewhere: the image and video info overlay waits for the
		// adapter's initial load.
		if (adapter.initialLoadDone)
			extensionVisibility = View.VISIBLE;
		else
			extensionVisibility = View.GONE;
		MmsMessage mmsMessage = adapter.getMmsCache(info.getId());
		boolean result = false;
		// If we don't have a pdu from the network handle the MMS as -> FT_STATE_EXPIRED
		if (mmsMessage != null
				&& mmsMessage.getPdu() != null) {
			GenericPdu genericPdu = mmsMessage.getPdu();
			hideMmsViews(holder);
			switch (info.getState()) {
				case FT_STATE_CONNECTING:
				case FT_STATE_TRANSFERRING:
				case FT_STATE_SENDING:
					// Running states first try the light view, which shows progress only. It
					// returns false for a PDU that is not type 130 or when the 30-second window
					// has passed, and the full notification with an accept button is shown
					// instead.
					result = bindMmsNotificationLight(holder, genericPdu, info, extensionVisibility);
					if (!result)
						bindMmsNotification(holder, genericPdu, info, extensionVisibility, position, view);
					break;
				case FT_STATE_FAILED:
				case FT_STATE_PENDING_ACCEPT:
				case FT_STATE_PRE_PROCESSING:
				case FT_STATE_IDLE:
					// These states show the parts when the PDU is the fetched type 132, and fall
					// back to the notification with an accept button otherwise.
					result = bindMmsRetrieved(holder, genericPdu, info, position, inflater, view);
					if (!result)
						bindMmsNotification(holder, genericPdu, info, extensionVisibility, position, view);
					break;
				case FT_STATE_TRANSFERRED:
				case FT_STATE_POST_PROCESSING:
					result = bindMmsRetrieved(holder, genericPdu, info, position, inflater, view);
					if (!result)
						bindMmsNotification(holder, genericPdu, info, extensionVisibility, position, view);
					break;
				case FT_STATE_EXPIRED:
					bindExpiredFileTransfer(holder, info, position, view);
					break;
				// Other states keep only what hideMmsViews left.
				default:
					break;
			}
		} else if (info.getState() == FileTransferInfo.State.FT_STATE_EXPIRED) {
			bindExpiredFileTransfer(holder, info, position, view);
		} else {
			bindMmsNotification(holder, null, info, extensionVisibility, position, view);
		}
	}

	private void hideMmsViews(ViewHolder holder) {
		holder.previewWrapper.setVisibility(View.GONE);
		// buttonsWrapper is null-checked here, although other methods use it directly.
		if (holder.buttonsWrapper != null)
			holder.buttonsWrapper.setVisibility(View.GONE);
		holder.mmsBody.setVisibility(View.GONE);
		holder.mmsSubject.setVisibility(View.GONE);
	}

	private void bindExpiredFileTransfer(ViewHolder holder, FileTransferInfo info, int position, View view) {
		holder.buttonsWrapper.setVisibility(View.GONE);
		holder.statusIcon3.setVisibility(View.VISIBLE);
		holder.fileInfoWrapper.setVisibility(View.VISIBLE);
		loadPreview(holder, info.getFileName(), info.getThumbnailPath(), info, false);
		holder.previewImage.setOnLongClickListener(createLongClickListener(adapter, position, view));
		// update status icons
		updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, null, holder.statusText, 3,
				info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, null, position, view);
	}

	private boolean bindMmsNotification(ViewHolder holder, GenericPdu genericPdu, final FileTransferInfo info, int extensionVisibility, final int position, final View view) {
		boolean result = false;
		// Accepts a missing PDU or one of type 130, which is cast to NotificationInd. A null PDU
		// shows no subject or size but still gets the accept button.
		if (genericPdu == null || genericPdu.getMessageType() == 130) {
			NotificationInd notiInd = (NotificationInd) genericPdu;
			if (notiInd != null && notiInd.getSubject() != null) {
				holder.mmsSubject.setText(notiInd.getSubject().getString());
				holder.mmsSubject.setVisibility(View.VISIBLE);
			} else {
				holder.mmsSubject.setVisibility(View.GONE);
			}
			if (MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType()) || MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
				holder.fileInfoWrapper.setVisibility(extensionVisibility);
				holder.fileSizeImageText.setVisibility(View.VISIBLE);
			} else {
				holder.fileInfoWrapper.setVisibility(View.VISIBLE);
			}
			if (notiInd != null) {
				// The size comes from the notification, not from the transfer info. It goes to the
				// status text, and both size labels are hidden.
				holder.statusText.setText(AppUtils.getFileSizeLabel(notiInd.getMessageSize()));
				holder.statusText.setVisibility(View.VISIBLE);
				holder.fileSizeImageText.setVisibility(View.GONE);
				holder.fileSizeText.setText(AppUtils.getFileSizeLabel(notiInd.getMessageSize()));
				holder.fileSizeText.setVisibility(View.GONE);
			}
			holder.buttonsWrapper.setVisibility(View.VISIBLE);
			holder.rejectButton.setVisibility(View.GONE);
			holder.acceptButton.setVisibility(View.VISIBLE);
			holder.acceptButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Accepting needs the system settings permission first, then storage. A
					// successful accept stamps the current time with force, restarting the
					// 30-second window the light view checks.
					if (PermissionHelper.canModifySystemSettings(activity)) {
						if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
							putMmsTimestamp(info.getId(), System.currentTimeMillis(), true);
							COMLibApp.comLibInstance().apis().fileTransfer().acceptFileTransfer(info.getId(), null);
						} else {
							Pair<Integer, FileStorePath> pending = new Pair<>(info.getId(), info.getFilePath());
							FileTransferManager.getInstance().setPendingFileTransfer(pending);
							PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE);
						}
					} else {
						PermissionHelper.requestModifySystemSettingsPermission(activity);
					}
				}
			});
			loadPreview(holder, info.getFileName(), info.getThumbnailPath(), info, false);
			holder.previewImage.setOnLongClickListener(createLongClickListener(adapter, position, view));
			result = true;
		} else {
			// Only reached for a non-null PDU of another type. It logs and returns false, leaving
			// views unchanged.
			Logger.debug("MessageEntryFileTransfer", "Ignoring message type " + genericPdu.getMessageType() + " on state:" + info.getState()
					+ " id:" + info.getId() + " networkId:" + info.getNetworkId());
		}
		return result;
	}

	private boolean bindMmsNotificationLight(ViewHolder holder, GenericPdu genericPdu, FileTransferInfo info, int visibility) {
		boolean result = false;
		// Called only from bindMms after the PDU null check. The history timestamp is stored once
		// per id because force is false, so later binds do not move it.
		if (genericPdu.getMessageType() == 130) {
			// Save notification reception time
			putMmsTimestamp(info.getId(), info.getHistoryTimestamp().getTime(), false);

			// Not timed out yet: still processing
			if (!isMmsExpired(info.getId())) {
				NotificationInd notiInd = (NotificationInd) genericPdu;
				if (MediaTypeUtils.isImageMediaType(info.getFileName(), info.getFileType()) || MediaTypeUtils.isVideoMediaType(info.getFilePath().getPath(), info.getFileType())) {
					holder.fileInfoWrapper.setVisibility(visibility);
				} else {
					holder.fileInfoWrapper.setVisibility(View.VISIBLE);
				}
				holder.buttonsWrapper.setVisibility(View.GONE);
				if (notiInd != null) {
					holder.statusText.setText(AppUtils.getFileSizeLabel(notiInd.getMessageSize()));
				}
				loadPreview(holder, info.getFileName(), info.getThumbnailPath(), info, false);
				result = true;
			}
		} else {
			Logger.debug("MessageEntryFileTransfer", "Ignoring message type " + genericPdu.getMessageType() + " on state:" + info.getState());
		}
		return result;
	}

	private boolean isMmsExpired(int transferId) {
		Long entry = expiryTimes.get(String.valueOf(transferId));
		// No stamp means not expired. The age must exceed 30,000 ms, so exactly 30 seconds still
		// counts as fresh.
		return entry != null && (System.currentTimeMillis() - entry) > 30000L;
	}

	private void putMmsTimestamp(int transferId, long time, boolean force) {
		// With force false an existing stamp is kept; force true overwrites it.
		if (force || expiryTimes.get(String.valueOf(transferId)) == null) {
			expiryTimes.put(String.valueOf(transferId), time);
		}
	}

	private boolean bindMmsRetrieved(ViewHolder holder, GenericPdu genericPdu, FileTransferInfo info, final int position, LayoutInflater inflater, final View view) {
		// Hide the file info
		holder.fileInfoWrapper.setVisibility(View.GONE);
		// Hide the buttons
		holder.buttonsWrapper.setVisibility(View.GONE);
		// Hide the progress bar
		holder.progressWrapper3.setVisibility(View.GONE);
		boolean result;
		if (genericPdu.getMessageType() == 132) {
			// Remove the earlier received date if the MMS is retrieved
			removeMmsTimestamp(info.getId());
			// Mms has been fetched
			bindMmsParts(holder, info, position, inflater, view);
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	private void removeMmsTimestamp(int transferId) {
		// Called once the message is fetched, so its timeout stamp no longer applies.
		expiryTimes.remove(String.valueOf(transferId));
	}

	private void bindMmsParts(ViewHolder holder, FileTransferInfo info, int position, LayoutInflater inflater, View view) {
		// Clear all views
		holder.mmsBody.removeAllViews();
		holder.mmsBody.setVisibility(View.VISIBLE);
		holder.previewWrapper.setVisibility(View.VISIBLE);
		holder.fileInfoWrapper.setVisibility(View.GONE);
		// Make sure the click listener for the preview is null before binding the parts
		holder.previewWrapper.setOnClickListener(null);
		holder.messageContainer.setOnClickListener(null);
		// Check if the message is fetched
		MmsMessage mmsMessage = adapter.getMmsCache(info.getId());
		if (mmsMessage != null && mmsMessage.getPdu() != null) {
			final MmsPartParser mmsPartParser = mmsMessage.getMmsPartParser();
			// Check if the data was parsed or not
			if (mmsPartParser != null && mmsPartParser.getStatus() != 1) {
				// Apply subject
				String subject = mmsPartParser.getSubject();
				if (subject == null || subject.trim().length() == 0) {
					holder.mmsSubject.setVisibility(View.GONE);
				} else {
					holder.mmsSubject.setText(subject);
					holder.mmsSubject.setVisibility(View.VISIBLE);
				}
				Object mmsPart = mmsPartParser.getMmsPreviewPart();
				// A multi-slide message with a preview part shows a single preview plus optional
				// text. Otherwise every part in the list is laid out in order.
				if (mmsPartParser.isMultiSlide() && mmsPart != null) {
					GifView view_image = holder.previewImage;
					final ImageView video_overlay = holder.videoOverlay;
					//
					// Preview part
					//
					// Media part (jpeg or mp4)
					if (mmsPart instanceof MediaPart) {
						final MediaPart mediaPart = (MediaPart) mmsPart;
						// In delete mode the media loaders get no click listener, but long press
						// still works.
						if (adapter.isInDeleteMode()) {
							if (mediaPart.isImage()) {
								adapter.imageFetcher.loadMMSImage(mediaPart.getFilePath(), mediaPart.getData(),
										view_image, null, null, createLongClickListener(adapter, position, view));
							} else {
								video_overlay.setVisibility(View.VISIBLE);
								adapter.imageFetcher.loadLocalVideo(mediaPart.getFilePath(), view_image, null, null, createLongClickListener(adapter, position, view));
							}
						} else {
							View.OnClickListener clickListener;
// If the media isn't locked create the open file listener, otherwise create the open the SMIL player listener only
							if (mediaPart.isImage()) {
								clickListener = mmsPartParser.shouldShowMediaPart() ?
										createFileOpenListener(mediaPart.getFilePath(), true) : createMmsOpenListener(info.getNetworkId());
								adapter.imageFetcher.loadMMSImage(mediaPart.getFilePath(), mediaPart.getData(),
										view_image, null, clickListener, createLongClickListener(adapter, position, view));
							} // AUDIO PREVIEW
							else if (MediaTypeUtils.isAudioMediaType(mediaPart.getFilePath())) {
								// An audio media part shows as a file row with the open arrow;
								// tapping opens the file with the player.
								holder.extensionText.setText(activity.getString(R.string.chat_audio_bubble_text));
								holder.messageContainer.setOnClickListener(createFileOpenListener(mediaPart.getFilePath(), true));
								holder.previewWrapper.setOnClickListener(createFileOpenListener(mediaPart.getFilePath(), true));
								holder.fileInfoWrapper.setVisibility(View.VISIBLE);
								holder.previewWrapper.setVisibility(View.VISIBLE);
								if (holder.arrowOpen != null)
									holder.arrowOpen.setVisibility(View.VISIBLE);
							} else {
								video_overlay.setVisibility(View.VISIBLE);
								clickListener = mmsPartParser.shouldShowMediaPart() ?
										createFileOpenListener(mediaPart.getFilePath(), true) : createMmsOpenListener(info.getNetworkId());
								adapter.imageFetcher.loadLocalVideo(mediaPart.getFilePath(), view_image, null, clickListener,
										createLongClickListener(adapter, position, view));
								video_overlay.setOnClickListener(clickListener);
							}
						}
						if (mediaPart.isImage())
							holder.imageOverlay.setVisibility(View.VISIBLE);
						video_overlay.setOnLongClickListener(createLongClickListener(adapter, position, view));
						// Each media part's file is passed to StorageManager.scanFile.
						StorageManager.getInstance().scanFile(mediaPart.getFilePath());
					} // vCard preview part
					else if (mmsPart instanceof VCardPart) {
						final VCardPart vCardPart = (VCardPart) mmsPart;
						// vCard previews open the card file, or the whole MMS when parts are not
						// to be shown. The image is sized to the vCard dimensions.
						View.OnClickListener vCardClickListener = mmsPartParser.shouldShowMediaPart() ?
								createFileClickListener(vCardPart.getFilePath()) : createMmsOpenListener(info.getNetworkId());
						adapter.imageFetcher.loadVCardAvatarImage(vCardPart.getFilePath(), view_image, null, vCardClickListener, null);
						view_image.setOnLongClickListener(createLongClickListener(adapter, position, view));
						holder.messageContainer.setOnClickListener(vCardClickListener);
						holder.previewWrapper.setOnClickListener(vCardClickListener);
						view_image.getLayoutParams().width = (int) activity.getResources().getDimension(R.dimen.chat_vcard_width);
						view_image.getLayoutParams().height = (int) activity.getResources().getDimension(R.dimen.chat_vcard_height);
					} // Audio preview part
					else if (mmsPart instanceof AudioPart) {
						final AudioPart audioPart = (AudioPart) mmsPart;
						holder.messageContainer.setOnLongClickListener(createLongClickListener(adapter, position, view));
						// AudioPart.isAudio chooses between opening the file and opening the whole
						// MMS.
						if (audioPart.isAudio()) {
							holder.extensionText.setText(activity.getString(R.string.chat_audio_bubble_text));
							holder.messageContainer.setOnClickListener(createFileOpenListener(audioPart.getFilePath(), true));
							holder.previewWrapper.setOnClickListener(createFileOpenListener(audioPart.getFilePath(), true));
						} else {
							holder.messageContainer.setOnClickListener(createMmsOpenListener(info.getNetworkId()));
							holder.previewWrapper.setOnClickListener(createMmsOpenListener(info.getNetworkId()));
						}
						holder.fileInfoWrapper.setVisibility(View.VISIBLE);
						holder.previewWrapper.setVisibility(View.VISIBLE);
						if (holder.arrowOpen != null)
							holder.arrowOpen.setVisibility(View.VISIBLE);
					}
					//
					// Text part
					//
					TextPart textPart = mmsPartParser.getMmsPreviewText();
					if (textPart != null && mmsPartParser.shouldShowMediaPart()) {
						TextView currentTextPreview;
						// The text goes to the secondary preview when the preview part is audio,
						// otherwise to the main text preview. Emoticons are replaced, and links
						// are added outside delete mode.
						if (mmsPart instanceof AudioPart) {
							currentTextPreview = holder.textPreviewSecondary;
						} else {
							currentTextPreview = holder.textPreview;
						}
						currentTextPreview.setVisibility(View.VISIBLE);
						String text = textPart.getText();
						currentTextPreview.setText(EmoticonsManager.getInstance().replaceEmoticonsWithImages(activity, text, R.dimen.emoticon_chat_balloon, false));
						if (!adapter.isInDeleteMode()) {
							AppUtils.addLinks(currentTextPreview);
						}

						// Text longer than 30 characters lets the bubble width wrap its content. A
						// 45-character text widens the bubble; a 20-character one keeps its media
						// width. Height wraps in both cases.
						if (text.length() > 30) {
							holder.messageContainer.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
							holder.messageWrapper.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
						}
						hasTextPreview = true;
						holder.messageContainer.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
						holder.messageWrapper.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
						setBackgroundResource(holder.messageContainer, holder.messageWrapper, holder.isIncoming, false, null);
						// The margin goes on the side away from the sender: right for incoming,
						// left for outgoing.
						if (holder.isIncoming) {
							AppUtils.setRightMargin(holder.messageContainer, adapter.marginBalloon);
						} else {
							AppUtils.setLeftMargin(holder.messageContainer, adapter.marginBalloon);
						}
					}
					if (adapter.isInDeleteMode()) {
						setupBubbleTouch(holder, video_overlay);
						setupBubbleTouch(holder, holder.previewWrapper);
					} else {
						// When media parts are hidden, taps on the preview and container open the
						// whole MMS, replacing listeners set above.
						if (!mmsPartParser.shouldShowMediaPart()) {
							holder.previewWrapper.setOnClickListener(createMmsOpenListener(info.getNetworkId()));
							holder.messageContainer.setOnClickListener(createMmsOpenListener(info.getNetworkId()));
						}
					}
				} else {
					List<Object> mmsPartList = mmsPartParser.getParts();
					// True only for exactly one part. Text, media, audio and separator parts clear
					// it, but a vCard does not: [vCard] keeps it true, [image] clears it.
					// resetBubbleViews reads it on the next bind.
					singlePart = mmsPartList.size() <= 1 && mmsPartList.size() != 0;
					for (int i = 0; i < mmsPartList.size(); i++) {
						Object part = mmsPartList.get(i);
						// Only text, vCard and separator parts add a child to mmsBody. The margin
						// rules below compare against this count, so media and audio parts get no
						// margin.
						int childCountBefore = holder.mmsBody.getChildCount();
						// Text part
						if (part instanceof TextPart) {
							final TextPart textPart = (TextPart) part;
							// Inflated against mmsBody so it gets LinearLayout params, but not
							// attached until addView.
							TextView textView = (TextView) inflater.inflate(R.layout.chat_mms_text, holder.mmsBody, false);
							textView.setText(EmoticonsManager.getInstance().replaceEmoticonsWithImages(activity, textPart.getText(), R.dimen.emoticon_chat_balloon, false));
							if (!adapter.isInDeleteMode()) {
								AppUtils.addLinks(textView);
							}
							holder.mmsBody.addView(textView);
							singlePart = false;
							// Any text part lets both container and wrapper wrap their content,
							// and the background is applied again for that size.
							holder.messageContainer.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
							holder.messageContainer.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
							holder.messageWrapper.getLayoutParams().width = FrameLayout.LayoutParams.WRAP_CONTENT;
							holder.messageWrapper.getLayoutParams().height = FrameLayout.LayoutParams.WRAP_CONTENT;
							setBackgroundResource(holder.messageContainer, holder.messageWrapper, holder.isIncoming, false, null);
							if (holder.isIncoming) {
								AppUtils.setRightMargin(holder.messageContainer, adapter.marginBalloon);
							} else {
								AppUtils.setLeftMargin(holder.messageContainer, adapter.marginBalloon);
							}
							holder.messageContainer.setOnLongClickListener(createLongClickListener(adapter, position, view));
						} // Video or Image Part
						else if (part instanceof MediaPart) {
							final MediaPart mediaPart = (MediaPart) part;
							if (mediaPart.isImage())
								holder.imageOverlay.setVisibility(View.VISIBLE);
							// Image part
							if (mediaPart.isImage()) {
								// Image parts load into the shared previewImage rather than adding
								// a child, with the container passed to the loader.
								GifView view_image = holder.previewImage;
								if (adapter.isInDeleteMode()) {
									adapter.imageFetcher.loadMMSImage(mediaPart.getFilePath(), mediaPart.getData(), view_image,
											holder.messageContainer, null, createLongClickListener(adapter, position, view));
								} else {
									adapter.imageFetcher.loadMMSImage(mediaPart.getFilePath(), mediaPart.getData(), view_image,
											holder.messageContainer, createFileOpenListener(mediaPart.getFilePath(), true),
											createLongClickListener(adapter, position, view));
								}
								setupBubbleTouch(holder, view_image);
								StorageManager.getInstance().scanFile(mediaPart.getFilePath());
							} // AUDIO PREVIEW
							else if (MediaTypeUtils.isAudioMediaType(mediaPart.getFilePath())) {
								// Hide the MMS subject and body
								holder.mmsSubject.setVisibility(View.GONE);
								// An audio media part turns the whole bubble into an audio bubble
								// with a play button, hiding the MMS wrapper, body and subject.
								holder.mmsWrapper.setVisibility(View.GONE);
								holder.mmsBody.setVisibility(View.GONE);
								// Display the audio bubble
								bindAudioMessage(holder, info, mediaPart.getFilePath(), position, view, true);
								setupBubbleTouch(holder, holder.messageContainer);
							} // Video Part
							else {
								GifView view_image = holder.previewImage;
								// Video parts show the overlay on the shared preview. In delete
								// mode there is no open listener.
								ImageView video_overlay = holder.videoOverlay;
								// Show the video overlay
								video_overlay.setVisibility(View.VISIBLE);
								if (adapter.isInDeleteMode()) {
									adapter.imageFetcher.loadLocalVideo(mediaPart.getFilePath(), view_image, holder.messageContainer,
											null,
											createLongClickListener(adapter, position, view));
									setupBubbleTouch(holder, video_overlay);
								} else {
									adapter.imageFetcher.loadLocalVideo(mediaPart.getFilePath(), view_image, holder.messageContainer,
											createFileOpenListener(mediaPart.getFilePath(), true),
											createLongClickListener(adapter, position, view));
									video_overlay.setOnClickListener(createFileOpenListener(mediaPart.getFilePath(), true));
								}
								video_overlay.setOnLongClickListener(createLongClickListener(adapter, position, view));
								StorageManager.getInstance().scanFile(mediaPart.getFilePath());
							}
							singlePart = false;
						} // Audio part
						else if (part instanceof AudioPart) {
							final AudioPart audioPart = (AudioPart) part;
							// AUDIO PREVIEW
							if (audioPart.isAudio()) {
								// Hide the MMS subject and body
								holder.mmsSubject.setVisibility(View.GONE);
								holder.mmsWrapper.setVisibility(View.GONE);
								holder.mmsBody.setVisibility(View.GONE);
								// Display the audio bubble
								bindAudioMessage(holder, info, audioPart.getFilePath(), position, view, true);
							} else {
								holder.fileInfoWrapper.setVisibility(View.VISIBLE);
								holder.previewWrapper.setVisibility(View.VISIBLE);
								if (holder.arrowOpen != null)
									holder.arrowOpen.setVisibility(View.VISIBLE);
								holder.messageContainer.setOnClickListener(createFileOpenListener(audioPart.getFilePath(), true));
								holder.messageContainer.setOnLongClickListener(createLongClickListener(adapter, position, view));
							}
							setupBubbleTouch(holder, holder.messageContainer);
							singlePart = false;
						} // vCard part
						else if (part instanceof VCardPart) {
							final VCardPart vCardPart = (VCardPart) part;
							// The vCard is read through the adapter's vCard controller, and the
							// layout is chosen by direction. An empty name hides the name view.
							VCard vCard = adapter.getVCardController().getVCard(vCardPart.getFilePath());
							FrameLayout layout;
							if (info.isIncoming())
								layout = (FrameLayout) inflater.inflate(R.layout.chat_mms_vcard_left, holder.mmsBody, false);
							else
								layout = (FrameLayout) inflater.inflate(R.layout.chat_mms_vcard_right, holder.mmsBody, false);
							RoundedImageView avatar = (RoundedImageView) layout.findViewById(R.id.iv_vcard_photo);
							TextView vCardName = (TextView) layout.findViewById(R.id.tv_vcard_contact_name);
							View arrowOpen = layout.findViewById(R.id.iv_vcard_arrow_open);
							avatar.setRoundedEnabled(true);
							adapter.imageFetcher.loadVCardAvatarImage(vCardPart.getFilePath(), avatar, null, null, null);
							avatar.setOnClickListener(createFileClickListener(vCardPart.getFilePath()));
							holder.messageContainer.setOnClickListener(createFileClickListener(vCardPart.getFilePath()));
							if (arrowOpen != null)
								arrowOpen.setVisibility(View.VISIBLE);
							if (TextUtils.isEmpty(VCardUtils.getName(vCard))) {
								vCardName.setVisibility(View.GONE);
							} else {
								vCardName.setText(VCardUtils.getFormattedNameForBubble(holder.isIncoming, vCard));
								vCardName.setVisibility(View.VISIBLE);
							}
							// Add the listeners
							avatar.setOnLongClickListener(createLongClickListener(adapter, position, view));
							holder.messageContainer.setOnLongClickListener(createLongClickListener(adapter, position, view));
							setupBubbleTouch(holder, avatar);
							setupBubbleTouch(holder, holder.messageContainer);
							holder.mmsBody.addView(layout);
						} else if (part instanceof SlideSeparatorPart) {
							LinearLayout layout;
							// A separator adds a direction-specific divider between slides.
							if (info.isIncoming())
								layout = (LinearLayout) inflater.inflate(R.layout.chat_mms_slide_separator_left, holder.mmsBody, false);
							else
								layout = (LinearLayout) inflater.inflate(R.layout.chat_mms_slide_separator_right, holder.mmsBody, false);
							holder.mmsBody.addView(layout);
							singlePart = false;
						}
						// Top margin on the first part when there is no subject
						if (i == 0 && mmsPartList.size() > 1 && (subject == null || subject.trim().length() == 0)
								&& holder.mmsBody.getChildCount() > childCountBefore) {
							//apply margins
							((LinearLayout.LayoutParams) holder.mmsBody.getChildAt(holder.mmsBody.getChildCount() - 1).getLayoutParams()).topMargin = (int) AppUtils.convertDpToPixel(activity, 8.0F);
						}
						// Non-text parts get an 8 dp bottom margin when the next part is also
						// non-text, or when they are the last of two or more parts. For [image,
						// image, text], only index 0 qualifies. For [image, vCard], both qualify.
						// The margin goes on the child this part added; image, video and audio
						// parts add none and get no margin.
						if (part instanceof TextPart == false) {
							// If we have more items and the next item after is neither a text;
							// or if it is the last object from the list and there is an object before it
							if ((mmsPartList.size() > i + 1 && mmsPartList.get(i + 1) instanceof TextPart == false) ||
									(i == mmsPartList.size() - 1 && i != 0)) {
								if (holder.mmsBody.getChildCount() > childCountBefore) {
									//apply margins
									((LinearLayout.LayoutParams) holder.mmsBody.getChildAt(holder.mmsBody.getChildCount() - 1).getLayoutParams()).bottomMargin = (int) AppUtils.convertDpToPixel(activity, 8.0F);
								}
							}
						}
					}
					// If we only have 1 item in the list
					if (singlePart) {
						holder.mmsSubject.setVisibility(View.GONE);
					}
				}
			} else {
				// Shown when parsing failed: the background is applied again and the info row
				// shows status code 3.
				setBackgroundResource(holder.messageContainer, holder.messageWrapper, holder.isIncoming, false, null);
				// Problems occurred parsing the MMS
				holder.fileInfoWrapper.setVisibility(View.VISIBLE);
				holder.messageContainer.setVisibility(View.VISIBLE);
				updateStatusIcon(activity, holder.statusIcon3, holder.failedStatusIcon, null, holder.statusText, 3,
						info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS, null, position, view);
			}
		} else {
			// Without a cached PDU there is nothing to lay out, so only the generic info row and
			// preview wrapper show.
			holder.mmsSubject.setVisibility(View.GONE);
			holder.fileInfoWrapper.setVisibility(View.VISIBLE);
			holder.previewWrapper.setVisibility(View.VISIBLE);
		}
	}

	protected View.OnClickListener openFileClickListener(final FileTransferInfo info, final int entryType) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the transfer through AppUtils.openFileTransfer, passing the entry type so
				// post-call entries can be told apart.
				AppUtils.openFileTransfer(activity, info, entryType);
			}
		};
	}

	/**
	 * MMS File click listener
	 * @param fileStorePath The path to the file
	 * @return Returns the created listener
	 */
	private View.OnClickListener createFileClickListener(final String fileStorePath) {
		// Same as createFileOpenListener with openPlayer false; used for vCard parts.
		return createFileOpenListener(fileStorePath, false);
	}

	private View.OnClickListener createFileOpenListener(final String fileStorePath, final boolean openPlayer) {
		// The name is everything after the last slash: "dir/clip.mp4" gives "clip.mp4". A path
		// with no slash gives lastIndexOf -1, so the whole string is kept.
		final String fileName = fileStorePath.substring(fileStorePath.lastIndexOf("/") + 1, fileStorePath.length());
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Needs storage permission at tap time. The activity is cast to FragmentActivity
				// for AppUtils.openFile.
				if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE))
					AppUtils.openFile((FragmentActivity) activity, fileStorePath, fileName, openPlayer);
				else
					PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE);
			}
		};
	}

	/**
	 * Creates the open mms player to view the entire mms
	 * @return OnClickListener resulted
	 */
	private View.OnClickListener createMmsOpenListener(final String networkId) {
		return new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without storage permission it asks for it. With an empty network id the tap does
				// nothing.
				if (PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
					if (activity != null) {
						// Get the internal id from the network id and then open the SMIL player
						ArrayList<String> list = new ArrayList<>();
						if (!TextUtils.isEmpty(networkId)) {
							list.add(networkId);
							// The network id is resolved to a native id asynchronously, and the
							// value of the first map entry is taken. A null or empty map leaves
							// internalId empty, and the intent is built with it.
							COMLibApp.comLibInstance().apis().sync().getNativeIdsFromNetworkIds(new SyncAPI.GetNativeIdsCallback() {

								@Override
								public void onFinished(Map<String, Long> map) {
									String internalId = "";
									if (map != null && !map.isEmpty()) {
										Map.Entry<String, Long> entry = map.entrySet().iterator().next();
										internalId = String.valueOf(entry.getValue());
									}
									Logger.debug("MessageEntryFileTransfer", "Opening SMIL Player (version: " + Utility.getVersion() + ")");
									activity.startActivity(IntentUtils.openMms(activity, internalId));
								}
							}, 1, list);
						}
					}
				} else
					PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE);
			}
		};
	}

	private void setPreviewContentDescription(final ViewHolder holder, FileTransferInfo info) {
		// The category comes from the path's media type. A null or empty path leaves the
		// description empty, as resetBubbleViews set it.
		String fileName = info.getFilePath().getPath();
		if (fileName != null && fileName.length() > 0) {
			if (MediaTypeUtils.isImageMediaType(fileName, info.getFileType())) {
				holder.previewWrapper.setContentDescription("image");
			} else if (MediaTypeUtils.isVideoMediaType(fileName, info.getFileType())) {
				holder.previewWrapper.setContentDescription("video");
			} else if (MediaTypeUtils.isAudioMediaType(fileName, info.getFileType())) {
				holder.previewWrapper.setContentDescription("audio");
			} else {
				holder.previewWrapper.setContentDescription("others");
			}
		}
	}

	private void setDownloadButtonIcons(ViewHolder holder, boolean isImageVideo, boolean isIncoming) {
		// Image and video bubbles get a square download button background of
		// chat_image_button_size. Others get no background and no minimum size, and their image
		// size label is hidden.
		if (isImageVideo) {
			holder.buttonsWrapper.setBackgroundResource(R.drawable.vf_chat_download_button_background);
			holder.buttonsWrapper.setMinimumHeight((int) activity.getResources().getDimension(R.dimen.chat_image_button_size));
			holder.buttonsWrapper.setMinimumWidth((int) activity.getResources().getDimension(R.dimen.chat_image_button_size));
		} else {
			holder.buttonsWrapper.setBackgroundResource(0);
			holder.buttonsWrapper.setMinimumHeight(0);
			holder.buttonsWrapper.setMinimumWidth(0);
			holder.fileSizeImageText.setVisibility(View.GONE);
		}
		if (holder.cancelButton != null) {
			// Non-media files use audio-style icons chosen by direction. The accept icon is the
			// same for both directions.
			if (!isImageVideo) {
				if (isIncoming)
					holder.cancelButton.setImageResource(R.drawable.icn_tab_bar_audio_cancel_w);
				else
					holder.cancelButton.setImageResource(R.drawable.icn_tab_bar_audio_micro);
			} else {
				holder.cancelButton.setImageResource(R.drawable.vf_ic_media_cancel);
			}
		}
		if (holder.rejectButton != null) {
			if (!isImageVideo) {
				if (isIncoming)
					holder.rejectButton.setImageResource(R.drawable.icn_tab_bar_audio_cancel_w);
				else
					holder.rejectButton.setImageResource(R.drawable.icn_tab_bar_audio_micro);
			} else {
				holder.rejectButton.setImageResource(R.drawable.vf_ic_media_cancel);
			}
		}
		if (holder.acceptButton != null) {
			if (!isImageVideo) {
				if (isIncoming)
					holder.acceptButton.setImageResource(R.drawable.vf_ic_chat_file_load_white);
				else
					holder.acceptButton.setImageResource(R.drawable.vf_ic_chat_file_load_white);
			} else {
				holder.acceptButton.setImageResource(R.drawable.vf_ic_media_download);
			}
		}
	}

	private void adjustTextMargin(ViewHolder holder) {
		// Applies only after a multi-slide MMS text preview. The bottom margin is larger when the
		// status bar is visible.
		if (hasTextPreview) {
			if (holder.statusBar.getVisibility() == View.VISIBLE) {
				AppUtils.setBottomMargin(holder.textPreview, (int) activity.getResources().getDimension(R.dimen.vf_dim_main_and_half));
			} else {
				AppUtils.setBottomMargin(holder.textPreview, (int) activity.getResources().getDimension(R.dimen.vf_dim_quarter_half));
			}
		}
	}

	private void resetBubbleViews(View view, ViewHolder holder, FileTransferInfo info) {
		// Returns the holder to a neutral state: listeners off, overlays and controls hidden,
		// sizes back to wrap content or the media bubble width.
		view.setOnClickListener(null);
		view.setOnLongClickListener(null);
		holder.previewImage.setContentDescription("");
		clearBackground(holder.previewImage);
		// The image is kept only when the holder is rebound to the same transfer. When the
		// transfer differs, pending GIF work for the new path is cancelled and the bitmap cleared
		// so the old picture cannot show.
		if (info.getId() != holder.fileTransferId) {
			if (holder.previewImage.isGif()) {
				GifView.cancelPotentialWork(FileStore.fullpath(info.getFilePath()), holder.previewImage);
			}
			holder.previewImage.setImageBitmap(null);
		}
		// CENTER_CROP is the default; loadPreview switches to CENTER for the sending animation.
		holder.previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.previewImage.setOnClickListener(null);
		holder.previewImage.setOnLongClickListener(null);
		holder.previewImage.setVisibility(View.GONE);
		holder.videoOverlay.setVisibility(View.GONE);
		holder.imageOverlay.setVisibility(View.GONE);
		holder.mmsWrapper.setVisibility(View.GONE);
		holder.progressWrapper3.setVisibility(View.GONE);
		holder.fileInfoWrapper.setVisibility(View.GONE);
		holder.progressBar.setVisibility(View.GONE);
		holder.mmsBody.setVisibility(View.GONE);
		holder.previewWrapper.setVisibility(View.GONE);
		holder.previewWrapper.setContentDescription("");
		holder.statusIcon3.setImageBitmap(null);
		if (holder.extraStatusView != null)
			holder.extraStatusView.setVisibility(View.GONE);
		if (holder.failedStatusIcon != null) {
			holder.failedStatusIcon.setVisibility(View.GONE);
		}
		clearBackground(holder.previewImage);
		holder.extensionText.setVisibility(View.VISIBLE);
		holder.fileSizeText.setVisibility(View.VISIBLE);
		holder.fileSizeImageText.setVisibility(View.GONE);
		holder.statusBar.setVisibility(View.GONE);
		holder.cancelButton.setVisibility(View.GONE);
		holder.acceptButton.setVisibility(View.GONE);
		holder.rejectButton.setVisibility(View.GONE);
		holder.buttonsWrapper.setVisibility(View.GONE);
		holder.buttonsWrapper.setBackgroundResource(0);
		holder.previewWrapper.setOnClickListener(null);
		holder.previewWrapper.setClickable(false);
		holder.messageContainer.setOnClickListener(null);
		holder.playButton.setVisibility(View.GONE);
		holder.audioProgress.setVisibility(View.GONE);
		// singlePart still holds the previous bind's result at this point, because bindMmsParts
		// sets it only later.
		if (singlePart)
			holder.messageWrapper.getLayoutParams().width = adapter.getMediaBubbleWidth();
		holder.messageWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		holder.previewWrapper.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
		holder.previewWrapper.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		holder.messageContainer.getLayoutParams().width = adapter.getMediaBubbleWidth();
		holder.messageContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		holder.audioProgress.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
		holder.audioProgress.updateHeight(0);
		holder.sendingAnimation.setVisibility(View.GONE);
		if (holder.arrowOpen != null)
			holder.arrowOpen.setVisibility(View.GONE);

		// Called after hiding the status bar, so its final visibility comes from
		// setStatusBarVisibility.
		setStatusBarVisibility(holder.statusBar);
		if (holder.textPreview != null)
			holder.textPreview.setVisibility(View.GONE);
		if (holder.textPreviewSecondary != null)
			holder.textPreviewSecondary.setVisibility(View.GONE);
	}

	@TargetApi(16)
	private void clearBackground(RoundedImageView image) {
		// API 16 and later use setBackground; earlier versions use the older
		// setBackgroundDrawable.
		if (AppUtils.hasMinimumSdk(16))
			image.setBackground(null);
		else
			image.setBackgroundDrawable(null);
	}

	private void bindImagePreview(ViewHolder holder, FileTransferInfo info,
			View.OnLongClickListener longListener, View.OnClickListener clickListener) {
		// Try first to get the original image
		boolean fileAdded = false;
		// The original file is tried first. setImagePath reports whether it was added, and is told
		// whether the holder changed transfer. Animation starts when the transfer changed or when
		// the GIF is not animating yet.
		if (FileStore.exists(info.getFilePath())) {
			String filePath = FileStore.fullpath(info.getFilePath());
			holder.previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			fileAdded = holder.previewImage.setImagePath(filePath, holder.previewImage.getLayoutParams().width,
					holder.previewImage.getLayoutParams().height, true, holder.fileTransferId != info.getId(), info.getId());
			if (holder.fileTransferId != info.getId() || !holder.previewImage.isAnimating())
				holder.previewImage.startAnimation();
		}
		// If there was no original try to get the thumbnail
		if (!fileAdded) {
			boolean isValidFile = false;
			// Without the original, the state decides whether to show anything. Incoming with a
			// thumbnail needs TRANSFERRING or later, incoming without one needs TRANSFERRED or
			// later, and outgoing needs TRANSFERRING or later. These checks rely on the enum's
			// declaration order.
			if (info.isIncoming()) {
				if (FileStore.exists(info.getThumbnailPath())) {
					isValidFile = info.getState().ordinal() >= FileTransferInfo.State.FT_STATE_TRANSFERRING.ordinal();
				} else {
					isValidFile = info.getState().ordinal() >= FileTransferInfo.State.FT_STATE_TRANSFERRED.ordinal();
				}
			} else {
				isValidFile = info.getState().ordinal() >= FileTransferInfo.State.FT_STATE_TRANSFERRING.ordinal();
			}
			File fFile = new File(FileStore.fullpath(info.getThumbnailPath()));
			// A readable thumbnail is shown when the state allows it. With no readable thumbnail
			// but a valid state, the theme's imageSample placeholder is sized to the layout and
			// shown.
			if (FileStore.exists(info.getThumbnailPath()) && fFile.canRead()) {
				String filePath = FileStore.fullpath(info.getThumbnailPath());
				if (isValidFile) {
					holder.previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
					holder.previewImage.setImagePath(filePath, holder.previewImage.getLayoutParams().width,
							holder.previewImage.getLayoutParams().height, true, holder.fileTransferId != info.getId(), info.getId());
				}
			} else if (isValidFile) {
				holder.previewImage.setImageBitmap(null);
				holder.previewImage.setMHeight(holder.previewImage.getLayoutParams().height);
				holder.previewImage.setMWidth(holder.previewImage.getLayoutParams().width);
				TypedValue value = new TypedValue();
				if (activity != null && activity.getTheme() != null) {
					activity.getTheme().resolveAttribute(R.attr.imageSample, value, true);
					holder.previewImage.setImageResource(value.resourceId);
					holder.previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
		}
		// Null listeners are simply not set; since resetBubbleViews cleared them, the image then
		// has none.
		if (clickListener != null)
			holder.previewImage.setOnClickListener(clickListener);
		if (longListener != null)
			holder.previewImage.setOnLongClickListener(longListener);
	}

	private boolean isMmsFile() {
		// Checks the file name suffix, matching the MMS test in bindFileTransfer.
		return getFileTransferInfo().getFileName().endsWith(".mms");
	}

	@Override
	public int getViewType() {
		// Incoming MMS, other incoming and outgoing items report different view type ids (29, 6
		// and 7), so recycled views come from a compatible layout family.
		return isIncoming() ? (isMmsFile() ? 29 : 6) : 7;
	}

	/**
	 * Extends the base holder, which supplies extraStatusView and the status views used by the
	 * base class. Fields are filled once when the layout is inflated, and some stay null when a
	 * layout lacks that id.
	 */
	class ViewHolder extends MessageItem2.ViewHolder {

		RelativeLayout messageContainer;
		RelativeLayout previewWrapper;
		LinearLayout buttonsWrapper;
		LinearLayout progressWrapper3;
		LinearLayout fileInfoWrapper;
		LinearLayout messageWrapper;
		ImageView acceptButton;
		ImageView rejectButton;
		ImageView cancelButton;
		ProgressBar progressBar;
		GifView previewImage;
		ImageView videoOverlay;
		View imageOverlay;
		TextView fileSizeText;
		TextView fileSizeImageText;
		TextView extensionText;
		TextView participantName3;
		RelativeLayout statusBar;
		ImageView arrowOpen;
		ImageView playButton;
		RoundProgress audioProgress;
		TextView textPreview;
		TextView textPreviewSecondary;
		LinearLayout mmsWrapper;
		LinearLayout mmsBody;
		TextView mmsSubject;
		/**
		 * Id of the transfer last bound into this holder, 0 until the first bind. Reset logic, GIF
		 * loading and audio callbacks compare against it.
		 */
		int fileTransferId;
	}
}

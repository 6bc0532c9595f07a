/*
 * Renders a chatbot card whose media is a file transfer. It shows a preview image, a size label, a
 * progress bar and accept and cancel buttons that match the transfer's state, read from
 * ChatbotMessageCache under historyId. Two callbacks drive it, and both hop to the UI thread: a
 * cache media update rebinds the whole card, while a filtered progress event from the file
 * transfer API only moves the bar. The per-state show methods open or close that progress
 * subscription, and resetHolder closes it when the holder is recycled. Layout comes from
 * applyLayoutParams, then applyLayoutSize, then the state binding.
 */
package com.calmetra.wmc.chatbot;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.FileTransferDefinitions;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.api.FileTransferAPI;
import com.calmetra.botcommunication.entities.ChatbotContent;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.chats.FileTransferUtils;
import com.calmetra.wmc.chats.balloon.MessageItem2;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.OverlayImageView;
import com.calmetra.wmc.filetransfer.FileTransferManager;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.MediaTypeUtils;

/**
 * Registered with the cache as a media listener while bound, and with the file transfer API as a
 * progress listener while a transfer is in an idle, queued, connecting or transferring state.
 */
class FileTransferCard extends ChatbotCardElement<FileTransferCard.FileTransferViewHolder>
        implements FileTransferAPI.EventFileTransferProgressCallback, ChatbotMessageCache.ChatbotCardMediaListener {

    /**
     * Key for the card's media in ChatbotMessageCache, for listener registration, and for
     * equality.
     */
    private HistoryID historyId;
    /**
     * Non-null only between subscribeProgress and unsubscribeProgress; the null check in
     * subscribeProgress relies on it to keep at most one subscription.
     */
    private EventSubscription subscription;
    /**
     * Last progress value delivered by a progress event. hideProgressView resets it to -1.
     * getProgress uses it unless it is -1, and only then calculates from the transfer info.
     */
    private int progress = -1;
    private int position2;
    /**
     * Picks the width in applyLayoutSize when cardOrientation is not 1: 0 selects the small
     * dimension, 1 and any other value the medium one.
     */
    private int cardWidth = 1;
    /**
     * Set only for single cards (0 horizontal, 1 vertical). A carousel card keeps 0, so its width
     * comes from cardWidth.
     */
    private int cardOrientation = 0;
    /**
     * 0 stacks the image above the text at full card width, 1 puts the image on the left with the
     * text to its right, and any other non-zero value puts it on the right.
     */
    private int imageAlignment = 0;

    FileTransferCard(@NonNull Activity activity, @NonNull BaseChatFragment chatFragment,
                     @NonNull HistoryEntry message, @NonNull ChatbotContent content,
                     @NonNull String timestamp, @NonNull HistoryID historyId) {
        super(activity, chatFragment, message, content);
        this.historyId = historyId;
    }

    @Override
    public void onBindViewHolder(@NonNull FileTransferViewHolder holder, int defaultWidth, int maxWidth,
                                 int maxHeight, int position, @NonNull RecyclerView recyclerView) {
        // The listener is added on every bind; resetHolder removes it again when the holder is
        // recycled.
        super.onBindViewHolder(holder, defaultWidth, maxWidth, maxHeight, position, recyclerView);
        ChatbotMessageCache.getInstance().addMediaListener(historyId, this);
        this.position2 = position;
        FileTransferInfo info = ChatbotMessageCache.getInstance().getCardMedia(historyId);
        // The media info may still be null here, and bindState then shows the generic reset state.
        bindState(info, holder, defaultWidth);
    }

    @Override
    public int getViewType() {
        return 1;
    }

    /**
     * Detaches both listeners so a recycled holder no longer receives media or progress updates
     * meant for this card.
     */
    @Override
    void resetHolder(FileTransferViewHolder holder, int position) {
        super.resetHolder(holder, position);
        ChatbotMessageCache.getInstance().removeMediaListener(this);
        unsubscribeProgress();
    }

    /**
     * Two cards are equal only if they are the same class, the superclass considers them equal,
     * and their history ids match, with two null ids also counting as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        FileTransferCard that = (FileTransferCard) o;

        return historyId != null ? historyId.equals(that.historyId) : that.historyId == null;
    }

    /**
     * Mixes the superclass hash with the history id hash, using 0 for a null id, so it agrees with
     * equals.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (historyId != null ? historyId.hashCode() : 0);
        return result;
    }

    @Override
    public void onEventFileTransferProgress(final int id, final long progress, final long progressPercentage,
                                            final FileTransferDefinitions.FileTransferProgressStep progressStep,
                                            final Pair<Long, Long> iTransferIdPair) {
        // The callback may arrive off the UI thread, so the views and the stored progress are only
        // touched inside the posted Runnable.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The bar value comes from the raw progress, the percentage and the two values of
                // the pair. Storing it lets a later rebind in the idle or transferring state
                // resume from this value instead of recalculating.
                int value = FileTransferUtils.calculateFtProgress(progress, progressPercentage,
                        iTransferIdPair.first, iTransferIdPair.second);
                setProgress(value);
                updateProgress(value);
            }
        });
    }

    @Override
    public void onChatbotGeneralCardMediaUpdated(@NonNull final FileTransferInfo info) {
        // Update the card media and rebind the states
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The update can arrive after the card was unbound or recycled; in that case
                // nothing is redrawn.
                if (holder == null || position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Subscribing before rebinding means a transfer that just entered a progressing
                // state gets events right away. A terminal state closes the subscription again
                // inside bindState.
                subscribeProgress();
                // The adapter position is passed where bindState expects a width; it only reaches
                // showFailedState.
                bindState(info, holder, position);
            }
        });
    }

    /**
     * These setters only store values. They are read in bindState, so a change takes effect on the
     * next bind or media update.
     */
    public void setCardWidth(int width) {
        cardWidth = width;
    }

    public void setCardOrientation(int orientation) {
        cardOrientation = orientation;
    }

    public void setImageAlignment(int alignment) {
        imageAlignment = alignment;
    }

    /**
     * Does nothing when the cache has no media for this card yet, or when a subscription already
     * exists. Events are filtered to this transfer's id, so other transfers do not move this bar.
     */
    @UiThread
    private void subscribeProgress() {
        FileTransferInfo info = ChatbotMessageCache.getInstance().getCardMedia(historyId);
        if (info != null && subscription == null) {
            subscription = COMLibApp.comLibInstance().apis().fileTransfer()
                    .subscribeFilteredFileTransferProgressEvent(this, info.getId());
        }
    }

    /**
     * Clearing the field lets a later subscribeProgress open a new subscription.
     */
    @UiThread
    private void unsubscribeProgress() {
        COMLibApp.comLibInstance().apis().fileTransfer().unsubscribe(subscription);
        subscription = null;
    }

    /**
     * Example: after an event delivered 40, this returns 40. After hideProgressView reset the
     * value to -1, it recalculates from the info.
     */
    private int getProgress(FileTransferInfo info) {
        return progress != -1 ? progress : FileTransferUtils.calculateFtProgress(info);
    }

    private void setProgress(int value) {
        progress = value;
    }

    /**
     * holder is inherited and may be null when the card is not bound; the stored progress is then
     * kept for the next bind.
     */
    @UiThread
    private void updateProgress(int value) {
        if (holder != null) {
            showProgressBar(holder.progressBar, value);
        }
    }

    /**
     * Layout is applied first so every state, including the empty one, gets the current alignment
     * and size. Then exactly one state method decides visibility, listeners and the progress
     * subscription.
     */
    @UiThread
    private void bindState(@Nullable final FileTransferInfo info, @NonNull final FileTransferViewHolder holder, int defaultWidth) {
        applyLayoutParams(holder);
        applyLayoutSize(holder, cardOrientation);
        holder.preview.hideOverlay();

        // No media in the cache yet means there is nothing to transfer or preview.
        if (info == null) {
            resetState(holder);
            return;
        }

        holder.preview.hideOverlay();

        // Verify if there is timeout in order to show FT Failed
        if (info.getTimeoutState() == FileTransferInfo.TimeoutState.FT_TIMEOUT_STATE_TIMEOUT) {
            // A timed-out transfer is shown as failed whatever its reported state.
            showFailedState(holder, info, defaultWidth);
            return;
        }

        // If there is no timeout, bind according to FT state
        switch (info.getState()) {
            // Example: FT_STATE_TRANSFERRING goes to showTransferringState, which subscribes and
            // shows the stored event progress if there is one.
            case FT_STATE_IDLE:
            case FT_STATE_PRE_PROCESSING:
                showIdleState(holder, info);
                break;
            case FT_STATE_TRANSFER_QUEUE:
                showIdleState(holder, info);
                break;
            case FT_STATE_PENDING_ACCEPT:
                showPendingAcceptState(holder, info);
                break;
            case FT_STATE_PENDING_RESUME:
                showPendingResumeState(holder, info);
                break;
            case FT_STATE_CONNECTING:
                showConnectingState(holder, info);
                break;
            case FT_STATE_TRANSFERRING:
                showTransferringState(holder, info);
                break;
            case FT_STATE_TRANSFERRED:
            case FT_STATE_POST_PROCESSING:
            case FT_STATE_SENDING:
                showTransferredState(holder, info);
                break;
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                showFailedState(holder, info, defaultWidth);
                break;
            // Any state not listed leaves the controls as a previous bind set them; only the
            // layout was refreshed.
            default:
                break;
        }
    }

    /**
     * Hides every control, closes any progress subscription and falls back to the generic
     * attachment icon with no click action.
     */
    private void resetState(FileTransferViewHolder holder) {
        unsubscribeProgress();
        holder.fileInfoWrapper.setVisibility(View.GONE);
        hideProgressView(holder.progressBar);
        hideClickableView(holder.cancelButton);
        hideDisabledView(holder.acceptButton);
        holder.preview.setImageResource(R.drawable.vf_ic_chat_attach_file);
        holder.preview.setOnClickListener(null);
    }

    /**
     * Shared by idle, pre-processing and queued transfers. The bar is shown and the user can
     * cancel before any bytes move.
     */
    private void showIdleState(FileTransferViewHolder holder, FileTransferInfo info) {
        subscribeProgress();
        showProgressBar(holder.progressBar, getProgress(info));
        showCancelButton(holder.cancelButton, info);
        hideDisabledView(holder.acceptButton);
        loadPreview(holder, info);
    }

    /**
     * Hiding the bar also clears the stored progress, so progress after acceptance starts from a
     * fresh calculation.
     */
    private void showPendingAcceptState(final FileTransferViewHolder holder, final FileTransferInfo info) {
        hideProgressView(holder.progressBar);
        hideClickableView(holder.cancelButton);
        showAcceptButton(holder.acceptButton, holder.progressBar, holder.cancelButton, info);
        loadPreview(holder, info);
    }

    /**
     * No controls are shown while waiting for a resume; only the preview is loaded.
     */
    private void showPendingResumeState(FileTransferViewHolder holder, FileTransferInfo info) {
        hideProgressView(holder.progressBar);
        hideDisabledView(holder.acceptButton);
        hideClickableView(holder.cancelButton);
        loadPreview(holder, info);
    }

    private void showConnectingState(FileTransferViewHolder holder, FileTransferInfo info) {
        subscribeProgress();
        // This state always calculates from the info and ignores any value stored from events.
        showProgressBar(holder.progressBar, FileTransferUtils.calculateFtProgress(info));
        hideDisabledView(holder.acceptButton);
        showCancelButton(holder.cancelButton, info);
        loadPreview(holder, info);
    }

    /**
     * Prefers the last event value so the bar does not jump back to the info's older figure on
     * rebind.
     */
    private void showTransferringState(FileTransferViewHolder holder, FileTransferInfo info) {
        subscribeProgress();
        showProgressBar(holder.progressBar, getProgress(info));
        hideDisabledView(holder.acceptButton);
        showCancelButton(holder.cancelButton, info);
        loadPreview(holder, info);
    }

    /**
     * The transfer is done, so events are no longer needed and every transfer control is hidden.
     */
    private void showTransferredState(FileTransferViewHolder holder, FileTransferInfo info) {
        unsubscribeProgress();
        hideProgressView(holder.progressBar);
        hideDisabledView(holder.acceptButton);
        hideClickableView(holder.cancelButton);
        loadPreview(holder, info);
    }

    /**
     * Same view result as the transferred state; the preview still loads so the card keeps its
     * image or placeholder.
     */
    private void showFailedState(FileTransferViewHolder holder, FileTransferInfo info, int defaultWidth) {
        unsubscribeProgress();
        hideProgressView(holder.progressBar);
        hideDisabledView(holder.acceptButton);
        hideClickableView(holder.cancelButton);
        loadPreview(holder, info);
    }

    /**
     * Also resets the stored progress to -1, so getProgress calculates from info until a new
     * progress event arrives.
     */
    private void hideProgressView(View v) {
        if (v != null) {
            v.setVisibility(View.GONE);
        }
        progress = -1;
    }

    /**
     * Tolerates a null view, unlike hideDisabledView, and drops the click listener so a hidden
     * button cannot fire.
     */
    private void hideClickableView(View v) {
        if (v != null) {
            v.setVisibility(View.GONE);
            v.setOnClickListener(null);
        }
    }

    private void hideDisabledView(@NonNull View v) {
        v.setVisibility(View.GONE);
        v.setOnClickListener(null);
    }

    private void showProgressBar(@NonNull ProgressBar v, int progress) {
        v.setVisibility(View.VISIBLE);
        v.setProgress(progress);
    }

    /**
     * The listener captures the info from this bind and cancels the transfer by its id.
     */
    private void showCancelButton(@NonNull View v, final FileTransferInfo info) {
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                COMLibApp.comLibInstance().apis().fileTransfer().terminateFileTransfer(info.getId());
            }
        });
    }

    /**
     * Tapping accept with the storage permission hides both buttons and shows the bar at once,
     * before any progress event. Without the permission it records the id and file path in
     * FileTransferManager as the pending transfer, then asks for the permission or shows a
     * snackbar.
     */
    private void showAcceptButton(@NonNull final View acceptView, final ProgressBar progressBar,
                                  final View cancelView, final FileTransferInfo info) {
        acceptView.setVisibility(View.VISIBLE);
        acceptView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionHelper
                        .hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                    acceptView.setVisibility(View.GONE);
                    cancelView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);

                    // Accepting goes through the conversation API, not the file transfer API used
                    // for cancel and subscribe.
                    COMLibApp.comLibInstance().apis().conversation().acceptFile(info.getId(), null);
                } else {
                    Pair pendingFileTransfer = new Pair<>(info.getId(), info.getFilePath());
                    FileTransferManager.getInstance().setPendingFileTransfer(pendingFileTransfer);

                    PermissionHelper.requestPermissionOrShowBottomSnackbar(activity,
                            PermissionHelper.PermissionType.PERMISSION_STORAGE);
                }
            }
        });
    }

    private void loadPreview(final FileTransferViewHolder holder, final FileTransferInfo info) {
        // Skips loading when the inherited adapter is missing or reports itself unavailable, since
        // Glide is started with that adapter.
        if (adapter == null || !adapter.isAvailable()) {
            return;
        }

        // Posting to the view runs the load later on the UI thread, through the view's message
        // queue.
        holder.preview.post(new Runnable() {
            @Override
            public void run() {
                String thumbnailUrl;
                // Only a fully transferred image uses the full media URL. Example: a transferred
                // image card loads getMediaUrl, while a transferred video or any unfinished
                // transfer loads the thumbnail URL.
                if (info != null && info.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED) {
                    MediaType mediaType = new MediaType(content.getMediaContentType());
                    if (MediaTypeUtils.isImageMediaType(content.getMediaUrl(), mediaType)) {
                        thumbnailUrl = content.getMediaUrl();
                    } else {
                        thumbnailUrl = content.getMediaThumbnailUrl();
                    }
                } else { // Files not transferred use the thumbnail
                    thumbnailUrl = content.getMediaThumbnailUrl();
                }

                // Set file size
                holder.fileName.setText(AppUtils.getFileSizeLabel(content.getMediaFileSize()));
                // The fileName view shows the size label, and the icon is chosen from the transfer
                // info.
                holder.fileIcon.setImageResource(MessageItem2.getMediaIcon(info));

                // Hide file info wrapper once transferred with a preview, show it otherwise
                if (info != null && info.getState() == FileTransferInfo.State.FT_STATE_TRANSFERRED
                        && !TextUtils.isEmpty(thumbnailUrl)) {
                    // The size and icon strip is hidden only when the transfer is complete and a
                    // picture will cover it; otherwise it stays visible.
                    holder.fileInfoWrapper.setVisibility(View.GONE);
                } else {
                    holder.fileInfoWrapper.setVisibility(View.VISIBLE);
                }

                if (!TextUtils.isEmpty(thumbnailUrl)) {
                    // Load file into ImageView
                    Glide.with(adapter)
                            .load(thumbnailUrl)
                            .listener(new RequestListener<String, GlideDrawable>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<GlideDrawable> target,
                                                           boolean isFirstResource) {
                                    // Returning false leaves failure handling to Glide's default
                                    // behaviour for the target.
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(GlideDrawable resource, String model,
                                                               Target<GlideDrawable> target, boolean isFromMemoryCache,
                                                               boolean isFirstResource) {
                                    // The drawable is set here directly. The overlay and the click
                                    // listener are refreshed again once the image is actually
                                    // ready.
                                    holder.preview.setImageDrawable(resource);
                                    showOverlayState(holder.preview, info);
                                    boolean startDrawable = false;
                                    updateClickListener(holder, info);
                                    // Resource is animated (GIFs)
                                    if (resource instanceof GifDrawable) {
                                        ((GifDrawable) resource).start();
                                        startDrawable = true;
                                    }
                                    // Returning true for a GIF tells Glide the listener handled
                                    // the resource, so the target does not set it again after
                                    // start was called. Returning false for other drawables lets
                                    // the target set it too.
                                    return startDrawable;
                                }
                            })
                            .centerCrop()
                            .into(holder.preview);
                } else {
                    // Set default icon
                    holder.preview.setImageResource(getPlaceholderIcon(info));
                    // This null listener is replaced just below if the transfer is already
                    // display-ready.
                    holder.preview.setOnClickListener(null);
                }

                // Runs right after the asynchronous Glide request is queued, so the click action
                // does not wait for the image to arrive.
                updateClickListener(holder, info);
            }
        });
    }

    /**
     * The checks run in order: no info, then a valid location card, then image, video and audio by
     * file path and type, with the generic file icon as the fallback.
     */
    private int getPlaceholderIcon(@Nullable FileTransferInfo info) {
        int resId;
        if (info == null) {
            resId = R.drawable.vf_ic_chat_attach_file;
        } else if (ChatbotsUtils.isValidCardLocation(content)) {
            resId = R.drawable.vf_ic_chat_attach_location;
        } else {
            final String fileName = info.getFilePath().getPath();
            if (MediaTypeUtils.isImageMediaType(fileName, info.getFileType())) {
                resId = R.drawable.vf_ic_chat_attach_picture;
            } else if (MediaTypeUtils.isVideoMediaType(fileName, info.getFileType())) {
                resId = R.drawable.vf_ic_chat_attach_video;
            } else if (MediaTypeUtils.isAudioMediaType(fileName, info.getFileType())) {
                resId = R.drawable.vf_ic_chat_attach_audio;
            } else {
                resId = R.drawable.vf_ic_chat_attach_file;
            }
        }
        return resId;
    }

    /**
     * The overlay is shown only for a transferred file whose name matches a video type; every
     * other case hides it.
     */
    private void showOverlayState(OverlayImageView view, FileTransferInfo info) {
        if (info != null && MediaTypeUtils.isVideoMediaType(info.getFileName())
                && FileTransferUtils.isTransferred(info)) {
            view.showOverlay();
        } else {
            view.hideOverlay();
        }
    }

    /**
     * The open action is attached only when FileTransferUtils reports the transfer ready to
     * display. It carries the entry type of this message's history id.
     */
    private void updateClickListener(FileTransferViewHolder holder, FileTransferInfo info) {
        if (FileTransferUtils.isDisplayReady(info)) {
            holder.preview.setOnClickListener(createOpenClickListener(info, chatEntry.getEntry().getHistoryId().getEntryType()));
        } else {
            holder.preview.setOnClickListener(null);
        }
    }

    /**
     * orientation 1, a vertical single card, uses the maximum image width clamped to the screen.
     * Any other value picks the width from cardWidth.
     */
    private void applyLayoutSize(FileTransferViewHolder holder, int orientation) {
        int maxWidth;
        // CARD WIDTH
        if (orientation == 1) {
            maxWidth = WmcApplication.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.bot_image_width_max);
            // Update with paddings
            int verticalPadding = WmcApplication.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.recycler_view_bot_balloon_padding);
            int horizontalPadding = WmcApplication.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.bot_balloon_left_padding);
            int[] displaySize = AppUtils.getDisplayDimensionsFromService(activity);
            int screenWidth = Math.min(displaySize[0], displaySize[1]);
            // Uses the shorter screen side, so the result does not depend on rotation. Example: a
            // 1080 side with paddings 16 and 24 gives 1080 - 32 - 48 = 1000, which replaces a
            // larger maximum width.
            int maxExtraWidth = screenWidth - verticalPadding * 2 - horizontalPadding * 2;
            if (maxExtraWidth <= maxWidth) {
                maxWidth = maxExtraWidth;
            }
        } else {
            switch (cardWidth) {
                case 0:
                    maxWidth = WmcApplication.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.bot_image_width_small);
                    break;
                case 1:
                    maxWidth = WmcApplication.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.bot_image_width_medium);
                    break;
                default:
                    maxWidth = WmcApplication.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.bot_image_width_medium);
                    break;
            }
        }
        int height;
        // CARD HEIGHT
        if (imageAlignment != 0) {
            // A side-aligned image fills the card's height instead of using a fixed image height.
            height = LinearLayout.LayoutParams.MATCH_PARENT;
        } else {
            // Content height 0 is short, 1 medium and 2 tall; any other value falls back to
            // medium.
            switch (content.getHeight()) {
                case 0:
                    height = WmcApplication.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.bot_image_height_short);
                    break;
                case 1:
                    height = WmcApplication.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.bot_image_height_medium);
                    break;
                case 2:
                    height = WmcApplication.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.bot_image_height_tall);
                    break;
                default:
                    height = WmcApplication.getContext().getResources()
                            .getDimensionPixelSize(R.dimen.bot_image_height_medium);
                    break;
            }
        }
        // Apply measures
        holder.messageContainer.getLayoutParams().width = maxWidth;
        // These LayoutParams objects are changed in place; this method never calls
        // setLayoutParams.
        holder.balloonWrapper.getLayoutParams().width = maxWidth;
        if (imageAlignment == 0) {
            holder.preview.getLayoutParams().width = maxWidth;
            holder.container.getLayoutParams().width = maxWidth;
            holder.buttonsRecycler.getLayoutParams().width = maxWidth;
        } else {
            // With the image beside the text, the image gets a fixed side width and the button row
            // fills what is left.
            int width = WmcApplication.getContext().getResources()
                    .getDimensionPixelSize(R.dimen.chat_bot_card_image_width_horizontal);
            holder.preview.getLayoutParams().width = width;
            holder.container.getLayoutParams().width = width;
            // Buttons take all remaining available space
            holder.buttonsRecycler.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        }
        // Both the preview and its container take the height chosen above.
        holder.preview.getLayoutParams().height = height;
        holder.container.getLayoutParams().height = height;
    }

    /**
     * Each cast needs the view's parent to be a RelativeLayout. Rules from an earlier bind are
     * removed first, so a recycled holder does not keep a stale left or right placement.
     */
    private void applyLayoutParams(FileTransferViewHolder holder) {
        RelativeLayout.LayoutParams containerParams
                = (RelativeLayout.LayoutParams) holder.container.getLayoutParams();
        RelativeLayout.LayoutParams titleParams
                = (RelativeLayout.LayoutParams) holder.titleView.getLayoutParams();
        RelativeLayout.LayoutParams textParams
                = (RelativeLayout.LayoutParams) holder.textView.getLayoutParams();
        RelativeLayout.LayoutParams buttonsParams
                = (RelativeLayout.LayoutParams) holder.buttonsRecycler.getLayoutParams();

        titleParams.removeRule(RelativeLayout.RIGHT_OF);
        textParams.removeRule(RelativeLayout.RIGHT_OF);
        buttonsParams.removeRule(RelativeLayout.RIGHT_OF);

        titleParams.removeRule(RelativeLayout.LEFT_OF);
        textParams.removeRule(RelativeLayout.LEFT_OF);
        buttonsParams.removeRule(RelativeLayout.LEFT_OF);

        buttonsParams.removeRule(RelativeLayout.LEFT_OF);

        containerParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        containerParams.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        titleParams.removeRule(RelativeLayout.BELOW);

        // For a side layout, the title, text and buttons are anchored beside the image container
        // on the side opposite the image.
        if (imageAlignment != 0) {
            if (imageAlignment == 1) {
                containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                titleParams.addRule(RelativeLayout.RIGHT_OF, R.id.iv_file_transfer_container);
                textParams.addRule(RelativeLayout.RIGHT_OF, R.id.iv_file_transfer_container);
                buttonsParams.addRule(RelativeLayout.RIGHT_OF, R.id.iv_file_transfer_container);
            } else {
                containerParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                titleParams.addRule(RelativeLayout.LEFT_OF, R.id.iv_file_transfer_container);
                textParams.addRule(RelativeLayout.LEFT_OF, R.id.iv_file_transfer_container);
                buttonsParams.addRule(RelativeLayout.LEFT_OF, R.id.iv_file_transfer_container);
            }
            // An anchor of 0 leaves the title without a below-image rule in side layouts.
            titleParams.addRule(RelativeLayout.BELOW, 0);
        } else {
            // The stacked layout pins the image to the left and starts the title below it.
            containerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            titleParams.addRule(RelativeLayout.BELOW, R.id.iv_file_transfer_container);
        }
        holder.container.setLayoutParams(containerParams);
        holder.titleView.setLayoutParams(titleParams);
        holder.textView.setLayoutParams(textParams);
        holder.buttonsRecycler.setLayoutParams(buttonsParams);
    }

    /**
     * The listener reads the file type at click time from the info captured when it was created.
     */
    private View.OnClickListener createOpenClickListener(final FileTransferInfo info,
                                                         final int historyType) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final MediaType mediaType = info.getFileType();
                // Web content opens the card's media URL in a new task. Any other type is opened
                // as a file transfer with the given history entry type.
                if (MediaTypeUtils.isWebContentMediaType(mediaType)) {
                    Intent linkIntent = IntentUtils.openUrl(content.getMediaUrl());
                    linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    adapter.startActivity(linkIntent);
                } else {
                    AppUtils.openFileTransfer(activity, info, historyType);
                }
            }
        };
    }

    /**
     * Holds the file-transfer views of the card. The title, text, button row and container views
     * come from the inherited holder.
     */
    static class FileTransferViewHolder extends ChatbotCardElement.CardElementHolder {

        OverlayImageView preview;
        RelativeLayout container;
        LinearLayout fileInfoWrapper;
        FontTextView fileName;
        ImageView fileIcon;
        ImageView acceptButton;
        ImageView cancelButton;
        ProgressBar progressBar;

        /**
         * Each lookup casts to the expected widget class, so the layout must use these ids with
         * matching view types.
         */
        FileTransferViewHolder(View itemView) {
            super(itemView);
            preview = (OverlayImageView) itemView.findViewById(R.id.iv_file_transfer_preview);
            acceptButton = (ImageView) itemView.findViewById(R.id.bt_file_transfer_accept);
            cancelButton = (ImageView) itemView.findViewById(R.id.bt_file_transfer_cancel);
            fileName = (FontTextView) itemView.findViewById(R.id.tv_filename);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pb_progressbar);
            container = (RelativeLayout) itemView.findViewById(R.id.iv_file_transfer_container);
            fileInfoWrapper = (LinearLayout) itemView.findViewById(R.id.ll_file_info_wrapper);
            fileIcon = (ImageView) itemView.findViewById(R.id.iv_file_icon);
        }
    }
}

/*
 * Renders a file-transfer sticker as a chat balloon row. It picks and inflates a layout by
 * direction and group chat, caches child views in a holder, then binds the entry by its transfer
 * state. loadStickerImage prefers the full file, falls back to the thumbnail, and otherwise shows
 * a spinner or the themed broken sticker while downloads run. Size and playback fields live on
 * this item, not the holder, so a learned size and a GIF position survive row recycling. GifView
 * feeds those fields back through onAnimationStep and onAnimationEnded.
 */
package com.calmetra.wmc.chats.balloon;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixvoza.common_library.utils.HistoryEntryUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.HistoryEntry;
import com.dortatra.wcl.HistoryEntryData;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.components.GifView;
import com.calmetra.wmc.download.DownloadManager2;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.utils.NamekUtils;

import java.io.File;

/**
 * Registers itself with the GifView as animation callback, so frame and repeat progress land in
 * this item's fields and can be resumed after a rebind.
 */
public class FileTransferStickerView extends MessageItem2 implements GifView.AnimationCallback {

    protected Activity activity;

    /**
     * When true, the next non-user call to animateSticker runs a one-second fade-in before GIF
     * playback; it is cleared as soon as that fade starts, or when a namek download begins.
     */
    private boolean animateFadeIn = false;

    /**
     * True while the GIF should play: set for incoming entries not yet displayed and by
     * setAnimate, cleared by onAnimationEnded or when a namek download begins.
     */
    private boolean animating = false;

    /**
     * Last repeat count reported by the GifView; any nonzero value makes loadStickerImage and
     * animateSticker resume playback from the saved position.
     */
    private int animationRepeat = 0;

    /**
     * Last frame reported by the GifView, passed back to startAnimation so playback continues
     * where it stopped.
     */
    private int animationFrame = 0;

    /**
     * -1 means no size is known yet. It is filled from the thumbnail bounds or from the size the
     * GIF reports, and then replaces the default sticker size on every later bind.
     */
    private int customHeight = -1;

    /**
     * Pairs with customHeight: only when both are -1 does the full image load with auto-resize.
     */
    private int customWidth = -1;

    // set when a namek sticker is still being downloaded
    private boolean namekDownloadPending;

    /**
     * Constructor
     *
     * @param activity  View activity
     * @param adapter   Chat fragment
     * @param entry     Entry item
     */
    public FileTransferStickerView(Activity activity, BaseChatFragment adapter, HistoryEntry entry) {
        super(entry);
        this.activity = activity;

        // The fragment is kept in the inherited adapter field and serves the click handlers and
        // getStickerSize's fallback.
        this.adapter = adapter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater,
        ChatAdapter adapter) {
        // The ChatAdapter argument is not used; binding works from the chatEntry held by this
        // item.
        return getViewSticker(position, convertView, parent, inflater, chatEntry);
    }

    public View getViewSticker(final int position, View convertView, ViewGroup parent,
        LayoutInflater inflater, HistoryEntryPreview chatEntry) {
        final View view;
        final StickerViewHolder holder;

        // A recycled view is reused only if it carries a StickerViewHolder whose recorded
        // direction matches this entry. Incoming and outgoing layouts hold different children, so
        // a mismatch forces a fresh inflate.
        if (convertView == null
            || (convertView.getTag() == null || !(convertView.getTag() instanceof StickerViewHolder))
            || HistoryEntryUtils.isIncoming(chatEntry.getEntry()) != ((StickerViewHolder) convertView.getTag()).flagged) {
            // Can't reuse view. Inflate and set view components
            holder = new StickerViewHolder();
            if (HistoryEntryUtils.isIncoming(chatEntry.getEntry())) {
                if (GroupChatUtils.isGroupChatURI(chatEntry.getEntry().getURI())) {
                    view = inflater.inflate(R.layout.group_chat_balloon_left_file_transfer_sticker,
                        parent, false);
                } else {
                    view = inflater.inflate(R.layout.chat_balloon_left_file_transfer_sticker, parent,
                        false);
                }
            } else {
                view = inflater.inflate(R.layout.chat_balloon_right_file_transfer_sticker, parent,
                    false);
                // Only the outgoing layout has this icon, so an incoming holder keeps statusIcon
                // null; resetStickerViews relies on that.
                holder.statusIcon = (ImageView) view.findViewById(R.id.iv_sending_animation_sticker);
            }

            holder.messageContainer = (LinearLayout) view.findViewById(R.id.ll_message_container);
            holder.sticker = (GifView) view.findViewById(R.id.iv_file_transfer_sticker);
            holder.participantName4 = (TextView) view.findViewById(R.id.tv_participant_name);
            holder.participantName = (TextView) view.findViewById(R.id.tv_message_status);
            holder.sendingIcon = (ImageView) view.findViewById(R.id.iv_message_status);
            holder.deliveryIcon = (ImageView) view.findViewById(R.id.iv_message_status);
            // Records the direction used for the reuse check above and for the reset of the status
            // icon and status bar.
            holder.flagged = HistoryEntryUtils.isIncoming(chatEntry.getEntry());
            holder.selectBox = (CheckBox) view.findViewById(R.id.cb_delete);
            holder.statusBar = (RelativeLayout) view.findViewById(R.id.rl_status_bar);
            holder.sticker.setMaxRepeat(3);

            view.setTag(holder);
        } else {
            // Reuse view
            view = convertView;
            holder = (StickerViewHolder) view.getTag();
        }

        // Each binder starts with resetStickerViews, so any state left by the previous entry shown
        // in this view is cleared before the new one is applied.
        if (HistoryEntryUtils.isIncoming(chatEntry.getEntry())) {
            bindIncomingSticker(holder, chatEntry, view, position);
        } else {
            bindOutgoingSticker(holder, chatEntry, view, position);
        }

        // Long click listener provided by the base item
        holder.sticker.setOnLongClickListener(createLongClickListener(adapter, position, view));

        holder.messageContainer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Taps on the bubble are forwarded to the fragment's emptySpaceClicked, the same
                // as a tap on the row itself.
                getBubbleMargins();
            }
        });

        holder.sticker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap replays the sticker with initialState true, which skips the fade and
                // starts the GIF at once. Without storage permission, only the request or the
                // snackbar is shown.
                if (PermissionHelper.hasPermission(activity,
                    PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                    animateSticker(holder.sticker, true, null);
                } else {
                    PermissionHelper.requestPermissionOrShowBottomSnackbar(activity,
                        PermissionHelper.PermissionType.PERMISSION_STORAGE);
                }
            }
        });

        // Long presses on the bubble and on the row both return true after opening the background
        // dialog, so the event is consumed and goes no further.
        holder.messageContainer.setSoundEffectsEnabled(false);
        holder.messageContainer.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // show selection dialog for chat theme
                adapter.showBackgroundSelectionDialog();
                return true;
            }
        });

        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getBubbleMargins();
            }
        });

        view.setSoundEffectsEnabled(false);
        view.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                // show selection dialog for chat theme
                adapter.showBackgroundSelectionDialog();
                return true;
            }
        });
        setStatusBarVisibility(holder.statusBar);
        // Instances of the StickerMessageRenderer subclass skip the on-call message status.
        if (!(this instanceof StickerMessageRenderer)) {
            setOncallMessageStatus(view);
        }

        return view;
    }

    /**
     * Bind incoming sticker to view holder
     *
     * @param holder      Holder
     * @param chatEntry   Chat entry being bound
     * @param view        Entry item view
     * @param position    Position on list view
     */
    private void bindIncomingSticker(StickerViewHolder holder, HistoryEntryPreview chatEntry, View view, int position)
    {
        // The reset hides the container; each state branch below makes it visible again.
        // FT_STATE_PENDING_ACCEPT does not, so that entry stays hidden while the accept request is
        // sent.
        resetStickerViews(view, holder);
        prepareMediaView(holder, holder.sticker);

        // Assumes the entry is HistoryEntryData carrying a FileTransferInfo; any other payload
        // throws ClassCastException here.
        FileTransferInfo info = (FileTransferInfo) ((HistoryEntryData) chatEntry.getEntry()).getData();

        // Applies status code 5 as a baseline; the error branch overrides it with code 3.
        updateStatusIcon(activity,
            holder.sendingIcon, holder.deliveryIcon, null, holder.participantName,
            5, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
            chatEntry.getEntry(), position, view);

        // A state without a case leaves the container hidden from the reset, with no image loaded.
        switch (info.getState()) {
            // in progress states
            case FT_STATE_IDLE:
            case FT_STATE_PRE_PROCESSING:
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFERRING:
            case FT_STATE_SENDING:
            {
                // Set sticker
                holder.messageContainer.setVisibility(View.VISIBLE);

                // only animate if the entry wasn't displayed yet
                if (!HistoryEntryUtils.isDisplayed(chatEntry.getEntry())) {
                    // The flag is only ever raised here, never cleared. A true value left by an
                    // earlier bind of this item keeps the GIF playing.
                    animating = true;
                }

                loadStickerImage(holder, info);
                break;
            }

            case FT_STATE_PENDING_ACCEPT:
                // accept the file automatically
                COMLibApp.comLibInstance().apis().fileTransfer()
                    .acceptFileTransfer(info.getId(), null);
                // The transfer is accepted without asking the user; the second argument is passed
                // as null.
                break;

            case FT_STATE_POST_PROCESSING:
            case FT_STATE_TRANSFERRED:
                // set sticker
                holder.messageContainer.setVisibility(View.VISIBLE);

                // only animate if the entry wasn't displayed yet
                if (!HistoryEntryUtils.isDisplayed(chatEntry.getEntry())) {
                    animating = true;
                }

                // set sticker image
                loadStickerImage(holder, info);
                break;

            // error states
            case FT_STATE_PENDING_RESUME:
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
            {
                updateStatusIcon(activity,
                    holder.sendingIcon, holder.deliveryIcon, null, holder.participantName,
                    3, info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                    chatEntry.getEntry(), position, view);

                holder.messageContainer.setVisibility(View.VISIBLE);
                // Error states get a fixed square of the default sticker size instead of any
                // learned custom size.
                holder.sticker.setMHeight(getStickerSize());
                holder.sticker.setMWidth(getStickerSize());

                // set broken sticker
                TypedValue attrResId = new TypedValue();
                // The broken-sticker drawable comes from the theme attribute stickerHolder.
                // Without an activity or theme the old image stays, although its size was changed.
                if (activity != null && activity.getTheme() != null) {
                    activity.getTheme()
                        .resolveAttribute(R.attr.stickerHolder, attrResId, true);
                    holder.sticker.setImageResource(attrResId.resourceId);
                    holder.sticker.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }

                // Storing the ID lets the next loadStickerImage for the same file skip placeholder
                // and callback setup.
                holder.fileId = info.getId();
            }
            break;
        }

        // set holder file ID
        holder.fileId = info.getId();
    }

    /**
     * Bind outgoing sticker to view holder
     *
     * @param holder      Holder
     * @param chatEntry   Chat entry being bound
     * @param view        Entry item view
     * @param position    Position on list view
     */
    private void bindOutgoingSticker(StickerViewHolder holder,
        HistoryEntryPreview chatEntry, View view, int position)
    {
        resetStickerViews(view, holder);
        prepareMediaView(holder, holder.sticker);

        FileTransferInfo info = (FileTransferInfo) ((HistoryEntryData) chatEntry.getEntry()).getData();

        // Set sticker
        holder.messageContainer.setVisibility(View.VISIBLE);
        // Cleared before loadStickerImage, which sets it when a namek download starts or a namek
        // thumbnail is shown; the final status override below reads it.
        namekDownloadPending = false;

        // load sticker image
        loadStickerImage(holder, info);

        // Treated as XMS for the status icon either when the transfer tech is XMS or when the
        // conversation URI uses the SMS scheme.
        boolean isXMS = info.getTech() == FileTransferInfo.Tech.FT_TECH_XMS
            || URI.Schema.fromString(chatEntry.getEntry().getURI().getScheme()) == URI.Schema.SCHEMA_SMS;

        // Baseline status code 5, replaced below by a per-state code: 6 while sending, 1 or 2 by
        // disposition, 3 on error.
        updateStatusIcon(activity,
            holder.sendingIcon, holder.deliveryIcon, holder.statusIcon, holder.participantName,
            5, isXMS,
            chatEntry.getEntry(), position, view);

        switch (info.getState()) {
            // sending states
            case FT_STATE_IDLE:
            case FT_STATE_PRE_PROCESSING:
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFERRING:
            case FT_STATE_SENDING:
            case FT_STATE_PENDING_ACCEPT:
                updateStatusIcon(activity,
                    holder.sendingIcon, holder.deliveryIcon, holder.statusIcon, holder.participantName,
                    6, isXMS,
                    chatEntry.getEntry(), position, view);
                break;

            case FT_STATE_POST_PROCESSING:
            case FT_STATE_TRANSFERRED:
                // For finished transfers the code follows the disposition: 1 when delivered, 2
                // when displayed. Anything else goes through updateStatusIconWithState with code 0
                // and the timeout state derived from info.
                switch (info.getDispositionState()) {
                    case DISPOSITION_STATE_DELIVERED:
                        updateStatusIcon(activity,
                            holder.sendingIcon, holder.deliveryIcon, holder.statusIcon, holder.participantName,
                            1, isXMS,
                            chatEntry.getEntry(), position, view);
                        break;
                    case DISPOSITION_STATE_DISPLAYED:
                        updateStatusIcon(activity,
                            holder.sendingIcon, holder.deliveryIcon, holder.statusIcon, holder.participantName,
                            2, isXMS,
                            chatEntry.getEntry(), position, view);
                        break;
                    default:
                        updateStatusIconWithState(activity,
                            holder.sendingIcon, holder.deliveryIcon, holder.statusIcon, holder.participantName,
                            0, getTimeoutState(info), isXMS,
                            chatEntry.getEntry(), position, view);
                        break;
                }
                break;

            // error states
            case FT_STATE_PENDING_RESUME:
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                updateStatusIcon(activity,
                    holder.sendingIcon, holder.deliveryIcon, holder.statusIcon, holder.participantName,
                    3, isXMS,
                    chatEntry.getEntry(), position, view);
                break;
            default:
                break;
        }

        // set holder file ID
        holder.fileId = info.getId();

        // While a namek download is pending, the sending code 6 is shown even if the transfer
        // itself finished.
        if (NamekUtils.isNamekContact(info.getPeer()) && namekDownloadPending) {
            updateStatusIcon(activity,
                holder.sendingIcon, holder.deliveryIcon, holder.statusIcon, holder.participantName,
                6, isXMS,
                chatEntry.getEntry(), position, view);
        }
    }

    /**
     * Load sticker image
     *
     * @param holder  Holder
     * @param info    File transfer information
     */
    private void loadStickerImage(final StickerViewHolder holder, FileTransferInfo info) {
        // full file loaded status
        FileTransferInfo.State transferState = info.isIncoming() ? info.getState() : info.getState();
        // Whether enough has been transferred to show an image, compared by enum ordinal, so the
        // order of State values matters. Incoming with a thumbnail on disk needs TRANSFERRING or
        // later; incoming without one needs TRANSFERRED; outgoing needs TRANSFERRING. For example,
        // incoming at TRANSFERRING with no thumbnail gives false, so a spinner is shown.
        boolean transferFullReached = info.isIncoming() ?
            FileStore.exists(info.getThumbnailPath()) ? transferState.ordinal() >= FileTransferInfo.State.FT_STATE_TRANSFERRING.ordinal()
                : transferState.ordinal() >= FileTransferInfo.State.FT_STATE_TRANSFERRED.ordinal()
            : transferState.ordinal() >= FileTransferInfo.State.FT_STATE_TRANSFERRING.ordinal();

        boolean setFullImage = false;
        boolean setThumbImage = false;
        // check if the full file exists
        if (FileStore.exists(info.getFilePath())) {
            String path = FileStore.fullpath(info.getFilePath());
            // holder.fileId is assigned by the bind methods only after this method returns. A
            // differing ID therefore means the holder last showed another file, and only then is
            // the placeholder considered.
            if (holder.fileId != info.getId()) {
                showPlaceholder(false, holder, path);
            }

            // full image
            // try to adjust size with thumbnail if it exists
            if (FileStore.exists(info.getThumbnailPath())) {
                // Runs only while a custom dimension is still unknown, so thumbnail bounds are
                // decoded once per item.
                updateSizeFromThumbnail(info);
            }

            // auto-resize only when no size is known yet
            boolean autoResize = customWidth == -1 && customHeight == -1;
            int w = customWidth != -1 ? customWidth : getStickerSize();
            int h = customHeight != -1 ? customHeight : getStickerSize();
            holder.messageContainer.getLayoutParams().width = w;
            holder.messageContainer.getLayoutParams().height = h;

            // The animation callback is attached only when the holder is newly showing this file,
            // so rebinds of the same file keep their running playback.
            final boolean setAnimationCallback = holder.fileId != info.getId();
            // A false result means the full image could not be set, and the thumbnail path below
            // takes over.
            setFullImage = holder.sticker.setImagePath(path, w, h, false,
                setAnimationCallback, autoResize, ImageView.ScaleType.FIT_CENTER, info.getId());
            if (autoResize) {
                // The size the GIF reports is stored in customWidth and customHeight. Later binds
                // then use the fixed size and turn auto-resize off.
                holder.sticker.setGifLoadedCallback(new GifView.GifLoadedCallback() {

                    @Override
                    public void onGifSizeChanged(int width, int height) {
                        customWidth = width;
                        customHeight = height;

                        holder.messageContainer.getLayoutParams().width = width;
                        holder.messageContainer.getLayoutParams().height = height;

                        holder.sticker.getLayoutParams().width = width;
                        holder.sticker.getLayoutParams().height = height;
                    }
                });
            } else {
                holder.sticker.setAutoResize(false);
            }
        }

        if (!setFullImage) {
            // full image not loaded, fall back to the thumbnail
            File file = new File(FileStore.fullpath(info.getThumbnailPath()));
            // check if thumbnail is present in the file system
            if (FileStore.exists(info.getThumbnailPath()) && file.canRead()) {
                String path = FileStore.fullpath(info.getThumbnailPath());
                // Below the transfer threshold the thumbnail is not shown; the forced spinner
                // keeps its path as the tag.
                if (transferFullReached) {
                    updateSizeFromThumbnail(info);

                    if (holder.fileId != info.getId()) {
                        showPlaceholder(false, holder, path);
                    }
                    holder.sticker.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    // remove the current image
                    holder.sticker.setImageBitmap(null);

                    int w = customWidth != -1 ? customWidth : getStickerSize();
                    int h = customHeight != -1 ? customHeight : getStickerSize();
                    holder.messageContainer.getLayoutParams().width = w;
                    holder.messageContainer.getLayoutParams().height = h;

                    // set thumbnail image
                    final boolean setAnimationCallback = holder.fileId != info.getId();
                    holder.sticker.setImagePath(path, w, h, false,
                        setAnimationCallback, info.getId());
                    // A thumbnail shown for a namek contact still marks the download as pending.
                    // setThumbImage then stops the full-file download below from starting.
                    if (NamekUtils.isNamekContact(info.getPeer())) {
                        namekDownloadPending = true;
                    }
                    setThumbImage = true;

                } // file transfer didn't reach full image transfer: present placeholder
                else if (holder.fileId != info.getId()) {
                    showPlaceholder(true, holder, path);
                }
            }
            // thumbnail not available
            else {
                // No readable thumbnail: past the threshold, a thumbnail download is requested and
                // the themed broken sticker is shown at default size meanwhile.
                if (transferFullReached) {
                    // remove the current image
                    holder.sticker.setImageBitmap(null);

                    holder.sticker.setMHeight(getStickerSize());
                    holder.sticker.setMWidth(getStickerSize());

                    // download the thumbnail
                    String path = FileStore.fullpath(info.getThumbnailPath());
                    DownloadManager2.getInstance().download(info.getThumbnailPath().getPath(), path);

                    // set broken sticker
                    TypedValue attrResId = new TypedValue();
                    if (activity != null && activity.getTheme() != null) {
                        activity.getTheme()
                            .resolveAttribute(R.attr.stickerHolder, attrResId, true);
                        holder.sticker.setImageResource(attrResId.resourceId);
                        holder.sticker.setScaleType(ImageView.ScaleType.FIT_CENTER);

                        // Update frame size
                        holder.messageContainer.getLayoutParams().width = getStickerSize();
                        holder.messageContainer.getLayoutParams().height = getStickerSize();
                    }

                    // file transfer didn't reach full image transfer: present placeholder
                } else if (holder.fileId != info.getId()) {
                    // An empty tag here means any later call with a real path resets the view
                    // again.
                    showPlaceholder(true, holder, "");
                }
            }

            // namek contact: show placeholder and download the full file
            if (NamekUtils.isNamekContact(info.getPeer()) && !setThumbImage) {
                String path = FileStore.fullpath(info.getFilePath());
                showPlaceholder(true, holder, path);
                DownloadManager2.getInstance().download(info.getFilePath().getPath(), path);

                animating = false;
                animateFadeIn = false;
                namekDownloadPending = true;
            }
        }

        // Playback resumes if the GIF should play, a fade is pending, or a saved frame or repeat
        // count is nonzero.
        if (this.animating || this.animateFadeIn || this.animationRepeat != 0
            || this.animationFrame != 0) {
            animateSticker(holder.sticker, false, info.getFilePath());
        }
    }

    /**
     * Update width and height based on thumbnail size
     *
     * @param info  File transfer information
     */
    private void updateSizeFromThumbnail(FileTransferInfo info) {
        if (customWidth == -1 || customHeight == -1) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds, only outWidth and outHeight are filled; no bitmap is
            // allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(FileStore.fullpath(info.getThumbnailPath()), options);

            // Scales the thumbnail so its longer side matches the sticker size. With a size of 200
            // and a 100x50 thumbnail, ratio = min(2, 4) = 2, giving 200x100. A 50x100 thumbnail
            // gives 100x200. A square one takes the first branch, giving 200x200.
            float ratio = Math.min(
                (float) getStickerSize() / options.outWidth, (float) getStickerSize() / options.outHeight);
            if (options.outWidth <= options.outHeight) {
                customWidth = (int) (options.outWidth * ratio);
                customHeight = getStickerSize();
            } else {
                customHeight = (int) (options.outHeight * ratio);
                customWidth = getStickerSize();
            }
        }
    }

    private void getBubbleMargins() {
        // Named for margins, but it only tells the fragment that empty space was clicked.
        this.adapter.emptySpaceClicked();
    }

    @Override
    public void onAnimationStep(int frame, int repeat) {
        // Saving the position lets a recycled or rebound view continue from this frame and repeat.
        this.animationFrame = frame;
        this.animationRepeat = repeat;
    }

    @Override
    public void onAnimationEnded() {
        // Only animating is cleared; the saved frame and repeat values are kept.
        this.animating = false;
    }

    /**
     * Configure animation status
     *
     * @param bool  true or false
     */
    protected void setAnimate(boolean bool) {
        this.animating = bool;
    }

    /**
     * Configure animation fading in status
     *
     * @param bool  true or false
     */
    protected void setAnimateFadeIn(boolean bool) {
        this.animateFadeIn = bool;
    }

    /**
     * Animate sticker
     *
     * @param view          Gif view (sticker)
     * @param initialState  Start the animation regardless of the current state
     * @param path          File path
     */
    protected void animateSticker(final GifView view, boolean initialState, final FileStorePath path) {
        // The fade path runs only for non-user calls with a pending fade. The flag is cleared
        // first, so the fade happens once per request.
        if (!initialState && this.animateFadeIn) {
            this.animateFadeIn = false;

            // clear animation, if needed
            if (view.getAnimation() != null) {
                view.getAnimation().setAnimationListener(null);
                view.clearAnimation();
            }

            // The fade goes from fully transparent to opaque over 1000 ms.
            AlphaAnimation fade = new AlphaAnimation(0, 1);
            fade.setDuration(1000);
            view.startAnimation(fade);
            fade.setAnimationListener(new Animation.AnimationListener() {

                @Override public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // file does exist
                    if (path != null && FileStore.exists(path) && animating) {
                        // start the animation on our own
                        view.setAnimationCallback(FileTransferStickerView.this);
                        view.startAnimation(animationFrame, animationRepeat);
                    }
                }

                @Override public void onAnimationRepeat(Animation animation) {}
            });
        } else if (initialState || (path != null && FileStore.exists(path) && this.animating
            && (view.getAnimation() == null || view.getAnimation().hasEnded()))
            || this.animationRepeat != 0 || this.animationFrame != 0) {
            view.setAnimationCallback(FileTransferStickerView.this);
            view.startAnimation(this.animationFrame, this.animationRepeat);
        }
    }

    @Override
    public int getViewType() {
        // Incoming and outgoing stickers report different types, matching their different layouts.
        return isIncoming() ? 6 : 7;
    }

    /**
     * Reset sticker views
     *
     * @param view    Entry item view
     * @param holder  Holder
     */
    private void resetStickerViews(final View view, final StickerViewHolder holder) {
        // Hidden until the state binding decides to show it, so unhandled states render nothing.
        holder.messageContainer.setVisibility(View.GONE);

        // clear listeners
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);

        // clear icons and background
        holder.sendingIcon.setImageBitmap(null);
        // statusIcon exists only on outgoing holders; calling this on an incoming holder would
        // throw NullPointerException.
        if (!holder.flagged) {
            holder.statusIcon.setVisibility(View.GONE);
        }
        // Auto-resize is off by default; loadStickerImage turns it on only when no size is known.
        holder.sticker.setAutoResize(false);

        // reset container to the default size
        holder.messageContainer.getLayoutParams().width = getStickerSize();
        holder.messageContainer.getLayoutParams().height = getStickerSize();

        // reset status bar
        setStatusBarBackground(holder.statusBar, holder.flagged, null);
        setStatusBarVisibility(holder.statusBar);
    }

    /**
     * Show placeholder on entry item
     *
     * @param up      Reset even if the path is unchanged
     * @param holder  Holder
     * @param path    File path
     */
    private void showPlaceholder(boolean up, final StickerViewHolder holder,
        final String path) {
        // The tag holds the path the sticker last showed or loaded, and is used to detect that a
        // recycled view already shows this file.
        final String fullPath = (String) holder.sticker.getTag();

        // With up false and the same path already tagged, nothing changes. For example, a rebind
        // of an unchanged file keeps its image instead of flashing the spinner. A null tag counts
        // as empty.
        if (up || TextUtils.isEmpty(fullPath) || !fullPath.equals(path)) {
            // cancel any previous work being done
            GifView.cancelPotentialWork(null, holder.sticker);
            // cancel animation callback
            holder.sticker.setAnimationCallback(null);
            // clear current image
            holder.sticker.setImageBitmap(null);
            // don't auto-resize, we'll set an image
            holder.sticker.setAutoResize(false);
            // display a loading icon
            holder.sticker.setImageDrawable(
                ContextCompat.getDrawable(holder.sticker.getContext(), R.drawable.vf_progress_spinner));
            // keep the path as tag to detect view reuse
            holder.sticker.setTag(path);
            // fallback to center
            holder.sticker.setScaleType(ImageView.ScaleType.CENTER);
            // holder with fixed size for progress bar
            holder.messageContainer.getLayoutParams().width = getStickerSize();
            holder.messageContainer.getLayoutParams().height = getStickerSize();
            holder.sticker.getLayoutParams().height = getStickerSize();
            holder.sticker.getLayoutParams().width = getStickerSize();
        }
    }

    /**
     * @return rendered sticker size
     */
    private int getStickerSize() {
        if(activity != null) {
            // The dimension is truncated to whole pixels; the fragment's media bubble width is
            // used only when no activity is held.
            return (int) activity.getResources().getDimension(R.dimen.chat_bubble_ft_image_video_width);
        }
        else {
            return adapter.getMediaBubbleWidth();
        }

    }

    /**
     * Extends the base holder with the sticker views and the ID of the file last bound.
     */
    private class StickerViewHolder extends ViewHolder {

        /**
         * Sticker view
         */
        GifView sticker;

        /**
         * Message container view
         */
        LinearLayout messageContainer;

        /**
         * Participant name view
         */
        TextView participantName4;

        /**
         * Status bar
         */
        RelativeLayout statusBar;

        /**
         * File id so that we don't reuse thumbnail with wrong loaded fullsize image
         */
        int fileId;

    }

}

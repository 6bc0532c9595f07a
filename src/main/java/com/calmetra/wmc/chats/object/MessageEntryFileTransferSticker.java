/*
 * Renders a sticker sent or received by file transfer as a chat bubble. The layout depends on
 * direction: left or right, with a group variant for incoming messages from a group-chat peer.
 * getViewSticker builds or reuses a view holder and then calls the incoming or outgoing setup
 * method. Each setup method first calls resetView, then shows the sticker, the progress bar or the
 * status icons according to the transfer state. setStickerImage loads the file, else the
 * thumbnail, else a placeholder from the theme, and records the transfer id in the holder. The
 * mAnimate flag, set through setAnimate, makes the next render fade the sticker in and then play
 * it, and is cleared once used; a tap plays it at once.
 */
package com.calmetra.wmc.chats.object;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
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
import com.dortatra.wcl.URIUtils;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.calmetra.wmc.chats.ui.BaseChatFragment;
import com.calmetra.wmc.chats.ui.ChatAdapter;
import com.calmetra.wmc.chats.ui.ChatListFragment;
import com.calmetra.wmc.components.GifView;
import com.calmetra.wmc.modules.ModuleManager;

/**
 * One bubble per entry. The bubble's GIF view, progress bar and status views are cached in a
 * FileTransferStickerViewHolder stored as the view's tag, so a recycled view skips the
 * findViewById lookups.
 */
public class MessageEntryFileTransferSticker extends MessageEntry
{

    // Maximum number of times the sticker GIF is repeated
    private static final int COUNTER_REPEAT_GIF = 3;

    /**
     * One-shot request to animate on the next render. Both setup methods clear it right after
     * starting the fade-in, so a later rebind of the same entry does not replay the fade.
     */
    protected boolean mAnimate = false;

    private int mCounterRetry = 0;

    /**
     * Used to resolve the theme's stickerHolder attribute and passed to setMessageStatus.
     * Placeholder images are skipped when it is null.
     */
    protected Activity mActivity;

    /**
     * The chat fragment goes into a field declared in a superclass. The bubble width, the
     * background dialog and empty-space clicks all come from that fragment.
     */
    public MessageEntryFileTransferSticker(Activity activity, BaseChatFragment chatFragment, Entry entry)
    {
        super(entry);
        this.mActivity = activity;
        this.mChatFragment = chatFragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent, LayoutInflater inflater, ChatAdapter chatAdapter)
    {
        // The adapter argument is ignored; the view is always built from this entry's own wrapper.
        return getViewSticker(position, convertView, parent, inflater, mMessageWrapper);
    }

    /**
     * Get view sticker.
     * 
     * @param position position of the view
     * @param convertView view to be reused
     * @param parent parent viewgroup
     * @param inflater layout inflater
     * @param entryWrapper message wrapper
     * @return view recycled
     */
    public View getViewSticker(int position,
                               View convertView,
                               ViewGroup parent,
                               LayoutInflater inflater,
                               EntryWrapper entryWrapper)
    {
        final FileTransferStickerViewHolder chatHolder;

        // A new holder is built when the recycled view carries no sticker holder or one made for
        // the other direction. The two directions inflate different layouts, and only the outgoing
        // one has the sending animation view that resetView touches.
        if (convertView == null || convertView.getTag() == null || !(convertView.getTag() instanceof FileTransferStickerViewHolder)
            || entryWrapper.getEntry().isIncoming() != ((FileTransferStickerViewHolder) convertView.getTag()).incoming)
        {
            chatHolder = new FileTransferStickerViewHolder();
            if (entryWrapper.getEntry().isIncoming())
            {
                // Incoming stickers whose peer URI is a group-chat URI use the group left layout
                // instead of the one-to-one left layout.
                if (GroupChatUtils.isGroupChatURI(entryWrapper.getEntry().getPeer()))
                {
                    convertView = inflater.inflate(R.layout.group_chat_balloon_left_file_transfer_sticker, parent,
                                                   false);
                }
                else
                {
                    convertView = inflater.inflate(R.layout.chat_balloon_left_file_transfer_sticker, parent, false);
                }
            }
            else
            {
                convertView = inflater.inflate(R.layout.chat_balloon_right_file_transfer_sticker, parent, false);
                // Only outgoing holders get a sending animation view; it stays null for incoming
                // ones.
                chatHolder.sendingAnimation = (ImageView) convertView.findViewById(R.id.iv_sending_animation_sticker);
            }

            chatHolder.messageContainer = (LinearLayout) convertView.findViewById(R.id.ll_message_container);
            chatHolder.imageViewSticker = (GifView) convertView.findViewById(R.id.iv_file_transfer_sticker);
            chatHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_progressbar);
            chatHolder.participantName = (TextView) convertView.findViewById(R.id.tv_participant_name);
            chatHolder.time = (TextView) convertView.findViewById(R.id.tv_message_time);
            chatHolder.status = (ImageView) convertView.findViewById(R.id.iv_message_status_failed);
            chatHolder.statusFailed = (ImageView) convertView.findViewById(R.id.iv_message_status_failed);
            // Recorded so that the reuse test above can spot a direction mismatch on the next
            // bind.
            chatHolder.incoming = entryWrapper.getEntry().isIncoming();
            chatHolder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.cb_delete);
            chatHolder.statusWrapper = (RelativeLayout) convertView.findViewById(R.id.rl_status_bar);
            // Set once per inflated view, since the repeat limit is the same for every bind.
            chatHolder.imageViewSticker.setMaxRepeat(COUNTER_REPEAT_GIF);
            convertView.setTag(chatHolder);
        }
        else
        {
            chatHolder = (FileTransferStickerViewHolder) convertView.getTag();
        }

        // Both setup methods begin with resetView, which removes the bubble-wide click listeners.
        // The listeners below are therefore attached after this call, and moving them above it
        // would lose them.
        if (entryWrapper.getEntry().isIncoming())
        {
            setIncomingFileTransferViewComponents(chatHolder, entryWrapper, convertView);
        }
        else
        {
            setOutgoingFileTransferViewComponents(chatHolder, entryWrapper, convertView);
        }

        // A long press on the sticker uses the base class's listener for this position. A long
        // press elsewhere in the bubble opens the background selection dialog instead.
        chatHolder.imageViewSticker.setOnLongClickListener(longClickListner(mChatFragment, position, convertView));

        chatHolder.messageContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                emptySpaceClicked();
            }
        });

        chatHolder.imageViewSticker.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // A tap replays the GIF at once, without the fade-in used for the automatic
                // animation.
                animateSticker(chatHolder.imageViewSticker, true);
            }
        });

        // Taps on the empty area around the sticker make no click sound.
        chatHolder.messageContainer.setSoundEffectsEnabled(false);
        chatHolder.messageContainer.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        convertView.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                emptySpaceClicked();
            }
        });
        convertView.setSoundEffectsEnabled(false);
        convertView.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                mChatFragment.showBackgroundSelectionDialog();
                return true;
            }
        });

        setStatusBarVisibility(chatHolder.statusWrapper);

        setOncallMessageStatus(convertView);
        return convertView;
    }

    /**
     * Pre-configure the incoming view.
     * 
     * @param chatHolder chat holder
     * @param entryWrapper entry wrapper
     * @param convertView chat bubble view
     */
    private void setIncomingFileTransferViewComponents(FileTransferStickerViewHolder chatHolder,
                                                       EntryWrapper entryWrapper,
                                                       View convertView)
    {
        // Shared holder state is reset first so nothing from a previous entry survives a recycle.
        // For example, a progress bar left visible by a transferring entry is hidden again.
        resetView(convertView, chatHolder);
        setDeleteMode(chatHolder, chatHolder.imageViewSticker);

        // The entry must be a FileTransferEntry; any other entry type throws ClassCastException
        // here.
        FileTransferInfo data = ((FileTransferEntry) entryWrapper.getEntry()).getData();

        chatHolder.time.setText(entryWrapper.getTimestamp());
        // A neutral status is set first, and only the failure states below replace it. Here the
        // XMS flag comes from the transfer tech alone, while the outgoing side also checks the
        // peer's scheme.
        setMessageStatus(mActivity,
                         chatHolder.status,
                         chatHolder.statusFailed,
                         null,
                         InstantMessageWrapper.InstantMessageWrapperState.STATE_UNDEFINED,
                         data.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                         entryWrapper.getEntry());

        switch(data.getState())
        {
            // Finished transfers show the sticker. It fades in when animation was requested or
            // when the transfer is not yet marked displayed, so a newly received sticker plays on
            // its first render.
            case FT_STATE_DELIVERED:
            case FT_STATE_TRANSFERRED:
            case FT_STATE_DISPLAYED:
                chatHolder.messageContainer.setVisibility(View.VISIBLE);

                setStickerImage(chatHolder, data);

                if (mAnimate || !data.isDisplayed())
                {
                    animateSticker(chatHolder.imageViewSticker, false);
                    mAnimate = false;
                }

                break;
            case FT_STATE_PENDING_ACCEPT:
                // Rendering an incoming transfer that is pending acceptance accepts it, saving to
                // the entry's stored file path. The container stays hidden from resetView until a
                // later state redraws the bubble.
                FileTransferAPI.acceptFileTransfer(data.getId(), data.getFilePath());
                break;
            // In-progress states show only the progress bar; the sticker container stays hidden.
            case FT_STATE_IDLE:
            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFERRING:
                chatHolder.progressBar.setVisibility(View.VISIBLE);
                break;
            case FT_STATE_PENDING_RESUME:
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                // Every failure-like state, including pending resume, gets the failed status and
                // the placeholder image.
                setMessageStatus(mActivity,
                                 chatHolder.status,
                                 chatHolder.statusFailed,
                                 null,
                                 InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED,
                                 data.getTech() == FileTransferInfo.Tech.FT_TECH_XMS,
                                 entryWrapper.getEntry());

                chatHolder.messageContainer.setVisibility(View.VISIBLE);

                // The placeholder is sized as a square whose sides are the media bubble width.
                chatHolder.imageViewSticker.setMHeight(mChatFragment.getMediaBubbleWidth());

                chatHolder.imageViewSticker.setMWidth(mChatFragment.getMediaBubbleWidth());
                // Set default fail sticker image
                TypedValue tv = new TypedValue();
                if (mActivity != null && mActivity.getTheme() != null)
                {
                    // With resolveRefs set to true, tv.resourceId ends up as the drawable the
                    // current theme maps stickerHolder to.
                    mActivity.getTheme().resolveAttribute(R.attr.stickerHolder, tv, true);
                    chatHolder.imageViewSticker.setImageResource(tv.resourceId);
                }
                // Recorded so that the next setStickerImage call for this same transfer passes
                // false as its changed-transfer flag.
                chatHolder.fileTransferId = data.getId();
                break;
            default:
                break;
        }
    }

    /**
     * Pre-configure the outgoing view.
     * 
     * @param chatHolder chat holder
     * @param entryWrapper entry wrapper
     * @param convertView chat bubble view
     */
    private void setOutgoingFileTransferViewComponents(FileTransferStickerViewHolder chatHolder,
                                                       EntryWrapper entryWrapper,
                                                       View convertView)
    {
        resetView(convertView, chatHolder);
        setDeleteMode(chatHolder, chatHolder.imageViewSticker);
        FileTransferInfo data = ((FileTransferEntry) entryWrapper.getEntry()).getData();
        // Unlike the incoming side, the outgoing container and sticker are shown in every state,
        // so the sticker stays visible while it is being sent.
        chatHolder.messageContainer.setVisibility(View.VISIBLE);

        setStickerImage(chatHolder, data);

        // Only the explicit request triggers animation here; outgoing stickers have no
        // not-yet-displayed trigger.
        if (mAnimate)
        {
            animateSticker(chatHolder.imageViewSticker, false);

            mAnimate = false;
        }

        // The bubble counts as XMS when the transfer tech says so or when the peer URI's scheme
        // maps to SCHEMA_SMS, whatever the tech.
        boolean isXms =
                        data.getTech() == FileTransferInfo.Tech.FT_TECH_XMS
                                        || URIUtils.Schema.fromString(entryWrapper.getEntry().getPeer().getScheme()) == URIUtils.Schema.SCHEMA_SMS;

        // Baseline status. The delivery states below override it only when the module flag is
        // enabled; otherwise this undefined status remains.
        setMessageStatus(mActivity,
                         chatHolder.status,
                         chatHolder.statusFailed,
                         chatHolder.sendingAnimation,
                         InstantMessageWrapper.InstantMessageWrapperState.STATE_UNDEFINED,
                         isXms,
                         entryWrapper.getEntry());

        switch(data.getState())
        {
            case FT_STATE_DELIVERED:
                // Delivered, transferred and displayed each map to their own status only when
                // ChatListFragment's msrp_show_delivery_status_notification argument is enabled.
                if (ModuleManager.isBoolArgumentEnabled(ChatListFragment.class.getName(),
                                                        "msrp_show_delivery_status_notification"))
                {
                    setMessageStatus(mActivity,
                                     chatHolder.status,
                                     chatHolder.statusFailed,
                                     chatHolder.sendingAnimation,
                                     InstantMessageWrapper.InstantMessageWrapperState.STATE_DELIVERED,
                                     isXms,
                                     entryWrapper.getEntry());
                }
                break;
            // A finished upload is shown as sent, while delivered and displayed have their own
            // states.
            case FT_STATE_TRANSFERRED:
                if (ModuleManager.isBoolArgumentEnabled(ChatListFragment.class.getName(),
                                                        "msrp_show_delivery_status_notification"))
                {
                    setMessageStatus(mActivity,
                                     chatHolder.status,
                                     chatHolder.statusFailed,
                                     chatHolder.sendingAnimation,
                                     InstantMessageWrapper.InstantMessageWrapperState.STATE_SENT,
                                     isXms,
                                     entryWrapper.getEntry());
                }

                break;

            case FT_STATE_DISPLAYED:
                if (ModuleManager.isBoolArgumentEnabled(ChatListFragment.class.getName(),
                                                        "msrp_show_delivery_status_notification"))
                {
                    setMessageStatus(mActivity,
                                     chatHolder.status,
                                     chatHolder.statusFailed,
                                     chatHolder.sendingAnimation,
                                     InstantMessageWrapper.InstantMessageWrapperState.STATE_DISPLAYED,
                                     isXms,
                                     entryWrapper.getEntry());
                }
                break;

            // Set progressbar visibility and if msrp show sending icon
            case FT_STATE_IDLE:
            case FT_STATE_CONNECTING:
            case FT_STATE_TRANSFERRING:
                // There is no break here. Idle, connecting and transferring show the progress bar
                // and then fall into the sending status below; queued and pending-accept get only
                // the sending status.
                chatHolder.progressBar.setVisibility(View.VISIBLE);

            case FT_STATE_TRANSFER_QUEUE:
            case FT_STATE_PENDING_ACCEPT:
                if (ModuleManager.isBoolArgumentEnabled(ChatListFragment.class.getName(),
                                                        "msrp_show_delivery_status_notification"))
                {
                    setMessageStatus(mActivity,
                                     chatHolder.status,
                                     chatHolder.statusFailed,
                                     chatHolder.sendingAnimation,
                                     InstantMessageWrapper.InstantMessageWrapperState.STATE_SENDING,
                                     isXms,
                                     entryWrapper.getEntry());
                }
                break;
            case FT_STATE_PENDING_RESUME:
            case FT_STATE_FAILED:
            case FT_STATE_CANCELLED_LOCALLY:
            case FT_STATE_CANCELLED_REMOTELY:
            case FT_STATE_EXPIRED:
                // Failure states show the failed status whether or not the module flag is enabled.
                setMessageStatus(mActivity,
                                 chatHolder.status,
                                 chatHolder.statusFailed,
                                 chatHolder.sendingAnimation,
                                 InstantMessageWrapper.InstantMessageWrapperState.STATE_FAILED,
                                 isXms,
                                 entryWrapper.getEntry());

                break;
        }

        chatHolder.time.setText(entryWrapper.getTimestamp());
    }

    /**
     * Set the sticker image into holder.
     * 
     * @param chatHolder chat holder
     * @param data file transfer data
     */
    private void setStickerImage(FileTransferStickerViewHolder chatHolder, FileTransferInfo data)
    {
        // Tracks whether the full file loaded, so the thumbnail is tried only as a fallback.
        boolean imagePathSet = false;
        // File exists, try to set it
        if (FileStore.exists(data.getFilePath()))
        {
            // The changed-transfer flag is true when this holder last drew a different transfer
            // id. For example, a holder that last held id 5 and now gets id 7 passes true, while
            // rebinding id 7 passes false.
            imagePathSet = chatHolder.imageViewSticker.setImagePath(FileStore.fullpath(data.getFilePath()),
                                                                    mChatFragment.getMediaBubbleWidth(),
                                                                    mChatFragment.getMediaBubbleWidth(),
                                                                    false,
                                                                    false,
                                                                    chatHolder.fileTransferId != data.getId(), null, -1);
        }

        if (!imagePathSet)
        {
            // Image not set, try the thumbnail
            if (FileStore.exists(data.getThumbnailPath()))
            {
                // The thumbnail's return value is not checked, so the placeholder branch is
                // reached only when the thumbnail file does not exist.
                chatHolder.imageViewSticker.setImagePath(FileStore.fullpath(data.getThumbnailPath()),
                                                         mChatFragment.getMediaBubbleWidth(),
                                                         mChatFragment.getMediaBubbleWidth(),
                                                         false,
                                                         false,
                                                         chatHolder.fileTransferId != data.getId(), null, -1);
            }
            else
            { // Set default loading sticker image

                // Same square placeholder as the failure case, shown while neither the file nor
                // the thumbnail exists.
                chatHolder.imageViewSticker.setMHeight(mChatFragment.getMediaBubbleWidth());

                chatHolder.imageViewSticker.setMWidth(mChatFragment.getMediaBubbleWidth());

                TypedValue tv = new TypedValue();
                if (mActivity != null && mActivity.getTheme() != null)
                {
                    mActivity.getTheme().resolveAttribute(R.attr.stickerHolder, tv, true);
                    chatHolder.imageViewSticker.setImageResource(tv.resourceId);
                }
            }
        }
        // This runs after both loads, so the comparisons above see the previous id. Setting it
        // earlier would make the changed-transfer flag always false.
        chatHolder.fileTransferId = data.getId();
    }

    private void emptySpaceClicked()
    {
        mChatFragment.emptySpaceClicked();
    }

    /**
     * Called from outside to request a fade-in on the next getView; getAnimate reads the flag
     * back.
     */
    protected void setAnimate(boolean animate)
    {
        this.mAnimate = animate;
    }

    public boolean getAnimate()
    {
        return mAnimate;
    }

    /**
     * Animate the sticker. When not triggered by a click, the sticker fades in
     * first and its animation starts when the fade ends.
     * 
     * @param sticker sticker to animate
     * @param onClick true if clicked false else
     */
    protected void animateSticker(final GifView sticker, final boolean onClick)
    {
        // stop animation and remove listener
        if (sticker.getAnimation() != null)
        {
            // The listener is detached before clearing, because clearing a running fade may fire
            // its end callback and start the GIF.
            sticker.getAnimation().setAnimationListener(null);
            sticker.clearAnimation();
        }
        // Playback of the previous GIF is stopped so that each call restarts it from the
        // beginning.
        if (sticker.isGif())
        {
            sticker.stopAnimation();
        }

        if (!onClick)
        {
            // The sticker fades from fully transparent to opaque over 1000 ms. The GIF starts only
            // in onAnimationEnd, so the fade and the playback do not overlap.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(1000L);
            sticker.startAnimation(alphaAnimation);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    // This no-argument call is GifView's own playback start, not
                    // View.startAnimation(Animation) as used for the fade.
                    sticker.startAnimation();

                }
            });
        }
        else
        {
            // A click skips the fade and starts playback immediately.
            sticker.startAnimation();
        }
    }

    @Override
    public int getViewType()
    {
        // Uses the same ordinals as other file-transfer entries, split only by direction. A
        // recycled view of that type may hold another holder type, which the instanceof test in
        // getViewSticker catches.
        return (isIncoming() ? MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_INCOMING.ordinal()
                        : MESSAGE_ENTRY_TYPE.MESSAGE_ENTRY_FILE_TRANSFER_OUTGOING.ordinal());
    }

    /**
     * Reset view.
     * 
     * @param convertView view to be reseted
     * @param chatHolder the view holder
     */
    private void resetView(View convertView, FileTransferStickerViewHolder chatHolder)
    {
        // The container and the progress bar start hidden; each state branch shows again only what
        // it needs.
        chatHolder.messageContainer.setVisibility(View.GONE);
        chatHolder.progressBar.setVisibility(View.GONE);
        // Bubble-wide handlers are removed here, and getViewSticker attaches new ones after setup.
        convertView.setOnClickListener(null);
        convertView.setOnLongClickListener(null);
        chatHolder.status.setImageBitmap(null);
        // Only outgoing holders have a sending animation view to hide.
        if (!chatHolder.incoming)
        { // outgoing view
            chatHolder.sendingAnimation.setVisibility(View.GONE);
        }
        // The width is fixed to the media bubble width so that a recycled bubble does not keep
        // another entry's width.
        chatHolder.messageContainer.getLayoutParams().width = mChatFragment.getMediaBubbleWidth();

        setBackgroundStatus(chatHolder.statusWrapper, chatHolder.incoming, null);
        setStatusBarVisibility(chatHolder.statusWrapper);
    }

    /**
     * Adds the sticker-specific views to the base instant-message holder; one instance lives in
     * each bubble's tag.
     */
    private class FileTransferStickerViewHolder extends MessageEntry.InstantMessageViewHolder
    {
        TextView participantName;

        LinearLayout messageContainer;

        GifView imageViewSticker;

        ProgressBar progressBar;

        /**
         * Id of the transfer last drawn into this holder, 0 on a fresh holder. setStickerImage
         * compares it with the new id to tell a new sticker from a rebind.
         */
        int fileTransferId;

        RelativeLayout statusWrapper;
    }
}

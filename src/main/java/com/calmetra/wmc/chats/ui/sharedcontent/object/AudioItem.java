/*
 * Binds one audio file transfer to an AudioViewHolder and drives playback through the AudioManager
 * singleton. onBindViewHolder resets the cell, colours it by direction and wires either click
 * listeners or the drag-aware touch listener. If this transfer is already playing, it also
 * restores position and length and re-attaches a callback. performClick toggles selection in edit
 * mode; otherwise it stops or starts playback. The static sPlayingHolder and sPlayingCallback are
 * shared by all AudioItems, so starting one cell can reset the cell that was playing before
 * through that cell's own callback.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.object;

import android.app.Activity;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.calmetra.wmc.chats.ui.BaseChatActivity;
import com.calmetra.wmc.chats.ui.sharedcontent.SharedContentFragment;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.AudioViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holder.GenericViewHolder;
import com.calmetra.wmc.components.IRoundProgressCallback;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.media.MediaUtils;
import com.calmetra.wmc.media.manager.AudioManager;
import com.calmetra.wmc.media.manager.IAudioManager;
import com.calmetra.wmc.media.manager.IAudioManagerCallback;
import com.calmetra.wmc.storage.cache.ImageFetcher;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.List;

public class AudioItem extends GenericItem {
    // Holder and callback last attached to the AudioManager, so that cell can be reset when
    // another cell starts playing.
    private static AudioViewHolder sPlayingHolder;
    private static IAudioManagerCallback sPlayingCallback;

    public AudioItem(FileTransferInfo fileTransferInfo, SharedContentFragment.OnDrag onDrag) {
        super(fileTransferInfo, onDrag);
    }

    @Override
    public int getViewType() {
        return ITEM_TYPE.AUDIO.ordinal();
    }

    /**
     * Returns null; this item supplies no view here, and its cell is filled only by
     * onBindViewHolder.
     */
    @Override
    public View getView(View convertView, ViewGroup parent, Activity activity, LayoutInflater inflater, ImageFetcher imageFetcher) {
        return null;
    }

    /**
     * holderGeneric must be an AudioViewHolder or the cast throws ClassCastException. clickEnabled
     * chooses between plain click and long-click listeners and the touch listener from
     * setTouchListener, which also reports drags.
     */
    public void onBindViewHolder(final GenericViewHolder holderGeneric, final Activity activity, boolean clickEnabled) {
        final AudioViewHolder holder = (AudioViewHolder) holderGeneric;

        // Set item selection status
        updateSelectedState(holderGeneric);

        // ftId has to be set before any callback is built for this holder, because the callbacks
        // filter events by holder.ftId and a recycled holder must drop events for the transfer it
        // showed before.
        holder.ftId = getFtId();
        holder.stop.setVisibility(View.GONE);
        // setInitialProgress also fills the label with the sender's first name or the "me" string.
        setInitialProgress(activity, holder);

        if (isIncoming()) {
            holder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.vf_share_content_audio_bg));
        } else {
            holder.itemView.setBackgroundColor(activity.getResources().getColor(R.color.vf_share_content_audio_me_bg));
        }

        // Just to make sure that we have a progress bar with 100% width!
        holder.progress.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = holder.progress.getLayoutParams();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;

                holder.progress.updateWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });

        if (clickEnabled) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    performClick(activity, holder, null);
                }
            });

            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    boolean performedLongClick = false;

                    // Edit mode starts only when the activity is a BaseChatActivity that is not
                    // already in edit mode; returning false otherwise leaves the long press
                    // unconsumed.
                    if (activity instanceof BaseChatActivity
                            && !((BaseChatActivity) activity).isSharedContentInEditMode()) {
                        performLongClick(activity);
                        performedLongClick = true;
                    }

                    return performedLongClick;
                }
            });
            // Clearing the touch listener removes a drag handler that an earlier bind with
            // clickEnabled false may have left on this recycled view.
            holder.itemView.setOnTouchListener(null);
        } else {
            // setTouchListener clears the click listeners and sends taps to performClick and moves
            // to onDragListener.
            setTouchListener(holder, onDragListener, activity, null);
        }

        IAudioManager audioManager = AudioManager.getInstance();
        // When the cell is rebound while its transfer plays, this holder becomes sPlayingHolder
        // and a new callback replaces the one tied to the old holder. The label then shows the
        // elapsed time instead of the name.
        if (audioManager.isPlaying(getFtId())) {
            holder.name.setText(MediaUtils.getPlayBackTime(audioManager.getAudioCurrentPosition()));
            holder.progress.setMax(audioManager.getAudioDuration());
            holder.progress.setProgress(audioManager.getAudioCurrentPosition());
            showStopButton(holder);

            sPlayingHolder = holder;
            sPlayingCallback = getAudioManagerCallback(activity, holder);
            audioManager.setCallback(sPlayingCallback);
            holder.progress.setRoundProgressCallback(getRoundProgressCallback(holder));
        } else {
            setInitialProgress(activity, holder);
            hideStopButton(holder);
        }

        // The ring and the selection overlay copy the cell's width and height from whichever
        // staggered grid params it carries, support library or twowayview. Any other params leave
        // their size unchanged.
        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            holder.progress.getLayoutParams().width = params.width;
            holder.progress.getLayoutParams().height = params.height;
            holder.selected.getLayoutParams().width = params.width;
            holder.selected.getLayoutParams().height = params.height;
        } else if (holder.itemView.getLayoutParams() instanceof com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams) {
            com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams params =
                    (com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();

            holder.progress.getLayoutParams().width = params.width;
            holder.progress.getLayoutParams().height = params.height;
            holder.selected.getLayoutParams().width = params.width;
            holder.selected.getLayoutParams().height = params.height;
        }
    }

    @Override
    public void performClick(Activity activity, GenericViewHolder holderGeneric, List<GenericItem> groupedItems) {
        boolean isInEditMode = false;
        if (activity instanceof BaseChatActivity) {
            isInEditMode = ((BaseChatActivity) activity).isSharedContentInEditMode();
        }

        // If in edit mode
        if (isInEditMode) {
            // In edit mode a tap only flips selection, updates the overlay and reports the new
            // state to the activity.
            setIsSelected(!isSelected());
            updateSelectedState(holderGeneric);

            ((BaseChatActivity) activity).editItemSelectionChanged(isSelected());

        } else {
            final AudioViewHolder holder = (AudioViewHolder) holderGeneric;

            IAudioManager audioManager = AudioManager.getInstance();
            // A tap on the cell that is playing stops the audio and puts the ring back to 0 and
            // the label back to the name.
            if (audioManager.isPlaying(getFtId())) {
                audioManager.stopAudio();

                setInitialProgress(activity, holder);
                hideStopButton(holder);
            } else {
                // If another holder's transfer is still playing, its stored callback's
                // onAudioCompletion resets that old cell before the static pointers move here. The
                // two statics are always assigned together, so a non-null callback means
                // sPlayingHolder is set.
                if (sPlayingCallback != null && sPlayingHolder != holder && audioManager.isPlaying(sPlayingHolder.ftId)) {
                    sPlayingCallback.onAudioCompletion();
                }
                sPlayingHolder = holder;
                sPlayingCallback = getAudioManagerCallback(activity, holder);
                // The callback is registered before playAudio so that prepared and progress events
                // for this transfer reach this holder.
                audioManager.setCallback(sPlayingCallback);
                // The ring's current progress and max are handed over as ints; after a reset the
                // progress is 0.
                audioManager.playAudio(getAudioFilePath(), getFtId(), (int) holder.progress.getProgress(), (int) holder.progress.getMax());
                // Lets a seek on the ring move the playing audio.
                holder.progress.setRoundProgressCallback(getRoundProgressCallback(holder));

                showStopButton(holder);
            }
        }
    }

    private void hideStopButton(AudioViewHolder holder) {
        holder.stop.setVisibility(View.GONE);
    }

    private void showStopButton(AudioViewHolder holder) {
        holder.stop.setVisibility(View.VISIBLE);
    }

    /**
     * For incoming audio the sender is named in a group chat (getFrom) and the peer otherwise.
     * Only the text before the first space is kept: "Ana Lopez" gives "Ana". A name with no space
     * or a leading space is shown whole, and an empty name gives an empty label. Outgoing audio
     * shows the "me" string.
     */
    private void setContactName(Activity activity, AudioViewHolder holder) {
        if (isIncoming()) {
            String peer;
            if (GroupChatUtils.isGroupChatURI(fileTransferInfo.getPeer())) {
                peer = ContactUtils.getContactName(fileTransferInfo.getFrom());
            } else {
                peer = ContactUtils.getContactName(fileTransferInfo.getPeer());
            }

            String result = "";
            if (!TextUtils.isEmpty(peer)) {
                int firstSpace = peer.indexOf(" ");
                if (firstSpace > 0) {
                    result = peer.substring(0, peer.indexOf(" "));
                } else {
                    // In case the contact name doesn't have any space.
                    result = peer;
                }
            }
            holder.name.setText(result);
        } else {
            holder.name.setText(activity.getString(R.string.group_chat_me));
        }
    }

    /**
     * Progress is zeroed now and again from a runnable posted to the ring's queue, which runs
     * after the current work on the UI thread. The name label is then restored.
     */
    private void setInitialProgress(final Activity activity, final AudioViewHolder holder) {
        holder.progress.post(new Runnable() {
            @Override
            public void run() {
                holder.progress.setProgress(0);
            }
        });

        holder.progress.setProgress(0);
        setContactName(activity, holder);
    }

    /**
     * Each callback is tied to one holder and activity and posts its UI work with runOnUiThread.
     * Prepared and progress events act only when ft_id equals holder.ftId. Completion has no id
     * check and resets the bound holder whenever activity is non-null.
     */
    private IAudioManagerCallback getAudioManagerCallback(final Activity activity, final AudioViewHolder holder) {
        return new IAudioManagerCallback() {
            @Override
            public void onAudioPrepared(final int ft_id, final int duration) {
                if (ft_id == holder.ftId) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // The duration becomes the ring's max, so progress values from
                                // onAudioProgress are on the same scale.
                                holder.progress.setMax(duration);
                            }
                        });
                    }
                }
            }

            @Override
            public void onAudioProgress(final int ft_id, final int progress) {
                if (ft_id == holder.ftId) {
                    if (activity != null) {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                holder.progress.setVisibility(View.VISIBLE);

                                String currentTime = holder.name.getText().toString();
                                String playbackTime = MediaUtils.getPlayBackTime(progress);

                                // The label is rewritten only when the formatted time differs, so
                                // it is not set to identical text on every progress tick.
                                if (!currentTime.equals(playbackTime)) {
                                    holder.name.setText(playbackTime);
                                }

                                holder.progress.setProgress(progress);
                            }
                        });
                    }
                }
            }

            @Override
            public void onAudioCompletion() {
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setInitialProgress(activity, holder);
                            hideStopButton(holder);
                        }
                    });
                }
            }
        };
    }

    /**
     * On a seek the ring's own current progress, not the seekTime argument, is passed to seekTo.
     * This happens only while this holder's transfer is playing.
     */
    private IRoundProgressCallback getRoundProgressCallback(final AudioViewHolder holder) {
        return new IRoundProgressCallback() {
            @Override
            public void onSeek(double seekTime) {
                IAudioManager audioManager = AudioManager.getInstance();
                if (audioManager.isPlaying(holder.ftId)) {
                    audioManager.seekTo((int) holder.progress.getProgress());
                }
            }
        };
    }

    public boolean isIncoming() {
        return fileTransferInfo.isIncoming();
    }

    public int getFtId() {
        return fileTransferInfo.getId();
    }

    /**
     * Passes the transfer's stored file path through FileStore.fullpath; the result is the path
     * given to playAudio.
     */
    public String getAudioFilePath() {
        return FileStore.fullpath(fileTransferInfo.getFilePath());
    }

    @Override
    public GalleryItem getGalleryItem() {
        return null;
    }
}

/*
 * Represents one shared audio file and binds it into an AudioViewHolder, playing it through the
 * singleton AudioPlayer from AudioPlayerManager. A click either toggles selection in edit mode or
 * checks storage permission and starts playback from the ring's current position. Because holders
 * are recycled, binding writes this item's id into holder.itemId and restores the playing UI when
 * the player is already on this id. The prepared and progress callbacks compare event ids against
 * holder.itemId, so a holder reused for another item ignores them. The idle label is durationText,
 * set through setAudioDuration.
 */
package com.calmetra.wmc.chats.ui.sharedcontent.items;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.sharedcontent.DragListener;
import com.calmetra.wmc.chats.ui.sharedcontent.EditModeController;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.AudioViewHolder;
import com.calmetra.wmc.chats.ui.sharedcontent.holders.SelectableViewHolder;
import com.calmetra.wmc.components.IRoundProgressCallback;
import com.calmetra.wmc.gallery.GalleryItem;
import com.calmetra.wmc.media.PlayBackTimeFormatter;
import com.calmetra.wmc.media.audio.AudioPlayer;
import com.calmetra.wmc.media.audio.AudioPlayerManager;
import com.calmetra.wmc.media.audio.AudioPlayerCallback;
import com.calmetra.wmc.permissions.PermissionHelper;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

import java.util.Date;
import java.util.List;

public class AudioItem extends SharedContentItem {

    // Item properties
    private boolean incoming;
    private FileStorePath filePath;
    /**
     * Shown in the name view whenever playback is reset; null until setAudioDuration is called.
     */
    private String durationText;

    /**
     * Basic constructor
     *
     * @param id                 Id of the item
     * @param isIncoming         True if incoming or False if outgoing
     * @param filePath           File store path of the file
     * @param dragListener       Drag listener
     * @param editModeController Edit mode controller
     * @param mediaUri           Media URI
     */
    public AudioItem(int id, int count, Date dateFormatted, boolean isIncoming, URI uri, FileStorePath filePath, boolean isReceivedDuring, DragListener dragListener, EditModeController editModeController, URI mediaUri) {
        super(id, count, dateFormatted, isReceivedDuring, dragListener, editModeController, mediaUri);

        incoming = isIncoming;
        this.filePath = filePath;
    }

    public void onBindViewHolder(final SelectableViewHolder viewHolder, final Activity activity, boolean enableClick, boolean enabledSpamContacts) {
        // The cast requires the adapter to create an AudioViewHolder for view type 4.
        final AudioViewHolder holder = (AudioViewHolder) viewHolder;

        // Check if the item is selected and display the selection UI, if needed
        updateSelectedState(viewHolder);

        // Must be set before any callback is built below, since the prepared and progress
        // callbacks match incoming ids against this field.
        holder.itemId = getItemId();

        holder.stopButton.setVisibility(View.GONE);
        // The stop button is drawn at 60 percent scale when enabledSpamContacts is true, otherwise
        // at full size.
        ViewCompat.setScaleX(holder.stopButton, (enabledSpamContacts) ? 0.6F : 1.0F);
        ViewCompat.setScaleY(holder.stopButton, (enabledSpamContacts) ? 0.6F : 1.0F);

        resetProgress(holder);

        if (isIncoming()) {
            holder.backgroundView.setBackgroundColor(ContextCompat.getColor(activity, R.color.vf_share_content_audio_bg));
        } else {
            holder.backgroundView.setBackgroundColor(ContextCompat.getColor(activity, R.color.vf_share_content_audio_me_bg));
        }


        // Deferred with post so the ring is stretched to match its parent after the current
        // binding work has finished.
        holder.progressView.post(new Runnable() {
            @Override
            public void run() {
                holder.progressView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                holder.progressView.updateWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            }
        });

        // Click and long click are used only when enabled; otherwise the base class touch listener
        // takes over with the drag listener.
        if (enableClick) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    performClick(activity, holder, null);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    boolean handled = false;
                    // Long press starts edit mode only when outside it; returning false leaves the
                    // event unconsumed.
                    if (editModeListener != null && !editModeListener.isInEditMode()) {
                        performLongClick();
                        handled = true;
                    }
                    return handled;
                }
            });
            // Clears a drag touch listener left from an earlier binding of this recycled holder.
            holder.itemView.setOnTouchListener(null);
        } else {
            setTouchListener(holder, dragListener, activity, null);
        }

        holder.stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AudioPlayer mediaPlayer = AudioPlayerManager.getInstance();
                // Stops whatever audio is playing, not only this item, then returns this row to
                // its idle state.
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stopAudio();
                    resetProgress(holder);
                    hidePlayControls(holder);
                }
            }
        });

        // Restore the playing state if this item is the one being played
        AudioPlayer mediaPlayer = AudioPlayerManager.getInstance();
        // When the player is already on this item, its position and duration are copied to the
        // ring, and fresh callbacks bound to this holder are handed to the player and the ring.
        if (mediaPlayer.isPlaying(getItemId())) {
            holder.nameView.setText(PlayBackTimeFormatter.getPlayBackTime(mediaPlayer.getAudioCurrentPosition()));
            holder.progressView.setMax(mediaPlayer.getAudioDuration());
            holder.progressView.setProgress(mediaPlayer.getAudioCurrentPosition());
            showPlayControls(holder);
            mediaPlayer.setCallback(createPlaybackCallback(activity, holder));
            holder.progressView.setRoundProgressCallback(createSeekCallback(holder));
        } else {
            resetProgress(holder);
            hidePlayControls(holder);
        }

        // The progress ring and selection overlay take the item's width and height for either
        // staggered grid LayoutParams type; other layout params leave their sizes alone.
        if (holder.itemView.getLayoutParams() instanceof StaggeredGridLayoutManager.LayoutParams) {
            final StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            holder.progressView.getLayoutParams().width = layoutParams.width;
            holder.progressView.getLayoutParams().height = layoutParams.height;
            holder.selectedOverlay.getLayoutParams().width = layoutParams.width;
            holder.selectedOverlay.getLayoutParams().height = layoutParams.height;
        } else if (holder.itemView.getLayoutParams() instanceof com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams) {
            final com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams layoutParams = (com.calmetra.wmc.components.twowayview.widget.StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
            holder.progressView.getLayoutParams().width = layoutParams.width;
            holder.progressView.getLayoutParams().height = layoutParams.height;
            holder.selectedOverlay.getLayoutParams().width = layoutParams.width;
            holder.selectedOverlay.getLayoutParams().height = layoutParams.height;
        }
    }

    @Override
    public View getView(View view, ViewGroup parent, Activity activity, LayoutInflater inflater, ImageDiskCache cache) {
        // Returns no view; this item's UI is built in onBindViewHolder.
        return null;
    }

    @Override
    public int getViewType() {
        // The same fixed view type is returned for every audio item.
        return 4;
    }

    @Override
    public void performClick(Activity activity, SelectableViewHolder viewHolder, List<SharedContentItem> mediaNavigatorList) {
        // Check if we're in edit mode to know if we should select/deselect the item or if we should
        // play the audio
        boolean inEditMode = editModeListener != null && editModeListener.isInEditMode();
        // In edit mode a tap flips selection, redraws the overlay and reports the new state
        // instead of playing.
        if (inEditMode) {
            setIsSelected(!isSelected());
            updateSelectedState(viewHolder);
            if (editModeListener != null) {
                editModeListener.editItemSelectionChanged(isSelected());
            }
        } else {
            AudioViewHolder holder = (AudioViewHolder) viewHolder;

            // Without storage permission it asks for it or shows a snackbar on the content view,
            // and returns without playing.
            if (!PermissionHelper.hasPermission(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE)) {
                PermissionHelper.requestPermissionOrShowBottomSnackbar(activity, PermissionHelper.PermissionType.PERMISSION_STORAGE, activity.findViewById(android.R.id.content), PermissionHelper.PermissionType.PERMISSION_STORAGE.requestCode);
                return;
            }

            AudioPlayer mediaPlayer = AudioPlayerManager.getInstance();

            // Tapping the item that is already playing does nothing. Otherwise the callback is set
            // before playAudio so prepared and progress events reach this holder, and play starts
            // at the ring's current progress within its current max.
            if (!mediaPlayer.isPlaying(getItemId())) {
                mediaPlayer.setCallback(createPlaybackCallback(activity, holder));
                mediaPlayer.playAudio(getFullPath(), getItemId(), (int) holder.progressView.getProgress(), (int) holder.progressView.getMax());
                holder.progressView.setRoundProgressCallback(createSeekCallback(holder));
                showPlayControls(holder);
            }
        }
    }

    /**
     * Hide the audio play controls.
     *
     * @param holder View holder
     */
    private void hidePlayControls(AudioViewHolder holder) {
        holder.stopButton.setVisibility(View.GONE);
        // Disabling touch stops the user from seeking the ring while nothing plays.
        holder.progressView.setTouchEnabled(false);
    }

    /**
     * Show the audio play controls.
     *
     * @param holder View holder
     */
    private void showPlayControls(AudioViewHolder holder) {
        holder.stopButton.setVisibility(View.VISIBLE);
        holder.progressView.setTouchEnabled(true);
    }

    /**
     * Reset the audio progress view and set the text to the original value, the audio duration
     *
     * @param holder View holder
     */
    private void resetProgress(AudioViewHolder holder) {
        holder.progressView.setProgress(0.0);
        holder.nameView.setText(durationText);
    }

    /**
     * Create an audio playback callback to display the progress of the audio.
     *
     * @param activity Activity
     * @param holder Holder
     * @return Audio callback
     */
    private AudioPlayerCallback createPlaybackCallback(final Activity activity, final AudioViewHolder holder) {
        // Each callback posts its UI changes with runOnUiThread and does nothing when the activity
        // is null.
        return new AudioPlayerCallback() {
            @Override
            public void onAudioPrepared(final int id, final int duration) {
                // Ignores events for any other id, as when this holder has been reused for a
                // different item.
                if (id == holder.itemId && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.progressView.setMax(duration);
                        }
                    });
                }
            }

            @Override
            public void onAudioCompletion() {
                // Completion carries no id, so it resets the holder this callback was built with
                // without comparing ids.
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetProgress(holder);
                            hidePlayControls(holder);
                            holder.progressView.setTouchEnabled(false);
                            // Reset once more on a later pass of the message queue
                            holder.progressView.post(new Runnable() {
                                @Override
                                public void run() {
                                    resetProgress(holder);
                                    hidePlayControls(holder);
                                }
                            });
                        }
                    });
                }
            }

            @Override
            public void onAudioProgress(final int id, final int progress) {
                if (id == holder.itemId && activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.progressView.setVisibility(View.VISIBLE);
                            holder.progressView.setProgress(progress);
                            // The label switches from the duration text to the formatted playback
                            // position.
                            holder.nameView.setText(PlayBackTimeFormatter.getPlayBackTime(progress));
                        }
                    });
                }
            }
        };
    }

    /**
     * Create an audio round progress seek callback.
     *
     * @param holder Holder
     * @return Audio callback
     */
    private IRoundProgressCallback createSeekCallback(final AudioViewHolder holder) {
        return new IRoundProgressCallback() {
            @Override
            public void onSeek(double progress, boolean fromUser) {
                AudioPlayer mediaPlayer = AudioPlayerManager.getInstance();
                // When this holder's item is not playing, a seek starts playback from the seeked
                // position. While it plays, only events with fromUser false move the player to the
                // ring's progress.
                if (!mediaPlayer.isPlaying(holder.itemId)) {
                    mediaPlayer.playAudio(getFullPath(), getItemId(), (int) holder.progressView.getProgress(), (int) holder.progressView.getMax());
                } else {
                    if (!fromUser) {
                        mediaPlayer.seekTo((int) holder.progressView.getProgress());
                    }
                }
            }
        };
    }

    // ------------------------------------------------
    // Getters/Setters
    // ------------------------------------------------

    public boolean isIncoming() {
        return incoming;
    }

    // ------------------------------------------------
    // Internal methods
    // ------------------------------------------------

    /**
     * Get the item id.
     *
     * @return Item id
     */
    private int getItemId() {
        // Same as the base id; it is passed to the player and compared with holder.itemId.
        return getId();
    }

    /**
     * Get the full path of the audio file.
     *
     * @return Audio file full path
     */
    private String getFullPath() {
        // Resolves the stored FileStorePath to a file path string for the player.
        return FileStore.fullpath(filePath);
    }

    /**
     * Set the audio duration text shown while the audio is not playing
     *
     * @param audioDuration Audio duration text
     */
    public void setAudioDuration(String audioDuration) {
        durationText = audioDuration;
    }

    @Override
    public FileStorePath getFilePath() {
        return filePath;
    }

	@Override
	public GalleryItem getGalleryItem() {
		// Returns no gallery item for audio.
		return null;
	}
}

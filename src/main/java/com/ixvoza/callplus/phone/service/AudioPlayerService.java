package com.ixvoza.callplus.phone.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.utils.Logger;

/**
 * Keeps a single Audio Player.
 * When playing more than one audio it will kill the previous one and create a
 * new one autmatically.
 *
 */
public class AudioPlayerService extends Service {
    private static final String LOGTAG = AudioPlayerService.class.getName();

    public static final String PLAY_BTN_UPDATE = "PLAY_BTN_UPDATE";

    /**
     * Needs to be reached from the outside world to check if it is playing ro not.
     * It can be unset when the music is finished.
     */
    MediaPlayer mMediaPlayer = null;
    /**
     * The id of the Audio that is playing. It serves also to check against
     * the id of the audio clip that is created for play/pause to ddecide to kill
     * and re-kill the player or to pause and play the already created audio player
     * instance.
     */
    private int mAudioInternalId;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(LOGTAG, "Audio --> Audio service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the player when the service goes away so the decoder is not left holding
        // resources.
        killPlayer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binder for callers in the same process only. It hands out this service instance
        // directly.
        return new LocalBinder();
    }

    /**
     * Returns the instance of this service for a local binder
     */
    public class LocalBinder extends Binder
    {
        public AudioPlayerService getService() {
            return AudioPlayerService.this;
        }
    }

    /**
     * Initializes the media player when clicking in the play button continuously
     * (switching for example between play audio if player created for pause)
     * @param audioUri the uri of the audio file
     */
    private void initMediaPlayer(Uri audioUri) {
        //kill athe previous media player
        killPlayer();
        //create the new one
        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.reset();
        // Returning true marks the error as handled, so MediaPlayer does not also call the
        // completion listener for it.
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Logger.d(LOGTAG, "Error in the MediaPlayer init");
                killPlayer();
                return true;
            }
        });
        //set the uri into the player
        try {
            // prepare() is synchronous and blocks the caller until the source is ready. If it
            // throws, the player is released and mMediaPlayer is cleared.
            mMediaPlayer.setDataSource(this, audioUri);
            //prepare the player
            mMediaPlayer.prepare();
            // Broadcasts first so the UI redraws the play button, then releases. The next play of
            // the same id starts again from the beginning.
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    //release the resources
                    Intent i = (new Intent(PLAY_BTN_UPDATE));
                    LocalBroadcastManager.getInstance(AudioPlayerService.this).sendBroadcast(i);
                    killPlayer();
                }
            });
        } catch (Exception e) {
            Logger.e(LOGTAG, "Error initializingg MediaPlayer", e);
            killPlayer();
        }
    }

    /**
     * Releases the media player
     */
    private synchronized void killPlayer() {
        if (mMediaPlayer != null) {
            try {
                // stop and release are guarded separately, so a failing stop still releases and
                // the field is always cleared.
                mMediaPlayer.stop();
            } catch (Throwable t) {
                Logger.d(LOGTAG, "Error stopping player", t);
            }
            try {
                mMediaPlayer.release();
            } catch(Throwable t) {
                Logger.d(LOGTAG, "Error releasing player", t);
            }
            mMediaPlayer = null;
        }
    }

    /**
     * Used to Play/pause the audio and to keep the state between pause and play
     * @param audioId - the audioid
     */
    public void playOrPauseAudio(int audioId) {
        //first set the audioId value
        if (audioId != mAudioInternalId) {
            // Switching clips drops the old player. The same id keeps it so pause and resume
            // continue from the same position.
            killPlayer();
        }
        mAudioInternalId = audioId;

        // Id -1 always recreates the player and restarts, even while a player exists.
        if (mMediaPlayer == null || (mAudioInternalId == -1)) {
            //create the uri for this clip
            Uri uri = Uri.withAppendedPath(CallPlusProvider.AUDIO_URI, Integer.toString(mAudioInternalId));
            //get the audio address
            initMediaPlayer(uri);
            //start playing it
            if (mMediaPlayer != null) {
                mMediaPlayer.start();
            }
        } else if (mMediaPlayer.isPlaying()) {
            //just pause the media
            mMediaPlayer.pause();
        } else {
            //startPlaying the media
            mMediaPlayer.start();
        }

        // Sent after every toggle so the UI can redraw the play/pause state.
        Intent i = (new Intent(PLAY_BTN_UPDATE));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    /**
     * Get the remaining amount of time of the play back.
     * If the clip is not the current player, or the current player is null
     * it will return -1.
     * @param clipId the clip that has been swo on the UI.
     * @return the remaining time, or -1
     */
    public long getRemaningTime(int clipId) {
        //use the audioInternalId and use it against the clipId that has been shown in the Ui
        long remaining = -1L;
        // In milliseconds. Example: duration 30000 and position 12000 give 18000.
        if ((clipId == mAudioInternalId) && (mMediaPlayer != null)) {
            remaining =  mMediaPlayer.getDuration() - mMediaPlayer.getCurrentPosition();
        }
        return remaining;
    }

    /**
     * Get the ID of the current playing audio
     * @return the id of the current audio
     */
    public int getCurrentAudioId() {
        return mAudioInternalId;
    }

    /**
     * Checks whether the given clip is the one currently playing.
     * @param currClipId the clip to check
     * @return true if the clip is playing
     */
    public boolean isPlaying(int currClipId) {
        Logger.d(LOGTAG, "Audio --> isPlaying audioInternalId: " + currClipId + "? mAudioInternalId = " + mAudioInternalId);
        if (currClipId == mAudioInternalId && mMediaPlayer != null) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }
}

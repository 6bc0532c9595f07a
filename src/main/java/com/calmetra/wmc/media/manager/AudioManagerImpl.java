package com.calmetra.wmc.media.manager;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

public class AudioManagerImpl implements IAudioManager
{
    // Media Player
    private MediaPlayer mMediaPlayer;
    // File transfer id
    private int mFileTransferId;
    // Update bubble seek bar time
    private static final int REFRESH_RATE = 42; // milliseconds
    /**
     * Bound to the main looper, so the progress task runs on the UI thread whichever thread posts
     * it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    // Callback to communicate audio state to listener
    private IAudioManagerCallback mCallback;
    private IAudioManagerCallback mPreviousCallback;
    /**
     * Progress is tracked from wall-clock deltas rather than the player position; onPrepared and
     * seekTo reset both values as the new base.
     */
    private long mLastUpdateTime, mElapsedTime;
    /**
     * Task responsible for refreshing the timer seek bar
     */
    private Runnable mUpdateSeekBarTask = new Runnable()
    {
        @Override
        public void run()
        {
            // The task reposts itself only while audio plays and a callback is set; otherwise the
            // chain ends until onPrepared posts it again.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
            {
                if (mCallback != null)
                {
                    final long currentTime = System.currentTimeMillis();
                    // Each tick adds the real time since the previous tick, e.g. ticks at 1000 and
                    // 1043 add 43 ms, so a late tick loses no time.
                    final long diff = currentTime - mLastUpdateTime;
                    mElapsedTime += diff;
                    mLastUpdateTime = currentTime;
                    mCallback.onAudioProgress(mFileTransferId, (int) mElapsedTime);
                    // Keeps updating itself after REFRESH_RATE milliseconds
                    mHandler.postDelayed(this, REFRESH_RATE);
                }
            }
        }
    };

    /**
     * Method to play audio
     *
     * @param pFilePath - Audio file path
     * @param pFileTransferId Audio file transfer id
     * @param pProgress - Starting position in milliseconds, relative to
     *            pDuration. If the prepared audio has a different duration,
     *            the position is scaled to it.
     * @param pDuration - Audio duration in milliseconds.
     */
    @Override
    public void playAudio(final String pFilePath, int pFileTransferId, final int pProgress, final int pDuration)
    {
        // Stop any audio playing
        stopAudio();
        // Save the file transfer id of the audio file to play
        this.mFileTransferId = pFileTransferId;

        // A new player is created on every call; stopAudio above has already released the previous
        // one and notified the replaced callback.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setAudioStreamType(android.media.AudioManager.STREAM_MUSIC);
        // If there is an error
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer pMp, int pWhat, int pExtra)
            {
                // Stop play audio
                pMp.stop();
                // Remove callback
                mHandler.removeCallbacks(mUpdateSeekBarTask);

                // The field may already be cleared by stopAudio, so it is checked before release.
                if (mMediaPlayer != null)
                {
                    // Release mediaplayer
                    mMediaPlayer.release();
                    // Set the media player to null, so on next play audio a new
                    // MediaPlayer instance is created
                    mMediaPlayer = null;
                }

                // Returning false leaves the error unhandled, so MediaPlayer goes on to call the
                // completion listener.
                return false;
            }
        });

        try
        {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(pFilePath);
            mMediaPlayer.prepareAsync();

            // When the audio is prepared
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer pMp)
                {
                    mMediaPlayer.start();

                    // Example: pProgress 5000 of pDuration 10000 with a prepared duration of 12000
                    // starts at 6000. pDuration must be non-zero when the durations differ; the
                    // product is computed as a long.
                    int offset = mMediaPlayer.getDuration();
                    if (offset != pDuration)
                    {
                        // Scale the starting position to the prepared audio duration
                        offset = (int) (((long) pProgress * offset) / pDuration);
                    }
                    else
                    {
                        offset = pProgress;
                    }
                    // Elapsed time restarts from the seek target and the wall-clock base from now,
                    // so the first tick reports about offset plus REFRESH_RATE.
                    mElapsedTime = offset;
                    mLastUpdateTime = System.currentTimeMillis();
                    mMediaPlayer.seekTo(offset);
                    if(mCallback != null)
                    {
                        // Reports the prepared duration, which can differ from the pDuration
                        // passed in.
                        mCallback.onAudioPrepared(mFileTransferId, mMediaPlayer.getDuration());
                    }
                    mHandler.postDelayed(mUpdateSeekBarTask, REFRESH_RATE);
                }
            });

            // When the audio finishes
            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer pMp)
                {
                    // Elapsed time is pinned to the full duration so a final read shows the end,
                    // not the last tick.
                    if (mMediaPlayer != null)
                    {
                        mElapsedTime = mMediaPlayer.getDuration();
                    }
                    mHandler.removeCallbacks(mUpdateSeekBarTask);
                    if (mCallback != null)
                    {
                        mCallback.onAudioCompletion();
                    }
                    // Clean callback and file id reference
                    mCallback = null;
                    mPreviousCallback = null;
                    // -1 means no audio is associated, so isPlaying(id) is false for every id
                    // after completion.
                    mFileTransferId = -1;
                }
            });
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Method to stop audio
     */
    @Override
    public void stopAudio()
    {
        // The id is cleared first, so isPlaying(id) turns false even when there is no player to
        // release.
        mFileTransferId = -1;
        if (mMediaPlayer != null)
        {
            if (mMediaPlayer.isPlaying())
            {
                // Only the callback replaced by setCallback hears onAudioCompletion, and only if
                // audio was still playing; the current callback is not notified here.
                if (mPreviousCallback != null)
                {
                    mPreviousCallback.onAudioCompletion();
                    mPreviousCallback = null;
                }
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
        }
        mMediaPlayer = null;
        mHandler.removeCallbacks(mUpdateSeekBarTask);
    }

    @Override
    public boolean isPlaying(int pFileTransferId)
    {
        return mFileTransferId == pFileTransferId && isPlaying();
    }

    @Override
    public boolean isPlaying()
    {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * Method to set the callback
     * 
     * @param callback
     */
    @Override
    public void setCallback(IAudioManagerCallback callback)
    {
        // The replaced callback is kept so that stopping its audio for a new play can still send
        // it onAudioCompletion.
        this.mPreviousCallback = this.mCallback;
        this.mCallback = callback;
    }

    @Override
    public int getAudioCurrentPosition()
    {
        int position = 0;

        // Paused or not yet started audio reports 0, not its paused position.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
        {
            position = mMediaPlayer.getCurrentPosition();
        }

        return position;
    }

    @Override
    public int getAudioDuration()
    {
        return mMediaPlayer != null ? mMediaPlayer.getDuration() : 0;
    }

    @Override
    public void seekTo(int pProgress)
    {
        // Seeks are ignored unless audio is playing; resetting the base keeps the wall-clock
        // progress in step with the new position.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying())
        {
            mElapsedTime = pProgress;
            mLastUpdateTime = System.currentTimeMillis();
            mMediaPlayer.seekTo(pProgress);
        }
    }

    @Override
    public void destroy()
    {
        // Only listeners are dropped; the player keeps playing and the progress task ends at its
        // next tick because mCallback is null.
        mCallback = null;
        mPreviousCallback = null;
    }
}

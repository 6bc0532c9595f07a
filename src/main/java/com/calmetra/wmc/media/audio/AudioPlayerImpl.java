package com.calmetra.wmc.media.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

/**
 * The handler runs on the main looper, so progress ticks run there. Progress is an estimate
 * advanced by elapsed wall-clock time between ticks, not read back from the player.
 */
class AudioPlayerImpl implements AudioPlayer
{
    private Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private AudioPlayerCallback callback;
    /**
     * Holds the callback that setCallback replaced. stopAudio tells it the interrupted file
     * completed.
     */
    private AudioPlayerCallback previousCallback;

    /** The playback position in milliseconds, as tracked by the progress runnable. */
    private long positionMs;
    /** The last time when 'positionMs' has been calculated. */
    private long lastTickMs;

    private int currentId;

    @Override
    public void playAudio(final String filePath, int id, final int position, final int referenceDuration)
    {
        // Before setting a new audio, stop the current one
        stopAudio();

        // Set before preparing, so onAudioPrepared and progress events carry the new id.
        currentId = id;

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Set the callback when an error happens
        player.setOnErrorListener(new MediaPlayer.OnErrorListener()
        {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra)
            {
                mp.stop();
                handler.removeCallbacks(progressRunnable);
                if (player != null)
                {
                    player.release();
                    player = null;
                }
                // Returning false lets MediaPlayer also call the completion listener.
                return false;
            }
        });

        try
        {
            player.reset();
            player.setDataSource(filePath);
            player.prepareAsync();

            // Set a callback when the audio is ready to be started.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
            {
                @Override
                public void onPrepared(MediaPlayer mp)
                {
                    // Start player
                    player.start();

                    // Quantify the sent offset to be used with a different audio file (with different duration)
                    int actualDuration = player.getDuration();
                    final int positionFixed;
                    if (actualDuration != referenceDuration)
                    {
                        // Rescales the offset in proportion: 3000 of 6000 on a 9000 ms file
                        // becomes 4500.
                        positionFixed = (int) (((long) actualDuration * position) / referenceDuration);
                    }
                    else
                    {
                        positionFixed = position;
                    }

                    // Seeds the wall-clock estimate so the first tick measures from the seek
                    // point.
                    positionMs = positionFixed;
                    lastTickMs = System.currentTimeMillis();

                    // Go to the position
                    player.seekTo(positionFixed);

                    // Call the callback
                    if (callback != null)
                    {
                        callback.onAudioPrepared(currentId, player.getDuration());
                    }

                    // Start the handler to notify about the player position in the track being played.
                    handler.postDelayed(progressRunnable, 42);
                }
            });

            // Set the callback when the audio file has finished.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    // Completion reports the full duration and drops both callbacks, so a later
                    // playAudio needs setCallback again to get events.
                    positionMs = player != null ? player.getDuration() : positionMs;
                    handler.removeCallbacks(progressRunnable);
                    if (callback != null)
                    {
                        callback.onAudioCompletion();
                    }
                    callback = null;
                    previousCallback = null;
                    currentId = -1;
                }
            });
        }
        catch (IllegalStateException | IOException e)
        {
            e.printStackTrace();
            player.release();
            player = null;
            currentId = -1;
            if (callback != null)
            {
                callback.onAudioCompletion();
            }
        }
    }

    @Override
    public void stopAudio()
    {
        // Cleared first so that isPlaying(id) is false for every id once stopped.
        currentId = -1;
        if (player != null)
        {
            if (player.isPlaying())
            {
                // The replaced callback gets completion only when a file was actually interrupted
                // mid-playback.
                if (previousCallback != null)
                {
                    previousCallback.onAudioCompletion();
                    previousCallback = null;
                }
                player.stop();
            }
            player.release();
        }
        player = null;
        handler.removeCallbacks(progressRunnable);
    }

    @Override
    public boolean isPlaying(int id)
    {
        return currentId == id && isPlaying();
    }

    /**
     * Check if the player is running.
     *
     * @return <code>true</code> if the player is playing an audio file, <code>false</code> otherwise.
     */
    @Override
    public boolean isPlaying()
    {
        return player != null && player.isPlaying();
    }

    @Override
    public void setCallback(AudioPlayerCallback callback)
    {
        this.previousCallback = this.callback;
        this.callback = callback;
    }

    @Override
    public int getAudioCurrentPosition()
    {
        // If the audio is playing, just return the current position, otherwise return 0
        return (player != null && player.isPlaying() ? player.getCurrentPosition() : 0);
    }

    @Override
    public int getAudioDuration()
    {
        return (player != null ? player.getDuration() : 0);
    }

    @Override
    public void seekTo(int seekPosition)
    {
        // Seeks are ignored unless a file is playing.
        if (player != null && player.isPlaying())
        {
            positionMs = seekPosition;
            lastTickMs = System.currentTimeMillis();
            player.seekTo(seekPosition);
        }
    }

    @Override
    public void destroy()
    {
        // Only drops the callbacks. The player keeps running until stopAudio.
        callback = null;
        previousCallback = null;
    }

    /** Runnable to report the player position every 42 milliseconds. */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // The loop stops itself once playback ends or the callback is cleared. Nothing
            // restarts it except a new onPrepared.
            if (player != null && player.isPlaying() && callback != null)
            {
                long current = System.currentTimeMillis();
                // Elapsed wall time is added, so the reported position can drift from the player's
                // own position.
                positionMs += (current - lastTickMs);
                lastTickMs = current;

                callback.onAudioProgress(currentId, (int) positionMs);
                handler.postDelayed(this, 42);
            }
        }
    };
}

package com.calmetra.wmc.media.audio;

/**
 * Plays one file at a time, tagged with a caller-chosen id. The start offset is rescaled when the
 * real duration differs from referenceDuration. For example, offset 3000 with reference 6000 on a
 * 9000 ms file starts at 4500. isPlaying(id), getAudioCurrentPosition() and seekTo() only act
 * while the player is actually playing.
 */
public interface AudioPlayer
{
    /**
     * Start playing a specific audio file. If there's any file being played, it will be stopped.
     * Start from anywhere in the file which is corrected with the given reference duration.
     *
     * @param filePath          The path of the audio file to play.
     * @param id                The id of the audio file.
     * @param positionMs        The offset to start the reproduction from (from the reference duration).
     * @param referenceDuration The reference of the duration of the file.
     */
    void playAudio(String filePath, int id, int positionMs, int referenceDuration);

    /**
     * Stop playing any audio file.
     */
    void stopAudio();

    /**
     * Check if the player is playing the audio file with the given id.
     *
     * @param id The id of the audio file.
     * @return <code>true</code> if the player is playing that audio file, <code>false</code> otherwise.
     */
    boolean isPlaying(int id);

    /**
     * Check if the player is running.
     *
     * @return <code>true</code> if the player is playing an audio file, <code>false</code> otherwise.
     */
    boolean isPlaying();

    /**
     * Sets a callback to notify about player changes.
     *
     * @param callback The callback to set in the player.
     */
    void setCallback(AudioPlayerCallback callback);

    /**
     * The current position in the file being played.
     *
     * @return The current position in milliseconds.
     */
    int getAudioCurrentPosition();

    /**
     * The duration of the file being played.
     *
     * @return The duration of the file.
     */
    int getAudioDuration();

    /**
     * Jump to the specific position in the file being played.
     *
     * @param position The position to jump in milliseconds.
     */
    void seekTo(int position);

    /**
     * Release the callbacks set in the player.
     */
    void destroy();
}

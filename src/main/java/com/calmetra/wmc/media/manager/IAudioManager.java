package com.calmetra.wmc.media.manager;

/**
 * One audio plays at a time, keyed by a file transfer id. Positions and durations are in
 * milliseconds. Starting new audio stops the current one, and destroy drops callbacks without
 * stopping playback.
 */
public interface IAudioManager
{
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
    void playAudio(final String pFilePath, int pFileTransferId, final int pProgress, final int pDuration);

    /**
     * Method to stop audio
     */
    void stopAudio();

    /**
     * Verifies if audio associated with a given file transfer id is playing
     *
     * @param pFileTransferId - File transfer's identification
     * @return true if it is playing, false otherwise
     */
    boolean isPlaying(int pFileTransferId);

    /**
     * Verifies if an audio is playing
     * @return true if an audio is playing, false otherwise
     */
    boolean isPlaying();

    /**
     * Method to set the callback
     *
     * @param callback
     */
    void setCallback(IAudioManagerCallback callback);

    /**
     * Gets the current playback position of the audio.
     * @return 0 if an audio is not playing or the audio current position
     */
    int getAudioCurrentPosition();

    /**
     * Gets the audio duration.
     * @return 0 if there's no audio available or the audio duration
     */
    int getAudioDuration();

    /**
     * Moves the playing audio to the given position
     * @param pProgress The position in the audio to move
     */
    void seekTo(int pProgress);

    /**
     * Make references to null
     */
    void destroy();
}

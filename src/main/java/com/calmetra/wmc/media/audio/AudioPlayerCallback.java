package com.calmetra.wmc.media.audio;

/**
 * Receives events for the file whose id was given to playAudio. Positions are milliseconds from
 * the start of that file.
 */
public interface AudioPlayerCallback
{
    /**
     * The play of the audio file is finished.
     */
    void onAudioCompletion();

    /**
     * The audio file is prepared and ready to be played.
     *
     * @param id          The id of the audio file being played.
     * @param duration    The duration of the audio file in milliseconds.
     */
    void onAudioPrepared(int id, int duration);

    /**
     * Indicate the position of the audio file being played.
     *
     * @param id      The id of the audio file being played.
     * @param positionMs The current position in milliseconds.
     */
    void onAudioProgress(int id, int positionMs);
}

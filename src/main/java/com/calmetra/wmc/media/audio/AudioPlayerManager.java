package com.calmetra.wmc.media.audio;

/**
 * Holds the one audio player shared by chat balloons, shared content and the chat activity, so
 * that starting a clip anywhere stops the one playing elsewhere.
 */
public class AudioPlayerManager
{
    private static AudioPlayer instance;

    public static synchronized AudioPlayer getInstance()
    {
        if (instance == null)
        {
            instance = new AudioPlayerImpl();
        }
        return instance;
    }
}

/*
 * Lazily creates one shared AudioManagerImpl and returns it on every call; hasInstance reports
 * whether it exists without creating it.
 */
package com.calmetra.wmc.media.manager;

public class AudioManager
{
    private static AudioManagerImpl sInstance;

    public static IAudioManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new AudioManagerImpl();
        }

        return sInstance;
    }

    public static boolean hasInstance()
    {
        return sInstance != null;
    }
}

/*
 * Lazily creates one SettingsManagerImpl on the first call and returns it thereafter.
 */
package com.calmetra.wmc.settings;

public class SettingsManager
{
    private static SettingsManagerImpl sInstance = null;

    public static ISettingsManager getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new SettingsManagerImpl();
        }
        return sInstance;
    }
}

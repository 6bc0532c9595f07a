/*
 * Hands out one shared settings registry, which is created on the first request.
 */
package com.calmetra.wmc.settings;

/**
 * The entry point to obtain instances of {@link PluginSettingsRegistry}.
 */
public class SettingsRegistryProvider
{
    private static volatile SettingsRegistryImpl instance = null;

    public static PluginSettingsRegistry getInstance()
    {
        // The volatile field lets callers skip the lock once it is set, and the second check
        // inside the lock keeps two threads from both creating an instance.
        if (instance == null)
        {
            synchronized (SettingsRegistryProvider.class)
            {
                if (instance == null)
                {
                    instance = new SettingsRegistryImpl();
                }
            }
        }
        return instance;
    }
}

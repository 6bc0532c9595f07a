package com.calmetra.wmc.webaccess.listeners;

/**
 * Carries no data; read the list again through getPlugins.
 */
public interface WebAccessPluginsEventsListener
{
    /**
     * Called after the plugins are updated.
     */
    void onPluginsUpdated();
}

package com.calmetra.wmc.webaccess.interfaces;

import com.calmetra.wmc.webaccess.listeners.WebAccessPluginsEventsListener;
import com.calmetra.wmc.webaccess.objects.WebPlugin;

import java.util.List;

/**
 * Plugin component. Both getters answer synchronously. After onPluginsUpdated, earlier results
 * from getPlugins may no longer match.
 */
public interface IWebAccessPlugins
{
    /**
     * Subscribe to the web access plugins component for event notification.
     * @param listener see {@link WebAccessPluginsEventsListener}.
     */
    void subscribe(WebAccessPluginsEventsListener listener);

    /**
     * Unsubscribe to the web access plugins component for event notification.
     */
    void unsubscribe();

    /**
     * Get the plugin list.
     * @return list of plugins.
     */
    List<WebPlugin> getPlugins();

    /**
     * Get the plugin information, e.g. title, description, version.
     * @param pluginId the plugin identifier.
     * @return the plugin
     */
    WebPlugin getPluginInfo(String pluginId);
}

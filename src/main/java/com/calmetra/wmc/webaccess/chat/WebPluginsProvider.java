/*
 * Exposes the app's plugin catalogue to the web-access layer as WebPlugin value objects, and
 * passes extension list changes on to one registered listener. Each plugin's details come from
 * PluginsInfoManager. It is marked installed when ExtensionsManager returns extension info for its
 * mimetype, and its path is the file-store full path of the original view of its URL. subscribe
 * must come before any change notification can reach the listener, because it both stores the
 * listener and registers this provider with ExtensionsManager; unsubscribe undoes both steps.
 */
package com.calmetra.wmc.webaccess.chat;

import com.garvivan.extension.manager.ExtensionsManager;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.plugin.PluginsInfoManager;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessPlugins;
import com.calmetra.wmc.webaccess.listeners.WebAccessPluginsEventsListener;
import com.calmetra.wmc.webaccess.objects.WebPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class WebPluginsProvider implements ExtensionsManager.ExtensionListChangedListener,
        IWebAccessPlugins {
    /**
     * Holds a single listener: a later subscribe replaces the earlier one, and while it is null,
     * change events are dropped.
     */
    private WebAccessPluginsEventsListener eventsListener;

    @Override
    public void subscribe(WebAccessPluginsEventsListener listener) {
        // Set before registering, so onExtensionListChanged already sees the listener once this
        // provider is registered.
        eventsListener = listener;
        ExtensionsManager.getInstance(WmcApplication.getContext())
                .registerExtensionListChangedListener(this);
    }

    @Override
    public void unsubscribe() {
        // Unregistered before the field is cleared; any event delivered in between still passes
        // the null check in onExtensionListChanged.
        ExtensionsManager.getInstance(WmcApplication.getContext())
                .unregisterExtensionListChangedListener(this);
        eventsListener = null;
    }

    /**
     * Builds one WebPlugin per entry of the PluginsInfoManager set, in that set's iteration order,
     * so an empty set gives an empty list. Installed status is worked out again on every call by
     * asking ExtensionsManager for the extension info of the mimetype.
     */
    @Override
    public List<WebPlugin> getPlugins() {
        List<WebPlugin> listPluginsWebObjects;
        // Auxiliary list to store the mimetype
        List<String> listPluginsMimetype = new ArrayList<>();
        Set<PluginDetails> listPluginsSet;

        // Create array lists
        listPluginsWebObjects = new ArrayList<>();
        // Get plugins from plugins manager
        listPluginsSet = PluginsInfoManager.getInstance().getPluginsSet();
        // Go through all plugins objects
        for (PluginDetails listPluginsObject : listPluginsSet) {
            // Save the mimetype in the auxiliary list
            listPluginsMimetype.add(listPluginsObject.getMimetype());
            // Get plugin object (check if it is installed or not)
            listPluginsWebObjects.add(new WebPlugin.Builder().setId(listPluginsObject.getId())
                    .setInstalled(ExtensionsManager.getInstance(WmcApplication.getContext())
                            .getExtensionInfo(listPluginsObject.getMimetype()) != null)
                    .setVersion(listPluginsObject.getVersion())
                    .setMimetype(listPluginsObject.getMimetype())
                    .setPath(FileStore.fullpath(new FileStorePath(listPluginsObject.getUrl(),
                            FileStorePath.View.ORIGINAL))).build());
        }
        // Return plugins
        return listPluginsWebObjects;
    }

    @Override
    public WebPlugin getPluginInfo(String pluginMimetype) {
        // Get plugin details from plugins manager
        PluginDetails pluginDetails = PluginsInfoManager.getInstance().getPlugin(pluginMimetype);
        // Check if plugin details exist
        if (pluginDetails == null) {
            // When there are no details for the mimetype, returns a placeholder rather than null:
            // empty id, version and mimetype, marked installed, and with no path set.
            return new WebPlugin.Builder().setId("").setInstalled(true).setVersion("")
                    .setMimetype("").build();
        }
        // Get plugin object (check if it is installed or not)
        WebPlugin currentPlugin = new WebPlugin.Builder().setId(pluginDetails.getId())
                .setInstalled(ExtensionsManager.getInstance(WmcApplication.getContext())
                        .getExtensionInfo(pluginDetails.getMimetype()) != null)
                .setVersion(pluginDetails.getVersion()).setMimetype(pluginDetails.getMimetype())
                .setPath(FileStore.fullpath(
                        new FileStorePath(pluginDetails.getUrl(), FileStorePath.View.ORIGINAL)))
                .build();

        return currentPlugin;
    }

    /**
     * ExtensionsManager calls this while the provider is registered; it forwards to the listener
     * only when one is subscribed.
     */
    @Override
    public void onExtensionListChanged() {
        // Notify events listener
        if (eventsListener != null) {
            eventsListener.onPluginsUpdated();
        }
    }
}

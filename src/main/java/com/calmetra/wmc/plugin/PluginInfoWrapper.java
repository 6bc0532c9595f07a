package com.calmetra.wmc.plugin;

import com.garvivan.extension.library.parser.ExtensionInfo;

/**
 * Plugin information wrapper.
 */
public class PluginInfoWrapper extends ExtensionInfo {

    /**
     * Creates a new plugin information object.
     *
     * @param packageName the package name
     */
    public PluginInfoWrapper(String packageName) {
        super(packageName);
    }

    /**
     * Creates a new plugin information object from another plugin information object.
     *
     * @param pluginInfo       the plugin information object to be copied
     */
    public PluginInfoWrapper(ExtensionInfo pluginInfo) {
        // A null pluginInfo throws here. Each field below is assigned directly, so any mutable
        // value is shared with the source object rather than duplicated.
        this(pluginInfo.packageName);

        this.name = pluginInfo.name;
        this.mimetype = pluginInfo.mimetype;
        this.actions = pluginInfo.actions;
        this.events = pluginInfo.events;
        this.label = pluginInfo.label;
        this.providers = pluginInfo.providers;
        this.type = pluginInfo.type;
        this.versionCode = pluginInfo.versionCode;
        this.versionName = pluginInfo.versionName;
    }
}

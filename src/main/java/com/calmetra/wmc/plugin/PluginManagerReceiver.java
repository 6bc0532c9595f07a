/*
 * Connects the extension library's manager broadcast receiver to this app by naming PluginService
 * as the consumer service class it uses.
 */
package com.calmetra.wmc.plugin;

import com.garvivan.extension.library.utils.ExtensionConsumerService;
import com.garvivan.extension.manager.ExtensionManagerBroadcastReceiver;

/**
 * Plugin Broadcast Receiver.
 */
public class PluginManagerReceiver extends ExtensionManagerBroadcastReceiver {

    @Override
    public Class<? extends ExtensionConsumerService> getExtensionConsumerServiceClass() {
        return PluginService.class;
    }
}

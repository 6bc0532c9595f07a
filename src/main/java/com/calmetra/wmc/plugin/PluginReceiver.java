/*
 * Connects the extension library's consumer broadcast receiver to PluginService, the same class
 * PluginManagerReceiver returns, so both receivers name one service.
 */
package com.calmetra.wmc.plugin;

import com.garvivan.extension.library.utils.ExtensionConsumerBroadcastReceiver;
import com.garvivan.extension.library.utils.ExtensionConsumerService;

/**
 * Plugin receiver.
 */
public class PluginReceiver extends ExtensionConsumerBroadcastReceiver {

    @Override
    public Class<? extends ExtensionConsumerService> getExtensionConsumerServiceClass() {
        return PluginService.class;
    }
}

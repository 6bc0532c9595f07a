/*
 * Reloads the plugin list from the store when the refresh alarm fires, and skips with a warning
 * until COMLib setup has completed.
 */
package com.calmetra.wmc.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;

/**
 * Receiver for the plugin info refresh alarm.
 */
public class PluginInfoRefreshAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!COMLibImpl.isCOMLibSetupCompleted()) {
            Logger.warn("PluginInfoRefreshAlarmReceiver", "COMLib setup not completed");
            return;
        }
        PluginsInfoManager.getInstance().loadPluginsFromStore();
    }
}

/*
 * When a broadcast carries the client-settings refresh extra, this asks ClientSettingsManager to
 * reload the settings XML from the server. It does nothing until the common library reports that
 * its setup is complete.
 */
package com.calmetra.wmc.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;

public class ClientSettingsBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "ClientSettingsBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive");

        // Reloading depends on the common library, so a broadcast that arrives before setup
        // finishes is logged and dropped.
        if (!COMLibImpl.isCOMLibSetupCompleted()) {
            Logger.warn(TAG, "COMLib setup not completed");
            return;
        }

        Bundle b = intent.getExtras();
        if (b != null) {
            if (intent.hasExtra("com.ixvoza.messaging.intent.extra.CLIENT_SETTINGS_REFRESH_XML")) {
                ClientSettingsManager.getInstance(context).loadSettingsXMLFromServer();
            }
        }
    }

}

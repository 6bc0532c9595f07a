package com.calmetra.wmc.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.Logger;

public class UserInputAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("UserInputAlarmReceiver", "onReceive - alarm received");
        // The alarm has fired, so its stored timestamp is cleared and a later check may set a new
        // one. Before COMLib setup the alarm is dropped and not rescheduled.
        PreferencesHelper.setProvisioningAlarmTimestamp(context, 0);
        if (!COMLibImpl.isCOMLibSetupCompleted()) {
            Logger.warn("UserInputAlarmReceiver", "COMLib setup not completed");
            return;
        }
        UserInputUtils.triggerNotification(context);
    }
}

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
        // Before COMLib setup the alarm is dropped. This receiver neither reschedules it nor
        // clears the stored alarm timestamp.
        if (!COMLibImpl.isCOMLibSetupCompleted()) {
            Logger.warn("UserInputAlarmReceiver", "COMLib setup not completed");
            return;
        }
        UserInputUtils.triggerNotification(context);
    }
}

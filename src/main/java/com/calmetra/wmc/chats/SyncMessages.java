/*
 * Receives the initial SMS sync broadcast and passes its progress value to the chat manager,
 * logging it at debug level first.
 */
package com.calmetra.wmc.chats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.dortatra.wcl.ReportManagerAPI;

public class SyncMessages extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only an intent with this exact action that carries a "progress" extra is handled; any
        // other broadcast is ignored.
        if (intent != null && !TextUtils.isEmpty(intent.getAction())
                && intent.getAction().equals("com.dortatra.wcl.sdk.sms.INITIAL_SMS_SYNC")
                && intent.hasExtra("progress")) {
            // Since the extra is known to exist, the default of 100 is used only if it was stored
            // as a non-int type.
            int progress = intent.getIntExtra("progress", 100);
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "SyncMessages",
                    "onReceive");
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, "SyncMessages",
                    "progress: " + progress);
            ChatManager.getInstance().setSyncMessagesProgress(progress);
        }
    }
}

/*
 * Broadcast receiver that hands every broadcast, whatever the intent holds, to the static
 * dumpMemory method; the TimeUnit and hash constants are fixed at class load.
 */
package com.calmetra.wmc.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

public class MemoryDumpAlarmReceiver extends BroadcastReceiver {

    private static final TimeUnit interval = TimeUnit.HOURS;

    private static final int tagHash = "MemoryDumpAlarmReceiver".hashCode();

    @Override
    public void onReceive(Context context, Intent intent) {
        dumpMemory();
    }

    private static void dumpMemory() {

    }
}

/*
 * Declares one callback that takes a broadcast Intent with its Context and returns a boolean.
 */
package com.dortatra.wcl.sdk.mms.transaction;

import android.content.Context;
import android.content.Intent;

public interface IPushReceiver {
    boolean handleBroadcastIntent(Context context, Intent intent);
}

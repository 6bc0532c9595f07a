/*
 * Broadcast receiver that calls launchCallPlus on the API from CommonActivityUtils when the intent
 * asks for it through EXTRA_OPEN_CALL_PLUS.
 */
package com.calmetra.wmc.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.messageplus.Logger;

public class GenericReceiver extends BroadcastReceiver
{

    private static final String TAG = "GenericReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.debug(TAG, "onReceive");
        if(intent != null && intent.hasExtra("EXTRA_OPEN_CALL_PLUS"))
        {

            // The extra must be present and true; a false value does nothing, and a missing value
            // falls back to the false default.
            if(intent.getBooleanExtra("EXTRA_OPEN_CALL_PLUS", false))
            {
                Logger.debug(TAG, "EXTRA_OPEN_CALL_PLUS");
                CommonActivityUtils.getCPlusAPI().launchCallPlus(context, false);
            }
        }
    }
}

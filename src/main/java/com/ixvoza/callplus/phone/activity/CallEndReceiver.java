package com.ixvoza.callplus.phone.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Closes a screen that only makes sense during the call once the call ends (ACTION_CALL_END).
 */
public class CallEndReceiver extends BroadcastReceiver {

    private final Activity mActivity;

    public CallEndReceiver(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        mActivity.finish();
    }
}

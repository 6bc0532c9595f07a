/*
 * Receives the partial-wakeup broadcast and passes it on to the owning PlatformService through
 * onAlarmTriggered. The constructor builds an IntentFilter holding just that one action, and
 * getIntents hands it out so the receiver can be registered with it.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

class AlarmBroadcastReceiver extends BroadcastReceiver
{
    // Data members
    private PlatformService service;
    private IntentFilter    intents;

    private static final String WCL_INTENT_ACTION_PARTIAL_WAKUP = "com.dortatra.wcl.sdk.platform.intent.action.ACTION_PARTIAL_WAKEUP";

    ////////////////////////////////////////////////////////////////////////////////////////////////

    public AlarmBroadcastReceiver(PlatformService service, Context context) {
        this.service = service;
        this.intents = new IntentFilter();

        intents.addAction(WCL_INTENT_ACTION_PARTIAL_WAKUP);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();

        // Any other action that reaches this receiver is dropped without calling the service.
        if (action.equals(WCL_INTENT_ACTION_PARTIAL_WAKUP)) {
            onAlarmTriggered(context, intent);
        }
    }

    private void onAlarmTriggered(Context context, Intent intent) {
        service.onAlarmTriggered();
    }

    /**
     * Returns the same filter instance on every call, built once in the constructor.
     */
    public IntentFilter getIntents() {
        return intents;
    }
}

/*
 * Tracks whether external power is connected. The constructor registers the receiver for power
 * connect and disconnect broadcasts and seeds the flag from the sticky battery-changed intent.
 * Each later broadcast updates the flag and passes it to PlatformService.onPowerConnectedChanged.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

class PowerBroadcastReceiver extends BroadcastReceiver
{

    private final PlatformService mService;
    private boolean mPowerConnected = false;

    PowerBroadcastReceiver(PlatformService service, Context context)
    {
        mService = service;
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(Intent.ACTION_POWER_CONNECTED);
        iFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        context.registerReceiver(this, iFilter);

        // Registering with a null receiver returns the current sticky battery intent without
        // subscribing. EXTRA_PLUGGED is 0 on battery, and a missing extra defaults to -1, which
        // the check below counts as plugged.
        Intent powerIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if(powerIntent != null)
        {
            int pluggedPowerFlags = powerIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            boolean isPlugged = pluggedPowerFlags != 0;
            mPowerConnected = isPlugged;
        }
    }

    boolean isPowerConnected()
    {
        return mPowerConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Any action other than POWER_CONNECTED is read as disconnected.
        mPowerConnected = Intent.ACTION_POWER_CONNECTED.equals(action);
        mService.onPowerConnectedChanged(mPowerConnected);
    }

}

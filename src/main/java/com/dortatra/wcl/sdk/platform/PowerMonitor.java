/*
 * Watches power plug and device idle broadcasts, caches whether external power is connected, and
 * forwards changes to native code through JniPlatformService. registerReceiver must run first: it
 * subscribes to the broadcasts and seeds the cached flag from the sticky battery status, and until
 * then the flag stays false. onReceive updates the flag and notifies native code. The query
 * methods either read the flag or ask PowerManager directly.
 */
package com.dortatra.wcl.sdk.platform;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.support.annotation.NonNull;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.util.MutableBoolean;

class PowerMonitor extends BroadcastReceiver
{
	PowerMonitor(@NonNull Context context)
	{
		mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
	}

	void registerReceiver()
	{
		IntentFilter powerFilter = new IntentFilter();
		powerFilter.addAction(Intent.ACTION_POWER_CONNECTED);
		powerFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			powerFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
		}
		COMLibApp.register(this, powerFilter);

		// The initial power connection state is read from the sticky "battery changed" broadcast.
		IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		boolean powerConnected;
		// With a null receiver the call is used only for the sticky battery intent it returns.
		// EXTRA_PLUGGED is 0 on battery, and a missing extra gives -1, which counts as connected.
		Intent intent = COMLibApp.register(null, batteryFilter);
		if (intent != null)
		{
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			powerConnected = (plugged != 0);
		}
		else
		{
			powerConnected = false;
		}
		synchronized (mPowerConnected)
		{
			mPowerConnected.value = powerConnected;
		}
	}

	void unregisterReceiver()
	{
		COMLibApp.unregister(this);
	}

	synchronized boolean isPowerConnected()
	{
		synchronized (mPowerConnected)
		{
			return mPowerConnected.value;
		}
	}

	boolean isPowerSaveMode()
	{
		final boolean powerConnected;
		synchronized (mPowerConnected)
		{
			powerConnected = mPowerConnected.value;
		}
		// The cached power flag is only logged; the result is the platform power save mode alone,
		// and always false before API 21.
		boolean powerSaveMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mPowerManager.isPowerSaveMode();
		ReportManagerAPI.debug(TAG, "isPowerSaveMode | isPowerSaveMode=" + powerSaveMode + " | isPowerConnected=" + powerConnected);
		return powerSaveMode;
	}

	boolean isDeviceIdle()
	{
		// The condition groups as (API 23 or later and manager non-null) ? isDeviceIdleMode() :
		// false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mPowerManager != null ? mPowerManager.isDeviceIdleMode() : false;
	}

	/************/
	/* Overrides*/
	/************/

	@Override
	public synchronized void onReceive(Context context, Intent intent)
	{
		if (PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED.equals(intent.getAction()))
		{
			onPowerIdleModeChanged();
		}
		else
		{
			// Any action other than the idle change is a plug event, so POWER_DISCONNECTED yields
			// false; the flag is stored before native code is told.
			boolean powerConnected = Intent.ACTION_POWER_CONNECTED.equals(intent.getAction());
			synchronized (mPowerConnected)
			{
				mPowerConnected.value = powerConnected;
			}
			JniPlatformService.onPowerConnectedChanged(powerConnected);
		}
	}

	/*********/
	/* Tools */
	/*********/

	@TargetApi(Build.VERSION_CODES.M)
	private void onPowerIdleModeChanged()
	{
		JniPlatformService.onIdleModeChanged(isDeviceIdle());
	}

	private static final String TAG = "COMLib.PowerMonitor";

	private final PowerManager mPowerManager;
	private final MutableBoolean mPowerConnected = new MutableBoolean(false);
}

package com.ixvoza.lib.sec.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import com.ixvoza.lib.sec.cache.QuickCache;
import com.ixvoza.lib.sec.receiver.ConnectivityReceiver;
import com.ixvoza.lib.sec.service.LoggerService;

/** Lifecycle utilities */
public final class LifecycleUtils {

	private LifecycleUtils() {
	}

	/**
	 * Change the component state for the connectivity receiver
	 * 
	 * @param context
	 *            The application context
	 * @param mobile
	 *            The flag to consider mobile connectivity
	 * @param wifi
	 *            The flag to consider wifi connectivity
	 * @param roaming
	 *            The flag to indicate if roaming is enabled
	 */
	public static void configureConnectivityReceiver( Context context, boolean mobile, boolean wifi, boolean roaming ) {

		// Set what is enabled in the cache
		QuickCache.setMobile( context , mobile );
		QuickCache.setWifi( context , wifi );
		QuickCache.setRoaming( context , roaming );

		// Set the new state to enable or disable correctly
		final int newState;

		// The receiver is enabled when either mobile or wifi is wanted; the roaming flag alone
		// does not enable it.
		if ( mobile || wifi ) {

			newState = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
		}
		else {

			newState = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
		}

		// Enable/disable as necessary
		final PackageManager manager = context.getPackageManager();
		// DONT_KILL_APP keeps the running process alive while the component state changes.
		manager.setComponentEnabledSetting( new ComponentName( context , ConnectivityReceiver.class ) , newState ,
				PackageManager.DONT_KILL_APP );
	}

	/**
	 * Start the logger service with delay
	 * 
	 * @param context
	 *            The application context
	 * @param delayMillis
	 *            The delay in milliseconds
	 */
	public static void startServiceLater( Context context, long delayMillis ) {

		// FLAG_NO_CREATE only looks up an existing pending intent, so a non-null result means a
		// start is already scheduled and this new delay is ignored.
		if ( PendingIntent.getService( context , 0 , new Intent( context , LoggerService.class ) , PendingIntent.FLAG_NO_CREATE ) != null ) {

			LogUtils.d( "LifecycleUtils.startServiceLater() Timer already started." );
		}
		else {

			LogUtils.d( "LifecycleUtils.startServiceLater() Delay[" + delayMillis + "ms]" );

			final AlarmManager am = (AlarmManager) context.getSystemService( Context.ALARM_SERVICE );

			// ELAPSED_REALTIME measures from boot and is unaffected by wall-clock changes; it does
			// not wake the device, so the start can fire late while the device sleeps.
			am.set( AlarmManager.ELAPSED_REALTIME , SystemClock.elapsedRealtime() + delayMillis ,
					PendingIntent.getService( context , 0 , new Intent( context , LoggerService.class ) ,
							PendingIntent.FLAG_UPDATE_CURRENT ) );
		}
	}

	/**
	 * Start the logger service now
	 * 
	 * @param context
	 *            The application context
	 */
	public static void startServiceNow( Context context ) {

		LogUtils.v( "LifecycleUtils.startServiceNow()" );

		context.startService( new Intent( context , LoggerService.class ) );
	}
}

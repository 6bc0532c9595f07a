package com.ixvoza.callplus.smartcover;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;

/**
 * Receiver for hall sensor broadcasts. Subclasses get the cover state through
 * smartCoverStateChanged.
 */
public abstract class SmartCoverBroadcastReceiver extends BroadcastReceiver {

    private static final String LOGTAG = SmartCoverBroadcastReceiver.class.getName();

    public static final String ACTION_HALL_SENSOR_CHANGED = "android.intent.action.HALL_SENSOR_CHANGED";

    public static final String EXTRA_HALL_SENSOR_CLOSE = "hall_sensor_close";

    public static final IntentFilter INTENT_FILTER = new IntentFilter(ACTION_HALL_SENSOR_CHANGED);

    @Override
    public void onReceive(Context context, Intent intent) {
        // On devices without cover hardware, broadcasts are dropped before the action is even
        // read.
        if (!isSmartCoverHwSupported(context)) {
            // smart cover hardware is not supported
            return;
        }

        Logger.d(LOGTAG, "onReceive action:" + intent.getAction());

        // A missing close extra reads as false, so the cover then counts as open.
        if (intent.getAction().equals(ACTION_HALL_SENSOR_CHANGED)) {
            // get the sensor state
            boolean hallSensorClose = intent.getBooleanExtra(EXTRA_HALL_SENSOR_CLOSE, false);
            Logger.d(LOGTAG, "Hall sensor close? " + hallSensorClose);

            // inform client about the change
            smartCoverStateChanged(hallSensorClose);
        }
    }

    /**
     * Method to be used for registering with this receiver
     *
     * @param context Context
     */
    public void register(Context context) {
        // The registration is dynamic, so broadcasts arrive only between register and unregister.
        // Both must use the same context.
        context.registerReceiver(this, INTENT_FILTER);
    }

    /**
     * Method to be used for unregistering from this receiver
     *
     * @param context Context - unregister from
     */
    public void unregister(Context context) {
        context.unregisterReceiver(this);
    }

    /**
     * Asks whether the smart cover is closed
     *
     * @param context Context
     * @return boolean true in case the cover is currently closed
     */
    public boolean isSmartCoverClosed(Context context) {

        PhoneCapabilitiesUtils utils = PhoneCapabilitiesUtils.getInstance(context);
        // Reads the current state from PhoneCapabilitiesUtils, not the last broadcast, so it gives
        // an answer even before any broadcast has arrived.
        return utils.isSmartCoverClosed();
    }

    /**
     * Asks whether smart cover hardware is supported
     *
     * @param context Context
     * @return true in case it is
     */
    public boolean isSmartCoverHwSupported(Context context) {

        PhoneCapabilitiesUtils utils = PhoneCapabilitiesUtils.getInstance(context);
        return utils.isSmartCoverHwSupported();
    }

    /**
     * Abstract method which should be overridden by a client.
     * Will be called by this receiver whenever a change in the state
     * of the smart cover has changed.
     *
     * @param isCoverClosed TRUE in case the smart cover was just closed
     */
    public abstract void smartCoverStateChanged(boolean isCoverClosed);
}

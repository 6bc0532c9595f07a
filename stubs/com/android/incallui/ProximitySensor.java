/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.content.Context;
import android.os.PowerManager;

/**
 * Turns the screen off near the face during a call through the proximity wake lock.
 */
public class ProximitySensor {

    protected final AudioModeProvider mAudioModeProvider;
    protected final AccelerometerListener mAccelerometerListener;
    protected int mOrientation = AccelerometerListener.ORIENTATION_UNKNOWN;
    protected boolean mUiShowing;
    protected boolean mIsPhoneOffhook;
    protected boolean mDialpadVisible;
    protected boolean mIsHardKeyboardOpen;
    private final PowerManager.WakeLock mProximityWakeLock;

    public ProximitySensor(Context context, AudioModeProvider audioModeProvider,
            AccelerometerListener accelerometerListener) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mProximityWakeLock = pm != null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)
                ? pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "ProximitySensor") : null;
        mAudioModeProvider = audioModeProvider;
        mAccelerometerListener = accelerometerListener;
    }

    public void tearDown() {
        turnOffProximitySensor(true);
    }

    protected void turnOnProximitySensor() {
        if (mProximityWakeLock != null && !mProximityWakeLock.isHeld()) {
            mProximityWakeLock.acquire();
        }
    }

    protected void turnOffProximitySensor(boolean screenOnImmediately) {
        if (mProximityWakeLock != null && mProximityWakeLock.isHeld()) {
            mProximityWakeLock.release(screenOnImmediately ? 0 : PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
        }
    }
}

/*
 * Stand-in for the Urban Airship push SDK (com.urbanairship), which no registry here serves: a
 * plain stand-in for a push service. It registers no channel with any server: the channel id stays
 * null and no push arrives. Called members only.
 */
package com.urbanairship;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.push.PushManager;

/**
 * The push service's entry point: takeOff makes the single instance and reports it ready.
 */
public class UAirship {

    /**
     * Told once the instance is ready.
     */
    public interface OnReadyCallback {
        void onAirshipReady(UAirship airship);
    }

    private static volatile UAirship sharedAirship;
    private static volatile boolean takingOff;

    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();

    private UAirship(AirshipConfigOptions options) {
        this.options = options;
    }

    public static void takeOff(Application application, final AirshipConfigOptions options, final OnReadyCallback callback) {
        takingOff = true;
        final UAirship airship = new UAirship(options);
        sharedAirship = airship;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                takingOff = false;
                if (callback != null) {
                    callback.onAirshipReady(airship);
                }
            }
        });
    }

    public static boolean isTakingOff() {
        return takingOff;
    }

    /**
     * @return the instance made by takeOff
     * @throws IllegalStateException before takeOff
     */
    public static UAirship shared() {
        if (sharedAirship == null) {
            throw new IllegalStateException("takeOff must be called first");
        }
        return sharedAirship;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}

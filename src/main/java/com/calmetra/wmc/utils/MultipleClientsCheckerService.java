package com.calmetra.wmc.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.api.SIMManagerDefinitions;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.UserInputImpl;

/**
 * Checks whether other joyn clients are enabled. If none is, RCSe is enabled and registered;
 * otherwise the checker keeps running for up to 5 minutes after its start timestamp.
 */
public class MultipleClientsCheckerService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.debug("MultipleClientsCheckerService", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // When no other joyn client is enabled, the checker stops after trying to enable RCSe.
        if (!JoynClientUtils.hasMultipleJoynClientsEnabled(this)) {

            enableRcseAndRegister(intent);

        } else {
            // Other clients are enabled: keep checking until the start timestamp expires
            checkStartTimestamp(intent);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Keeps the checker running while the start timestamp is less than 5 minutes old,
     * otherwise stops it.
     */
    private void checkStartTimestamp(Intent intent) {

        // The start extra holds an elapsedRealtime value. A value of 0 means it was never set, and
        // the checker stops.
        long elapsedTimestamp = intent.getExtras().getLong("com.ixvoza.messaging.intent.extra.MULTIPLE_CLIENT_CHECKER_START", 0L);

        // 300000 ms is 5 minutes. Example: started at 1000000 and now 1250000 gives 250000, so the
        // checker keeps running.
        if (elapsedTimestamp != 0L && SystemClock.elapsedRealtime() - elapsedTimestamp < 300000L) {
            Logger.debug("MultipleClientsCheckerService", "running");
        } else {
            stopChecker();
            Logger.debug("MultipleClientsCheckerService", "stopping - not registered");
        }
    }

    /**
     * Try to enable and register to rcse
     */
    private void enableRcseAndRegister(Intent intent) {

        // The checker is stopped below whether or not RCSe was enabled here.
        if (!PreferencesHelper.isRcseEnabled(this)) {
            // we're only changing state if rcse is not enabled

            if (AppUtils.canEnableRcseService(true)) {

                PreferencesHelper.setRcseState(this, true);
                PreferencesHelper.tryToRegisterOnNextResume(this, false);

                // We're enabled again so register now
                if (COMLibApp.comLibInstance().apis().simManager().getState() == SIMManagerDefinitions.State.ENABLED) {

                    ControlManager.getInstance().registerSession();

                } else {
                    // Any SIM state other than ENABLED takes this path, and the flag is set before
                    // reconfigure runs.
                    UserInputImpl.setUserRequested(true);
                    COMLibApp.comLibInstance().apis().simManager().reconfigure(0);
                }
            }
        }

        stopChecker();
        Logger.debug("MultipleClientsCheckerService", "stopping - registered");
    }

    /**
     * Stop the multiple clients checker.
     */
    private void stopChecker() {
        JoynClientUtils.cancelPeriodicallyChecker(this);
    }
}

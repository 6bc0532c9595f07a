/*
 * Started service that, on each start command, schedules the next first-time welcome notification
 * alarm and flags the welcome dialog to be shown. It does this only while terms and conditions are
 * unaccepted and the splash screen has never been opened. It offers no binding, and
 * START_NOT_STICKY means the system does not recreate it after killing it.
 */
package com.calmetra.wmc.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.ixvoza.common_library.messageplus.Logger;

public class FirstTimeWelcomeNotifierService extends Service {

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

        Logger.debug("FirstTimeWelcomeNotifierService", "onDestroy");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Logger.debug("FirstTimeWelcomeNotifierService", "onStartCommand");

        // Create the next First Time Welcome notification alarm and flag the First Time Welcome
        // dialog to be shown
        if(!PreferencesHelper.getTermsAndConditionsAcceptance(this) &&
                !PreferencesHelper.hasSplashScreenBeenOpened(this)) {
            FirstTimeWelcomeHelper.createNextFirstTimeWelcomeNotificationAlarm(this);
            PreferencesHelper.setShouldShowFirstTimeWelcomeDialog(this, true);
        }

        return Service.START_NOT_STICKY;
    }
}

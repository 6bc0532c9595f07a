/*
 * Shows the splash layout, then on each resume waits two seconds on the main thread and, unless
 * the controller is initialized while the service state is not white-listed, opens the terms
 * screen and closes itself.
 */
package com.calmetra.wmc;

import android.os.Bundle;
import android.os.Handler;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.utils.IntentCreator;
import com.calmetra.wmc.utils.Utils;

/**
 * Application splash screen activity
 */
public class SplashScreenActivity extends AbstractFragActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = "SplashScreenActivity";
        setContentView(R.layout.splash_screen);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Binding to the main looper makes the delayed check run on the UI thread, where starting
        // and finishing activities is allowed.
        Handler handler = new Handler(getMainLooper());

        Runnable running = new Runnable() {
            @Override
            public void run() {
                // The redirect is skipped only when initialization is done and the state equals
                // STATE_NOT_WHITE_LISTED, so the splash then stays shown.
                if (!ControlManager.getInstance().isInitialized()
                 || ServiceManagerAPI.getState() != ServiceManagerData.State.STATE_NOT_WHITE_LISTED) {
                    redirectActivity();
                }
            }
        };

        handler.postDelayed(running, 2000);
    }

    /**
     * Redirects the activity
     */
    private void redirectActivity() {
        // The terms screen opens only while this activity is not finishing and the app is in the
        // foreground, but finish still runs either way.
        if (!isFinishing() && !Utils.isApplicationSentToBackground(this)) {
            startActivity(IntentCreator.openTerms(this));
        }

        finish();
        // Passing zero for both animations suppresses the exit transition.
        overridePendingTransition(0, 0);
    }
}

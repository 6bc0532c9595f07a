/*
 * Asks the window to dismiss the keyguard, then polls the lock state every 250 ms for up to 30 s.
 * When the device is found unlocked, it sets RESULT_OK and finishes. When time runs out, it
 * finishes without setting a result, so the caller gets the default canceled result. Polling runs
 * only between onResume and onPause.
 */
package com.ixvoza.callplus.phone.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.view.WindowManager;

import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.Utility;

public class UnlockActivity extends FragmentActivity {

    private static final String LOGTAG = "UnlockActivity";

    private CountDownTimer mLockCheckTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        overridePendingTransition(0, 0);
        // Ticks come every 250 ms over a total of 30000 ms, which gives about 120 lock checks
        // before onFinish.
        mLockCheckTimer = new CountDownTimer(30000, 250) {
            @Override
            public void onTick(final long millisUntilFinished) {

                final boolean locked = Utility.isDeviceLocked(UnlockActivity.this);

                Logger.d(LOGTAG, "Tick. Locked: " + locked);

                if (!locked) {
                    Logger.d(LOGTAG, "Stopping lockCheckTimer");
                    // The timer is cancelled before finishing so no further ticks fire against a
                    // closing activity.
                    mLockCheckTimer.cancel();
                    setResult(RESULT_OK);
                    UnlockActivity.this.finish();
                }
            }

            @Override
            public void onFinish() {
                // On timeout no result is set.
                UnlockActivity.this.finish();
            }
        };
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        Logger.d(LOGTAG, "Staring lockCheckTimer");
        // start() restarts the countdown from the full 30 s on each resume.
        mLockCheckTimer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        Logger.d(LOGTAG, "Stopping lockCheckTimer");
        mLockCheckTimer.cancel();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }
}

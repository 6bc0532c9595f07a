/*
 * Splash screen that waits for the COM library setup. If setup is already complete, it finishes at
 * once and opens the navigation activity, unless the upgrade-screen extra is set. Otherwise it
 * shows the splash layout and subscribes for completion. The subscription is renewed in onResume
 * and dropped in onPause.
 */
package com.calmetra.wmc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.ixvoza.common_library.COMLibImpl;

/**
 * Splash activity shown while the COMLib setup completes; then opens the navigation activity.
 */
public class TabNavActivity extends Activity implements COMLibImpl.ICOMBLibInitializationCallback {

    private boolean upgradeScreenRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once at creation; when true, completion only closes this screen.
        upgradeScreenRequested = this.getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.UPGRADE_SCREEN", false);
        if (COMLibImpl.isCOMLibSetupCompleted()) {
            this.finish();
            if (!this.upgradeScreenRequested) {
                startActivity(new Intent(this, NavigationActivity.class));
            }
        } else {
            COMLibImpl.subscribeCOMLibSetup(this);
            this.setContentView(R.layout.splash_screen);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        COMLibImpl.subscribeCOMLibSetup(this);

        // Check state initially
        if (COMLibImpl.isCOMLibSetupCompleted()) {
            // Calls the callback directly so that a completion while paused, with no subscription,
            // is not missed.
            this.onCOMLibSetupComplete();
        }
    }

    @Override
    protected void onPause() {
        COMLibImpl.unsubscribeCOMLibSetup(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        /* Back is disabled on this screen */
    }

    @Override
    public void onCOMLibSetupComplete() {
        COMLibImpl.unsubscribeCOMLibSetup(this);

        // Rechecks completion. If setup ended incomplete and the library is not loaded, an error
        // toast shows and the process exits 1500 ms later.
        if (COMLibImpl.isCOMLibSetupCompleted()) {
            this.finish();
            if (!this.upgradeScreenRequested) {
                startActivity(new Intent(this, NavigationActivity.class));
            }
        } else {
            if (!WmcApplication.isCOMLibLoaded()) {
                Toast.makeText(this, getString(R.string.error_loading_comlib), Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(0);
                    }
                }, 1500);
            }
        }
    }
}

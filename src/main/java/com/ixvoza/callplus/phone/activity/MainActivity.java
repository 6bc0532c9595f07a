/*
 * Routes the user from launch to the right screen on every resume: it asks the shared messaging
 * API for the SIM status, then goes either to the setup/upgrade flow, the phone-permission screen,
 * the wizard, the web-access tour or the phone screen. While the common library's setup is
 * incomplete, it holds one subscription in mSetupCallback that relaunches this activity once setup
 * finishes; onDestroy drops it. A SIM slot change re-runs the same routing through finishSimCheck,
 * which alone sends a missing SIM to NoSimCardActivity.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import com.ixvoza.callplus.smapi.EventViewOpen;
import com.ixvoza.callplus.smapi.SmapiManager;
import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.PerformanceUtils;
import com.ixvoza.callplus.utils.stack.StackPermissionHelper;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;

/**
 *  Activity started from the icon. It checks the setup, SIM and wizard state
 *  before opening the phone screen.
 */
public class MainActivity extends FragmentActivity implements PlatformService.SIMSlotInfoChangedEventCallback {

    /**
     * Receives this activity's onCreate and onResume calls in that order.
     */
    final StackPermissionHelper mStackPermissionHelper= new StackPermissionHelper();

    /**
     * Non-null only while waiting for setup to complete; it is replaced on each new wait and
     * cleared when it fires or the activity is destroyed.
     */
    private COMLibImpl.ICOMBLibInitializationCallback mSetupCallback;

    private static final String LOGTAG = MainActivity.class.getName();

    /**
     * When true in the launching intent, the wizard-complete check is skipped, so a caller can
     * force the route to the tour or the phone screen.
     */
    public static final String EXTRA_SKIP_WIZARD_CHECK = "EXTRA_SKIP_WIZARD_CHECK";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // stack
        mStackPermissionHelper.onCreate(this);
    }

    @Override
    protected void onDestroy() {
        // Without this, a later setup-complete event could still start MainActivity from a
        // destroyed instance.
        if (mSetupCallback != null) {
            COMLibImpl.getMPlusCommonApp().getAppAPIInterface().unsubscribeCOMLibSetupState(mSetupCallback);
            mSetupCallback = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The returned value is the baseline for all three durations logged at the end.
        long onResumeStart = PerformanceUtils.startPerf(LOGTAG, "MainActivity: onResume");

        // stack
        mStackPermissionHelper.onResume(this);
        super.onResume();

        CommonActivityUtils.appInitialized(CommonActivityUtils.AppType.CallPlus);
        long startCheck = PerformanceUtils.getTiming();


        final IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
        final IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
        long interfacesCheck = PerformanceUtils.getTiming();
        IMPlusAPI.CHECK_SIM_STATUS result = mMPLusApi.checkSimStatus(this);

        Logger.d(LOGTAG, "CHECK_SIM_STATUS: " + result);

        manageSimStatus(result);

        long onResumeEnd = PerformanceUtils.getTiming();


        // Example: onResumeStart 1000, startCheck 1010, interfacesCheck 1012, onResumeEnd 1050
        // gives 10ms, 2ms and 50ms.
        Logger.d(LOGTAG, "MainActivity: onResume took: app initialization: "+(startCheck - onResumeStart)
                +"ms, interfaces: "+(interfacesCheck - startCheck) +"ms, everything = "
                + (onResumeEnd - onResumeStart) + "ms");
    }

    private void manageSimStatus(IMPlusAPI.CHECK_SIM_STATUS result) {
        final IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
        final IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();

        // Setup state is checked before the SIM status, so an unfinished setup always leads to the
        // upgrade screen, whatever the status is.
        if (StackUtils.isStackSetupCompleted()) {
            switch (result) {
                case PHONE_PERMISSION:
                    mMPLusApi.launchPhonePermissionScreen(this);
                    finish();
                    break;

                default:
                    // Every other status reaches this branch, including NO_SIM_CARD when called
                    // from onResume.
                    if (getIntent().getBooleanExtra(EXTRA_SKIP_WIZARD_CHECK, false)
                        || mMPLusApi.isWizardComplete(this)) {

                        // The tour is shown without finishing, so this activity stays in the back
                        // stack.
                        if (mMPLusApi.needsToShowWebAccessWhatsNewTour(this)) {
                            mMPLusApi.showWebAccessWhatsNewTour(this);
                        } else {
                            goToNextActivity();
                        }
                    } else {
                        // The view-open event is queued before the wizard opens and this activity
                        // closes.
                        EventViewOpen smapiEvent = new EventViewOpen("wizard", "TRIGGER_ICON");
                        SmapiManager.addEventAsync(smapiEvent);
                        mMPLusApi.launchMessagePlus(this);
                        finish();
                    }
                    break;
            }
        } else {
            // onResume can run many times before setup finishes, so the previous subscription is
            // dropped to keep only one live.
            if (mSetupCallback != null) {
                mMPLusApi.unsubscribeCOMLibSetupState(mSetupCallback);
            }
            mSetupCallback = new COMLibImpl.ICOMBLibInitializationCallback() {
                @Override
                public void onCOMLibSetupComplete() {
                    // Captured so the UI-thread task can tell whether this is still the current
                    // subscription.
                    final COMLibImpl.ICOMBLibInitializationCallback callback = this;
                    CallbackManager.runOnUi(new Runnable() {
                        @Override
                        public void run() {
                            // A callback that was replaced by a newer one or cleared in onDestroy
                            // does nothing.
                            if (mSetupCallback != callback) {
                                return;
                            }
                            mSetupCallback = null;
                            mMPLusApi.unsubscribeCOMLibSetupState(callback);
                            // Starts a fresh MainActivity so that the normal onResume routing runs
                            // now that setup is complete.
                            startActivity(new Intent(getApplicationContext(), MainActivity.class));
                        }
                    });
                }
            };
            mMPLusApi.subscribeCOMLibSetupState(mSetupCallback);
            // The upgrade screen is shown while the subscription waits.
            mMPLusApi.launchUpgradeScreen(this);
        }
    }

    private void finishSimCheck() {
        // Unsubscribing runs on its own thread, and the status check below does not wait for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PlatformService.unsubscribeSIMSlotInfoChangedEvent(MainActivity.this);
            }
        }).start();

        final IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
        final IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();

        IMPlusAPI.CHECK_SIM_STATUS result = mMPLusApi.checkSimStatus(MainActivity.this);

        // Only this path shows the no-SIM screen, and MainActivity is not finished here.
        if (result == IMPlusAPI.CHECK_SIM_STATUS.NO_SIM_CARD) {
            Logger.d(LOGTAG, "SIM card not detected. Showing no_sim dialog");
            startActivity(new Intent(this, NoSimCardActivity.class));
        } else {
            manageSimStatus(result);
        }
    }

    private void goToNextActivity() {
        final Intent intent = new Intent(this, PhoneActivity.class);
        // Tells PhoneActivity the screen was opened from the icon.
        intent.putExtra("view_open_trigger", "TRIGGER_ICON");
        startActivity(intent);
        // Finishing keeps Back from returning to this routing activity.
        finish();
    }

    @Override
    public void onSIMSlotInfoChangedEvent(SIMSlotInfo simSlotInfo) {
        finishSimCheck();
    }
}

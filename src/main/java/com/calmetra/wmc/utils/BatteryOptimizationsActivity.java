/*
 * Empty activity that hosts the battery-optimization dialog. On Android M and later, onCreate
 * finishes at once when push notifications are supported, the app already ignores battery
 * optimizations, or the selected SIM's network is not allowed. Otherwise it shows the web-access
 * wording when the intent carries the matching extra, and the default wording if not. The dialog's
 * handlers finish this activity, and onResume repeats the exemption and network checks, so coming
 * back with the exemption granted closes it.
 */
package com.calmetra.wmc.utils;

import android.os.Bundle;
import android.os.PowerManager;

import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.WmcApplication;

public class BatteryOptimizationsActivity extends AbstractFragActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.empty_layout_battery_optimizations);

        if(AppUtils.hasAndroidM()) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            boolean ignoringOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());

            // Returning after finish keeps a closing activity from building the dialog.
            if(PreferencesHelper.hasPushNotificationSupport(WmcApplication.getContext())
                    || ignoringOptimizations ||
                    !WmcCommonApplication.getWmcApplication()
                            .isNetworkAllowed(SimUtils.getSelectedSim())) {
                finish();
                return;
            }
        }

        if (getIntent() != null &&
                getIntent().hasExtra("com.ixvoza" +
                        ".messaging.intent.extra.SHOW_WEB_ACCESS_BATTERY_OPTIMIZATIONS_DIALOG")) {
            String message = getString(R.string.web_access_battery_optimisation_dialog_message);
            // Newlines become <br> tags, the same conversion the default dialog overload applies
            // to its message.
            message = message.replaceAll("\n", "<br>");
            RequestDisableOptimizationsReceiver.showBatteryOptimizationsDialog(this,
                    getString(R.string.web_access_battery_optimisation_dialog_title),
                    message,
                    getString(R.string.web_access_battery_optimisation_dialog_stay_connected),
                    getString(R.string.web_access_battery_optimisation_dialog_not_now));
        } else {
            RequestDisableOptimizationsReceiver.showBatteryOptimizationsDialog(this);
        }
    }

    @Override
    protected void onResume() {
        if (AppUtils.hasAndroidM()) {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            boolean ignoringOptimizations = pm.isIgnoringBatteryOptimizations(getPackageName());
            // Push support is not rechecked here; only the exemption and network checks close the
            // activity when it comes back to the foreground.
            if (ignoringOptimizations || !WmcCommonApplication.getWmcApplication().isNetworkAllowed(SimUtils.getSelectedSim())) {
                finish();
            }
        }
        super.onResume();
    }
}

/*
 * Shows phone settings rows that link out to system screens. onCreate builds one intent per row,
 * but only when this app is the default dialer. It then shows each row only if some activity
 * resolves that intent. onClick starts the intent stored for the clicked row, so the fields set in
 * onCreate are the state both methods share. The manage-SIM row is shown only on multi-SIM
 * devices, and its click is handed to the common library.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.phone.MultiSimUtils;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;

public class SettingsPhoneActivity extends BaseFragmentActivity {
    private static final String LOGTAG = SettingsPhoneActivity.class.getName();

    /**
     * These stay null unless this app is the default dialer. The accessibility intent also needs
     * API 23 or later and TTY or hearing-aid support.
     */
    private Intent mCallSettingsIntent;
    private Intent mSoundVibrationIntent;
    private Intent mQuickResponseIntent;
    private Intent mAccessibilityIntent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.c_settings_phone);

        getCallplusActionBar().setUpNavigation(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        getCallplusActionBar().setTitle(R.string.c_settings_phone);

        // The SIM management row is independent of the default-dialer check below.
        findViewById(R.id.settings_manage_sim_cards).setVisibility(MultiSimUtils.isMultiSim() ? View.VISIBLE : View.GONE);

        // When this app is not the default dialer, no intents are built and the rows keep their
        // layout visibility.
        if (PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this)) {
            // settings_call_setting
            mCallSettingsIntent = new Intent(Intent.ACTION_MAIN);
            // Targets an explicit component in the platform phone package, so whether the row
            // shows depends on that activity existing on the device.
            mCallSettingsIntent.setClassName("com.android.phone", "com.android.phone.CallFeaturesSetting");
            mCallSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            resolveSettingIntent(getApplicationContext(), mCallSettingsIntent);
            findViewById(R.id.settings_call_setting_container)
                    .setVisibility(resolveSettingIntent(getApplicationContext(), mCallSettingsIntent) ? View.VISIBLE : View.GONE);

            // settings_sounds_vibration
            mSoundVibrationIntent = new Intent(Settings.ACTION_SOUND_SETTINGS);
            findViewById(R.id.settings_sounds_vibration_container)
                    .setVisibility(resolveSettingIntent(getApplicationContext(), mSoundVibrationIntent) ? View.VISIBLE : View.GONE);

            // settings_quick_response
            mQuickResponseIntent = new Intent(TelecomManager.ACTION_SHOW_RESPOND_VIA_SMS_SETTINGS);
            findViewById(R.id.settings_quick_responses_container)
                    .setVisibility(resolveSettingIntent(getApplicationContext(), mQuickResponseIntent) ? View.VISIBLE : View.GONE);

            // Accessibility
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // The version check comes first, so the && short-circuits and the TelephonyManager
            // support queries, which exist only from API 23, are never reached on older versions.
            // If the condition fails, the accessibility row keeps its layout visibility.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                    (telephonyManager.isTtyModeSupported() || telephonyManager.isHearingAidCompatibilitySupported())) {
                mAccessibilityIntent = new Intent(TelecomManager.ACTION_SHOW_CALL_ACCESSIBILITY_SETTINGS);
                findViewById(R.id.settings_accessibility_container)
                        .setVisibility(resolveSettingIntent(getApplicationContext(), mAccessibilityIntent) ? View.VISIBLE : View.GONE);
            }

        }

    }

    /**
     * Each branch starts the intent built in onCreate for its row.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.settings_call_setting) {
            startActivity(mCallSettingsIntent);
        } else if (view.getId() == R.id.settings_sounds_vibration) {
            startActivity(mSoundVibrationIntent);
        } else if (view.getId() == R.id.settings_quick_responses) {
            startActivity(mQuickResponseIntent);
        } else if (view.getId() == R.id.settings_accessibility) {
            startActivity(mAccessibilityIntent);
        } else if (view.getId() == R.id.settings_manage_sim_cards) {
            // get common lib API
            IMPlus messagePlus = COMLibImpl.getMPlusCommonApp();
            // The common library handles the SIM-card-for-calls setting itself, given this
            // activity.
            IMPlusAPI commonAPI = messagePlus.getAppAPIInterface();
            commonAPI.showManageSimCardForCallsSetting(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // app icon in action bar clicked; go home
                finish();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Checks whether the specified intent resolves to an existing activity.
     * @param context context which created the intent
     * @param intent Intent to be resolved
     * @return true if the specified intent resolves to an existing activity.
     */
    private boolean resolveSettingIntent(Context context, Intent intent) {
        // Asks the package manager for activities matching the intent with no flags. A non-empty
        // list gives true, and an empty one gives false. The log text names call settings
        // whichever intent was checked.
        boolean result = true;
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            result = true;
        } else {
            Logger.d(LOGTAG, "No Activity capable of manage the CallFeaturesSetting intent!!! Call Settings option will be removed");
            result = false;
        }

        return result;
    }
}

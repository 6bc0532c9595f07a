/*
 * Settings hub: onCreate fills in the action bar and version text, then shows the phone entry only
 * for the default dialer or a multi-SIM device, and the web-access entry only when it is enabled
 * and the network is allowed. onClick dispatches by view id to sub-screens or to the messaging
 * API's web-access setting, and counts taps on the info container to show a version toast.
 */
package com.ixvoza.callplus.phone.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.utils.CapabilitiesUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.phone.MultiSimUtils;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;

public class SettingsActivity extends BaseFragmentActivity {
    private static final String LOGTAG = SettingsActivity.class.getName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.c_settings_main);

        getCallplusActionBar().setUpNavigation(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getCallplusActionBar().setTitle(R.string.c_action_settings);

        // If the package lookup fails, the version label is left blank.
        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            ((TextView) findViewById(R.id.settings_main_version)).setText(getString(R.string.c_version, pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            ((TextView) findViewById(R.id.settings_main_version)).setText("");
        }

        PhoneCapabilitiesUtils mPhoneCapabilitiesUtils = PhoneCapabilitiesUtils.getInstance(getApplication());
        boolean isDefaultDialer = mPhoneCapabilitiesUtils.amItheDefaultDialer(getApplicationContext());
        boolean isMultiSim = MultiSimUtils.isMultiSim();
        // For example, a single-SIM device that is not the default dialer gets GONE.
        findViewById(R.id.settings_phone).setVisibility(isDefaultDialer || isMultiSim ? View.VISIBLE : View.GONE);

        findViewById(R.id.settings_web_access).setVisibility(CapabilitiesUtils.isWebAccessEnabled()
                && TelephonyUtils.isNetworkAllowed(getApplicationContext()) ? View.VISIBLE : View.GONE);
    }

    /**
     * count and start track the hidden tap sequence on the info container across onClick calls.
     */
    private int count = 0;
    private long start = 0;
    public void onClick(View v) {
        if (v.getId() == R.id.settings_call_plus) {
            startActivity(new Intent(this, SettingsCallActivity.class));
        } else if (v.getId() == R.id.settings_phone) {
            startActivity(new Intent(this, SettingsPhoneActivity.class));
        } else if (v.getId() == R.id.settings_help) {
            startActivity(new Intent(this, SettingsHelpActivity.class));
        } else if (v.getId() == R.id.settings_web_access) {
            final IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
            final IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
            mMPLusApi.showWebAccessSetting(this);
        } else if (v.getId() == R.id.settings_look_and_feel) {
            startActivity(new Intent(this, SettingsLookAndFeelActivity.class));
        } else if (v.getId() == R.id.settings_info_container) {
            // Trace: a tap at 0s sets count 1 and start 0. A tap at 1s makes count 2 inside the
            // window, and a third tap makes count 3, shows the toast and resets to 0. Only the
            // second tap is timed: if it comes after more than 2s, it restarts the sequence as the
            // first tap.
            count++;
            if (count == 1) {
                start = System.currentTimeMillis();
            }
            else if (count == 3) {
                Toast.makeText(this, getString(R.string.c_callplus_version), Toast.LENGTH_LONG).show();
                count = 0;
            }
            else if (System.currentTimeMillis() - start > 2*1000) {
                count = 1;
                start = System.currentTimeMillis();
            }
        } else {
            // Ids without a branch are only logged.
            Logger.d(SettingsActivity.class.getName(), "Setting not yet implemented!");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home item closes the screen, the same as the navigation listener set in
            // onCreate.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}

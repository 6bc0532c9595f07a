/*
 * Explains that the app works only under certain SIM conditions and offers ways out. It recomputes
 * its layout on every resume. Below Android M the change-app button is hidden and the emergency
 * button is centred. On M and later, the layout depends on whether this app is the default dialer.
 * If it is, the button opens a chooser of other dial-capable apps and exit is hidden. If it is
 * not, the subtitle names the current default dialer, the button launches that app and exit is
 * shown. The emergency button defers to the common library in every case.
 */
package com.ixvoza.callplus.phone.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.telecom.TelecomManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.adapter.ChoosePhoneAppAdapter;
import com.ixvoza.callplus.phone.dialog.GenericDialog;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.common_library.COMLibImpl;

import java.util.Iterator;
import java.util.List;

public class VodafoneOnlyActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOGTAG = VodafoneOnlyActivity.class.getName();

    private Button mChangePhoneApp;
    private TextView mEmergencyCall;
    private TextView mExit;
    private TextView mSubtitle;
    /**
     * The emergency button's layout params are kept so each case can change its gravity in place.
     */
    private FrameLayout.LayoutParams mEmergencyCallParams;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.c_vodafone_only_dialog);
        mSubtitle = (TextView) findViewById(R.id.c_change_phone_app_subtitle);
        mChangePhoneApp = (Button) findViewById(R.id.c_change_phone_app_button);
        mEmergencyCall = (TextView) findViewById(R.id.c_change_phone_app_emergency_btn);
        mEmergencyCallParams = (FrameLayout.LayoutParams) mEmergencyCall.getLayoutParams();
        mExit = (TextView) findViewById(R.id.c_change_phone_app_exit_btn);

        mExit.setOnClickListener(this);
        mEmergencyCall.setOnClickListener(this);
        mChangePhoneApp.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This check runs on each resume, so coming back after the default dialer changed shows
        // the matching layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            handleMarshmallowOrLater();
        } else {
            handlePreMarshmallow();
        }
    }

    private void handlePreMarshmallow() {
        // Below M the same subtitle string is used as the base text on M and later, with nothing
        // appended.
        String subtitle = getResources().getString(R.string.c_non_vf_sim_card_subtitle_for_m);
        mEmergencyCallParams.gravity = Gravity.CENTER;
        mChangePhoneApp.setVisibility(View.GONE);
        mSubtitle.setText(subtitle);
    }

    @NonNull
    @TargetApi(Build.VERSION_CODES.M)
    private void handleMarshmallowOrLater() {
        mChangePhoneApp.setVisibility(View.VISIBLE);
        if (PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this)) {
            handleDefaultDialerCase();
        } else {
            handleNonDefaultDialerCase();
        }
    }

    private void handleNonDefaultDialerCase() {
        String subtitle = getResources().getString(R.string.c_non_vf_sim_card_subtitle_for_m);
        // The subtitle is built as base + newline + part 1 + space + app name + space + part 2.
        // The app name is "(unknown)" when the label cannot be found.
        subtitle += "\n" + getResources().getString(R.string.c_non_vf_sim_card_subtitle_for_m_other_phone_app_1)
                + " " + getPhoneAppName() + " " +
                getResources().getString(R.string.c_non_vf_sim_card_subtitle_for_m_other_phone_app_2);
        mSubtitle.setText(subtitle);
        mChangePhoneApp.setText(R.string.c_open_default_phone_app);
        mEmergencyCallParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        mExit.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the human-readable label of the current default dialer package and falls back to
     * "(unknown)" when the package manager does not know it.
     */
    private String getPhoneAppName() {
        String s = "(unknown)";
        try {
            PackageManager pm = getApplicationContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(getPhoneAppPkg(), 0);
            s = pm.getApplicationLabel(ai).toString();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return s;
    }

    private void handleDefaultDialerCase() {
        String subtitle = getResources().getString(R.string.c_non_vf_sim_card_subtitle_for_m);
        // The selection hint is appended straight onto the base subtitle with no separator, unlike
        // the newline used in the non-default case.
        subtitle += getResources().getString(R.string.c_non_vf_sim_card_subtitle_for_m_select_phone_app);
        mChangePhoneApp.setText(R.string.c_change_phone_app);
        mEmergencyCallParams.gravity = Gravity.CENTER;
        mExit.setVisibility(View.GONE);
        mSubtitle.setText(subtitle);
    }

    @Override
    public void onClick(final View v) {
        if (v.getId() == R.id.c_change_phone_app_emergency_btn) {
            COMLibImpl.getCPlusCommonApp().getAppAPIInterface().launchEmergencyCallScreen(VodafoneOnlyActivity.this);
        } else if (v.getId() == R.id.c_change_phone_app_button) {
            // Default-dialer status is checked again at click time instead of relying on the state
            // computed in onResume.
            if (PhoneCapabilitiesUtils.getInstance(this).amItheDefaultDialer(this)) {
                handleChangePhoneAppDefaultDialer();
            } else {
                handleChangePhoneAppNonDefaultDialer();
            }
        } else if (v.getId() == R.id.c_change_phone_app_exit_btn) {
            finish();
        }
    }

    private void handleChangePhoneAppNonDefaultDialer() {
        // Opens the launcher entry of whichever package is currently the default dialer.
        Intent phoneAppIntent = getPackageManager().getLaunchIntentForPackage(getPhoneAppPkg());
        startActivity(phoneAppIntent);
    }

    private String getPhoneAppPkg() {
        TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
        // getDefaultDialerPackage exists only from API 23 (M), which is why it is only reached on
        // the M-and-later path.
        return telecomManager.getDefaultDialerPackage();
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void handleChangePhoneAppDefaultDialer() {
        final PackageManager pm = getPackageManager();
        Intent sendIntent = new Intent(Intent.ACTION_DIAL);
        List<ResolveInfo> allActivities = pm.queryIntentActivities(sendIntent, 0);
        ResolveInfo callPlusActivity = null;
        // The loop stops at the first ACTION_DIAL handler from this app's own package. Only that
        // one entry is removed, so any further entries from the same package would stay in the
        // list.
        for (Iterator<ResolveInfo> iterator = allActivities.iterator(); iterator.hasNext() && callPlusActivity == null; ) {
            ResolveInfo next = iterator.next();
            if (next.activityInfo.packageName.equals(getPackageName())) {
                callPlusActivity = next;
            }
        }

        if (callPlusActivity != null) {
            allActivities.remove(callPlusActivity);
        }

        // The adapter receives the remaining handlers, which are the other phone apps the user can
        // pick from.
        ChoosePhoneAppAdapter adapter = new ChoosePhoneAppAdapter(allActivities, COMLibImpl.getContext());
        final GenericDialog choosePhoneAppDialog = GenericDialog.newInstancePhoneAppChooser(null, R.string.c_phone_app_dialog_title, adapter);
        // The chooser is shown under the fragment tag "CHOOSE_PHONE_APP".
        choosePhoneAppDialog.show(getSupportFragmentManager(), "CHOOSE_PHONE_APP");
    }

}

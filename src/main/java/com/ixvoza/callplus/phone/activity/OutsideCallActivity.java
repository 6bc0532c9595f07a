/*
 * Shows a dialer fragment pre-filled with a number passed in the intent and keeps requesting the
 * call permission. Each resume checks CALL_PHONE: if "don't ask again" is set, a snackbar is shown
 * on the coordinator layout. Otherwise a request with code 81 is made, and a denial closes the
 * activity.
 */
package com.ixvoza.callplus.phone.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.fragment.DialerFragment;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;

import java.lang.ref.SoftReference;

public class OutsideCallActivity extends BaseFragmentActivity {

    public static final String EXTRA_NUMBER = "EXTRA_NUMBER";

    /**
     * FLAG_ACTIVITY_NEW_TASK is added because Android requires it when the given context is not an
     * activity.
     */
    public static void launchOutsideCallActivity(Context activity, String number) {
        Intent intent = new Intent(activity, OutsideCallActivity.class);
        intent.putExtra(EXTRA_NUMBER, number);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new number before setPhoneNumber reads it.
        setIntent(intent);
        setPhoneNumber();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Using the same constant as value and mask changes only that one window flag.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        setContentView(R.layout.c_outside_call_activity);

        // Must follow setContentView, because the dialer fragment is looked up from the inflated
        // layout.
        setPhoneNumber();

        // The coordinator layout hosts the permission snackbar
        mCoordinatorLayout = findViewById(R.id.c_coordinator_layout);
    }

    private void setPhoneNumber() {
        // A null or empty number, or a missing fragment, leaves the dialer unchanged.
        String phone = getIntent().getStringExtra(EXTRA_NUMBER);
        if (!TextUtils.isEmpty(phone)) {
            DialerFragment dialerFragment = (DialerFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.c_dialer_fragment);
            if (dialerFragment != null) {
                dialerFragment.setPhoneNumber(phone);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        showPermissionsMessages();
    }

    private View mCoordinatorLayout;
    private Snackbar mSnackBar;

    /**
     * Does nothing when the permission is already granted.
     */
    public void showPermissionsMessages() {
        if (!NewPermissionModelUtils.checkPhoneCallPermission(OutsideCallActivity.this)) {
            if (NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<>(this), Manifest.permission.CALL_PHONE)) {
                mSnackBar = NewPermissionModelUtils.showPermissionSnackbar(new SoftReference<Activity>(this),
                        mCoordinatorLayout, R.string.c_snackbar_phone_permission,
                        null);
            } else {
                // Request code 81 must match the case in onRequestPermissionsResult.
                NewPermissionModelUtils.requestPermissions(new SoftReference<Activity>(this),
                        Manifest.permission.CALL_PHONE,
                        81,
                        "full-screen-call-phone");
            }
        }
    }

    public void closeActivity() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 81:
                // The length checks cover empty result arrays; only the first entry is examined.
                if (permissions.length > 0 && grantResults.length > 0
                        && permissions[0].equals(Manifest.permission.CALL_PHONE)) {
                    // If "don't ask again" was chosen, the activity stays open so
                    // showPermissionsMessages can show the snackbar instead.
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED &&
                            !NewPermissionModelUtils.isDontAskMeAgain(new SoftReference<>(this),
                                    Manifest.permission.CALL_PHONE)) {
                        // permission is not granted and dontAskMeAgain is not selected
                        // close the activity
                        closeActivity();
                    }
                }
                break;
        }
    }
}

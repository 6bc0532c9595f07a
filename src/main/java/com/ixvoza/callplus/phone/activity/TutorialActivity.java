/*
 * Shows a full-screen tutorial whose layout is chosen by an intent extra, with the main tutorial
 * as the default. The main tutorial is swapped for an overlay-permission variant when the device
 * supports that variant, overlays are not allowed and this app is not the default dialer. A tap on
 * the tutorial view closes it. onEnableDrawOverOtherAppClick opens the system overlay setting.
 */
package com.ixvoza.callplus.phone.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.interfaces.ICPlusInitImpl;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;

import java.lang.ref.SoftReference;

public class TutorialActivity extends Activity {

    /**
     * Intent extra carrying the layout resource id to show; the constants below are the accepted
     * values.
     */
    public static final String TUTORIAL_LAYOUT_ID = "TUTORIAL_LAYOUT_ID";

    public static final int TUTORIAL_MAIN = R.layout.c_tutorial_main;
    public static final int TUTORIAL_MAIN_OVERLAY_PERMISSION = R.layout.c_tutorial_main_overlay_permission;
    public static final int TUTORIAL_CALL_COMPOSER = R.layout.c_tutorial_callcomposer;
    public static final int TUTORIAL_INCALL = R.layout.c_tutorial_incall;
    public static final int TUTORIAL_END_CALL = R.layout.c_tutorial_end_call;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without the extra, the main tutorial is shown.
        int layoutId = getIntent().getIntExtra(TUTORIAL_LAYOUT_ID, TUTORIAL_MAIN);

        // use the overlay permission tutorial when overlay is not allowed and this is not the default dialer
        if (layoutId == TUTORIAL_MAIN && ICPlusInitImpl.getDeviceCapsUtils().canShowOverlayPermissionStickybarAndTutorial()
                && !NewPermissionModelUtils.isOverlaySupported(this)
                && !PhoneCapabilitiesUtils.getInstance(getApplicationContext()).amItheDefaultDialer(getApplicationContext()))
            layoutId = TUTORIAL_MAIN_OVERLAY_PERMISSION;

        setContentView(layoutId);

        if (layoutId == TUTORIAL_MAIN_OVERLAY_PERMISSION) {
            TextView firstly_description_text_view =
                    (TextView) findViewById(R.id.tutorial_firstly_description);
            firstly_description_text_view.setText(R.string.c_enable_overlay_permission_descr);
        }

        // The in-call tutorial can appear over the lock screen and dismisses the keyguard.
        if (layoutId == TUTORIAL_INCALL){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        // Every tutorial layout must contain a view with id tutorial, because its click listener
        // is attached here without a null check.
        View tutorial = findViewById(R.id.tutorial);

        tutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Takes a View parameter so it can be bound as a click handler from a layout.
     */
    public void onEnableDrawOverOtherAppClick(View view){
        NewPermissionModelUtils.launchDrawOverOtherSetting(new SoftReference<>(this));
    }
}

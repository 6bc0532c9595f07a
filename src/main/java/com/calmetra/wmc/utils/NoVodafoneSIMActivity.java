/*
 * Screen shown when the app may not use the network, with one of three layouts chosen at creation.
 * Before KitKat it shows only an exit button and a fixed text. As the default SMS app it shows a
 * button to change the default app and no exit. Otherwise it offers buttons to open the default
 * SMS app and to exit, with a message naming that app. On resume it finishes once the network is
 * allowed, and on pause it shows or cancels a notification depending on whether it is still the
 * default SMS app with the network not allowed.
 */
package com.calmetra.wmc.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Telephony;
import android.view.View;

import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.AbstractFragActivity;
import com.calmetra.wmc.AppService;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcCommonApplication;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.components.RaisedButton;
import com.calmetra.wmc.notifications.NotificationHelper;

public class NoVodafoneSIMActivity extends AbstractFragActivity {

    /**
     * Read and cleared in onResume; it is package-visible, so classes in this package can set it.
     */
    boolean notificationPending = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.no_vodafone_sim_available);
        boolean preKitKat = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT;
        // The default SMS package may be null when no default SMS app is set
        boolean isDefaultSMSApp = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));

        RaisedButton primaryButton = (RaisedButton) findViewById(R.id.b_primary);
        if (!preKitKat) {
            // Before KitKat the button is hidden below, so no listener is attached.
            primaryButton.setOnClickListener(new DefaultSmsClickListener(this, isDefaultSMSApp, this));
        }

        FontButton exitButton = (FontButton) findViewById(R.id.b_exit_app);
        exitButton.setOnClickListener(new ExitClickListener(this));

        FontTextView tv = (FontTextView) findViewById(R.id.no_vodafone_simcard_text);

        if (preKitKat) {
            primaryButton.setVisibility(View.GONE);
            exitButton.setVisibility(View.VISIBLE);
            tv.setText(getString(R.string.error_code_not_vodafone_text_default_app_pre_kitkat));

        } else if (isDefaultSMSApp) {
            primaryButton.setText(getString(R.string.no_vodafone_change_default_app).toUpperCase());
            exitButton.setVisibility(View.GONE);
            tv.setText(getString(R.string.error_code_not_vodafone_text_default_app));

        } else {
            primaryButton.setText(getString(R.string.no_vodafone_open_default_app).toUpperCase());
            exitButton.setText(getString(R.string.dialog_exit).toUpperCase());
            exitButton.setVisibility(View.VISIBLE);

            PackageManager packageManager = getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                // If the package cannot be found the exception is ignored and applicationInfo
                // stays null, so the message below is formatted with an empty name.
                applicationInfo = packageManager.getApplicationInfo(KitKatHelper.getDefaultSmsAppPackageName(this), 0);
            } catch (final PackageManager.NameNotFoundException e) {
            }
            final String defaultAppName = (String) (applicationInfo != null ? packageManager
                    .getApplicationLabel(applicationInfo) : "");

            tv.setText(getString(R.string.error_code_not_vodafone_text, defaultAppName));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if (notificationPending) {
            // Cancel the previous notification and notify the service
            NotificationHelper.cancelNotification(this, Values.NOTIFICATION_REGISTER_ID);
            AppService.send(Message.obtain(null, Values.MSG_TERMINATE_ACTIVITY_SERVICE));
            // Cleared so the cancel and the message happen once per pending flag.
            notificationPending = false;
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {

            // Checked again on every resume, so returning to this screen with the network now
            // allowed closes it.
            if (WmcCommonApplication.getWmcApplication().isNetworkAllowed(true)) {
                finish();

            }

        }

    }

    @Override
    protected void onPause() {
        boolean isDefaultSMSApp = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && getPackageName().equals(Telephony.Sms.getDefaultSmsPackage(this));
        // Shows the notification only while this app is the default SMS app and the network is
        // still not allowed; in every other case the notification with id 1016 is cancelled.
        if (isDefaultSMSApp && !WmcCommonApplication.getWmcApplication().isNetworkAllowed(true)) {
            NotificationHelper.showNoVodafoneSIMNotification(this, true);
        }
        else {
            NotificationHelper.cancelNotification(this, 1016);
        }
        super.onPause();
    }

    /**
     * No call to super.onBackPressed is made, so back leaves this activity open.
     */
    @Override
    public void onBackPressed() {
        // Cancel the previous notification and notify the service
        NotificationHelper.cancelNotification(this, Values.NOTIFICATION_REGISTER_ID);
        AppService.send(Message.obtain(null, Values.MSG_TERMINATE_ACTIVITY_SERVICE));
    }
}

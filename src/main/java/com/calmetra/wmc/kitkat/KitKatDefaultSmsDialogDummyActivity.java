/*
 * Switches the device's default SMS app without a screen of its own and closes itself on resume.
 * With the restore extra set to true, it hands the default role away. Otherwise, if this app is
 * not the default, it saves the current default package and a chooser flag in Preferences and then
 * requests the role for this app.
 */
package com.calmetra.wmc.kitkat;

import android.app.Activity;
import android.os.Bundle;

import com.dortatra.wcl.util.KitKatHelper;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Utils;

public class KitKatDefaultSmsDialogDummyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An extra that is absent or set to false takes the else branch instead.
        if (getIntent().hasExtra("com.ixvoza.messaging.intent.extra.EXTRA_RESTORE_DEFAULT_SMS_APP") &&
            getIntent().getBooleanExtra("com.ixvoza.messaging.intent.extra.EXTRA_RESTORE_DEFAULT_SMS_APP", false)) {
            if (KitKatHelper.isDefaultSmsApp(this)) {
                // If neither package is installed, the default stays unchanged.
                if (Utils.appPackageExists(this, "com.android.mms")) {
                    KitKatHelper.setDefaultSmsApp(this, "com.android.mms");
                } else if (Utils.appPackageExists(this, "com.google.android.talk")) {
                    KitKatHelper.setDefaultSmsApp(this, "com.google.android.talk");
                }
            }
        } else if (!KitKatHelper.isDefaultSmsApp(this)) {
            Preferences.setKitKatOriginalDefaultApp(this, KitKatHelper.getDefaultSmsAppPackageName(this));
            Preferences.setKitKatDialogChooser(this, true);
            KitKatHelper.setDefaultSmsApp(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        finish();
    }
}

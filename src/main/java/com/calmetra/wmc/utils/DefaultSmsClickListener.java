package com.calmetra.wmc.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.text.TextUtils;
import android.view.View;

import com.dortatra.wcl.util.KitKatHelper;
import com.ixvoza.common_library.messageplus.Logger;

/**
 * Button of the "no supported SIM" screen: while this app is the default SMS app it offers to give
 * the role back (to the app that had it before); otherwise it opens the default SMS app.
 */
public class DefaultSmsClickListener implements View.OnClickListener {

    private static final String TAG = "DefaultSmsClickListener";

    private final Context context;
    private final boolean isDefaultSmsApp;
    private final Activity activity;

    public DefaultSmsClickListener(Context context, boolean isDefaultSmsApp, Activity activity) {
        this.context = context;
        this.isDefaultSmsApp = isDefaultSmsApp;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        if (isDefaultSmsApp) {
            String original = PreferencesHelper.getKitKatOriginalDefaultApp(context);
            intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            if (!TextUtils.isEmpty(original) && !original.equals(context.getPackageName())) {
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, original);
            }
        } else {
            String defaultApp = KitKatHelper.getDefaultSmsAppPackageName(context);
            intent = defaultApp != null ? context.getPackageManager().getLaunchIntentForPackage(defaultApp) : null;
        }
        if (intent == null) {
            Logger.warn(TAG, "onClick | nothing to open");
            return;
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.warn(TAG, "onClick | " + e.getMessage());
        }
    }
}

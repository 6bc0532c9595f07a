/*
 * Queries and changes which app holds the default SMS role, and switches this app's SMS and MMS
 * push receivers on or off by platform version. Below API 19 there is no such role, so
 * isDefaultSmsApp reports true and the package lookup returns "". The setDefaultSmsApp overloads
 * only open the system change-default screen, where the user decides.
 */
package com.dortatra.wcl.util;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;

import com.dortatra.wcl.sdk.mms.transaction.PushReceiverDefault;
import com.dortatra.wcl.sdk.sms.SmsBroadcastReceiver;

@SuppressLint("NewApi")
public class KitKatHelper {

    /**
     * Which kind of app is the default SMS app: this app, the phone maker's (a system app) or
     * another one.
     */
    public enum DefaultSMSApp {
        DEFAULT_OWN,
        DEFAULT_OEM,
        DEFAULT_OTHER
    }

    /**
     * Checks in order: this app first, then an installed default package with FLAG_SYSTEM counts
     * as OEM. An empty name, a package that is not found or a non-system app counts as OTHER.
     * Below KitKat the result is always OWN.
     */
    public static DefaultSMSApp getDefaultSmsApp(Context ctx) {
        if (isDefaultSmsApp(ctx)) {
            return DefaultSMSApp.DEFAULT_OWN;
        }
        String packageName = getDefaultSmsAppPackageName(ctx);
        try {
            if (!TextUtils.isEmpty(packageName)
                    && (ctx.getPackageManager().getApplicationInfo(packageName, 0).flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0) {
                return DefaultSMSApp.DEFAULT_OEM;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // not installed: another app
        }
        return DefaultSMSApp.DEFAULT_OTHER;
    }

    public static boolean supportsKitKat() {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);
    }

    /**
     * Returns "" rather than null, both below KitKat and when no default is set.
     */
    public static String getDefaultSmsAppPackageName(Context ctx) {
        if (supportsKitKat()) {
            String packageName = Telephony.Sms.getDefaultSmsPackage(ctx);
            if (packageName != null) {
                return packageName;
            }
        }
        return "";
    }

    public static boolean isDefaultSmsApp(Context ctx) {
        // Starts as true so that below KitKat, where no default role exists, this app counts as
        // the default.
        boolean ret = true;
        String currentPackage = ctx.getPackageName();
        if (supportsKitKat()) {
            String defaultPackage = Telephony.Sms.getDefaultSmsPackage(ctx);
            ret = currentPackage.equals(defaultPackage);
        }
        return ret;
    }

    public static void setDefaultSmsApp(Context ctx) {
        // Does nothing below KitKat or when this app is already the default.
        if (supportsKitKat() && !isDefaultSmsApp(ctx)) {
            Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
            intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, ctx.getPackageName());
            ctx.startActivity(intent);
        }
    }

    public static void setDefaultSmsApp(Context ctx, String packageName) {
        // An empty name or this app's own name falls through to requesting this app. Any other
        // package opens the screen only on KitKat or later, and only when that package is not
        // already the default.
        if (!TextUtils.isEmpty(packageName) && !packageName.equals(ctx.getPackageName())) {
            if (supportsKitKat() && !packageName.equals(getDefaultSmsAppPackageName(ctx))) {
                Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
                intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, packageName);
                ctx.startActivity(intent);
            }
        } else {
            setDefaultSmsApp(ctx);
        }
    }

    /**
     * From KitKat on, both receivers are disabled, and below it they are enabled. DONT_KILL_APP
     * keeps the process alive while the setting changes.
     */
    public static void enableOlderBroadcastListeners(Context ctx) {
        if (supportsKitKat()) {
            enableOrDisableComponent(ctx, SmsBroadcastReceiver.class, false);
            enableOrDisableComponent(ctx, PushReceiverDefault.class, false);
        } else {
            enableOrDisableComponent(ctx, SmsBroadcastReceiver.class, true);
            enableOrDisableComponent(ctx, PushReceiverDefault.class, true);
        }
    }

    private static void enableOrDisableComponent(Context ctx, Class<?> className, boolean enable) {
        int newState = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName cn = new ComponentName(ctx, className);
        ctx.getPackageManager().setComponentEnabledSetting(cn, newState, PackageManager.DONT_KILL_APP);
    }

}

package com.ixvoza.common_library.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.ref.SoftReference;

/**
 * Remembers which runtime permissions the app has asked for, to tell a permission the user has
 * not been asked yet from one denied with "don't ask again" (Android gives no rationale for both).
 */
public class AppPermissionUtils {

    private static final String PREFS_NAME = "app_permissions";
    private static final String KEY_ASKED_PREFIX = "asked_";

    /** Records that the permission has been asked for. */
    public static void setPermissionFirstTimeSP(Context context, String permission) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_ASKED_PREFIX + permission, true).apply();
    }

    /** Whether the permission has been asked for before. */
    public static boolean wasPermissionAsked(Context context, String permission) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_ASKED_PREFIX + permission, false);
    }

    /**
     * True when the permission is not granted, was asked for before, and Android would show no
     * rationale: the user chose "don't ask again". False when the activity is gone.
     */
    public static boolean isDontAskMeAgain(SoftReference<Activity> softActivity, String permission) {
        Activity activity = softActivity == null ? null : softActivity.get();
        if (activity == null) {
            return false;
        }
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        return wasPermissionAsked(activity, permission)
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    }
}

/*
 * Checks and requests the storage and microphone runtime permissions, treating both as granted
 * below API 23 (M). requestPermissions records in a private SharedPreferences file, keyed by each
 * missing permission's group, that the permission has been asked for. The "explicitly disabled"
 * checks read that flag back to interpret shouldShowRequestPermissionRationale, so they only tell
 * "never asked" from "blocked" after requestPermissions has run.
 */
package com.ixvoza.messaging.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {

    /**
     * Preferences file holding one boolean per permission group; a group with no entry counts as
     * never requested.
     */
    private static final String SP_NAME = "wear_shared_preferences";

    public static boolean hasStoragePermission(Context context){
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean hasMicroPermission(Context context){
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
    }

    public static void requestPermissions(Activity activity){

        // Ask for permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();

            if (!hasStoragePermission(activity)) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                // The flag is written before the user answers the dialog, so it means "asked", not
                // "denied".
                setPermissionFirstTimeSP(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!hasMicroPermission(activity)) {
                permissions.add(Manifest.permission.RECORD_AUDIO);
                setPermissionFirstTimeSP(activity, Manifest.permission.RECORD_AUDIO);
            }

            // Only permissions found missing above are passed, and request code 0 is what the
            // activity's result callback receives.
            ActivityCompat.requestPermissions(activity, permissions.toArray(new String[permissions.size()]), 0);
        }
    }

    public static boolean isStoragePermissionExplicitlyDisabled(Activity activity){
        // All three conditions must hold; on API levels below 23 this is false without touching
        // preferences.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && !hasStoragePermission(activity)
                && isDontAskMeAgain(new SoftReference<>(activity), Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean isMicroPermissionExplicitlyDisabled(Activity activity){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && !hasMicroPermission(activity)
                && isDontAskMeAgain(new SoftReference<>(activity), Manifest.permission.RECORD_AUDIO);
    }

    private static SharedPreferences getSharedPreferences(Context context){
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * If the soft reference has been cleared, get returns null and the method answers false.
     */
    private static boolean isDontAskMeAgain(SoftReference<Activity> softActivity, String permission) {
        Activity activity = softActivity.get();
        boolean response = false;
        if (activity != null) {
            SharedPreferences prefs = getSharedPreferences(activity);
            PermissionInfo pInfo;
            try {
                pInfo = activity.getPackageManager().getPermissionInfo(permission, 0);
                // Defaults to true, so a group never flagged by setPermissionFirstTimeSP is
                // treated as not yet requested.
                boolean isPermissionRequestFirstTime = prefs.getBoolean(pInfo.group, true);
                if (isPermissionRequestFirstTime) {
                    // For a permission not yet requested, the rationale flag is returned as is, so
                    // it is reported as disabled only if the system already asks for a rationale.
                    response = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                } else {
                    // Requested before: no rationale means the user chose not to be asked again
                    response = !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                }
            } catch (PackageManager.NameNotFoundException e) {/* Never happens */}
        }
        return response;
    }

    private static void setPermissionFirstTimeSP(Context context, String permission){

        try {
            SharedPreferences prefs = getSharedPreferences(context);
            PermissionInfo pInfo = context.getPackageManager().getPermissionInfo(permission, 0);
            // apply writes asynchronously; permissions sharing a group share this one key.
            prefs.edit().putBoolean(pInfo.group, false).apply();
        } catch (PackageManager.NameNotFoundException e) {
            // Never happens
        }
    }
}

/*
 * Wraps Android runtime-permission checks, permission requests and the settings screens a user
 * needs to enable them. The check methods return true below API 23; from API 23 they ask
 * ContextCompat for the current grant state. Request methods take a SoftReference<Activity> and do
 * nothing once it has been cleared. When the activity is still reachable, they start the system
 * request, mark each permission through AppPermissionUtils, and store a trigger string in default
 * shared preferences. The snackbar offers an action that opens app details settings, falls back to
 * the general app settings list, and ends with a toast. Granted results are mapped to their
 * permission groups and reported to the common library's app interface.
 */
package com.ixvoza.callplus.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Toast;

import com.ixvoza.callplus.R;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.permission.AppPermissionUtils;

import java.lang.ref.SoftReference;

public class NewPermissionModelUtils {

    private static final String LOGTAG = NewPermissionModelUtils.class.getName();

    /**
     * Below API 23 there is no overlay permission to query, so true is returned. From API 23 the
     * answer comes from the system overlay setting.
     */
    public static boolean isOverlaySupported(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return checkOverlays(context);
        }
        return true;
    }

    /**
     * Kept as a separate method so that the API 23 call Settings.canDrawOverlays is reached only
     * behind the version check in isOverlaySupported.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected static boolean checkOverlays(Context context) {
        return Settings.canDrawOverlays(context);
    }

    public static boolean checkWriteStoragePermission(Context context) {
        return checkPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Performs the same READ_EXTERNAL_STORAGE check as checkReadStoragePermission.
     */
    public static boolean checkRedStoragePermission(Context context) {
        return checkPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static boolean checkLocationPermission(Context context) {
        return checkPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean checkCameraPermission(Context context) {
        return checkPermission(context, Manifest.permission.CAMERA);
    }

    public static boolean checkReadPhoneStatePermission(Context context) {
        return checkPermission(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean checkPhoneCallPermission(Context context) {
        return checkPermission(context, Manifest.permission.CALL_PHONE);
    }

    public static boolean checkReadCallLogPermission(Context context) {
        return checkPermission(context, Manifest.permission.READ_CALL_LOG);
    }

    public static boolean checkWriteCallLogPermission(Context context) {
        return checkPermission(context, Manifest.permission.WRITE_CALL_LOG);
    }

    public static boolean checkReadContactsPermission(Context context) {
        return checkPermission(context, Manifest.permission.READ_CONTACTS);
    }

    public static boolean checkWriteContactsPermission(Context context) {
        return checkPermission(context, Manifest.permission.WRITE_CONTACTS);
    }

    public static boolean checkSendSMSPermission(Context context) {
        return checkPermission(context, Manifest.permission.SEND_SMS);
    }

    public static boolean checkReadStoragePermission(Context context) {
        return checkPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Below API 23 this returns true for any argument, null included. From API 23 a null
     * permission gives false, and any other permission is true only when the app holds it. For
     * example, checkPermission(ctx, null) is true on API 22 but false on API 23.
     */
    public static boolean checkPermission(Context context, String permission) {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (permission != null) {
                granted = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            } else {
                granted = false;
            }
        }
        return granted;
    }


    /**
     * The call only starts the system dialog; the user's answer reaches the activity later. So the
     * first-time markers and the trigger below are written before the user has replied. Nothing
     * happens once the soft reference has been cleared.
     */
    public static void requestPermissions(SoftReference<Activity> softActivity, String[] permissions, int requestCode, String trigger) {
        Activity activity = softActivity.get();
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
            // Every requested permission is recorded through AppPermissionUtils with the
            // activity's base context, whether or not it ends up granted.
            for (String permission : permissions) {
                AppPermissionUtils.setPermissionFirstTimeSP(activity.getBaseContext(), permission);
            }
            saveSmapiTrigger(activity, trigger);
        }
    }

    /**
     * Single-permission form of the method above. It wraps the permission in a one-element array
     * and records the same marker and trigger.
     */
    public static void requestPermissions(SoftReference<Activity> softActivity, String permission, int requestCode, String trigger) {
        Activity activity = softActivity.get();
        if (activity != null) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            AppPermissionUtils.setPermissionFirstTimeSP(activity.getBaseContext(), permission);
            saveSmapiTrigger(activity, trigger);
        }
    }


    /**
     * commit() writes synchronously, so the trigger is stored before the request method returns.
     * Each request replaces the previously saved trigger under the same key.
     */
    private static void saveSmapiTrigger(Context context, String trigger){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("SMAPI_PERMISSION_TRIGGER",trigger).commit();
    }

    /**
     * Passes straight through to AppPermissionUtils.
     */
    public static boolean isDontAskMeAgain(SoftReference<Activity> softActivity, String permission) {
        return AppPermissionUtils.isDontAskMeAgain(softActivity,permission);
    }

    /**
     * Shows an indefinite snackbar with no callback.
     */
    public static Snackbar showPermissionSnackbar(final SoftReference<Activity> softActivity,
                                                  View view, int message) {
        return showPermissionSnackbar(softActivity, view, message, Snackbar.LENGTH_INDEFINITE, null);
    }

    public static Snackbar showPermissionSnackbar(final SoftReference<Activity> softActivity,
                                                  View view, int message, Snackbar.Callback snackbarCallback) {
        return showPermissionSnackbar(softActivity, view, message, Snackbar.LENGTH_INDEFINITE, snackbarCallback);
    }

    public static Snackbar showPermissionSnackbar(final SoftReference<Activity> softActivity,
                                                  View view, int message, int duration) {
        return showPermissionSnackbar(softActivity, view, message, duration, null);
    }

    /**
     * Returns null and shows nothing when the activity has been collected. Otherwise the listener
     * captures the strong activity reference taken here, so the activity stays reachable while the
     * snackbar holds that listener.
     */
    public static Snackbar showPermissionSnackbar(SoftReference<Activity> softActivity, View view,
                                                  int message, int duration, Snackbar.Callback snackbarCallback) {
        final Snackbar snackbar;
        final Activity activity = softActivity.get();
        if(activity != null) {
            snackbar = Snackbar.make(view, message, duration);
            snackbar.setCallback(snackbarCallback);
            snackbar.setActionTextColor(ContextCompat.getColor(activity, R.color.c_orange_ff5400));
            snackbar.setAction(R.string.c_enable,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the details page of the package named in the URI below. If no
                            // activity handles that page, the general app settings list is opened
                            // instead. If that also fails, only a toast is shown.
                            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:com.ixvoza.messaging");
                            intent.setData(uri);
                            try{
                                activity.startActivity(intent);
                            }catch (ActivityNotFoundException e){
                                try {
                                    // app details settings could not be opened...lets open all apps settings
                                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                                    activity.startActivity(settingsIntent);
                                } catch (ActivityNotFoundException ex) {
                                    Toast.makeText(activity, R.string.c_settings_intent_error, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
            snackbar.show();
        }else{
            snackbar = null;
        }
        return snackbar;
    }

    /**
     * Only ActivityNotFoundException is caught; does nothing if the activity has been collected.
     */
    public static void launchDrawOverOtherSetting(SoftReference<Activity> softActivity) {
        try {
            Activity activity = softActivity.get();
            if (activity == null) {
                return;
            }
            // This action string is the value of Settings.ACTION_MANAGE_OVERLAY_PERMISSION. Its
            // package URI selects the overlay page for that one package.
            Intent overlaySettings = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
            Uri uri = Uri.parse("package:com.ixvoza.messaging");
            overlaySettings.setData(uri);
            activity.startActivity(overlaySettings);
        } catch (ActivityNotFoundException e) {
            Logger.v(LOGTAG, "launchDrawOverOtherSetting:", e);
        }
    }

    /**
     * Forwards a permission group name to the app interface held by the common library.
     */
    public static void notifyPermissionGranted(String permissionGroup) {
        COMLibImpl.getMPlusCommonApp().getAppAPIInterface().onPermissionGranted(permissionGroup);
    }

    /**
     * permissions and grantResults are read by the same index. For each entry marked granted, the
     * permission's PermissionInfo is looked up and its group is reported; denied entries are
     * skipped. For example, {CAMERA, READ_CONTACTS} with {GRANTED, DENIED} sends one notification,
     * carrying CAMERA's group. A permission with no group passes a null group on unchanged.
     */
    public static void notifyPermissionResult(Context context, String[] permissions , int[] grantResults) {
        if (context != null && permissions != null && grantResults != null) {
            // The outer catch covers failures outside the loop body, such as getting the
            // PackageManager.
            try {
                PackageManager pm = context.getPackageManager();
                for (int i = 0; i < permissions.length; i++) {
                    // The per-entry catch means an unknown permission name, or a grantResults
                    // array shorter than permissions, only skips that index and logs it. The loop
                    // goes on with the next index.
                    try {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            PermissionInfo pi = pm.getPermissionInfo(permissions[i], 0);
                            notifyPermissionGranted(pi.group);
                        }
                    } catch (Throwable t){
                        Logger.d(LOGTAG, "Unbeliavably, something did not work while checking permission", t);
                    }
                }
            } catch (Throwable t) {
                Logger.d(LOGTAG, "Unbeliavably, something did not work while checking permission", t);
            }
        } else {
            Logger.d(LOGTAG, "Unbeliavably, something did not work while checking permission as some parameter is null: " + context + " " + permissions + " " + grantResults);
        }
    }

}

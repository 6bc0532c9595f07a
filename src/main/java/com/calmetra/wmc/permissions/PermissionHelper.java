package com.calmetra.wmc.permissions;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.ixvoza.common_library.permission.AppPermissionUtils;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.FontButton;
import com.calmetra.wmc.components.FontTextView;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.uxreport.UxReportEvents;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class to deal with application permissions
 */
public class PermissionHelper {

    /**
     * Enum class containing permissions related attributes
     */
    public enum PermissionType {
        /**
         * SMS Type permission
         */
        PERMISSION_SMS(R.drawable.vf_icon_permission_bar_sms, R.string.permission_name_sms,
                R.string.permission_denied_bottom_snackbar_sms, R.string.permission_denied_top_snackbar_sms,
                33, "preference_permission_sms", "sms", Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_MMS),
        /**
         * CONTACTS Type permission
         */
        PERMISSION_CONTACTS(R.drawable.vf_icon_permission_bar_contact, R.string.permission_name_contacts,
                R.string.permission_denied_bottom_snackbar_contacts, R.string.permission_denied_top_snackbar_contacts,
                29, "preference_permission_contacts", "contacts", Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS),
        /**
         * PHONE Type permission
         */
        PERMISSION_PHONE(R.drawable.vf_icon_permission_bar_phone, R.string.permission_name_phone,
                -1, -1, 35, "preference_permission_calls", "telephone",
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG),
        /**
         * STORAGE Type permission
         */
        PERMISSION_STORAGE(R.drawable.vf_icon_permission_bar_storage, R.string.permission_name_storage,
                R.string.permission_denied_bottom_snackbar_storage, R.string.permission_denied_top_snackbar_storage,
                36, "preference_permission_storage", "storage",
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
        /**
         * LOCATION Type permission
         */
        PERMISSION_LOCATION(-1, R.string.permission_name_location, R.string.permission_denied_bottom_snackbar_location,
                -1, 30, "preference_permission_location", "location",
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        /**
         * CAMERA Type permission
         */
        PERMISSION_CAMERA(-1, R.string.permission_name_camera,
                R.string.permission_denied_bottom_snackbar_camera, -1,
                34, "preference_permission_camera", "camera",
                Manifest.permission.CAMERA),
        /**
         * MICROPHONE Type permission
         */
        PERMISSION_MICROPHONE(-1, R.string.permission_name_microphone,
                R.string.permission_denied_bottom_snackbar_microphone, -1,
                31, "preference_permission_microphone", "microphone",
                Manifest.permission.RECORD_AUDIO);

        /**
         * Feature name used in UX reports
         */
        public final String featureName;

        /**
         * Resource id of the permission icon
         */
        public final int iconRes;

        /**
         * Resource id of the permission name
         */
        public final int nameRes;

        /**
         * Resource id of the permission bottom snackbar text
         */
        public final int bottomTextRes;

        /**
         * Resource id of the permission top snackbar text
         */
        public final int topTextRes;

        /**
         * Request code to be used in requestPermissions and onRequestPermissionsResult
         */
        public final int requestCode;

        /**
         * Preference key of the permission
         */
        @SuppressWarnings("unused")
        private String preferenceKey;

        /**
         * Permission string
         */
        private String[] permissions;

        /**
         * The permissions are kept in the order given; index 0 is the one recorded on each
         * request. A resource id of -1 means the type has no such resource.
         */
        PermissionType(int iconRes, int nameRes, int bottomTextRes, int topTextRes,
                       int requestCode, String pref, String featureName, String... permissions) {
            this.iconRes = iconRes;
            this.nameRes = nameRes;
            this.bottomTextRes = bottomTextRes;
            this.topTextRes = topTextRes;
            this.requestCode = requestCode;
            preferenceKey = pref;
            this.featureName = featureName;
            this.permissions = permissions;
        }

        /**
         * Returns the stored array itself, so a caller that changes it changes the type for every
         * later use.
         */
        public String[] getPermissions() {
            return permissions;
        }
    }

    /**
     * Returns true if all permissions are granted. False otherwise
     *
     * @param permission the list of permission requested
     * @param results    the list of results
     * @return {@code true} if all permissions granted {@code false} if not
     */
    public static boolean areAllPermissionsGranted(String[] permission, int[] results) {
        // Only the lengths are compared, not which permissions were requested. Two empty arrays
        // return true.
        if (permission.length == results.length) {
            for (int result : results) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true if all permissions for given permission type are granted. False otherwise
     *
     * @param permission the list of permission requested
     * @param results    the list of results
     * @return {@code true} if all permissions granted {@code false} if not
     */
    public static boolean areAllPermissionsGrantedForPermission(String[] permission, int[] results, PermissionType type) {
        // Every type permission must appear in the result; extra entries are allowed. For example,
        // PHONE has 4 permissions, so a result with only 3 of them returns false even when all are
        // granted.
        if (permission.length == results.length) {
            for (int result : results) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            int found = 0;

            for (String str1 : type.permissions) {
                for (String str2 : permission) {
                    if (str1.equals(str2)) {
                        found++;
                        // Counts each type permission once, even if it appears more than once in
                        // the result.
                        break;
                    }
                }
            }
            return found == type.permissions.length;
        }
        return false;
    }

    /**
     * Reports a UX "granted" event for each type whose permissions appear in this result and were
     * all granted. Permissions of a type that are absent from the result are ignored, so a type
     * with none present is never reported. results is indexed in step with permissions.
     */
    public static void notifyIfPermissionsAccepted(String[] permissions, int[] results) {
        for (PermissionType permission : PermissionType.values()) {
            String[] requestedPermissions = permission.getPermissions();
            boolean allGranted = false;

            // A single denied permission of the type stops the scan and leaves allGranted false
            // for that type.
            requestedLoop:
            for (String p : requestedPermissions) {
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(p)) {
                        if (results[i] != PackageManager.PERMISSION_GRANTED) {
                            allGranted = false;
                            break requestedLoop;
                        } else {
                            allGranted = true;
                        }
                    }
                }
            }

            if (allGranted) {
                UxReportEvents.sendPermissionGranted(uxContext, stickyBarRequested ? "sticky-bar" : "full-screen", permission.featureName);
            }
        }

        // The flag is cleared after every result so that only the request started from the top bar
        // is reported as "sticky-bar"; later results fall back to "full-screen".
        stickyBarRequested = false;
    }

    /**
     * Takes a snapshot of which types are granted now, then checks again after 60000 ms (one
     * minute). Only types that went from not granted to granted in that window are reported, as
     * "snack-bar". It runs from the settings shortcut, so the snapshot is taken just before the
     * user leaves for the settings screen.
     */
    private static void reportGrantedAfterDelay() {
        final boolean[] wereEnabled = new boolean[PermissionType.values().length];
        for (int i = 0; i < wereEnabled.length; i++)
            wereEnabled[i] = hasPermission(WmcApplication.getContext(), PermissionType.values()[i]);

        // Copied into a local so the delayed report uses the UX context current at the click, even
        // if refreshUXContext changes it within the minute.
        final String uxContext = PermissionHelper.uxContext;

        // A Handler created with no looper binds to the calling thread. The callers here are click
        // listeners, which run on the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < wereEnabled.length; i++) {
                    if (!wereEnabled[i]) {
                        if (hasPermission(WmcApplication.getContext(), PermissionType.values()[i]))
                            UxReportEvents.sendPermissionGranted(uxContext, "snack-bar", PermissionType.values()[i].featureName);
                    }
                }
            }
        }, 60000); //after 1 min
    }

    public static void refreshUXContext(String newUXContext) {
        uxContext = newUXContext;
    }

    /*
     * *************************************************************
     **************** Check if permission is accepted *************
     *************************************************************
     */

    /**
     * Returns true if the permission is granted
     *
     * @param context    activity context
     * @param permission the requested permission
     * @return {@code true} if the permission is granted
     */
    public static boolean hasPermission(@NonNull Context context,
                                        @NonNull PermissionType permission) {
        boolean hasPermission = true;
        // Below Android M permissions are granted at install time, so this returns true without
        // checking. Otherwise every permission of the type must be granted; the first one denied
        // returns false.
        if (AppUtils.hasAndroidM()) {
            final String[] permissions = permission.getPermissions();
            for (String value : permissions) {
                hasPermission = ContextCompat.checkSelfPermission(context, value) ==
                        PackageManager.PERMISSION_GRANTED;
                if (!hasPermission) {
                    return false;
                }
            }
        }
        return hasPermission;
    }

    /*
     * *************************************************************
     **************** Request Permission **************************
     *************************************************************
     */

    /**
     * Shows the native android permission dialog to request for permission
     *
     * @param activity   activity
     * @param permission the permission requested
     */
    public static void requestPermission(Activity activity, PermissionType permission) {
        requestPermission(activity, permission, permission.requestCode);
    }

    /**
     * Shows the native android permission dialog to request for permission
     *
     * @param activity    activity
     * @param permissions the permissions requested
     * @param requestCode the code used to validate result on {@link Activity#onRequestPermissionsResult(int, String[], int[])}
     */
    public static void requestPermission(Activity activity, PermissionType permissions, int requestCode) {
        // Below Android M nothing is requested, so no onRequestPermissionsResult follows from this
        // call.
        if (AppUtils.hasAndroidM()) {
            // Only the first permission of the type is recorded with AppPermissionUtils.
            AppPermissionUtils.setPermissionFirstTimeSP(activity, permissions.getPermissions()[0]);
            ActivityCompat.requestPermissions(activity, permissions.getPermissions(), requestCode);
        }
    }

    /**
     * Shows the native android permission dialog to request for list of permissions
     * <p>
     * Note: This must be used only on the requests for a collection of permissions, eg: Basic Permissions
     *
     * @param activity    activity on which result will be called
     * @param requestCode the code used to validate result on {@link Activity#onRequestPermissionsResult(int, String[], int[])}
     */
    public static void requestAllPermission(Activity activity,
                                            List<PermissionType> permissions, int requestCode) {
        // All permissions of all listed types go into one system request, in list order. Listing a
        // type twice repeats its permissions.
        if (AppUtils.hasAndroidM()) {
            List<String> perm = new ArrayList<>();
            for (PermissionType permissionType : permissions) {
                perm.addAll(Arrays.asList(permissionType.getPermissions()));
                AppPermissionUtils.setPermissionFirstTimeSP(activity, permissionType.getPermissions()[0]);
            }
            ActivityCompat.requestPermissions(activity,
                    perm.toArray(new String[perm.size()]), requestCode);
        }
    }

    /*
     * *************************************************************
     **************** Main Basic Permission Validations ***********
     *************************************************************
     */

    /**
     * Basic permissions checked by the app
     */
    private static final PermissionType[] basicPermissions = new PermissionType[]{
            PermissionType.PERMISSION_SMS,
            PermissionType.PERMISSION_CONTACTS,
            PermissionType.PERMISSION_PHONE,
            PermissionType.PERMISSION_STORAGE
    };

    /**
     * Returns the list of all basic permissions disabled
     *
     * @return list of disabled permissions
     */
    public static List<PermissionType> getBasicPermissionsDisabled(Activity activity) {
        List<PermissionType> permissions = new ArrayList<>();

        // Result order follows basicPermissions, not the order in which permissions were denied.
        for (PermissionType type : basicPermissions)
            if (!hasPermission(activity, type))
                permissions.add(type);

        return permissions;
    }

    public static List<PermissionType> getBasicPermissionsExplicitlyDisabled(Activity activity) {
        List<PermissionType> permissions = new ArrayList<>();

        // Uses the same order as basicPermissions; granted types are never included.
        for (PermissionType type : basicPermissions)
            if (isPermissionExplicitlyDisabled(activity, type))
                permissions.add(type);

        return permissions;
    }

    /*
     * *************************************************************
     **************** Helper methods ******************************
     *************************************************************
     */

    /**
     * Returns true if the permission is not granted and was denied with "don't ask again"
     */
    public static boolean isPermissionExplicitlyDisabled(Activity activity, PermissionType permission) {
        // Only checked when the type is not fully granted. One permission flagged "don't ask
        // again" is enough to return true.
        if (AppUtils.hasAndroidM() && !hasPermission(activity, permission)) {
            // AppPermissionUtils.isDontAskMeAgain takes the activity as a SoftReference.
            final SoftReference<Activity> sActivity = new SoftReference<>(activity);
            final String[] permissions = permission.getPermissions();
            for (String value : permissions) {
                if (AppPermissionUtils.isDontAskMeAgain(sActivity, value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Opens the application settings
     *
     * @param context context
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // Needed so the settings screen can be started from a non-Activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /*
 * *************************************************************
 **************** Show/Hide Snackbar UI Notification **********
 *************************************************************
 */

    /**
     * To be call to hide the permission display or disabled layout.
     * This method don't assume that feature is disabled
     * Create/Update bottomSnackbar permission layout accordingly
     *
     * @param activity   Activity context
     * @param permission Permission type needed for the specific UI component
     */
    public static void showConvenientSnackbarIfPermissionDenied(@NonNull Activity activity,
                                                                @NonNull PermissionType permission) {
        showConvenientSnackbarIfPermissionDenied(
                activity,
                activity.findViewById(R.id.cl_root),
                permission
        );
    }

    /**
     * @param activity activity context
     * @param view     view
     * @param type     permission type
     */
    public static void showConvenientSnackbarIfPermissionDenied(@NonNull Activity activity,
                                                                @Nullable View view,
                                                                @NonNull PermissionType type) {
        showConvenientSnackbarIfPermissionDenied(activity, view, null, type);
    }

    /**
     * To be call to hide the permission display or disabled layout.
     * This method don't assume that feature is disabled
     * Create/Update bottomSnackbar permission layout accordingly
     *
     * @param activity   Activity context
     * @param bottomView the anchor view of bottom snackbar
     * @param topView    the rootview of top snackbar
     * @param permission Permission type needed for the specific UI component
     */
    public static void showConvenientSnackbarIfPermissionDenied(@NonNull Activity activity,
                                                                @Nullable View bottomView,
                                                                @Nullable View topView,
                                                                @NonNull PermissionType permission) {
        // Callers may still pass null despite the annotation. In that case nothing is shown or
        // hidden.
        if (activity != null) {
            if (topView == null)
                topView = activity.findViewById(R.id.rl_permission_notification);

            if (!hasPermission(activity, permission)) {
                // "Don't ask again" cannot be answered by a system dialog, so the user is sent to
                // settings through the bottom snackbar and the top bar is hidden. Otherwise the
                // top bar offers a new request.
                if (isPermissionExplicitlyDisabled(activity, permission)) {
                    showBottomSnackbar(activity, bottomView, permission);
                    if (topView != null)
                        hideTopSnackbar(topView);
                } else {
                    if (topView != null)
                        showTopSnackbar(activity, topView, permission);
                }
            } else if (topView != null) {
                hideTopSnackbar(topView);
            }
        }
    }

    /**
     * Checks if permission is explicitly denied and shows bottom snackbar accordingly.
     * Or show the native dialog from android to ask user to (dis)approve
     *
     * @param activity   Activity context
     * @param permission Permission type
     */
    public static void requestPermissionOrShowBottomSnackbar(Activity activity,
                                                             PermissionType permission) {
        requestPermissionOrShowBottomSnackbar(activity, permission,
                activity.findViewById(R.id.cl_root), permission.requestCode);
    }

    /**
     * Checks if permission is explicitly denied and shows bottom snackbar accordingly.
     * Or show the native dialog from android to ask user to (dis)approve
     *
     * @param activity    Activity context
     * @param permission  Permission type
     * @param requestCode request code
     */
    public static void requestPermissionOrShowBottomSnackbar(Activity activity,
                                                             PermissionType permission,
                                                             int requestCode) {
        requestPermissionOrShowBottomSnackbar(activity, permission,
                activity.findViewById(R.id.cl_root), requestCode);
    }

    /**
     * Checks if permission is explicitly denied and shows bottom snackbar accordingly.
     * Or show the native dialog from android to ask user to (dis)approve
     *
     * @param activity    Activity context
     * @param permission  Permission type
     * @param view        view
     * @param requestCode request code
     */
    public static void requestPermissionOrShowBottomSnackbar(Activity activity,
                                                             PermissionType permission,
                                                             View view,
                                                             int requestCode) {
        // A request for an explicitly denied permission would get no dialog, so the settings
        // snackbar is shown instead.
        if (isPermissionExplicitlyDisabled(activity, permission))
            showBottomSnackbar(activity, view, permission);
        else
            requestPermission(activity, permission, requestCode);
    }

    /**
     * Show custom snackbar with deep link to application settings
     *
     * @param activity Activity context
     */
    public static void showBottomSnackbar(final Activity activity, PermissionType type) {
        showBottomSnackbar(activity, activity.findViewById(R.id.cl_root), type);
    }

    /**
     * Show custom snackbar with deep link to application settings
     *
     * @param activity   Activity context
     * @param view       view
     * @param permission the permission
     */
    public static void showBottomSnackbar(final Activity activity,
                                          final View view,
                                          final PermissionType permission) {

        // A type whose bottomTextRes is -1 (PHONE) never gets a bottom snackbar.
        if (permission.bottomTextRes != -1 && activity != null) {
            // Posted to the main looper with a 200 ms delay, so this method may be called from any
            // thread. The snackbar appears after the caller returns.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    final View.OnClickListener o = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reportGrantedAfterDelay();
                            openAppSettings(activity);
                        }
                    };

                    // With no anchor given, the activity content view is used.
                    View anchive = view != null ? view : activity.findViewById(android.R.id.content);

                    // Only one bottom snackbar is kept. While one is showing, later requests are
                    // skipped even if their text differs.
                    if (bottomSnackbar == null || !bottomSnackbar.isShown()) {
                        bottomSnackbar = Snackbar.make(anchive, activity.getString(permission.bottomTextRes), Snackbar.LENGTH_LONG)
                                .setAction(activity.getString(R.string.permission_denied_bottom_snackbar_button_text),
                                        o)
                                .setActionTextColor(ContextCompat.getColor(activity, R.color.vf_permissions_snackbar_button_text_color));

                        // Tapping anywhere on the snackbar does the same as its action button.
                        bottomSnackbar.getView().setOnClickListener(o);
                        bottomSnackbar.show();
                    }
                }
            }, 200);
        }
    }

    /**
     * Shows custom snackbar that leads the user to defined activity settings page
     *
     * @param activity    activity
     * @param view        view
     * @param messageText message
     */
    public static void showBottomSnackbar(final Activity activity,
                                          View view, int messageText) {
        // Unlike the type-based overload, this shows at once and replaces the stored snackbar even
        // if one is showing. view must not be null.
        bottomSnackbar = Snackbar.make(view, activity.getString(messageText), Snackbar.LENGTH_LONG)
                .setAction(activity.getString(R.string.permission_denied_bottom_snackbar_button_text),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reportGrantedAfterDelay();
                                openAppSettings(activity);
                            }
                        });
        bottomSnackbar.setActionTextColor(ContextCompat.getColor(activity, R.color.vf_permissions_snackbar_button_text_color));
        bottomSnackbar.show();
    }

    /**
     * Shows the top snackbar
     *
     * @param activity   activity
     * @param view       top layout
     * @param permission permission
     */
    public static void showTopSnackbar(final Activity activity,
                                       final View view,
                                       final PermissionType permission) {
        // Types with topTextRes -1 (LOCATION, CAMERA, MICROPHONE) leave the view untouched. Those
        // are also the types with iconRes -1, so the icon below never receives -1.
        if (permission.topTextRes != -1) {
            view.setVisibility(View.VISIBLE);
            ((ImageView) view.findViewById(R.id.iv_permission_notification_image)).setImageResource(permission.iconRes);
            FontTextView textView = (FontTextView) view.findViewById(R.id.tv_permission_notification_text);
            FontButton button = (FontButton) view.findViewById(R.id.b_permission_notification_button);
            textView.setText(activity.getString(permission.topTextRes));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Set before the request so the later result is reported as coming from the
                    // sticky bar.
                    stickyBarRequested = true;
                    requestPermission(activity, permission);
                }
            });

            //setting listener for the notification button click
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    stickyBarRequested = true;
                    requestPermission(activity, permission);
                }
            });
        }
    }

    public static Snackbar bottomSnackbar;

    /**
     * Dismisses the snackbar if it is being shown
     */
    public static void dismissBottomSnackbar() {
        // isShown guards against dismissing a snackbar that already timed out or was never shown.
        if (bottomSnackbar != null && bottomSnackbar.isShown()) {
            bottomSnackbar.dismiss();
        }
    }

    private static String uxContext;

    private static boolean stickyBarRequested = false;

    /**
     * Hide the top snack bar
     *
     * @param activity activity
     */
    public static void hideTopSnackbar(Activity activity) {
        View view = activity.findViewById(R.id.rl_permission_notification);

        if (view != null) {
            hideTopSnackbar(view);
        }
    }

    /**
     * Hides the top snackbar
     *
     * @param viewRoot root view
     */
    public static void hideTopSnackbar(View viewRoot) {
        final FontTextView textView = (FontTextView) viewRoot.findViewById(R.id.tv_permission_notification_text);
        FontButton button = (FontButton) viewRoot.findViewById(R.id.b_permission_notification_button);
        // Clears the button listener and text before hiding so a hidden bar holds no handler from
        // an earlier permission.
        button.setOnClickListener(null);
        textView.setText("");

        viewRoot.setVisibility(View.GONE);
    }

    /*
 * *************************************************************
 **************** Special Permission Android M ****************
 *************************************************************
 */

    /**
     * MANAGE_WRITE permission validation
     *
     * @param context context
     * @return true if permission granted
     */
    @SuppressLint("NewApi")
    public static boolean canModifySystemSettings(Context context) {
        // Below Android M writing system settings needs no runtime grant, so this returns true.
        return !AppUtils.hasAndroidM() || Settings.System.canWrite(context);
    }

    /**
     * MANAGE_WRITE permission request
     */
    public static void requestModifySystemSettingsPermission(final Context context) {
        if (AppUtils.hasAndroidM()) {
            // Newlines become <br> so the message keeps its line breaks when rendered as HTML.
            String message = context
                    .getString(R.string.permission_mms_write_system_settings_title)
                    .replaceAll("\n", "<br>");

            // The dialog id must match the string used by both dismissDialog calls below.
            DialogManager.createDialog(new DialogConfig.Builder(0, 2)
                    .dialogId("Modify system settings permission dialog")
                    .viewType(13)
                    .persistent(false)
                    .message(message)
                    .addButton(
                            context.getString(R.string.dialog_ok), 0, new SelectionListener() {
                                @Override
                                public void onSelection(DialogFragment dialogFragment) {
                                    openWriteSettings(context);
                                    DialogManager.dismissDialog("Modify system settings permission dialog");
                                }
                            })
                    .setDismissAction(new SelectionListener() {
                        @Override
                        public void onSelection(DialogFragment dialogFragment) {
                            DialogManager.dismissDialog("Modify system settings permission dialog");
                        }
                    }).build());
        }
    }

    /**
     * MANAGE_WRITE permission request
     *
     * @param context context
     */
    @SuppressLint("NewApi")
    private static void openWriteSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The "package:" data opens the write-settings page for this app.
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

package com.calmetra.wmc.utils;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.speech.RecognizerIntent;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Entry;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.base64.FileStoreBase64;
import com.dortatra.wcl.sdk.platform.MccMncSettings;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.dortatra.wcl.sdk.platform.entities.MccMncItem;
import com.google.android.gms.wearable.Asset;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.kryptonite.Kryptonite;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.components.FontUtils;
import com.calmetra.wmc.clientsettings.ClientSettingsApi;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.core.AppConfig;
import com.calmetra.wmc.dialogs.DialogConfig;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.SelectionListener;
import com.calmetra.wmc.emoticons.stickerparser.DownloadException;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.storage.cache.CacheUtils;
import com.calmetra.wmc.storage.cache.ImageDiskCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import android.support.v4.app.DialogFragment;
import android.app.DownloadManager;
import android.support.annotation.NonNull;

/**
 * Application wide helpers: device and screen facts, dates and sizes, files and downloads,
 * bitmaps, links and the links to the service's web pages.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    private static final int DOWNLOAD_TIMEOUT_MS = 30000;

    private static final Pattern FILE_SIZE_PATTERN = Pattern.compile("\\d+(\\.\\d+)?\\s?(B|KB|MB|GB)", Pattern.CASE_INSENSITIVE);

    /**
     * Contacts count thresholds that give a badge.
     */
    private static final int[] CONTACTS_LEVELS = {100, 70, 50, 30, 15};

    /*******************************************************************************************
     * Device and system
     *******************************************************************************************/

    public static boolean hasAndroidM() {
        return hasMinimumSdk(Build.VERSION_CODES.M);
    }

    public static boolean hasMinimumSdk(int sdk) {
        return Build.VERSION.SDK_INT >= sdk;
    }

    /**
     * Activity transitions are only set on devices that draw them smoothly (Jelly Bean or later).
     */
    public static boolean canAnimateActivity() {
        return hasMinimumSdk(Build.VERSION_CODES.JELLY_BEAN);
    }

    public static boolean isSystemApp(Context context) {
        if (context == null) {
            return false;
        }
        ApplicationInfo info = context.getApplicationInfo();
        return info != null && (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /**
     * A system app follows the system app flow (no wizard, terms shown in place).
     */
    public static boolean shouldUseSystemAppFlow(Context context) {
        return isSystemApp(context);
    }

    public static boolean isInstalledOnSdCard(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return info != null && (info.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
    }

    public static boolean appPackageExists(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isCallPlusInstalled(Context context) {
        return appPackageExists(context, "com.ixvoza.callplus");
    }

    public static String getApplicationVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            Logger.warn(TAG, "getApplicationVersion | " + e.getMessage());
            return "";
        }
    }

    public static int getAppVersionCode() {
        Context context = WmcApplication.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.warn(TAG, "getAppVersionCode | " + e.getMessage());
            return -1;
        }
    }

    /**
     * True when the stored application version differs from the running one, so this run is the
     * first after an upgrade.
     */
    public static boolean isVersionUpgrade(Context context) {
        String lastVersion = PreferencesHelper.getLastAppVersionName(context);
        return !TextUtils.isEmpty(lastVersion) && !lastVersion.equals(getApplicationVersion(context));
    }

    /**
     * Theme of the application's screens (it also holds the values of the app's theme attributes).
     */
    public static int getApplicationThemeId(Context context) {
        return R.style.shell_AppTheme;
    }

    public static int getBatteryLevelPercent(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0) {
            return -1;
        }
        return level * 100 / scale;
    }

    public static boolean isPlugged(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) : 0;
        return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS;
    }

    public static int getMemClass(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return am != null ? am.getMemoryClass() : 16;
    }

    public static boolean isAirplaneModeOn(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public static boolean hasPermanentMenuKey(Context context) {
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    public static boolean isVoiceRecognitionAvailable(Context context) {
        List<ResolveInfo> activities = context.getPackageManager().queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        return activities != null && !activities.isEmpty();
    }

    @SuppressWarnings("deprecation")
    public static String getIMEI() {
        Context context = WmcApplication.getContext();
        if (context == null || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null ? tm.getDeviceId() : null;
        } catch (Exception e) {
            Logger.warn(TAG, "getIMEI | " + e.getMessage());
            return null;
        }
    }

    public static String getMCC() {
        SIMSlotInfo sim = SimUtils.getSelectedSim();
        return sim != null ? sim.getMCC() : null;
    }

    public static String getMNC() {
        SIMSlotInfo sim = SimUtils.getSelectedSim();
        return sim != null ? sim.getMNC() : null;
    }

    /**
     * Country calling code of a phone number (351 for "+351..."), or -1 when it has none.
     */
    public static int getCountyCode(String number) {
        if (TextUtils.isEmpty(number)) {
            return -1;
        }
        try {
            String region = Locale.getDefault().getCountry();
            return com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance()
                    .parse(number.trim(), TextUtils.isEmpty(region) ? "ZZ" : region).getCountryCode();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Value of a property of the MCC/MNC rule matching the selected SIM, or null.
     */
    public static String getPropertyFromMccMncSettings(String property) {
        Context context = WmcApplication.getContext();
        String mcc = getMCC();
        String mnc = getMNC();
        if (context == null || mcc == null || mnc == null) {
            return null;
        }
        MccMncItem item = MccMncSettings.getInstance(context).getSettings(mcc, mnc);
        return item != null ? item.getProperty(property) : null;
    }

    /**
     * Default of the simple characters SMS setting, from the carrier rules.
     */
    public static boolean getSimpleCharactersSmsDefaultValue() {
        String value = getPropertyFromMccMncSettings("default_simple_characters_sms");
        return value != null && "true".equalsIgnoreCase(value);
    }

    public static boolean isNetworkRoaming() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isRoaming();
    }

    public static boolean isUsingWifi() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo() {
        Context context = WmcApplication.getContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    /**
     * RCS can be switched on unless another RCS client already holds the service.
     *
     * @param checkOtherClients Whether other RCS clients on the device count
     */
    public static boolean canEnableRcseService(boolean checkOtherClients) {
        Context context = WmcApplication.getContext();
        if (context == null) {
            return false;
        }
        return !checkOtherClients || !JoynClientUtils.hasMultipleJoynClientsEnabled(context);
    }

    public static boolean isWebAccessEnabled() {
        return ConfigurationCache2.getInstance().isWebAccessEnabled();
    }

    /**
     * Push service (Urban Airship) key and secret for the country of the selected SIM, or null.
     */
    public static Pair<String, String> getUrbanAirshipConfig() {
        String mcc = getMCC();
        int[] keys = urbanAirshipKeys(mcc);
        if (keys == null) {
            return null;
        }
        Kryptonite kryptonite = new Kryptonite();
        String key = kryptonite.getValue(keys[0]);
        String secret = kryptonite.getValue(keys[1]);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret)) {
            return null;
        }
        return new Pair<>(key, secret);
    }

    private static int[] urbanAirshipKeys(String mcc) {
        if (mcc == null) {
            return null;
        }
        int secret;
        switch (mcc) {
            case "234": secret = Kryptonite.SETTING_URBAN_S_UK; break;
            case "286": secret = Kryptonite.SETTING_URBAN_S_TR; break;
            case "214": secret = Kryptonite.SETTING_URBAN_S_ES; break;
            case "655": secret = Kryptonite.SETTING_URBAN_S_ZA; break;
            case "226": secret = Kryptonite.SETTING_URBAN_S_RO; break;
            case "268": secret = Kryptonite.SETTING_URBAN_S_PT; break;
            case "530": secret = Kryptonite.SETTING_URBAN_S_NZ; break;
            case "204": secret = Kryptonite.SETTING_URBAN_S_NL; break;
            case "222": secret = Kryptonite.SETTING_URBAN_S_IT; break;
            case "272": secret = Kryptonite.SETTING_URBAN_S_IE; break;
            case "216": secret = Kryptonite.SETTING_URBAN_S_HU; break;
            case "202": secret = Kryptonite.SETTING_URBAN_S_GR; break;
            case "262": secret = Kryptonite.SETTING_URBAN_S_DE; break;
            case "230": secret = Kryptonite.SETTING_URBAN_S_CZ; break;
            case "276": secret = Kryptonite.SETTING_URBAN_S_AL; break;
            default: return null;
        }
        // The key of each country is 15 places after its secret
        return new int[]{secret + 15, secret};
    }

    /*******************************************************************************************
     * Service web pages
     *******************************************************************************************/

    /**
     * Address of a service web page, from the client settings; null while they are not loaded.
     */
    private static String getClientSettingsUrl(String settingName) {
        return getClientSettingsUrl(settingName, null);
    }

    /**
     * As above, with the address that ships with the app until the client settings give one.
     */
    private static String getClientSettingsUrl(String settingName, String defaultUrl) {
        try {
            return ClientSettingsApi.getInstance().getValueAsString(settingName);
        } catch (Exception e) {
            Logger.warn(TAG, "getClientSettingsUrl | " + settingName + " | " + e.getMessage());
            return defaultUrl;
        }
    }

    public static String getFaqUrl() {
        return getClientSettingsUrl("faq_url");
    }

    public static String getWebFaqUrl() {
        return getClientSettingsUrl("web_faq_url");
    }

    public static String getContactUsUrl() {
        return getClientSettingsUrl("contact_us_url");
    }

    public static String getPrivacyUrl() {
        return getClientSettingsUrl("privacy_url", WmcApplication.getContext().getString(R.string.privacy_url));
    }

    public static String getTermsUrl() {
        return getClientSettingsUrl("terms_url", WmcApplication.getContext().getString(R.string.terms_url));
    }

    /*******************************************************************************************
     * Screen and views
     *******************************************************************************************/

    public static float convertDpToPixel(Context context, float dp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
    }

    public static float convertDpToPixel(Context context, int dp) {
        return convertDpToPixel(context, (float) dp);
    }

    /**
     * @return width and height of the activity's display, in pixels
     */
    public static int[] getDisplayDimensions(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * @return width and height of the default display, in pixels (no activity needed)
     */
    public static int[] getDisplayDimensionsFromService(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
        } else {
            metrics = context.getResources().getDisplayMetrics();
        }
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Width of the media bubbles: two thirds of the shorter side of the screen.
     */
    public static int getMediaBubblePreviewSize(Context context) {
        int[] size = getDisplayDimensionsFromService(context);
        return Math.min(size[0], size[1]) * 2 / 3;
    }

    /**
     * Side of the media bubble for the given dimension (in dp), limited by the screen.
     */
    public static int getMediaBubblePreviewSize(Context context, int sizeDp) {
        return Math.min((int) convertDpToPixel(context, sizeDp), getMediaBubblePreviewSize(context));
    }

    /**
     * Size of a file transfer preview.
     *
     * @param type      ordinal of {@link MimeTypeUtils.MimeType}: 0 landscape picture, 1 portrait
     *                  picture or video, any other value a square file icon
     * @param largeView true for the larger preview of an expanded bubble
     * @return width and height in pixels
     */
    public static int[] getFileTransferPreviewSize(Context context, int type, boolean largeView) {
        int base = getMediaBubblePreviewSize(context);
        if (largeView) {
            base = base * 5 / 4;
        }
        if (type == MimeTypeUtils.MimeType.IMAGE.ordinal()) {
            return new int[]{base, base * 3 / 4};
        } else if (type == MimeTypeUtils.MimeType.VIDEO.ordinal()) {
            return new int[]{base * 3 / 4, base};
        }
        return new int[]{base / 2, base / 2};
    }

    public static int[] getFileTransferPreviewSize(Context context, MimeTypeUtils.MimeType type, boolean largeView) {
        return getFileTransferPreviewSize(context, type.ordinal(), largeView);
    }

    /**
     * Side margin of the chat balloons: a sixth of the screen width, less in group chats where
     * the avatar takes room.
     */
    public static int getChatBalloonMargin(Context context, boolean portrait, boolean groupChat) {
        int[] size = getDisplayDimensionsFromService(context);
        int width = portrait ? Math.min(size[0], size[1]) : Math.max(size[0], size[1]);
        int margin = width / 6;
        if (groupChat) {
            margin -= (int) convertDpToPixel(context, 16);
        }
        return Math.max(margin, 0);
    }

    /**
     * Widest text view of a chat balloon.
     */
    public static int getChatBalloonMaxTextViewWidth(Context context, boolean deleteMode, boolean groupChat, int margin) {
        int width = getDisplayDimensionsFromService(context)[0] - margin - (int) convertDpToPixel(context, 48);
        if (deleteMode) {
            width -= (int) convertDpToPixel(context, 40);
        }
        if (groupChat) {
            width -= (int) convertDpToPixel(context, 40);
        }
        return Math.max(width, 0);
    }

    public static float measureSpannableText(CharSequence text, int start, int end, TextPaint paint) {
        if (text == null || start >= end) {
            return 0;
        }
        return android.text.Layout.getDesiredWidth(text, start, Math.min(end, text.length()), paint);
    }

    /**
     * Finds the largest text size, between min and max, at which the text fits the width.
     *
     * @return the size applied to the view
     */
    public static float refitText(TextView textView, int maxWidth, String text, float maxTextSize, float minTextSize) {
        if (maxWidth <= 0 || text == null) {
            return maxTextSize;
        }
        TextPaint paint = new TextPaint(textView.getPaint());
        float size = maxTextSize;
        DisplayMetrics metrics = textView.getResources().getDisplayMetrics();
        while (size > minTextSize) {
            paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, metrics));
            if (paint.measureText(text) <= maxWidth) {
                break;
            }
            size -= 1f;
        }
        size = Math.max(size, minTextSize);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        return size;
    }

    @SuppressWarnings("deprecation")
    public static void removeOnGlobalLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (observer == null || !observer.isAlive()) {
            return;
        }
        observer.removeOnGlobalLayoutListener(listener);
    }

    @SuppressWarnings("deprecation")
    public static void setBackgroundDrawable(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * @param alpha 0 (transparent) to 255 (opaque)
     */
    public static void setAlpha(View view, int alpha) {
        view.setAlpha(alpha / 255f);
    }

    public static void setTopMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams params = marginParams(view);
        if (params != null) {
            params.topMargin = margin;
            view.setLayoutParams(params);
        }
    }

    public static void setBottomMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams params = marginParams(view);
        if (params != null) {
            params.bottomMargin = margin;
            view.setLayoutParams(params);
        }
    }

    public static void setLeftMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams params = marginParams(view);
        if (params != null) {
            params.leftMargin = margin;
            view.setLayoutParams(params);
        }
    }

    public static void setRightMargin(View view, int margin) {
        ViewGroup.MarginLayoutParams params = marginParams(view);
        if (params != null) {
            params.rightMargin = margin;
            view.setLayoutParams(params);
        }
    }

    private static ViewGroup.MarginLayoutParams marginParams(View view) {
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            return (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        }
        return null;
    }

    /**
     * Background of the composer's edit field for its state.
     */
    public static void setViewEditTextStateBackgroundDrawable(View view, boolean enabled, boolean focused, boolean error) {
        int color;
        if (!enabled) {
            color = R.color.shell_edit_text_disabled;
        } else if (error) {
            color = R.color.shell_edit_text_error;
        } else if (focused) {
            color = R.color.shell_edit_text_focused;
        } else {
            color = R.color.shell_edit_text_normal;
        }
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), color));
    }

    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            focus = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static boolean isActivityFinished(Activity activity) {
        return activity == null || activity.isFinishing()
                || (hasMinimumSdk(Build.VERSION_CODES.JELLY_BEAN_MR1) && activity.isDestroyed());
    }

    /**
     * True if an activity of the given class is in the app's task.
     */
    @SuppressWarnings("deprecation")
    public static boolean isActivityRunning(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || className == null) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(Integer.MAX_VALUE);
        if (tasks != null) {
            for (ActivityManager.RunningTaskInfo task : tasks) {
                if ((task.baseActivity != null && className.equals(task.baseActivity.getClassName()))
                        || (task.topActivity != null && className.equals(task.topActivity.getClassName()))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True if the activity on top of the app's task is of the given class.
     */
    @SuppressWarnings("deprecation")
    public static boolean isTopActivity(Context context, String className) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || className == null) {
            return false;
        }
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && className.equals(tasks.get(0).topActivity.getClassName());
    }

    /**
     * True if none of the app's activities is in the foreground.
     */
    public static boolean isApplicationSentToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return true;
        }
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && process.pkgList != null) {
                    for (String pkg : process.pkgList) {
                        if (context.getPackageName().equals(pkg)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    public static Bitmap loadBitmapFromView(View view) {
        int width = view.getWidth() > 0 ? view.getWidth() : view.getMeasuredWidth();
        int height = view.getHeight() > 0 ? view.getHeight() : view.getMeasuredHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    public static void saveStringToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /**
     * The request code a fragment started an activity with: the support library keeps the
     * fragment's index in the upper 16 bits.
     */
    public static int extractRequestCodeValue(int requestCode) {
        return requestCode & 0xffff;
    }

    /**
     * String resource whose name is given, or null.
     */
    public static String getResourceString(String name, Context context) {
        if (TextUtils.isEmpty(name) || context == null) {
            return null;
        }
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }

    /**
     * Text with HTML markup turned into styled text.
     */
    @SuppressWarnings("deprecation")
    public static android.text.SpannableStringBuilder enrichText(Context context, String text) {
        if (text == null) {
            return new android.text.SpannableStringBuilder();
        }
        return new android.text.SpannableStringBuilder(Html.fromHtml(text.replace("\n", "<br>")));
    }

    public static void addLinks(TextView textView) {
        Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
    }

    /**
     * Dialog to pick the text size of the app; the chosen ratio is stored and the given activity is
     * started again so that the new size shows.
     *
     * @param restartActivity Activity started after a change
     * @param action          Action of the restart intent, or null
     * @param tabName         Tab the restarted activity opens, or null
     */
    public static DialogConfig showFontSizesDialog(final FragmentActivity activity, final Class<?> restartActivity,
                                                   final String action, final String tabName) {
        final float[] ratios = {0.85f, 1f, 1.15f, 1.3f};
        final String[] labels = activity.getResources().getStringArray(R.array.shell_font_sizes);
        float current = FontUtils.getCurrentFontSizeRatio(activity);
        DialogConfig.Builder builder = new DialogConfig.Builder(3, 2).dialogId("Font sizes")
                .title(activity.getString(R.string.setting_font_size)).persistent(false).setChoiceMode(1);
        for (int i = 0; i < ratios.length && i < labels.length; i++) {
            final float ratio = ratios[i];
            String label = labels[i] + (Math.abs(current - ratio) < 0.01f ? " \u2713" : "");
            builder.addItem(label, new SelectionListener() {
                @Override
                public void onSelection(DialogFragment dialog) {
                    DialogManager.dismissDialog(dialog);
                    if (Math.abs(FontUtils.getCurrentFontSizeRatio(activity) - ratio) < 0.01f) {
                        return;
                    }
                    PreferencesHelper.putFloat(activity, "font_size", ratio);
                    FontUtils.invalidateCurrentFontSizeRatio();
                    if (restartActivity != null) {
                        Intent intent = new Intent(activity, restartActivity);
                        if (action != null) {
                            intent.setAction(action);
                        }
                        if (tabName != null) {
                            intent.putExtra("tab", tabName);
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    }
                }
            });
        }
        return builder.build();
    }

    /*******************************************************************************************
     * Calls and default SMS application
     *******************************************************************************************/

    /**
     * Starts a circuit switched call to the number.
     *
     * @param direct  Call at once when the phone permission is held; otherwise the dialer opens
     * @param trigger Where the call was started from (for the logs)
     */
    public static void startCsCall(Activity activity, String number, boolean direct, String trigger) {
        Logger.info(TAG, "startCsCall | trigger = " + trigger);
        Uri uri = Uri.fromParts("tel", number, null);
        boolean canCall = direct && ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED;
        Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, uri);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.warn(TAG, "startCsCall | no activity to call: " + e.getMessage());
        }
    }

    /**
     * Asks the user to make this app the default SMS app.
     */
    public static void requestChangeSmsDefaultApp(Context context) {
        Intent intent = new Intent(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT);
        intent.putExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME, context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.warn(TAG, "requestChangeSmsDefaultApp | " + e.getMessage());
        }
    }

    /*******************************************************************************************
     * Addresses and text
     *******************************************************************************************/

    /**
     * Own address as a URI (the empty URI while it is not known).
     */
    public static URI getMyPhoneNumber() {
        // Never null: callers read getUsername() straight away and test it for empty, so before
        // provisioning (no public user identity in the account's configuration yet) this is the empty URI.
        String myUri = ConfigurationCache2.getInstance().getMSISDN();
        if (TextUtils.isEmpty(myUri)) {
            return new URI();
        }
        try {
            URI uri = COMLibApp.comLibInstance().uri().builder(myUri).build();
            return uri != null ? uri : new URI();
        } catch (Exception e) {
            Logger.warn(TAG, "getMyPhoneNumber | " + e.getMessage());
            return new URI();
        }
    }

    /**
     * The address in "tel:" form.
     */
    public static String getTelFormatUri(URI uri) {
        if (uri == null) {
            return null;
        }
        String user = uri.getUsername();
        return "tel:" + (user != null ? user : "");
    }

    /**
     * True if the text is an address with a scheme (sip:, tel:, ...).
     */
    public static boolean isValidUri(String text) {
        return text != null && text.matches("^(sips?|tel|im|pres|mailto):[^\\s]+$");
    }

    /**
     * The participants' addresses as URIs (addresses that don't parse are left out).
     */
    public static List<URI> makeURI(List<String> addresses) {
        List<URI> uris = new ArrayList<URI>();
        if (addresses == null) {
            return uris;
        }
        for (String address : addresses) {
            if (TextUtils.isEmpty(address)) {
                continue;
            }
            try {
                URI uri = COMLibApp.comLibInstance().uri().builder(address).build();
                if (uri != null) {
                    uris.add(uri);
                }
            } catch (Exception e) {
                Logger.warn(TAG, "makeURI | invalid address: " + address);
            }
        }
        return uris;
    }

    public static String removeAngleBrackets(String text) {
        if (text == null) {
            return null;
        }
        String result = text.trim();
        if (result.startsWith("<")) {
            result = result.substring(1);
        }
        if (result.endsWith(">")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    /**
     * Lower case ASCII text without accents, for report fields.
     */
    public static String normalizeString(String text) {
        if (text == null) {
            return "";
        }
        String normalized = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return normalized.toLowerCase(Locale.US).replaceAll("[^a-z0-9._-]", "");
    }

    /**
     * The letter without its accent (used for the contact list's index).
     */
    public static char toAscii(char c) {
        String normalized = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return normalized.isEmpty() ? c : normalized.charAt(0);
    }

    public static List<String> pullLinks(String text) {
        List<String> links = new ArrayList<>();
        if (text == null) {
            return links;
        }
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            links.add(m.group());
        }
        return links;
    }

    /**
     * First link in the text, or null.
     */
    public static String extractLink(String text) {
        List<String> links = pullLinks(text);
        return links.isEmpty() ? null : links.get(0);
    }

    /**
     * File size written in the text ("1.2MB"), or an empty string.
     */
    public static String extractFileSize(String text) {
        if (text == null) {
            return "";
        }
        Matcher m = FILE_SIZE_PATTERN.matcher(text);
        return m.find() ? m.group().replace(" ", "") : "";
    }

    /**
     * Extension of the file the text's link points at, or an empty string.
     */
    public static String extractFileExtension(String text) {
        String link = extractLink(text);
        if (link == null) {
            return "";
        }
        String path = Uri.parse(link).getLastPathSegment();
        if (path == null || path.lastIndexOf('.') < 0) {
            return "";
        }
        return path.substring(path.lastIndexOf('.') + 1);
    }

    /**
     * Text of a file transfer carried inline (base64 path), or null.
     */
    public static String getBase64String(FileTransferInfo info) {
        if (info == null || info.getFilePath() == null || !FileStore.isBase64(info.getFilePath())) {
            return null;
        }
        byte[] content = FileStoreBase64.extract(info.getFilePath());
        return content != null ? new String(content, StandardCharsets.UTF_8) : null;
    }

    public static MediaType getTextPlainMediaType() {
        return new MediaType("text/plain");
    }

    /**
     * Entry types that count as unread messages.
     */
    public static int getEntryFilterUnreadCount() {
        return Entry.ENTRY_CHAT | Entry.ENTRY_FILE_TRANSFER | Entry.ENTRY_GROUP_CHAT | Entry.ENTRY_LOCATION
                | Entry.ENTRY_FILE_TRANSFER_BUNDLE | Entry.ENTRY_GROUP_FT | Entry.ENTRY_GROUP_LOCATION;
    }

    /**
     * Level reached by the number of message-plus contacts (0 below the first badge).
     */
    public static int getLevelForContactsCount(int count) {
        for (int level : CONTACTS_LEVELS) {
            if (count >= level) {
                return level;
            }
        }
        return 0;
    }

    /**
     * -1, 0 or 1 as the first version is lower, equal or higher than the second ("1.10" > "1.9").
     */
    public static int compareVersions(String version1, String version2) {
        if (version1 == null || version2 == null) {
            return version1 == null ? (version2 == null ? 0 : -1) : 1;
        }
        String[] a = version1.split("[.\\-]");
        String[] b = version2.split("[.\\-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseVersionPart(a[i]) : 0;
            int y = i < b.length ? parseVersionPart(b[i]) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }

    private static int parseVersionPart(String part) {
        String digits = part.replaceAll("\\D.*$", "");
        try {
            return digits.isEmpty() ? 0 : Integer.parseInt(digits);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static Set<String> difference(Set<String> first, Set<String> second) {
        Set<String> result = new HashSet<>(first);
        result.removeAll(second);
        return result;
    }

    public static byte[] compressString(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.warn(TAG, "compressString | " + e.getMessage());
        }
        return out.toByteArray();
    }

    /*******************************************************************************************
     * Dates
     *******************************************************************************************/

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * Calendar days from the second date to the first: 0 the same day, -1 the day before.
     */
    public static int compare(Date date1, Date date2) {
        return (int) (dayNumber(date1) - dayNumber(date2));
    }

    private static long dayNumber(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        long offset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        return Math.floorDiv(date.getTime() + offset, DateUtils.DAY_IN_MILLIS);
    }

    /**
     * True if the two dates are less than the range apart (milliseconds).
     */
    public static boolean isHourRange(Date date1, Date date2, long range) {
        return Math.abs(date1.getTime() - date2.getTime()) < range;
    }

    public static long getMinutesDifference(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            return 0;
        }
        return Math.abs(date1.getTime() - date2.getTime()) / DateUtils.MINUTE_IN_MILLIS;
    }

    public static String getFormattedTime(Date date) {
        Context context = WmcApplication.getContext();
        java.text.DateFormat format = context != null ? DateFormat.getTimeFormat(context)
                : java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);
        return format.format(date);
    }

    public static String getSimpleFormattedTime(Context context, Date date) {
        return DateFormat.getTimeFormat(context).format(date);
    }

    public static String getSimpleFormattedDate(Context context, Date date) {
        return DateFormat.getDateFormat(context).format(date);
    }

    /**
     * Time for today's messages, else the date and time.
     */
    public static String getFormattedDate(Context context, Date date) {
        if (compare(date, new Date()) == 0) {
            return DateFormat.getTimeFormat(context).format(date);
        }
        return getFullFormattedTime(context, date);
    }

    /**
     * Date of the message; the time it was sent is added when it differs from the time it was
     * stored.
     */
    public static String getFormattedDate(Context context, Date timestamp, Date historyTimestamp) {
        String text = getFormattedDate(context, historyTimestamp != null ? historyTimestamp : timestamp);
        if (timestamp != null && historyTimestamp != null && getMinutesDifference(timestamp, historyTimestamp) > 15) {
            text += " (" + getFormattedDate(context, timestamp) + ")";
        }
        return text;
    }

    public static String getFullFormattedTime(Context context, Date date) {
        return DateFormat.getMediumDateFormat(context).format(date) + " " + DateFormat.getTimeFormat(context).format(date);
    }

    public static String getFormattedTimeFullWithDayOfWeek(Context context, Date date) {
        return DateUtils.formatDateTime(context, date.getTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
    }

    /**
     * Day shown on the chat's date separators ("Today", "Yesterday" or the date).
     */
    public static String getFormattedDateForSeparators(Context context, Date date) {
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR).toString();
    }

    /**
     * Time since the date ("5 minutes ago").
     */
    public static String getFormattedTimeDiff(Date date) {
        if (date == null) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String getGalleryDateFormat(Date date) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(date);
    }

    public static String getFormattedMonth(Date date) {
        return new SimpleDateFormat("MM/yyyy", Locale.getDefault()).format(date);
    }

    public static String getCurrentFormattedMonth() {
        return getFormattedMonth(new Date());
    }

    /**
     * Month name, with the year when it is not the current one.
     */
    public static String getFormattedMonthExtended(Date date, boolean withYear) {
        return new SimpleDateFormat(withYear ? "MMMM yyyy" : "MMMM", Locale.getDefault()).format(date);
    }

    public static String getStringFromDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static Date getDateFromString(String text, String pattern) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (pattern.endsWith("'Z'")) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        try {
            return format.parse(text);
        } catch (ParseException e) {
            Logger.warn(TAG, "getDateFromString | " + e.getMessage());
            return null;
        }
    }

    /**
     * Sorts the shared items, newest first.
     */
    public static <T extends Comparable<? super T>> void sortCopyArrayList(CopyOnWriteArrayList<T> list) {
        // CopyOnWriteArrayList.sort replaces the array in one step, but only exists from Android N
        if (hasMinimumSdk(Build.VERSION_CODES.N)) {
            list.sort(null);
        } else {
            List<T> copy = new ArrayList<>(list);
            Collections.sort(copy);
            list.clear();
            list.addAll(copy);
        }
    }

    /*******************************************************************************************
     * Vibration
     *******************************************************************************************/

    public static long[] getCustomVibratePattern() {
        return new long[]{0, 300, 200, 300};
    }

    public static long[] getSilentVibratePattern() {
        return new long[]{0};
    }

    /*******************************************************************************************
     * Sizes
     *******************************************************************************************/

    /**
     * File size check for a file transfer.
     *
     * @return ordinal of {@link Values.FileSize}: 0 empty, 1 allowed, 2 big (warn), 3 too big
     */
    public static int checkFileSize(long size) {
        return checkFileSize(size, false).ordinal();
    }

    /**
     * @param forImageShare Use the image share limit instead of the file transfer one
     */
    public static Values.FileSize checkFileSize(long size, boolean forImageShare) {
        ConfigurationCache config = ConfigurationCache.INSTANCE;
        long max = forImageShare ? config.getImageShareMaxSize() : config.getFileTransferMaxSize();
        long warn = config.getFileTransferWarnSize();
        if (size <= 0) {
            return Values.FileSize.FILE_IS_EMPTY;
        } else if (max > 0 && size > max) {
            return Values.FileSize.FILE_IS_TOO_BIG;
        } else if (warn > 0 && size > warn) {
            return Values.FileSize.FILE_IS_BIG;
        }
        return Values.FileSize.FILE_IS_ALLOWED;
    }

    public static Values.FileSize checkMmsFileSize(long size) {
        if (size <= 0) {
            return Values.FileSize.FILE_IS_EMPTY;
        }
        return size > PreferencesHelper.getMyMaxMmsSize() ? Values.FileSize.FILE_IS_BIG : Values.FileSize.FILE_IS_ALLOWED;
    }

    /**
     * Size for display ("1.5 MB").
     */
    public static String getFileSizeLabel(long size) {
        if (size < 1024) {
            return size + " B";
        }
        double kb = size / 1024d;
        if (kb < 1024) {
            return String.format(Locale.getDefault(), "%.1f KB", kb);
        }
        double mb = kb / 1024d;
        if (mb < 1024) {
            return String.format(Locale.getDefault(), "%.1f MB", mb);
        }
        return String.format(Locale.getDefault(), "%.1f GB", mb / 1024d);
    }

    public static String getFileSizeLabel(int size) {
        return getFileSizeLabel((long) size);
    }

    public static String getFileSizeLabel(float size) {
        return getFileSizeLabel((long) size);
    }

    /**
     * Size as written in messages ("1.5MB", always with a dot).
     */
    public static String getFileSizeRegexLabel(long size) {
        double kb = size / 1024d;
        if (kb < 1024) {
            return String.format(Locale.US, "%.1fKB", kb);
        }
        return String.format(Locale.US, "%.1fMB", kb / 1024d);
    }

    public static String getFileSizeRegexLabel(int size) {
        return getFileSizeRegexLabel((long) size);
    }

    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    /*******************************************************************************************
     * Files
     *******************************************************************************************/

    @SuppressWarnings("deprecation")
    public static String getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getNewJpgFilename() {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
    }

    public static String getNewVideoFilename(String extension) {
        String ext = TextUtils.isEmpty(extension) ? "mp4" : extension.replace(".", "");
        return "VID_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "." + ext;
    }

    public static boolean copyFile(String source, String destination) {
        File src = new File(source);
        if (!src.exists()) {
            return false;
        }
        File dst = new File(destination);
        if (dst.getParentFile() != null) {
            dst.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Logger.warn(TAG, "copyFile | " + e.getMessage());
            return false;
        }
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    /**
     * Writes the stream to the file.
     *
     * @param overwrite Replace an existing file; else an existing file is kept
     * @return the file's path, or null when it was not written
     */
    public static String storeFile(String path, InputStream in, boolean overwrite) {
        if (path == null || in == null) {
            return null;
        }
        File file = new File(path);
        if (file.exists() && !overwrite) {
            return null;
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            copy(input, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Logger.warn(TAG, "storeFile | " + e.getMessage());
            return null;
        }
    }

    public static boolean copyDataBaseToPath(String source, String folder, String name) {
        return copyFile(source, folder + File.separator + name);
    }

    /**
     * Stores a downloaded file in the file store under the URL it came from.
     */
    public static void copyFileToFileStore(String url, String tempFile) throws IOException {
        String target = FileStore.fullpath(new FileStorePath(url, FileStorePath.View.ORIGINAL));
        if (target == null || !copyFile(tempFile, target)) {
            throw new IOException("Unable to store " + url);
        }
    }

    public static void deleteTemporaryFile(Context context, String name) {
        File file = new File(StorageManager.getInstance().getTemporaryFilesPath(), name);
        if (file.exists() && !file.delete()) {
            Logger.warn(TAG, "deleteTemporaryFile | unable to delete " + name);
        }
        context.deleteFile(name);
    }

    public static File[] getFiles(String folder, final String extension) {
        File dir = new File(folder);
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.endsWith("." + extension);
            }
        });
        return files != null ? files : new File[0];
    }

    public static String[] listFiles(String folder, String extension) {
        File[] files = getFiles(folder, extension);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName();
        }
        return names;
    }

    /**
     * Subject of the e-mail the logs are sent with.
     */
    public static String getLogsEmailSubject(Context context) {
        return context.getString(R.string.app_name) + " " + getApplicationVersion(context) + " logs";
    }

    /**
     * The device, system and app version, for the logs e-mail.
     */
    public static String getPhoneHardwareDescription(Context context) {
        return "Device: " + Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid: " + Build.VERSION.RELEASE
                + " (API " + Build.VERSION.SDK_INT + ")\nApp: " + getApplicationVersion(context) + "\n";
    }

    /**
     * The processor ABIs the device supports, comma separated.
     */
    public static String getSupportedAbisString(Context context) {
        return TextUtils.join(", ", Build.SUPPORTED_ABIS);
    }

    public static boolean zipFiles(String zipFile, String[] files) {
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String path : files) {
                if (path == null) {
                    continue;
                }
                File file = new File(path);
                if (!file.exists()) {
                    continue;
                }
                zip.putNextEntry(new java.util.zip.ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    copy(in, zip);
                }
                zip.closeEntry();
            }
            return true;
        } catch (IOException e) {
            Logger.warn(TAG, "zipFiles | " + e.getMessage());
            return false;
        }
    }

    public static String getStringFromFile(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        }
    }

    /**
     * Text of a file, or null when it can't be read.
     */
    public static String getTextFromFile(String path) {
        try {
            return getStringFromFile(path);
        } catch (IOException e) {
            Logger.warn(TAG, "getTextFromFile | " + e.getMessage());
            return null;
        }
    }

    /**
     * Path of the file behind a content or file URI.
     */
    public static String getFilePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A plain path (the audio recorder hands one back) is a file too.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "getFilePath | " + e.getMessage());
        }
        return null;
    }

    public static String getFilePathFromGalleryUri(Uri uri) {
        return getFilePath(WmcApplication.getContext(), uri);
    }

    /**
     * Opens the file in the app that handles its type.
     */
    public static void openFile(FragmentActivity activity, String path, String fileName) {
        openFile(activity, path, fileName, true);
    }

    /**
     * @param openPlayer For audio and video: open a player (true) or any viewer (false)
     */
    public static void openFile(FragmentActivity activity, String path, String fileName, boolean openPlayer) {
        if (activity == null || path == null) {
            return;
        }
        File file = new File(path);
        String name = TextUtils.isEmpty(fileName) ? file.getName() : fileName;
        MediaType mediaType = MediaTypeUtils.getMediaType(name);
        String mime = mediaType != null ? mediaType.toString() : "*/*";
        if (!openPlayer && (mime.startsWith("audio/") || mime.startsWith("video/"))) {
            mime = "*/*";
        }
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".shell.fileprovider", file);
        } catch (IllegalArgumentException e) {
            uri = Uri.fromFile(file);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.warn(TAG, "openFile | no application for " + mime);
        }
    }

    /**
     * Opens the received or sent file of a file transfer.
     */
    public static void openFileTransfer(Activity activity, FileTransferInfo info, int entryType) {
        if (info == null || !(activity instanceof FragmentActivity)) {
            return;
        }
        Logger.debug(TAG, "openFileTransfer | id = " + info.getId() + " | entry type = " + entryType);
        openFile((FragmentActivity) activity, FileStore.fullpath(info.getFilePath()), info.getFileName());
    }

    /**
     * Duration of an audio or video file in milliseconds (0 when unknown).
     */
    public static int getMediaDuration(FileTransferInfo info, String path, Context context) {
        if (path == null) {
            return 0;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? (int) Long.parseLong(duration) : 0;
        } catch (Exception e) {
            Logger.warn(TAG, "getMediaDuration | " + e.getMessage());
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Clears the image caches (memory and disk) of the app.
     */
    public static void clearCache(Context context) {
        if (context == null) {
            return;
        }
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir != null ? dir.listFiles() : null;
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                Logger.warn(TAG, "clearCache | unable to delete " + file.getName());
            }
        }
    }

    /*******************************************************************************************
     * Downloads
     *******************************************************************************************/

    /**
     * Downloads the URL into the file store, under the URL itself.
     */
    public static void storeFileFromURL(String url) throws DownloadException {
        String target = FileStore.fullpath(new FileStorePath(url, FileStorePath.View.ORIGINAL));
        download(url, target);
    }

    /**
     * Downloads the URL to a local file.
     */
    public static void storeFileFromURL(String url, String localPath) throws DownloadException {
        download(url, localPath);
    }

    /**
     * Downloads the URL.
     *
     * @param destination  Local path (isLocalPath) or the file store address to keep it under
     * @param tempFilename Name the file store gives the file, or null
     */
    public static void storeFileFromURL(String url, String destination, String tempFilename, boolean isLocalPath) throws DownloadException {
        if (isLocalPath) {
            download(url, destination);
        } else {
            FileStorePath path = new FileStorePath(destination, FileStorePath.View.ORIGINAL);
            if (!TextUtils.isEmpty(tempFilename)) {
                path.setTempFilename(tempFilename);
            }
            download(url, FileStore.fullpath(path));
        }
    }

    /**
     * Downloads an XML to the temporary folder.
     *
     * @return path of the downloaded file
     */
    public static String storeXmlFromUrlToTempFile(String url, String fileName) throws DownloadException, java.io.FileNotFoundException {
        File folder = new File(StorageManager.getInstance().getTemporaryFilesPath());
        if (!folder.exists() && !folder.mkdirs()) {
            throw new java.io.FileNotFoundException("Temporary folder not available: " + folder);
        }
        String path = StorageManager.getInstance().getTemporaryFilesPath() + fileName;
        download(url, path);
        return path;
    }

    static void download(String url, String localPath) throws DownloadException {
        if (TextUtils.isEmpty(url) || localPath == null) {
            throw new DownloadException("Invalid download " + url + " -> " + localPath, 0);
        }
        HttpURLConnection connection = null;
        File target = new File(localPath);
        File part = new File(localPath + ".part");
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(DOWNLOAD_TIMEOUT_MS);
            connection.setReadTimeout(DOWNLOAD_TIMEOUT_MS);
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new DownloadException("Server answered " + status + " for " + url, 1, status);
            }
            if (target.getParentFile() != null) {
                target.getParentFile().mkdirs();
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                copy(in, out);
            }
            if (target.exists() && !target.delete()) {
                throw new DownloadException("Unable to replace " + localPath, 2);
            }
            if (!part.renameTo(target)) {
                throw new DownloadException("Unable to save " + localPath, 2);
            }
        } catch (IOException e) {
            part.delete();
            throw new DownloadException("Unable to download " + url + " | Reason: " + e.getMessage(), 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /*******************************************************************************************
     * Bitmaps
     *******************************************************************************************/

    /**
     * Options holding the size of the picture in the file (nothing decoded).
     */
    public static BitmapFactory.Options getBitMapFactoryOptions(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }

    /**
     * Rotation in degrees written in the picture's EXIF data.
     */
    public static int getImageRotation(String path) {
        try {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The bitmap turned upright.
     *
     * @param rotation Rotation in degrees, or -1 to read it from the file
     */
    public static Bitmap handleRotation(String path, Bitmap bitmap, int rotation) {
        if (bitmap == null) {
            return null;
        }
        int degrees = rotation >= 0 ? rotation : (path != null ? getImageRotation(path) : 0);
        if (degrees == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap convertDrawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), width, height, true);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    public static Bitmap getBitmapFromAssets(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Logger.warn(TAG, "getBitmapFromAssets | " + path + " | " + e.getMessage());
            return null;
        }
    }

    public static boolean storeBitmapToFolder(Bitmap bitmap, String path) {
        if (bitmap == null || path == null) {
            return false;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Logger.warn(TAG, "storeBitmapToFolder | " + e.getMessage());
            return false;
        }
    }

    public static boolean storeBitmapToFolder(Context context, Bitmap bitmap, String path) {
        return storeBitmapToFolder(bitmap, path);
    }

    public static boolean storeBitmapToTemporaryFolder(Bitmap bitmap, String fileName) {
        return storeBitmapToFolder(bitmap, StorageManager.getInstance().getTemporaryFilesPath() + fileName);
    }

    public static Bitmap getBitmapFromTemporaryFolder(String fileName) {
        File file = new File(StorageManager.getInstance().getTemporaryFilesPath() + fileName);
        return file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    /**
     * A picture's thumbnail (or a video's first frame), stored beside the temporary files.
     *
     * @param maxSize Longest side of the thumbnail in pixels
     * @return path of the thumbnail, or null
     */
    public static FileStorePath createThumbnail(String path, int maxSize) {
        if (path == null) {
            return null;
        }
        Bitmap source;
        if (MediaTypeUtils.isVideoMediaType(path)) {
            source = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            BitmapFactory.Options options = getBitMapFactoryOptions(new File(path));
            int largest = Math.max(options.outWidth, options.outHeight);
            BitmapFactory.Options decode = new BitmapFactory.Options();
            decode.inSampleSize = 1;
            while (maxSize > 0 && largest / (decode.inSampleSize * 2) >= maxSize) {
                decode.inSampleSize *= 2;
            }
            source = handleRotation(path, BitmapFactory.decodeFile(path, decode), -1);
        }
        if (source == null) {
            return null;
        }
        int largest = Math.max(source.getWidth(), source.getHeight());
        if (maxSize > 0 && largest > maxSize) {
            float scale = (float) maxSize / largest;
            source = Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                    Math.max(1, Math.round(source.getHeight() * scale)), true);
        }
        String thumbPath = StorageManager.getInstance().getTemporaryFilesPath() + "thumb_" + new File(path).getName() + ".png";
        return storeBitmapToFolder(source, thumbPath) ? new FileStorePath(thumbPath) : null;
    }

    /**
     * A contact photo scaled down to the size a vCard carries (96 px).
     */
    public static Bitmap resizeVCardPhoto(Bitmap photo) {
        if (photo == null) {
            return null;
        }
        int largest = Math.max(photo.getWidth(), photo.getHeight());
        if (largest <= 96) {
            return photo;
        }
        float scale = 96f / largest;
        return Bitmap.createScaledBitmap(photo, Math.max(1, Math.round(photo.getWidth() * scale)),
                Math.max(1, Math.round(photo.getHeight() * scale)), true);
    }

    public static Asset createAssetFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Asset.createFromBytes(out.toByteArray());
    }

    /**
     * Image cache for an activity's previews (a disk cache of the media bubble size).
     */
    public static ImageDiskCache createImageFetcherCache(FragmentActivity activity) {
        ImageDiskCache cache = new ImageDiskCache(activity, getMediaBubblePreviewSize(activity));
        cache.addImageCache(activity.getSupportFragmentManager(), new CacheUtils.DiskCacheConfig(activity, "thumbs"));
        return cache;
    }
}

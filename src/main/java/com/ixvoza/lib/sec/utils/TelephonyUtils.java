package com.ixvoza.lib.sec.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.ixvoza.lib.sec.interfaces.ActiveNetworkInfo;

import java.security.InvalidParameterException;
import java.util.Set;

/**
 * Helper class to access telephony info from the platform
 *
 */
public final class TelephonyUtils
{
    /**
     * This name is written out as a literal because the public android.Manifest.permission class
     * has no constant for it.
     */
    private static final String PRIVILEGED_PHONE_STATE_PERMISSION = "android.permission.READ_PRIVILEGED_PHONE_STATE";

    private static final String REDACTED = "[REDACTED]";

    /**
     * The TAC is the first 8 digits of the IMEI. For example, "356938035643809" gives "35693803".
     */
    private static final int TAC_LENGTH = 8;

    /**
     * MCC is 3 digits and MNC is taken as the next 2, so at least 5 characters are needed.
     */
    private static final int MCCMNC_LENGTH = 5;

    /**
     * These cached strings are rebuilt only when the permission or the redaction flags differ from
     * the last call.
     */
    private static String mDevice;

    private static String mSim;

    /**
     * This holds the last observed phone permission and starts false. It is shared by getDevice
     * and getSim.
     */
    private static boolean mHoldsPermission;

    /**
     * These hold the last redaction flags seen and are compared on each call to detect a change.
     */
    private static boolean mImsiDisabled;

    private static boolean mImeiDisabled;

    private static boolean mTacDisabled;

    private static boolean mAndroidIdDisabled;

    private TelephonyUtils()
    {
        mHoldsPermission = false;
        mImsiDisabled = false;
        mImeiDisabled = false;
        mTacDisabled = false;
        mAndroidIdDisabled = false;
    }

    /**
     * Gets string representation of active network info. If connected to Wi-Fi, returns the network type name,
     * otherwise the subtype name, followed by the additional subtype names in brackets.
     *
     * @param context The application context
     * @return Connectivity info
     */
    public static String getConnectivityInfo(final Context context)
    {
        String info;
        final ActiveNetworkInfo activeNetwork = ActiveNetworkInfo.get(context);
        if (activeNetwork == null)
        {
            info = "NONE_ACTIVE";
        }
        else
        {
            String mainStr;

            // For Wi-Fi the type name is used; for every other type the subtype name is used, such
            // as "LTE".
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
            {
                mainStr = activeNetwork.getTypeName();
            }
            else
            {
                mainStr = activeNetwork.getSubtypeName();
            }

            final Set<String> additional = activeNetwork.getSubtypeNames();

            final StringBuilder builder = new StringBuilder();
            builder.append(mainStr);
            // An empty set adds no brackets. For example, main "LTE" with {"A","B"} gives
            // "LTE(A|B)", with names in the set's iteration order.
            if (additional.size() > 0)
            {
                builder.append("(");
                boolean pipe = false;
                for (final String name : additional)
                {
                    if (pipe)
                    {
                        builder.append("|");
                    }
                    pipe = true;
                    builder.append(name);
                }
                builder.append(")");
            }
            info = builder.toString();
        }

        return info;
    }

    /**
     * Get the device data about IMEI, TAC, android ID
     *
     * @param context the application context
     * @return a string representing device information
     */
    public static String getDevice(final Context context,
            final boolean isImeiDisabled, final boolean isTacDisabled, final boolean isAndroidIdDisabled)
    {
        if (context == null)
        {
            throw new InvalidParameterException("context must not be NULL");
        }

        // The permission check runs first on every call so mHoldsPermission stays current. When it
        // reports a change, || skips the redaction check, so those stored flags update on a later
        // call, which then rebuilds once more.
        if (havePhonePermissionsChanged(context) ||
                haveRedactionPrefsChanged(isImeiDisabled, isTacDisabled, isAndroidIdDisabled) ||
                mDevice == null)
        {
            String imei = null;
            final TelephonyManager telephonyManager = (TelephonyManager)context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null)
            {
                // This returns null without caching, so the next call tries again.
                return null;
            }

            final StringBuilder stringBuilder = new StringBuilder();

            // getDeviceId needs the phone state permission. Without it, imei stays null and is
            // reported as "Unknown".
            if (mHoldsPermission)
            {
                imei = telephonyManager.getDeviceId();
            }

            // generate key/value to send for device data
            stringBuilder.append("imei:");
            // The result looks like "imei:Unknown,tac:[REDACTED],android-id:abc123". All three
            // keys are always present.
            if (!isImeiDisabled)
            {
                stringBuilder.append(validate(imei));
            }
            else
            {
                stringBuilder.append(REDACTED);
            }
            stringBuilder.append(",");
            stringBuilder.append("tac:");
            if (!isTacDisabled)
            {
                // The TAC is derived from the raw IMEI whether or not the IMEI itself is redacted.
                stringBuilder.append(validate(getTacFromImei(imei)));
            }
            else
            {
                stringBuilder.append(REDACTED);
            }
            stringBuilder.append(",");
            stringBuilder.append("android-id:");
            if (!isAndroidIdDisabled)
            {
                stringBuilder.append(validate(Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID)));
            }
            else
            {
                stringBuilder.append(REDACTED);
            }

            mDevice = stringBuilder.toString();
        }

        return mDevice;
    }

    /**
     * Extract TAC from IMEI
     *
     * @param imei IMEI string
     * @return TAC from IMEI
     */
    public static String getTacFromImei(final String imei)
    {
        String tac;
        // A null or empty IMEI gives null. An IMEI shorter than 8 characters is returned whole.
        if (imei == null || imei.length() == 0)
        {
            tac = null;
        }
        else
        {
            if (imei.length() >= TAC_LENGTH)
            {
                tac = imei.substring(0, TAC_LENGTH);
            }
            else
            {
                tac = imei;
            }
        }
        return tac;
    }

    /**
     * Get the sim data about MCC, MNC and IMSI
     *
     * @param context the application context
     * @return a string representing sim information
     */
    public static String getSim(final Context context, final boolean isImsiDisabled)
    {
        if (context == null)
        {
            throw new InvalidParameterException("context must not be NULL");
        }

        if (havePhonePermissionsChanged(context) ||
                hasSimRedactionPrefsChanged(isImsiDisabled) ||
                mSim == null)
        {
            String imsi = null;
            final TelephonyManager telephonyManager = (TelephonyManager)context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null)
            {
                return null;
            }

            final StringBuilder stringBuilder = new StringBuilder();

            if (mHoldsPermission)
            {
                imsi = telephonyManager.getSubscriberId();
            }

            // generate key/value to send for sim data
            stringBuilder.append("mcc:");
            // MCC and MNC are always reported; only the IMSI is subject to redaction.
            stringBuilder.append(validate(getMccFromImsi(imsi)));
            stringBuilder.append(",");
            stringBuilder.append("mnc:");
            stringBuilder.append(validate(getMncFromImsi(imsi)));
            stringBuilder.append(",");
            stringBuilder.append("imsi:");
            if (!isImsiDisabled)
            {
                stringBuilder.append(validate(imsi));
            }
            else
            {
                stringBuilder.append(REDACTED);
            }

            mSim = stringBuilder.toString();
        }

        return mSim;
    }

    /**
     * Get the roaming data about MCC and MNC
     *
     * @param context the application context
     * @return a string representing roaming information
     */
    public static String getRoaming(final Context context)
    {
        if (context == null)
        {
            throw new InvalidParameterException("context must not be NULL");
        }

        String roamingData = null;

        final TelephonyManager telephonyManager = (TelephonyManager)context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // Roaming data is not cached and is null when the device is not roaming or telephony is
        // unavailable.
        if (telephonyManager != null && telephonyManager.isNetworkRoaming())
        {
            final StringBuilder stringBuilder = new StringBuilder();
            // The network operator string is MCC followed by MNC, the same prefix layout as an
            // IMSI. For example, "23415" gives mcc 234 and mnc 15.
            final String networkOperator = telephonyManager.getNetworkOperator();

            // generate key/value to send for roaming data
            stringBuilder.append("mcc:");
            stringBuilder.append(validate(getMccFromImsi(networkOperator)));
            stringBuilder.append(",");
            stringBuilder.append("mnc:");
            stringBuilder.append(validate(getMncFromImsi(networkOperator)));

            roamingData = stringBuilder.toString();
        }

        return roamingData;
    }

    /**
     * Extract MCC from IMSI
     *
     * @param imsi IMSI string
     * @return MCC from IMSI
     */
    public static String getMccFromImsi(final String imsi)
    {
        // Any string shorter than 5 characters, including null and empty, gives null.
        return (imsi == null || imsi.length() == 0 || imsi.length() < MCCMNC_LENGTH) ? null :
                imsi.substring(0, 3);
    }

    /**
     * Extract MNC from IMSI
     *
     * @param imsi IMSI string
     * @return MNC from IMSI
     */
    public static String getMncFromImsi(final String imsi)
    {
        // The MNC is always the two characters at positions 3 and 4, even when the string is
        // longer.
        return (imsi == null || imsi.length() == 0 || imsi.length() < MCCMNC_LENGTH) ? null :
                imsi.substring(3, 5);
    }

    /**
     * If string is null or empty, returns string "Unknown", otherwise return the string itself
     *
     * @param toValidate String to validate
     * @return Default value if string is empty, string itself otherwise
     */
    private static String validate(final String toValidate)
    {
        // Every key in the built strings gets a value, never an empty field.
        return toValidate == null || toValidate.length() == 0 ? "Unknown" : toValidate;
    }

    /**
     * Determine if app's permissions/roles have changed. This could occur if the user started the app when phone privileges were
     * available and then revoked the app's role.
     *
     * @param context Application context
     * @return true if phone privileges have changed
     */
    private static boolean havePhonePermissionsChanged(final Context context)
    {
        final boolean hasPermission = checkHasPhoneStatePermission(context);
        // This updates mHoldsPermission as a side effect. Because the field starts false, the
        // first call reports a change only when the permission is granted.
        if (mHoldsPermission != hasPermission)
        {
            mHoldsPermission = hasPermission;
            mDevice = null;
            mSim = null;
            return true;
        }
        return false;
    }

    /**
     * Check to see if privacy prefs have changed
     *
     * @param isImeiDisabled flag that determines if IMEI redaction is required
     * @param isTacDisabled flag that determines if TAC redaction is required
     * @param isAndroidIdDisabled flag that determines if Android ID redaction is required
     * @return true if the redaction prefs changed
     */
    private static boolean haveRedactionPrefsChanged(final boolean isImeiDisabled,
            final boolean isTacDisabled, final boolean isAndroidIdDisabled)
    {
        // All three stored flags are overwritten together whenever any one of them differs.
        if (mImeiDisabled != isImeiDisabled || mTacDisabled != isTacDisabled
                || mAndroidIdDisabled != isAndroidIdDisabled)
        {
            mImeiDisabled = isImeiDisabled;
            mTacDisabled = isTacDisabled;
            mAndroidIdDisabled = isAndroidIdDisabled;
            return true;
        }
        return false;
    }

    /**
     * Check to see if IMSI redaction pref has changed
     *
     * @param isImsiDisabled flag to indicate if IMSI redaction is required
     * @return true if prefs have changed, false otherwise
     */
    private static boolean hasSimRedactionPrefsChanged(final boolean isImsiDisabled)
    {
        if (mImsiDisabled != isImsiDisabled)
        {
            mImsiDisabled = isImsiDisabled;
            return true;
        }
        return false;
    }

    /**
     * Checks if app has requisite permissions for phone information
     *
     * @param context Application context
     */
    @SuppressLint("NewApi")
    private static boolean checkHasPhoneStatePermission(final Context context)
    {
        boolean hasPermission = false;
        // checkSelfPermission exists only from API 23, so older versions ask the PackageManager
        // instead. Either permission is enough.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            final PackageManager packageManager = context.getPackageManager();
            hasPermission = (PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(
                    Manifest.permission.READ_PHONE_STATE,
                    context.getPackageName())
                    || (PackageManager.PERMISSION_GRANTED == packageManager.checkPermission(
                            PRIVILEGED_PHONE_STATE_PERMISSION,
                            context.getPackageName())));

            LogUtils.i("PhoneState-permission is granted for <M-device: " + hasPermission);
        }
        else
        {
            hasPermission = (PackageManager.PERMISSION_GRANTED == context
                    .checkSelfPermission(Manifest.permission.READ_PHONE_STATE) || (PackageManager.PERMISSION_GRANTED == context
                    .checkSelfPermission(PRIVILEGED_PHONE_STATE_PERMISSION)));

            LogUtils.i("PhoneState-permission is granted for >=M-device: " + hasPermission);
        }

        return hasPermission;
    }
}

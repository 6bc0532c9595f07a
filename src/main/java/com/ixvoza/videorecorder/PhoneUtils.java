/*
 * Detects the running device once from its model, manufacturer and device strings, and keeps
 * per-device recording workarounds in static fields that the static getters then expose.
 * checkPhone must run before the getters are read; until it does, they return the defaults of null
 * orientations and false flags. Only the first matching branch of the else-if chain applies, so a
 * model that matches two patterns gets only the earlier set of fixes. One branch also changes
 * global state in Settings, which makes the order of checkPhone and any Settings read matter.
 */
package com.ixvoza.videorecorder;

import android.media.CamcorderProfile;
import android.os.Build;

/**
 * Class, which used for some settings, for some phones, which can not work usual way
 */

public abstract class PhoneUtils {

    /**
     * Boxed Integer so that null can mean no fixed orientation, as distinct from a fixed value of
     * 0.
     */
    private static Integer mLowFixedOrientation = null;
    private static Integer mHighFixedOrientation = null;
    private static boolean mOnlyH264 = false;
    private static boolean mOnlyH263 = false;
    private static boolean mUseProfileZeroForLow = false;
    private static boolean mDontSetLowFramerate = false;
    private static boolean mUse320ForLowFrontOnly = false;
    private static boolean mUse320ForLowAlways = false;
    private static boolean mUseFullScreenPreview = false;

    public static void checkPhone() {
        // String.matches needs the whole string to match, so the leading and trailing .* let the
        // case-insensitive text appear anywhere in the model name.
        if(android.os.Build.MODEL.matches("(?i:.*htc one x.*)")) {
            mLowFixedOrientation = 0;
            Utils.AdvLog.d(PhoneUtils.class.getName(),"LOW LANDSCAPE FIX for MODEL " + Build.MODEL + " MANUFACTURER " + Build.MANUFACTURER + " DEVICE " + Build.DEVICE);
        }
        else if(android.os.Build.MODEL.matches("(?i:.*gt-s5839i.*)")
                || android.os.Build.MODEL.matches("(?i:.*gt-s5369.*)")
                || android.os.Build.MODEL.matches("(?i:.*gt-i900.*)") 
                || android.os.Build.MODEL.matches("(?i:.*htc desire s.*)")) {
            mLowFixedOrientation = 0;
            mHighFixedOrientation = 0;
            Utils.AdvLog.d(PhoneUtils.class.getName(),"LANDSCAPE FIX for MODEL " + Build.MODEL + " MANUFACTURER " + Build.MANUFACTURER + " DEVICE " + Build.DEVICE);
        }
        else if(android.os.Build.MODEL.matches("(?i:.*nexus 4.*)")
                || android.os.Build.MODEL.matches("(?i:.*lg-d802.*)")) {
            mOnlyH264 = true;
            Utils.AdvLog.d(PhoneUtils.class.getName(),"H264 FIX for MODEL " + Build.MODEL + " MANUFACTURER " + Build.MANUFACTURER + " DEVICE " + Build.DEVICE);
        }
        else if(android.os.Build.MODEL.matches("(?i:.*gt-i930.*)")
                || android.os.Build.MODEL.matches("(?i:.*gt-n710.*)")) {
            mUse320ForLowFrontOnly = true;
            Utils.AdvLog.d(PhoneUtils.class.getName(),"320LOW and PREVIEW FIXES for MODEL " + Build.MODEL + " MANUFACTURER " + Build.MANUFACTURER + " DEVICE " + Build.DEVICE);
        }
        else if(android.os.Build.MODEL.matches("(?i:.*htc wildfire s.*)")) {
            mOnlyH263 = true;
            Utils.AdvLog.d(PhoneUtils.class.getName(),"WILDFIRE S FIXES for MODEL " + Build.MODEL + " MANUFACTURER " + Build.MANUFACTURER + " DEVICE " + Build.DEVICE);
        }
        else if((Build.MANUFACTURER.matches("(?i:htc)") && (Build.DEVICE.matches("(?i:m4)") || (Build.DEVICE.matches("(?i:htc_m4)"))))
                || (Build.MANUFACTURER.matches("(?i:htc)") && (Build.DEVICE.matches("(?i:m7)") || (Build.DEVICE.matches("(?i:htc_m7)"))))) {
            mLowFixedOrientation = 0;
            mOnlyH264 = true;
            Utils.AdvLog.d(PhoneUtils.class.getName(),"LOW and H264 FIXES for MODEL " + Build.MODEL + " MANUFACTURER " + Build.MANUFACTURER + " DEVICE " + Build.DEVICE);
        }
        else if(android.os.Build.MODEL.matches("(?i:vodafone smart ii)")) {
            mLowFixedOrientation = 0;
            mHighFixedOrientation = 0;
            // Writes a global Settings flag, so anything that read
            // isSetVideoResolutionToCameraPreview before checkPhone ran saw true.
            Settings.setVideoResolutionToCameraPreview(false);
            mUse320ForLowAlways = true;
            Utils.AdvLog.d(PhoneUtils.class.getName(),"LANDSCAPE and 320 FIX for MODEL " + Build.MODEL + " MANUFACTURER " + Build.MANUFACTURER + " DEVICE " + Build.DEVICE);
        }
        else if(android.os.Build.MODEL.matches("(?i:.*sm-n900.*)")) {
            mUseFullScreenPreview = true;
            Utils.AdvLog.d(PhoneUtils.class.getName(),"FULL SCREEN PREVIEW FIX for MODEL " + Build.MODEL + " MANUFACTURER " + Build.MANUFACTURER + " DEVICE " + Build.DEVICE);
        } else {
            Utils.AdvLog.d(PhoneUtils.class.getName(),"NO FIXES for MODEL " + Build.MODEL + " MANUFACTURER " + Build.MANUFACTURER + " DEVICE " + Build.DEVICE);
        }
    }

    /**
     * A size-based check is used only when no profile is given. For example, isLow(176, 144, -1)
     * is true, isLow(640, 480, QUALITY_LOW) is true, and isLow(176, 144, QUALITY_HIGH) is false.
     * The size is hardcoded, not read from Settings.
     */
    public static boolean isLow(int width, int height, int profile) {
        return (profile == CamcorderProfile.QUALITY_LOW || (profile < 0 && width == 176 && height == 144));
    }

    public static Integer getLowFixedOrientation() {
        return mLowFixedOrientation;
    }

    public static Integer getHighFixedOrientation() {
        return mHighFixedOrientation;
    }

    public static boolean isOnlyH264() {
        return mOnlyH264;
    }

    public static boolean useProfileZeroForLow() {
        return mUseProfileZeroForLow;
    }

    public static boolean dontSetLowFramerate() {
        return mDontSetLowFramerate;
    }

    public static boolean use320ForLowFrontOnly() {
        return mUse320ForLowFrontOnly;
    }

    public static boolean use320ForLowAlways() {
        return mUse320ForLowAlways;
    }

    public static boolean isOnlyH263() {
        return mOnlyH263;
    }

    public static boolean shouldUseFullScreenPreview() {
        return mUseFullScreenPreview;
    }
}

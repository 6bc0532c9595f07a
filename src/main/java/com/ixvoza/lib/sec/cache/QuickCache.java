package com.ixvoza.lib.sec.cache;

import android.content.Context;

import com.ixvoza.lib.sec.utils.LogUtils;

import java.io.File;
import java.io.IOException;

/**
 * This class is responsible to a give a fast check for several network related settings in
 * the devices. It creates empty files in the library's private folder to set values and check them.
 */
public final class QuickCache {

    /**
     * A {@link File} in the filesDir() folder which is accessed when the mobile network should be checked.<br/>
     * Example: `/data/data/com.path.app.myapp/files/seclib_mobile.me`
     */
    public static final String MOBILE = "seclib_mobile.me";

    /**
     * A {@link File} in the filesDir() folder which is accessed when the roaming state should be checked.<br/>
     * Example: `/data/data/com.path.app.myapp/files/seclib_roaming.me`
     */
    public static final String ROAMING = "seclib_roaming.me";

    /**
     * A {@link File} in the filesDir() folder which is accessed when the wifi state should be checked.<br/>
     * Example: `/data/data/com.path.app.myapp/files/seclib_wifi.me`
     */
    public static final String WIFI = "seclib_wifi.me";

    // don't instantiate this class
    private QuickCache() {
    }

    /**
     * Stores the mobile flag.
     *
     * @param context   the {@link Context}
     * @param available the new value of the flag
     */
    public static void setMobile(Context context, boolean available) {
        set(context, available, MOBILE);
    }

    /**
     * Reads the mobile flag.
     *
     * @param context the {@link Context}
     */
    public static boolean isMobile(Context context) {
        // The flag is just whether the file exists. Its content is never read, and it persists
        // across process restarts.
        return new File(context.getFilesDir(), MOBILE).exists();
    }

    /**
     * Stores the wifi flag.
     *
     * @param context   the {@link Context}
     * @param available the new value of the flag
     */
    public static void setWifi(Context context, boolean available) {
        set(context, available, WIFI);
    }

    /**
     * Reads the wifi flag.
     *
     * @param context the {@link Context}
     */
    public static boolean isWifi(Context context) {
        return new File(context.getFilesDir(), WIFI).exists();
    }

    /**
     * Stores the roaming flag.
     *
     * @param context the {@link Context}
     * @param roaming the new value of the flag
     */
    public static void setRoaming(Context context, boolean roaming) {
        set(context, roaming, ROAMING);
    }

    /**
     * Reads the roaming flag.
     *
     * @param context the {@link Context}
     */
    public static boolean isRoaming(Context context) {
        return new File(context.getFilesDir(), ROAMING).exists();
    }

    /**
     * Creates the flag file if set, deletes it otherwise.
     *
     * @param context  the {@link Context}
     * @param set      whether the flag is set
     * @param filename the name of the flag file
     */
    private static void set(Context context, boolean set, String filename) {
        // The context must not be null here or in the readers, because getFilesDir is called on it
        // directly.
        File file = new File(context.getFilesDir(), filename);
        if (set) {
            try {
                // The return value is ignored, so setting a flag that is already set has no
                // effect. If creation fails, the flag stays unset and reads false.
                file.createNewFile();
            } catch (IOException e) {
                LogUtils.e("IOException", e);
            }
        } else {
            // The result is ignored, so clearing a flag that is already clear has no effect.
            file.delete();
        }
    }
}

/*
 * Names SharedPreferences files and keys, each prefixed with this class's fully qualified name to
 * keep them distinct from other preference names. The init flag and the four tooltip flags each
 * get their own file and key pair. saveBoolean stores one such flag.
 */
package com.ixvoza.glympseextension.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsKeys {

    private static final String className = PrefsKeys.class.getName();

    public static final String initPrefsFile = className + ".SHARE_INIT";
    public static final String initKey = className + ".KEY_INIT";

    public static final String tooltip1PrefsFile = className + ".SHARE_TOOTLTIP1";
    public static final String tooltip1Key = className + ".KEY_TOOTLTIP1";

    public static final String tooltip2PrefsFile = className + ".SHARE_TOOTLTIP2";
    public static final String tooltip2Key = className + ".KEY_TOOTLTIP2";

    public static final String tooltip3PrefsFile = className + ".SHARE_TOOTLTIP3";
    public static final String tooltip3Key = className + ".KEY_TOOTLTIP3";

    public static final String tooltip4PrefsFile = className + ".SHARE_TOOTLTIP4";
    public static final String tooltip4Key = className + ".KEY_TOOTLTIP4";

    /**
     * A null context makes this a no-op. commit writes synchronously, so the value has been
     * persisted by the time the method returns.
     */
    public static void saveBoolean(Context context, String prefFile, String prefName, boolean value) {
        if (context != null) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(prefFile, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(prefName, value);
            editor.commit();
        }
    }

}

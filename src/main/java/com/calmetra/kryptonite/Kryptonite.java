/*
 * Looks up setting values by integer key in a native library and returns them as strings. The
 * constants give the known keys, 0 through 45. A caller creates an instance and passes one of
 * these keys to the native getValue method, whose result comes entirely from native code. The
 * static initializer loads the library once, when the class is first initialized, so this happens
 * before any instance can make a lookup.
 */
package com.calmetra.kryptonite;

/**********************************************************************************************************************/
/**
 * Kryptonite class allows to retrieve client credentials and settings
 * Client must request security settings by their keys
 * All security settings are kept in native code and are not passed in clear along code.
 */
public class Kryptonite {

    /**************************************************
     **** Settings keys to retrieve credentials
     **************************************************/
    public static final int SETTING_STATIC_MAPS = 0;
    /**
     * Keys run consecutively from 0 with no gaps or repeats, so a new key would take 46.
     */
    public static final int SETTING_IMG_STATIC_MAPS = 1;
    public static final int SETTING_AUTO_LOGIN = 2;
    public static final int SETTING_TELL_FRIEND_PARAM1 = 3;
    public static final int SETTING_TELL_FRIEND_PARAM2 = 4;
    public static final int SETTING_LOCAL_CONFIG = 5;
    public static final int SETTING_OLD_DB = 6;
    public static final int SETTING_TURN_SERVER_PARAM1 = 7;
    public static final int SETTING_TURN_SERVER_PARAM2 = 8;
    public static final int SETTING_WEB_SPEC = 9;
    public static final int SETTING_DROPBOX = 10;
    public static final int SETTING_WEB_GCM = 11;
    public static final int SETTING_DB = 12;
    public static final int SETTING_URBAN_GCM = 13;
    /**
     * The K keys repeat the fifteen country suffixes of the S keys above in the same order, so
     * each country's K key is its S key plus 15, as UK goes from 14 to 29 and AL from 28 to 43.
     */
    public static final int SETTING_URBAN_S_UK = 14;
    public static final int SETTING_URBAN_S_TR = 15;
    public static final int SETTING_URBAN_S_ES = 16;
    public static final int SETTING_URBAN_S_ZA = 17;
    public static final int SETTING_URBAN_S_RO = 18;
    public static final int SETTING_URBAN_S_PT = 19;
    public static final int SETTING_URBAN_S_NZ = 20;
    public static final int SETTING_URBAN_S_NL = 21;
    public static final int SETTING_URBAN_S_IT = 22;
    public static final int SETTING_URBAN_S_IE = 23;
    public static final int SETTING_URBAN_S_HU = 24;
    public static final int SETTING_URBAN_S_GR = 25;
    public static final int SETTING_URBAN_S_DE = 26;
    public static final int SETTING_URBAN_S_CZ = 27;
    public static final int SETTING_URBAN_S_AL = 28;
    public static final int SETTING_URBAN_K_UK = 29;
    public static final int SETTING_URBAN_K_TR = 30;
    public static final int SETTING_URBAN_K_ES = 31;
    public static final int SETTING_URBAN_K_ZA = 32;
    public static final int SETTING_URBAN_K_RO = 33;
    public static final int SETTING_URBAN_K_PT = 34;
    public static final int SETTING_URBAN_K_NZ = 35;
    public static final int SETTING_URBAN_K_NL = 36;
    public static final int SETTING_URBAN_K_IT = 37;
    public static final int SETTING_URBAN_K_IE = 38;
    public static final int SETTING_URBAN_K_HU = 39;
    public static final int SETTING_URBAN_K_GR = 40;
    public static final int SETTING_URBAN_K_DE = 41;
    public static final int SETTING_URBAN_K_CZ = 42;
    public static final int SETTING_URBAN_K_AL = 43;
    /**
     * The pre-production pair does not follow that rule: K comes first at 44 and S at 45.
     */
    public static final int SETTING_URBAN_K_PRE_PROD = 44;
    public static final int SETTING_URBAN_S_PRE_PROD = 45;

    static {
        // If the library cannot be found, System.loadLibrary throws UnsatisfiedLinkError and class
        // initialization fails, so no lookup can run without the library.
        System.loadLibrary("kryptonite-lib");
    }

    /**************************************************/
    /**** Native methods                          *****/
    /**************************************************/
    public native String getValue(int key);
}

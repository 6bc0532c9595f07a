/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

/**
 * The in-call UI's log, tagged with the calling object's class.
 */
public class Log {

    public static final String TAG = "InCall";

    private static String tag(Object who) {
        if (who == null) {
            return TAG;
        }
        Class<?> c = who instanceof Class ? (Class<?>) who : who.getClass();
        return TAG + " - " + c.getSimpleName();
    }

    public static void d(Object who, String msg) {
        android.util.Log.d(TAG, tag(who) + " - " + msg);
    }

    public static void v(Object who, String msg) {
        android.util.Log.v(TAG, tag(who) + " - " + msg);
    }

    public static void v(Object who, String msg, Object obj) {
        android.util.Log.v(TAG, tag(who) + " - " + msg + obj);
    }

    public static void i(Object who, String msg) {
        android.util.Log.i(TAG, tag(who) + " - " + msg);
    }

    public static void w(Object who, String msg) {
        android.util.Log.w(TAG, tag(who) + " - " + msg);
    }
}

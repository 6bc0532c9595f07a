/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

/**
 * The phone's orientation as the proximity logic reads it.
 */
public class AccelerometerListener {
    public static final int ORIENTATION_UNKNOWN = 0;
    public static final int ORIENTATION_VERTICAL = 1;
    public static final int ORIENTATION_HORIZONTAL = 2;
}

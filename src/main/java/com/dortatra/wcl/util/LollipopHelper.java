/*
 * Reports whether the device runs API 21 (Lollipop) or later, and API 22 (Lollipop MR1) or later.
 */
package com.dortatra.wcl.util;

import android.os.Build;

public class LollipopHelper {

    public static boolean supportsLollipop() {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean supportsLollipopMR1() {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1);
    }

}

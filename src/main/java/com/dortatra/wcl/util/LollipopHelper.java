package com.dortatra.wcl.util;

import android.os.Build;

public class LollipopHelper {

    public static boolean supportsLollipop() {
        return (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }

    public static boolean supportsLollipopMR1() {
        // API level 22 is LOLLIPOP_MR1.
        return (android.os.Build.VERSION.SDK_INT >= 22);
    }

}

package com.calmetra.wmc.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Class {@code UiThreadUtils} contains a set of auxiliary methods to manage the UI thread.
 */
public class UiThreadUtils {

    /**
     * Executes an action on the UI thread.
     *
     * @param runnable Action to execute.
     */
    public static void runOnUIThread(Runnable runnable) {
        // The action is always posted, even from the main thread, so it runs later and never
        // inline.
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

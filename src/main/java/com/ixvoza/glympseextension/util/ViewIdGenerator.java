/*
 * Hands out view ids. From API 17 it uses the platform generator; on older versions it uses a
 * process-wide atomic counter that starts at 15000000 and wraps to 1 after passing 0x00FFFFFF.
 */
package com.ixvoza.glympseextension.util;

import android.os.Build;
import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

public class ViewIdGenerator {

    private static final AtomicInteger idCounter = new AtomicInteger(15000000);

    public static int generateId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return nextCounterValue();
        } else {
            return View.generateViewId();
        }
    }

    private static int nextCounterValue() {
        while (true) {
            final int result = idCounter.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            // compareAndSet retries when another thread moved the counter first, so two concurrent
            // callers never receive the same value.
            if (idCounter.compareAndSet(result, newValue)) return result;
        }
    }
}

package com.dortatra.wcl;

import android.os.Handler;

import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Helpers of the engine's job tests: what the engine does itself, and waiting for its thread. */
public final class EngineTestSupport {
    private EngineTestSupport() {
    }

    /** The engine's SMS/MMS agent starting: it registers the SDK's SMS and MMS handlers (send and receive). */
    public static void startMessagingAgent() {
        ReflectionHelpers.callStaticMethod(com.dortatra.wcl.sync.JniXMSAgent.class, "registerSmsHandler",
                ReflectionHelpers.ClassParameter.from(int.class, 3));
        ReflectionHelpers.callStaticMethod(com.dortatra.wcl.sync.JniXMSAgent.class, "registerMmsHandler",
                ReflectionHelpers.ClassParameter.from(int.class, 3));
    }

    /** Waits until the SDK's worker thread (COMLibApp's looper) has done what was posted to it so far. */
    public static void drainEngineThread() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        new Handler(COMLibApp.getLooper()).post(latch::countDown);
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("engine thread busy");
        }
    }
}

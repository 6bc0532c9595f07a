package com.dortatra.wcl;

import android.os.Handler;
import android.os.Looper;

import com.ixvoza.common_library.COMLibImpl;

import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Helpers of the job tests: what the engine does itself, waiting for its thread, and waiting for the
 * app's start to set it up.
 */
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

    /** The engine asks the user to accept a request, after typing the one-time code that it sent by SMS. */
    public static void requestWithOneTimeCode(String header, String title) {
        COMLibApp.getUserInput().endUserRequest(ReflectionHelpers.callConstructor(UserInputInterface.EndUserRequestCallback.class,
                ReflectionHelpers.ClassParameter.from(long.class, 1L)), header, title, "Accept", "Decline", true, 60);
    }

    /** Waits until the SDK's worker thread (COMLibApp's looper) has done what was posted to it so far. */
    public static void drainEngineThread() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        new Handler(COMLibApp.getLooper()).post(latch::countDown);
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("engine thread busy");
        }
    }

    /** Waits until the app's set-up (engine and account), which finishes on its own thread after the start, is done. */
    public static void awaitAppSetup() throws InterruptedException {
        for (long until = System.currentTimeMillis() + 20000;
                !COMLibImpl.isCOMLibSetupCompleted() && System.currentTimeMillis() < until; Thread.sleep(20)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        if (!COMLibImpl.isCOMLibSetupCompleted()) {
            throw new AssertionError("the app's set-up did not complete");
        }
    }
}

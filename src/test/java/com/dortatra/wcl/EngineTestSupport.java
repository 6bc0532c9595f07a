package com.dortatra.wcl;

import android.app.AlarmManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixvoza.common_library.COMLibImpl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * Helpers of the job tests: waiting for the engine's thread, waiting for the app's start to set it
 * up, and delivering the alarms that the app holds, as the system does.
 */
public final class EngineTestSupport {
    private EngineTestSupport() {
    }

    /** Waits until the SDK's worker thread (COMLibApp's looper) has done what was posted to it so far. */
    public static void drainEngineThread() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        new Handler(COMLibApp.getLooper()).post(latch::countDown);
        if (!latch.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("engine thread busy");
        }
    }

    /**
     * Lets the engine's thread and the main one work until the condition holds, or for at least 30 s
     * (1,500 rounds of 20 ms: the host's clocks stand still in this package), the caller's assertions
     * then tell what is missing.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int round = 0; !condition.getAsBoolean() && round < 1500; round++, Thread.sleep(20)) {
            drainEngineThread();
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The alarm that the app holds at the AlarmManager for the receiver, or null. */
    public static ShadowAlarmManager.ScheduledAlarm scheduledAlarm(Class<?> receiver) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (alarm.operation != null && Shadows.shadowOf(alarm.operation).getSavedIntent().getComponent()
                    .getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    private static ShadowAlarmManager alarms() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /** The system, once the phone's clock reaches it, delivers the alarm that the app holds for the receiver; false if none. */
    public static boolean deliverAlarm(Class<?> receiver) throws InterruptedException {
        ShadowAlarmManager.ScheduledAlarm alarm = scheduledAlarm(receiver);
        if (alarm == null) {
            return false;
        }
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime);
        alarms().fireAlarm(alarm);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        drainEngineThread();
        return true;
    }

    /** Waits until the app's set-up (engine and account), which finishes on its own thread after the start, is done. */
    public static void awaitAppSetup() throws InterruptedException {
        for (int round = 0; !COMLibImpl.isCOMLibSetupCompleted() && round < 1500; round++, Thread.sleep(20)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        if (!COMLibImpl.isCOMLibSetupCompleted()) {
            throw new AssertionError("the app's set-up did not complete");
        }
    }

    /**
     * Points the engine stand-in's configuration at the running loopback servers: writes the
     * settings file servers/engine-settings.properties with each ${name} replaced by the URL given
     * after its name and each ${name:value} by the value (pairs of name, URL; lines of servers not
     * given are left out), into target/,
     * and names it in the stand-in's system property. Call it before the app starts (@BeforeClass).
     */
    public static void pointEngineSettings(String... namesAndUrls) throws IOException {
        StringBuilder settings = new StringBuilder();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                EngineTestSupport.class.getResourceAsStream("/servers/engine-settings.properties"), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                for (int i = 0; i + 1 < namesAndUrls.length; i += 2) {
                    line = line.replace("${" + namesAndUrls[i] + "}", namesAndUrls[i + 1])
                            .replaceAll("\\$\\{" + Pattern.quote(namesAndUrls[i]) + ":([^}]*)}", "$1");
                }
                if (!line.contains("${")) {
                    settings.append(line).append('\n');
                }
            }
        }
        Path file = Files.createTempFile(Files.createDirectories(Paths.get("target")), "engine-settings", ".properties");
        file.toFile().deleteOnExit();
        Files.write(file, settings.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty(com.dortatra.wcl.standin.ShadowConfigAPI.SETTINGS, file.toString());
    }
}

/*
 * Sends tagged messages at four severities to Logger2, but only when the caller passes
 * applicationLevelLog as true; with false, every method returns without building any text. Each
 * overload that takes no throwable passes null to its four-argument twin. withStackTrace builds
 * the one string that Logger2 receives, so Logger2's own enabled flag and minimum level still
 * decide whether anything is printed.
 */
package com.ixvoza.glympseextension.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public class AppLog {

    /**
     * The combined text is passed with no format arguments, so Logger2 prints it as is and percent
     * signs stay literal. The throwable's stack trace is added to the text.
     */
    public static void logError(@NonNull String tag, @NonNull String errorString, @Nullable Throwable exception, boolean applicationLevelLog) {
        // The flag is checked before withStackTrace runs, so a disabled call never pays for
        // formatting a stack trace.
        if (applicationLevelLog) {
            Logger2.error(withStackTrace(tag, errorString, exception));
        }
    }

    public static void logError(@NonNull String tag, @NonNull String errorString, boolean applicationLevelLog) {
        logError(tag, errorString, null, applicationLevelLog);
    }

    public static void logWarning(@NonNull String tag, @NonNull String warningString, @Nullable Throwable exception, boolean applicationLevelLog) {
        if (applicationLevelLog) {
            Logger2.warn(withStackTrace(tag, warningString, exception));
        }
    }

    public static void logWarning(@NonNull String tag, @NonNull String warningString, boolean applicationLevelLog) {
        logWarning(tag, warningString, null, applicationLevelLog);
    }

    public static void logInfo(@NonNull String tag, @NonNull String infoString, @Nullable Throwable exception, boolean applicationLevelLog) {
        if (applicationLevelLog) {
            Logger2.info(withStackTrace(tag, infoString, exception));
        }
    }

    public static void logInfo(@NonNull String tag, @NonNull String infoString, boolean applicationLevelLog) {
        logInfo(tag, infoString, null, applicationLevelLog);
    }

    public static void logDebug(@NonNull String tag, @NonNull String debugString, @Nullable Throwable exception, boolean applicationLevelLog) {
        if (applicationLevelLog) {
            // Logger2.debug may wrap this text in banner arrows when its debugBanner flag is set.
            Logger2.debug(withStackTrace(tag, debugString, exception));
        }
    }

    public static void logDebug(@NonNull String tag, @NonNull String debugString, boolean applicationLevelLog) {
        logDebug(tag, debugString, null, applicationLevelLog);
    }

    private static String withStackTrace(String tag, String message, Throwable exception) {
        // With tag "Chat", message "sent" and a null throwable the result is "Chat: sent"; with a
        // throwable, a newline and the Android-formatted trace follow.
        return tag + ": " + message + (exception != null ? "\n" + Log.getStackTraceString(exception) : "");
    }

}

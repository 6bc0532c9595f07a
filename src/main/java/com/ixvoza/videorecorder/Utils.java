package com.ixvoza.videorecorder;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Helpers of the video recorder: its log, time labels, debug toasts and the recording files.
 */
public abstract class Utils {

    /**
     * The recorder's log. Debug and info lines are written only with Settings.DEBUG; warnings and
     * errors always.
     */
    public static final class AdvLog {

        public static void d(String tag, String msg) {
            if (Settings.DEBUG) {
                Log.d(tag, msg);
            }
        }

        public static void d(String tag, String msg, Throwable t) {
            if (Settings.DEBUG) {
                Log.d(tag, msg, t);
            }
        }

        public static void i(String tag, String msg) {
            if (Settings.DEBUG) {
                Log.i(tag, msg);
            }
        }

        public static void w(String tag, String msg, Throwable t) {
            Log.w(tag, msg, t);
        }

        public static void e(String tag, String msg) {
            Log.e(tag, msg);
        }

        public static void e(String tag, String msg, Throwable t) {
            Log.e(tag, msg, t);
        }
    }

    /**
     * Where the recordings are written.
     */
    public static final class SDCard {

        /** The folder of the recordings, under the public movies folder. */
        public static File getFolder() {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "VideoRecorder");
        }

        /**
         * Returns the path of a new recording file (.mp4 for MPEG-4, .3gp otherwise), creating the
         * folder; null when the folder cannot be made.
         */
        public static String createFile(int outputFormat) {
            File folder = getFolder();
            if (!folder.isDirectory() && !folder.mkdirs()) {
                AdvLog.e(Utils.class.getName(), "Cannot create " + folder);
                return null;
            }
            String extension = outputFormat == MediaRecorder.OutputFormat.MPEG_4 ? ".mp4" : ".3gp";
            return new File(folder, "VID_" + System.currentTimeMillis() + extension).getAbsolutePath();
        }
    }

    /** Milliseconds as m:ss, e.g. 65000 gives "1:05". */
    public static String formatTime(long millis) {
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(minutes);
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /** The recorder's version: that of the app it is built into ("unknown" if it can't be read). */
    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "unknown";
        }
    }

    /** Shows the message only in debug builds of the recorder (Settings.DEBUG). */
    public static void showDebugToast(Context context, String message) {
        AdvLog.d(Utils.class.getName(), message);
        if (Settings.DEBUG && context != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}

/*
 * Forwards plugin message events (received, updated, deleted) to native callbacks. Each public
 * handler first rejects a null id (and, for received messages, a null sender), then drops the
 * event if the shared static enabled flag is off, logging the reason in both cases. The flag
 * starts false and is only changed by the private start and stop methods, so events are dropped
 * until start has run. Only a few of the many event parameters reach the native side.
 */
package com.dortatra.wcl.sdk.plugin;

import android.os.Bundle;

import com.dortatra.wcl.MediaType;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

/**
 * Purpose: forward plugin event to the front
 */

public class PluginAgent {
    private static final String TAG = "COMLib.PluginAgent";

    /**
     * Shared gate read by all three public handlers; while false, each valid event is logged as an
     * error and discarded.
     */
    private static boolean sEnabled = false;

    private static void start() {
        sEnabled = true;
    }

    private static void stop() {
        sEnabled = false;
    }

    /**
     * Only id, messageSender, mimetype (wrapped in a MediaType) and userNotified are passed on,
     * and the file store path argument is always null; the remaining parameters are accepted but
     * not forwarded.
     */
    public static void onMessageReceived(String id, String messageSender, String messageReceiver, String sender,
                                         String title, String preview, int iconId, String uri, String mimetype,
                                         String pluginFetchUrl, boolean userNotified, Bundle extraInfos) {
        // Validation runs before the enabled check, so an invalid message logs its bad id or
        // sender even while the agent is disabled.
        if (id == null || messageSender == null) {
            ReportManagerAPI.error(TAG, "onMessageReceived: invalid message | id=" + id + ", messageSender=" + messageSender);
            return;
        }

        if (!sEnabled) {
            ReportManagerAPI.error(TAG, "onMessageReceived: not enabled");
            return;
        }

        cbOnMessageReceived(id, messageSender, new MediaType(mimetype), null, userNotified);
    }

    /**
     * Only the id is forwarded; validation and the enabled check mirror onMessageReceived, except
     * that a null sender is allowed here.
     */
    public static void onMessageUpdated(String id, String messageSender, String messageReceiver, String sender,
                                        String title, String preview, int iconId, String uri, String mimetype,
                                        String pluginFetchUrl, Bundle extraInfos) {
        if (id == null) {
            ReportManagerAPI.error(TAG, "onMessageUpdated: invalid message | id=" + id);
            return;
        }

        if (!sEnabled) {
            ReportManagerAPI.error(TAG, "onMessageReceived: not enabled");
            return;
        }

        cbOnMessageUpdated(id);
    }

    /**
     * As with updates, a non-null id is all that is needed to forward the deletion.
     */
    public static void onMessageDeleted(String id, String messageSender, String messageReceiver, String sender,
                                        String title, String preview, int iconId, String uri, String mimetype,
                                        String pluginFetchUrl, Bundle extraInfos) {
        if (id == null) {
            ReportManagerAPI.error(TAG, "onMessageDeleted: invalid message | id=" + id);
            return;
        }

        if (!sEnabled) {
            ReportManagerAPI.error(TAG, "onMessageReceived: not enabled");
            return;
        }

        cbOnMessageDeleted(id);
    }

    /**
     * Native methods, implemented outside Java and bound through JNI, that receive the filtered
     * events.
     */
    private static native void cbOnMessageReceived(String id, String messageSender, MediaType type, FileStorePath fsPath, boolean notify);

    private static native void cbOnMessageUpdated(String id);

    private static native void cbOnMessageDeleted(String id);
}

package com.garvivan.extension.library.utils;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Communication helper methods.
 */
public abstract class CommunicationHelper {
    // Additional IntentExtra related to Foreground Services
    private static final String START_AS_FOREGROUND = "ch-extra-start-as-foreground-ch";

    /**
     * Sends an intent to a service, falling back to a foreground service start when background limits apply.
     *
     * @param context    the context from which the intent is sent
     * @param broadcast  the intent to be sent
     * @param background background flag, not used when sending
     */
    public static ComponentName sendIntent(Context context, Intent broadcast, final boolean background) {
        return sendIntent(context, broadcast, background, true);
    }

    /**
     * startService throws IllegalStateException when background starts are not allowed. Before API
     * 26 this is rethrown. From API 26 the intent is marked with START_AS_FOREGROUND and started
     * as a foreground service, so the receiving service must check shouldStartAsForeground and
     * call startForeground.
     */
    private static ComponentName sendIntent(Context context, Intent broadcast, final boolean background, final boolean retry) {
        ComponentName result = null;
        try {
            result = context.startService(broadcast);
        } catch (IllegalStateException ex) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Log.w(CommunicationHelper.class.getSimpleName(), "Background limits active while calling " + broadcast.getAction() + " on "
                        + broadcast.getComponent());
                throw ex;
            } else {
                Log.w(CommunicationHelper.class.getSimpleName(), "Retrying without background limits, calling " + broadcast.getAction() + " on "
                        + broadcast.getComponent());
                broadcast.putExtra(START_AS_FOREGROUND, true);
                result = startServiceAsForeground(context, broadcast);
                // When the foreground start returns null and the app targets pre-O, the marker is
                // removed and a plain start is attempted again.
                if (retry && result == null && context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O) {
                    //Targeting pre-O, starting as plain service
                    broadcast.removeExtra(START_AS_FOREGROUND);
                    result = sendIntent(context, broadcast, background, false);
                }
            }
        } catch (Error err) {
            Log.w(CommunicationHelper.class.getSimpleName(), "Error: Background limits active while calling " + broadcast.getAction() + " on "
                    + broadcast.getComponent() + ": ", err);
        }
        return result;
    }

    @TargetApi(26)
    private static ComponentName startServiceAsForeground(Context context, Intent broadcast) {
        return context.startForegroundService(broadcast);
    }

    /**
     * Sends an intent to the given service class, falling back to a foreground service start when background limits apply.
     *
     * @param context     the context from which the intent is sent
     * @param broadcast   the intent to be sent
     * @param destination the destination to sent to
     * @param background  background flag, not used when sending
     */
    public static ComponentName sendIntent(Context context, Intent broadcast, Class<?> destination, final boolean background) {
        // Overwrites any component already set on the caller's intent, since the intent itself is
        // modified.
        broadcast.setClass(context, destination);
        return sendIntent(context, broadcast, background);
    }

    /**
     * True only for intents sent through the foreground fallback. A null intent gives false.
     */
    public static boolean shouldStartAsForeground(Intent intent) {
        return intent != null ? intent.getBooleanExtra(START_AS_FOREGROUND, false) : false;
    }
}

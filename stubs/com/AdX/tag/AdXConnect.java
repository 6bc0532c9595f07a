/*
 * Stand-in for the Ad-X install tracking SDK (com.AdX.tag), which no registry here serves: a plain
 * stand-in for an ad tracking service. It sends nothing; it only keeps the last start it was asked
 * for. Called members only.
 */
package com.AdX.tag;

import android.content.Context;

public class AdXConnect {

    private static AdXConnect instance;

    private final boolean update;

    private AdXConnect(boolean update) {
        this.update = update;
    }

    /**
     * Starts the tracking (first install or update).
     *
     * @param update true after the first run
     * @param logLevel SDK log level
     */
    public static synchronized AdXConnect getAdXConnectInstance(Context context, boolean update, int logLevel) {
        instance = new AdXConnect(update);
        return instance;
    }
}

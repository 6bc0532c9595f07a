/*
 * Sets fixed Briroto defaults before start through applyDefaults, and stored user preferences
 * later through applyPreferences: the metric flag in "settings_pref" turns location profiles on,
 * then the tracking mode and a 25-second history cancellation timer are set.
 */
package com.ixvoza.glympseextension.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.briroto.android.api.GBriroto;

import java.util.concurrent.TimeUnit;

class BrirotoConfigurator {
    public static final int CANCELLATION_TIMEOUT_MS = (int) TimeUnit.SECONDS.toMillis(25);

    void applyPreferences(Context context, GBriroto briroto) {
        SharedPreferences prefs = context.getSharedPreferences("settings_pref", Context.MODE_PRIVATE);
        boolean metric = prefs.getBoolean("use_metric_units", false);

        // A false flag leaves the location profiles as they already are.
        if (metric) new LocationProfileConfigurator().configure(briroto,true);

        briroto.getUserManager().setUserTrackingMode(2);
        briroto.getHistoryManager().enableCancellationTimer(true);
        briroto.getHistoryManager().setCancellationTimeout(CANCELLATION_TIMEOUT_MS);
    }

    void applyDefaults(GBriroto briroto) {
        briroto.setEtaMode(2);
        briroto.setRestoreHistory(false);
        briroto.getConfig().setDebug(false);
    }
}

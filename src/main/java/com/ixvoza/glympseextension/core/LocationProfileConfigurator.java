/*
 * Turns Briroto location profiles on or off and, when on, replaces profiles 0 to 3 with fixed
 * settings that step from coarse and rare to fine and frequent.
 */
package com.ixvoza.glympseextension.core;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GLocationManager;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLocationProfileBuilder;

import java.util.concurrent.TimeUnit;

class LocationProfileConfigurator {

    /**
     * The frequencies are in seconds: 86400, 3600, 60 and 1.
     */
    private static final int DAY_SECONDS = (int) TimeUnit.DAYS.toSeconds(1);
    private static final int HOUR_SECONDS = (int) TimeUnit.HOURS.toSeconds(1);
    private static final int MINUTE_SECONDS = (int) TimeUnit.MINUTES.toSeconds(1);
    private static final int SECOND_SECONDS = (int) TimeUnit.SECONDS.toSeconds(1);

    // Each profile: {source, distance, frequency}
    private static final int[] SLOW_PROFILE = {4, 10000, DAY_SECONDS};
    private static final int[] MEDIUM_PROFILE = {4, 1000, HOUR_SECONDS};
    private static final int[] FAST_PROFILE = {1, 10, MINUTE_SECONDS};
    private static final int[] FINE_PROFILE = {3, 1, SECOND_SECONDS};

    /**
     * Set by configure, so applyProfile must only run after configure has been called.
     */
    private GLocationManager locationManager;

    private void applyProfile(int profileId, int[] items) {
        // Each profile is built fresh for its id and pushed to the location manager; for example,
        // id 1 gets source 4, distance 1000 and frequency 3600.
        GLocationProfileBuilder builder = CoreFactory.createLocationProfileBuilder(profileId);

        builder.setSource(items[0]);
        builder.setDistance(items[1]);
        builder.setFrequency(items[2]);

        locationManager.updateProfile(builder.getLocationProfile());
    }

    void configure(GBriroto briroto, boolean enable) {
        locationManager = briroto.getLocationManager();
        // With enable false, profiles are only switched off and none is rebuilt.
        locationManager.enableProfiles(enable);

        if (enable) {
            applyProfile(0, SLOW_PROFILE);
            applyProfile(1, MEDIUM_PROFILE);
            applyProfile(2, FAST_PROFILE);
            applyProfile(3, FINE_PROFILE);
        }
    }
}

package com.calmetra.wmc.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Settings stored under a key can be removed again, and the roaming access choice reads back as
 * the engine's code (2 = always ask until the user picks).
 */
@RunWith(RobolectricTestRunner.class)
public class PreferencesHelperTest {

    @Test
    public void removeDeletesTheStoredValue() {
        Context context = RuntimeEnvironment.getApplication();
        PreferencesHelper.putString(context, "selected_sim", "sim1");
        PreferencesHelper.remove(context, "selected_sim");

        assertFalse(PreferencesHelper.contains(context, "selected_sim"));
    }

    @Test
    public void roamingAccessIsAskedUntilChosen() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(2, PreferencesHelper.getRoamingAccessType());

        PreferencesHelper.setRcseWhileRoaming(context, 0);
        assertEquals(0, PreferencesHelper.getRoamingAccessType());
    }
}

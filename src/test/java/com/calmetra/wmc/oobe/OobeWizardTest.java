package com.calmetra.wmc.oobe;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.calmetra.wmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/**
 * First run: the onboarding wizard opens on its first step, asking to become the SMS app.
 */
@RunWith(RobolectricTestRunner.class)
public class OobeWizardTest {

    private static Fragment shownStep(Intent intent) {
        OobeWizardActivity activity = Robolectric.buildActivity(OobeWizardActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment);
    }

    @Test
    public void firstRunStartsWithTheSmsStep() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OobeWizardActivity.class);
        assertTrue(shownStep(intent) instanceof OobeSmsDefaultFragment);
    }
}

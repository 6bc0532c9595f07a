package com.calmetra.wmc;

import android.content.Intent;

import com.dortatra.wcl.EngineTestSupport;
import com.ixvoza.common_library.COMLibImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher screen asked only to show the upgrade screen: once the engine's set-up is done it
 * closes and opens nothing (the normal start is StartTest's).
 */
@RunWith(RobolectricTestRunner.class)
public class TabNavActivityTest {

    @Test
    public void upgradeScreenRequestOpensNothingAfterSetup() throws Exception {
        EngineTestSupport.await(COMLibImpl::isCOMLibSetupCompleted);
        assertTrue(COMLibImpl.isCOMLibSetupCompleted());

        Intent intent = new Intent().putExtra("com.ixvoza.messaging.intent.extra.UPGRADE_SCREEN", true);
        TabNavActivity activity = Robolectric.buildActivity(TabNavActivity.class, intent).setup().get();

        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

package com.calmetra.wmc;

import android.app.Application;
import android.content.Intent;

import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

/**
 * The install referrer that the store broadcasts after install is kept and read back as given; an
 * empty one changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {

    private static void storeBroadcasts(String referrer) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", referrer));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void installReferrerIsReadBackAsGiven() throws Exception {
        EngineTestSupport.awaitAppSetup();
        storeBroadcasts("utm_source%3Dnewsletter");
        assertEquals("utm_source=newsletter", PreferencesHelper.getInstallReferrer());

        storeBroadcasts("");
        assertEquals("utm_source=newsletter", PreferencesHelper.getInstallReferrer());
    }
}

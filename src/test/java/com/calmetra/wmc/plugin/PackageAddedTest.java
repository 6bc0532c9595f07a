package com.calmetra.wmc.plugin;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.dortatra.wcl.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A package installed while the app runs: the system's PACKAGE_ADDED broadcast reaches the
 * extensions' consumer service, which looks the package up for extensions; the app's own package
 * is not looked up.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageAddedTest {

    private static Intent consumerStartedFor(String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + packageName)));
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void installedPackageReachesTheExtensionsConsumer() throws Exception {
        EngineTestSupport.awaitAppSetup();

        Intent started = consumerStartedFor("com.example.extension");
        assertNotNull("nothing started for the new package", started);
        assertEquals(PluginService.class.getName(), started.getComponent().getClassName());
        assertEquals("package:com.example.extension", started.getDataString());

        assertNull(consumerStartedFor(RuntimeEnvironment.getApplication().getPackageName()));
    }
}

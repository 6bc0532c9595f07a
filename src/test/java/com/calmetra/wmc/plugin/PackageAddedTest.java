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
 * A package installed while the app runs: the system's PACKAGE_ADDED broadcast and the extension's
 * own "set up" broadcast reach the extensions' consumer service, which looks the package up for
 * extensions; the app's own package is not looked up.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageAddedTest {

    private static Intent consumerStartedFor(String action, String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        ShadowLooper.idleMainLooper();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void installedPackageReachesTheExtensionsConsumer() throws Exception {
        EngineTestSupport.awaitAppSetup();

        // the system tells of the install, then the extension tells it has set itself up
        for (String action : new String[]{Intent.ACTION_PACKAGE_ADDED, "com.garvivan.extensions.init.finished"}) {
            Intent started = consumerStartedFor(action, "com.example.extension");
            assertNotNull("nothing started on " + action, started);
            assertEquals(PluginService.class.getName(), started.getComponent().getClassName());
            assertEquals(action, started.getAction());
            assertEquals("package:com.example.extension", started.getDataString());
        }

        assertNull(consumerStartedFor(Intent.ACTION_PACKAGE_ADDED, RuntimeEnvironment.getApplication().getPackageName()));
    }
}

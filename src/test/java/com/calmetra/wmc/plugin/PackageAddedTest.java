package com.calmetra.wmc.plugin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.dortatra.wcl.EngineTestSupport;
import com.garvivan.extension.library.parser.ExtensionInformations;
import com.garvivan.extension.manager.ExtensionsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.XmlResourceParserImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A package installed while the app runs: the system's PACKAGE_ADDED broadcast reaches the
 * extensions' consumer service, which looks the package up; an extension package (a service that
 * answers the extensions' action and names its description in meta-data, signed like the app)
 * becomes one of the app's plug-ins without a restart. The extension's own "set up" broadcast
 * reaches the consumer too; the app's own package is not looked up. Addresses handed to such an
 * extension are anonymized, and the mapping is kept in the extensions' provider.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageAddedTest {

    private static final String POLL = "com.example.poll";
    private static final String POLL_TYPE = "application/vnd.example.poll";
    private static final int DESCRIPTION = 0x7f170001;

    private static Intent consumerStartedFor(String action, String packageName) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName)));
        ShadowLooper.idleMainLooper();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (PluginService.class.getName().equals(next.getComponent().getClassName()) && action.equals(next.getAction())) {
                return next;
            }
        }
        return null;
    }

    /** Installs the poll extension: its package, its provider service and that service's description. */
    private static void installPollExtension() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String xml = "<extensions><extension mimetype=\"" + POLL_TYPE + "\" label=\"Polls\">"
                + "<action type=\"CREATE_OBJECT\" name=\".CreatePoll\" label=\"New poll\"/>"
                + "<context name=\"chat\" subContext=\"single,group\"/></extension></extensions>";
        ShadowPackageManager.resources.put(POLL, new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public XmlResourceParser getXml(int id) {
                // a fresh parser each time, as a package's resources give
                try {
                    return id == DESCRIPTION ? new XmlResourceParserImpl(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))), Paths.get("extension.xml"), POLL, POLL, null)
                            : super.getXml(id);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });

        PackageInfo poll = new PackageInfo();
        poll.packageName = POLL;
        poll.versionName = "1.2";
        poll.signatures = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
        poll.applicationInfo = new ApplicationInfo();
        poll.applicationInfo.packageName = POLL;
        ServiceInfo provider = new ServiceInfo();
        provider.packageName = POLL;
        provider.name = POLL + ".PollExtensionService";
        provider.applicationInfo = poll.applicationInfo;
        provider.metaData = new Bundle();
        provider.metaData.putInt(ExtensionInformations.META_DATA_EXTENSION, DESCRIPTION);
        shadowOf(app.getPackageManager()).installPackage(poll);
        shadowOf(app.getPackageManager()).addOrUpdateService(provider);
        shadowOf(app.getPackageManager()).addIntentFilterForService(new ComponentName(POLL, provider.name),
                new IntentFilter(ExtensionInformations.ACTION_EXTENSION));
    }

    @Test
    public void installedExtensionBecomesAPlugin() throws Exception {
        EngineTestSupport.awaitAppSetup();
        assertNull(PluginApi.getExtensionInfo(POLL_TYPE));

        // the system installs the extension and tells of it; it then runs the consumer service
        installPollExtension();
        Intent started = consumerStartedFor(Intent.ACTION_PACKAGE_ADDED, POLL);
        assertNotNull("nothing started on the install", started);
        assertEquals("package:" + POLL, started.getDataString());
        Robolectric.buildService(PluginService.class, started).create().startCommand(0, 1);
        EngineTestSupport.await(() -> PluginApi.getExtensionInfo(POLL_TYPE) != null);
        PluginExtensionInfo known = PluginApi.getExtensionInfo(POLL_TYPE);
        assertNotNull("the installed extension is not known", known);
        assertEquals(POLL, known.packageName);
        assertEquals("New poll", known.getActionWithType("CREATE_OBJECT").label);

        // the extension tells it has set itself up
        started = consumerStartedFor("com.garvivan.extensions.init.finished", POLL);
        assertNotNull("nothing started on the extension's set-up", started);

        assertNull(consumerStartedFor(Intent.ACTION_PACKAGE_ADDED, RuntimeEnvironment.getApplication().getPackageName()));
    }

    @Test
    public void extensionThatSetItselfUpIsKeptAsSetUp() throws Exception {
        EngineTestSupport.awaitAppSetup();
        installPollExtension();
        Robolectric.buildService(PluginService.class, consumerStartedFor(Intent.ACTION_PACKAGE_ADDED, POLL)).create().startCommand(0, 1);
        EngineTestSupport.await(() -> PluginApi.getExtensionInfo(POLL_TYPE) != null);
        ExtensionsManager manager = ExtensionsManager.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(manager.getExtensionInfo(POLL_TYPE).needInitialization);

        // the extension tells it has set itself up: it is not asked to set up again
        Robolectric.buildService(PluginService.class, consumerStartedFor("com.garvivan.extensions.init.finished", POLL)).create().startCommand(0, 1);
        EngineTestSupport.await(() -> !manager.getExtensionInfo(POLL_TYPE).needInitialization);
        assertFalse(manager.getExtensionInfo(POLL_TYPE).needInitialization);
    }

    @Test
    public void addressesSentToTheInstalledExtensionAreAnonymizedAndTheMappingIsKept() throws Exception {
        EngineTestSupport.awaitAppSetup();
        installPollExtension();
        Robolectric.buildService(PluginService.class, consumerStartedFor(Intent.ACTION_PACKAGE_ADDED, POLL)).create().startCommand(0, 1);
        EngineTestSupport.await(() -> PluginApi.getExtensionInfo(POLL_TYPE) != null);
        Application app = RuntimeEnvironment.getApplication();

        // a poll is created for a chat: the request goes through the consumer service to the extension
        shadowOf(app).clearStartedServices();
        assertTrue(ExtensionsManager.getInstance(app).createObject(app, POLL_TYPE, "tel:+15550100", "tel:+15550199",
                POLL_TYPE, new ByteArrayOutputStream(), "poll-1", null));
        Robolectric.buildService(PluginService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Intent[] forwarded = new Intent[1];
        EngineTestSupport.await(() -> {
            for (Intent next; forwarded[0] == null && (next = shadowOf(app).getNextStartedService()) != null; ) {
                forwarded[0] = "CREATE_OBJECT".equals(next.getAction()) ? next : null;
            }
            return forwarded[0] != null;
        });
        assertNotNull("nothing handed on to the extension", forwarded[0]);
        String anonymized = forwarded[0].getStringExtra("action_extra_receiver");
        assertTrue(anonymized, anonymized.startsWith("anonym-tel"));

        // the mapping is kept in the extensions' provider, which answers a query for it
        Cursor rows = app.getContentResolver().query(Uri.parse("content://" + app.getPackageName() + ".extensions.Authority/anonymizer"),
                null, "anon_ext_package_name=? AND anon_user=?", new String[]{POLL, "tel:+15550199"}, null);
        assertNotNull("no rows for the anonymizer", rows);
        assertTrue(rows.moveToFirst());
        assertEquals(anonymized, rows.getString(rows.getColumnIndex("anon_result")));
        rows.close();
    }
}

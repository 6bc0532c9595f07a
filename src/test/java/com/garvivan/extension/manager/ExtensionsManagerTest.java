package com.garvivan.extension.manager;

import android.app.Application;
import android.content.Intent;

import com.garvivan.extension.library.broadcast.BroadcastUtils;
import com.garvivan.extension.library.broadcast.MessageBroadcast;
import com.garvivan.extension.library.broadcast.ObjectBroadcast;
import com.garvivan.extension.library.broadcast.RefreshViewsBroadcast;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.calmetra.wmc.plugin.PluginService;
import com.dortatra.wcl.EngineTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The extensions manager finds the extensions described in the manifest and builds the requests
 * and broadcasts exchanged with them.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsManagerTest {

    private static final String LOCATION = "gsma-extension-v1/location-sharing";

    @Test
    public void findsTheDeclaredExtensionAndBuildsItsActionIntents() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ExtensionsManager manager = ExtensionsManager.getInstance(app);

        ExtensionInfo info = manager.getMyInternalExtensionInfo(LOCATION);
        assertNotNull("extension described by the provider service's meta-data", info);
        assertEquals("com.ixvoza.glympseextension.extension.BrirotoExtensionProviderService", info.name);
        assertEquals("Live location", info.label);
        assertEquals("Share live location", info.getActionWithType("CREATE_OBJECT").label);
        assertEquals("single", info.contexts[0].subContext[0]);
        // the app's own extension is trusted with clear addresses
        assertTrue(info.isClearAddresses());

        // the app is the extensions' consumer: an action goes through its consumer service
        Intent create = info.getIntentForAction(app, "CREATE_OBJECT", "chat 1");
        assertEquals(PluginService.class.getName(), create.getComponent().getClassName());
        assertEquals("package:" + app.getPackageName(), create.getType());
        assertTrue(create.getDataString().startsWith("gsma-extension:" + LOCATION + "/CREATE_OBJECT/chat%201/"));
        assertNull(info.getIntentForAction(app, "DIAL", null));

        // which unwraps it and hands it on to the extension's own service
        shadowOf(app).clearStartedServices();
        Robolectric.buildService(PluginService.class, create).create().startCommand(0, 1);
        Intent[] forwarded = new Intent[1];
        EngineTestSupport.await(() -> {
            for (Intent next; forwarded[0] == null && (next = shadowOf(app).getNextStartedService()) != null; ) {
                forwarded[0] = "CREATE_OBJECT".equals(next.getAction()) ? next : null;
            }
            return forwarded[0] != null;
        });
        assertNotNull("nothing handed on", forwarded[0]);
        assertEquals(info.name, forwarded[0].getComponent().getClassName());
        assertEquals(create.getData(), forwarded[0].getData());
    }

    @Test
    public void extensionBroadcastsAreReadBackByTheConsumer() {
        Application app = RuntimeEnvironment.getApplication();
        MessageBroadcast sent = new MessageBroadcast("obj-1", "com.example.ext", LOCATION, "tel:+15550100", null,
                "Sharing", null, null, 7, null, Boolean.TRUE, null, 42L, null);
        Intent intent = sent.createBroadcastIntent(app, ObjectBroadcast.Actions.MODIFIED);
        assertEquals("com.garvivan.extensions.message.modified", intent.getAction());

        ObjectBroadcast read = BroadcastUtils.createFromBroadcastIntent(intent);
        assertTrue(read instanceof MessageBroadcast);
        assertArrayEquals(new String[]{"obj-1"}, read.ids);
        assertEquals(LOCATION, read.mimetype);
        assertEquals("com.example.ext", read.senderPackagename);
        assertEquals(Integer.valueOf(7), read.iconId);
        assertEquals("tel:+15550100", ((MessageBroadcast) read).msgSender);
        assertEquals(Boolean.TRUE, ((MessageBroadcast) read).userNotified);

        Intent refresh = new RefreshViewsBroadcast(null).createBroadcastIntent();
        assertNull(BroadcastUtils.createFromBroadcastIntent(refresh));
        assertNotNull(BroadcastUtils.createRefreshViewsBroadcastFromIntent(refresh));
        assertNull(BroadcastUtils.createRefreshViewsBroadcastFromIntent(refresh).mimetype);
    }
}

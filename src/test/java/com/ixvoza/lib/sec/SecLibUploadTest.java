package com.ixvoza.lib.sec;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixvoza.lib.sec.cache.LifecycleCache;
import com.ixvoza.lib.sec.interfaces.Response;
import com.ixvoza.lib.sec.service.LoggerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import servers.LogUploadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Events logged through SecLib (set up by the app's start) are stored, and the logger service
 * started by the periodic flush uploads them to the backend named by the home document (the
 * loopback log server).
 */
@RunWith(RobolectricTestRunner.class)
public class SecLibUploadTest {

    private LogUploadServer server;

    @Before
    public void setUp() throws Exception {
        server = new LogUploadServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loggedEventIsUploadedByThePeriodicFlush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // COMLibImpl.loadSecLib set the library up at the start; its remote configuration says
        // where events go
        Map<String, List<String>> headers = new HashMap<>();
        headers.put("Cache-Control", Arrays.asList("max-age", "3600"));
        new LifecycleCache(app).setHomedoc(new Response(headers, server.homedoc(), 200));

        SecLib.logEvent(Event.clientEvent("chat-opened", "conversation", "test"));
        shadowOf(app).clearStartedServices();
        // SecLibHelper flushes every half hour
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));

        Intent started = null;
        for (Intent next; started == null && (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (LoggerService.class.getName().equals(next.getComponent().getClassName())) {
                started = next;
            }
        }
        assertNotNull("the flush started no logger service", started);
        Robolectric.buildService(LoggerService.class, started).create().get().onHandleIntent(started);

        List<LogUploadServer.Upload> uploads = server.awaitUploads(1, 10000);
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).path.startsWith("/events"));
        assertTrue(uploads.get(0).body, uploads.get(0).body.contains("chat-opened"));
    }
}

package com.ixvoza.lib.sec;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.ixvoza.lib.sec.service.LoggerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import servers.LogUploadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Events logged through SecLib (set up by the app's start) are stored, and the logger service
 * started by the periodic flush asks the library's environment for the home document (routed to
 * the loopback log server) and uploads them where it names.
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

    /** The logger service that was started since the started services were cleared, or null. */
    static Intent startedLoggerService(Application app) {
        Intent started = null;
        for (Intent next; started == null && (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (LoggerService.class.getName().equals(next.getComponent().getClassName())) {
                started = next;
            }
        }
        return started;
    }

    @Test
    public void loggedEventIsUploadedByThePeriodicFlush() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SecLib.logEvent(Event.clientEvent("chat-opened", "conversation", "test"));
        shadowOf(app).clearStartedServices();
        // SecLibHelper flushes every half hour
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));

        Intent started = startedLoggerService(app);
        assertNotNull("the flush started no logger service", started);
        Robolectric.buildService(LoggerService.class, started).create().startCommand(0, 1);

        List<LogUploadServer.Upload> uploads = server.awaitUploads(1, 30000);
        assertEquals(1, uploads.size());
        assertTrue(uploads.get(0).path.startsWith("/events"));
        assertTrue(uploads.get(0).body, uploads.get(0).body.contains("chat-opened"));
    }
}

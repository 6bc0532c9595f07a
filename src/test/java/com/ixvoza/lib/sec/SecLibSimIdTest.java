package com.ixvoza.lib.sec;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.dortatra.wcl.EngineTestSupport;
import com.ixvoza.lib.sec.service.LoggerService;
import com.ixvoza.messaging.PhoneDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import servers.LogUploadServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The SIM id that each upload carries follows the phone permission at that upload. (Apart from
 * SecLibUploadTest: the library keeps its manager, with the first Application, for the process,
 * and each test class runs in its own.)
 */
@RunWith(RobolectricTestRunner.class)
public class SecLibSimIdTest {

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
    public void simIdFollowsThePhonePermissionOnEachUpload() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        String before = simIdOfNextUpload(app, "chat-opened", 1);
        assertFalse(before, before.contains(PhoneDevice.IMSI));

        // the user grants the phone permission: the next upload names the SIM
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String after = simIdOfNextUpload(app, "chat-closed", 2);
        assertTrue(after, after.contains("imsi:" + PhoneDevice.IMSI));
    }

    /** Logs an event, delivers the alarm it set for the logger service and returns the upload's SIM id. */
    private String simIdOfNextUpload(Application app, String action, int count) throws Exception {
        SecLib.logEvent(Event.clientEvent(action, "conversation", "test"));
        shadowOf(app).clearStartedServices();
        assertTrue("no logger service alarm", EngineTestSupport.deliverAlarm(LoggerService.class));
        Intent started = SecLibUploadTest.startedLoggerService(app);
        assertNotNull("the alarm started no logger service", started);
        LoggerService service = Robolectric.buildService(LoggerService.class, started).create().startCommand(0, 1).get();
        List<LogUploadServer.Upload> uploads = server.awaitUploads(count, 30000);
        EngineTestSupport.await(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(count, uploads.size());
        return String.valueOf(uploads.get(count - 1).headers.get("x-vf-trace-sim-id"));
    }
}

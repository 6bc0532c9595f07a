package com.calmetra.wmc.tasks;


import com.calmetra.wmc.update.UpdateRequest;
import com.calmetra.wmc.update.UpdateResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.media.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The app-update check as UpdateManager runs it (UpdateHttpClient posting the request and
 * XmlUpdateParser reading the answer), against the loopback update server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private MediaServer server;
    private UpdateHttpClient client;

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start();
        client = new UpdateHttpClient();
        client.setUrl(server.baseUrl() + "/update");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private UpdateResponse check(String version) {
        UpdateRequest request = new UpdateRequest();
        request.setAppIdentifier("com.ixvoza.messaging");
        request.setAppVersion(version);
        request.setMcc("214");
        request.setMnc("01");
        request.setImei("000000000000000");
        return client.getUpdateInfo(request);
    }

    @Test
    public void olderVersionsGetTheUpdateMandatoryBelowTheSupportedOneAndTheLatestNone() {
        UpdateResponse response = check("9.8.4");
        assertTrue(response.isSuccess());
        assertTrue(response.isUpdateFound());
        assertEquals("9.9.0", response.getVersion());
        assertFalse(response.isMandatory());
        assertTrue(response.getUrl().endsWith("messaging-9.9.0.apk"));
        assertTrue(check("1.9.9").isMandatory());
        assertFalse(check("9.9.0").isUpdateFound());
    }

    @Test
    public void unreachableServerIsNotASuccess() {
        server.close();
        assertFalse(check("8.4.1").isSuccess());
    }
}

package com.calmetra.wmc.tellafriend;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import servers.media.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tell a friend: before inviting a contact, the app asks the operator's API whether the number is
 * one of its customers (token first, then the API's links, then the customer check), against the
 * loopback API.
 * Runs in the app as it starts (its Application from the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class TellAFriendCheckTest {

    private MediaServer server;
    private TellAFriendConfig config;

    @Before
    public void setUp() throws Exception {
        server = MediaServer.start();
        config = new TellAFriendConfig();
        config.setApiAuthEndpoint(server.baseUrl() + "/taf/token");
        config.setApiEndpoint(server.baseUrl() + "/taf/api");
    }

    @After
    public void tearDown() {
        server.close();
    }

    private String check(TellAFriendRequester requester, String number) throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        requester.checkIsVodafone(config, number, "test", new TellAFriendCallbacks.NetworkRequestCallback() {
            @Override
            public void onNetworkTellAFriendRequestResultCallback(String n, boolean customer) {
                result.set(n + " " + customer);
            }

            @Override
            public void onNetworkTellAFriendRequestFailureCallback(String n, int code) {
                result.set(n + " failed " + code);
            }
        });
        for (int i = 0; i < 500 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void customersAndOthersAreToldApart() throws Exception {
        TellAFriendRequester requester = new TellAFriendRequester();
        assertEquals("+34600111222 true", check(requester, "+34600111222"));
        // The token is kept: the second check asks for no new one.
        assertEquals("+34699111222 false", check(requester, "+34699111222"));
        assertEquals(1, count("POST /taf/token"));
    }

    @Test
    public void unreachableApiIsAFailure() throws Exception {
        config.setApiAuthEndpoint(server.baseUrl() + "/none");
        assertEquals("+34600111222 failed 404", check(new TellAFriendRequester(), "+34600111222"));
    }

    private int count(String request) {
        int n = 0;
        for (String r : server.requests()) {
            if (r.equals(request)) {
                n++;
            }
        }
        return n;
    }
}

package com.calmetra.wmc.tellafriend;

import android.os.Looper;
import android.view.View;

import com.dortatra.wcl.COMLibApp;
import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.phone.activity.CallComposerActivity;
import com.ixvoza.callplus.phone.activity.CallComposerTest;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import servers.media.MediaServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tell a friend: before inviting a contact, the app asks the operator's API whether the number is
 * one of its customers (token first, then the API's links, then the customer check), against the
 * loopback API.
 * Runs in the app as it starts (its Application from the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class TellAFriendCheckTest {

    private static MediaServer server;
    private TellAFriendConfig config;

    /** The operator's API runs before the app starts, and the engine's configuration names it. */
    @BeforeClass
    public static void startServer() throws Exception {
        server = MediaServer.start();
        EngineTestSupport.pointEngineSettings("media", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.close();
    }

    @Before
    public void setUp() {
        config = new TellAFriendConfig();
        config.setApiAuthEndpoint(server.baseUrl() + "/taf/token");
        config.setApiEndpoint(server.baseUrl() + "/taf/api");
    }

    private String check(TellAFriendRequester requester, String number) throws InterruptedException {
        final AtomicReference<String> result = new AtomicReference<>();
        requester.checkIsVodafone(config, number, "test", new TellAFriendCallbacks.NetworkRequestCallback() {
            @Override
            public void onNetworkTellAFriendRequestResultCallback(String checkedNumber, boolean customer) {
                result.set(checkedNumber + " " + customer);
            }

            @Override
            public void onNetworkTellAFriendRequestFailureCallback(String checkedNumber, int code) {
                result.set(checkedNumber + " failed " + code);
            }
        });
        EngineTestSupport.await(() -> result.get() != null);
        return result.get();
    }

    /** The invite button of the call composer opened on a number, once the check has answered. */
    private static View inviteButtonOnTheComposer(String number) throws InterruptedException {
        CallComposerActivity composer = CallComposerTest.openComposer(number);
        View invite = composer.findViewById(R.id.composer_invite_btn);
        int before = invite.getVisibility();
        for (int i = 0; i < 300 && invite.getVisibility() == before; i++) {
            shadowOf(COMLibApp.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return invite;
    }

    @Test
    public void theCallComposerOffersTheInviteToTheOperatorsCustomersOnly() throws Exception {
        // The app's own start: the engine's configuration names the loopback API, a number's
        // capabilities come from the engine (no RCS), and the API tells the operator's customers.
        // A returning user has opened the app (the chat list) before calling.
        PreferencesHelper.setSplashScreenShown(RuntimeEnvironment.getApplication());
        PreferencesHelper.setWizardShown();
        EngineTestSupport.awaitAppSetup();
        Robolectric.buildActivity(NavigationActivity.class).setup();
        View invite = inviteButtonOnTheComposer("+34600111222");
        assertEquals(View.VISIBLE, invite.getVisibility());
        // The user invites the customer: once the SMS is sent, it is marked invited
        invite.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CallComposerActivity composer = (CallComposerActivity) invite.getContext();
        composer.getSupportFragmentManager().findFragmentByTag("INVITE").getView()
                .findViewById(R.id.dialog_simple_request_positive_btn).performClick();
        String sent = composer.getString(R.string.c_invite_sent);
        EngineTestSupport.await(() -> sent.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(sent, ShadowToast.getTextOfLatestToast());
        assertNotNull(TellAFriendApiProvider.getInstance().getInvitationDate("+34600111222"));
        assertEquals(View.GONE, inviteButtonOnTheComposer("+34699111222").getVisibility());
        // The token is kept: the second check asks for no new one.
        assertEquals(1, count("POST /taf/token"));
        assertEquals(2, count("GET /taf/customers"));
    }

    @Test
    public void unreachableApiIsAFailure() throws Exception {
        config.setApiAuthEndpoint(server.baseUrl() + "/none");
        assertEquals("+34600111222 failed 404", check(new TellAFriendRequester(), "+34600111222"));
    }

    private long count(String request) {
        return server.requests().stream().filter(request::equals).count();
    }
}

package com.ixvoza.callplus.phone.activity;

import android.content.ComponentName;
import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.standin.ShadowCapabilityAPI;
import com.ixvoza.callplus.communication.RCSConnectionStateHelper;
import com.ixvoza.callplus.communication.RCSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * After an unanswered call: the popup names who did not answer and leads to leaving a message.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterCallTest {

    /** Binding RCSService hands back the running service's binder, as the system does. */
    static void bindRcsServiceAsTheSystemDoes() {
        RCSService service = Robolectric.buildService(RCSService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RCSService.class), service.onBind(new Intent()));
    }

    @Test
    public void unansweredPopupLeadsToLeaveAMessage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UnansweredPopupActivity.class);
        intent.putExtra(UnansweredPopupActivity.EXTRA_USER, "+441234567890");
        UnansweredPopupActivity activity = Robolectric.buildActivity(UnansweredPopupActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        activity.findViewById(R.id.popup_send_msg_btn).performClick();

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LeaveAMessageActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+441234567890", next.getStringExtra(LeaveAMessageActivity.EXTRA_USER));
    }

    @Test
    public void leaveAMessageOpensOnTheUser() {
        bindRcsServiceAsTheSystemDoes();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeaveAMessageActivity.class);
        intent.putExtra(LeaveAMessageActivity.EXTRA_USER, "+441234567890");
        intent.putExtra(LeaveAMessageActivity.EXTRA_USER_NAME, "Ann Lee");
        LeaveAMessageActivity activity = Robolectric.buildActivity(LeaveAMessageActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.lam_header_user_name)).getText().toString());
    }

    /** The engine got an event that starts with the given text and holds the other, waiting up to 30 s for it. */
    private static boolean engineGot(String start, String text) throws InterruptedException {
        for (long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); System.nanoTime() < until; Thread.sleep(20)) {
            for (String event : EngineStandIn.events()) {
                if (event.startsWith(start) && event.contains(text)) {
                    return true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }

    /** From the popup after the unanswered call to a number: a text left on the message screen, once it knows the peer's state. */
    private static void leaveText(String number, String text) throws InterruptedException {
        Intent popup = new Intent(RuntimeEnvironment.getApplication(), UnansweredPopupActivity.class);
        popup.putExtra(UnansweredPopupActivity.EXTRA_USER, number);
        Robolectric.buildActivity(UnansweredPopupActivity.class, popup).setup().get()
                .findViewById(R.id.popup_send_msg_btn).performClick();
        LeaveAMessageActivity activity = Robolectric.buildActivity(LeaveAMessageActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        for (long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); System.nanoTime() < until
                && (activity.getStackAndRcsState() == null || (activity.getStackAndRcsState().mConnectionState
                        != RCSConnectionStateHelper.ConnectionState.RCS_ONLINE && activity.getStackAndRcsState().mConnectionState
                        != RCSConnectionStateHelper.ConnectionState.SMS_ONLY)); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        ((EditText) activity.findViewById(R.id.leave_msg_edittext)).setText(text);
        activity.findViewById(R.id.leave_msg_send_btn).performClick();
    }

    @Test
    public void aTextLeftAfterTheCallIsAPostCallWhereThePeerTakesIt() throws InterruptedException {
        // A returning user has the app open: its start registers the account with the network,
        // which answers that the first peer takes post-call messages; the second has no RCS.
        PreferencesHelper.setSplashScreenShown(RuntimeEnvironment.getApplication());
        PreferencesHelper.setWizardShown();
        EngineTestSupport.awaitAppSetup();
        Robolectric.buildActivity(NavigationActivity.class).setup();
        ShadowCapabilityAPI.peerFeatures("+34600111222", "ENRICHEDCALLINGPOSTCALL");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        bindRcsServiceAsTheSystemDoes();

        leaveText("+34600111222", "Call me back");
        assertTrue(EngineStandIn.events().toString(), engineGot("postcall-reason:", "600111222:Call me back"));

        leaveText("+34600333444", "Later then");
        assertTrue(EngineStandIn.events().toString(), engineGot("chat-send:", "Later then"));
        assertFalse(EngineStandIn.events().toString(), engineGot("postcall-reason:", "Later then"));
    }
}

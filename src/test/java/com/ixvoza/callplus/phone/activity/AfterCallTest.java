package com.ixvoza.callplus.phone.activity;

import android.content.ComponentName;
import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.ixvoza.callplus.R;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.EngineStandIn;
import com.dortatra.wcl.standin.ShadowCapabilityAPI;
import com.ixvoza.callplus.communication.RCSConnectionStateHelper;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.interfaces.ICPlusSettingsImpl;
import com.ixvoza.callplus.phone.service.PhoneStatusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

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

    /** The engine got an event that starts with the given text and holds the other, waiting up to 30 s for it. */
    private static boolean engineGot(String start, String text) throws InterruptedException {
        EngineTestSupport.await(() -> EngineStandIn.events().stream().anyMatch(e -> e.startsWith(start) && e.contains(text)));
        return EngineStandIn.events().stream().anyMatch(e -> e.startsWith(start) && e.contains(text));
    }

    /** A returning user with the app open, its default SMS app, allowed the phone and SMS; the SIM is ready. */
    static void returningUserWithThePhone() throws InterruptedException {
        // A returning user has the app open: its start registers the account with the network,
        // which answers that the first peer takes post-call messages; the second has no RCS.
        EngineTestSupport.awaitAppSetup();
        ChatSharesTest.returningUser();
        ShadowCapabilityAPI.peerFeatures("+34600111222", "ENRICHEDCALLINGPOSTCALL");
        // The user has made the app the default SMS app and let it use the phone and send SMS.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.SEND_SMS);
        // The system reports the SIM ready.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "READY"));
        shadowOf(Looper.getMainLooper()).idle();
        EngineTestSupport.drainEngineThread();
        bindRcsServiceAsTheSystemDoes();
    }

    /**
     * The user calls a number from the phone's dialer and nobody answers: the dialer goes off-hook,
     * logs the call with no duration and goes idle; the app's popup, once it has found the call
     * unanswered, leads to leaving a message, which is sent once the screen knows the peer's state.
     */
    private static void leaveText(String number, String text) throws InterruptedException {
        LeaveAMessageActivity activity = openLeaveAMessage(number).get();
        ((EditText) activity.findViewById(R.id.leave_msg_edittext)).setText(text);
        activity.findViewById(R.id.leave_msg_send_btn).performClick();
    }

    /** The call to the number goes unanswered and the popup leads to the screen for leaving a message. */
    static ActivityController<LeaveAMessageActivity> openLeaveAMessage(String number) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager phone = dialFromThePhone(number);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        ContentValues call = new ContentValues();
        call.put(CallLog.Calls.NUMBER, number);
        call.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
        call.put(CallLog.Calls.DATE, System.currentTimeMillis());
        call.put(CallLog.Calls.DURATION, 0);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Intent popup = null;
        for (long until = System.nanoTime() + TimeUnit.SECONDS.toNanos(30); popup == null && System.nanoTime() < until; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            for (Intent next = shadowOf(app).getNextStartedActivity(); next != null && popup == null; next = shadowOf(app).getNextStartedActivity()) {
                popup = UnansweredPopupActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
            }
        }
        assertTrue("no popup after the call to " + number, popup != null);
        Robolectric.buildActivity(UnansweredPopupActivity.class, popup).setup().get()
                .findViewById(R.id.popup_send_msg_btn).performClick();
        ActivityController<LeaveAMessageActivity> screen = Robolectric.buildActivity(LeaveAMessageActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        LeaveAMessageActivity activity = screen.get();
        EngineTestSupport.await(() -> activity.getStackAndRcsState() != null && (activity.getStackAndRcsState().mConnectionState
                == RCSConnectionStateHelper.ConnectionState.RCS_ONLINE || activity.getStackAndRcsState().mConnectionState
                == RCSConnectionStateHelper.ConnectionState.SMS_ONLY));
        return screen;
    }

    /** The user calls the number from the phone's dialer, which goes off-hook. */
    private static TelephonyManager dialFromThePhone(String number) {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            if (PhoneStatusService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(PhoneStatusService.class, started).create().startCommand(0, 1);
            }
        }
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        return phone;
    }

    /** The phone's call state changes, with the number that the phone shows (none for a hidden one). */
    private static void phoneGoes(TelephonyManager phone, int state, String number) {
        shadowOf(phone).setCallState(state, number);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * On a call, a second caller is answered (two calls: panic mode), a third from a hidden number
     * waits, and the phone hangs up: panic mode ends with the calls.
     */
    @Test
    public void callsEndingWithACallWaitingFromAHiddenNumberEndPanicMode() throws InterruptedException {
        returningUserWithThePhone();
        TelephonyManager phone = dialFromThePhone("+34600111222");
        phoneGoes(phone, TelephonyManager.CALL_STATE_RINGING, "+34600333444");
        phoneGoes(phone, TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertTrue(ICPlusSettingsImpl.isInPanicMode());

        phoneGoes(phone, TelephonyManager.CALL_STATE_RINGING, null);
        phoneGoes(phone, TelephonyManager.CALL_STATE_IDLE, null);
        assertFalse(ICPlusSettingsImpl.isInPanicMode());
    }

    @Test
    public void aTextLeftAfterTheCallIsAPostCallWhereThePeerTakesIt() throws InterruptedException {
        returningUserWithThePhone();

        leaveText("+34600111222", "Call me back");
        assertTrue(EngineStandIn.events().toString(), engineGot("postcall-reason:", "600111222:Call me back"));

        leaveText("+34600333444", "Later then");
        assertTrue(EngineStandIn.events().toString(), engineGot("chat-send:sms:", "600333444:Later then"));
        assertFalse(EngineStandIn.events().stream().anyMatch(e -> e.startsWith("postcall-reason:") && e.contains("Later then")));
    }

}

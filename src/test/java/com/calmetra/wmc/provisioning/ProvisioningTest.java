package com.calmetra.wmc.provisioning;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import com.calmetra.wmc.NavigationActivity;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.ChatListAdapter;
import com.calmetra.wmc.chats.ui.ChatSharesTest;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.ShadowChatAPI;
import com.dortatra.wcl.standin.ShadowMSISDNCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;


import static com.calmetra.wmc.chats.ui.participants.ContactInfoTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Number provisioning: the screen asks for the number the engine requests, the send button is
 * enabled only while a number is typed, a number too short to be one is refused with a warning,
 * and a number handed to the engine completes provisioning. A start with the SIM locked leaves the
 * app usable, and taking the SIM out then ends the number's provisioning.
 */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    /** The user enters a number and confirms it (having let the app read its SMS). */
    public static void confirmNumber(ProvisioningActivity activity, String number) throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_MMS);
        ((EditText) activity.findViewById(R.id.et_number)).setText(number);
        tap(activity.findViewById(R.id.bt_send_msisdn));
        ShadowLooper.idleMainLooper();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Verifying provisioning")).getView()
                .findViewById(R.id.rl_custom_dialog_button_positive).performClick();
        ShadowLooper.idleMainLooper();
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();
    }

    /** The system: the phone's SIM moves to a state without a subscriber id (locked, out), and says so. */
    private static void simTurns(int state, String stateExtra) {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
        telephony.setSimState(state);
        telephony.setSubscriberId(null);
        app.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", stateExtra));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aPhoneWithoutAReadySimStaysUsable() throws Exception {
        // A returning user who lets the app read the phone starts it with the SIM locked (PIN required).
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        simTurns(TelephonyManager.SIM_STATE_PIN_REQUIRED, "LOCKED");
        EngineTestSupport.awaitAppSetup();
        EngineTestSupport.drainEngineThread();
        NavigationActivity home = ChatSharesTest.returningUser();
        ChatListAdapter rows = (ChatListAdapter) ((RecyclerView) home.getSupportFragmentManager()
                .findFragmentById(android.R.id.tabcontent).getView().findViewById(R.id.lv_chats)).getAdapter();

        // A message arriving afterwards reaches the chat list from the engine's thread.
        int hi = ShadowChatAPI.receive(COMLibApp.comLibInstance().uri().builder("+34600111222").build(), "Hi").getId();
        EngineTestSupport.await(() -> rows.getItemCountNoLoadMore() == 1 && rows.getItem(0).getEntryID() == hi);
        assertEquals(hi, rows.getItem(0).getEntryID());

        // The user goes to the number screen, which the system reports as the top task, and takes
        // the SIM out: with no active SIM the app gives up the number's provisioning and its screen.
        ProvisioningActivity activity = Robolectric.buildActivity(ProvisioningActivity.class,
                IntentUtils.openProvisioningMsisdn(app, false)).setup().get();
        ShadowLooper.idleMainLooper();
        assertFalse(activity.isFinishing());
        simTurns(TelephonyManager.SIM_STATE_ABSENT, "ABSENT");
        EngineTestSupport.await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertTrue(ShadowMSISDNCallback.answers().toString(), ShadowMSISDNCallback.answers().contains("false:"));
    }

    @Test
    public void enteredNumberCompletesProvisioning() throws Exception {
        // The engine asks for the user's number once the app's set-up has loaded the account (the
        // device gives none); the app then opens this screen.
        EngineTestSupport.awaitAppSetup();
        EngineTestSupport.drainEngineThread();
        ProvisioningActivity activity = Robolectric.buildActivity(ProvisioningActivity.class,
                IntentUtils.openProvisioningMsisdn(RuntimeEnvironment.getApplication(), false)).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_msisdn_layout).getVisibility());
        EditText number = activity.findViewById(R.id.et_number);
        View send = activity.findViewById(R.id.bt_send_msisdn);

        number.setText("");
        assertFalse(send.isEnabled());
        number.setText("612");
        assertTrue(send.isEnabled());

        // (the send button reacts to touches, not to clicks)
        tap(send);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.dialog_msisdn_warn), ShadowToast.getTextOfLatestToast());
        // A number of the shortest length taken, seven digits, is asked to be confirmed.
        number.setText("6001112");
        tap(send);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Verifying provisioning") != null);

        confirmNumber(activity, "600111222");
        assertTrue(ShadowMSISDNCallback.answers().toString(), ShadowMSISDNCallback.answers().contains("true:600111222"));
        // Provisioning is over: the screen closes.
        assertTrue(activity.isFinishing());
    }
}

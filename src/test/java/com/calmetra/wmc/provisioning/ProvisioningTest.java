package com.calmetra.wmc.provisioning;

import android.Manifest;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.calmetra.wmc.R;
import com.calmetra.wmc.utils.IntentUtils;
import com.dortatra.wcl.EngineTestSupport;
import com.dortatra.wcl.standin.ShadowMSISDNCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.calmetra.wmc.chats.ui.participants.ContactInfoTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Number provisioning: the screen asks for the number the engine requests, the send button is
 * enabled only while a number is typed, a number too short to be one is refused with a warning,
 * and a number handed to the engine completes provisioning.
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

        confirmNumber(activity, "600111222");
        assertTrue(ShadowMSISDNCallback.answers().toString(), ShadowMSISDNCallback.answers().contains("true:600111222"));
        // Provisioning is over: the screen closes.
        assertTrue(activity.isFinishing());
    }
}

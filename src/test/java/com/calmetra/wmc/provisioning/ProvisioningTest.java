package com.calmetra.wmc.provisioning;

import android.Manifest;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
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

    /** A finger tap in the middle of the view (the send button reacts to touches, not to clicks). */
    private static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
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

        tap(send);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.dialog_msisdn_warn), ShadowToast.getTextOfLatestToast());

        // A number: the user confirms it (having let the app read its SMS).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS,
                Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_MMS);
        number.setText("600111222");
        tap(send);
        ShadowLooper.idleMainLooper();
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Verifying provisioning")).getView()
                .findViewById(R.id.rl_custom_dialog_button_positive).performClick();
        ShadowLooper.idleMainLooper();
        EngineTestSupport.drainEngineThread();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowMSISDNCallback.answers().toString(), ShadowMSISDNCallback.answers().contains("true:600111222"));
        // Provisioning is over: the screen closes.
        assertTrue(activity.isFinishing());
    }
}

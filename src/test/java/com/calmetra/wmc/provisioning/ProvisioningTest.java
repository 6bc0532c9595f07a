package com.calmetra.wmc.provisioning;

import android.app.Application;
import android.view.View;
import android.widget.EditText;

import com.calmetra.wmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Number provisioning: the screen asks for the number, the send button is enabled only while a
 * number is typed, and a number too short to be one is refused with a warning.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ProvisioningTest {

    @Test
    public void numberEntryAndShortNumberWarning() {
        ProvisioningActivity activity = Robolectric.buildActivity(ProvisioningActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_msisdn_layout).getVisibility());
        EditText number = activity.findViewById(R.id.et_number);
        View send = activity.findViewById(R.id.bt_send_msisdn);

        number.setText("");
        assertFalse(send.isEnabled());
        number.setText("612");
        assertTrue(send.isEnabled());

        send.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.dialog_msisdn_warn), ShadowToast.getTextOfLatestToast());
    }
}

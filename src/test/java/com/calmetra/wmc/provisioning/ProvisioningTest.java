package com.calmetra.wmc.provisioning;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.calmetra.wmc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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

        tap(send);
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.dialog_msisdn_warn), ShadowToast.getTextOfLatestToast());
    }
}

package com.ixvoza.callplus.phone.activity;

import android.content.Intent;
import android.widget.TextView;

import com.ixvoza.callplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;

/**
 * The call composer before a call: it opens on the person to call (a number not in the contacts
 * is shown as it is).
 */
@RunWith(RobolectricTestRunner.class)
public class CallComposerTest {

    @Test
    public void composerShowsTheNumberToCall() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CallComposerActivity.class);
        intent.putExtra("contact_name", "Ann Lee");
        intent.putExtra("contact_number", "+441234567890");
        intent.putExtra("origin_of_the_call", "TRIGGER_CALL_LOG");
        CallComposerActivity activity = Robolectric.buildActivity(CallComposerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("+441234567890",
                ((TextView) activity.findViewById(R.id.composer_actionbar_user_name)).getText().toString());
    }
}

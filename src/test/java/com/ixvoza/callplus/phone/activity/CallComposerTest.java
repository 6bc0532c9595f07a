package com.ixvoza.callplus.phone.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The call composer before a call: it opens on the person to call (a number not in the contacts
 * is shown as it is).
 */
@RunWith(RobolectricTestRunner.class)
public class CallComposerTest {

    /** Binding RCSService hands back the running service's binder, as the system does. */
    private static void bindRcsServiceAsTheSystemDoes() {
        RCSService service = Robolectric.buildService(RCSService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RCSService.class), service.onBind(new Intent()));
    }

    @Test
    public void composerShowsTheNumberToCall() {
        bindRcsServiceAsTheSystemDoes();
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

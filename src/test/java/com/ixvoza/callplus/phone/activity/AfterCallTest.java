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
}

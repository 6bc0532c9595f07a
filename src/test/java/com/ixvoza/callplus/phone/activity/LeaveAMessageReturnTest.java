package com.ixvoza.callplus.phone.activity;

import android.os.Looper;
import android.widget.ListView;

import com.ixvoza.callplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Coming back to leaving a message after an unanswered call. A class of its own: the call events
 * of a second unanswered call in one run would reach the first test's app and service.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveAMessageReturnTest {

    @Test
    public void theSuggestedTextsStayWhenTheUserComesBackToLeavingAMessage() throws InterruptedException {
        AfterCallTest.returningUserWithThePhone();
        ActivityController<LeaveAMessageActivity> screen = AfterCallTest.openLeaveAMessage("+34600111222");
        ListView texts = screen.get().findViewById(R.id.leave_msg_listview);
        int suggested = texts.getAdapter().getCount();
        assertTrue(suggested > 0);

        // The user switches to another app and back.
        screen.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(suggested, texts.getAdapter().getCount());
    }
}

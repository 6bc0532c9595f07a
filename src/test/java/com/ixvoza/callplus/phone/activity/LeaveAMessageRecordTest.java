package com.ixvoza.callplus.phone.activity;

import android.Manifest;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixvoza.callplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recording a voice message after an unanswered call. A class of its own, as
 * LeaveAMessageReturnTest: the call events of a second unanswered call in one run would reach the
 * first test's app and service.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaveAMessageRecordTest {

    @Test
    public void slidingOffTheRecordButtonBeforeTheLongPressRecordsNothing() throws InterruptedException {
        AfterCallTest.returningUserWithThePhone();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LeaveAMessageActivity activity = AfterCallTest.openLeaveAMessage("+34600111222").get();
        View record = activity.findViewById(R.id.leave_msg_record_btn);
        // The screen shows the peer's state a second after it knows it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int[] at = new int[2];
        record.getLocationOnScreen(at);
        float x = at[0] + record.getWidth() / 2f, y = at[1] + record.getHeight() / 2f;

        // The user presses the record button and slides off it at once, without holding it.
        long now = SystemClock.uptimeMillis();
        record.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        record.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y - 3 * record.getHeight(), 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The recorder did not open: the message line stays in place.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.leave_msg_bottom_line_container).getVisibility());
    }
}

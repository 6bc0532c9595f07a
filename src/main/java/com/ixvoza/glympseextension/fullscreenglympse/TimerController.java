/*
 * Owns at most one CountdownTimer at a time, bound to a timer TextView that stays invisible until
 * a countdown runs. start replaces any running timer, but only for the local user's unfinished
 * ticket. stop cancels the timer and hides the view again. Each call is logged so the timer's
 * lifecycle can be followed in debug output.
 */
package com.ixvoza.glympseextension.fullscreenglympse;

import android.view.View;
import android.widget.TextView;

import com.briroto.android.api.GTicket;
import com.ixvoza.glympseextension.util.AppLog;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

class TimerController {
    private static final String TAG = TimerController.class.getSimpleName();
    private CountdownTimer timer;
    private WeakReference<TextView> textViewRef;
    private static final long ONE_SECOND_MILLIS = TimeUnit.SECONDS.toMillis(1);

    /**
     * The view is hidden here and only made visible when start actually launches a countdown.
     */
    TimerController(TextView timerTextView) {
        if (timerTextView != null) {
            timerTextView.setVisibility(View.INVISIBLE);
            textViewRef = new WeakReference<>(timerTextView);
        }
    }

    void stop() {
        AppLog.logDebug(TAG, "Stop called", false);
        if (timer != null) {
            AppLog.logDebug(TAG, "Stopping timer", false);
            timer.stopNow();
        } else {
            AppLog.logDebug(TAG, "No timer to stop", false);
        }
        // The view is hidden whether or not a timer was running.
        TextView tv = textViewRef.get();
        if (tv != null) {
            AppLog.logDebug(TAG, "Hiding timer", false);
            tv.setVisibility(View.INVISIBLE);
        } else {
            AppLog.logDebug(TAG, "Can't find textview timer reference to hide", false);
        }
    }

    void start(long currentTimeMillis, GTicket ticket, long duration) {
        AppLog.logDebug(TAG, "Start called", false);
        // Only the local user's ticket that has not completed gets a countdown; anything else
        // leaves the current timer and view as they are.
        if (ticket.getUser() != null && ticket.getUser().isSelf() && !ticket.isCompleted()) {
            if (timer != null) {
                AppLog.logDebug(TAG, "Stopping old timer", false);
                // The old timer is stopped first so two timers never write to the same view.
                timer.stopNow();
            } else {
                AppLog.logDebug(TAG, "No old timer to stop", false);
            }
            TextView timerTextView = textViewRef.get();
            if (ticket != null && timerTextView != null) {
                AppLog.logDebug(TAG, "Starting the new timer", false);
                timerTextView.setVisibility(View.VISIBLE);
                // Remaining time is the ticket's expiry minus the supplied clock. For example,
                // expiry 1,000,000 and now 400,000 give 600,000 ms (ten minutes), ticking once a
                // second. duration is passed through only for the threshold check.
                long timeLeft = ticket.getExpireTime() - currentTimeMillis;
                timer = new CountdownTimer(timeLeft, ONE_SECOND_MILLIS, timerTextView, duration);
                timer.start();
            } else {
                AppLog.logWarning(TAG, "Ticket or textView is null, ticket: " + ticket + " textView: " + timerTextView, false);
            }
        } else {
            AppLog.logDebug(TAG, "Not starting", false);
        }
    }
}

/*
 * Counts down to a ticket's end, writing the remaining time into a TextView on each tick. The
 * first time remaining time drops more than fifteen minutes below the given duration, it sends one
 * local "threshold_reached" broadcast. The view is held weakly, and clearing that reference is how
 * a stopped timer makes any later tick do nothing.
 */
package com.ixvoza.glympseextension.fullscreenglympse;

import android.content.Intent;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

class CountdownTimer extends CountDownTimer {
    private WeakReference<TextView> textViewRef;
    private long durationMillis = 0;
    private boolean thresholdSent = false;

    CountdownTimer(long millisInFuture, long countDownInterval, TextView textView, long duration) {
        super(millisInFuture, countDownInterval);
        textViewRef = new WeakReference<>(textView);
        durationMillis = duration;
    }

    /**
     * cancel alone does not run onFinish, so it is called here to clear the view reference as a
     * normal finish would.
     */
    void stopNow() {
        cancel();
        onFinish();
    }

    @Override
    public void onFinish() {
        textViewRef.clear();
    }

    @Override
    public void onTick(long millisUntilFinished) {
        TextView textView = textViewRef.get();
        if (textView != null) {
            long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
            // Each unit is its total minus the larger units. For example, 3,725,000 ms gives 1 h,
            // 62 - 60 = 2 min and 3725 - 120 - 3600 = 5 s, shown as " 1:02:05".
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(hours);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(minutes) - TimeUnit.HOURS.toSeconds(hours);
            if (hours > 0) {
                textView.setText(String.format(Locale.getDefault(), "%2d:%02d:%02d", hours, minutes, seconds));
            } else {
                textView.setText(String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds));
            }
            // With a 60-minute duration this fires once less than 45 minutes remain; thresholdSent
            // keeps it to one broadcast per timer.
            if (millisUntilFinished < (durationMillis - TimeUnit.MINUTES.toMillis(15)) && !thresholdSent) {
                Intent intent = new Intent();
                intent.setAction("threshold_reached");
                LocalBroadcastManager.getInstance(textView.getContext()).sendBroadcast(intent);
                thresholdSent = true;
            }
        }
    }
}

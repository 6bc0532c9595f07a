/*
 * Base activity for choosing a sharing duration on a GTimerView and, optionally, a destination.
 * onDurationChanged refreshes the expiry label and hands the value to the subclass through
 * applyDuration. A time-tick receiver, registered between onStart and onStop, reformats the label
 * every minute. The edit view opens SetDestinationActivity; its result stores the destination,
 * shows the expire-on-arrival checkbox and applies the duration again. Checking the box disables
 * the dial.
 */
package com.ixvoza.glympseextension.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.briroto.android.controls.GTimerView;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.model.SharePoint;
import com.ixvoza.glympseextension.selectdestination.SetDestinationActivity;
import com.ixvoza.glympseextension.util.ChatUtils;

public abstract class TimerActivity extends BaseLocationActivity
        implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, GTimerView.OnDurationChangedListener {

    protected TextView destinationAddress;
    protected TextView destinationName;
    protected CheckBox expireOnArrival;
    protected View expireOnArrivalSeparator;
    protected View editDestination;
    private GTimerView timerView;
    private TextView expireTimeText;
    protected boolean hasDestination;
    /**
     * Mirrors the checkbox; subclasses read it along with the duration in applyDuration.
     */
    protected boolean expireOnArrivalChecked;
    /**
     * Null until SetDestinationActivity returns one. When editing, it is sent back to that
     * activity as the starting value.
     */
    protected SharePoint destination = null;
    private SharedPreferences mPreferences = null;
    /**
     * ACTION_TIME_TICK arrives once a minute, so the expiry label is reformatted even when the
     * dial is untouched.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateExpireTimeText();
        }
    };

    /**
     * Finds the destination views and routes the edit view's clicks to onClick. Needs the layout
     * set first, which onCreate does before calling it.
     */
    private void finishEdited() {
        editDestination = findViewById(R.id.edit_destination);
        editDestination.setOnClickListener(this);
        destinationName = (TextView) findViewById(R.id.destination_name);
        destinationAddress = (TextView) findViewById(R.id.destination_address);
        expireOnArrival = (CheckBox) findViewById(R.id.expire_on_arrival);
        expireOnArrivalSeparator = findViewById(R.id.expire_on_arrival_separator);
    }

    /**
     * Sets the dial's unit strings, center text colour and zero display. onCreate calls it once,
     * after timerView is found.
     */
    private void showStopDialog() {
        timerView.setDrawTicksInBold(false);
        timerView.setBrirotoTimerMinute(R.string.g_minute_abbreviated);
        timerView.setBrirotoTimerMinutes(R.string.g_minutes_abbreviated);
        timerView.setBrirotoTimerHour(R.string.g_hour_abbreviated);
        timerView.setBrirotoTimerHours(R.string.g_hours_abbreviated);
        timerView.setCenterTextColor(getResources().getColor(R.color.g_light_grey));
        timerView.setShowZero(true);
    }

    /**
     * Shows the chosen destination's label under the destination heading; does nothing while
     * destination is null.
     */
    private void onNoTicket() {
        if (destination != null) {
            destinationName.setText(getString(R.string.g_destination));
            destinationAddress.setVisibility(View.VISIBLE);
            destinationAddress.setText(destination.getLabel());
        }
    }

    public void setDurationMode(int millis) {
        timerView.setDurationMode(millis);
    }

    public void setModifyMode(long state) {
        timerView.setModifyMode(state);
    }

    public int getDuration() {
        return timerView.getDuration();
    }

    protected abstract void applyDuration(int duration);

    public long getExpireTime() {
        return timerView.getExpireTime();
    }

    public void updateExpireTimeText() {
        // Formats the dial's expire time for display; called by the tick receiver and on each
        // duration change.
        String expireTimeTextString = ChatUtils.formatTime(getExpireTime());
        expireTimeText.setText(expireTimeTextString);
    }

    public abstract int getLayoutId();

    /**
     * Makes the dial unclickable and shows the g_time_view_disable view; enableTimer undoes both.
     */
    protected void disableTimer() {

        timerView.setClickable(false);
        findViewById(R.id.g_time_view_disable).setVisibility(View.VISIBLE);
    }

    protected void enableTimer() {

        timerView.setClickable(true);
        findViewById(R.id.g_time_view_disable).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK for request code 1, the destination request from onClick, is handled
        // here, after the base class handles its own codes.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    hasDestination = true;
                    // Stored before onNoTicket reads it. The checkbox listener is attached only
                    // once a destination has come back.
                    destination = data.getParcelableExtra("EXTRA_TICKET_DESTINATION");
                    expireOnArrivalSeparator.setVisibility(View.VISIBLE);
                    expireOnArrival.setVisibility(View.VISIBLE);
                    onNoTicket();
                    expireOnArrival.setOnCheckedChangeListener(this);
                    // Applies the current dial value again so the subclass sees the new
                    // destination with the same duration.
                    applyDuration(getDuration());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        expireOnArrivalChecked = isChecked;
        if (expireOnArrivalChecked) {
            disableTimer();
        } else {
            enableTimer();
        }
        // Runs for both states so the subclass recomputes with the flag just stored.
        applyDuration(getDuration());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.edit_destination) {
            Intent intent = new Intent(this, SetDestinationActivity.class);
            intent.putExtra("EXTRA_TICKET_DESTINATION", destination);
            // Request code 1 matches the case handled in onActivityResult.
            startActivityForResult(intent, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BaseLocationActivity.onCreate has already built the Play Services client. Every
        // findViewById below needs this layout.
        setContentView(getLayoutId());
        expireTimeText = (TextView) findViewById(R.id.briroto_expire_time);
        timerView = (GTimerView) findViewById(R.id.g_time_view);
        timerView.setFillDrawable(R.drawable.g_vf_ic_briroto_g_red);
        timerView.setOnDurationChangedListener(this);
        // 1800000 ms is 30 minutes, the starting duration; onNewIntent resets the dial to the same
        // value.
        timerView.setDurationMode(1800000);
        timerView.setTickColorPrimary(getResources().getColor(R.color.g_vf_red));
        mPreferences = getSharedPreferences("settings_pref", Context.MODE_PRIVATE);

        finishEdited();
        showStopDialog();
    }

    @Override
    public void onDurationChanged(GTimerView view, int delta) {
        updateExpireTimeText();
        applyDuration(delta);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent to this instance resets the dial to 30 minutes but keeps the destination
        // and checkbox state.
        timerView.setDurationMode(1800000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each onStart registers and each onStop unregisters, so ticks are handled only while the
        // activity is started and every registration is matched.
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(timeTickReceiver);
    }
}

/*
 * Screen for creating a share: the duration and optional destination come from the TimerActivity
 * base, and pressing send caches the destination's address and hands the intent data, duration,
 * destination and expire-on-arrival flag to the presenter. The presenter shows a non-cancelable
 * progress dialog while it updates the share through a TicketController. The activity passes that
 * controller to the presenter when onBrirotoApiConnected is called, and clears it when the service
 * is lost. After connection, first-run tooltips are scheduled on a Handler whose pending callbacks
 * are cleared in onDestroy.
 */
package com.ixvoza.glympseextension.creation;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.base.TimerActivity;
import com.ixvoza.glympseextension.model.ShareIntentData;
import com.ixvoza.glympseextension.core.TicketController;
import com.ixvoza.glympseextension.tooltip.TooltipPopup;
import com.ixvoza.glympseextension.geocoder.AddressCache;
import com.ixvoza.glympseextension.util.AppLog;

import java.util.List;

public class CreationActivity extends TimerActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, CreationContract.CreationView {


    private static final String TAG4 = CreationActivity.class.getSimpleName();
    /**
     * Created in onNoTicket during onCreate, so showProgress and dismissProgress rely on onCreate
     * having run first.
     */
    private ProgressDialog progressDialog;
    private FloatingActionButton sendButton;
    /**
     * Runs the delayed tooltip and send-button callbacks; onDestroy removes all of them so none
     * runs against a destroyed activity.
     */
    private Handler handler;
    private int fabShowDelay = 500; //ms
    private int fabFirstRunDelay = 2000; //ms
    private int timerTooltipDelay = 100; //ms
    /**
     * 2 * 500 = 1000 ms, so on first run the timer tooltip appears at 100 ms, the destination
     * tooltip at 1000 ms and the send button is re-shown at 2000 ms.
     */
    private int destinationTooltipDelay = 2 * fabShowDelay; //ms
    /**
     * Private "tooltip_pref" store holding the "firstrun_creation" flag read in showStopDialog.
     */
    private SharedPreferences tooltipPreferences = null;

    private CreationContract.CreationPresenter<CreationContract.CreationView> presenter;


    @Override
    public int getLayoutId() {
        return R.layout.g_main_briroto_activity;
    }

    @Override
    public void showProgress() {
        progressDialog.show();
    }

    /**
     * When finishing, the listener is attached before dismiss() so that the task is excluded from
     * recents and the activity finishes only once the dialog is gone.
     */
    @Override
    public void dismissProgress(boolean finishActivity) {
        if (finishActivity) {
            progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    setExcludeFromRecents(true);
                    finish();

                }
            });
        }
        progressDialog.dismiss();
    }

    @Override
    public void onClick(View view) {
        // The base class handles clicks on its own views first; only the send button is handled
        // here.
        super.onClick(view);
        int id = view.getId();

        if (R.id.send_button == id) {

            // With no destination picked, the address cache step is skipped but the ticket is
            // still sent with a null destination.
            if (destination != null) {
                AddressCache.store(new LatLng(destination.getLatitude(), destination.getLongitude()), destination.getKind());
            }

            // The value of getDuration() is passed as the ticket duration, and getIntent()
            // reflects the newest intent kept by onNewIntent.
            presenter.sendTicket(new ShareIntentData(getIntent()),
                                 getDuration(),
                                 destination,
                                 expireOnArrivalChecked);

        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //init Presenter
        presenter = new CreationPresenterImpl<>();
        // The presenter is attached before any view setup, so later callbacks from it find a view.
        presenter.attachView(this);

        //init current class fields
        handler = new Handler();
        // A fresh screen starts without expire-on-arrival, so applyDuration(0) hides the send
        // button until a duration is chosen.
        expireOnArrivalChecked = false;
        tooltipPreferences = getSharedPreferences("tooltip_pref", MODE_PRIVATE);

        //initialization process continued.
        onNoTicket();
    }


    /**
     * Builds the sending dialog as non-cancelable so back cannot close it mid-send, wires the send
     * button, styles the action bar with an Up arrow and hides the cover layout.
     */
    private void onNoTicket() {

        progressDialog = new ProgressDialog(this, 0);
        progressDialog.setMessage(getString(R.string.g_sending_briroto_label));
        progressDialog.setCancelable(false);

        sendButton = (FloatingActionButton) findViewById(R.id.send_button);
        sendButton.setOnClickListener(this);
        getSupportActionBar().setTitle(getString(R.string.g_text_new_briroto));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.g_actionbar_background));
        View coverLayout = findViewById(R.id.cover_layout);
        coverLayout.setVisibility(View.GONE);
    }

    /**
     * Show error message
     *
     * @param errorStringId error message string id
     */
    @Override
    public void showMessage(final int errorStringId) {
        Toast.makeText(CreationActivity.this, getString(errorStringId), Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onBrirotoServiceLost() {
        // Clearing the API means a later send cannot reach the old controller; the presenter's
        // catch of the resulting NullPointerException reports it as code 1000.
        presenter.attachBrirotoApi(null);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok = true;
        switch (item.getItemId()) {
            // The Up arrow behaves exactly like the back button instead of navigating to a parent
            // screen.
            case android.R.id.home:
                super.onBackPressed();
                break;
            default:
                ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }

    @Override
    public void onBrirotoApiConnected(TicketController ticketController) {
        // The controller is attached before the tooltips are scheduled, so a send started from the
        // first-run screen already has an API.
        presenter.attachBrirotoApi(ticketController);

        showStopDialog();
    }

    @Override
    protected void onDestroy() {
        // Pending runnables are cancelled before teardown; the presenter is detached last.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    protected void onStart() {
        super.onStart();
        presenter.start();
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent that first created the
        // activity.
        setIntent(intent);
    }

    /**
     * On first run shows the tooltips, otherwise re-shows the send button when a duration
     * or expire on arrival is set.
     */
    private void showStopDialog() {
        // A missing key defaults to true, so a new install counts as a first run.
        if (tooltipPreferences.getBoolean("firstrun_creation", true)) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new TooltipPopup(
                            CreationActivity.this,
                            findViewById(R.id.g_time_view),
                            TooltipPopup.TooltipType.G_TIMER_TOOLTIP).show();
                }
            }, timerTooltipDelay);

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    new TooltipPopup(
                            CreationActivity.this,
                            findViewById(R.id.location_imageview),
                            TooltipPopup.TooltipType.DESTINATION_TOOLTIP).show();
                }
            }, destinationTooltipDelay);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Calling hide then show leaves the send button visible whatever its prior
                    // state.
                    sendButton.hide();
                    sendButton.show();
                }
            }, fabFirstRunDelay);

            // The flag is written right after scheduling rather than after the tooltips appear, so
            // this branch is not taken again even if the activity closes before they show.
            tooltipPreferences.edit().putBoolean("firstrun_creation", false).apply();


        } else if (getDuration() > 0 || expireOnArrival.isChecked()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendButton.hide();
                    sendButton.show();
                }
            }, fabShowDelay);
        }
    }

    @Override
    protected void applyDuration(int ticketDuration) {
        // Returns early while sendButton is still unassigned, which is the case until onNoTicket
        // runs.
        if (sendButton == null) {
            return;
        }

        // Example: 0 with expire-on-arrival unchecked switches to modify mode and hides the
        // button; 0 with it checked falls through to duration mode and keeps the button visible.
        if (ticketDuration == 0 && !expireOnArrivalChecked) {
            setModifyMode((long) ticketDuration);
            sendButton.hide();
            return;
        }

        setDurationMode(ticketDuration);
        sendButton.show();
    }


    /**
     * Makes the calling activity excluded from recents task
     *
     * @param state true for exclude activity from the recents tasks, or false otherwise
     */
    public void setExcludeFromRecents(boolean state) {
        // ActivityManager.getAppTasks and AppTask exist only from API 21, so older devices just
        // log a warning.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            AppLog.logWarning(TAG4, "Warning: can't remove task from recents", false);
            return;
        }

        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = manager.getAppTasks();

        int taskId = getTaskId();
        // Only the app task whose id equals this activity's task id is changed; a RuntimeException
        // from it is logged rather than thrown.
        for (int i = 0; i < tasks.size(); ++i) {
            ActivityManager.AppTask task = tasks.get(i);
            if (task.getTaskInfo().id == taskId) {
                try {
                    task.setExcludeFromRecents(state);
                } catch (RuntimeException e) {
                    Log.e(TAG4, "RuntimeException when excluding task from recents.", e);
                }
            }
        }
    }
}

/*
 * Runs the screen that edits or stops an already active Briroto, as the view half of an MVP pair
 * with EditPresenterImpl. On creation it builds and attaches the presenter and turns the action
 * bar into an edit bar. Once the service API connects, the presenter gets the API and loads the
 * ticket named by the launching intent, and showTicket fills in the time and destination. The
 * update action sends the duration, destination and expire-on-arrival flag through the presenter,
 * while the stop view goes through a confirmation dialog first. Either outcome ends the activity
 * with RESULT_OK and an is_expired extra.
 */
package com.ixvoza.glympseextension.editglympse;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.base.TimerActivity;
import com.ixvoza.glympseextension.core.TicketController;
import com.ixvoza.glympseextension.geocoder.AddressCache;
import com.ixvoza.glympseextension.model.ShareIntentData;
import com.ixvoza.glympseextension.model.SharePoint;

/**
 * Screen for editing an active Briroto
 */
public class EditActivity extends TimerActivity implements View.OnClickListener,
                CompoundButton.OnCheckedChangeListener, EditContract.EditView, StopSharingDialog.StopSharingListener {

    private final static String TAG5 = EditActivity.class.getSimpleName();
    private EditContract.EditPresenter<EditContract.EditView> presenter;
    private SharedPreferences prefs = null;
    private boolean updateEnabled;
    /**
     * Expire time saved in onStop. While it is above -1, showTicket uses it instead of the freshly
     * loaded time, so a reload after the screen was stopped keeps the time shown before.
     */
    private long pendingTicketId = -1;
    private View stopSharingView;

    @Override
    public void onClick(View v) {
        // TimerActivity sees every click first; the branches below handle only this screen's stop
        // view and update button.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.stop_sharing_view) {
            presenter.stopSharing();
        } else if (id == R.id.update) {
            if (destination != null) {
                LatLng latLng = new LatLng(destination.getLatitude(), destination.getLongitude());
                AddressCache.store(latLng, destination.getKind());
            }
            // The int returned by getDuration() is passed as the time argument.
            presenter.updateTicket(new ShareIntentData(getIntent()), getDuration(), destination, expireOnArrivalChecked);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        pendingTicketId = getExpireTime();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new EditPresenterImpl<>();
        hasDestination = false;
        updateEnabled = true;
        prefs = getSharedPreferences("settings_pref", MODE_PRIVATE);
        presenter.attachView(this);
        setupActionBar();
    }

    /**
     * Initiate intent forwarding
     */
    private void forwardIntentToPresenter() {
        Intent intent = getIntent();
        if (intent != null) {
            presenter.loadTicket(new ShareIntentData(intent));
        }
    }

    @Override
    public void onBrirotoServiceLost() {
        // With no API, later presenter calls throw a NullPointerException that the presenter
        // catches, so they do nothing, except that an update reports that it failed.
        presenter.attachBrirotoApi(null);
    }

    @Override
    public void onBrirotoApiConnected(TicketController controller) {
        presenter.attachBrirotoApi(controller);
        // Loading starts only here, after attachBrirotoApi, because loadTicket goes through that
        // API.
        forwardIntentToPresenter();
    }

    @Override
    public int getLayoutId() {
        return R.layout.g_main_briroto_activity;
    }

    @Override
    protected void applyDuration(int time) {
        // Update is disabled only when nothing would remain. For example, zero time with
        // expire-on-arrival off disables it, while zero time with it on, or any nonzero time,
        // enables it. invalidateOptionsMenu then reruns onPrepareOptionsMenu to swap the button.
        if (time == 0 && !expireOnArrivalChecked) {
            updateEnabled = false;
        } else {
            updateEnabled = true;
        }
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.g_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.update);
        if (item != null) {
            // The action view is swapped for an enabled or disabled layout and its listener is set
            // or cleared. Clicks on a custom action view reach that view's listener, not
            // onOptionsItemSelected.
            item.setEnabled(updateEnabled);
            if (updateEnabled) {
                MenuItemCompat.setActionView(item, R.layout.g_ok_button);
                View buttonView = MenuItemCompat.getActionView(item);
                buttonView.setOnClickListener(this);
            } else {
                MenuItemCompat.setActionView(item, R.layout.g_ok_button_disabled);
                View buttonView = MenuItemCompat.getActionView(item);
                buttonView.setOnClickListener(null);
            }
        }
        return super.onPrepareOptionsMenu(menu);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The home-as-up icon, which setupActionBar gives a cancel drawable, leaves like Back
        // without sending an update.
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void showTicket(long expireTime, SharePoint destination, boolean recursive) {
        if (pendingTicketId > -1) {
            setModifyMode(pendingTicketId);
        } else {
            setModifyMode(expireTime);
        }
        // A null destination leaves the destination row and the expire-on-arrival switch as they
        // were.
        if (destination != null) {
            if (!hasDestination) {
                destinationName.setText(getString(R.string.g_destination));
                destinationAddress.setVisibility(View.VISIBLE);
                destinationAddress.setText(destination.getLabel());
                this.destination = destination;
                // hasDestination is set to true, so this block runs only on the first call that has a
                // destination.
                hasDestination = true;
                expireOnArrivalSeparator.setVisibility(View.VISIBLE);
                expireOnArrival.setVisibility(View.VISIBLE);
                // The listener is attached before setChecked, so restoring the loaded flag also
                // runs this activity's checked-change handling whenever it changes the state.
                expireOnArrival.setOnCheckedChangeListener(this);
                expireOnArrival.setChecked(recursive);
            }
        }
        // The cover stays over the form until either a ticket or onNoTicket arrives.
        hideCoverLayout();
    }

    @Override
    public void showError(int error) {
        Toast.makeText(this, getString(error), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finishEdited() {
        Intent intent = new Intent();
        // Callers read is_expired to tell an edit (false) from a stop (true); both cases return
        // RESULT_OK.
        intent.putExtra("is_expired", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finishExpired() {
        Intent intent = new Intent();
        intent.putExtra("is_expired", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onNoTicket() {
        hideCoverLayout();
    }

    @Override
    public void showStopDialog() {
        DialogFragment dialogFragment = new StopSharingDialog();
        dialogFragment.show(getSupportFragmentManager(), StopSharingDialog.TAG);
    }

    /**
     * Dismiss dialog and stop Briroto
     */
    @Override
    public void onPositive(DialogFragment frag) {
        frag.dismissAllowingStateLoss();
        // The stop is sent with data from the launching intent; with no intent the dialog only
        // closes.
        if (getIntent() != null) {
            presenter.stopBriroto(new ShareIntentData(getIntent()));
        }
    }

    @Override
    public void onNegative(DialogFragment frag) {
        frag.dismissAllowingStateLoss();
    }

    /**
     * Hide the cover layout
     */
    private void hideCoverLayout() {
        findViewById(R.id.cover_layout).setVisibility(View.GONE);
    }

    /**
     * Show the stop sharing view, hide the Briroto mark and set up the action bar
     */
    private void setupActionBar() {
        stopSharingView = findViewById(R.id.stop_sharing_view);
        stopSharingView.setVisibility(View.VISIBLE);
        stopSharingView.setOnClickListener(this);
        findViewById(R.id.briroto_mark).setVisibility(View.INVISIBLE);
        getSupportActionBar().setTitle(getString(R.string.g_text_edit_briroto));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.g_vf_icn_briroto_cancel);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.g_actionbar_background));
    }
}

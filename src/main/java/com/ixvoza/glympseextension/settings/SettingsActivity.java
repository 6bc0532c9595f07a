/*
 * Settings screen with switches for speed sharing, low power and metric units. onCreate creates
 * the presenter and attaches this view to it. When the API connects, the presenter starts loading,
 * and its config callback reaches onConfigLoaded. That method binds the views, sets the switches
 * and clears ignoreChecks. From then on, each user toggle updates the presenter or preferences and
 * calls ShareNotifier.sendRefreshViews with the extension's mimetype.
 */
package com.ixvoza.glympseextension.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.briroto.android.api.GConfig;
import com.garvivan.extension.library.parser.ExtensionInfo;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.base.BaseLocationActivity;
import com.ixvoza.glympseextension.base.MvpView;
import com.ixvoza.glympseextension.core.TicketController;
import com.ixvoza.glympseextension.extension.ShareNotifier;

public class SettingsActivity extends BaseLocationActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, SettingsContract.ConfigView {

    /**
     * True from onCreate until the end of onConfigLoaded; while it is true, onCheckedChanged does
     * nothing, so setting the switches from loaded state writes nothing back.
     */
    private boolean ignoreChecks;
    private SwitchCompat speedSharingSwitch;
    private SwitchCompat lowPowerSwitch;
    private SwitchCompat metricUnitsSwitch;
    private SettingsPresenter<MvpView> presenter;
    private GConfig config;
    private ExtensionInfo extensionInfo;
    private int versionTapCount;

    /**
     * Null until onCreate; onConfigLoaded and onCheckedChanged both read it.
     */
    SharedPreferences preferences = null;


    /**
     * Called from onConfigLoaded, so each config load looks up the views again, attaches
     * listeners, styles the action bar and resets the tap count.
     */
    private void bindBrirotoService() {

        speedSharingSwitch = (SwitchCompat) findViewById(R.id.tb_speed_sharing);
        speedSharingSwitch.setOnCheckedChangeListener(this);

        lowPowerSwitch = (SwitchCompat) findViewById(R.id.tb_low_power);
        lowPowerSwitch.setOnCheckedChangeListener(this);

        metricUnitsSwitch = (SwitchCompat) findViewById(R.id.tb_metric_units);
        metricUnitsSwitch.setOnCheckedChangeListener(this);


        getSupportActionBar().setWindowTitle(getString(R.string.g_briroto_settings));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.g_vf_icn_briroto_cancel);
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.g_actionbar_background));

        String versionText = getString(R.string.g_version, "3.02.25.200");
        TextView versionView = (TextView) findViewById(R.id.textview_version);
        versionView.setText(versionText);
        versionView.setOnClickListener(this);

        versionTapCount = 0;

    }


    @Override
    public void onConfigLoaded(GConfig c) {

        this.config = c;

        // The views must be bound before the switches can be set.
        bindBrirotoService();

        // With a null config the switches keep their layout defaults, but ignoreChecks is still
        // cleared below.
        if (config != null) {
            speedSharingSwitch.setChecked(config.isSharingSpeed());
            // Metric units default to true when the key has not been saved.
            metricUnitsSwitch.setChecked(preferences.getBoolean("use_metric_units", true));
            // Low power comes from the presenter, not from the "use_low_power" key written in
            // onCheckedChanged.
            lowPowerSwitch.setChecked(presenter.isLowPowerEnabled());
        }

        ignoreChecks = false;

    }

    @Override
    public void onBrirotoApiConnected(TicketController ticketController) {
        // The API must be attached first, because start2 reaches it through getBrirotoApi().
        presenter.attachBrirotoApi(ticketController);
        presenter.start2();

    }

    @Override
    public void onBrirotoServiceLost() {
        //NOT-USED
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

        if (!ignoreChecks) {

            if (speedSharingSwitch == compoundButton) {
                presenter.setSpeedSharing(b);
            } else if (lowPowerSwitch == compoundButton) {
                // Low power is both saved and pushed to the presenter; speed sharing goes only to
                // the presenter, and metric units only to preferences.
                preferences.edit().putBoolean("use_low_power", b).apply();
                presenter.setLowPower(b);
            } else if (metricUnitsSwitch == compoundButton) {
                preferences.edit().putBoolean("use_metric_units", b).apply();
            }

            // Runs for every switch once loading is done; extensionInfo is set in onCreate.
            ShareNotifier.sendRefreshViews(this, extensionInfo.mimetype);
        }

    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.textview_version) {
            versionTapCount++;
            // The count is never reset here, so the toast shows on the tenth tap and on every tap
            // after it.
            if (versionTapCount >= 10)
                Toast.makeText(this, "2018-08-06 14:45 - release", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.g_settings_activity);

            // Set before attachView, so any switch callbacks before the config loads are ignored.
            ignoreChecks = true;
            extensionInfo = ShareNotifier.getExtensionInfo(this);
            presenter = new SettingsPresenter<>();
            preferences = getSharedPreferences("settings_pref", MODE_PRIVATE);
            presenter.attachView(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's home arrow acts as the back button.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);

        }
    }

    @Override
    protected void onStart() {
        super.onStart();

    }
}

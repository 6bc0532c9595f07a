package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.BaseAdapter;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.SessionAPI;
import com.dortatra.wcl.api.SIMManagerDefinitions;
import com.calmetra.wmc.R;
import com.calmetra.wmc.UserInputImpl;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.settings.StateChangedHandler;
import com.calmetra.wmc.utils.CallPlusUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.JoynClientUtils;
import com.calmetra.wmc.utils.PreferenceUtils;

/**
 * Toggle of the service row of NewSettingsServiceOptionsFragment: stores the service state and
 * registers the session when it is turned on, or unregisters it when it is turned off.
 */
class SettingToggleListener implements StateChangedHandler {

    private final NewSettingsServiceOptionsFragment fragment;

    SettingToggleListener(NewSettingsServiceOptionsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object settingItem) {
        Activity host = fragment.activity;
        if (host == null) {
            return false;
        }

        if (!PreferenceUtils.getTermsAndConditionsAcceptance(host)) {
            // The terms come first
            Intent intent = host.getIntent();
            boolean isFromCallPlus = intent != null
                    && intent.getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", false);
            fragment.startActivity(IntentUtils.openTerms(host, isFromCallPlus));
            return false;
        }

        if (JoynClientUtils.handleMultipleClients(host)) {
            // Another client runs the service
            PreferenceUtils.setRcseState(host, false);
            return false;
        }

        if (!CallPlusUtils.canEnableRcseService(true)) {
            PreferenceUtils.setRcseState(host, false);
            fragment.updateSetting(fragment.serviceTitle,
                    host.getString(R.string.settings_service_enable_disable_subtitle), 0);
            return false;
        }

        boolean on = (Boolean) settingItem;
        fragment.scheduleRefresh();
        PreferenceUtils.setRcseState(host, on);
        if (on) {
            if (COMLibApp.comLibInstance().apis().simManager().getState() == SIMManagerDefinitions.State.ENABLED) {
                ControlManager.getInstance().registerSession();
            } else {
                UserInputImpl.setUserRequested(true);
                COMLibApp.comLibInstance().apis().simManager().reconfigure(0);
            }
        } else {
            fragment.unregisterIfDisabled();
        }
        fragment.updateState(SessionAPI.getSessionState());
        return true;
    }
}

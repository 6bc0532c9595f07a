/*
 * Shows one toggle item for enabling the service, with a subtitle that reflects whether the
 * session is disabled, disconnected, connecting or registered. The item is built once the activity
 * exists. While the fragment is resumed it listens for registration events and rewrites the
 * subtitle through updateState, which posts a list refresh to the UI thread. Pausing stops
 * listening, cancels any pending refresh timer and ends the session if the service has been
 * switched off.
 */
package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.settings.SettingsExternalActivity;
import com.calmetra.wmc.utils.CallPlusUtils;
import com.calmetra.wmc.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Service options settings fragment
 */
public class NewSettingsServiceOptionsFragment extends SettingsListFragment
        implements SessionAPI.EventRegistrationCallback {

    /**
     * Host activity
     */
    Activity activity;

    /**
     * Timer to delay the refresh of the service registration state
     */
    private Timer refreshTimer;

    // Service title
    String serviceTitle;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        buildSettingsList();
    }

    @Override
    public void onResume() {

        // Get view
        View v = getView();

        // Verify if call plus is installed, so we show the correct text
        if (v != null) {
            ListView lv = (ListView) v.findViewById(R.id.lv_base_list);
            if (activity != null) {
                // Checking the footer count keeps repeated resumes from adding the footer again.
                if (lv.getFooterViewsCount() == 0) {
                    if (CallPlusUtils.isCallPlusInstalled(activity)) {
                        // Inflate call plus settings footer
                        View footer = LayoutInflater.from(activity)
                                .inflate(R.layout.settings_service_options_footer, null);
                        ((TextView) footer.findViewById(R.id.tv_footer)).setText(getString(R.string.settings_service_footer));
                        lv.addFooterView(footer, null, false);
                    }
                }
            }
        }

        super.onResume();

        // Subscribing and then reading the current state at once shows the right subtitle even if
        // no event arrives while the screen is open.
        SessionAPI.subscribeRegistrationEvent(this);
        updateState(SessionAPI.getSessionState());
        PreferenceUtils.putBoolean(activity, "pending_setup_successful_notification", false);
    }

    @Override
    public void onPause() {
        super.onPause();

        SessionAPI.unsubscribeRegistrationEvent(this);

        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }

        // Runs after the timer is cancelled, so a switched-off service is unregistered when the
        // user leaves the screen.
        unregisterIfDisabled();
    }

    /**
     * Method to build the settings list
     */
    private void buildSettingsList() {
        settingItems = new ArrayList<>();

        // Get specific title when call plus is installed
        if (CallPlusUtils.isCallPlusInstalled(activity)) {
            // serviceTitle is kept in a field because it is both the item's title and the value
            // updateState later passes to updateSetting.
            serviceTitle = activity.getString(R.string.settings_service_title_with_callplus);
        } else {
            serviceTitle = activity.getString(R.string.settings_service_title);
        }

        boolean on = PreferenceUtils.isRcseEnabled(activity);
        boolean isRegistered = ControlManager.getInstance().isRegistered();
        // Initial subtitle: enabled and registered gives the connected text, enabled but not
        // registered gives the disconnected text, and disabled gives the enable/disable hint.
        String state = on ? (isRegistered ? activity.getString(R.string.settings_service_connected_subtitle) : activity.getString(R.string.settings_service_disconnected_subtitle))
                : activity.getString(R.string.settings_service_enable_disable_subtitle);

        settingItems.add(new SettingsItem(serviceTitle, state, R.layout.checkbox, on ? 1 : 0, new SettingToggleListener(this), serviceTitle));
    }

    @Override
    public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int retries) {
        updateState(state);
    }

    /**
     * Method to update the settings state
     */
    final void updateState(Session.SessionState state) {
        // activity is set in onActivityCreated, so events delivered before that are ignored.
        if (activity != null) {
            boolean on = PreferenceUtils.isRcseEnabled(activity);
            String subtitle = getStateText(activity, state);
            updateSetting(serviceTitle, subtitle, on ? 1 : 0);
            // The refresh is posted with runOnUiThread, so it runs on the UI thread whichever
            // thread delivered the registration event.
            activity.runOnUiThread(new SettingsStateUpdater(this));
        }
    }

    /**
     * Method to get connection information text
     *
     * @param context Context to be used
     * @param state Session registration state
     * @return Information text
     */
    public static String getStateText(Context context, Session.SessionState state) {
        String text;
        boolean on = PreferenceUtils.isRcseEnabled(context);

        // Registered shows the connected text even when the preference is off, and registering and
        // pending share the connecting text; any other state, for example unregistered with the
        // service disabled, gives the enable/disable hint, or the disconnected text when enabled.
        switch (state) {
            case REG_STATE_REGISTERED:
                text = context.getString(R.string.settings_service_connected_subtitle);
                break;
            case REG_STATE_REGISTERING:
            case REG_STATE_PENDING:
                text = context.getString(R.string.settings_service_connecting_subtitle);
                break;
            default:
                text = on ? context.getString(R.string.settings_service_disconnected_subtitle) : context
                        .getString(R.string.settings_service_enable_disable_subtitle);
                break;
        }
        return text;
    }

    /**
     * Method to schedule a task to refresh the state
     */
    final void scheduleRefresh() {
        // Cancelling the old timer first means each call restarts the one-second delay, so calls
        // less than a second apart produce a single refresh.
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
        refreshTimer = new Timer();
        SettingsRefreshTask refreshTask = new SettingsRefreshTask(this);
        // Runs once, 1000 ms later, on the timer's own thread rather than the UI thread.
        refreshTimer.schedule(refreshTask, 1000);
    }

    /**
     * Unregister the service if it is not enabled
     */
    final void unregisterIfDisabled() {
        // Verify if service is enabled
        if (!PreferenceUtils.isRcseEnabled(activity)) {
            // Flag the change when opened from the external settings activity
            if (activity instanceof SettingsExternalActivity) {
                // The shared enabled flag is set to true only when the host is
                // SettingsExternalActivity, before the session is unregistered.
                AppContextHolder.enabled = true;
            }

            ControlManager.getInstance().unregisterSession();
        }
    }

}

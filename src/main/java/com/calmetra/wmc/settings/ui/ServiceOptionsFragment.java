/*
 * Shows one switchable service row and keeps its subtitle in step with the session's registration
 * state. updateServiceItem builds the row. Its handler checks terms acceptance, multiple-client
 * conflicts and AppUtils.canEnableRcseService before it stores the Rcse preference and asks
 * ControlManager to register or unregister. While resumed, the fragment subscribes to registration
 * events, and each event, like each toggle, rewrites the subtitle through updateStateText and
 * getStateText. A one-second Timer and onPause both call unregisterIfDisabled, so a disabled
 * preference also leads to an unregister request.
 */
package com.calmetra.wmc.settings.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.api.SIMManagerDefinitions;
import com.dortatra.wcl.api.SessionAPI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.UserInputImpl;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.settings.SettingsExternalActivity;
import com.calmetra.wmc.settings.StateChangedHandler;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ServiceOptionsFragment extends SettingsListFragment implements SessionAPI.EventRegistrationCallback {

    /**
     * The host activity, captured in onActivityCreated. The row handler, the timer task and the
     * registration callback all read it.
     */
    private Activity activity;
    /**
     * Holds at most one pending delayed check: scheduleRcseCheck cancels the previous timer before
     * creating a new one, and onPause cancels and clears it.
     */
    private Timer timer;
    /**
     * Chosen in updateServiceItem. The same string is the row's key argument and the first
     * argument of every updateSetting call, so it must be set before any of them runs.
     */
    private String serviceTitle;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();

        updateServiceItem();
    }

    @Override
    public void onResume() {

        // Adds footer to list
        View baseView = getView();
        // The footer is added only when the list has none yet, so repeated resumes do not stack
        // copies. It is also only added when AppUtils.isCallPlusInstalled is true. The footer is
        // passed as not selectable.
        if (baseView != null) {
            ListView list = (ListView) baseView.findViewById(R.id.lv_base_list);
            if (activity != null && list.getFooterViewsCount() == 0 && AppUtils.isCallPlusInstalled(activity)) {
                View footerView = LayoutInflater.from(activity).inflate(R.layout.settings_service_options_footer, null);
                ((TextView) footerView.findViewById(R.id.tv_footer)).setText(getString(R.string.settings_service_footer));
                list.addFooterView(footerView, null, false);
            }
        }

        super.onResume();

        // Subscribing and then reading the current session state right away makes the row correct
        // before any new event arrives. onPause removes this subscription.
        COMLibApp.comLibInstance().apis().session().subscribeRegistrationEvent(this);
        updateStateText(COMLibApp.comLibInstance().apis().session().getSessionState());

        // Every resume resets the "pending_setup_successful_notification" flag to false.
        PreferencesHelper.putBoolean(activity, "pending_setup_successful_notification", false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribing stops events from reaching the paused fragment. Any pending timer is then
        // cancelled, and the check it would have run is done at once by unregisterIfDisabled.
        COMLibApp.comLibInstance().apis().session().unsubscribeRegistrationEvent(this);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        unregisterIfDisabled();
    }

    /**
     * The list holds only this one row. The subtitle comes from two values read now: enabled and
     * registered gives "connected"; enabled but not registered gives "disconnected"; disabled
     * gives the enable/disable hint whatever the registration state.
     */
    private void updateServiceItem() {
        settingItems = new ArrayList<>();
        if (AppUtils.isCallPlusInstalled(activity)) {
            serviceTitle = activity.getString(R.string.settings_service_title_with_callplus);
        } else {
            serviceTitle = activity.getString(R.string.settings_service_title);
        }
        boolean enabled = PreferencesHelper.isRcseEnabled(activity);
        boolean joynRegistered = ControlManager.getInstance().isRegistered();
        String subtitle;
        if (enabled) {
            if (joynRegistered) {
                subtitle = activity.getString(R.string.settings_service_connected_subtitle);
            } else {
                subtitle = activity.getString(R.string.settings_service_disconnected_subtitle);
            }
        } else {
            subtitle = activity.getString(R.string.settings_service_enable_disable_subtitle);
        }

        settingItems.add(new SettingsItem(serviceTitle, subtitle,
                R.layout.checkbox,
                enabled ? 1 : 0,
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, final Object param) {
                        // Outcomes by branch. No activity returns false. Terms not accepted opens
                        // the terms screen and returns false. A multiple-client conflict forces
                        // Rcse off and returns false. When canEnableRcseService(true) passes, the
                        // toggle is applied and true is returned. Otherwise Rcse is forced off,
                        // the row shows the enable/disable hint with state 0, and false is
                        // returned.
                        boolean result = false;
                        // The handler's own activity parameter shadows the field, so the field is
                        // reached through ServiceOptionsFragment.this.
                        if (ServiceOptionsFragment.this.activity == null) {
                            return false;
                        }
                        if (!PreferencesHelper.getTermsAndConditionsAcceptance(ServiceOptionsFragment.this.activity)) {
                            boolean isFromCallPlus = false;
                            Intent intent = ServiceOptionsFragment.this.activity.getIntent();
                            if (intent != null) {
                                // The terms screen is told whether this activity's intent carries
                                // the FROM_CALL_PLUS extra. The value defaults to false when there
                                // is no intent or no extra.
                                isFromCallPlus = intent.getBooleanExtra("com.ixvoza.messaging.intent.extra.FROM_CALL_PLUS", false);
                            }
                            startActivity(IntentUtils.openTerms(ServiceOptionsFragment.this.activity, isFromCallPlus));
                        } else if (com.calmetra.wmc.utils.JoynClientUtils.handleMultipleClients(activity)) {
                            PreferencesHelper.setRcseState(activity, false);
                        } else if (AppUtils.canEnableRcseService(true)) {

                            // Each accepted toggle restarts the one-second check. After rapid
                            // toggles, only the last one's check runs, and it reads whatever
                            // preference value the toggles left.
                            scheduleRcseCheck();

                            PreferencesHelper.setRcseState(activity, (Boolean) param);
                            if ((Boolean) param) {
                                updateSetting(serviceTitle, getString(R.string.settings_service_connecting_subtitle), 1);
                                // Enabling with the SIM manager already ENABLED registers the
                                // session directly. Otherwise the user-requested flag is set and
                                // the SIM manager is reconfigured.
                                if (COMLibApp.comLibInstance().apis().simManager().getState() == SIMManagerDefinitions.State.ENABLED) {
                                    // enable registrations
                                    ControlManager.getInstance().registerSession();
                                } else {
                                    // enable sim
                                    UserInputImpl.setUserRequested(true);
                                    COMLibApp.comLibInstance().apis().simManager().reconfigure(0);
                                }
                            } else {
                                // Disabling sets AppContextHolder.enabled to true only when the
                                // host is SettingsExternalActivity, then unregisters;
                                // unregisterIfDisabled repeats these same two steps.
                                if (ServiceOptionsFragment.this.activity instanceof SettingsExternalActivity) {
                                    AppContextHolder.enabled = true;
                                }
                                // unregister, but don't disable SIM manager
                                ControlManager.getInstance().unregisterSession();
                                updateSetting(serviceTitle, getString(R.string.settings_service_enable_disable_subtitle), 0);
                            }

                            // The subtitle is recomputed from the live session state, which can
                            // replace the text set just above. For example, switching off while
                            // the session still reports REG_STATE_REGISTERED shows "connected"
                            // until an event reports the change.
                            updateStateText(COMLibApp.comLibInstance().apis().session().getSessionState());
                            ServiceOptionsFragment.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ServiceOptionsFragment.this.adapter.notifyDataSetChanged();
                                }
                            });

                            result = true;

                        } else {
                            // set default false
                            PreferencesHelper.setRcseState(activity, false);
                            // update text
                            updateSetting(serviceTitle,
                                    getString(R.string.settings_service_enable_disable_subtitle), 0);
                        }

                        return result;
                    }
                },
                serviceTitle,
                false,
                AppUtils.canEnableRcseService(true)));
    }

    @Override
    public void onEventRegistration(Session.SessionState sessionState,
                                    Session.SessionRegistrationError sessionRegistrationError,
                                    int sipCause, int sipStatusCode) {
        // Every registration event is logged with its error and SIP values; only the state is
        // used, to rewrite the row.
        Logger.debug("NewSettingsServiceOptionsFragment", "onEventRegistration state=" + sessionState +
                "; error=" + sessionRegistrationError + "; reasonCause= " + sipCause
                + "; sipStatusCode= " + sipStatusCode);
        updateStateText(sessionState);
    }

    private void updateStateText(Session.SessionState state) {
        // Does nothing before activity is set. The row takes its check state from the stored
        // preference. The adapter refresh is posted to the UI thread, so it runs there whichever
        // thread called this method.
        if (activity != null) {
            boolean enabled = PreferencesHelper.isRcseEnabled(activity);
            updateSetting(serviceTitle, getStateText(activity, state), enabled ? 1 : 0);
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Maps a session state to subtitle text. REG_STATE_REGISTERED gives "connected".
     * REG_STATE_REGISTERING and REG_STATE_PENDING give "connecting". Any other state gives
     * "disconnected" when Rcse is enabled, and the enable/disable hint when it is not.
     */
    public static String getStateText(Context context, Session.SessionState sessionState) {
        String stateText;
        boolean enabled = PreferencesHelper.isRcseEnabled(context);
        switch (sessionState) {
            case REG_STATE_REGISTERED:
                stateText = context.getString(R.string.settings_service_connected_subtitle);
                break;

            case REG_STATE_REGISTERING:
            case REG_STATE_PENDING:
                stateText = context.getString(R.string.settings_service_connecting_subtitle);
                break;

            default:
                if (enabled) {
                    stateText = context.getString(R.string.settings_service_disconnected_subtitle);
                } else {
                    stateText = context.getString(R.string.settings_service_enable_disable_subtitle);
                }
        }
        return stateText;
    }

    /**
     * Cancels any earlier timer, then runs unregisterIfDisabled once on the Timer's own background
     * thread 1000 ms later.
     */
    private void scheduleRcseCheck() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                unregisterIfDisabled();
            }
        };
        timer.schedule(timerTask, 1000);
    }

    private void unregisterIfDisabled() {
        // Acts only when the Rcse preference is false, so callers such as onPause can call it
        // without checking first; with the preference on, it does nothing.
        if (!PreferencesHelper.isRcseEnabled(activity)) {
            if (activity instanceof SettingsExternalActivity) {
                AppContextHolder.enabled = true;
            }
            ControlManager.getInstance().unregisterSession();
        }
    }

}

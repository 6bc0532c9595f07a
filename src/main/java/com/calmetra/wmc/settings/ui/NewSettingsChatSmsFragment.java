/*
 * Builds the chat and SMS settings page as NewSetting rows: a service toggle, two more checkboxes,
 * and two rows that open other fragments. The service toggle writes the enabled flag and starts
 * registration or unregistration through ControlManager, changing its own row's hint and state
 * along the way. While resumed, the fragment listens for session registration events and rewrites
 * only the service row's hint from them. Since updateSetting changes rows only in memory, the
 * service toggle, the last active toggle and the event handler each post notifyDataSetChanged to
 * the UI thread afterwards.
 */
package com.calmetra.wmc.settings.ui;

import android.support.v4.app.FragmentActivity;
import android.widget.BaseAdapter;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.ServiceManagerData;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.SessionAPI;
import com.calmetra.wmc.UserInputImpl;
import com.calmetra.wmc.chats.ui.GroupChatEditAliasFragment;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.settings.ISettingAction;
import com.calmetra.wmc.utils.MultipleClients;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;

/**
 * New Settings Chat fragment.
 */
public class NewSettingsChatSmsFragment extends NewSettingsBaseFragment implements SessionAPI.EventRegistrationCallback {

    /**
     * With this constructor mActivity and mSettings stay null, which onEventRegistration checks
     * before doing anything.
     */
    public NewSettingsChatSmsFragment() {

    }

    /**
     * Constructor
     *
     * @param activity New Settings Activity
     */
    public NewSettingsChatSmsFragment(NewSettingsActivity activity) {
        super(activity);
        mSettings = new ArrayList<NewSetting>();
        // Enable Chat
        boolean isEnabled = Preferences.isRcseEnabled(activity);
        // Registration is read only once here. Later changes reach the row only through
        // onEventRegistration while the fragment is resumed.
        boolean isRegistered = ControlManager.getInstance().isRegistered();
        String hint = activity.getString(R.string.settings_service_enable_disable_subtitle);

        // Hint choice: disabled shows the enable/disable subtitle whatever the registration;
        // enabled and registered shows connected; enabled but unregistered shows disconnected.
        if (isEnabled) {
            if (isRegistered)
                hint = activity.getString(R.string.settings_service_connected_subtitle);
            else
                hint = activity.getString(R.string.settings_service_disconnected_subtitle);
        }

        mSettings.add(new NewSetting(activity.getString(R.string.settings_service_title),
                hint,
                R.layout.checkbox,
                isEnabled ? 1 : 0,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
                        boolean ret = false;
                        // When handleMultipleClients returns true, the flag is forced off and the
                        // method returns false without touching the row or the adapter. Otherwise
                        // the requested state is stored and true is returned.
                        if (MultipleClients.handleMultipleClients(activity)) {
                            // Disable settings if configured for another client
                            Preferences.setRcseState(activity, false);
                        } else {
                            Preferences.setRcseState(activity, (Boolean) newState);
                            if ((Boolean) newState) {
                                // The row shows connecting with state 1 before registration
                                // starts. If the service manager is already STATE_ENABLED, a
                                // session is registered directly; any other state sets
                                // UserInputImpl's user-requested flag and reconfigures instead.
                                // These getString calls go through the fragment, so it must be
                                // attached when the action runs.
                                updateSetting(getString(R.string.settings_service_title), getString(R.string.settings_service_connecting_subtitle), 1);
                                ServiceManagerData.State state = ServiceManagerAPI.getState();
                                if (state == ServiceManagerData.State.STATE_ENABLED) {
                                    ControlManager.getInstance().registerSession();
                                } else {
                                    UserInputImpl.setUserRequested(true);
                                    ServiceManagerAPI.reconfigure();
                                }
                            } else {
                                // Unregistration comes first, then the row is reset to the
                                // enable/disable subtitle with state 0.
                                ControlManager.getInstance().unregisterSession();
                                updateSetting(getString(R.string.settings_service_title), getString(R.string.settings_service_enable_disable_subtitle), 0);
                            }
                            // The updates above do not notify the adapter, so a refresh of the
                            // mAdapter created in the base onResume is posted to the UI thread.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mAdapter.notifyDataSetChanged();
                                }
                            });
                            ret = true;
                        }
                        return ret;
                    }
                }, activity.getString(R.string.settings_service_title)));
        // Use Last Active
        isEnabled = Preferences.isUseLastActiveEnabled();
        mSettings.add(new NewSetting(activity.getString(R.string.setting_last_active),
                activity.getString(R.string.setting_last_active_hint),
                R.layout.checkbox,
                isEnabled ? 1 : 0,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
                        // Each branch stores the flag under "use_last_active" and mirrors it in
                        // the row state, then posts an adapter refresh just as the service toggle
                        // does.
                        if ((Boolean) newState) {
                            Preferences.putBoolean(activity, "use_last_active", true);
                            updateSetting(getString(R.string.setting_last_active), 1);
                        } else {
                            Preferences.putBoolean(activity, "use_last_active", false);
                            updateSetting(getString(R.string.setting_last_active), 0);
                        }
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        return true;
                    }
                }, activity.getString(R.string.setting_last_active)));
        // Generate displayed notification
        isEnabled = Preferences.isSendImDisplayNotificationEnabled();
        mSettings.add(new NewSetting(activity.getString(R.string.setting_notification_displayed_notification_chat_title),
                activity.getString(R.string.setting_notification_displayed_notification_chat_hint),
                R.layout.checkbox,
                isEnabled ? 1 : 0,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
                        // Only the cached row state and the "im_send_display_notification"
                        // preference change here, and no adapter refresh is posted.
                        updateSetting(getString(R.string.setting_notification_displayed_notification_chat_title), (Boolean) newState ? 1 : 0);
                        Preferences.putBoolean(activity, "im_send_display_notification", (Boolean) newState);
                        return true;
                    }
                }, activity.getString(R.string.setting_notification_displayed_notification_chat_title)));
        // Set group chat alias
        mSettings.add(new NewSetting(activity.getString(R.string.setting_group_chat_alias_title),
                activity.getString(R.string.setting_group_chat_alias_hint),
                -1,
                -1,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
                        mActivity.replaceFragment(new GroupChatEditAliasFragment(),
                                R.string.setting_group_chat_alias_title, true);
                        return true;
                    }
                }, ""));
        // Add auto download setting
        mSettings.add(new NewSetting(activity.getString(R.string.setting_automatically_download),
                null,
                -1,
                -1,
                new ISettingAction() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object newState) {
                        // The new fragment receives mActivity, so it is built through its activity
                        // constructor rather than the no-argument one.
                        mActivity.replaceFragment(new NewSettingsSharingDownloadFragment(mActivity),
                                R.string.setting_automatically_download, true);
                        return true;
                    }
                }, ""));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribe session registration events
        SessionAPI.subscribeRegistrationEvent(this);
    }

    @Override
    public void onPause() {
        // Unsubscribing here pairs with onResume, so no registration events are handled between a
        // pause and the next resume.
        super.onPause();
        // Unsubscribe session registration events
        SessionAPI.unsubscribeRegistrationEvent(this);
    }

    @Override
    public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int statusCode) {
        // This returns early for an instance made with the no-argument constructor.
        if (mActivity == null || mSettings == null) {
            return;
        }
        // REGISTERED maps to connected, PENDING to connecting, and every other state to
        // disconnected. The error and status code are ignored, and only the hint changes. Example:
        // enabling sets connecting with state 1, and a later failed registration shows
        // disconnected while the state stays 1.
        switch (state) {
            case REG_STATE_REGISTERED:
                updateSetting(getString(R.string.settings_service_title),
                        getString(R.string.settings_service_connected_subtitle));
                break;
            case REG_STATE_PENDING:
                updateSetting(getString(R.string.settings_service_title),
                        getString(R.string.settings_service_connecting_subtitle));
                break;
            default:
                updateSetting(getString(R.string.settings_service_title),
                        getString(R.string.settings_service_disconnected_subtitle));
                break;
        }
        // A refresh is posted to the UI thread because updateSetting above changed the row only in
        // memory.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }
}

/*
 * Builds the chat and messaging settings list and keeps the service row's status text in step with
 * session registration. onActivityCreated fills settingItems: checkbox rows write each toggle into
 * preferences and into the row's own state through updateSetting, and the other rows swap in a
 * sub-screen through replaceFragment. onResume lets the base class bind the adapter, then
 * subscribes to registration events and refreshes the service row at once; onPause unsubscribes,
 * so events are handled only while the fragment is resumed. refreshServiceState rewrites the
 * service row and redraws the list on the UI thread.
 */
package com.calmetra.wmc.settings.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.widget.BaseAdapter;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.api.SessionAPI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.chats.ui.GroupChatAliasFragment;
import com.calmetra.wmc.settings.StateChangedHandler;
import com.calmetra.wmc.utils.CaCertificateValidator;
import com.calmetra.wmc.utils.PreferencesHelper;
import com.calmetra.wmc.utils.UiThreadUtils;
import com.calmetra.wmc.utils.UserManagerUtils;

import java.util.ArrayList;

public class ChatSmsSettingsFragment extends SettingsListFragment implements SessionAPI.EventRegistrationCallback {

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A fresh list is built here because the base onResume builds the adapter from
        // settingItems, which runs after this method.
        settingItems = new ArrayList<>();

        // Service options
        Context context = getContext();
        boolean isSystemUser = UserManagerUtils.isSystemUser(context);
        // The service row exists only for the system user with valid caps. Otherwise later calls
        // to refreshServiceState match no title and change nothing.
        if (isSystemUser && CaCertificateValidator.capsValid) {
            // The first status text comes from the session state at build time. onResume replaces
            // it straight away with the state read then.
            String serviceStatus = ServiceOptionsFragment.getStateText(context,
                    COMLibApp.comLibInstance().apis().session().getSessionState());
            settingItems.add(new SettingsItem(context.getString(R.string.settings_service_title),
                    serviceStatus,
                    new StateChangedHandler() {
                        @Override
                        public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object returnValue) {
                            // This does nothing unless the hosting activity is a
                            // NewSettingsActivity.
                            replaceFragment(new ServiceOptionsFragment(), R.string.settings_service_options_title, true);
                            return true;
                        }
                    }, context.getString(R.string.settings_service_title)));
        }

        // Use last active
        boolean isUseLastActiveEnabled = PreferencesHelper.isUseLastActiveEnabled();
        settingItems.add(new SettingsItem(context.getString(R.string.setting_last_active),
                context.getString(R.string.setting_last_active_hint),
                R.layout.checkbox,
                isUseLastActiveEnabled ? 1 : 0,
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object returnValue) {
                        // returnValue must be a Boolean. Any other type throws ClassCastException,
                        // and null throws NullPointerException on unboxing.
                        if ((boolean) returnValue) {
                            PreferencesHelper.setUseLastActiveEnabled(true);
                            // The row is found by its title text, so the row's state follows the
                            // stored value. Every row with the same title would be changed.
                            updateSetting(getString(R.string.setting_last_active), 1);
                        } else {
                            PreferencesHelper.setUseLastActiveEnabled(false);
                            updateSetting(getString(R.string.setting_last_active), 0);
                        }

                        UiThreadUtils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // The qualified this is needed because the handler's parameter
                                // named adapter hides the fragment's field.
                                ChatSmsSettingsFragment.this.adapter.notifyDataSetChanged();
                            }
                        });

                        return true;
                    }
                }, context.getString(R.string.setting_last_active)));

        // Send IMDN display notification
        boolean isSendImDisplayNotificationEnabled = PreferencesHelper.isSendImDisplayNotificationEnabled();
        settingItems.add(new SettingsItem(context.getString(R.string.setting_notification_displayed_notification_chat_title),
                context.getString(R.string.setting_notification_displayed_notification_chat_hint),
                R.layout.checkbox,
                isSendImDisplayNotificationEnabled ? 1 : 0,
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object returnValue) {
                        // The row state is set from the same Boolean that is stored on the next
                        // line. A true value becomes 1 and false becomes 0.
                        updateSetting(getString(R.string.setting_notification_displayed_notification_chat_title),
                                (boolean) returnValue ? 1 : 0);

                        PreferencesHelper.setSendImDisplayNotificationEnabled((boolean) returnValue);
                        return true;
                    }
                }, context.getString(R.string.setting_notification_displayed_notification_chat_title)));

        // Group chat alias
        settingItems.add(new SettingsItem(context.getString(R.string.setting_group_chat_alias_title),
                context.getString(R.string.setting_group_chat_alias_hint),
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object returnValue) {
                        replaceFragment(new GroupChatAliasFragment(), R.string.setting_group_chat_alias_title, true);
                        return true;
                    }
                }));

        // Automatically download
        settingItems.add(new SettingsItem(context.getString(R.string.setting_automatically_download),
                new StateChangedHandler() {
                    @Override
                    public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object returnValue) {
                        replaceFragment(new FileTransferSettingsFragment(), R.string.setting_automatically_download, true);
                        return true;
                    }
                }));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscribing after super.onResume ensures the adapter exists before an event can reach
        // refreshServiceState.
        COMLibApp.comLibInstance().apis().session().subscribeRegistrationEvent(this);

        // Events sent while paused were not received, so the current state is read directly rather
        // than waiting for the next event.
        Session.SessionState registrationState = COMLibApp.comLibInstance().apis().session().getSessionState();
        refreshServiceState(registrationState);

        // Reset pending setup successful notification flag
        PreferencesHelper.putBoolean(getContext(), "pending_setup_successful_notification", false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // This pairs with the subscribe in onResume, so a paused fragment gets no callbacks.
        COMLibApp.comLibInstance().apis().session().unsubscribeRegistrationEvent(this);
    }

    @Override
    public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError sessionRegistrationError, int i, int i1) {
        // The two int arguments are logged only, as reason cause and SIP status code. They have no
        // other effect.
        Logger.debug("NewSettingsChatSmsFragment", "onEventRegistration" + " state=" + state
                + "; error=" + sessionRegistrationError + "; reasonCause= " + i + "; sipStatusCode= " + i1);
        refreshServiceState(state);
    }

    private void refreshServiceState(Session.SessionState state) {
        // Registration events can arrive while the fragment is detached. getString would then
        // throw, so the update is skipped.
        if (getActivity() != null) {
            Context context = getContext();
            // The service row's state becomes 1 when RCSE is enabled in preferences and 0
            // otherwise. Its hint becomes the text for the given session state.
            boolean isRcseEditable = PreferencesHelper.isRcseEnabled(context);

            updateSetting(getString(R.string.settings_service_title),
                    ServiceOptionsFragment.getStateText(context, state),
                    isRcseEditable ? 1 : 0);

            // The redraw is posted to the UI thread because this method runs both from onResume
            // and from registration callbacks.
            UiThreadUtils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}

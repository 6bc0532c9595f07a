/*
 * Builds the notifications settings list: one entry opens the sounds fragment, and four checkbox
 * entries each show a stored boolean as 1 or 0. On a toggle, each checkbox action casts the new
 * value to Boolean, updates its own list item through updateSetting and then writes the
 * preference. updateSetting is called with the same title string that is passed as the setting's
 * last argument.
 */
package com.calmetra.wmc.settings.ui;

import android.support.v4.app.FragmentActivity;
import android.widget.BaseAdapter;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.settings.ISettingAction;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;

public class NewSettingsNotificationsFragment extends NewSettingsBaseFragment {

    /**
     * Leaves mSettings unassigned in this class; only the activity constructor builds the list.
     */
    public NewSettingsNotificationsFragment() {
        super();
    }

    public NewSettingsNotificationsFragment(NewSettingsActivity activity) {
        super(activity);

        // initialize settings list
        mSettings = new ArrayList<>();
        // notification sounds
        mSettings.add(new NewSetting(activity.getString(R.string.setting_notification_sound_title)
                , activity.getString(R.string.setting_notification_sound_hint)
                , -1
                , -1
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                // A sub-screen entry rather than a checkbox, so it passes -1 and an empty last
                // argument like the entries in the other fragments.
                mActivity.replaceFragment(new NewSettingsSoundsFragment(mActivity)
                        , R.string.setting_notification_sound_title
                        , true);
                return true;
            }
        }
        , ""));
        // display vibration
        mSettings.add(new NewSetting(activity.getString(R.string.setting_notification_display_vibration_title)
                , activity.getString(R.string.setting_notification_display_vibration_hint)
                , R.layout.checkbox
                , Preferences.hasNotificationVibration(activity)?1:0
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                // update settings list item's value
                updateSetting(getString(R.string.setting_notification_display_vibration_title), ((Boolean)val)?1:0);

                // update preference
                Preferences.setNotificationVibration(activity, (Boolean) val);
                return true;
            }
        }, activity.getString(R.string.setting_notification_display_vibration_title)));
        // chat heads
        mSettings.add(new NewSetting(activity.getString(R.string.setting_notification_chat_heads_title)
                , activity.getString(R.string.setting_notification_chat_heads_hint)
                , R.layout.checkbox
                , Preferences.hasNotificationChatHeads(activity)?1:0
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                // update settings list item's value
                updateSetting(getString(R.string.setting_notification_chat_heads_title), ((Boolean)val)?1:0);

                // update preference
                Preferences.setNotificationChatHeads(activity, (Boolean) val);
                return true;
            }
        }, activity.getString(R.string.setting_notification_chat_heads_title)));
        // group chat
        mSettings.add(new NewSetting(activity.getString(R.string.setting_notification_display_group_chat_title)
                , activity.getString(R.string.setting_notification_display_group_chat_hint)
                , R.layout.checkbox
                , Preferences.hasNotificationInGroupChat(activity) ? 1 : 0
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                // update settings list item's value
                updateSetting(getString(R.string.setting_notification_display_group_chat_title), ((Boolean)val)?1:0);

                // update preference
                Preferences.setNotificationInGroupChat(activity, (Boolean) val);

                return true;
            }
        }, activity.getString(R.string.setting_notification_display_group_chat_title)));
        // notification privacy
        mSettings.add(new NewSetting(activity.getString(R.string.settings_notification_privacy_title)
                , activity.getString(R.string.settings_notification_privacy_hint)
                , R.layout.checkbox
                , Preferences.getNotificationPrivacy(activity) ? 1 : 0
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                // As with the other checkboxes, the list item is updated before the privacy
                // preference is written.
                updateSetting(getString(R.string.settings_notification_privacy_title), ((Boolean) val) ? 1 : 0);
		Preferences.setNotificationPrivacy(activity, (Boolean) val);
                return true;
            }
        }, activity.getString(R.string.settings_notification_privacy_title)));
    }
}

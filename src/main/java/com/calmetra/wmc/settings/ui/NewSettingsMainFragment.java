/*
 * Builds the top-level settings list, in which each entry has a theme-resolved icon and opens its
 * category fragment through mActivity.replaceFragment. The addons entry is added only when the
 * plugins flag is on and the SettingsManager plugin list is not empty. onResume checks the plugin
 * list again and drops the entry once the list is empty. The blacklist and addons entries are kept
 * in fields so that onResume can remove them from mSettings.
 */
package com.calmetra.wmc.settings.ui;

import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.widget.BaseAdapter;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.blacklist.BlacklistManager;
import com.calmetra.wmc.chats.controllers.PluginController;
import com.calmetra.wmc.settings.ISettingAction;
import com.calmetra.wmc.settings.Setting;
import com.calmetra.wmc.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

public class NewSettingsMainFragment extends NewSettingsBaseFragment {

    /**
     * Removed in onResume once no numbers are blocked; in this class it is only ever assigned
     * null.
     */
    private NewSetting mBlackListSetting = null;
    /**
     * Holds the addons entry only while it is in mSettings, and goes back to null when onResume
     * removes it.
     */
    private NewSetting mPluginsSetting = null;

    /**
     * Leaves mSettings unassigned in this class; only the activity constructor builds the list.
     */
    public NewSettingsMainFragment() {
        super();
    }

    public NewSettingsMainFragment(NewSettingsActivity activity) {
        super(activity);

        // initialize settings list
        mSettings = new ArrayList<>();
        // look & feel
        final TypedValue typedValue = new TypedValue();
        // One TypedValue is reused for every icon, so each resourceId is read into its NewSetting
        // before the next resolveAttribute overwrites it.
        activity.getTheme().resolveAttribute(R.attr.lookFeelIcon, typedValue, true);
        mSettings.add(new NewSetting(
                typedValue.resourceId
                , activity.getString(R.string.setting_look_feel_title)
                , activity.getString(R.string.setting_look_feel_hint)
                , -1
                , -1
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                // A new category fragment is built on each tap, so every visit starts from freshly
                // read settings.
                mActivity.replaceFragment(new NewSettingsLookFeelFragment(mActivity)
                        , R.string.setting_look_feel_title
                        , true);
                return true;
            }
        }
                , ""));
        // chat
        activity.getTheme().resolveAttribute(R.attr.chatSmsIcon, typedValue, true);
        mSettings.add(new NewSetting(
                typedValue.resourceId
                , activity.getString(R.string.setting_chat_title)
                , activity.getString(R.string.setting_chat_hint)
                , -1
                , -1
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                mActivity.replaceFragment(new NewSettingsChatSmsFragment(mActivity)
                        , R.string.setting_chat_title
                        , true);
                return true;
            }
        }
                , ""));
        // sms & mms
        activity.getTheme().resolveAttribute(R.attr.sharingIcon, typedValue, true);
        mSettings.add(new NewSetting(
                typedValue.resourceId
                , activity.getString(R.string.setting_sms_mms_title)
                , activity.getString(R.string.setting_sms_mms_hint)
                , -1
                , -1
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                mActivity.replaceFragment(new NewSettingsSmsMmsFragment(mActivity)
                        , R.string.setting_sms_mms_title
                        , true);
                return true;
            }
        }
                , ""));
        // plugins support activated
        if (mActivity.getResources().getBoolean(R.bool.plugins_active)) {
            // Plugin options are loaded before the SettingsManager plugin list is read, and the
            // list size decides whether an addons entry is shown.
            PluginController.loadSettingsListOptions();
            List<Setting> pluginList = SettingsManager.getInstance().getPluginSettings();
            if(pluginList.size() > 0) {
                // addons
                activity.getTheme().resolveAttribute(R.attr.addonsIcon, typedValue, true);
                // The addons entry has an empty hint, unlike the other entries.
                mPluginsSetting = new NewSetting(
                	            typedValue.resourceId
                                , activity.getString(R.string.setting_header_addons)
                                , ""
                                , -1
                                , -1
                                , new ISettingAction() {
                            @Override
                            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                                mActivity.replaceFragment(new NewSettingsAddonsFragment(mActivity)
                                        , R.string.setting_header_addons
                                        , true);
                                return true;
                            }
                        }
                        , "");
                // Added after SMS and MMS and before notifications, so the list order depends on
                // this position in the constructor.
                mSettings.add(mPluginsSetting);
            }
        }
        // notifications
        activity.getTheme().resolveAttribute(R.attr.notificationsIcon, typedValue, true);
        mSettings.add(new NewSetting(
                typedValue.resourceId
                , activity.getString(R.string.setting_header_notification)
                , activity.getString(R.string.setting_notification_hint)
                , -1
                , -1
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                mActivity.replaceFragment(new NewSettingsNotificationsFragment(mActivity)
                        , R.string.setting_header_notification
                        , true);
                return true;
            }
        }
                , ""));
        // help & support
        activity.getTheme().resolveAttribute(R.attr.helpSupportIcon, typedValue, true);
        mSettings.add(new NewSetting(
                typedValue.resourceId
                , activity.getString(R.string.setting_header_help_support)
                , activity.getString(R.string.setting_help_support_hint)
                , -1
                , -1
                , new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter, Object val) {
                mActivity.replaceFragment(new NewSettingsHelpSupportFragment(mActivity)
                        , R.string.setting_header_help_support
                        , true);
                return true;
            }
        }
                , ""));
    }

    @Override
    public void onResume() {
        // The blacklist entry goes only when it is present and the blocked count is exactly zero.
        if (mBlackListSetting != null
                && BlacklistManager.getInstance().getTotalBlockedNumbersCount() == 0) {

            // removes black list option from the settings list
            mSettings.remove(mBlackListSetting);
            mBlackListSetting = null;
        }
        
        // The plugin check needs an existing addons entry and an adapter to refresh; otherwise
        // nothing is reloaded.
        if(getResources().getBoolean(R.bool.plugins_active) 
        		&& mPluginsSetting != null 
        		&& mAdapter != null) {
        	PluginController.loadSettingsListOptions();
        	List<Setting> pluginList = SettingsManager.getInstance().getPluginSettings();
        	if(pluginList.size() == 0) {
        		
                // Removal and the adapter refresh are posted together to the UI thread, so the
                // list and its view change in the same step.
                getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
			        	mSettings.remove(mPluginsSetting);
	            		mPluginsSetting = null;
	            		mAdapter.notifyDataSetChanged();
					}
                });
        	}
        }

        // The superclass onResume runs after any entries have been removed.
        super.onResume();
    }
}

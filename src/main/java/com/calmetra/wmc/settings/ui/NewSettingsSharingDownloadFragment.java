/*
 * Builds the three checkbox rows of the file-transfer auto-accept screen: Wi-Fi, mobile data and
 * roaming. Each row's initial state is read once from stored preferences and encoded as 1 for
 * checked or 0 for unchecked. When a row is toggled, its action writes a group of preferences
 * (images, videos and audios, plus one extra key for mobile data and for roaming) all from the
 * same boolean. It then asks the UI thread to update that row, identified by its title string, and
 * to refresh the inherited adapter.
 */
package com.calmetra.wmc.settings.ui;

import android.support.v4.app.FragmentActivity;
import android.widget.BaseAdapter;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.settings.ISettingAction;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;

/**
 * This is the Share/Download settings screen
 *
 */
public class NewSettingsSharingDownloadFragment extends NewSettingsBaseFragment {

    /**
     * Empty constructor.
     */
    public NewSettingsSharingDownloadFragment() {
    }

    /**
     * Constructor with activity.
     *
     * @param activity Activity instance
     */
    public NewSettingsSharingDownloadFragment(final NewSettingsActivity activity) {
        super(activity);

        // The list is replaced with a fresh one, and the order of the add calls below is the order
        // of the rows: Wi-Fi, mobile data, roaming.
        mSettings = new ArrayList<>();

        final String wifiTitle = activity.getString(R.string.file_transfer_wifi);
        String settingHintWiFi = activity.getString(R.string.file_transfer_setting_hint);
        // Only the images key decides the initial state, and it defaults to true when nothing is
        // stored. The videos and audios keys are written together with it, so they match it after
        // any toggle made here.
        boolean defaultWifi = Preferences.getBoolean(mActivity, "ft_auto_accept_wifi_images",
                true);
        mSettings.add(new NewSetting(wifiTitle, settingHintWiFi,
                R.layout.checkbox, defaultWifi ? 1 : 0, new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter,
                                          final Object value) {
                // The value must be a Boolean: a different type throws ClassCastException, and
                // null throws NullPointerException when unboxed.
                if ((Boolean) value) {
                    Preferences.putBoolean(activity, "ft_auto_accept_wifi_images", true);
                    Preferences.putBoolean(activity, "ft_auto_accept_wifi_videos", true);
                    Preferences.putBoolean(activity, "ft_auto_accept_wifi_audios", true);
                } else {
                    Preferences.putBoolean(activity, "ft_auto_accept_wifi_images", false);
                    Preferences.putBoolean(activity, "ft_auto_accept_wifi_videos", false);
                    Preferences.putBoolean(activity, "ft_auto_accept_wifi_audios", false);
                }

                // Converts back to the same 1/0 encoding used for the initial state, for example
                // unchecked gives 0.
                final int finalState = (Boolean) value ? 1 : 0;
                // runOnUiThread runs the Runnable at once if the caller is already on the UI
                // thread and otherwise posts it there, so the row update and notifyDataSetChanged
                // always run on the UI thread.
                NewSettingsSharingDownloadFragment.this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSetting(wifiTitle, finalState);
                        mAdapter.notifyDataSetChanged();
                    }
                });

                // The preferences are already written, and there is no failure path, so the action
                // always reports true.
                return true;
            }
        }, wifiTitle));

        final String mobileDataTitle = activity.getString(R.string.file_transfer_mobile_data);
        String settingHint = activity.getString(R.string.file_transfer_setting_hint);
        // As with Wi-Fi, only the images key sets the shown state, and it defaults to true.
        boolean defaultMobileData = Preferences.getBoolean(mActivity,
                "ft_auto_accept_mobile_images", true);
        mSettings.add(new NewSetting(mobileDataTitle, settingHint,
                R.layout.checkbox, defaultMobileData ? 1 : 0, new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter,
                                          final Object value) {
                if ((Boolean) value) {
                    Preferences.putBoolean(activity, "ft_auto_accept_mobile_images", true);
                    Preferences.putBoolean(activity, "ft_auto_accept_mobile_videos", true);
                    Preferences.putBoolean(activity, "auto_accept_mobile_audios", true);
                    // Besides the three booleans, an int summary is stored under "ft_auto_accept":
                    // 1 when enabled and 2 when disabled.
                    Preferences.putInt(activity, "ft_auto_accept", 1);
                } else {
                    Preferences.putBoolean(activity, "ft_auto_accept_mobile_images", false);
                    Preferences.putBoolean(activity, "ft_auto_accept_mobile_videos", false);
                    Preferences.putBoolean(activity, "auto_accept_mobile_audios", false);
                    Preferences.putInt(activity, "ft_auto_accept", 2);
                }

                final int finalState = (Boolean) value ? 1 : 0;
                NewSettingsSharingDownloadFragment.this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSetting(mobileDataTitle, finalState);
                        mAdapter.notifyDataSetChanged();
                    }
                });

                return true;
            }
        }, mobileDataTitle));

        final String roamingTitle = activity.getString(R.string.file_transfer_roaming);
        // The shown state comes from getAutoDownloadRoaming, not from any key read directly here,
        // so it reflects whatever that method reads.
        boolean defaultRoaming = Preferences.getAutoDownloadRoaming();
        mSettings.add(new NewSetting(roamingTitle, activity.getString(R.string.file_transfer_setting_hint),
                R.layout.checkbox, defaultRoaming ? 1 : 0, new ISettingAction() {
            @Override
            public boolean onStateChanged(FragmentActivity activity, BaseAdapter adapter,
                                          final Object value) {
                if ((Boolean) value) {
                    Preferences.putBoolean(activity, "ft_auto_accept_roaming_images", true);
                    Preferences.putBoolean(activity, "ft_auto_accept_roaming_videos", true);
                    Preferences.putBoolean(activity, "ft_auto_accept_roaming_audios", true);
                    // An extra "roaming_auto_accept" flag is written with the same value as the
                    // three roaming media keys.
                    Preferences.putBoolean(activity, "roaming_auto_accept", true);
                } else {
                    Preferences.putBoolean(activity, "ft_auto_accept_roaming_images", false);
                    Preferences.putBoolean(activity, "ft_auto_accept_roaming_videos", false);
                    Preferences.putBoolean(activity, "ft_auto_accept_roaming_audios", false);
                    Preferences.putBoolean(activity, "roaming_auto_accept", false);
                }

                final int finalState = (Boolean) value ? 1 : 0;
                NewSettingsSharingDownloadFragment.this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateSetting(roamingTitle, finalState);
                        mAdapter.notifyDataSetChanged();
                    }
                });

                return true;
            }
        }, roamingTitle));
    }
}

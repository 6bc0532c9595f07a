/*
 * Shows three checkboxes that switch automatic acceptance of file transfers on or off for mobile
 * data, Wi-Fi and roaming. Each row reads its starting state from preferences, and its
 * ISettingAction writes that network's group of boolean preferences before posting a UI-thread
 * update that finds the adapter row by its title. Rows go into a SparseArray keyed 0, 1 and 2, so
 * their order is the order they are built. mAdapter is assigned only after all three actions
 * exist, and the actions rely on it being set by the time a checkbox changes.
 */
package com.calmetra.wmc.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.components.ActionBar;
import com.calmetra.wmc.components.IAction;
import com.calmetra.wmc.utils.Preferences;
import com.calmetra.wmc.utils.Values;

public class SettingsFileTransfersFragment extends BaseFragment {

    private FragmentActivity mActivity;
    private TypedValue tv = new TypedValue();
    /**
     * Shared with the row actions, which update a row's state and refresh the list through it.
     */
    private SettingsListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TAG = "SettingsFileTransfersFragment";
        return inflater.inflate(R.layout.settings_filetransfers, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        if (mActivity != null) {
            setUIComponents();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Sets the UI components
     */
    private void setUIComponents() {

        addActionBar();

        // get components
        final ListView listView = (ListView) mActivity.findViewById(R.id.lv_file_transfer);

        // create file transfer settings
        SparseArray<Setting> settings = new SparseArray<Setting>();

        final String mobileDataTitle = getString(R.string.file_transfer_mobile_data);
        String description = getString(R.string.file_transfer_setting_hint);
        // The mobile row's starting state comes only from the images key, defaulting to true,
        // although its action writes the images, videos and audio keys together.
        boolean automaticImage = Preferences.getBoolean(mActivity, "ft_auto_accept_mobile_images", true);
        // The stored boolean is turned into the row state 1 or 0; the trailing mobileDataTitle is
        // the same string the action later passes to updateSetting to find this row.
        Setting setting = new Setting(mobileDataTitle, null, description, -1, R.layout.checkbox, automaticImage ? 1 : 0, Values.SETTINGS_PRIORITY_MESSAGES,
                "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", null,
                new ISettingAction() {

                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, final Object newState) {
                        // Computed once and captured by the Runnable below, so the row shows the
                        // same state that was just saved.
                        final int checkboxState = (Boolean) newState ? 1 : 0;
                        if ((Boolean) newState) {
                            Preferences.putBoolean(activity, "ft_auto_accept_mobile_images", true);
                            Preferences.putBoolean(activity, "ft_auto_accept_mobile_videos", true);
                            Preferences.putBoolean(activity, "auto_accept_mobile_audios", true);
                            // ft_auto_accept gets 1 when the mobile row is on and 2 when it is
                            // off; those are the only values written here.
                            Preferences.putInt(activity, "ft_auto_accept", 1);
                        } else {
                            Preferences.putBoolean(activity, "ft_auto_accept_mobile_images", false);
                            Preferences.putBoolean(activity, "ft_auto_accept_mobile_videos", false);
                            Preferences.putBoolean(activity, "auto_accept_mobile_audios", false);
                            Preferences.putInt(activity, "ft_auto_accept", 2);
                        }

                        // runOnUiThread runs the update at once when already on the UI thread and
                        // posts it otherwise; it uses the fragment's mActivity, not the activity
                        // parameter.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rows are matched by title, so the three titles must differ for
                                // each update to reach the right row.
                                mAdapter.updateSetting(mobileDataTitle, checkboxState);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        return true;
                    }
                }, false,
                mobileDataTitle);
        // Using the current size as the key gives keys 0, 1 and 2 for the three rows, matching
        // their list positions.
        settings.append(settings.size(), setting);

        final String wifiTitle = getString(R.string.file_transfer_wifi);
        // The Wi-Fi row likewise starts from the images key alone, defaulting to true.
        automaticImage = Preferences.getBoolean(mActivity, "ft_auto_accept_wifi_images", true);
        setting = new Setting(wifiTitle, null, description, -1, R.layout.checkbox, automaticImage ? 1 : 0, Values.SETTINGS_PRIORITY_MESSAGES,
                "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", null,
                new ISettingAction() {

                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, final Object newState) {
                        final int checkboxState = (Boolean) newState ? 1 : 0;
                        if ((Boolean) newState) {
                            Preferences.putBoolean(activity, "ft_auto_accept_wifi_images", true);
                            Preferences.putBoolean(activity, "ft_auto_accept_wifi_videos", true);
                            // Unlike the mobile-data row, the Wi-Fi action writes no
                            // ft_auto_accept value.
                            Preferences.putBoolean(activity, "ft_auto_accept_wifi_audios", true);
                        } else {
                            Preferences.putBoolean(activity, "ft_auto_accept_wifi_images", false);
                            Preferences.putBoolean(activity, "ft_auto_accept_wifi_videos", false);
                            Preferences.putBoolean(activity, "ft_auto_accept_wifi_audios", false);
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.updateSetting(wifiTitle, checkboxState);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        return true;
                    }
                }, false,
                wifiTitle);
        settings.append(settings.size(), setting);

        final String roamingTitle = getString(R.string.file_transfer_roaming);
        // The roaming row's starting state comes from Preferences.getAutoDownloadRoaming(), which
        // takes no context here, rather than from a key named in this file.
        automaticImage = Preferences.getAutoDownloadRoaming();
        setting = new Setting(roamingTitle, null, description, -1, R.layout.checkbox, automaticImage ? 1 : 0, Values.SETTINGS_PRIORITY_MESSAGES,
                "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", null,
                new ISettingAction() {

                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, BaseAdapter adapter, final Object newState) {
                        final int checkboxState = (Boolean) newState ? 1 : 0;
                        if ((Boolean) newState) {
                            Preferences.putBoolean(activity, "ft_auto_accept_roaming_images", true);
                            Preferences.putBoolean(activity, "ft_auto_accept_roaming_videos", true);
                            Preferences.putBoolean(activity, "ft_auto_accept_roaming_audios", true);
                            // Roaming writes a fourth key, roaming_auto_accept, alongside the
                            // three per-media keys.
                            Preferences.putBoolean(activity, "roaming_auto_accept", true);
                        } else {
                            Preferences.putBoolean(activity, "ft_auto_accept_roaming_images", false);
                            Preferences.putBoolean(activity, "ft_auto_accept_roaming_videos", false);
                            Preferences.putBoolean(activity, "ft_auto_accept_roaming_audios", false);
                            Preferences.putBoolean(activity, "roaming_auto_accept", false);
                        }

                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mAdapter.updateSetting(roamingTitle, checkboxState);
                                mAdapter.notifyDataSetChanged();
                            }
                        });
                        return true;
                    }
                }, false,
                roamingTitle);
        settings.append(settings.size(), setting);

        // add settings to adapter
        mAdapter = new SettingsListAdapter(mActivity, settings, 1, true);
        listView.setAdapter(mAdapter);
    }

    /**
     * Adds action bar to view
     */
    private void addActionBar() {

        ActionBar actionBar = (ActionBar) getView().findViewById(R.id.ab_actionbar);

        getActivity().getTheme().resolveAttribute(R.attr.customDialogSendMessage, tv, true);

        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowBackEnabled(true);
        actionBar.setDisplayShowSubtitleEnabled(false);

        // The back action reads tv when asked for its drawable, so the back-icon lookup below is
        // what it returns.
        actionBar.setBackAction(createBackAction());
        getActivity().getTheme().resolveAttribute(R.attr.actionBarBackIcon, tv, true);
        actionBar.setBackIcon(tv.resourceId);

        actionBar.setDisplayShowTitleIconEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        // The title is the automatic-download string rather than a file-transfer title.
        actionBar.setTitle(getString(R.string.setting_automatically_download));
    }

    /**
     * Create back action
     */
    private IAction createBackAction() {
        return new IAction() {

            @Override
            public void performAction(View view) {
                mActivity.onBackPressed();
            }

            @Override
            public int getDrawable() {
                return tv.resourceId;
            }
        };
    }

}

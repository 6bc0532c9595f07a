/*
 * Shows a one-row settings list whose checkbox turns the RCSE preference on or off and registers
 * or unregisters the session to match. When the activity exists, setUiComponents fills mSettings
 * through addSetting, then wraps that list in a NewSettingsListAdapter and attaches it to the list
 * view inflated in onCreateView, so rows must be added before the adapter is built.
 */
package com.calmetra.wmc.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.settings.ui.NewSetting;
import com.calmetra.wmc.settings.ui.NewSettingsListAdapter;
import com.calmetra.wmc.utils.Preferences;

import java.util.ArrayList;
import java.util.List;

public class SettingsExternalFragment extends BaseFragment {

    private List<NewSetting> mSettings;

    public SettingsExternalFragment() {
        TAG = "External Joyn Settings";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        if (activity != null) {
            setUiComponents();
        }
    }

    private void setUiComponents() {

        mSettings = new ArrayList<NewSetting>();

        boolean isEnabled = Preferences.isRcseEnabled(getActivity());
        // The row starts checked (state 1) when RCSE is enabled and unchecked (state 0) otherwise.
        addSetting(getString(R.string.setting_rcse_title), getString(R.string.setting_rcse_hint),
                R.layout.checkbox, !isEnabled ? 0 : 1, "com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM", new ISettingAction() {
                    @Override
                    public boolean onStateChanged(final FragmentActivity activity, final BaseAdapter adapter, final Object newState) {

                        // newState is cast to Boolean, so the caller must pass a Boolean; the
                        // preference is saved before the session call in both branches.
                        Preferences.setRcseState(activity, (Boolean) newState);

                        if ((Boolean) newState) {
                            ControlManager.getInstance().registerSession();
                        } else {
                            // Only the disable path raises the application-wide
                            // EXTERNAL_SETTINGS_UPDATED flag, and it does so before unregistering.
                            WmcApplication.EXTERNAL_SETTINGS_UPDATED = true;
                            ControlManager.getInstance().unregisterSession();
                        }
                        return true;
                    }
                }, true);

        NewSettingsListAdapter mAdapter = new NewSettingsListAdapter(getActivity(), mSettings);
        // getView() returns the layout inflated in onCreateView, which already exists by
        // onActivityCreated.
        ListView listSettings = (ListView) getView().findViewById(R.id.lv_base_list);
        listSettings.setAdapter(mAdapter);

        // A null divider removes the separator lines between rows.
        listSettings.setDivider(null);
    }

    private void addSetting(String title, String description, int layoutId, int settingState, String groupName,
                            ISettingAction iSettingAction, boolean checkStateOnClick) {
        // Each call appends, so rows appear in the order addSetting is called; the title is passed
        // both as the row text and as the last constructor argument.
        mSettings.add(new NewSetting(title, description, layoutId, settingState, iSettingAction, title));
    }

}

package com.calmetra.wmc.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ixvoza.messaging.R;
import com.calmetra.wmc.BaseFragment;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatManager;
import com.calmetra.wmc.contacts.ContactManager;

import java.util.Map;

public class SettingsBaseFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /* Parent Activity of the fragment */
    protected static FragmentActivity mActivity;

    /* Application context */
    protected Context mContext;

    /* Reference to the list of settings */
    protected SparseArray<Setting> mSettings;

    /* List adapter with items to display */
    protected static SettingsListAdapter mAdapter;

    /* List of active settings */
    protected Map<String, String> activeSettings;

    protected String TAG_MODULE = "More";

    public SettingsBaseFragment() {

        TAG = "Settings";
        // Resolved once per instance from the statusIcon theme attribute; getModuleImage returns
        // it.
        REF_ID = WmcApplication.getAttributeId(R.attr.statusIcon);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.settings_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mActivity is static, so every instance shares it and the most recently created
        // fragment's activity wins.
        mActivity = getActivity();

        if (mActivity != null) {

            mContext = mActivity.getApplicationContext();
            // Starts empty so getSettingWithTitle has an array to search before setUiComponents
            // replaces it.
            mSettings = new SparseArray<Setting>();
            updateSettings();
        }
    }

    /**
     * Updates existing setting or creates setting with this parameters if it does not yet exist
     * 
     * @param title Title of the setting
     * @param hint Hint of the setting
     * @param iconRef Resource id of the icon of the setting
     * @param layout Desired layout to be used
     * @param state State of the setting
     * @param action Interface to be called if an action is performed on the setting
     */
    public void addSetting(String settingId, String title, String subtitle, String hint, int iconRef,
            int layout, int state, int priority, String groupName,
            SparseArray<Setting> dependencies, ISettingAction action) {
        addSetting(settingId, title, subtitle, hint, iconRef, layout, state, priority,
                groupName, dependencies, action, false, "");
    }

    /**
     * Updates existing setting or creates setting with this parameters if it does not yet exist
     * 
     * @param title Title of the setting
     * @param hint Hint of the setting
     * @param iconRef Resource id of the icon of the setting
     * @param layout Desired layout to be used
     * @param state State of the setting
     * @param action Interface to be called if an action is performed on the setting
     * @param tag Additional identification of the setting
     */
    public void addSetting(String settingId, String title, String subtitle, String hint, int iconRef,
            int layout, int state, int priority, String groupName,
            SparseArray<Setting> dependencies, ISettingAction action, String tag) {
        addSetting(settingId, title, subtitle, hint, iconRef, layout, state, priority,
                groupName, dependencies, action, false, tag);
    }

    public void addSetting(String settingId, String title, String subtitle, String hint, int iconRef,
            int layout, int state, int priority, String groupName,
            SparseArray<Setting> dependencies, ISettingAction action, boolean isForceShow,
            String tag) {
        // Only ids present in activeSettings, or a null id, are registered; other ids are silently
        // ignored. activeSettings must be assigned before this runs, or containsKey throws
        // NullPointerException.
        if (activeSettings.containsKey(settingId) || settingId == null) {

            Setting setting = new Setting(title, subtitle, hint,
                    iconRef, layout, state, priority, groupName, dependencies, action, isForceShow,
                    tag);

            // Adds the setting if it is new, otherwise updates it. Whether it counts as new is
            // decided by SettingsManager.hasSetting.
            if (!SettingsManager.getInstance().hasSetting(setting)) {
                SettingsManager.getInstance().addSetting(setting);

            } else {
                SettingsManager.getInstance().updateSetting(setting);
            }
        }
    }

    /**
     * Create/Update setting(s)
     */
    protected void updateSettings() {
        // Clears first so the chat and contact managers rebuild from an empty set; doing it
        // afterwards would wipe what they just added.
        SettingsManager.getInstance().clearSettings();
        ChatManager.getInstanceInternal().setChatSettings();
        ContactManager.getInstanceInternal().setContactSettings();
    }

    /**
     * Fills the listView with the settings
     * 
     * @param settings list of settings to be shown
     */
    public void setUiComponents(SparseArray<Setting> settings) {
        mSettings = settings;
        // mAdapter is static and replaced on every call; onItemClick reads items from the clicked
        // list's own adapter instead.
        mAdapter = new SettingsListAdapter(getActivity(), mSettings, 1);

        ListView listSettings = (ListView)getView().findViewById(R.id.lv_base_list);
        listSettings.setAdapter(mAdapter);
        listSettings.setOnItemClickListener(this);
        listSettings.setDivider(null);
    }

    /**
     * Get the reference to the module image
     *
     * @return The reference to the module image
     */
    public int getModuleImage() {
        return REF_ID;
    }

    /**
     * Get the setting with a given title
     *
     * @param title The title
     * @return The setting with the given title
     */
    public Setting getSettingWithTitle(String title) {
        // Linear scan. The first setting whose title equals the argument exactly is returned, or
        // null if none matches or title is null.
        final int size = mSettings.size();
        for (int i = 0; i < size; i++) {
            Setting setting = mSettings.valueAt(i);

            if (setting.getTitle().equals(title)) {
                return setting;
            }
        }

        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mActivity == getActivity()) {
            mActivity = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

        // The item comes from the clicked list's own adapter, which the action also receives cast
        // to BaseAdapter.
        ISettingAction action = ((Setting)parent.getAdapter().getItem(pos)).getAction();

        // Skipped when the action is null or the fragment is detached.
        if (action != null && getActivity() != null) {
            action.onStateChanged(getActivity(), (BaseAdapter)parent.getAdapter(), true);
        }
    }
}

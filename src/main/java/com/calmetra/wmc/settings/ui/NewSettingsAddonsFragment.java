/*
 * Shows the add-on (plugin) settings as a list and keeps it current. The fragment registers with
 * ExtensionsManager on attach and unregisters on detach; while registered, each extension-list
 * change rebuilds the list. updateSettings builds NewSetting items from SettingsManager's plugin
 * settings, then on the UI thread swaps them into the inherited list and adapter and shows or
 * removes the toolbar delete action.
 */
package com.calmetra.wmc.settings.ui;

import android.app.Activity;

import com.garvivan.extension.manager.ExtensionsManager;
import com.calmetra.wmc.chats.controllers.PluginController;
import com.calmetra.wmc.settings.Setting;
import com.calmetra.wmc.settings.SettingsManager;

import java.util.ArrayList;
import java.util.List;

public class NewSettingsAddonsFragment extends NewSettingsBaseFragment implements
        ExtensionsManager.ExtensionListChangedListener {

    /**
     * Blank public constructor.
     */
    public NewSettingsAddonsFragment() {
    }

    /**
     * Default constructor.
     *
     * @param activity Instance of {@link NewSettingsActivity}.
     */
    public NewSettingsAddonsFragment(final NewSettingsActivity activity) {
        super(activity);
    }

    @Override
    public void onResume() {
        ((NewSettingsActivity) getActivity()).removeAllActions();
        // Actions are cleared first so that updateSettings alone decides whether the delete action
        // reappears.
        updateSettings();
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ((NewSettingsActivity) getActivity()).showDeleteAction();

        // Register plugin listener
        final ExtensionsManager manager = ExtensionsManager.getInstance(activity.getApplicationContext());
        // Paired with the unregister call in onDetach, so callbacks only reach this fragment while
        // it is attached.
        manager.registerExtensionListChangedListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        //Remove actions from toolbar
        ((NewSettingsActivity) getActivity()).removeAllActions();

        // Unregister plugin listener
        ExtensionsManager.getInstance(getActivity().getApplicationContext()).
                unregisterExtensionListChangedListener(this);
    }

    @Override
    public void onExtensionListChanged() {
        // Rebuilds the whole list rather than patching it, so added and removed extensions are
        // both reflected.
        updateSettings();
    }

    /**
     * Update list of settings item, addons only in this case.
     */
    private void updateSettings() {

        final ArrayList<NewSetting> newSettings = new ArrayList<>();

        // Retrieve settings
        PluginController.loadSettingsListOptions();

        final List<Setting> settings = SettingsManager.getInstance().getPluginSettings();
        // Configure settings
        for (Setting setting : settings) {
            // Icon, layout and state are all -1; only title, hint, both actions and tag come from
            // each plugin Setting.
            newSettings.add(new NewSetting(-1, setting.getTitle(), setting.getHint(), -1, -1, setting.getAction(),
                    setting.getSecondaryIAction(), setting.getTag()));
        }

        // getActivity() is dereferenced here, so updateSettings needs an attached activity when it
        // is called.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Update current list
                mSettings = newSettings;
                if (mAdapter != null) {
                    mAdapter.updateSettings(mSettings);
                }

                // The fragment may have detached before this ran.
                if (getActivity() == null) {
                    return;
                }
                // A non-empty list shows the delete action; an empty one removes every action.
                if (mSettings.size() > 0) {
                    ((NewSettingsActivity) getActivity()).showDeleteAction();
                } else {
                    ((NewSettingsActivity) getActivity()).removeAllActions();
                }
            }
        });
    }

}

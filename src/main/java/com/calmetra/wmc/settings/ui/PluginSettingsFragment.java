/*
 * Lists plugin settings from the settings registry and keeps the activity's delete actions in step
 * with whether any are listed. The list is rebuilt on resume and whenever the extension manager
 * reports a change, which the fragment registers for in onAttach and unregisters from in onDetach.
 */
package com.calmetra.wmc.settings.ui;

import android.app.Activity;

import com.garvivan.extension.manager.ExtensionsManager;
import com.calmetra.wmc.chats.controller.PluginFileTransferHelper;
import com.calmetra.wmc.settings.SettingItem;
import com.calmetra.wmc.settings.SettingsRegistryProvider;
import com.calmetra.wmc.utils.UiThreadUtils;

import java.util.ArrayList;

public class PluginSettingsFragment extends SettingsListFragment implements ExtensionsManager.ExtensionListChangedListener
{

	@Override
	public void onResume()
	{
		((NewSettingsActivity) getActivity()).removeAllActions();
		// Actions are cleared first; loadPluginSettings shows the delete action again if the list
		// is not empty.
		loadPluginSettings();
		super.onResume();
	}

	@Override
    public void onAttach(Activity activity)
    {
        // Always call the super method first
        super.onAttach(activity);

		// Add menu items.
		((NewSettingsActivity) getActivity()).showDeleteAction();

		ExtensionsManager.getInstance(activity.getApplicationContext()).registerExtensionListChangedListener(this);
    }

	@Override
	public void onDetach()
	{
		super.onDetach();
		((NewSettingsActivity) getActivity()).removeAllActions();
		ExtensionsManager.getInstance(getActivity().getApplicationContext()).unregisterExtensionListChangedListener(this);
	}

	@Override
	public void onExtensionListChanged()
	{
		loadPluginSettings();
	}

	/**
	 * Initialize plugin settings.
	 */
	private void loadPluginSettings()
	{
		// Each load starts a new list, so items from earlier loads are not kept.
		settingItems = new ArrayList<SettingsItem>();

        PluginFileTransferHelper.loadSettingsListOptions();

		for (SettingItem settingItem : SettingsRegistryProvider.getInstance().getPluginSettings())
		{
			settingItems.add(new SettingsItem(settingItem.getTitle(), settingItem.getHint(), settingItem.getAction(),
                    settingItem.getSecondaryIAction(), settingItem.getTag()));
		}

		UiThreadUtils.runOnUIThread(new Runnable()
		{
			@Override
			public void run()
			{
                // Notify the adapter
                if (adapter != null)
                    adapter.setItems(settingItems);

				// The runnable may run after the fragment is detached, when getActivity returns
				// null.
				if (getActivity() == null) return;
				int size = settingItems.size();
                if (size > 0) ((NewSettingsActivity) getActivity()).showDeleteAction();
                else ((NewSettingsActivity) getActivity()).removeAllActions();
			}
		});
	}
}

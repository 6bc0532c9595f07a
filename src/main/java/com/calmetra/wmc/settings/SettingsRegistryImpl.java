package com.calmetra.wmc.settings;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Class with responsibility of registering Settings on the Settings Screen.
 * If you need to add settings to the settings main screen please read documentation below
 */
class SettingsRegistryImpl implements PluginSettingsRegistry
{
    private boolean loaded = false;

    // Collection of all Dynamic settings
    private SparseArray<SettingItem> settings = new SparseArray<SettingItem>();

    /**
     * The plugin can add a Setting to the Settings Screen.
     *
     *
     * @param setting The setting to add
     */
    @Override
    public void addSetting(SettingItem setting)
    {
        // The key is one past the largest key so far. Without removals the keys are 0, 1, 2… in
        // insertion order.
        addSettingAt(setting,settings.size() == 0 ? 0 : settings.keyAt(settings.size() - 1) + 1);
    }

    /**
     * Update setting item with provided data
     *
     * @param setting The setting whose state and hint are copied to the non-separator settings with the same title
     */
    @Override
    public void updateSetting(SettingItem setting)
    {
        for(int i = 0; i < settings.size(); i++)
        {
            // Titles match ignoring case and separators are skipped. Every matching item is
            // updated, not just the first.
            if(settings.get(settings.keyAt(i)).getTitle().equalsIgnoreCase(setting.getTitle()) && !(settings.get(settings.keyAt(i))
                    .getGroupName().equalsIgnoreCase("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR")))
            {
                // Change settings value
                settings.get(settings.keyAt(i)).setState(setting.getState());
                settings.get(settings.keyAt(i)).setHint(setting.getHint());
            }
        }
    }

    /**
     * Checks if a setting is already on the list
     * @param setting The setting to look for
     * @return true if the first setting with the same title is an item, or a separator with the same priority
     */
    @Override
    public boolean hasSetting(SettingItem setting)
    {
        // Only the first setting with an equal title (case-sensitive here) decides the result. An
        // item always counts; a separator counts only with the same priority.
        boolean exists = false;

        for(int i = 0; i < settings.size(); i++)
        {
            if(settings.get(settings.keyAt(i)).getTitle().equals(setting.getTitle()))
            {
                if(settings.get(settings.keyAt(i)).getGroupName().equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_ITEM"))
                {
                    exists = true;
                }
                else if(settings.get(settings.keyAt(i)).getGroupName().equals("com.ixvoza.messaging.settings.SETTINGS_GROUP_SEPARATOR") &&
                        settings.get(settings.keyAt(i)).getPriority() == setting.getPriority())
                {
                    exists = true;
                }
                break;
            }
        }

        return exists;
    }

    /**
     * Method to add a Setting at a give position
     * @param setting The setting to add
     * @param position Where to add the setting
     */
    private void addSettingAt(SettingItem setting, int position)
    {
        settings.append(position,setting);
    }

    /**
     * Method to obtain the settings that belong to plugins
     * @return The settings with the plugin priority
     */
    @Override
    public List<SettingItem> getPluginSettings()
    {
        List<SettingItem> pluginSettings = new ArrayList<SettingItem>();
        SettingItem setting;
        for(int i = 0; i < settings.size(); i++)
        {
            setting = settings.get(settings.keyAt(i));
            // Priority 1000 marks settings added by plugins.
            if(setting.getPriority() == 1000)
            {
                pluginSettings.add(setting);
            }
        }
        return pluginSettings;
    }

    /**
     * Method to clear all Plugin Settings
     */
    @Override
    public void clearPluginSettings()
    {
        for(int i = 0; i < settings.size(); i++)
        {
            if(settings.get(settings.keyAt(i)).getPriority() == 1000)
            {
                settings.remove(settings.keyAt(i));
                // Removing shifts the following entries down one index, so i is stepped back to
                // avoid skipping one. For example, after removing index 2, the old index 3 is now
                // at 2.
                i--;
            }
        }
    }
}

package com.calmetra.wmc.settings;

import java.util.List;

/**
 * Interface responsible to connects the settings plugins registered with settings
 */
public interface PluginSettingsRegistry {
    /**
     * Get all registered setting items
     *
     * @return A list with all the registered setting items
     */
    List<SettingItem> getPluginSettings();

    /**
     * Update a specific setting
     *
     * @param item New setting information
     */
    void updateSetting(SettingItem item);

    /**
     * Add a new plugin setting
     *
     * @param item Plugin setting item
     */
    void addSetting(SettingItem item);

    /**
     * Checks if a specific setting is already available
     *
     * @param item Setting item
     * @return <code>True</code> if the setting exists, <code>false</code> otherwise
     */
    boolean hasSetting(SettingItem item);

    /**
     * Removes and clears all registered plugin settings
     */
    void clearPluginSettings();
}

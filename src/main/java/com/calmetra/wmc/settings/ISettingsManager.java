package com.calmetra.wmc.settings;

import android.util.SparseArray;

import java.util.List;

/**
 * Holds the application settings in a SparseArray keyed by each setting's containerID. addSetting
 * replaces any entry with the same containerID, while addSettings replaces the whole list and
 * relies on its keys matching the containerIDs. Plugin settings are kept in a separate list: the
 * updateSetting overloads add a setting there, or update its value only when the new value
 * differs, and clearPluginSettings empties it. setRcseSwitch changes the master switch and
 * propagates the new state to every existing setting.
 */
public interface ISettingsManager {

    /**
     * Adds or replaces a single setting on the settings list using its containerID as the hash
     * code.
     *
     * @param setting The setting object to be added to the list.
     */
    void addSetting(Setting setting);

    /**
     * Replaces the whole settings list with the given one. Keys from given list must match
     * the settings containerID, otherwise behavior is undefined.
     *
     * @param settingsList Sparse array of settings, keyed by containerID.
     */
    void addSettings(SparseArray<Setting> settingsList);

    /**
     * Clears all the settings list.
     *
     */
    void clearSettings();

    /**
     * Get the full settings list
     *
     * @return Full settings list
     */
    SparseArray<Setting> getSettingsList();

    /**
     * @return SparseArray ordered by updated sort index
     */
    SparseArray<Setting> getSettingsListOrdered();

    /**
     * Get the selected settings list.
     *
     * @param displayMode how the switch is to be displayed with the settings.
     * @param showDebug   whether or not to return the list containing the debug settings.
     * @return Selected settings list
     */
    SparseArray<Setting> getSelectedSettingsList(int displayMode, boolean showDebug);

    /**
     * Get the list if settings without the switch and the debug list.
     *
     * @param showAccountSettings whether or not to return the list containing the account settings.
     * @return Non selected settings list
     */
    SparseArray<Setting> getSelectedSettingsListNoSeparator(int showAccountSettings);

    /**
     * Verifies whether or not the switch setting is still active.
     *
     * @return true if it is active, false otherwise.
     */
    boolean isRcseSwitchEnabled();

    /**
     * Switches the applications master switch state and propagates this change to
     * all of the existing settings.
     *
     * @param isMasterSwitchEnabled whether or not master switch is to be enabled/disabled.
     */
    void setRcseSwitch(boolean isMasterSwitchEnabled);

    /**
     * Verifies if the setting is contained in the application's settings list or not.
     *
     * @param setting the setting to be verified
     * @return true if the setting is contained in the settings list, false otherwise.
     */
    boolean hasSetting(Setting setting);

    /**
     * Adds the setting received by param into the plugin settings list. If the setting has been
     * added before, then updates its value with the one received if different.
     *
     * @param setting the setting to be added.
     */
    void updateSetting(Setting setting);

    /**
     * Adds the setting given by its key and value into the plugin settings list. If the setting has been
     * added before, then updates its value with the one received if different.
     *
     * @param settingKey   the setting key.
     * @param settingValue the settings value.
     */
    void updateSetting(String settingKey, String settingValue);

    /**
     * Adds the setting received by param into the plugin  settings list. If the setting has been
     * added before, then updates its value with the one received if different.
     *
     * @param settingKey   the setting key.
     * @param settingLabel the setting label.
     * @param defValue     the setting default value.
     */
    void updateSetting(String settingKey, String settingLabel, int defValue);

    /**
     * Adds the setting received by param into the plugin  settings list. If the setting has been
     * added before, then updates its value with the one received if different.
     *
     * @param settingKey   the setting key.
     * @param settingValue the setting default value.
     */
    void updateSetting(String settingKey, int settingValue);

    /**
     * Gets the plugins settings list
     *
     * @return the plugin settings list
     */
    List<Setting> getPluginSettings();

    /**
     * Clears the plugin setting list
     */
    void clearPluginSettings();
}

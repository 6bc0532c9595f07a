package com.ixvoza.common_library.clientsettings;

import android.support.annotation.NonNull;

import com.ixvoza.common_library.clientsettings.entities.Value;
import com.ixvoza.common_library.clientsettings.exceptions.SettingsNotInitializedException;
import com.ixvoza.common_library.clientsettings.exceptions.UnknownSettingException;
import com.ixvoza.common_library.clientsettings.exceptions.WrongSettingTypeException;

import java.util.List;

/**
 * An API for reading client settings and subscribing to their changes.
 */
public interface IClientSettingsAPI {

    /**
     * Subscribe for a general event, when Client Configuration changes in any way
     *
     * @param cb                         The callback implementation to receive notifications when configuration changes.
     */
    void subscribeClientSettingsChangedEvent(@NonNull ClientSettingsChangedEventCallback cb);

    /**
     * UnSubscribe for any Client Configuration change events
     *
     * @param cb                         The cb implementation to receive notifications when configuration changes.
     */
    void unsubscribeClientSettingsChangedEvent(@NonNull ClientSettingsChangedEventCallback cb);

    /**
     * Get a setting as string
     *
     * @return the setting's value
     * @throws SettingsNotInitializedException
     *                                if settings are not initialized
     * @throws UnknownSettingException
     *                                if an invalid settingName was asked
     */
    @NonNull String getValueAsString(@NonNull final String settingName) throws SettingsNotInitializedException, UnknownSettingException;

    /**
     * Get a setting as boolean
     *
     * @return the setting's value
     * @throws SettingsNotInitializedException
     *                                if settings are not initialized
     * @throws UnknownSettingException
     *                                if an invalid settingName was asked
     * @throws WrongSettingTypeException
     *                                if the type of the setting cannot be returned as requested
     */
    boolean getValueAsBoolean(@NonNull final String settingName)
            throws SettingsNotInitializedException, UnknownSettingException, WrongSettingTypeException;

    /**
     * Get a setting as int
     *
     * @return the setting's value
     * @throws SettingsNotInitializedException
     *                                if settings are not initialized
     * @throws UnknownSettingException
     *                                if an invalid settingName was asked
     * @throws WrongSettingTypeException
     *                                if the type of the setting cannot be returned as requested
     */
    int getValueAsInt(@NonNull final String settingName) throws SettingsNotInitializedException, UnknownSettingException, WrongSettingTypeException;

    /**
     * Gets the default phone app whitelist
     *
     * @return list of Value objects representing the whitelist values
     */
    @NonNull List<Value> getDefaultPhoneAppWhitelist();

    /**
     * Gets the default phone app blacklist
     *
     * @return list of Value objects representing the blacklist values
     */
    @NonNull List<Value> getDefaultPhoneAppBlacklist();
}

package com.calmetra.wmc.utils;

import android.content.SharedPreferences;

import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.api.settings.AppSettingsDefinitions.MasterSwitch;
import com.dortatra.wcl.api.settings.SyncSettingKey;
import com.calmetra.wmc.WmcApplication;

/**
 * Maps a {@link SyncSettingKey} to the corresponding {@link com.calmetra.wmc.utils.PreferencesHelper}
 * preference key, storing values of type {@link T}.
 */
public final class SettingPreference<T> {
    /**
     * The {@link T} that will represent this {@link SettingPreference}.
     */
    private Class<T> valueClass;
    /**
     * The {@link String} key that will be used for retrieving/writing value in {@link com.calmetra.wmc.utils.PreferencesHelper}'s preference.
     */
    private String preferenceKey;
    /**
     * The {@link SyncSettingKey} referent to this {@link SettingPreference}.
     */
    private SyncSettingKey syncSettingKey;

    /**
     * Constructor for a {@link SettingPreference} object.
     *
     * @param valueClass The {@link T} expected for this object.
     * @param preferenceKey The {@link String} used as key in the {@link com.calmetra.wmc.utils.PreferencesHelper} preference for this object.
     * @param syncSettingKey The {@link SyncSettingKey} key for this object, or {@code null}.
     */
    public SettingPreference(Class<T> valueClass, String preferenceKey, SyncSettingKey syncSettingKey) {
        this.valueClass = valueClass;
        this.preferenceKey = preferenceKey;
        this.syncSettingKey = syncSettingKey;
    }

    /**
     * Method used to set a value for this {@link SettingPreference} in {@link com.calmetra.wmc.utils.PreferencesHelper} preference.
     *
     * If a {@link SyncSettingKey} is set, the COMLib app settings are also notified of the change.
     *
     * @param value {@link T} The value to be set for this {@link SettingPreference}. The value
     *              propagated must match the expected {@link T}.
     */
    public void setPreference(T value){
        // commit writes synchronously. To batch several settings into one commit, use the editor
        // overload.
        SharedPreferences.Editor editor = PreferencesHelper.getEditor(WmcApplication.getContext());
        setPreference(editor, value);
        // By the time this commit runs, the COMLib notification has already been sent.
        editor.commit();
    }

    /**
     * Same as {@link #setPreference(T)} however leaves out the flush of the {@param editor}. Client
     * that requires this functionality needs to call {@link SharedPreferences.Editor#commit()} after
     * making any changes to the given {@link android.content.SharedPreferences.Editor}.
     *
     * @param editor {@link android.content.SharedPreferences.Editor} The editor used to set the value associated to this {@link SettingPreference}.
     * @param value {@link T} The value to be set for this {@link SettingPreference}. The value
     *              propagated must match the expected {@link T}.
     */
    public void setPreference(SharedPreferences.Editor editor, T value){
        // Supported types are Boolean, Integer, String, Float, Long and MasterSwitch. Any other
        // class writes nothing but still reaches the sync notification. A value of the wrong type
        // throws ClassCastException, and a null Boolean, Integer, Float or Long throws
        // NullPointerException on unboxing.
        if (valueClass == Boolean.class) {
            editor.putBoolean(preferenceKey, (Boolean) value);
        } else if (valueClass == Integer.class) {
            editor.putInt(preferenceKey, (Integer) value);
        } else if (valueClass == String.class) {
            editor.putString(preferenceKey, (String) value);
        } else if (valueClass == Float.class) {
            editor.putFloat(preferenceKey, (Float) value);
        } else if (valueClass == Long.class) {
            editor.putLong(preferenceKey, (Long) value);
        } else if (valueClass == MasterSwitch.class) {
            MasterSwitch fromValue = (MasterSwitch) value;
            // MasterSwitch is stored as a boolean. Only MASTER_SWITCH_ENABLED is true; any other
            // value, null included, is false.
            editor.putBoolean(preferenceKey, fromValue == MasterSwitch.MASTER_SWITCH_ENABLED);
        }

        if(syncSettingKey != null) {
            // The value as given, not its stored form, is passed to COMLib.
            COMLibApp.getAppSettings().notifySettingChanged(syncSettingKey, value);
        }
    }

    /**
     * Method used to retrieve a value for this {@link SettingPreference} in {@link com.calmetra.wmc.utils.PreferencesHelper} preference.
     *
     * @param defaultValue {@link T} The default value to be returned case value was not found in {@link com.calmetra.wmc.utils.PreferencesHelper} preference.
     * @return {@link T} The value found for this {@link SettingPreference}, or {@code null} if
     * the value type is not supported.
     */
    public T getPreference(T defaultValue){
        return getPreference(PreferencesHelper.getPreferences(WmcApplication.getContext()), defaultValue);
    }

    /**
     * Same as {@link #getPreference(T)} but instead is passed as argument instance of
     * {@link android.content.SharedPreferences} in order to be used to retrieve the value
     * associated to this {@link SettingPreference}.
     *
     * @param preferences {@link android.content.SharedPreferences} The preferences used to retrieve
     *                    the associated value to this {@link SettingPreference}.
     * @param defaultValue {@link T} The default value to be returned case value was not found.
     * @return {@link T} The value found for this {@link SettingPreference}, or {@code null} if
     * the value type is not supported.
     */
    @SuppressWarnings("unchecked")
    public T getPreference(SharedPreferences preferences, T defaultValue){
        // Stays null for an unsupported class.
        T returnValue = null;
        if (valueClass == Boolean.class) {
            // defaultValue must not be null for Boolean, Integer, Float or Long, because unboxing
            // it throws NullPointerException. A String default may be null.
            returnValue = (T) Boolean.valueOf(preferences.getBoolean(preferenceKey, (Boolean) defaultValue));
        } else if (valueClass == Integer.class) {
            returnValue = (T) Integer.valueOf(preferences.getInt(preferenceKey, (Integer) defaultValue));
        } else if (valueClass == String.class) {
            returnValue = (T) preferences.getString(preferenceKey, (String) defaultValue);
        } else if (valueClass == Float.class) {
            returnValue = (T) Float.valueOf(preferences.getFloat(preferenceKey, (Float) defaultValue));
        } else if (valueClass == Long.class) {
            returnValue = (T) Long.valueOf(preferences.getLong(preferenceKey, (Long) defaultValue));
        } else if (valueClass == MasterSwitch.class) {
            // Read back as a boolean: true maps to ENABLED and false to DISABLED. A null default
            // reads as DISABLED.
            boolean savedValue = preferences.getBoolean(preferenceKey, defaultValue == MasterSwitch.MASTER_SWITCH_ENABLED);
            returnValue = (T) ( savedValue ? MasterSwitch.MASTER_SWITCH_ENABLED : MasterSwitch.MASTER_SWITCH_DISABLED);
        }
        return returnValue;
    }

    /**
     * Check if this {@link SettingPreference} is already present in {@link PreferencesHelper} or not.
     *
     * @return {@code true} if this {@link SettingPreference} was already saved in
     * {@link PreferencesHelper} or {@code false} otherwise.
     */
    public boolean isSavedInPreferences(){
        // Checks the PreferencesHelper store, not any SharedPreferences passed to getPreference.
        return PreferencesHelper.contains(WmcApplication.getContext(), preferenceKey);
    }
}

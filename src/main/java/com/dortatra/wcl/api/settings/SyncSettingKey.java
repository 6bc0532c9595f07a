/*
 * The key type that AppSettingsInterface's notify methods accept; Param1 and Param2 only type
 * those methods' parameters.
 */
package com.dortatra.wcl.api.settings;

public class SyncSettingKey<TValueType, Param1, Param2> extends SettingKey<TValueType>
{
	protected SyncSettingKey(Settings.SettingId id, SettingValue.Type settingValueType)
	{
		super(id, settingValueType);
	}

	protected SyncSettingKey(Settings.SettingId id, SettingValue.Type settingValueType, Class<TValueType> clazz)
	{
		super(id, settingValueType, clazz);
	}
}

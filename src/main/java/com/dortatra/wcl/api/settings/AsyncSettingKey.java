/*
 * Marks a setting key as asynchronous; Param1 and Param2 exist only in the type and are not
 * stored.
 */
package com.dortatra.wcl.api.settings;

public class AsyncSettingKey<TValueType, Param1, Param2> extends SettingKey<TValueType>
{
	protected AsyncSettingKey(Settings.SettingId id, SettingValue.Type settingValueType)
	{
		super(id, settingValueType);
	}

	protected AsyncSettingKey(Settings.SettingId id, SettingValue.Type settingValueType, Class<TValueType> clazz)
	{
		super(id, settingValueType, clazz);
	}
}

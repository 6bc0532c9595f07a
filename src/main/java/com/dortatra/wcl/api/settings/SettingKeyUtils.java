/*
 * Factory methods for sync and async keys, callable from the same package and subclasses. The type
 * arguments are inferred from the assignment target, so a declaration fixes the value and
 * parameter types. The Class-taking variants are the ones that enable enum ordinal conversion.
 * Without them, values are cast directly.
 */
package com.dortatra.wcl.api.settings;

public class SettingKeyUtils
{
	protected static <TValueType, Param1, Param2> AsyncSettingKey<TValueType, Param1, Param2> newAsyncKey(Settings.SettingId id, SettingValue.Type settingValueType)
	{
		return new AsyncSettingKey<TValueType, Param1, Param2>(id, settingValueType);
	}

	protected static <TValueType, Param1, Param2> AsyncSettingKey<TValueType, Param1, Param2> newAsyncKey(Settings.SettingId id, SettingValue.Type settingValueType, Class<TValueType> clazz)
	{
		return new AsyncSettingKey<TValueType, Param1, Param2>(id, settingValueType, clazz);
	}

	protected static <TValueType, Param1, Param2> SyncSettingKey<TValueType, Param1, Param2> newSyncKey(Settings.SettingId id, SettingValue.Type settingValueType)
	{
		return new SyncSettingKey<TValueType, Param1, Param2>(id, settingValueType);
	}

	protected static <TValueType, Param1, Param2> SyncSettingKey<TValueType, Param1, Param2> newSyncKey(Settings.SettingId id, SettingValue.Type settingValueType, Class<TValueType> clazz)
	{
		return new SyncSettingKey<TValueType, Param1, Param2>(id, settingValueType, clazz);
	}
}

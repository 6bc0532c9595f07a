/*
 * Binds a setting id to a SettingValue type and converts typed Java values to and from
 * SettingValue. Enum-backed keys travel as their ordinal.
 */
package com.dortatra.wcl.api.settings;

public class SettingKey<TValueType>
{
	private Settings.SettingId        mId;
	private SettingValue.Type    mValueType;
	private boolean          mIsEnum;
	private Class<TValueType> mClazz;

	public Settings.SettingId getId()
	{
		return mId;
	}

	public SettingValue.Type getValueType()
	{
		return mValueType;
	}

	protected SettingKey(Settings.SettingId id, SettingValue.Type settingValueType)
	{
		mId = id;
		mValueType = settingValueType;
		mIsEnum = false;
		mClazz = null;
	}

	/**
	 * clazz must not be null, because isEnum is called on it at once.
	 */
	protected SettingKey(Settings.SettingId id, SettingValue.Type settingValueType, Class<TValueType> clazz)
	{
		mId = id;
		mValueType = settingValueType;
		mClazz = clazz;
		mIsEnum = mClazz.isEnum();
	}

	public TValueType fromSettingValue(SettingValue settingValue)
	{
		// For an enum key, the payload must be an Integer ordinal; for example, 2 with
		// VideoQuality gives VIDEO_QUALITY_GOOD, while 9 would throw
		// ArrayIndexOutOfBoundsException.
		return mIsEnum ? mClazz.getEnumConstants()[(Integer)settingValue.getValue()] : (TValueType)settingValue.getValue();
	}

	public SettingValue toSettingValue(TValueType value)
	{
		// The reverse of fromSettingValue: an enum maps to its ordinal, so VIDEO_QUALITY_BEST
		// becomes 3, and any other value is wrapped as is.
		return mIsEnum ? new SettingValue(((Enum)value).ordinal(), mValueType) : new SettingValue(value, mValueType);
	}
}

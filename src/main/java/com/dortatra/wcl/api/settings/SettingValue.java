/*
 * Pairs an untyped payload with a Type tag naming its kind. The public constructor stores both
 * exactly as given, and getters return them unchanged.
 */
package com.dortatra.wcl.api.settings;

public class SettingValue
{
	public enum Type
	{
		TYPE_BOOL,
		TYPE_INT32,
		TYPE_INT64,
		TYPE_UINT32,
		TYPE_UINT64,
		TYPE_STRING,
		TYPE_VECTOR_STRING,
		TYPE_PAIR_BOOL_URI,
		TYPE_MAP_STRING_STRING,
		TYPE_VECTOR_PAIR_STRING_STRING;

		/**
		 * Maps 0–9 to the constants in declaration order; any other value yields null.
		 */
		private static Type fromInt(int iValue)
		{
			switch ( iValue )
			{
				case 0: return TYPE_BOOL;
				case 1: return TYPE_INT32;
				case 2: return TYPE_INT64;
				case 3: return TYPE_UINT32;
				case 4: return TYPE_UINT64;
				case 5: return TYPE_STRING;
				case 6: return TYPE_VECTOR_STRING;
				case 7: return TYPE_PAIR_BOOL_URI;
				case 8: return TYPE_MAP_STRING_STRING;
				case 9: return TYPE_VECTOR_PAIR_STRING_STRING;
			}

			return null;
		}
	}
	private Object             mValue;
	private Type mType;

	public SettingValue(Object value, Type type)
	{
		mValue = value;
		mType = type;
	}

	public Object getValue()
	{
		return mValue;
	}

	public Type getType()
	{
		return mType;
	}

	/**
	 * Private, so other classes must use the two-argument constructor; this one leaves both fields
	 * null.
	 */
	private SettingValue()
	{

	}
}

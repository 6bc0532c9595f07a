package com.dortatra.wcl.api.settings;

/**
 * Shared setting enums and integer constants. AppSettingsInterface implements this interface, so
 * these nested types are visible there unqualified.
 */
public interface AppSettingsDefinitions
{
	/**
	 * Ids passed as contextId to getFormattedString. They are plain ints, so existing values must
	 * not change.
	 */
	public final static class FormattedStringContext
	{
		/**
		 * The text to show in FT transfer UI.
		 */
		public static final int FORMATTED_STRING_FT_HTTP				= 0;

		/**
		 * The text to show to notify geolocation data.
		 */
		public static final int FORMATTED_STRING_GEOLOCATION_HTTP			= 1;

		/**
		 * The text to show in log of SMS when a Call Composer Invite is received.
		 */
		public static final int FORMATTED_STRING_CALL_COMPOSER				= 2;

		/**
		 * The text to show in log of CPM when object is missed.
		 */
		public static final int FORMATTED_STRING_CALL_UNANSWERED			= 3;

		/**
		 * The text to show in notification and call log when a text message is sent/received during a call.
		 */
		public static final int FORMATTED_STRING_CALL_IN_CALL_SHARING_TEXT		= 4;

		/**
		 * The text to show in notification and call log when a file transfer is started/received during a call.
		 */
		public static final int FORMATTED_STRING_CALL_IN_CALL_SHARING_FILE		= 5;

		/**
		 * The text to show in notification and call log when a location message is sent/received during a call.
		 */
		public static final int FORMATTED_STRING_CALL_IN_CALL_SHARING_LOCATION	= 6;

		/**
		 * The text to show in notification and call log when a message/file transfer is received from invalid peer (a phone number we couldn't well parse and all alias that couldn't be resolved to a valid phone number).
		 */
		public static final int FORMATTED_STRING_INVALID_PEER				= 7;

		/**
		 * Private constructor: the class holds constants only and cannot be instantiated.
		 */
		private FormattedStringContext()
		{

		}
	}

	public enum MasterSwitch
	{
		MASTER_SWITCH_ENABLED,
		MASTER_SWITCH_DISABLED,
		MASTER_SWITCH_DISABLED_ON_ROAMING;

		/**
		 * Maps 0..2 to the constant of the same position. Any other value returns null, so callers
		 * must handle null. The cases follow declaration order, so reordering the constants needs
		 * the switch changed too.
		 */
		public static MasterSwitch fromInt(int versionInt)
		{
			MasterSwitch version = null;

			switch ( versionInt )
			{
				case 0:
				{
					version = MASTER_SWITCH_ENABLED;
					break;
				}

				case 1:
				{
					version = MASTER_SWITCH_DISABLED;
					break;
				}

				case 2:
				{
					version = MASTER_SWITCH_DISABLED_ON_ROAMING;
					break;
				}
			}

			return version;
		}
	}

	public final static class Sound
	{
		public static final int SOUND_CALL_BUSY				= 0;
		public static final int SOUND_CALL_CALLING				= 1;
		public static final int SOUND_CALL_DIAL					= 2;
		public static final int SOUND_CALL_END					= 3;
		public static final int SOUND_CALL_RINGING				= 4;
		public static final int SOUND_CALL_WAITING				= 5;
		public static final int SOUND_CALL_FAST_BUSY			= 6;

		private Sound()
		{

		}
	}


	/**
	 * One bit per network type, so flags can be OR-ed together. For example, WIFI | LTE = 0x01 |
	 * 0x20 = 0x21.
	 */
	public final static class NetworkType
	{
		public static final int NETWORK_TYPE_NONE		= 0x00000000;
		public static final int NETWORK_TYPE_WIFI		= 0x00000001;
		public static final int NETWORK_TYPE_EDGE		= 0x00000002;
		public static final int NETWORK_TYPE_GPRS		= 0x00000004;
		public static final int NETWORK_TYPE_UMTS		= 0x00000008;
		public static final int NETWORK_TYPE_HSPA		= 0x00000010;
		public static final int NETWORK_TYPE_LTE		= 0x00000020;

		/**
		 * Union of the six flags above: 0x01+0x02+0x04+0x08+0x10+0x20 = 0x3F. A new flag must also
		 * be added here.
		 */
		public static final int NETWORK_TYPE_ALL		= 0x0000003F;
	}

	public enum VideoQuality
	{
		VIDEO_QUALITY_LOW,
		VIDEO_QUALITY_AVERAGE,
		VIDEO_QUALITY_GOOD,
		VIDEO_QUALITY_BEST;

		/**
		 * Same rule as MasterSwitch.fromInt, with the range 0..3. Other values give null.
		 */
		public static VideoQuality fromInt(int versionInt)
		{
			VideoQuality version = null;

			switch ( versionInt )
			{
				case 0:
				{
					version = VIDEO_QUALITY_LOW;
					break;
				}

				case 1:
				{
					version = VIDEO_QUALITY_AVERAGE;
					break;
				}

				case 2:
				{
					version = VIDEO_QUALITY_GOOD;
					break;
				}

				case 3:
				{
					version = VIDEO_QUALITY_BEST;
					break;
				}
			}

			return version;
		}
	}

	public enum SharePresenceInfo
	{
		SHARE_PRESENCE_INFO_CONTACTS_ONLY,
		SHARE_PRESENCE_INFO_CONTACTS_ONLY_PUBLIC_ALIAS,
		SHARE_PRESENCE_INFO_ALL;

		/**
		 * Maps 0..2 in declaration order. Other values give null.
		 */
		public static SharePresenceInfo fromInt(int versionInt)
		{
			SharePresenceInfo version = null;

			switch ( versionInt )
			{
				case 0:
				{
					version = SHARE_PRESENCE_INFO_CONTACTS_ONLY;
					break;
				}

				case 1:
				{
					version = SHARE_PRESENCE_INFO_CONTACTS_ONLY_PUBLIC_ALIAS;
					break;
				}

				case 2:
				{
					version = SHARE_PRESENCE_INFO_ALL;
					break;
				}
			}

			return version;
		}
	}

	public enum TIROverride
	{
		TIR_OVERRIDE_AS_PROVIDED,
		TIR_DO_NOT_RESTRICT,
		TIR_ID;

		public static TIROverride fromInt(int versionInt)
		{
			TIROverride version = null;

			switch ( versionInt )
			{
				case 0:
				{
					version = TIR_OVERRIDE_AS_PROVIDED;
					break;
				}

				case 1:
				{
					version = TIR_DO_NOT_RESTRICT;
					break;
				}

				case 2:
				{
					version = TIR_ID;
					break;
				}
			}

			return version;
		}
	}

	public enum OIROverride
	{
		OIR_OVERRIDE_AS_PROVIDED,
		OIR_DO_NOT_RESTRICT,
		OIR_ID,
		OIR_HEADER;

		/**
		 * Maps 0..3 in declaration order. Other values give null.
		 */
		public static OIROverride fromInt(int versionInt)
		{
			OIROverride version = null;

			switch ( versionInt )
			{
				case 0:
				{
					version = OIR_OVERRIDE_AS_PROVIDED;
					break;
				}

				case 1:
				{
					version = OIR_DO_NOT_RESTRICT;
					break;
				}

				case 2:
				{
					version = OIR_ID;
					break;
				}

				case 3:
				{
					version = OIR_HEADER;
					break;
				}
			}

			return version;
		}
	}

	public enum FTAutoAccept
	{
		FT_AUTO_ACCEPT_DEFAULT,
		FT_AUTO_ACCEPT_YES,
		FT_AUTO_ACCEPT_NO;

		public static FTAutoAccept fromInt(int versionInt)
		{
			FTAutoAccept version = null;

			switch ( versionInt )
			{
				case 0:
				{
					version = FT_AUTO_ACCEPT_DEFAULT;
					break;
				}

				case 1:
				{
					version = FT_AUTO_ACCEPT_YES;
					break;
				}

				case 2:
				{
					version = FT_AUTO_ACCEPT_NO;
					break;
				}
			}

			return version;
		}
	}

	public enum CallAction
	{
		NONE,
		END_VOIP,
		HOLD_VOIP;

		public static CallAction fromInt(int versionInt)
		{
			CallAction version = null;

			switch ( versionInt )
			{
				case 0:
				{
					version = NONE;
					break;
				}

				case 1:
				{
					version = END_VOIP;
					break;
				}

				case 2:
				{
					version = HOLD_VOIP;
					break;
				}
			}

			return version;
		}
	}

	public enum ServiceName
	{
		SERVICE_ENRICHEDCALLING_CALLCOMPOSER,
		SERVICE_CALL,
		SERVICE_SMSOIP;

		public static ServiceName fromInt(int versionInt)
		{
			ServiceName version = null;

			switch ( versionInt )
			{
				case 0:
				{
					version = SERVICE_ENRICHEDCALLING_CALLCOMPOSER;
					break;
				}

				case 1:
				{
					version = SERVICE_CALL;
					break;
				}

				case 2:
				{
					version = SERVICE_SMSOIP;
					break;
				}
			}

			return version;
		}
	}

	public enum ConfigJobType
	{
		CONFIG_JOB_SMS,
		CONFIG_JOB_3GPP,
		CONFIG_JOB_SECONDARY;

		/**
		 * Maps 0..2 in declaration order. The default case returns null.
		 */
		private static ConfigJobType fromInt(int iValue)
		{
			switch ( iValue )
			{
				case 0:
					return CONFIG_JOB_SMS;
				case 1:
					return CONFIG_JOB_3GPP;
				case 2:
					return CONFIG_JOB_SECONDARY;
				default:
					return null;
			}
		}
	}
}

package com.ixvoza.common_library.callplus.incall;

/**
 * Carried in EXTRA_VIDEOSHARE_PRECISE_STATE. VIDEO_ENABLED is the only enabled value; every other
 * constant names a reason video is off.
 */
public enum VideoSharePreciseStatus {
    /**
     * Video enabled
     */
    VIDEO_ENABLED,
    /**
     * Video disabled: Country settings.
     */
    VIDEO_DISABLED_REASON_COUNTRY_SETTINGS,
    /**
     * Video disabled: CallPlus settings.
     */
    VIDEO_DISABLED_REASON_CALLPLUS_SETTINGS,
    /**
     * Video disabled: A party network not supported.
     */
    VIDEO_DISABLED_REASON_A_PARTY_NETWORK_NOT_SUPPORTED,
    /**
     * Video disabled: A party no connection.
     */
    VIDEO_DISABLED_REASON_A_PARTY_NO_CONNECTION,
    /**
     * Video disabled: A party RCS.
     */
    VIDEO_DISABLED_REASON_A_PARTY_RCS,
    /**
     * Video disabled: A party device configuration.
     */
    VIDEO_DISABLED_REASON_A_PARTY_CONFIGURATION,
    /**
     * Video disabled: B party: does not provide video
     */
    VIDEO_DISABLED_REASON_B_PARTY,
    /**
     * Video disabled: B party settings.
     */
    VIDEO_DISABLED_REASON_B_PARTY_SETTINGS,
    /**
     * Video disabled: No mobile number.
     */
    VIDEO_DISABLED_REASON_NO_MOBILE_NUMBER,
    /**
     * Video disabled: Multiple calls present.
     */
    VIDEO_DISABLED_REASON_MULTI_CALL,
}

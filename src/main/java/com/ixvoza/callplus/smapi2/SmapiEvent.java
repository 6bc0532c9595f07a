package com.ixvoza.callplus.smapi2;

/**
 * Enumeration of possible SMAPI events which can be sent for a measurement.
 */
public enum SmapiEvent {


    /**
     * Each constant needs an entry in SmapiManager2's report key map, since sendEvent looks the
     * key up there.
     */
    SMAPI_EVENT_3_CAP_CALL_COMP,
    SMAPI_EVENT_10_CALL_TO_RINGBACK,
    SMAPI_EVENT_11_IS_ESTABLISHED_CALL_COMP,
    SMAPI_EVENT_13_TWO_WAY_VS_ESTABLISHED,
    SMAPI_EVENT_16_APP_OPEN_CP_ICON,
    SMAPI_EVENT_18_OPEN_CALL_LOG;
}

/*
 * Maps integer codes to the SIM manager's State and Reason enums, which SIMManagerAPI returns from
 * getState and getStateReason and passes to state-change callbacks. Each enum has a private
 * fromInt lookup that turns a numeric code into a constant and yields null for any code it does
 * not list.
 */
package com.dortatra.wcl.api;

public interface SIMManagerDefinitions
{
    /**
     * SIM Manager State.
     */
    public enum State
    {
        NOT_STARTED,
        CONFIGURING,
        CONFIGURED,
        ENABLED,
        NOT_CONFIGURED,
        NOT_WHITELISTED,
        NO_ACTIVE_SIM,
        DISABLED_MASTERSWITCH,
        DISABLED_CONFIG;

        /**
         * State codes 0 through 8 follow declaration order, so each code here equals the
         * constant's ordinal; for example 5 gives NOT_WHITELISTED, while 9 or -1 fall to the
         * default and give null, so a caller of this lookup must handle a null result.
         */
        private static State fromInt(int value)
        {
            switch (value)
            {
                case 0:
                    return NOT_STARTED;
                case 1:
                    return CONFIGURING;
                case 2:
                    return CONFIGURED;
                case 3:
                    return ENABLED;
                case 4:
                    return NOT_CONFIGURED;
                case 5:
                    return NOT_WHITELISTED;
                case 6:
                    return NO_ACTIVE_SIM;
                case 7:
                    return DISABLED_MASTERSWITCH;
                case 8:
                    return DISABLED_CONFIG;
                default:
                    return null;
            }
        }
    }

    /**
     * SIM Manager State Reason.
     */
    public enum Reason
    {
        // @formatter:off
        NONE,
        SIM_CARD_SWAP,
        EUCR_CLEANUP,
        CONFIG_IDLE,
        CONFIG_ENABLED,
        CONFIG_DISABLED_TEMPORARILY,
        CONFIG_DISABLED_PERMANENTLY,
        CONFIG_DISABLED_DORMANT,
        CONFIG_DISABLED_USER_ACTION,
        CONFIG_DISABLED_NETWORK,
        CONFIG_DISABLED_ERROR_GENERIC,
        CONFIG_DISABLED_ERROR_NETWORK_OTP_CONFIG_DISABLED,
        CONFIG_DISABLED_ERROR_NETWORK_TYPE_CONFIG_DISABLED,
        CONFIG_DISABLED_ERROR_SERVER_UNAVAILABLE,
        CONFIG_DISABLED_ERROR_TERMS_REJECTED;
        // @formatter:on

        private static Reason fromInt(int value)
        {
            // Reason codes are not contiguous: 0 to 2 are the general reasons and 100 to 111 the
            // CONFIG_ reasons, so code 100 gives CONFIG_IDLE even though that constant's ordinal
            // is 3. Never convert with ordinal(), and expect null for 3 to 99 and any other
            // unlisted code.
            switch (value)
            {
                case 0:
                    return NONE;
                case 1:
                    return SIM_CARD_SWAP;
                case 2:
                    return EUCR_CLEANUP;
                case 100:
                    return CONFIG_IDLE;
                case 101:
                    return CONFIG_ENABLED;
                case 102:
                    return CONFIG_DISABLED_TEMPORARILY;
                case 103:
                    return CONFIG_DISABLED_PERMANENTLY;
                case 104:
                    return CONFIG_DISABLED_DORMANT;
                case 105:
                    return CONFIG_DISABLED_USER_ACTION;
                case 106:
                    return CONFIG_DISABLED_NETWORK;
                case 107:
                    return CONFIG_DISABLED_ERROR_GENERIC;
                case 108:
                    return CONFIG_DISABLED_ERROR_NETWORK_OTP_CONFIG_DISABLED;
                case 109:
                    return CONFIG_DISABLED_ERROR_NETWORK_TYPE_CONFIG_DISABLED;
                case 110:
                    return CONFIG_DISABLED_ERROR_SERVER_UNAVAILABLE;
                case 111:
                    return CONFIG_DISABLED_ERROR_TERMS_REJECTED;
                default:
                    return null;
            }
        }
    }
}

/*
 * Two enums describe a session's registration state and the error from a registration attempt.
 * Each has a private lookup that turns an integer code into a constant.
 */
package com.dortatra.wcl;

public class Session
{
    public enum SessionState
    {
        REG_STATE_IDLE,
        REG_STATE_PENDING,
        REG_STATE_REGISTERING,
        REG_STATE_REGISTERED;

        /**
         * Maps 0 to 3 onto the constants in declaration order, so a code equals the constant's
         * ordinal(). Any other value, such as -1 or 4, leaves e null and returns null.
         */
        private static SessionState fromInt(int i)
        {
            SessionState e = null;
            switch (i)
            {
                case 0: e = REG_STATE_IDLE; break;
                case 1: e = REG_STATE_PENDING; break;
                case 2: e = REG_STATE_REGISTERING; break;
                case 3: e = REG_STATE_REGISTERED; break;
                default: break;
            }
            return e;
        }
    }

    public enum SessionRegistrationError
    {
        REG_ERROR_NONE,
        REG_ERROR_OTHER,
        REG_ERROR_CREDENTIALS,
        REG_ERROR_NETWORK,
        REG_ERROR_SERVER,
        REG_ERROR_DNS,
        REG_ERROR_CONFIGURATION,
        REG_ERROR_DEVICEID,
        REG_ERROR_PENDING_UNREGISTER,
        REG_ERROR_FEATURE_CHANGED,
        REG_ERROR_ALREADY_REGISTERING;

        /**
         * Maps 0 to 10 onto the constants in declaration order, matching ordinal(); for example 5
         * gives REG_ERROR_DNS. Values outside that range return null rather than throwing.
         */
        private static SessionRegistrationError fromInt(int i)
        {
            SessionRegistrationError e = null;
            switch (i)
            {
                case 0: e = REG_ERROR_NONE; break;
                case 1: e = REG_ERROR_OTHER; break;
                case 2: e = REG_ERROR_CREDENTIALS; break;
                case 3: e = REG_ERROR_NETWORK; break;
                case 4: e = REG_ERROR_SERVER; break;
                case 5: e = REG_ERROR_DNS; break;
                case 6: e = REG_ERROR_CONFIGURATION; break;
                case 7: e = REG_ERROR_DEVICEID; break;
                case 8: e = REG_ERROR_PENDING_UNREGISTER; break;
                case 9: e = REG_ERROR_FEATURE_CHANGED; break;
                case 10: e = REG_ERROR_ALREADY_REGISTERING; break;
                default: break;
            }

            return e;
        }
    }
}

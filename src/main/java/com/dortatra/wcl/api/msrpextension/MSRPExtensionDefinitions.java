/*
 * Declares the MSRP session lifecycle states and the mapping from their integer codes.
 */
package com.dortatra.wcl.api.msrpextension;

import com.dortatra.wcl.ReportManagerAPI;

public interface MSRPExtensionDefinitions {
    enum MSRPSessionState {
        NONE,
        WAITING_ACCEPT,
        CONNECTING,
        CONNECTED,
        CLOSING,
        CLOSED,
        FAILED,
        CANCELED;

        /**
         * Maps codes 0 through 7 to the constants in declaration order, e.g. 3 gives CONNECTED;
         * any other code is logged at error level with its value and yields null, so callers must
         * handle a null state. Because the switch is explicit, the numbers stay fixed even if the
         * constants are reordered.
         */
        private static MSRPSessionState fromInt(int e) {
            MSRPSessionState ret;

            switch (e) {
                case 0:
                    ret = NONE;
                    break;
                case 1:
                    ret = WAITING_ACCEPT;
                    break;
                case 2:
                    ret = CONNECTING;
                    break;
                case 3:
                    ret = CONNECTED;
                    break;
                case 4:
                    ret = CLOSING;
                    break;
                case 5:
                    ret = CLOSED;
                    break;
                case 6:
                    ret = FAILED;
                    break;
                case 7:
                    ret = CANCELED;
                    break;
                default:
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, "MSRPSessionState",
                            "unknown ordinal: " + e);
                    ret = null;
                    break;
            }

            return ret;
        }
    }
}

/*
 * Groups the presence module's status and result enumerations plus integer update-reason codes.
 * Each enum has a private fromInt that maps a numeric code to a constant; unknown codes are
 * reported through ReportManagerAPI and give null rather than an exception.
 */
package com.dortatra.wcl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Contains all presence definitions.
 */
public class PresenceDefinitions {
    /**
     * PresenceStatusType: define the type that are supported in the presence module
     */
    public enum PresenceStatusType {
        PRESENCE_STATUS_TYPE_UNKNOWN,
        PRESENCE_STATUS_TYPE_ACCEPT,
        PRESENCE_STATUS_TYPE_IGNORE,
        PRESENCE_STATUS_TYPE_BLOCK,
        PRESENCE_STATUS_TYPE_NOTANSWER,
        PRESENCE_STATUS_TYPE_REVOKE;

        @SuppressWarnings("FeatureEnvy")
        private static PresenceStatusType fromInt(int value) {
            final PresenceStatusType result;
            // Each case number matches the constant's declaration position, e.g. 3 maps to
            // PRESENCE_STATUS_TYPE_BLOCK, so reordering or inserting constants above requires
            // updating this switch to keep that match.
            switch (value) {
                case 0:
                    result = PRESENCE_STATUS_TYPE_UNKNOWN;
                    break;
                case 1:
                    result = PRESENCE_STATUS_TYPE_ACCEPT;
                    break;
                case 2:
                    result = PRESENCE_STATUS_TYPE_IGNORE;
                    break;
                case 3:
                    result = PRESENCE_STATUS_TYPE_BLOCK;
                    break;
                case 4:
                    result = PRESENCE_STATUS_TYPE_NOTANSWER;
                    break;
                case 5:
                    result = PRESENCE_STATUS_TYPE_REVOKE;
                    break;
                // Any value outside 0 to 5, such as -1 or 6, is logged as an error and returns
                // null, so a caller must handle a null result.
                default:
                    ReportManagerAPI.error("PresenceStatusType", "unknown ordinal: "+value);
                    result = null;
                    break;
            }
            return result;
        }
    }

    /**
     * PresenceDataResult: define the result of a data operation
     */
    public enum PresenceDataResult {
        RESULT_UNKNOWN,
        RESULT_SUCCESS,
        RESULT_ERROR,
        RESULT_CANCELED;

        @SuppressWarnings("FeatureEnvy")
        private static PresenceDataResult fromInt(int value) {
            final PresenceDataResult result;
            // Codes 0 to 3 follow the declaration order above, so 2 gives RESULT_ERROR and 3 gives
            // RESULT_CANCELED.
            switch (value) {
                case 0:
                    result = RESULT_UNKNOWN;
                    break;
                case 1:
                    result = RESULT_SUCCESS;
                    break;
                case 2:
                    result = RESULT_ERROR;
                    break;
                case 3:
                    result = RESULT_CANCELED;
                    break;
                // Out-of-range codes such as 4 are logged and give null instead of throwing.
                default:
                    ReportManagerAPI.error("PresenceDataResult", "unknown ordinal: "+value);
                    result = null;
                    break;
            }
            return result;
        }
    }

    /**
     * Define the different reasons when and why a presence data is updated
     * @exclude
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PresenceDataUpdatedReason {
        /**
         * These are plain int constants whose annotation is kept only in source, so at run time a
         * reason is just its number, e.g. 1 for ROLLBACK.
         */
        int NONE = 0;
        int ROLLBACK = 1;
    }
}

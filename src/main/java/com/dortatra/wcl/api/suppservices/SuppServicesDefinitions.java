/*
 * Defines the result codes reported by supplementary service requests and their integer mapping.
 */
package com.dortatra.wcl.api.suppservices;

public class SuppServicesDefinitions {
    public enum SuppServicesResult {
        RESULT_ERROR_CONFLICTED,
        RESULT_SUCCESS,
        RESULT_ERROR_NOT_FOUND,
        RESULT_ERROR_NOT_VALID,
        RESULT_UNKNOWN,
        RESULT_ERROR_SERVICEDISABLED;

        /**
         * Maps 0 to 5 in declaration order, so success is 1, not 0, and 0 means a conflict error;
         * e.g. 3 gives RESULT_ERROR_NOT_VALID. Any other code returns null rather than
         * RESULT_UNKNOWN.
         */
        private static SuppServicesResult fromInt(int e) {
            SuppServicesResult ret;

            switch (e) {
                case 0:
                    ret = RESULT_ERROR_CONFLICTED;
                    break;
                case 1:
                    ret = RESULT_SUCCESS;
                    break;
                case 2:
                    ret = RESULT_ERROR_NOT_FOUND;
                    break;
                case 3:
                    ret = RESULT_ERROR_NOT_VALID;
                    break;
                case 4:
                    ret = RESULT_UNKNOWN;
                    break;
                case 5:
                    ret = RESULT_ERROR_SERVICEDISABLED;
                    break;
                default:
                    ret = null;
                    break;
            }

            return ret;
        }
    }
}

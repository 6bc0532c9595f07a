package com.dortatra.wcl;

/**
 * Class with data structures used as parameters/return values in ServiceManagerAPI methods
 */
public class ServiceManagerData {
    /**
     * Reset reasons enumeration
     */
    public enum Reason {
        /** WCL Internal - Reason not valid */
        SM_REASON_NONE,
        /** Reconfigure reason. Usually done at startup to change the set of allegedly supported
         * features */
        SM_REASON_RECONFIGURE,
        /** Special value to reload WCL depending on current set of features. Used after deinit and
         * updating the features set */
        SM_REASON_RELOAD,
        /** WCL Internal - initialization after application state change */
        SM_REASON_APP_STATE_CHANGED,
        /** WCL Internal - initialization after possible network change */
        SM_REASON_NETWORK,
        /** WCL Internal - SIM card change */
        SM_REASON_SIMCARD_CHANGE,
        /** Reset done as a result of problems opening database */
        SM_REASON_DB,
        /** Reset done as a result of DB key corruption */
        SM_REASON_DB_KEY,
        /** At application startup, we detected that network configuration
         * changed from previous session and we need to
         * reload all WCL components */
        SM_REASON_NETWORK_INVALIDATED,
        /** WCL Internal. Not to be used */
        SM_REASON_FETCHCONFIG_BASE_VALUE,
        /** WCL Internal. Not to be used */
        SM_REASON_EXTERNAL_BASE_VALUE;
        /**
         * Decodes a native reason code. The codes are explicit, not ordinals: 0 to 8 follow the
         * declaration order, 9 has no constant, and the last two use 10000 and 100000. Any code
         * without a case returns null, so callers must handle null.
         */
        private static Reason fromInt(int value) {
            Reason result = null;
            switch(value) {
                case 0:
                    result = SM_REASON_NONE;
                    break;
                case 1:
                    result = SM_REASON_RECONFIGURE;
                    break;
                case 2:
                    result = SM_REASON_RELOAD;
                    break;
                case 3:
                    result = SM_REASON_APP_STATE_CHANGED;
                    break;
                case 4:
                    result = SM_REASON_NETWORK;
                    break;
                case 5:
                    result = SM_REASON_SIMCARD_CHANGE;
                    break;
                case 6:
                    result = SM_REASON_DB;
                    break;
                case 7:
                    result = SM_REASON_DB_KEY;
                    break;
                case 8:
                    result = SM_REASON_NETWORK_INVALIDATED;
                    break;
                // The two base values sit far above 8, so codes in between, such as 9 or 10001,
                // have no case and decode to null.
                case 10000:
                    result = SM_REASON_FETCHCONFIG_BASE_VALUE;
                    break;
                case 100000:
                    result = SM_REASON_EXTERNAL_BASE_VALUE;
                    break;
            }
            return result;
        }
    }
    /** Initialization result enumeration */
    public enum InitResult {
        /** Service initialization successful */
        INIT_SUCCESS,
        /** Service is already initialized */
        INIT_ERROR_ALREADY_INITIALIZED,
        /** WCL Internal - Must not occur. */
        INIT_ERROR_INVALID_REQUEST,
        /** WCL Internal - Invalid local configuration. */
        INIT_ERROR_LOCAL_CONFIG,
        /** WCL Internal - IPC error. */
        INIT_ERROR_IPC,
        /** Error creating or opening the database file in 'filesDirname' */
        INIT_ERROR_DB,
        /** Not white listed */
        INIT_NOT_WHITE_LISTED,
        /** Unknown error */
        INIT_ERROR_UNKNOWN;
        /**
         * Decodes a native init result. Codes 0 to 7 follow the declaration order, but the mapping
         * is by explicit case, so a new constant needs its own case. Negative or larger codes
         * return null.
         */
        private static InitResult fromInt(int value) {
            InitResult result = null;
            switch(value) {
                case 0:
                    result = INIT_SUCCESS;
                    break;
                case 1:
                    result = INIT_ERROR_ALREADY_INITIALIZED;
                    break;
                case 2:
                    result = INIT_ERROR_INVALID_REQUEST;
                    break;
                case 3:
                    result = INIT_ERROR_LOCAL_CONFIG;
                    break;
                case 4:
                    result = INIT_ERROR_IPC;
                    break;
                case 5:
                    result = INIT_ERROR_DB;
                    break;
                case 6:
                    result = INIT_NOT_WHITE_LISTED;
                    break;
                case 7:
                    result = INIT_ERROR_UNKNOWN;
                    break;
            }
            return result;
        }
    }

    /** SIM Card Swap state */
    public enum SIMCardSwapState {
        /** SIM card swap state unknown */
        NONE, 
        /** SIM card swap detected, not yet signalled */
        PENDING,
        /** Confirmed SIM card change */
        REQUESTED;
        /**
         * Codes 0, 1 and 2 map to NONE, PENDING and REQUESTED. Any other code returns null, not
         * NONE, even though NONE means the state is unknown.
         */
        private static SIMCardSwapState fromInt(int value) {
            SIMCardSwapState state = null;
            switch(value) {
                case 0:
                    state = NONE;
                    break;
                case 1:
                    state = PENDING;
                    break;
                case 2:
                    state = REQUESTED;
                    break;
            }
            return state;
        }
    }
    
    /**
     * Service states enumeration
     */
    public enum State {
        /** Not Initialized */
        STATE_NOT_INITIALIZED,
        /** Deinit request received. Waiting for database access */
        STATE_PENDING_DEINIT,
        /** Init request received, waiting for database access */
        STATE_PENDING_INITIALIZATION,
        /** Reset request received, waiting for database access */
        STATE_PENDING_RELOAD,
        /** Initializing, creating background objects */
        STATE_INITIALIZING,
        /** Deinitializing, destroying background objects */
        STATE_DEINITIALIZING,
        /** Configuring */
        STATE_CONFIGURING,
        /** Successful initialization procedure */
        STATE_ENABLED,
        /** Temporarily disabled */
        STATE_DISABLED_TEMPORARILY,
        /** Permanently disabled */
        STATE_DISABLED_PERMANENTLY,
        /** Deinitialized. Dormant */
        STATE_DISABLED_DORMANT,
        /** Disabled by user action */
        STATE_DISABLED_USER_ACTION,
        /** Deinitialized. Network not available */
        STATE_DISABLED_NETWORK,
        /** Deinitialized. Specific feature required but its master switch is OFF */
        STATE_DISABLED_MASTER_SWITCH,
        /** Disabled due to an IPC error */
        STATE_DISABLED_IPC,
        /** Disabled due to an error */
        STATE_DISABLED_ERROR,
        /** Not white listed */
        STATE_NOT_WHITE_LISTED;
        /**
         * Codes 0 to 16 follow the declaration order, so 7 gives STATE_ENABLED and 16 gives
         * STATE_NOT_WHITE_LISTED. Code 17 or any negative code returns null, so a new native state
         * needs both a constant and a case here.
         */
        private static State fromInt(int value) {
            State state = null;
            switch(value) {
                case 0:
                    state = STATE_NOT_INITIALIZED;
                    break;
                case 1:
                    state = STATE_PENDING_DEINIT;
                    break;
                case 2:
                    state = STATE_PENDING_INITIALIZATION;
                    break;
                case 3:
                    state = STATE_PENDING_RELOAD;
                    break;
                case 4:
                    state = STATE_INITIALIZING;
                    break;
                case 5:
                    state = STATE_DEINITIALIZING;
                    break;
                case 6:
                    state = STATE_CONFIGURING;
                    break;
                case 7:
                    state = STATE_ENABLED;
                    break;
                case 8:
                    state = STATE_DISABLED_TEMPORARILY;
                    break;
                case 9:
                    state = STATE_DISABLED_PERMANENTLY;
                    break;
                case 10:
                    state = STATE_DISABLED_DORMANT;
                    break;
                case 11:
                    state = STATE_DISABLED_USER_ACTION;
                    break;
                case 12:
                    state = STATE_DISABLED_NETWORK;
                    break;
                case 13:
                    state = STATE_DISABLED_MASTER_SWITCH;
                    break;
                case 14:
                    state = STATE_DISABLED_IPC;
                    break;
                case 15:
                    state = STATE_DISABLED_ERROR;
                    break;
                case 16:
                    state = STATE_NOT_WHITE_LISTED;
                    break;
            }
            return state;
        }
    }

    /** InitProgress enumeration */
    public enum InitProgress {
        /** WCL is creating database in 'filesDirname' */
        PROGRESS_DATABASE;
        /**
         * Only code 0 is defined. Every other code returns null.
         */
        private static InitProgress fromInt(int value) {
            InitProgress result = null;
            switch(value) {
                case 0:
                    result = PROGRESS_DATABASE;
                    break;
            }
            return result;
        }
    }
}

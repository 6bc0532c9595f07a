package com.dortatra.wcl.api.enrichedcalling.sharedmodules;

import com.dortatra.wcl.api.enrichedcalling.EnrichedCallingModuleData;
import com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions.EnrichedCallingSharedModuleAction;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.List;

/**
 * Provides a base enriched calling shared module data class
 * This module should only be instantiated via subclasses
 */
public abstract class EnrichedCallingSharedModuleData extends EnrichedCallingModuleData {
    /**
     * Invalid shared module data version
     * @see #getVersion()
     */
    public static final int INVALID_VERSION = 0;

    /**
     * Enum of Service Type to specify if a shared map or shared sketch
     */
    public static enum ServiceType {
        /**
         * Shared Map module This provides data for shared map enriched objects
         */
        SERVICE_TYPE_SHAREDMAP,
        /**
         * Shared Sketch module This provides data for shared sketch enriched objects
         */
        SERVICE_TYPE_SHAREDSKETCH;

        /**
         * Code 0 is a shared map, 1 a shared sketch, and any other value gives null. This is
         * package-private, so only code in this package can call it.
         */
        static ServiceType fromInt(int serviceType) {
            switch (serviceType) {
                case 0:
                    return SERVICE_TYPE_SHAREDMAP;
                case 1:
                    return SERVICE_TYPE_SHAREDSKETCH;
                default:
                    return null;
            }
        }
    }

    /**
     * Enum of State to correspond to the current stage of the service
     */
    public static enum State {
        /**
         * Idle state
         */
        STATE_IDLE,
        /**
         * Connecting state
         */
        STATE_CONNECTING,
        /**
         * Pending accept state
         */
        STATE_PENDING_ACCEPT,
        /**
         * Connected state
         */
        STATE_CONNECTED,
        /**
         * Active state
         */
        STATE_ACTIVE,
        /**
         * Closing state
         */
        STATE_CLOSING,
        /**
         * Closed state
         */
        STATE_CLOSED,
        /**
         * Cancelled state
         */
        STATE_CANCELLED,
        /**
         * Failed state
         */
        STATE_FAILED;

        /**
         * Codes 0 to 8 map to the states in declaration order, from STATE_IDLE to STATE_FAILED.
         * Any other code gives null.
         */
        static State fromInt(int state) {
            switch (state) {
                case 0:
                    return STATE_IDLE;
                case 1:
                    return STATE_CONNECTING;
                case 2:
                    return STATE_PENDING_ACCEPT;
                case 3:
                    return STATE_CONNECTED;
                case 4:
                    return STATE_ACTIVE;
                case 5:
                    return STATE_CLOSING;
                case 6:
                    return STATE_CLOSED;
                case 7:
                    return STATE_CANCELLED;
                case 8:
                    return STATE_FAILED;
                default:
                    return null;
            }
        }
    }

    /**
     * The int default is 0, which equals INVALID_VERSION, so getVersion reports an invalid version
     * until one is assigned.
     */
    private int mVersion;
    private State mState = State.STATE_IDLE;
    /**
     * Null until assigned. getActions returns this list itself, not a copy.
     */
    private List<EnrichedCallingSharedModuleAction> mActions;
    /**
     * Fixed at construction. The constructor does not check for null.
     */
    private final ServiceType mServiceType;
    private FileStorePath mFinalSnapshotPath;

    /**
     * @exclude
     */
    public EnrichedCallingSharedModuleData(final ServiceType serviceType) {
        // Runs the base initializers first, so the id starts at INVALID_ID and both timestamps at
        // construction time.
        super();
        mServiceType = serviceType;
    }

    /**
     * Gets a list of actions for the shared map or sketch enriched calling object
     * @return Enriched calling actions for the shared map or sketch enriched calling object
     */
    public List<EnrichedCallingSharedModuleAction> getActions() {
        return mActions;
    }

    /**
     * Gets the final snapshot path for the shared map or sketch enriched calling object
     * @return Final snapshot path for the shared map or sketch enriched calling object
     */
    public FileStorePath getFinalSnapshotPath() {
        return mFinalSnapshotPath;
    }

    /**
     * Gets the service type of the shared map or sketch enriched calling object
     * @return Service type of the shared map or sketch enriched calling object
     */
    public ServiceType getServiceType() {
        return mServiceType;
    }

    /**
     * Gets the state of the shared map or sketch enriched calling object
     * @return State of the shared map or sketch enriched calling object
     */
    public State getState() {
        return mState;
    }

    /**
     * Gets the version associated with the shared map or sketch enriched calling object
     * @return Version of the shared map or sketch enriched calling object
     */
    public int getVersion() {
        return mVersion;
    }

    /**
     * The final snapshot path and all inherited fields are left out of this text.
     */
    @Override
    public String toString() {
        return "EnrichedCallingSharedModuleData{" +
                "mVersion=" + mVersion +
                ", mState=" + mState +
                ", mServiceType=" + mServiceType +
                ", mActions=" + mActions +
                '}';
    }
}

package com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions;

/**
 * Base action class for enriched calling shared module action classes
 */
public abstract class EnrichedCallingSharedModuleAction {
    /**
     * Enum of Target to correspond to where the action is directed.
     */
    public static enum Target {
        /**
         * The action targets the app
         */
        TARGET_APP,
        /**
         * The action targets the draw module
         */
        TARGET_DRAW,
        /**
         * The action resides locally
         */
        TARGET_LOCAL;

        /**
         * Codes 0, 1 and 2 give app, draw and local targets. Any other value gives null.
         */
        static Target fromInt(int target) {
            switch (target) {
                case 0:
                    return TARGET_APP;
                case 1:
                    return TARGET_DRAW;
                case 2:
                    return TARGET_LOCAL;
                default:
                    return null;
            }
        }
    }

    /**
     * Enum of Type to correspond to the kind of action
     */
    public static enum Type {
        /**
         * Shared module version target type
         */
        TYPE_VERSION,
        /**
         * Close target type
         */
        TYPE_CLOSE,
        /**
         * Draw target type
         */
        TYPE_DRAWING,
        /**
         * Undo target type
         */
        TYPE_UNDO,
        /**
         * Redo target type
         */
        TYPE_REDO,
        /**
         * Map remove target type
         */
        TYPE_MAP_REMOVE,
        /**
         * Map user target type
         */
        TYPE_MAP_USER,
        /**
         * Map bounds target type
         */
        TYPE_MAP_BOUNDS,
        /**
         * Map marker target type
         */
        TYPE_MAP_MARKER,
        /**
         * Sketch background color target type
         */
        TYPE_SKETCH_BACKGROUND_COLOR,
        /**
         * Sketch image target type
         */
        TYPE_SKETCH_IMAGE,
        /**
         * Unknown target type
         */
        TYPE_UNKNOWN;

        /**
         * Codes 0 to 11 map to the types in declaration order. Code 11 yields the real constant
         * TYPE_UNKNOWN, while any code outside 0 to 11 yields null, so callers can receive either
         * for an unrecognised action.
         */
        static Type fromInt(int protocol) {
            switch (protocol) {
                case 0:
                    return TYPE_VERSION;
                case 1:
                    return TYPE_CLOSE;
                case 2:
                    return TYPE_DRAWING;
                case 3:
                    return TYPE_UNDO;
                case 4:
                    return TYPE_REDO;
                case 5:
                    return TYPE_MAP_REMOVE;
                case 6:
                    return TYPE_MAP_USER;
                case 7:
                    return TYPE_MAP_BOUNDS;
                case 8:
                    return TYPE_MAP_MARKER;
                case 9:
                    return TYPE_SKETCH_BACKGROUND_COLOR;
                case 10:
                    return TYPE_SKETCH_IMAGE;
                case 11:
                    return TYPE_UNKNOWN;
                default:
                    return null;
            }
        }
    }

    /**
     * Enum of State to correspond to the current stage of the action
     */
    public static enum State {
        /**
         * Idle state
         */
        STATE_IDLE,
        /**
         * Pending state
         */
        STATE_PENDING,
        /**
         * Transferring state
         */
        STATE_TRANSFERRING,
        /**
         * Sent state
         */
        STATE_SENT,
        /**
         * Received state
         */
        STATE_RECEIVED,
        /**
         * Failed state
         */
        STATE_FAILED;

        /**
         * Codes 0 to 5 map to the states in declaration order. Anything else gives null.
         */
        static State fromInt(int state) {
            switch (state) {
                case 0:
                    return STATE_IDLE;
                case 1:
                    return STATE_PENDING;
                case 2:
                    return STATE_TRANSFERRING;
                case 3:
                    return STATE_SENT;
                case 4:
                    return STATE_RECEIVED;
                case 5:
                    return STATE_FAILED;
                default:
                    return null;
            }
        }
    }

    /**
     * Type, target and undoability are fixed at construction. The other fields can change through
     * setters.
     */
    private final Type mType;
    private final Target mTarget;
    private final boolean mUndoable;
    /**
     * The id defaults to 0 here, not to the -1 used for module data ids.
     */
    private int mId;
    /**
     * No initializer, so getState returns null until setState is called. Bundle id is null, both
     * flags are false and the shared module id is 0 until set.
     */
    private State mState;
    private String mBundleId;
    private boolean mDeleted;
    private boolean mIncoming;
    private int mSharedModuleId;

    /**
     * @exclude
     */
    public EnrichedCallingSharedModuleAction(final Type type, final Target target) {
        // This form always makes the action not undoable.
        mType = type;
        mTarget = target;
        mUndoable = false;
    }

    /**
     * @exclude
     */
    public EnrichedCallingSharedModuleAction(final Type type, final Target target, final boolean undoable) {
        // Same as the two-argument form, but the caller decides whether the action can be undone.
        mType = type;
        mTarget = target;
        mUndoable = undoable;
    }

    /**
     * Gets the type of enriched calling shared module action
     * @return Type of enriched calling shared module action
     */
    public Type getType() {
        return mType;
    }

    /**
     * Gets the target associated with the enriched calling shared module action
     * @return Target associated with the enriched calling shared module action
     */
    public Target getTarget() {
        return mTarget;
    }

    /**
     * Gets the id of the enriched calling shared module action
     * @return Id of the enriched calling shared module action
     */
    public int getId() {
        return mId;
    }

    /**
     * Sets the id for an enriched calling shared module action
     * @param id Enriched calling shared module action id
     */
    public void setId(final int id) {
        mId = id;
    }

    /**
     * Gets the state associated with the enriched calling shared module action
     * @return State associated with the enriched calling share module action
     */
    public State getState() {
        return mState;
    }

    /**
     * Sets the state associated with the enriched calling shared module action
     * @param state State associated with the enriched calling share module action
     */
    public void setState(final State state) {
        mState = state;
    }

    /**
     * Whether or not the enriched calling shared module action has been deleted
     * @return true if this enriched calling shared module action has been deleted otherwise false
     */
    public boolean isDeleted() {
        return mDeleted;
    }

    /**
     * Sets whether or not the enriched calling shared module action has been deleted.
     * @param deleted true if this enriched calling shared module action has been deleted otherwise false
     */
    public void setDeleted(final boolean deleted) {
        mDeleted = deleted;
    }

    /**
     * Whether or not the enriched calling shared module action is incoming or not
     * @return true if this enriched calling shared module action is incoming otherwise false
     */
    public boolean isIncoming() {
        return mIncoming;
    }

    /**
     * Whether or not the enriched calling shared module action can be undone
     * @return true if this enriched calling shared module action can be undone otherwise false
     */
    public boolean isUndoable() {
        return mUndoable;
    }

    /**
     * Sets whether or not the enriched calling shared module action is incoming or not
     * @param incoming true if this enriched calling shared module action is incoming otherwise false
     */
    public void setIncoming(final boolean incoming) {
        mIncoming = incoming;
    }

    /**
     * Gets the shared module id associated with the enriched calling shared module action.
     * @return Enriched calling shared map or sketch id
     */
    public int getSharedModuleId() {
        return mSharedModuleId;
    }

    /**
     * Sets the shared module id associated with the enriched calling shared module action
     * @param sharedModuleId Enriched calling shared map or sketch id
     */
    public void setSharedModuleId(final int sharedModuleId) {
        mSharedModuleId = sharedModuleId;
    }

    /**
     * Gets the bundle id associated with the enriched calling shared module action
     * @return Bundle id
     */
    public String getBundleId() {
        return mBundleId;
    }

    /**
     * Sets the bundle id for the enriched calling shared module action
     * @param bundleId Bundle id
     */
    public void setBundleId(final String bundleId) {
        mBundleId = bundleId;
    }

    /**
     * Undoability is not printed.
     */
    @Override
    public String toString() {
        return "EnrichedCallingSharedModuleAction{" +
                "mType=" + mType +
                ", mTarget=" + mTarget +
                ", mId=" + mId +
                ", mState=" + mState +
                ", mBundleId='" + mBundleId + '\'' +
                ", mDeleted=" + mDeleted +
                ", mIncoming=" + mIncoming +
                ", mSharedModuleId=" + mSharedModuleId +
                '}';
    }
}

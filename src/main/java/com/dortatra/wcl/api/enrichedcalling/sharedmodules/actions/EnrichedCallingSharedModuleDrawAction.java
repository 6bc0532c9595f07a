package com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions;

/**
 * A base draw action which extends {@link EnrichedCallingSharedModuleAction}
 * @see EnrichedCallingSharedModuleDrawing
 */
public abstract class EnrichedCallingSharedModuleDrawAction extends EnrichedCallingSharedModuleAction {

    /**
     * Base64 encoding name, used as the default encoding
     */
    public static final String BASE64 = "Base64";

    private final String mEncoding;

    /**
     * @exclude
     */
    public EnrichedCallingSharedModuleDrawAction(final Type type) {
        // Uses BASE64 as the encoding when none is given.
        this(type, BASE64);
    }

    /**
     * @exclude
     */
    public EnrichedCallingSharedModuleDrawAction(final Type type, final String encoding) {
        // Every draw action targets TARGET_DRAW. This form leaves the action not undoable.
        super(type, Target.TARGET_DRAW);

        // The encoding is stored as given and is not checked against BASE64 or for null.
        mEncoding = encoding;
    }

    /**
     * @exclude
     */
    public EnrichedCallingSharedModuleDrawAction(final Type type, final String encoding, boolean undoable) {
        // Same as above, but the caller decides undoability.
        super(type, Target.TARGET_DRAW, undoable);

        mEncoding = encoding;
    }

    /**
     * Gets the encoding for the enriched calling shared module draw action
     * @return Gets the encoding for the enriched calling shared module draw action
     * @see #BASE64
     */
    public String getEncoding() {
        return mEncoding;
    }

    /**
     * Only the encoding is printed. Type, target, id and state are not.
     */
    @Override
    public String toString() {
        return "EnrichedCallingSharedModuleDrawAction{" +
                "mEncoding='" + mEncoding + '\'' +
                '}';
    }
}

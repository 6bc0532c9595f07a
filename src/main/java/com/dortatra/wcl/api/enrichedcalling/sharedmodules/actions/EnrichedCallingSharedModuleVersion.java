package com.dortatra.wcl.api.enrichedcalling.sharedmodules.actions;

/**
 * Provides an enriched calling shared module version class which provides the version number
 */
public class EnrichedCallingSharedModuleVersion extends EnrichedCallingSharedModuleAction {
    private final int mNumber;

    /**
     * Constructs an instance of EnrichedCallingSharedModuleVersion
     * @param version Version number associated with the enriched calling shared modules version object
     */
    public EnrichedCallingSharedModuleVersion(final int version) {
        // A version action always targets TARGET_APP and is not undoable.
        super(Type.TYPE_VERSION, Target.TARGET_APP);

        // Stored as given. Nothing rejects 0, the value used for INVALID_VERSION.
        mNumber = version;
    }

    /**
     * Gets the version number for the enriched calling shared module version object
     * @return Version number for the enriched calling shared module version object
     */
    public int getNumber() {
        return mNumber;
    }
}

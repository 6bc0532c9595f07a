package com.dortatra.wcl.api.callcomposer;

/**
 * Call Composer Feature Description.
 */
public class CallComposerDefinitions {
    /** User supports Call Composer. */
    public static final String FeatureCallComposer = "CALLCOMPOSER";
}

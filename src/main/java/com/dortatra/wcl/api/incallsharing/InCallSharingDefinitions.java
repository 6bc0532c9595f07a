/*
 * Defines a single public string constant naming the in-call sharing feature.
 */
package com.dortatra.wcl.api.incallsharing;

public class InCallSharingDefinitions {
    public static final String FeatureCallComposer = "INCALLSHARING";
}

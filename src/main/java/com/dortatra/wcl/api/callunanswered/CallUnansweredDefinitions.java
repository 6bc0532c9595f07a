package com.dortatra.wcl.api.callunanswered;

/**
 * Definitions for the Call Unanswered feature.
 */
public class CallUnansweredDefinitions {
	/** The feature string for Call Unanswered. */
    public static final String FeatureCallUnanswered = "CALLUNANSWERED";
}

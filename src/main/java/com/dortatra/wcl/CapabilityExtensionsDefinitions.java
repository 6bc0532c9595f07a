/*
 * Defines the feature descriptor used to look up content-type capability data.
 */
package com.dortatra.wcl;

/**
 * Capability extensions definitions class.
 */
public class CapabilityExtensionsDefinitions {
	/**
	 * Its feature tag holds comma-separated, URI-escaped content types.
	 */
	public final static String
			FeatureExtensionContentTypesDescriptor = "EXTENSIONCONTENTTYPES";
}

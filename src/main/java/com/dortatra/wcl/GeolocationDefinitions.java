/*
 * Holds a single public string constant, GEOPUSH, shared as a compile-time value.
 */
package com.dortatra.wcl;

public class GeolocationDefinitions
{
	public static final String FeatureGeolocationPushDescriptor		= "GEOPUSH";
}

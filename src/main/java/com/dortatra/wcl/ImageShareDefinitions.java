package com.dortatra.wcl;

/** The imagesharing feature definitions. */
public class ImageShareDefinitions
{

	/**
	 * The feature tag descriptor of the imagesharing feature.
	 */
	public static final String FeatureImageShareDescriptor = "GSMAIMAGESHARE";

}

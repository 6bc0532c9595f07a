package com.dortatra.wcl;

public class ConfigDefinitions {
	/**
	 * Name of the Blackbird RCS profile.
	 */
	public final static String RCSProfileBlackbird = "blackbird";

}

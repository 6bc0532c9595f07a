package com.dortatra.wcl;

public class CapabilitiesDefinitions {

/**
 * An object of type <code>CapabilitiesTech</code> is used by the application 
 * to set and get the date of the last set-up of the capabilities.
 */
public enum CapabilitiesTech{ 
	TECH_OPTIONS,
	TECH_FCD,
	TECH_PRESENCE;
	
	/**
	 * Maps 0..2 in declaration order; any other value gives null.
	 */
	private static CapabilitiesTech fromInt(int value) {
		CapabilitiesTech tech;
		switch(value) {
		case 0:
			tech = TECH_OPTIONS;
			break;
			
		case 1:
			tech = TECH_FCD;
			break;
			
		case 2:
			tech = TECH_PRESENCE;
			break;
			
		default:
			tech = null;
			break;
		}
		
		return tech;
	}
}

/**
 * A <code>CapabilitiesReason</code> constants defines the reason of an update of the capabilities.
 */
public enum CapabilitiesReason
	{
		CAPABILITIES_REASON_UNKNOWN,
		CAPABILITIES_REASON_USER_REFRESH,
		CAPABILITIES_REASON_PERIODIC_REFRESH,
		CAPABILITIES_REASON_CHAT_START,
		CAPABILITIES_REASON_ENRICHED_CALLING;
	
	/**
	 * Maps 0..4 in declaration order; any other value gives null rather than
	 * CAPABILITIES_REASON_UNKNOWN.
	 */
	private static CapabilitiesReason fromInt(int value) {
		CapabilitiesReason reason;
		switch(value) {
		case 0:
			reason = CAPABILITIES_REASON_UNKNOWN;
			break;
			
		case 1:
			reason = CAPABILITIES_REASON_USER_REFRESH;
			break;
			
		case 2:
			reason = CAPABILITIES_REASON_PERIODIC_REFRESH;
			break;
			
		case 3:
			reason = CAPABILITIES_REASON_CHAT_START;
			break;
		case 4:
			reason = CAPABILITIES_REASON_ENRICHED_CALLING;
			break;
			
		default:
			reason = null;
			break;
		}
		
		return reason;
	}
}

////////////////////////////////////////////////////////////////////////
// Feature descriptors
//////////////////////////////////////////////////////////////////////////
public static final String AppIdentificationDescriptor = "APPIDENTIFIER";
/**
 * Capabilities.getFeature matches these strings exactly. getLastActiveDate looks up the LASTACTIVE
 * descriptor.
 */
public static final String FeatureRCSeEnabledDescriptor = "RCSEENABLED";
public static final String FeatureJoynOfflineDescriptor = "JOYNOFFLINE";
public static final String FeatureLastActiveDescriptor = "LASTACTIVE";
}

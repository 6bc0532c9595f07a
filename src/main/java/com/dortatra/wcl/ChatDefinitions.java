package com.dortatra.wcl;

/**
 * Holds only the ChatState enum and the feature descriptor strings; there is no per-instance
 * state.
 */
public class ChatDefinitions {
	
	// Chat State
	
	/**
	 * The PagerMode chat states are used for IM state tracking.
	 */
	public enum ChatState {
		CHATSTATE_INITIAL,
		CHATSTATE_WAITING_ACCEPT,
		CHATSTATE_PENDING_INVITE,
		CHATSTATE_CONNECTING,
		CHATSTATE_CONNECTED,
		CHATSTATE_CLOSED,
		CHATSTATE_FAILED,
		CHATSTATE_CANCELED;

        /**
         * Maps an integer code to a state, where each code equals the constant's ordinal (0 is
         * CHATSTATE_INITIAL, 7 is CHATSTATE_CANCELED). Any other value, negatives included,
         * returns null, so callers must handle null. Adding a state means extending both the
         * constant list and this switch.
         */
        private static ChatState fromInt(int val){
            ChatState type = null;

            switch(val){
                case 0:
                    type = CHATSTATE_INITIAL;
                    break;
                case 1:
                    type = CHATSTATE_WAITING_ACCEPT;
                    break;
                case 2:
                    type = CHATSTATE_PENDING_INVITE;
                    break;
                case 3:
                    type = CHATSTATE_CONNECTING;
                    break;
                case 4:
                    type = CHATSTATE_CONNECTED;
                    break;
                case 5:
                    type = CHATSTATE_CLOSED;
                    break;
                case 6:
                    type = CHATSTATE_FAILED;
                    break;
                case 7:
                    type = CHATSTATE_CANCELED;
                    break;
                // Unknown codes are not logged; null is the only signal.
                default:
            }

            return type;
        }
	}

	//
	// Chat "features"
	// As distinct from chat "capabilites".
	// "Features" imply that the function is available, whereas "capabilities"
	// imply that the capability may have been disabled through usage or other situations, but is still
	// capable of operating. A capability implies a feature.
	//
	
	/**
	 * Chat feature descriptor used to check support for PagerMode chat MessageDisplayedReports within IMService::isFeatureSupported(), Contact::getContactFeatures() and Account::getAccountFeatures().<br/>
	 */
	public static final String FeatureRCSIMDescriptor = "RCSIM";

	/**
	 * Chat feature descriptor used to check support for PagerMode chat OMASIMPLEIM within IMService::isFeatureSupported(), Contact::getContactFeatures() and Account::getAccountFeatures().<br/>
	 */
	public static final String FeatureOMASIMPLEIMDescriptor = "OMASIMPLEIM";

	/**
	 * Chat feature descriptor used to check support for PagerMode chat StandaloneMessagingPager within IMService::isFeatureSupported(), Contact::getContactFeatures() and Account::getAccountFeatures().<br/>
	 */
	public static final String FeatureStandaloneMessagingPagerDescriptor = "STDALONEMSGPAGER";

	/**
	 * Chat feature descriptor used to check UX support for messaging within IMService::isFeatureSupported(), Contact::getContactFeatures() and Account::getAccountFeatures().<br/>
	 */
	public static final String FeatureJoynUXMessagingUXDescriptor = "JOYNMSGUX";

	/**
	 * Chat feature descriptor used to check support for MSG_REVOCATION
	 */
	public static final String FeatureMsgRevocationDescriptor = "MSG_REVOCATION";

}

package com.dortatra.wcl;

public class ConfigServiceData {
	
	//Provisioning Config service state.
	
	public enum ConfigState {
		
		/** Service is in IDLE state */
		IDLE,
		
		/** Service is in ENABLED state */
		ENABLED,
		
		/** Service is in DISABLED_TEMPORARILY state*/
		DISABLED_TEMPORARILY,
		
		/** Service is in DISABLED_PERMANENTLY state*/
		DISABLED_PERMANENTLY,
		
		/** Service is DISABLED_DORMANT state*/
		DISABLED_DORMANT,
		
		/** Service is in DISABLED_USER_ACTION state*/
		DISABLED_USER_ACTION,
		
		/** Service is in DISABLED_NETWORK state*/
		DISABLED_NETWORK,
		
		/** Service is in DISABLED_ERROR state*/
		DISABLED_ERROR;

        /**
         * Codes 0..7 follow declaration order: 0 is IDLE, 1 is ENABLED, and 2..7 are the
         * DISABLED_* states. Any other value returns null without logging, so a null result means
         * an unrecognised code.
         */
        private static ConfigState fromInt(int val){
            ConfigState type = null;

            switch(val){
                case 0:
                    type = IDLE;
                    break;
                case 1:
                    type = ENABLED;
                    break;
                case 2:
                    type = DISABLED_TEMPORARILY;
                    break;
                case 3:
                    type = DISABLED_PERMANENTLY;
                    break;
                case 4:
                    type = DISABLED_DORMANT;
                    break;
                case 5:
                    type = DISABLED_USER_ACTION;
                    break;
                case 6:
                    type = DISABLED_NETWORK;
                    break;
                case 7:
                    type = DISABLED_ERROR;
                    break;
                default:
            }

            return type;
        }
	};

}

package com.calmetra.wmc.chats;

import com.dortatra.wcl.URI;

/**
 * Request handled by the Chat Manager
 */
public interface IChatManager {

	/**
	 * Gets the current {@link URI}.
	 * 
	 * @return The current URI.
	 */
	public URI getCurrentChat();

	/**
	 * Gets public user identity list public user information.
	 * 
	 * @return The public user information ..
	 */
	public String getImsPublicUserIdentityListPublicUserIdentity();

        /**
         * Gets the current synchronization messages progress.
         *
         * @return The progress.
         */
        public int getSyncMessagesProgress();

        /**
         * Sets the synchronization messages progress.
         *
         * @param progress The progress.
         */
        public void setSyncMessagesProgress(int progress);
}

package com.dortatra.wcl;

/**
 *	Configuration and status definitions for synchronizing a Network Address Book with different network providers.
 */
@SuppressWarnings("JniMissingFunction")
public class NABDefinitions
{
	/** Possible Network Technologies for synchronizing Network Address Books. */
	@SuppressWarnings("unused") // Used in JNI code.
	public enum NABTech
	{
		/**
		 * Network Address Book sync over OMA (Open Mobile Alliance) CAB (Converged Address Book) technology.
		 */
		TECH_OMACAB,
		/**
		 * OMA CAB is the only technology. fromInt returns null for every code other than 0.
		 */
		;

		/** @exclude */
		@SuppressWarnings("unused")
		private static NABTech fromInt(int ordinal)
		{
			NABTech value;
			switch (ordinal)
			{
			case 0: value = TECH_OMACAB; break;
			default: value = null; break;
			}
			return value;
		}
	}

	/** The reason of the state change or notification event on a Network Address Book. */
	@SuppressWarnings("unused") // Used in JNI code.
	public enum NABSyncStateReason
	{
		/** No particular reason for the state change event. */
		REASON_NONE,
		/** Authentication failed. Used in case the server replies with specific authentication errors. */
		REASON_AUTH_FAILED,
		/** Connection failed.  Used in case the connection to the server is not possible or a connection loss is detected. */
		REASON_CONNECTION_FAILED,
		/** Internal error, not caused by the server. */
		REASON_INTERNAL_ERROR,
		/** The synchronization service is not available on the server for this user. */
		REASON_NOT_AVAILABLE,
		/** The synchronization was aborted on user request. */
		REASON_ABORTED,
		/**
		 * Adding a reason here also needs a matching case in fromInt below, numbered by
		 * declaration order.
		 */
		;

		/** @exclude */
		@SuppressWarnings("unused")
		private static NABSyncStateReason fromInt(int ordinal)
		{
			NABSyncStateReason value;
			// Codes outside 0..5 give null, so callers must check for null.
			switch (ordinal)
			{
			case 0: value = REASON_NONE; break;
			case 1: value = REASON_AUTH_FAILED; break;
			case 2: value = REASON_CONNECTION_FAILED; break;
			case 3: value = REASON_INTERNAL_ERROR; break;
			case 4: value = REASON_NOT_AVAILABLE; break;
			case 5: value = REASON_ABORTED; break;
			default: value = null; break;
			}
			return value;
		}
	}

	/** The state of the synchronization of a Network Address Book to the Central Address Book of a server. */
	@SuppressWarnings("unused") // Used in JNI code.
	public enum NABSyncState
	{
		/** The state of the sync means that there is no sync in progress.*/
		STATE_DONE,
		/** The synch ronization is in progress. This state is notified only one time when the synch begins.*/
		STATE_ONGOING,
		/** The synchronization is in error. This state is set when the synch has failed due to some unrecoverable error.*/
		STATE_FAILED,
		/**
		 * Adding a state here also needs a matching case in fromInt below.
		 */
		;

		/** @exclude */
		@SuppressWarnings("unused")
		private static NABSyncState fromInt(int ordinal)
		{
			NABSyncState value;
			// Cases follow declaration order. Codes outside 0..2 give null.
			switch (ordinal)
			{
			case 0: value = STATE_DONE; break;
			case 1: value = STATE_ONGOING; break;
			case 2: value = STATE_FAILED; break;
			default: value = null; break;
			}
			return value;
		}
	}

	/** How to initialize the local Network Address Book when a sync is made for the first time. */
	@SuppressWarnings("unused") // Used in JNI code.
	public enum NABInitialSyncAction
	{
		/** Do not do the initial synch at all . */
		DO_NOT_USE,
		/** Use the server contacts to popolate the local Network Address Book. */
		USE_SERVER_CONTACTS,
		/** Discard all contacts in the server Central Address Book. */
		DISCARD_SERVER_CONTACTS,
		/**
		 * Adding an action here also needs a matching case in fromInt below.
		 */
		;

		/** @exclude */
		@SuppressWarnings("unused")
		private static NABInitialSyncAction fromInt(int ordinal)
		{
			NABInitialSyncAction value;
			// Cases follow declaration order. Codes outside 0..2 give null.
			switch (ordinal)
			{
			case 0: value = DO_NOT_USE; break;
			case 1: value = USE_SERVER_CONTACTS; break;
			case 2: value = DISCARD_SERVER_CONTACTS; break;
			default: value = null; break;
			}
			return value;
		}
	}

	/** The error code of NAB requests. */
	@SuppressWarnings("unused") // Used in JNI code.
	public enum NABError
	{
		/** No error occurred. */
		ERROR_NONE,
		/** Internal error. */
		ERROR_INTERNAL,
		/** The searched contact was not found in the local Netework Address Book. */
		ERROR_NO_CONTACTS,
		/** A query asked for a contact not present in the Network Address Book. */
		ERROR_CONTACT_NOT_EXISTENT,
		/**
		 * Adding an error code here also needs a matching case in fromInt below.
		 */
		;

		/** @exclude */
		@SuppressWarnings("unused")
		private static NABError fromInt(int ordinal)
		{
			NABError value;
			// Cases follow declaration order. Codes outside 0..3 give null.
			switch (ordinal)
			{
			case 0: value = ERROR_NONE; break;
			case 1: value = ERROR_INTERNAL; break;
			case 2: value = ERROR_NO_CONTACTS; break;
			case 3: value = ERROR_CONTACT_NOT_EXISTENT; break;
			default: value = null; break;
			}
			return value;
		}
	}
}

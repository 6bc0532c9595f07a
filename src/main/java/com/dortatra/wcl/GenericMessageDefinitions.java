/*
 * Lists the event kinds a message callback receives: a message added or updated.
 */
package com.dortatra.wcl;

public class GenericMessageDefinitions
{
	public enum EventType
	{
		EVENT_MESSAGE_ADDED,
		EVENT_MESSAGE_UPDATED;

		private static EventType fromInt(int ordinal)
		{
			EventType result;

			switch (ordinal)
			{
				case 0:
					result = EVENT_MESSAGE_ADDED;
					break;

				case 1:
					result = EVENT_MESSAGE_UPDATED;
					break;

				default:
					// Any code other than 0 or 1 returns null rather than throwing.
					result = null;
			};

			return result;
		}
	}
};

package com.dortatra.wcl;

import java.util.HashSet;

/**
 * Static class dispatching events to the subscribed triggers.
 */
public final class AppEventsHandler
{
	/**
	 * The Interface IEventTrigger.
	 */
	public interface IEventTrigger
	{
		/**
		 * On event triggered.
		 *
		 * @param pEventKey
		 *          the event key
		 * @param pEventArgs
		 *          the event args
		 */
		public void onEventTriggered(String pEventKey, String pEventArgs);
	}

	/** The m_subscriptions event trigger. */
	private static HashSet<IEventTrigger> m_subscriptionsEventTrigger = new HashSet<IEventTrigger>();

	/**
	 * Jni event invoked.
	 *
	 * @param pEventKey
	 *          the event key
	 * @param pEventArgs
	 *          the event args
	 */
	public static void jniEventInvoked(String pEventKey, String pEventArgs)
	{
		// The lock is held for the whole dispatch, so other threads cannot subscribe or
		// unsubscribe until every handler returns.
		synchronized (m_subscriptionsEventTrigger)
		{
			// A handler must not subscribe or unsubscribe from inside onEventTriggered; the lock
			// is reentrant, and changing the set during this loop throws
			// ConcurrentModificationException.
			for (IEventTrigger aEventTrigger : m_subscriptionsEventTrigger)
			{
				// Every subscriber gets every event key, and any filtering is up to the handler.
				aEventTrigger.onEventTriggered(pEventKey, pEventArgs);
			}
		}
	}

	/**
	 * Subscribe event triggered.
	 *
	 * @param pHandler
	 *          the handler
	 */
	public static void subscribeEventTriggered(IEventTrigger pHandler)
	{
		synchronized (m_subscriptionsEventTrigger)
		{
			// A handler added twice is kept once, and the order of dispatch is not defined.
			m_subscriptionsEventTrigger.add(pHandler);
		}
	}

	/**
	 * Unsubscribe event triggered.
	 *
	 * @param pHandler
	 *          the handler
	 */
	public static void unsubscribeEventTriggered(IEventTrigger pHandler)
	{
		synchronized (m_subscriptionsEventTrigger)
		{
			// Removing a handler that was never added has no effect.
			m_subscriptionsEventTrigger.remove(pHandler);
		}
	}

	/**
	 * Invoke event.
	 *
	 * @param pEventKey
	 *          the event key
	 * @param pArgs
	 *          the args
	 */
	public static native void invokeEvent(String pEventKey, String pArgs);
}

/*
 * Static bridge to a native address book: public native methods add, update, remove, replace and
 * sync contacts, and pass query results to the callback interfaces declared here instead of
 * returning them. Event callbacks are registered through the subscribe methods. Each one hands the
 * callback to native code, keeps the returned long handle in a per-event HashMap keyed by that
 * callback, and later gives the handle back to native code on unsubscribe. Each map serves as its
 * own lock, so subscribing the same callback twice registers it once, and unsubscribing a callback
 * that was never subscribed does nothing.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.HashMap;
import java.util.List;

public class NABAPI
{
	//-----------------------------------------------------------------------------
	// Public Interfaces
	//-----------------------------------------------------------------------------
	public interface EventContactAddedCallback
	{
		public void onEventContactAdded(NABContact contactAdded);
	}

	public interface EventContactListChangedCallback
	{
		public void onEventContactListChanged(List<NABContact> contactList);
	}

	public interface EventContactPictureChangedCallback
	{
		public void onEventContactPictureChanged(int contactId, FileStorePath picturePath);
	}

	public interface EventContactRemovedCallback
	{
		public void onEventContactRemoved(int id);
	}

	public interface EventContactUpdatedCallback
	{
		public void onEventContactUpdated(NABContact contactUpdated);
	}

	/**
	 * Receives an error value and the contact id along with the picture path, so the callback can
	 * tell which fetchContactPicture request it answers.
	 */
	public interface FetchContactPictureCallback
	{
		public void onFetchContactPicture(NABDefinitions.NABError error, int id, FileStorePath picturePath);
	}

	public interface GetContactCallback
	{
		public void onGetContact(NABDefinitions.NABError error, NABContact contact);
	}

	public interface GetContactsCallback
	{
		public void onGetContacts(NABDefinitions.NABError error, List<NABContact> contacts);
	}
	
	//-----------------------------------------------------------------------------
	// Native methods
	//-----------------------------------------------------------------------------
	
	public native static void addContact(NABContact contact);

	public native static void addContacts(List<NABContact> contacts);

	/**
	 * Returns nothing; cb is the channel through which the picture result is delivered.
	 */
	public native static void fetchContactPicture(FetchContactPictureCallback cb, int id);
	
	public native static boolean getNABAvailable();

	/**
	 * Returns a native handle for the registration; subscribeEventContactAdded stores it, and it
	 * is the value later passed to jniUnsubscribeEventContactAdded.
	 */
	private native static long jniSubscribeEventContactAdded(EventContactAddedCallback cb);

	private native static long jniSubscribeEventContactListChanged(EventContactListChangedCallback cb);

	private native static long jniSubscribeEventContactPictureChanged(EventContactPictureChangedCallback cb);

	private native static long jniSubscribeEventContactRemoved(EventContactRemovedCallback cb);

	private native static long jniSubscribeEventContactUpdated(EventContactUpdatedCallback cb);

	/**
	 * Takes a handle obtained from the matching jniSubscribe call; the unSubscribe methods pass
	 * each stored handle at most once, because they remove it from the map before calling here.
	 */
	private native static void jniUnsubscribeEventContactAdded(long ref);

	private native static void jniUnsubscribeEventContactListChanged(long ref);

	private native static void jniUnsubscribeEventContactPictureChanged(long ref);

	private native static void jniUnsubscribeEventContactRemoved(long ref);

	private native static void jniUnsubscribeEventContactUpdated(long ref);

	public native static void removeContact(int id);

	public native static void replaceContactList(List<NABContact> contacts);

	public native static void retrieveContact(GetContactCallback cb, int id);

	public native static void retrieveContactList(GetContactsCallback cb);

	public native static void retrieveContactListFiltered(GetContactsCallback cb, NABFilter filter);

	public native static void syncContactList(boolean sync);

	public native static void updateContact(NABContact contactUpdated);

	//-----------------------------------------------------------------------------
	// Share of JNI subscriptions
	//-----------------------------------------------------------------------------

	private static HashMap<EventContactAddedCallback, Long> subscriptionsEventContactAdded = new HashMap<EventContactAddedCallback, Long>();
	/**
	 * These five maps, one per event type, hold the native handle for every callback currently
	 * subscribed. Lookups use the callback's equals and hashCode, and each map object is also the
	 * lock that guards it.
	 */
	private static HashMap<EventContactListChangedCallback, Long> subscriptionsEventContactListChanged = new HashMap<EventContactListChangedCallback, Long>();
	private static HashMap<EventContactPictureChangedCallback, Long> subscriptionsEventContactPictureChanged = new HashMap<EventContactPictureChangedCallback, Long>();
	private static HashMap<EventContactRemovedCallback, Long> subscriptionsEventContactRemoved = new HashMap<EventContactRemovedCallback, Long>();
	private static HashMap<EventContactUpdatedCallback, Long> subscriptionsEventContactUpdated = new HashMap<EventContactUpdatedCallback, Long>();

	//-----------------------------------------------------------------------------
	// Static subscribe methods
	//-----------------------------------------------------------------------------

	public static void subscribeEventContactAdded(EventContactAddedCallback cb)
	{
		// The lock makes the containsKey check and the put a single step. Without it, two threads
		// subscribing the same callback could both reach native code, and the first handle would
		// be overwritten in the map and never unsubscribed.
		synchronized (subscriptionsEventContactAdded)
		{
			// A repeated subscribe with the same callback is ignored, so each callback holds at
			// most one native subscription per event type.
			if (!subscriptionsEventContactAdded.containsKey(cb))
			{
				subscriptionsEventContactAdded.put(cb, jniSubscribeEventContactAdded(cb));
			}
		}
	}

	public static void subscribeEventContactListChanged(EventContactListChangedCallback cb)
	{
		synchronized (subscriptionsEventContactListChanged)
		{
			if (!subscriptionsEventContactListChanged.containsKey(cb))
			{
				subscriptionsEventContactListChanged.put(cb, jniSubscribeEventContactListChanged(cb));
			}
		}
	}

	public static void subscribeEventContactPictureChanged(EventContactPictureChangedCallback cb)
	{
		synchronized (subscriptionsEventContactPictureChanged)
		{
			if (!subscriptionsEventContactPictureChanged.containsKey(cb))
			{
				subscriptionsEventContactPictureChanged.put(cb, jniSubscribeEventContactPictureChanged(cb));
			}
		}
	}

	public static void subscribeEventContactRemoved(EventContactRemovedCallback cb)
	{
		synchronized (subscriptionsEventContactRemoved)
		{
			if (!subscriptionsEventContactRemoved.containsKey(cb))
			{
				subscriptionsEventContactRemoved.put(cb, jniSubscribeEventContactRemoved(cb));
			}
		}
	}

	public static void subscribeEventContactUpdated(EventContactUpdatedCallback cb)
	{
		synchronized (subscriptionsEventContactUpdated)
		{
			if (!subscriptionsEventContactUpdated.containsKey(cb))
			{
				subscriptionsEventContactUpdated.put(cb, jniSubscribeEventContactUpdated(cb));
			}
		}
	}

	//-----------------------------------------------------------------------------
	// Static unsubscribe methods
	//-----------------------------------------------------------------------------

	public static void unSubscribeEventContactAdded(EventContactAddedCallback cb)
	{
		// Removing the handle and releasing it under the same lock means a concurrent subscribe of
		// this callback waits until the old native subscription is gone before registering a new
		// one.
		synchronized (subscriptionsEventContactAdded)
		{
			// remove yields the stored handle, or null when cb was never subscribed or was already
			// removed; null skips the native call, so unsubscribing twice has no effect.
			Long ref = subscriptionsEventContactAdded.remove(cb);
			if (ref != null)
			{
				jniUnsubscribeEventContactAdded(ref);
			}
		}
	}

	public static void unSubscribeEventContactListChanged(EventContactListChangedCallback cb)
	{
		synchronized (subscriptionsEventContactListChanged)
		{
			Long ref = subscriptionsEventContactListChanged.remove(cb);
			if (ref != null)
			{
				jniUnsubscribeEventContactListChanged(ref);
			}
		}
	}

	public static void unSubscribeEventContactPictureChanged(EventContactPictureChangedCallback cb)
	{
		synchronized (subscriptionsEventContactPictureChanged)
		{
			Long ref = subscriptionsEventContactPictureChanged.remove(cb);
			if (ref != null)
			{
				jniUnsubscribeEventContactPictureChanged(ref);
			}
		}
	}

	public static void unSubscribeEventContactRemoved(EventContactRemovedCallback cb)
	{
		synchronized (subscriptionsEventContactRemoved)
		{
			Long ref = subscriptionsEventContactRemoved.remove(cb);
			if (ref != null)
			{
				jniUnsubscribeEventContactRemoved(ref);
			}
		}
	}

	public static void unSubscribeEventContactUpdated(EventContactUpdatedCallback cb)
	{
		synchronized (subscriptionsEventContactUpdated)
		{
			Long ref = subscriptionsEventContactUpdated.remove(cb);
			if (ref != null)
			{
				jniUnsubscribeEventContactUpdated(ref);
			}
		}
	}
}

/*
 * Static facade over native methods for sharing a location or a place with a SIP URI, acting on
 * shares by id, listing recent locations and stored places, and receiving location events. Results
 * arrive through the nested callback interfaces rather than as return values. Event subscriptions
 * are kept in six static FilteredEventCallbackCollection instances, one per event kind and filter.
 * Each maps a callback and method mask, plus a URI or share id for the filtered kinds, to the long
 * handle returned by a private jniSubscribe call. Unsubscribing removes every entry for a callback
 * and passes each handle to the matching jniUnsubscribe. Each collection is locked on itself, so
 * subscribes and unsubscribes of the same kind never interleave.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.List;

public class GeolocationAPI {
	
	/* method */
	
	public static final int METHOD_MESSAGE = 1;
	public static final int METHOD_FILE_TRANSFER = 2;
	
	/* API */
	
	public static native void startMyLocationShare(SendLocationCallback cb, URI sipuri, Location location, int method_mask);
	
	public static native void startPlaceShare(SendLocationCallback cb, URI sipuri, Place place, int method_mask);

	/** Same as the four-argument form without a callback. */
	public static void startMyLocationShare(URI sipuri, Location location, int method_mask) {
		startMyLocationShare(null, sipuri, location, method_mask);
	}

	/** Same as the four-argument form without a callback. */
	public static void startPlaceShare(URI sipuri, Place place, int method_mask) {
		startPlaceShare(null, sipuri, place, method_mask);
	}
	
	public static native void resumeLocationShare(int share_id);
	
	public static native void acceptLocationShare(int share_id);
	
	public static native void rejectLocationShare(int share_id);
	
	public static native void terminateLocationShare(int share_id);
	
	public static native void setLocationShareDisplayed(int share_id);
	
	/**
	 * The result comes back through cb as one list, capped by limit and filtered by type, for the
	 * given URIs; the group-chat form below takes a single URI.
	 */
	public static native void listLastLocations(LocationListCallback cb, List<URI> uris, Location.LocationType type, int limit);

	public static native void listLastLocationsGroupChat(LocationListCallback cb, URI uri, Location.LocationType type, int limit);
	
	public static native void listPlaces(PlaceListCallback cb);
	
	public static native void updatePlace(PlaceUpdateCallback cb, Place place);
	
	public static native void removePlace(Place place);

	public static native void getLocationShare(LocationGetCallback cb, int id);
	
	/**
	 * Each private jniSubscribe method returns a handle that the public subscribe methods store.
	 * Only the jniUnsubscribe method of the same pair is ever given that handle.
	 */
	private static native long jniSubscribeLocationStateChangedEvent(EventLocationStateChangedCallback cb, int method_mask);
	
	private static native void jniUnsubscribeLocationStateChangedEvent(long cb_ref);
	
	private static native long jniSubscribeLocationProgressEvent(EventLocationProgressCallback cb, int method_mask);

	private static native void jniUnsubscribeLocationProgressEvent(long cb_ref);
	
	private static native long jniSubscribeIncomingLocationEvent(EventIncomingLocationCallback cb, int method_mask);

	private static native void jniUnsubscribeIncomingLocationEvent(long cb_ref);
	
	private static native long jniSubscribeLocationStateChangedEventByURI(EventLocationStateChangedCallback cb, int method_mask, URI sipuri);
	
	private static native void jniUnsubscribeLocationStateChangedEventByURI(long cb_ref);

	private static native long jniSubscribeLocationProgressEventById(EventLocationProgressCallback cb, int method_mask, int id);
	
	private static native void jniUnsubscribeLocationProgressEventById(long cb_ref);
	
	private static native long jniSubscribeIncomingLocationEventByURI(EventIncomingLocationCallback cb, int method_mask, URI sipuri);
	
	private static native void jniUnsubscribeIncomingLocationEventByURI(long cb_ref);

	/* Callbacks */
	
	public interface SendLocationCallback {
		public void onLocationSent(Location location);
	}
	
	public interface LocationGetCallback {
		public void onLocationRetrieved(Location location);
	}
	
	public interface LocationListCallback {
		public void onLocationList(List<Location> locations);
	}
	
	public interface PlaceListCallback {
		public void onPlaceList(List<Place> list);
	}
	
	public interface PlaceUpdateCallback {
		public void onPlaceUpdate(Place place);
	}
	
	public interface EventLocationStateChangedCallback {
		public void onEventLocationStateChanged(int id, Location location);
	}
	
	public interface EventLocationProgressCallback {
		public void onEventLocationProgress(int id, int method_mask, long current, long total);
	}
	
	public interface EventIncomingLocationCallback {
		public void onEventIncomingLocation(int id, Location location, int method_mask);
	}
	
	/* Callbacks subscription */
	
	private static FilteredEventCallbackCollection<EventLocationStateChangedCallback,Integer,Void> location_state_changed_event_subscriptions = new  FilteredEventCallbackCollection<EventLocationStateChangedCallback, Integer, Void>();
	private static FilteredEventCallbackCollection<EventLocationProgressCallback,Integer,Void> location_progress_event_subscriptions = new FilteredEventCallbackCollection<EventLocationProgressCallback, Integer, Void>();
	private static FilteredEventCallbackCollection<EventIncomingLocationCallback,Integer,Void> incoming_location_event_subscriptions = new FilteredEventCallbackCollection<EventIncomingLocationCallback, Integer, Void>();
	/**
	 * The second type argument holds the method mask and the third the extra filter key: Void for
	 * the unfiltered kinds, URI for the by-URI kinds and Integer share id for the by-id kind.
	 */
	private static FilteredEventCallbackCollection<EventLocationStateChangedCallback,Integer,URI> location_state_changed_event_by_uri_subscriptions = new  FilteredEventCallbackCollection<EventLocationStateChangedCallback, Integer, URI>();
	private static FilteredEventCallbackCollection<EventLocationProgressCallback,Integer,Integer> location_progress_event_by_id_subscriptions = new FilteredEventCallbackCollection<EventLocationProgressCallback, Integer, Integer>();
	private static FilteredEventCallbackCollection<EventIncomingLocationCallback,Integer,URI> incoming_location_event_by_uri_subscriptions = new FilteredEventCallbackCollection<EventIncomingLocationCallback, Integer, URI>();

	/**
	 * The contains check and the put run under one lock, so each (cb, method_mask) pair gets at
	 * most one native subscription. The native call runs only when the pair is new, as an argument
	 * of put. Example: subscribing cb with 1 twice makes one handle, then subscribing cb with 2
	 * makes a second handle, and one unsubscribe of cb releases both.
	 */
	public static void subscribeLocationStateChangedEvent(EventLocationStateChangedCallback cb, int method_mask) {
		synchronized (location_state_changed_event_subscriptions) {
			if (!location_state_changed_event_subscriptions.contains(cb, method_mask)) {
				location_state_changed_event_subscriptions.put(cb, method_mask, jniSubscribeLocationStateChangedEvent(cb, method_mask));
			}
		}
	}

	/**
	 * Works like subscribeLocationStateChangedEvent: a repeated (cb, method_mask) pair is skipped,
	 * and only a new pair reaches the native layer.
	 */
	public static void subscribeLocationProgressEvent(EventLocationProgressCallback cb, int method_mask) {
		synchronized (location_progress_event_subscriptions) {
			if (!location_progress_event_subscriptions.contains(cb, method_mask)) {
				location_progress_event_subscriptions.put(cb, method_mask, jniSubscribeLocationProgressEvent(cb, method_mask));
			}
		}
	}

	/**
	 * Works like the two methods above, using the incoming-location collection and its native
	 * subscribe.
	 */
	public static void subscribeIncomingLocationEvent(EventIncomingLocationCallback cb, int method_mask) {
		synchronized (incoming_location_event_subscriptions) {
			if (!incoming_location_event_subscriptions.contains(cb, method_mask)) {
				incoming_location_event_subscriptions.put(cb, method_mask, jniSubscribeIncomingLocationEvent(cb, method_mask));
			}
		}
	}

	/**
	 * The key also includes sipuri, so one callback with the same mask but two different URIs
	 * holds two native handles.
	 */
	public static void subscribeLocationStateChangedEventByURI(EventLocationStateChangedCallback cb, int method_mask, URI sipuri) {
		synchronized (location_state_changed_event_by_uri_subscriptions) {
			if (!location_state_changed_event_by_uri_subscriptions.contains(cb, method_mask, sipuri)) {
				location_state_changed_event_by_uri_subscriptions.put(cb, method_mask, sipuri, jniSubscribeLocationStateChangedEventByURI(cb, method_mask, sipuri));
			}
		}
	}

	/**
	 * The share id is part of the key, so the same callback can watch several transfers at once,
	 * one native handle per (method_mask, id) pair.
	 */
	public static void subscribeLocationProgressEventById(EventLocationProgressCallback cb, int method_mask, int id) {
		synchronized (location_progress_event_by_id_subscriptions) {
			if (!location_progress_event_by_id_subscriptions.contains(cb, method_mask, id)) {
				location_progress_event_by_id_subscriptions.put(cb, method_mask, id, jniSubscribeLocationProgressEventById(cb, method_mask, id));
			}
		}
	}

	/**
	 * Same pattern as subscribeLocationStateChangedEventByURI, with the incoming-location by-URI
	 * collection.
	 */
	public static void subscribeIncomingLocationEventByURI(EventIncomingLocationCallback cb, int method_mask, URI sipuri) {
		synchronized (incoming_location_event_by_uri_subscriptions) {
			if (!incoming_location_event_by_uri_subscriptions.contains(cb, method_mask, sipuri)) {
				incoming_location_event_by_uri_subscriptions.put(cb, method_mask, sipuri, jniSubscribeIncomingLocationEventByURI(cb, method_mask, sipuri));
			}
		}
	}

	/**
	 * remove takes only the callback, so every mask registered for it is dropped together. Each
	 * returned handle goes to the unsubscribe of the same pair. Entries leave the collection and
	 * the native calls run while the lock is held, so a parallel subscribe cannot see a
	 * half-removed state.
	 */
	public static void unsubscribeLocationStateChangedEvent(EventLocationStateChangedCallback cb) {
		synchronized (location_state_changed_event_subscriptions) {
			List<Long> cb_refs = location_state_changed_event_subscriptions.remove(cb);
			for (long cb_ref : cb_refs) {
				jniUnsubscribeLocationStateChangedEvent(cb_ref);
			}				
		}
	}

	/**
	 * Same as unsubscribeLocationStateChangedEvent, but for progress subscriptions made without an
	 * id.
	 */
	public static void unsubscribeLocationProgressEvent(EventLocationProgressCallback cb) {
		synchronized (location_progress_event_subscriptions) {
			List<Long> cb_refs = location_progress_event_subscriptions.remove(cb);
			for (long cb_ref : cb_refs) {
				jniUnsubscribeLocationProgressEvent(cb_ref);
			}				
		}
	}

	/**
	 * Same as unsubscribeLocationStateChangedEvent, but for incoming-location subscriptions made
	 * without a URI.
	 */
	public static void unsubscribeIncomingLocationEvent(EventIncomingLocationCallback cb) {
		synchronized (incoming_location_event_subscriptions) {
			List<Long> cb_refs = incoming_location_event_subscriptions.remove(cb);
			for (long cb_ref : cb_refs) {
				jniUnsubscribeIncomingLocationEvent(cb_ref);
			}				
		}
	}

	/**
	 * No URI is taken here, so every URI filter registered for cb is released at once. One URI
	 * cannot be dropped on its own while keeping the others.
	 */
	public static void unsubscribeLocationStateChangedEventByURI(EventLocationStateChangedCallback cb) {
		synchronized (location_state_changed_event_by_uri_subscriptions) {
			List<Long> cb_refs = location_state_changed_event_by_uri_subscriptions.remove(cb);
			for (long cb_ref : cb_refs) {
				jniUnsubscribeLocationStateChangedEventByURI(cb_ref);
			}				
		}
	}

	/**
	 * Drops every share id registered for cb. The handles only came from
	 * jniSubscribeLocationProgressEventById, so they go back to its paired unsubscribe.
	 */
	public static void unsubscribeLocationProgressEventById(EventLocationProgressCallback cb) {
		synchronized (location_progress_event_by_id_subscriptions) {
			List<Long> cb_refs = location_progress_event_by_id_subscriptions.remove(cb);
			for (long cb_ref : cb_refs) {
				jniUnsubscribeLocationProgressEventById(cb_ref);
			}				
		}
	}

	/**
	 * Releases every URI filter for cb in the incoming-location by-URI collection, one native
	 * unsubscribe per stored handle.
	 */
	public static void unsubscribeIncomingLocationEventByURI(EventIncomingLocationCallback cb) {
		synchronized (incoming_location_event_by_uri_subscriptions) {
			List<Long> cb_refs = incoming_location_event_by_uri_subscriptions.remove(cb);
			for (long cb_ref : cb_refs) {
				jniUnsubscribeIncomingLocationEventByURI(cb_ref);
			}				
		}
	}

}

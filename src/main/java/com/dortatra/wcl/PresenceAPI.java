/*
 * Exposes presence operations that run in native code: reading and updating the user's own
 * presence, fetching presence for one or several URIs, and presence-update events. Each subscribe
 * call registers the callback natively and keeps the returned long handle, so the matching
 * unsubscribe can release exactly that registration. The static registries are each locked on
 * themselves, so threads share one view of them.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PresenceAPI {

  /**
   * Maps each unfiltered callback to its native handle, so a callback appears here at most once.
   */
  private static HashMap<EventPresenceDataUpdatedCallback,Long> presenceDataUpdatedEventSubscriptions = new HashMap<>();
  private static FilteredEventCallbackCollection<EventPresenceDataUpdatedCallback, URI, Void> presenceDataFilteredUpdatedEventSubscriptions = new FilteredEventCallbackCollection<>();

  public static void subscribePresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback cb) {
    synchronized (presenceDataUpdatedEventSubscriptions) {
      if (!presenceDataUpdatedEventSubscriptions.containsKey(cb)) {
        presenceDataUpdatedEventSubscriptions.put(cb, jniSubscribePresenceDataUpdatedEvent(cb));
      }
    }
  }

  /**
   * Deduplicates on the callback and filter pair, so one callback may hold one registration per
   * distinct URI, and repeating a pair does nothing.
   */
  public static void subscribeFilteredPresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback cb, URI filter) {
    synchronized (presenceDataFilteredUpdatedEventSubscriptions) {
      if (!presenceDataFilteredUpdatedEventSubscriptions.contains(cb, filter)) {
        presenceDataFilteredUpdatedEventSubscriptions.put(cb, filter, jniSubscribeFilteredPresenceDataUpdatedEvent(cb, filter));
      }
    }
  }

  /**
   * For a callback that was never subscribed, remove returns null, so no native handle is released
   * and the call does nothing.
   */
  public static void unsubscribePresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback cb) {
    synchronized (presenceDataUpdatedEventSubscriptions) {
      Long ref = presenceDataUpdatedEventSubscriptions.remove(cb);
      if (ref != null) {
        jniUnsubscribePresenceDataUpdatedEvent(ref);
      }
    }
  }

  /**
   * Drops every filter registered for this callback at once and releases each returned native
   * handle, so a single filter cannot be removed on its own.
   */
  public static void unsubscribeFilteredPresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback cb) {
    synchronized (presenceDataFilteredUpdatedEventSubscriptions) {
      List<Long> refs = presenceDataFilteredUpdatedEventSubscriptions.remove(cb);
      for (Long ref : refs) {
        jniUnsubscribeFilteredPresenceDataUpdatedEvent(ref);
      }
    }
  }

  public native static PresenceData getOwnPresenceData();

  private static native long jniSubscribeFilteredPresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback cb, URI filter);

  private static native long jniSubscribePresenceDataUpdatedEvent(EventPresenceDataUpdatedCallback cb);

  private static native void jniUnsubscribeFilteredPresenceDataUpdatedEvent(long ref);

  private static native void jniUnsubscribePresenceDataUpdatedEvent(long ref);

  public native static void retrievePresenceData(PresenceDataCallback callback, URI uri);

  public native static void retrievePresenceDataList(PresenceDataListCallback callback, ArrayList<URI> uris);

  public native static void updateOwnPresenceData(PresenceDataCallback callback, PresenceData presenceData);

  public interface EventPresenceDataUpdatedCallback {
    void onEventPresenceDataUpdated(PresenceData presenceData, PresenceDefinitions.PresenceDataResult result);
  }

  public interface PresenceDataListCallback {
    void onPresenceDataList(ArrayList<PresenceData> presenceDataList, PresenceDefinitions.PresenceDataResult result);

  }

  public interface PresenceDataCallback {
    void onPresenceData(PresenceData presenceData, PresenceDefinitions.PresenceDataResult result);

  }
}

package com.dortatra.wcl.api;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.HashMap;
import java.util.List;

/**
 * Perform image sharing messaging operations like sending, accepting, or rejecting an image share.
 */
public class ImageShareAPI {

  /**
   * Subscribe to events about the state of a image share sent to or from the user.
   *
   * &nbsp;<b>Callback Function:</b>
   * {@link EventImageShareStateChangedCallback#onEventImageShareStateChanged(FileTransferInfo) onEventImageShareStateChanged}
   *
   * @param cb The callback that should receive the event {@link EventImageShareStateChangedCallback}.
   *
   * @see #unsubscribeImageShareStateChangedEvent(EventImageShareStateChangedCallback)
   */
  public void subscribeImageShareStateChangedEvent(EventImageShareStateChangedCallback cb) {
    // Locking the map makes the containsKey check and the put one step. Without it, two threads
    // could both reach jniSubscribe for the same callback, and the first native handle would be
    // overwritten in the map and never released.
    synchronized (this.imageShareStateChangedEventSubscriptions) {
      // A callback that is already in the map is ignored, so it is registered natively at most
      // once and one unsubscribe call is enough to stop it. Keys are matched by the callback's
      // equals and hashCode.
      if (!this.imageShareStateChangedEventSubscriptions.containsKey(cb)) {
        // The native subscribe runs while the lock is held, so the handle is stored before another
        // thread can look the callback up to unsubscribe it.
        this.imageShareStateChangedEventSubscriptions.put(cb, this.jniSubscribeImageShareStateChangedEvent(cb));
      }
    }
  }

  /**
   * Subscribe to events about assigned bytes progress on a exiting image share sent to user.
   * Event will be fired regularly.
   *
   * &nbsp;<b>Callback Function:</b>
   * {@link EventImageShareProgressCallback#onEventImageShareProgress(int, long, long)
   * onEventImageShareProgress}
   *
   * @param cb The callback that should receive the event {@link EventImageShareProgressCallback}.
   *
   * @see #unsubscribeImageShareProgressEvent(EventImageShareProgressCallback)
   */
  public void subscribeImageShareProgressEvent(EventImageShareProgressCallback cb) {
    // This uses the same check-then-register step as the state event. It is guarded by its own
    // map, so subscriptions for the two event kinds never wait on each other.
    synchronized (this.imageShareProgressEventSubscriptions) {
      if (!this.imageShareProgressEventSubscriptions.containsKey(cb)) {
        this.imageShareProgressEventSubscriptions.put(cb, this.jniSubscribeImageShareProgressEvent(cb));
      }
    }
  }

  /**
   * Subscribe to events about image share sent to/from the user filtered by a peer URI.
   *
   * &nbsp;<b>Callback Function:</b>
   * {@link EventImageShareStateChangedCallback#onEventImageShareStateChanged(FileTransferInfo) onEventImageShareStateChanged}
   *
   * @param cb The callback that should receive the event
   *           {@link EventImageShareStateChangedCallback}.
   * @param filter Only changes about image shares that are transferred between the specified peer URI and the user will be reported to the callback.
   *
   * @see #unsubscribeFilteredImageShareStateChangedEvent(EventImageShareStateChangedCallback)
   */
  public void subscribeFilteredImageShareStateChangedEvent(EventImageShareStateChangedCallback cb, URI filter) {
    // The filtered collection is its own lock. Filtered and unfiltered subscriptions of one
    // callback are tracked separately and can exist side by side.
    synchronized (this.filteredImageShareStateChangedEventSubscriptions) {
      // Duplicates are judged on the callback and filter pair. One callback subscribed with two
      // different peer URIs gets two native handles.
      if (!this.filteredImageShareStateChangedEventSubscriptions.contains(cb, filter)) {
        this.filteredImageShareStateChangedEventSubscriptions.put(cb, filter, this.jniSubscribeFilteredImageShareStateChangedEvent(cb, filter));
      }
    }
  }

  /**
   * Subscribe to events about assigned bytes progress on a exiting image share sent to a peer or user filtered by share id.
   * Event will be fired regularly.
   *
   * &nbsp;<b>Callback Function:</b>
   * {@link EventImageShareProgressCallback#onEventImageShareProgress(int, long, long)
   * onEventImageShareProgress}
   *
   * @param cb The callback that should receive the event {@link EventImageShareProgressCallback}.
   * @param filter only the progress changes for the image share with the specified id will be reported to the callback.
   *
   * @see #unsubscribeFilteredImageShareProgressEvent(EventImageShareProgressCallback)
   * */
  public void subscribeFilteredImageShareProgressEvent(EventImageShareProgressCallback cb, int filter) {
    // The int filter is boxed to Integer to match the collection's key type.
    synchronized (this.filteredImageShareProgressEventSubscriptions) {
      // As with the URI filter, the same callback with two share ids is stored twice, once per id.
      if (!this.filteredImageShareProgressEventSubscriptions.contains(cb, filter)) {
        this.filteredImageShareProgressEventSubscriptions.put(cb, filter, this.jniSubscribeFilteredImageShareProgressEvent(cb, filter));
      }
    }
  }

  /**
   * Unsubscribe a callback from receiving all further events regarding the state of an image
   * share sent to or from the user that was previously subscribed via
   * {@link #subscribeImageShareStateChangedEvent(EventImageShareStateChangedCallback)}.
   *
   * @param cb The callback that will stop to receive the event.
   *
   * @see #subscribeImageShareStateChangedEvent(EventImageShareStateChangedCallback)
   */
  public void unsubscribeImageShareStateChangedEvent(EventImageShareStateChangedCallback cb) {
    // This takes the same lock as subscribe, so a removal cannot interleave with the put for the
    // same callback.
    synchronized (this.imageShareStateChangedEventSubscriptions) {
      // HashMap.remove returns null when the callback was never subscribed or was already removed.
      Long ref = this.imageShareStateChangedEventSubscriptions.remove(cb);
      // The check makes an unknown callback a no-op and avoids a NullPointerException when the
      // Long is unboxed for the native call.
      if (ref != null) {
        this.jniUnsubscribeImageShareStateChangedEvent(ref);
      }
    }
  }

  /**
   * Unsubscribe a callback from receiving all further events regarding the regular progress of an
   * image share sent to or from the user that was previously subscribed via
   * {@link #subscribeImageShareProgressEvent(EventImageShareProgressCallback)}.
   *
   * @param cb The callback that will stop to receive the event.
   * @see #subscribeImageShareProgressEvent(EventImageShareProgressCallback)
   */
  public void unsubscribeImageShareProgressEvent(EventImageShareProgressCallback cb) {
    // Only the unfiltered progress subscription is removed here. Filtered ones for the same
    // callback stay until unsubscribeFilteredImageShareProgressEvent.
    synchronized (this.imageShareProgressEventSubscriptions) {
      Long ref = this.imageShareProgressEventSubscriptions.remove(cb);
      if (ref != null) {
        this.jniUnsubscribeImageShareProgressEvent(ref);
      }
    }
  }

  /**
   * Unsubscribe a callback from receiving all further events about image shares sent to or from
   * the application user's URI previously subscribed via
   * {@link #subscribeFilteredImageShareStateChangedEvent(EventImageShareStateChangedCallback, URI)}.
   *
   * @param cb The callback that will stop to receive the event.
   *
   * @see #subscribeFilteredImageShareStateChangedEvent(EventImageShareStateChangedCallback, URI)
   */
  public void unsubscribeFilteredImageShareStateChangedEvent(EventImageShareStateChangedCallback cb) {
    synchronized (this.filteredImageShareStateChangedEventSubscriptions) {
      // remove takes only the callback, so it yields the handles of every filter this callback was
      // subscribed with.
      List<Long> refs = this.filteredImageShareStateChangedEventSubscriptions.remove(cb);
      // There is one native unsubscribe per handle, so several subscriptions made with different
      // peer URIs are undone by a single call.
      for (Long ref : refs) {
        this.jniUnsubscribeFilteredImageShareStateChangedEvent(ref);
      }
    }
  }

  /**
   * Unsubscribe a callback from receiving all further events regarding the regular progress of an
   * image share sent to or from the application user's URI previously subscribed via
   * {@link #subscribeFilteredImageShareProgressEvent(EventImageShareProgressCallback, int)}.
   *
   * @param cb The callback that will stop to receive the event.
   *
   * @see #subscribeFilteredImageShareProgressEvent(EventImageShareProgressCallback, int)
   */
  public void unsubscribeFilteredImageShareProgressEvent(EventImageShareProgressCallback cb) {
    synchronized (this.filteredImageShareProgressEventSubscriptions) {
      // As with the state event, all share ids subscribed for this callback are released together.
      List<Long> refs = this.filteredImageShareProgressEventSubscriptions.remove(cb);
      for (Long ref : refs) {
        this.jniUnsubscribeFilteredImageShareProgressEvent(ref);
      }
    }
  }

  /*****************************************************
   * Interfaces
   *******************************************/

  /**
   * Interface for events about the state of an image share sent to or from the user.
   */
  public interface EventImageShareStateChangedCallback {

    /**
     * This callback is called when the state of an image share sent to or from the user changed.<br/>
     *
     * @param transferInfo Info object about the image share including its state.<br/>
     *        Details can be found {@link FileTransferInfo here}.
     */
    void onEventImageShareStateChanged(FileTransferInfo transferInfo);
  }

  /**
   * Interface for events about regular progress of an image share sent to or from the user.
   */
  public interface EventImageShareProgressCallback {

    /**
     * This callback is called regularly to update the progress of an image share.
     *
     * @param imageShareId The internal id of the image share.
     * @param sentBytes The amount of data that has been sent so far.
     * @param totalSize The overall size of the data to be sent.
     */
    void onEventImageShareProgress(int imageShareId, long sentBytes, long totalSize);
  }

  /*****************************************************
   * Native methods
   *******************************************/

  private native long jniSubscribeImageShareStateChangedEvent(EventImageShareStateChangedCallback cb);
  /**
   * Each long handle returned by a jniSubscribe method is released only by passing it to the
   * matching jniUnsubscribe method. In this class, those handles are kept only in the maps and
   * collections below.
   */
  private native void jniUnsubscribeImageShareStateChangedEvent(long ref);
  private native long jniSubscribeImageShareProgressEvent(EventImageShareProgressCallback cb);
  private native void jniUnsubscribeImageShareProgressEvent(long ref);
  private native long jniSubscribeFilteredImageShareStateChangedEvent(EventImageShareStateChangedCallback cb, URI filter);
  private native void jniUnsubscribeFilteredImageShareStateChangedEvent(long ref);
  private native long jniSubscribeFilteredImageShareProgressEvent(EventImageShareProgressCallback cb, int filter);
  private native void jniUnsubscribeFilteredImageShareProgressEvent(long ref);

  /**
   * Start to send an image share to a peer.
   * You can track the progress via
   * {@link EventImageShareStateChangedCallback#onEventImageShareStateChanged(FileTransferInfo)
   * onEventImageShareStateChanged}.
   *
   * @param toUri The peer to send the image share to.
   * @param sourcePath The absolute source file path of the image to be sent.
   * @param thumbnailPath The image thumbnail absolute path.
   */
  public native void startImageShare(URI toUri, FileStorePath sourcePath, FileStorePath thumbnailPath);

  /**
   * Accept an incoming image share.
   * You can track the progress of the file transfer via
   * {@link EventImageShareStateChangedCallback#onEventImageShareStateChanged(FileTransferInfo)
   * onEventImageShareStateChanged}.
   *
   * @param shareId The internal id of the image share returned by
   *        {@link EventImageShareStateChangedCallback#onEventImageShareStateChanged(
   *        FileTransferInfo) onEventImageShareStateChanged}.
   */
  public native void acceptImageShare(int shareId);

  /**
   * Rejects an incoming image share
   *
   * @param shareId the internal id of the image share returned by
   *        {@link EventImageShareStateChangedCallback#onEventImageShareStateChanged(
   *        FileTransferInfo) onEventImageShareStateChanged}.
   */
  public native void rejectImageShare(int shareId);

  /**
   * Terminates an image share.
   *
   * @param shareId The internal id of the image share returned by
   *        {@link EventImageShareStateChangedCallback#onEventImageShareStateChanged(
   *        FileTransferInfo) onEventImageShareStateChanged}.
   */
  public native void terminateImageShare(int shareId);

  /**
   * Marks an image share sent from a peer or to a peer as displayed.
   *
   * @param shareId The internal id of the image share returned by
   *        {@link EventImageShareStateChangedCallback#onEventImageShareStateChanged(
   *        FileTransferInfo) onEventImageShareStateChanged}.
   */
  public native void setImageShareDisplayed(int shareId);

  /*****************************************************
   * Private Data Members
   *******************************************/

  private HashMap<EventImageShareStateChangedCallback, Long> imageShareStateChangedEventSubscriptions = new HashMap<EventImageShareStateChangedCallback, Long>();
  /**
   * Each map pairs a callback with the native handle of its subscription. The maps also serve as
   * the locks for their subscribe and unsubscribe methods, so they must stay the same objects for
   * the life of the instance.
   */
  private HashMap<EventImageShareProgressCallback, Long> imageShareProgressEventSubscriptions = new HashMap<EventImageShareProgressCallback, Long>();
  /**
   * Entries are keyed by callback and filter together, and remove by callback returns all handles
   * stored for it.
   */
  private FilteredEventCallbackCollection<EventImageShareStateChangedCallback, URI, Void> filteredImageShareStateChangedEventSubscriptions = new FilteredEventCallbackCollection<EventImageShareStateChangedCallback, URI, Void>();
  private FilteredEventCallbackCollection<EventImageShareProgressCallback, Integer, Void> filteredImageShareProgressEventSubscriptions = new FilteredEventCallbackCollection<EventImageShareProgressCallback, Integer, Void>();

  private COMLib m_comlib;

  /**
   * The constructor is package-private, so instances are created only from within com.dortatra.wcl.api.
   */
  ImageShareAPI(COMLib comlib)
  {
    this.m_comlib = comlib;
  }
}

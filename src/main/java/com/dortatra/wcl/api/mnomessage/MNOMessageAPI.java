package com.dortatra.wcl.api.mnomessage;

import com.dortatra.wcl.URI;

import java.util.HashMap;
import java.util.List;

/**
 * Public API for the MNOMessage component. This API is used to send text
 * messages to a single peer, or a group of peers.
 *
 */
public class MNOMessageAPI
{
   /**
    * Callback interface for the completion of sending IMs.
    *
    */
   public interface MNOMessageCallback
   {
      /**
       * Message processed event callback
       *
       * @param messageResults result map. For each URI you told the back end to send to, this map
       * will contain true if the URI was sent successfully, false otherwise.
       */
      void onMessageProcessed(HashMap<URI,Boolean> messageResults);
   }

   /**
    * Sends a text message to a single peer.
    *
    * @param callback the callback to be notified about the result of this method. If this
    * parameter is null, the result of this method will not be relayed back to the caller.
    * @param peer URI of the message receiver
    * @param message the message text
    *
    * @note This function behaves like
    * {@link #sendMessagePeer(MNOMessageCallback, URI, String, String)}, but with an empty
    * originator tag.
    *
    */
   public static void sendMessagePeer(MNOMessageCallback callback, URI peer, String message)
   {
      // Delegates to the five-argument native form with an empty originator tag (new String() is
      // "") and requestDeliveryReceipt set to false. A message sent this way never asks for a
      // displayed notification.
      sendMessagePeer(callback, peer, message, new String(), false);
   }

   /**
    * Sends a text message to multiple peers.
    *
    * @param callback the callback to be notified about the result of this method. If this
    * parameter is null, the result of this method will not be relayed back to the caller.
    * @param peers list of URIs that the message will be delivered to
    * @param message the message text
    *
    * @note This function behaves like
    * {@link #sendMessagePeers(MNOMessageCallback, List, String, String)}, but with an empty
    * originator tag.
    *
    */
   public static void sendMessagePeers(MNOMessageCallback callback, List<URI> peers, String message)
   {
      // Same defaults as the single-peer form: empty originator tag and no delivery receipt. The
      // callback's result map gets one entry per URI the back end was told to send to.
      sendMessagePeers(callback, peers, message, new String(), false);
   }

   /**
    * Sends a text message to a single peer.
    *
    * @param callback the callback to be notified about the result of this method. If this
    * parameter is null, the result of this method will not be relayed back to the caller.
    * @param peer URI of the message receiver
    * @param message the message text
    * @param originationTag tag identifying the originator of the message.
    */
   public static void sendMessagePeer(MNOMessageCallback callback, URI peer, String message, String originationTag)
   {
      // Only the receipt flag is defaulted here, to false. Use the native overload directly when a
      // displayed notification is required.
      sendMessagePeer(callback, peer, message, originationTag, false);
   }

   /**
    * Sends a text message to multiple peers.
    *
    * @param callback the callback to be notified about the result of this method. If this
    * parameter is null, the result of this method will not be relayed back to the caller.
    * @param peers list of URIs that the message will be delivered to
    * @param message the message text
    * @param originationTag tag identifying the originator of the message.
    */
   public static void sendMessagePeers(MNOMessageCallback callback, List<URI> peers, String message, String originationTag) 
   {
      // Same as the single-peer overload: the receipt flag is fixed to false, and a null callback
      // means no result is returned.
      sendMessagePeers(callback, peers, message, originationTag, false);
   }

   /**
    * Queries the count of remaining messages.
    *
    * @return the count of remaining messages.
    *
    */
   public static native int getRemainingMessageCount();

   /**
    * Sends a text message to a single peer.
    *
    * @param callback the callback to be notified about the result of this method. If this
    * parameter is null, the result of this method will not be relayed back to the caller.
    * @param peer URI of the message receiver
    * @param message the message text
    * @param originationTag tag identifying the originator of the message.
    * @param requestDeliveryReceipt  boolean, signals if a Displayed Notification Response should be sent.
    *
    */
   public static native void sendMessagePeer(MNOMessageCallback callback,
                                             URI peer,
                                             String message,
                                             String originationTag,
                                             boolean requestDeliveryReceipt);

   /**
    * Sends a text message to multiple peers.
    *
    * @param callback the callback to be notified about the result of this method. If this
    * parameter is null, the result of this method will not be relayed back to the caller.
    * @param peers list of URIs that the message will be delivered to
    * @param message the message text
    * @param originationTag tag identifying the originator of the message.
    * @param requestDeliveryReceipt  boolean, signals if a Displayed Notification Response should be sent.
    *
    */
   public static native void sendMessagePeers(MNOMessageCallback callback,
                                              List<URI> peers,
                                              String message,
                                              String originationTag,
                                              boolean requestDeliveryReceipt);
}

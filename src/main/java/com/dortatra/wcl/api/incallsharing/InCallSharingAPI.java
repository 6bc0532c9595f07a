package com.dortatra.wcl.api.incallsharing;

import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.GeoURI;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.msrpextension.MSRPExtensionDefinitions;

import java.util.HashMap;

/**
 * Platform agnostic API used to send and receive individual files, text messages,
 * or geo location shares. This API is also responsible for handling the MSRP session
 * states (START & STOP).
 *
 */
public class InCallSharingAPI implements MSRPExtensionDefinitions
{
   /**
    * Each map ties a registered callback to the native handle returned when it was subscribed.
    * That handle is the only way to unsubscribe later. Lookups use the callback's equals and
    * hashCode. The maps are static, so registrations outlive any single caller.
    */
   private static final HashMap<IncomingDataCallback,Long>   sIncomingDataCallbacks   = new HashMap<IncomingDataCallback,Long>();
   private static final HashMap<SessionUpdateCallback,Long>  sSessionUpdateCallbacks  = new HashMap<SessionUpdateCallback,Long>();
   private static final HashMap<DeliveryUpdateCallback,Long> sDeliveryUpdateCallbacks = new HashMap<DeliveryUpdateCallback,Long>();

   /*
   Public Java interface for all In Call Sharing callbacks
    */
   /**
    * Callback for when in call sharing data is received
    *
    */
   public interface IncomingDataCallback
   {
      public void onIncomingData(InCallSharingData data, FileTransferInfo fileTransferInfo);
   }

   /**
    * Callback for when the status of a in call sharing session changes
    *
    */
   public interface SessionUpdateCallback
   {
      public void onSessionUpdate(URI peer, MSRPSessionState sessionState, InCallSharingData.Type inCallSharingType);
   }

   /**
    * Callback for when the status of a in call sharing data delivery changes
    *
    */
   public interface DeliveryUpdateCallback
   {
      void onDeliveryUpdate(InCallSharingData inCallSharingData, FileTransferInfo downloadInfo);
   }

   /**
    * Callback for when a SendData operation has completed
    */
   public interface SendDataCallback
   {
      public void onSendData(InCallSharingData inCallSharingData);
   }

   /*
   Public Java functions to send data of various types
   */
   
   /**
    * Requests to register an incoming data callback
    * @param c, listener for incoming data
    */
   public static void subscribeIncomingDataEvent(IncomingDataCallback c)
   {
      // Each event kind locks its own map, so the contains check, the native subscribe and the put
      // happen as one step. Two threads subscribing the same callback therefore create only one
      // native subscription.
      synchronized (sIncomingDataCallbacks)
      {
         // A callback that is already registered is skipped, so repeated subscribe calls are
         // no-ops and a single unsubscribe fully removes it.
         if (!sIncomingDataCallbacks.containsKey(c))
         {
            // The native subscription is created first, and its handle is stored while the lock is
            // still held.
            sIncomingDataCallbacks.put(c, jniSubscribeIncomingDataEvent(c));
         }
      }
   }

   /**
    * Requests to register a session status callback
    * @param c, listener for session updates
    */
   public static void subscribeSessionUpdateEvent(SessionUpdateCallback c)
   {
      // Same rule as the incoming data map: one native subscription per distinct callback.
      synchronized (sSessionUpdateCallbacks)
      {
         if (!sSessionUpdateCallbacks.containsKey(c))
         {
            sSessionUpdateCallbacks.put(c, jniSubscribeSessionUpdateEvent(c));
         }
      }
   }

   /**
    * Requests to register a delivery update callback
    * @param c, listener for delivery updates
    */
   public static void subscribeDeliveryUpdateEvent(DeliveryUpdateCallback c)
   {
      // Same rule as the incoming data map: one native subscription per distinct callback.
      synchronized (sDeliveryUpdateCallbacks)
      {
         if (!sDeliveryUpdateCallbacks.containsKey(c))
         {
            sDeliveryUpdateCallbacks.put(c, jniSubscribeDeliveryUpdateEvent(c));
         }
      }
   }

   /**
    * Requests to remove an incoming data callback
    * @param c, performs a reverse lookup to find the callback mapping and removes it
    */
   public static void unsubscribeIncomingDataEvent(IncomingDataCallback c)
   {
      synchronized (sIncomingDataCallbacks)
      {
         // remove returns null when the callback was never subscribed or was already removed. In
         // that case no native call is made, so unsubscribing twice is harmless.
         Long eventRef = sIncomingDataCallbacks.remove(c);

         if (eventRef != null)
         {
            // The stored handle is released in the native layer while the lock is still held, so a
            // concurrent subscribe of the same callback cannot interleave.
            jniUnsubscribeIncomingDataEvent(eventRef);
         }
      }
   }

   /**
    * Requests to remove a session status callback
    * @param c, performs a reverse lookup to find the callback mapping and removes it
    */
   public static void unsubscribeSessionUpdateEvent(SessionUpdateCallback c)
   {
      synchronized (sSessionUpdateCallbacks)
      {
         // A null handle means nothing was registered for this callback, and the native
         // unsubscribe is skipped.
         Long eventRef = sSessionUpdateCallbacks.remove(c);

         if (eventRef != null)
         {
            jniUnsubscribeSessionUpdateEvent(eventRef);
         }
      }
   }

   /**
    * Requests to remove a delivery update callback
    * @param c, performs a reverse lookup to find the callback mapping and removes it
    */
   public static void unsubscribeDeliveryUpdateEvent(DeliveryUpdateCallback c)
   {
      synchronized (sDeliveryUpdateCallbacks)
      {
         // A null handle means nothing was registered for this callback, and the native
         // unsubscribe is skipped.
         Long eventRef = sDeliveryUpdateCallbacks.remove(c);

         if (eventRef != null)
         {
            jniUnsubscribeDeliveryUpdateEvent(eventRef);
         }
      }
   }

   /*
   Public/private Java JNI native functions
    */
   /**
    * Register an incoming data callback
    * @param c, listener for incoming data
    * @return A unique handle for the callback, used to unsubscribe from incoming data
    */
   private static native long jniSubscribeIncomingDataEvent(IncomingDataCallback c);

   /**
    * Register a session status callback
    * @param c, listener for session updates
    * @return A unique handle for the callback, used to unsubscribe from session updates
    */
   private static native long jniSubscribeSessionUpdateEvent(SessionUpdateCallback c);

   /**
    * Register a delivery update callback
    * @param c, listener for delivery updates
    * @return A unique handle for the callback, used to unsubscribe from delivery updates
    */
   private static native long jniSubscribeDeliveryUpdateEvent(DeliveryUpdateCallback c);

   /**
    * Remove an incoming data callback
    * @param eventRef, references the callback and removes it from the map of callback handlers
    */
   private static native void jniUnsubscribeIncomingDataEvent(long eventRef);

   /**
    * Remove a session status callback
    * @param eventRef, references the callback and removes it from the map of callback handlers
    */
   private static native void jniUnsubscribeSessionUpdateEvent(long eventRef);

   /**
    * Remove a delivery update callback
    * @param eventRef, references the callback and removes it from the map of callback handlers
    */
   private static native void jniUnsubscribeDeliveryUpdateEvent(long eventRef);

   /**
    * Send a file
    *
    * @param c, optional pass in a callback to track the send operation progress, null for no progress updates
    * @param destination, specified who to send the message to using the following format:
    *                     'sip:user@domain' or '+#country_code+#mobile_number'
    * @param fileUID, unique ID that references a file stored in the file repository
    */
   public static native void sendFileTransfer(SendDataCallback c, URI destination, int fileUID);

   /**
    * Send a file
    *
    * @param destination, specified who to send the message to using the following format:
    *                     'sip:user@domain' or '+#country_code+#mobile_number'
    * @param fileUID, unique ID that references a file stored in the file repository
    */
   @Deprecated
   public static void sendFileTransfer(URI destination, int fileUID)
   {
      // Deprecated form. It passes a null callback, which the documented contract treats as "no
      // progress updates".
      sendFileTransfer(null, destination, fileUID);
   }

   /**
    * Send a location
    *
    * @param c, optional pass in a callback to track the send operation progress, null for no progress updates
    * @param destination, specified who to send the message to using the following format:
    *                     'sip:user@domain' or '+#country_code+#mobile_number'
    * @param location, the geolocation object to be sent
    */
   public static native void sendLocation(SendDataCallback c, URI destination, GeoURI location);

   /**
    * Send a location
    *
    * @param destination, specified who to send the message to using the following format:
    *                     'sip:user@domain' or '+#country_code+#mobile_number'
    * @param location, the geolocation object to be sent
    */
   @Deprecated
   public static void sendLocation(URI destination, GeoURI location)
   {
      // Deprecated form. It passes a null callback, so no progress is reported for this send.
      sendLocation(null, destination, location);
   }

   /**
    * Send an Instant Message
    *
    * @param c, optional pass in a callback to track the send operation progress, null for no progress updates
    * @param destination, specified who to send the message to using the following format:
    *                     'sip:user@domain' or '+#country_code+#mobile_number'
    * @param message, the plain text message to be sent
    */
   public static native void sendMessage(SendDataCallback c, URI destination, String message);

   /**
    * Send an Instant Message
    *
    * @param destination, specified who to send the message to using the following format:
    *                     'sip:user@domain' or '+#country_code+#mobile_number'
    * @param message, the plain text message to be sent
    */
   @Deprecated
   public static void sendMessage(URI destination, String message)
   {
      // Deprecated form. It passes a null callback, so no progress is reported for this send.
      sendMessage(null, destination, message);
   }
   
   public static native void setInCallSharingDisplayed(int displayed);

   public static native void startSessionFileTransfer(URI peer);

   public static native void startSessionLocation(URI peer);

   public static native void startSessionText(URI peer);

   public static native void stopSessionFileTransfer(URI peer);

   public static native void stopSessionLocation(URI peer);

   public static native void stopSessionText(URI peer);
}

package com.dortatra.wcl.api.settings;

import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.List;

/**
 * Public API for the settings subsystem to set and retrieve settings from the back end.
 *
 */
public class SettingsAPI
{
   /**
    * Callback interface for the completion of getting an async setting. The typed value for the setting is
    * returned.
    *
    */
   public interface GetAsyncSettingCallback<T>
   {
      public void onAsyncSettingGet(Settings.SettingId id, AsyncSettingActionResponse response, T value);
   }

   /**
    * Callback interface for the completion of setting an async setting. The actual value set is NOT returned.
    * Therefore if you wish to verify the resulting value, you must subscribe to a settings changed callback.
    *
    */
   public interface SetAsyncSettingCallback
   {
      public void onAsyncSettingSet(Settings.SettingId id, AsyncSettingActionResponse response);
   }

   /**
    * Call back interface for anything that is anonymous to consume a setting change.
    *
    */
   public interface EventSettingChangedCallback
   {
      public void onSettingChanged(Settings.SettingId id);
   }

   /**
    * A wrapper for the GetAsyncSettingCallback interface. This is used for the JNI portion. This wrapper allows storing
    * data and type context information that would be lost.
    *
    */
   private static class GetAsyncSettingCallbackWrapper<T>
   {
      /**
       * Generic types are erased at run time, so the native side can hand back only a raw
       * SettingValue. Keeping the key here lets the reply be converted back to T and reported with
       * its setting id.
       */
      private SettingKey<T> mKey;
      private GetAsyncSettingCallback<T> mInterface;

      public GetAsyncSettingCallbackWrapper(SettingKey<T> key, GetAsyncSettingCallback<T> cbInterface)
      {
         mKey = key;
         mInterface = cbInterface;
      }

      public void onAsyncSettingGet(AsyncSettingActionResponse response, SettingValue value)
      {
         // mInterface is called without a null check, so async getters must be given a non-null
         // callback.
         mInterface.onAsyncSettingGet(mKey.getId(), response, mKey.fromSettingValue(value));
      }
   }

   /**
    * The collection of all setting changed callbacks and their handles.
    */
   private static FilteredEventCallbackCollection<EventSettingChangedCallback, Settings.SettingId, Void> sSettingChangedCallbacks = new FilteredEventCallbackCollection<EventSettingChangedCallback, Settings.SettingId, Void>();

   /**
    * Convenience functions to retrieve a setting. These call into the corresponding native methods below with a pre-set Type.
    *
    * @param key the Setting Key used to retrieve the value
    * @return the value of the given settings ID in the form of the generic Type T.
    */
   public static <T> T getValue(SyncSettingKey<T, Void, Void> key)
   {
      // Keys typed with Void parameters always send null for the unused parameters. The key alone
      // then converts the raw value to T.
      SettingValue vo = getSettingValue(key, null, null);
      return key.fromSettingValue(vo);
   }

   /**
    * Convenience functions to retrieve a setting. These call into the corresponding native methods below with a pre-set Type.
    *
    * @param key the Setting Key used to retrieve the value
    * @return the value of the given settings ID in the form of the generic Type T.
    */
   public static <T, Param1> T getValue(SyncSettingKey<T, Param1, Void> key, Param1 param)
   {
      SettingValue vo = getSettingValue(key, param, null);
      return key.fromSettingValue(vo);
   }

   /**
    * Convenience functions to retrieve a setting. These call into the corresponding native methods below with a pre-set Type.
    *
    * @param key the Setting Key used to retrieve the value
    * @return the value of the given settings ID in the form of the generic Type T.
    */
   public static <T, Param1, Param2> T getValue(SyncSettingKey<T, Param1, Param2> key, Param1 param1, Param2 param2)
   {
      SettingValue vo = getSettingValue(key, param1, param2);
      return key.fromSettingValue(vo);
   }

   /**
    * Convenience functions to retrieve a setting. These call into the corresponding native methods below with a pre-set Type.
    *
    * @param key the Setting Key used to retrieve the value
    * @param callback will be called once the result has been retrieved
    */
   public static <T> void getValue(AsyncSettingKey<T, Void, Void> key, GetAsyncSettingCallback<T> callback)
   {
      // A new wrapper is created for every request, so concurrent async gets of the same key each
      // get their own reply.
      getSettingValue(key, new GetAsyncSettingCallbackWrapper<T>(key, callback), null, null);
   }

   /**
    * Convenience functions to retrieve a setting. These call into the corresponding native methods below with a pre-set Type.
    *
    * @param key the Setting Key used to retrieve the value
    * @param callback will be called once the result has been retrieved
    */
   public static <T, Param1> void getValue(AsyncSettingKey<T, Param1, Void> key, GetAsyncSettingCallback<T> callback, Param1 param)
   {
      getSettingValue(key, new GetAsyncSettingCallbackWrapper<T>(key, callback), param, null);
   }

   /**
    * Convenience functions to retrieve a setting. These call into the corresponding native methods below with a pre-set Type.
    *
    * @param key the Setting Key used to retrieve the value
    * @param callback will be called once the result has been retrieved
    */
   public static <T, Param1, Param2> void getValue(AsyncSettingKey<T, Param1, Param2> key, GetAsyncSettingCallback<T> callback, Param1 param1, Param2 param2)
   {
      getSettingValue(key, new GetAsyncSettingCallbackWrapper<T>(key, callback), param1, param2);
   }

   /**
    * Convenience functions to set a setting. These call into the corresponding native methods below with a pre-set Type.
    *
    * @param key the Setting Key used to set the value
    * @param value the value to set the setting to.
    *
    */
   public static <T> void setValue(SyncSettingKey<T, Void, Void> key, T value)
   {
      // The value is converted to a SettingValue by the key before the native call, so T must be a
      // type the key knows how to convert.
      setSettingValue(key, null, null, key.toSettingValue(value));
   }

   /**
    * Convenience functions to set a setting. These call into the corresponding native methods below with a pre-set Type.
    *
    * @param key the Setting Key used to set the value
    * @param value the value to set the setting to.
    *
    */
   public static <T, Param1> void setValue(SyncSettingKey<T, Param1, Void> key, Param1 param, T value)
   {
      setSettingValue(key, param, null, key.toSettingValue(value));
   }

   /**
    * Convenience functions to set a setting. These call into the corresponding native methods below with a pre-set Type.
    *
    * @param key the Setting Key used to set the value
    * @param value the value to set the setting to.
    *
    */
   public static <T, Param1, Param2> void setValue(SyncSettingKey<T, Param1, Param2> key, Param1 param1, Param2 param2, T value)
   {
      setSettingValue(key, param1, param2, key.toSettingValue(value));
   }

   /**
    * Convenience functions to set a setting. These call into the corresponding native methods below with a pre-set Type.
    *
    * @param key the Setting Key used to set the value
    * @param value the value to set the setting to.
    * @param callback will be called once the result has been set
    *
    */
   public static <T> void setValue(AsyncSettingKey<T, Void, Void> key, SetAsyncSettingCallback callback, T value)
   {
      // The async set reports only the response. To see the stored value, subscribe to the setting
      // changed event.
      setSettingValue(key, callback, null, null, key.toSettingValue(value));
   }

   /**
    * Convenience functions to set a setting. These call into the corresponding native methods below with a pre-set Type.
    *
    * @param key the Setting Key used to set the value
    * @param value the value to set the setting to.
    * @param callback will be called once the result has been set
    */
   public static <T, Param1, Param2> void setValue(AsyncSettingKey<T, Param1, Param2> key, SetAsyncSettingCallback callback, Param1 param1, Param2 param2, T value)
   {
      setSettingValue(key, callback, param1, param2, key.toSettingValue(value));
   }

   /**
    * Convenience functions to set a setting. These call into the corresponding native methods below with a pre-set Type.
    *
    * @param key the Setting Key used to set the value
    * @param value the value to set the setting to.
    * @param callback will be called once the result has been set
    */
   public static <T, Param1> void setValue(AsyncSettingKey<T, Param1, Void> key, SetAsyncSettingCallback callback, Param1 param, T value)
   {
      setSettingValue(key, callback, param, null, key.toSettingValue(value));
   }

   /**
    * Subscribing to a setting changed event will notify the client when that particular setting changes in the backend.
    *
    * @param id the setting ID to receive updates for.
    */
   public static void subscribeSettingChangedEvent(EventSettingChangedCallback notificationCallback, Settings.SettingId id)
   {
      // The lock makes the check, the native subscribe and the store one step. A subscription is
      // identified by the callback and setting id together, so the same callback may be subscribed
      // once per id.
      synchronized (sSettingChangedCallbacks)
      {
         if(!sSettingChangedCallbacks.contains(notificationCallback, id))
         {
            // The native handle is obtained first and then stored under the (callback, id) pair.
            // It is needed later to release that subscription.
            long key = jniSubscribeSettingChangedEvent(notificationCallback, id);
            sSettingChangedCallbacks.put(notificationCallback, id, key);
         }
      }
   }

   /**
    * Removes a setting changed event subscription. The setting ID used to subscribe is not required to unsubscribe.
    */
   public static void unsubscribeSettingChangedEvent(EventSettingChangedCallback notificationCallback)
   {
      synchronized (sSettingChangedCallbacks)
      {
         // Removing by callback alone returns the handles for every id it was subscribed to. Each
         // one is released natively, so one call drops all of that callback's subscriptions.
         List<Long> keys = sSettingChangedCallbacks.remove(notificationCallback);
         for(Long key : keys)
         {
            jniUnsubscribeSettingChangedEvent(key);
         }
      }
   }

   /**
    * This will attempt to retrieve the setting identified by the given settings ID and type. It is
    * the caller's responsibility to make sure that they know what type the given setting ID maps to.
    *
    * @param key the Setting Key used to retrieve the value
    * @return the value of the given settings ID.
    *
    */
   private static native SettingValue getSettingValue(SettingKey key, Object param, Object param2);

   /**
    * Attempts to set an async setting's value in the back end. The result is delivered through the callback.
    *
    * @param key the Setting Key used to set the value
    * @param callback will be called once the result has been set
    */
   private static native void setSettingValue(SettingKey key, SetAsyncSettingCallback callback, Object param, Object param2, SettingValue value);

   /**
    * This will attempt to set the setting identified by the given settings ID and type. It is
    * the caller's responsibility to make sure that they know what type the given setting ID maps to.
    *
    * @param key the Setting Key used to set the value
    * @param value the value to set the setting to.
    */
   private static native void setSettingValue(SettingKey key, Object param, Object param2, SettingValue value);


   /**
    * This will attempt to retrieve the setting identified by the given settings ID and type. The
    * result is delivered through the callback wrapper.
    *
    * @param key the Setting Key used to retrieve the value
    * @param callback the callback wrapper
    *
    */
   private static native void getSettingValue(SettingKey key, GetAsyncSettingCallbackWrapper callback, Object param, Object param2);

   /**
    * The implementation of the subscribe function for this JNI.
    *
    * @return reference ID to unsubscribe with
    */
   private static native long jniSubscribeSettingChangedEvent(EventSettingChangedCallback callback, Settings.SettingId settingId);

   /**
    * The implementation of the unsubscribe function for this JNI.
    */
   private static native void jniUnsubscribeSettingChangedEvent(long subscriptionReference);
}

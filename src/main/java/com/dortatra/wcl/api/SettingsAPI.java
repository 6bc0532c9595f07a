/*
 * Reads and writes settings through native calls, using typed setting keys to convert between
 * caller values and the SettingValue form the native layer works with. Synchronous keys return or
 * accept the value directly, while asynchronous keys deliver results through callbacks; get
 * results pass through GetAsyncSettingCallbackWrapper, which converts the raw value back with the
 * same key. Each overload fills unused parameters with null, so every call reaches one of four
 * native entry points. Setting-changed subscriptions are tracked per callback and filter, each
 * with its own native handle.
 */
package com.dortatra.wcl.api;

import com.dortatra.wcl.api.settings.AsyncSettingActionResponse;
import com.dortatra.wcl.api.settings.AsyncSettingKey;
import com.dortatra.wcl.api.settings.SettingKey;
import com.dortatra.wcl.api.settings.SettingValue;
import com.dortatra.wcl.api.settings.Settings;
import com.dortatra.wcl.api.settings.SyncSettingKey;
import com.dortatra.wcl.util.FilteredEventCallbackCollection;

import java.util.List;

/**
 * SettingsAPI provides an interface to operate on WCL settings.
 */
public class SettingsAPI
{
    private COMLib m_comlib;

    /**
     * Pairs each callback and SettingId filter with the native subscription handle; one callback
     * may hold several entries, one per filter.
     */
    private FilteredEventCallbackCollection<EventSettingChangedCallback, Settings.SettingId, Void>
            sSettingChangedCallbacks
                    = new FilteredEventCallbackCollection<EventSettingChangedCallback, Settings.SettingId, Void>();

    SettingsAPI(COMLib comlib)
    {
        m_comlib = comlib;
    }

    // Sync API
    // No params
    public <T> T getValue(SyncSettingKey<T, Void, Void> id)
    {
        // Unused key parameters are passed as null; the native result is converted to T by the key
        // itself, so the key's type parameter decides the returned type.
        SettingValue settingValue = getSettingValue(id, null, null);
        return id.fromSettingValue(settingValue);
    }

    // One param
    public <T, Param1> T getValue(SyncSettingKey<T, Param1, Void> id, Param1 param1)
    {
        SettingValue settingValue = getSettingValue(id, param1, null);
        return id.fromSettingValue(settingValue);
    }

    // Two params
    public <T, Param1, Param2> T getValue(SyncSettingKey<T, Param1, Param2> id, Param1 param1, Param2 param2)
    {
        SettingValue settingValue = getSettingValue(id, param1, param2);
        return id.fromSettingValue(settingValue);
    }

    // Async API
    // No setting params
    public <T> void getValue(AsyncSettingKey<T, Void, Void> id, GetAsyncSettingCallback<T> callback)
    {
        // The caller's callback is wrapped together with its key so that, when the native layer
        // answers, the SettingValue can be converted to T before the caller sees it.
        getSettingValue(id, new GetAsyncSettingCallbackWrapper<T>(id, callback), null, null);
    }

    // One param
    public <T, Param1> void getValue(AsyncSettingKey<T, Param1, Void> id, GetAsyncSettingCallback<T> callback, Param1 param1)
    {
        getSettingValue(id, new GetAsyncSettingCallbackWrapper<T>(id, callback), param1, null);
    }

    // Two params
    public <T, Param1, Param2> void getValue(AsyncSettingKey<T, Param1, Param2> id, GetAsyncSettingCallback<T> callback, Param1 param1, Param2 param2)
    {
        getSettingValue(id, new GetAsyncSettingCallbackWrapper<T>(id, callback), param1, param2);
    }

    // Sync API
    // No params
    public <T> void setValue(SyncSettingKey<T, Void, Void> id, T value)
    {
        // The key converts the value to a SettingValue on the calling thread, before the native
        // call; parameters this key does not use are passed as null.
        setSettingValue(id, null, null, id.toSettingValue(value));
    }

    // One param
    public <T, Param1> void setValue(SyncSettingKey<T, Param1, Void> id, Param1 param1, T value)
    {
        setSettingValue(id, param1, null, id.toSettingValue(value));
    }

    // Two params
    public <T, Param1, Param2> void setValue(SyncSettingKey<T, Param1, Param2> id, Param1 param1, Param2 param2, T value)
    {
        setSettingValue(id, param1, param2, id.toSettingValue(value));
    }

    // Async API
    // No params
    public <T> void setValue(AsyncSettingKey<T, Void, Void> id, SetAsyncSettingCallback callback, T value)
    {
        // Unlike the get path, the set callback is passed through unwrapped, since it receives
        // only the SettingId and response and no value needs converting.
        setSettingValue(id, callback, null, null, id.toSettingValue(value));
    }

    // Two params
    public <T, Param1, Param2> void setValue(AsyncSettingKey<T, Param1, Param2> id, SetAsyncSettingCallback callback, Param1 param1, Param2 param2, T value)
    {
        setSettingValue(id, callback, param1, param2, id.toSettingValue(value));
    }

    // One param
    public <T, Param1> void setValue(AsyncSettingKey<T, Param1, Void> id, SetAsyncSettingCallback callback, Param1 param1, T value)
    {
        setSettingValue(id, callback, param1, null, id.toSettingValue(value));
    }

    public void subscribeSettingChangedEvent(EventSettingChangedCallback callback, Settings.SettingId filter)
    {
        synchronized (sSettingChangedCallbacks)
        {
            // The check and the put run under one lock, so two threads subscribing the same
            // callback and filter cannot both create a native subscription; the same callback with
            // a different filter gets its own entry and handle.
            if (!sSettingChangedCallbacks.contains(callback, filter))
            {
                Long subscription = jniSubscribeSettingChangedEvent(callback, filter);
                sSettingChangedCallbacks.put(callback, filter, subscription);
            }
        }
    }

    /**
     * Unsubscribes event.
     *
     * @param callback SettingChanged event callback
     */
    public void unsubscribeSettingChangedEvent(EventSettingChangedCallback callback)
    {
        synchronized (sSettingChangedCallbacks)
        {
            // Drops every filter registered for this callback and releases each native handle in
            // turn, so one call undoes all of that callback's subscriptions.
            List<Long> subscriptions = sSettingChangedCallbacks.remove(callback);
            for (Long subscription : subscriptions)
            {
                jniUnsubscribeSettingChangedEvent(subscription);
            }
        }
    }

    private native SettingValue getSettingValue(SettingKey id, Object param1, Object param2);

    private native void getSettingValue(SettingKey id, GetAsyncSettingCallbackWrapper wrapper, Object param1, Object param2);

    private native void setSettingValue(SettingKey id, Object param1, Object param2, SettingValue value);

    private native void setSettingValue(SettingKey id, SetAsyncSettingCallback callback, Object param1, Object param2, SettingValue value);

    private native long jniSubscribeSettingChangedEvent(EventSettingChangedCallback callback, Settings.SettingId id);

    private native void jniUnsubscribeSettingChangedEvent(long subscription);

    /**
     * Interface for Setting Changed event callback.
     */
    public interface EventSettingChangedCallback
    {
        void onSettingChanged(Settings.SettingId id);
    }

    public interface GetAsyncSettingCallback<T>
    {
        void onAsyncSettingGet(Settings.SettingId id, AsyncSettingActionResponse response, T value);
    }

    /**
     * Handles the result of async getSettings requests.
     */
    public static class GetAsyncSettingCallbackWrapper<T>
    {
        public GetAsyncSettingCallbackWrapper(SettingKey<T> settingId, GetAsyncSettingCallback<T> callback)
        {
            mKey = settingId;
            mInterface = callback;
        }

        private SettingKey<T> mKey;
        private GetAsyncSettingCallback<T> mInterface;

        /**
         * Called with the native result; mKey both converts the SettingValue to T and supplies the
         * SettingId, and mInterface must be non-null or this call throws NullPointerException.
         */
        public void onAsyncSettingGet(AsyncSettingActionResponse response, SettingValue value)
        {
            mInterface.onAsyncSettingGet(mKey.getId(), response, mKey.fromSettingValue(value));
        }
    }

    public interface SetAsyncSettingCallback
    {
        void onAsyncSettingSet(Settings.SettingId id, AsyncSettingActionResponse response);
    }
}

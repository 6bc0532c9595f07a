/*
 * Keeps a cache of capabilities reported by the communication library and passes each update to
 * general listeners and to listeners for a single number. Entries are keyed by the number in
 * international format, or by a service id for bots whose URI uses the SIP scheme. The constructor
 * subscribes to config changes and calls init, which subscribes to capability and registration
 * events and replays the current session state. Each config change event runs init again. The
 * first registered state starts pooling: a background thread gathers all contact numbers, and the
 * first non-empty set replaces the pooling list while later sets are added to it.
 */
package com.calmetra.wmc.capabilities;

import android.text.TextUtils;

import com.ixvoza.common_library.CommonActivityUtils;
import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.CapabilitiesDefinitions;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.CapabilityAPI;
import com.dortatra.wcl.api.ConfigAPI;
import com.dortatra.wcl.api.SessionAPI;
import com.calmetra.wmc.capabilities.callbacks.CapabilitiesListListener;
import com.calmetra.wmc.capabilities.callbacks.CapabilitiesListener;
import com.calmetra.wmc.capabilities.callbacks.CapabilitiesUpdateListener;
import com.calmetra.wmc.chatbots.ChatbotsUtils;
import com.calmetra.wmc.contacts.ContactManager;
import com.calmetra.wmc.control.ControlManager;
import com.calmetra.wmc.database.adapters.RecentRcsContactAdapter;
import com.calmetra.wmc.database.entities.MsisdnDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class CapabilitiesManager2 implements CapabilityAPI.CapabilitiesCallback, CapabilityAPI.CapabilitiesListCallback,
        CapabilityAPI.EventCapabilitiesListUpdatedCallback, CapabilityAPI.EventCapabilitiesUpdatedCallback,
        ConfigAPI.ConfigChangedEventCallback, SessionAPI.EventRegistrationCallback, CapabilitiesAPI
{
    private static final String TAG = "CapabilitiesManager";

    /**
     * Set on the first REG_STATE_REGISTERED seen and never cleared here, so later registrations do
     * not refresh the pooling list again.
     */
    private boolean mPoolingStarted = false;
    /**
     * False until the first non-empty addOrSetPoolingList call. That call replaces the pooling
     * list, and every later call only adds URIs to it.
     */
    private boolean mPoolingSet = false;
    /**
     * A zero-length array used only as a monitor. It guards mGeneralListeners, which is a plain
     * HashSet, and the check-then-create step on mNumberListeners.
     */
    private final Object[] mListenersLock = new Object[0];
    /**
     * Keys are international numbers or bot service ids, the same keys the event handlers use. A
     * new event for a key replaces its entry, and no code here removes entries.
     */
    private Map<String, Capabilities> mCapabilitiesCache = new ConcurrentHashMap<>();
    private Set<CapabilitiesListListener> mGeneralListeners = new HashSet<>();
    /**
     * The lists are CopyOnWriteArrayList, so notifyNumberListeners can iterate them without
     * holding mListenersLock while unsubscribe removes listeners.
     */
    private Map<String, List<CapabilitiesUpdateListener>> mNumberListeners = new ConcurrentHashMap<>();

    // Per listener class name: whether capabilities were updated since that listener unsubscribed
    private Map<String, Boolean> mUpdatedSinceUnsubscribe = new ConcurrentHashMap<>();

    /**
     * Subscribes to config changes before init, so every config event that follows runs init
     * again.
     */
    CapabilitiesManager2()
    {
        Logger.info(TAG, "Subscribe for config changed events");
        COMLibApp.comLibInstance().apis().config().subscribeConfigChangedEvent(this);
        init();
    }

    private void init()
    {
        Logger.info(TAG, "init: Subscribe for capability events");
        COMLibApp.comLibInstance().apis().capability().subscribeCapabilitiesUpdatedEvent(this);
        COMLibApp.comLibInstance().apis().capability().subscribeCapabilitiesListUpdatedEvent(this);
        Logger.info(TAG, "init: Subscribe for registration events");
        ControlManager.getInstance().subscribeSessionEvents(this);
        // Sends a synthetic event with no error and zero codes, so pooling starts at once if the
        // session is already registered when init runs.
        onEventRegistration(COMLibApp.comLibInstance().apis().session().getSessionState(),
                Session.SessionRegistrationError.REG_ERROR_NONE, 0, 0);
    }

    /**
     * The cache lookup uses the exact string given, with no normalization, so a hit needs the
     * international form or the service id as stored. On a miss the method returns null, and any
     * fetched result arrives later through a callback.
     */
    @Override
    public Capabilities retrieveCapabilities(String number, boolean fetchIfMissing, CapabilitiesUpdateListener listener)
    {
        Capabilities capabilities;
        if (mCapabilitiesCache.containsKey(number))
        {
            capabilities = mCapabilitiesCache.get(number);
        }
        else
        {
            try
            {
                if (fetchIfMissing)
                {
                    // When a listener is given, the result goes only to that listener's wrapper
                    // and is neither cached nor sent to other listeners. With this as the
                    // callback, onCapabilities sends the result through
                    // onEventCapabilitiesUpdated, which caches it and notifies everyone.
                    CapabilityAPI.CapabilitiesCallback callback = listener != null ? createCallback(listener) : this;
                    COMLibApp.comLibInstance().apis().capability()
                            .retrieveCapabilities(callback, COMLibApp.comLibInstance().uri().builder(number).build());
                }
            }
            catch (IllegalArgumentException e)
            {
                // The URI builder throws IllegalArgumentException for a number it cannot parse.
                // The miss then still returns null, and nothing is fetched.
                Logger.warn(TAG, "Invalid phone number: " + number);
            }
            capabilities = null;
        }
        return capabilities;
    }

    @Override
    public Capabilities retrieveCapabilities(URI uri, boolean fetchIfMissing, CapabilitiesUpdateListener listener)
    {
        // SIP URIs are turned into a service id, matching how the event handlers key bot entries.
        // All other URIs are looked up by their username.
        return retrieveCapabilities(TextUtils.equals(uri.getScheme(), URI.Schema.SCHEMA_SIP.asString())
                ? ChatbotsUtils.convertUriToServiceId(uri) : uri.getUsername(), fetchIfMissing, listener);
    }

    @Override
    public Capabilities retrieveCapabilities(PhoneNumber number, boolean fetchIfMissing, CapabilitiesUpdateListener listener)
    {
        Capabilities capabilities;
        // Tries the raw value, then the normalized value, then the international value, and the
        // first hit wins. For example, an entry stored only under the international form misses
        // the first two lookups and hits the third. A fetch always uses the international value.
        if (mCapabilitiesCache.containsKey(number.getValue()))
        {
            capabilities = mCapabilitiesCache.get(number.getValue());
        }
        else if (mCapabilitiesCache.containsKey(number.getNormalizedValue()))
        {
            capabilities = mCapabilitiesCache.get(number.getNormalizedValue());
        }
        else if (mCapabilitiesCache.containsKey(number.getInternationalValue()))
        {
            capabilities = mCapabilitiesCache.get(number.getInternationalValue());
        }
        else
        {
            try
            {
                if (fetchIfMissing)
                {
                    CapabilityAPI.CapabilitiesCallback callback = listener != null ? createCallback(listener) : this;
                    COMLibApp.comLibInstance().apis().capability()
                            .retrieveCapabilities(callback,
                                    COMLibApp.comLibInstance().uri().builder(number.getInternationalValue()).build());
                }
            }
            catch (IllegalArgumentException e)
            {
                Logger.warn(TAG, "Invalid phone number: " + number);
            }
            capabilities = null;
        }
        return capabilities;
    }

    /**
     * The wrapper turns library capabilities into the app's Capabilities type. It drops null
     * results instead of passing them to the listener.
     */
    private CapabilityAPI.CapabilitiesCallback createCallback(final CapabilitiesUpdateListener listener)
    {
        return new CapabilityAPI.CapabilitiesCallback()
        {
            @Override
            public void onCapabilities(com.dortatra.wcl.Capabilities capabilities)
            {
                if (listener != null && capabilities != null)
                {
                    listener.onCapabilitiesUpdate(new Capabilities(capabilities));
                }
            }
        };
    }

    /**
     * Replaces the whole pooling list. It is reached only through the first non-empty
     * addOrSetPoolingList call.
     */
    public void setPoolingList(Set<URI> set)
    {
        CommonActivityUtils.poolingSetList(set);
    }

    @Override
    public void removeFromPooling(URI uri)
    {
        CommonActivityUtils.poolingRemove(uri);
    }

    @Override
    public void fetchCapabilities(String number, CapabilitiesDefinitions.CapabilitiesReason reason)
    {
        // Sends a non-forced request with no listener.
        fetchCapabilities(number, false, reason);
    }

    public void fetchCapabilities(String number, boolean force, CapabilitiesDefinitions.CapabilitiesReason reason)
    {
        fetchCapabilities(number, null, force, reason);
    }

    @Override
    public boolean fetchCapabilities(String number, CapabilitiesUpdateListener listener, boolean force,
                                     CapabilitiesDefinitions.CapabilitiesReason reason)
    {
        // The number must pass PhoneNumberUtils validation before a URI is built. The method
        // returns false when validation fails or when the builder rejects the number.
        if (PhoneNumberUtils.isValidNumber(number))
        {
            try
            {
                fetchCapabilities(COMLibApp.comLibInstance().uri().builder(number).build(), listener, force, reason);
                return true;
            }
            catch (IllegalArgumentException e)
            {
                Logger.warn(TAG, "Invalid phone number: " + number);
            }
        }
        else
        {
            Logger.warn(TAG, "Invalid phone number: " + number);
        }
        return false;
    }

    @Override
    public void fetchCapabilities(URI uri, CapabilitiesUpdateListener listener,
                                  CapabilitiesDefinitions.CapabilitiesReason reason)
    {
        fetchCapabilities(uri, listener, false, reason);
    }

    @Override
    public void fetchCapabilities(URI uri, CapabilitiesUpdateListener listener, boolean force,
                                  CapabilitiesDefinitions.CapabilitiesReason reason)
    {
        // Without a listener, the library call that takes no callback is used. With a listener,
        // the result reaches it only through the createCallback wrapper.
        if (listener == null)
        {
            COMLibApp.comLibInstance().apis().capability().fetchCapabilities(uri, force, reason);
        }
        else
        {
            COMLibApp.comLibInstance().apis().capability().fetchCapabilitiesWithCallback(createCallback(listener), uri, force, reason);
        }
    }

    /**
     * Adding the same instance twice has no effect, because the listeners are kept in a set. The
     * return value tells the caller whether it missed updates while unsubscribed.
     */
    @Override
    public boolean subscribeCapabilitiesUpdatedEvent(CapabilitiesListListener listener)
    {
        synchronized (mListenersLock)
        {
            mGeneralListeners.add(listener);
            Logger.debug(TAG,
                    "Module subscribed. Modules listening for all capability updates: " + mGeneralListeners);
        }
        // Flags are keyed by class name, so all instances of one class share one flag. An entry
        // stays after the class subscribes again, so later updates keep setting it to true until
        // the next unsubscribe resets it.
        return mUpdatedSinceUnsubscribe.containsKey(listener.getClass().getName())
                && mUpdatedSinceUnsubscribe.get(listener.getClass().getName()).booleanValue();
    }

    @Override
    public void unsubscribeCapabilitiesUpdatedEvent(CapabilitiesListListener listener)
    {
        Logger.debug(TAG,
                "Unsubscribing module for general capability updates: " + listener.getClass().getName());
        synchronized (mListenersLock)
        {
            if (mGeneralListeners.contains(listener))
            {
                // Resets the flag when the listener leaves, so markUpdatesReceived can later show
                // that updates were missed.
                mUpdatedSinceUnsubscribe.put(listener.getClass().getName(), false);
                mGeneralListeners.remove(listener);
            }
        }
    }

    @Override
    public void subscribeCapabilitiesUpdatedEvent(String number, CapabilitiesUpdateListener listener)
    {
        // Converted to international format so the key matches the one the event handlers use when
        // they call notifyNumberListeners.
        String internationalNumber = COMLibApp.phoneUtils().toInternationalFormat(number);
        synchronized (mListenersLock)
        {
            // The list is created under the lock, so two concurrent subscribers to the same number
            // share one list instead of overwriting each other.
            if (!mNumberListeners.containsKey(internationalNumber))
            {
                mNumberListeners.put(internationalNumber, new CopyOnWriteArrayList<CapabilitiesUpdateListener>());
            }
            mNumberListeners.get(internationalNumber).add(listener);
        }
        Logger.debug(TAG,
                "Module subscribed. Modules listening for specific number capability updates: " + mNumberListeners);
    }

    @Override
    public void unsubscribeCapabilitiesUpdatedEvent(CapabilitiesListener listener)
    {
        Logger.debug(TAG,
                "Unsubscribing module for any capability updates: " + listener.getClass().getName());
        synchronized (mListenersLock)
        {
            if (mGeneralListeners.contains(listener))
            {
                mUpdatedSinceUnsubscribe.put(listener.getClass().getName(), false);
                mGeneralListeners.remove(listener);
            }
        }
        synchronized (mListenersLock)
        {
            for (List<CapabilitiesUpdateListener> list : mNumberListeners.values())
            {
                if (list != null)
                {
                    list.remove(listener);
                }
            }
            // Drops emptied lists, under the lock so a subscribe never gets a list dropped here.
            removeEmptyNumberListeners();
        }
    }

    private void removeEmptyNumberListeners()
    {
        // Removing through the values iterator deletes the whole map entry. ConcurrentHashMap
        // iterators do not throw ConcurrentModificationException. The caller holds mListenersLock,
        // so a concurrent subscribe cannot add to a list that is being dropped.
        Iterator<List<CapabilitiesUpdateListener>> iterator = mNumberListeners.values().iterator();
        while (iterator.hasNext())
        {
            List<CapabilitiesUpdateListener> list = iterator.next();
            if (list != null && list.isEmpty())
            {
                iterator.remove();
            }
        }
    }

    @Override
    public void onEventCapabilitiesListUpdated(List<com.dortatra.wcl.Capabilities> list)
    {
        Logger.debug(TAG,
                "onEventCapabilitiesUpdated: Received capabilities for " + list.size() + " numbers");
        // Sets missed-update flags before processing, so a class that unsubscribed learns about
        // this batch when it subscribes again.
        markUpdatesReceived();
        List<Capabilities> updatedList = new ArrayList<>();
        for (com.dortatra.wcl.Capabilities wclCapabilities : list)
        {
            Capabilities capabilities = new Capabilities(wclCapabilities);
            String key;
            // Bots with a SIP URI are keyed by service id and skip the RCS contact check. Every
            // other item is keyed by its international number.
            if (capabilities.isBot()
                    && capabilities.getUri().getScheme().equalsIgnoreCase(URI.Schema.SCHEMA_SIP.asString()))
            {
                key = ChatbotsUtils.convertUriToServiceId(capabilities.getUri());
            }
            else
            {
                String number = capabilities.getNumber();
                key = COMLibApp.phoneUtils().toInternationalFormat(number);
                checkRcsCapabilities(capabilities, key);
            }
            mCapabilitiesCache.put(key, capabilities);
            notifyNumberListeners(key, capabilities);
            updatedList.add(capabilities);
        }
        ContactManager.getInstance().checkMessagePlusContactsLevel();
        synchronized (mListenersLock)
        {
            // General listener callbacks run while this thread holds mListenersLock, so other
            // threads that subscribe or unsubscribe wait until every callback returns.
            for (CapabilitiesListListener listener : mGeneralListeners)
            {
                listener.onCapabilitiesListUpdate(updatedList);
            }
        }
    }

    @Override
    public void onEventCapabilitiesUpdated(com.dortatra.wcl.Capabilities wclCapabilities)
    {
        Capabilities capabilities = new Capabilities(wclCapabilities);
        Logger.debug(TAG,
                "onEventCapabilitiesUpdated: Received capabilities for number " + capabilities.getNumber());
        markUpdatesReceived();
        String key;
        if (capabilities.isBot()
                && capabilities.getUri().getScheme().equalsIgnoreCase(URI.Schema.SCHEMA_SIP.asString()))
        {
            key = ChatbotsUtils.convertUriToServiceId(capabilities.getUri());
        }
        else
        {
            String number = capabilities.getNumber();
            key = COMLibApp.phoneUtils().toInternationalFormat(number);
            checkRcsCapabilities(capabilities, key);
            ContactManager.getInstance().checkMessagePlusContactsLevel();
        }
        mCapabilitiesCache.put(key, capabilities);
        synchronized (mListenersLock)
        {
            for (CapabilitiesListListener listener : mGeneralListeners)
            {
                listener.onCapabilitiesUpdate(capabilities);
            }
        }
        notifyNumberListeners(key, capabilities);
    }

    // Records the number as RCS-enabled the first time a cached non-RCS contact reports RCSe capabilities
    private void checkRcsCapabilities(Capabilities capabilities, String number)
    {
        // The RCSe test does not depend on the contact, so when the capabilities are not RCSe
        // every contact is skipped. The first non-RCS contact causes one record for the number,
        // the read-before-create keeps it unique, and the loop then stops.
        for (Contact contact : ContactManager.getInstance().getCachedContactsByNumber(number))
        {
            if (contact.isRcs() || !capabilities.isRCSe())
            {
                continue;
            }
            if (RecentRcsContactAdapter.getInstance().read(number) == null)
            {
                RecentRcsContactAdapter.getInstance().create(new MsisdnDate(number, new Date()));
                Logger.debug(TAG,
                        "checkRcsCapabilities - RCS-enabled contacts: " + RecentRcsContactAdapter.getInstance().count());
            }
            break;
        }
    }

    private void notifyNumberListeners(String number, Capabilities capabilities)
    {
        // Looks up the exact key with no lock. The copy-on-write list iterates a snapshot, so a
        // listener removed during this loop may still receive this update.
        List<CapabilitiesUpdateListener> listeners = mNumberListeners.get(number);
        if (listeners != null)
        {
            for (CapabilitiesUpdateListener listener : listeners)
            {
                listener.onCapabilitiesUpdate(capabilities);
            }
        }
    }

    private void markUpdatesReceived()
    {
        // Sets every known class name to true, including classes that are subscribed again.
        for (String className : mUpdatedSinceUnsubscribe.keySet())
        {
            mUpdatedSinceUnsubscribe.put(className, true);
        }
    }

    @Override
    public void onCapabilitiesList(List<com.dortatra.wcl.Capabilities> list)
    {
        // Results of requests that used this as their callback take the same path as pushed list
        // events.
        onEventCapabilitiesListUpdated(list);
    }

    @Override
    public void onCapabilities(com.dortatra.wcl.Capabilities capabilities)
    {
        // A single result requested with this as the callback is cached and sent out just like a
        // pushed update.
        onEventCapabilitiesUpdated(capabilities);
    }

    @Override
    public void onEventRegistration(Session.SessionState state, Session.SessionRegistrationError error, int reasonCause,
                                    int sipStatusCode)
    {
        Logger.debug(TAG,
                "onEventRegistration state=" + state + "; error=" + error + "; reasonCause= " + reasonCause
                        + "; sipStatusCode= " + sipStatusCode);
        Logger.debug(TAG,
                "onEventRegistration pooling | mPoolingStarted = " + mPoolingStarted + " | state = " + state);
        // Only the first registered state starts pooling. Every other state, and any later
        // registration, only logs.
        if (!mPoolingStarted && state == Session.SessionState.REG_STATE_REGISTERED)
        {
            mPoolingStarted = true;
            Logger.info(TAG,
                    "onEventRegistration: Registration completed. Capabilities pooling will be started");
            refreshPoolingList();
        }
    }

    @Override
    public void refreshPoolingList()
    {
        // Does nothing when ControlManager is not initialized. Otherwise each call starts a new
        // thread, so reading contact numbers stays off the caller's thread.
        if (ControlManager.getInstance().isInitialized())
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Logger.info(TAG, "refreshPoolingList");
                    Set<URI> allPhoneNumbers = ContactManager.getInstanceInternal().getAllPhoneNumbers(true);
                    CapabilitiesManager2.this.addOrSetPoolingList(allPhoneNumbers);
                }
            }).start();
        }
    }

    @Override
    public synchronized void addOrSetPoolingList(Set<URI> set)
    {
        if (!ControlManager.getInstance().isInitialized())
        {
            Logger.debug(TAG, "COMLib not initialized");
        }
        else if (set != null && set.size() != 0)
        {
            // Each URI is rebuilt from its username in international format, so the pooling list
            // uses the same number form as the cache keys.
            Set<URI> uris = new HashSet<>();
            for (URI uri : set)
            {
                String number = COMLibApp.phoneUtils().toInternationalFormat(uri.getUsername());
                uris.add(COMLibApp.comLibInstance().uri().builder(number).build());
            }
            // A null or empty set goes to the last branch and leaves mPoolingSet false, so the
            // next non-empty set still replaces the list.
            if (mPoolingSet)
            {
                Logger.debug(TAG,
                        "addOrSetPoolingList | pooling already set. New numbers: " + uris.size() + " numbers");
                addToPoolingList(uris);
            }
            else
            {
                mPoolingSet = true;
                Logger.debug(TAG,
                        "addOrSetPoolingList | initialFetchCaps: Starting capabilities pooling for " + uris.size()
                                + " numbers");
                setPoolingList(uris);
            }
        }
        else
        {
            Logger.debug(TAG, "addOrSetPoolingList | empty list");
        }
    }

    private void addToPoolingList(Set<URI> set)
    {
        // URIs are added one at a time, and the existing pooling list is kept.
        for (URI uri : set)
        {
            CommonActivityUtils.poolingAdd(uri);
        }
    }

    @Override
    public void onConfigChangedEvent(Configuration configuration, boolean changed)
    {
        Logger.info(TAG,
                "onConfigChangedEvent: Config received. Capabilities Manager will be initiated");
        // Runs init on every config event, whatever the changed flag says, so capability and
        // registration subscriptions are made again and the current session state is replayed.
        init();
    }
}

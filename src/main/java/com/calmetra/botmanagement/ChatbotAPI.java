package com.calmetra.botmanagement;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.calmetra.botmanagement.cb.IChatbotChangedCallback;
import com.calmetra.botmanagement.cb.IChatbotRequestCallback;
import com.calmetra.botmanagement.cb.IChatbotsBaseCatalogCallback;
import com.calmetra.botmanagement.cb.IChatbotsCacheLoadListener;
import com.calmetra.botmanagement.cb.IChatbotsCategoriesCallback;
import com.calmetra.botmanagement.cb.IChatbotsFromCategoryCallback;
import com.calmetra.botmanagement.cb.IChatbotsListRequestCallback;
import com.calmetra.botmanagement.cb.IChatbotsSearchByNickname;
import com.calmetra.botmanagement.cb.IChatbotsSearchCallback;
import com.calmetra.botmanagement.cb.IChatbotsSubscribedListCallback;
import com.calmetra.botmanagement.cb.IGetChatbotInformationCallback;
import com.calmetra.botmanagement.cb.INewChatbotFoundCallback;
import com.calmetra.botmanagement.db.DatabaseHelper;
import com.calmetra.botmanagement.db.DbChatbot;
import com.calmetra.botmanagement.db.DbChatbotFactory;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.botmanagement.entities.ChatbotBaseCatalog;
import com.calmetra.botmanagement.entities.ChatbotCategory;
import com.calmetra.botmanagement.entities.ChatbotPersistentOption;
import com.calmetra.botmanagement.network.ChatbotRequest;
import com.calmetra.botmanagement.network.RequestsManager;
import com.calmetra.botmanagement.parse.information.ChatbotInformationParser;
import com.calmetra.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Results from the requests manager come back to this object, which updates the caches before
 * forwarding them to the subscribed listeners.
 */
public class ChatbotAPI implements IChatbotRequestCallback, IChatbotsBaseCatalogCallback, IChatbotsCategoriesCallback,
        IChatbotsFromCategoryCallback, IChatbotsListRequestCallback, IChatbotsSubscribedListCallback {

    private static final String TAG = "ChatbotAPI";

    private final Context mContext;
    private ChatbotConfiguration mConfiguration;
    private RequestsManager mRequestsManager;

    /**
     * False until the database load finishes on the executor. Until then getters return null or
     * basic objects, downloads are discarded, and cacheChatbot stores nothing.
     */
    private boolean mIsCacheReady;
    /**
     * Keyed by service id. It holds basic entries (status 0), entries with status 1 and full
     * entries (status 2), all of which are also persisted to the database.
     */
    private final Map<String, Chatbot> mChatbots = new ConcurrentHashMap<>();
    /**
     * Only responses with offset 0 create or replace an entry. Later pages reach mChatbots and the
     * listeners but are not appended.
     */
    private final Map<Integer, CacheData> mChatbotsFromCategory = new ConcurrentHashMap<>(); // <categoryId, CacheData>
    private final Map<String, CacheData> mChatbotsFromLabel = new ConcurrentHashMap<>(); // <label, CacheData>
    /**
     * Parsed menus are keyed by service id and filled lazily. An entry is removed when a
     * downloaded chatbot changes the cached one.
     */
    private final Map<String, List<ChatbotPersistentOption>> mPersistentMenus = new ConcurrentHashMap<>();
    private ChatbotBaseCatalog mBaseCatalog;
    private List<ChatbotCategory> mCategories;
    /**
     * Set only when the categories response arrives, and compared against the general TTL in
     * invalidateCaches.
     */
    private long mCategoriesLastRequest;
    private List<Chatbot> mMyChatbots;
    /**
     * Set only when a page with offset 0 arrives.
     */
    private long mMyChatbotsLastRequest;

    private final List<IChatbotsBaseCatalogCallback> mBaseCatalogRequestListeners = new CopyOnWriteArrayList<>();
    private final List<IChatbotsCategoriesCallback> mCategoriesRequestListeners = new CopyOnWriteArrayList<>();
    private final List<IChatbotsListRequestCallback> mListRequestListeners = new CopyOnWriteArrayList<>();
    private final List<IChatbotsFromCategoryCallback> mChatbotsFromCategoryListeners = new CopyOnWriteArrayList<>();
    private final List<IChatbotsSubscribedListCallback> mSubscribedListListeners = new CopyOnWriteArrayList<>();
    private final List<IChatbotsSearchCallback> mSearchListeners = new CopyOnWriteArrayList<>();
    private final List<IChatbotsCacheLoadListener> mCacheLoadListeners = new CopyOnWriteArrayList<>();
    private final List<IChatbotChangedCallback> mChatbotChangedListeners = new CopyOnWriteArrayList<>();
    private final List<INewChatbotFoundCallback> mNewChatbotFoundListeners = new CopyOnWriteArrayList<>();
    /**
     * Every callback waiting for the same service id is answered once by the result of that id's
     * info request, and the entry is then removed.
     */
    private final Map<String, List<IGetChatbotInformationCallback>> mPendingBotInformationListeners =
            new ConcurrentHashMap<>();

    /**
     * A single thread runs the initial load and every later insertOrReplace in submission order.
     * Repeated writes for the same service id therefore reach the database in the order they were
     * cached.
     */
    private final ExecutorService mDatabaseExecutor = Executors.newSingleThreadExecutor();

    /*
     *********************************************************************************
     *                              Properties Methods
     *********************************************************************************
     */

    /**
     * Use this method to initialize the SDK.
     *
     * @param context       Application Context
     * @param initConfig    Initial config data
     */
    public ChatbotAPI(@NonNull Context context, @NonNull ChatbotConfiguration initConfig) {
        Logger.get().d(TAG, "constructor", "Initializing ChatbotAPI");
        mContext = context;
        mConfiguration = initConfig;
        // An invalid configuration throws before any cache loading, timer or request manager is
        // set up.
        if (!initConfig.isValid()) {
            throw new IllegalStateException("Initial config provided is missing mandatory data");
        } else {
            Logger.get().d(TAG, "constructor", "configuration = " + mConfiguration.toString());
            initCache();
        }
        // The requests manager is created only after initCache has queued the database load and
        // scheduled the timer.
        mRequestsManager = new RequestsManager(mConfiguration);
    }

    /**
     * Call this method to notify API that config values changed.
     *
     * @param configuration the new config
     */
    public void onConfigurationChanged(@NonNull ChatbotConfiguration configuration) {
        Logger.get().d(TAG, "onConfigurationChanged", "new config = " + configuration.toString());
        // The clearing timer keeps the period it was scheduled with. Only the comparisons inside
        // invalidateCaches use the new TTL.
        mConfiguration = configuration;
        mRequestsManager.onConfigurationChanged(configuration);
    }

    /**
     * Loads all the chatbots from the Database.
     * This ensures that we always have a local copy of the chatbots in the device.
     */
    private void initCache() {
        Logger.get().d(TAG, "initCache", "loading chatbots from database... ");

        // The cache-load listeners run on the database executor thread, not on the thread that
        // built the API.
        final IChatbotsCacheLoadListener listener = new IChatbotsCacheLoadListener() {
            @Override
            public void onChatbotsLoaded() {
                Logger.get().d(TAG, "onChatbotsLoaded", "initCache");
                loadBaseCatalog();
                for (IChatbotsCacheLoadListener cb : mCacheLoadListeners) {
                    cb.onChatbotsLoaded();
                }
            }
        };

        mDatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long init = System.currentTimeMillis();
                List<DbChatbot> databaseChatbots = DatabaseHelper.dbChatbotsDao(mContext).loadAll();
                for (DbChatbot dbChatbot : databaseChatbots) {
                    Chatbot chatbot = DbChatbotFactory.makeChatbot(dbChatbot);
                    mChatbots.put(chatbot.getServiceId(), chatbot);
                }
                Logger.get().t(TAG, "initCache",
                        "load finished. # Chatbots loaded: " + mChatbots.size() + "; Time spent: " +
                                (System.currentTimeMillis() - init) + " ms");
                // The flag is set before any listener runs, so listeners can use getters and
                // downloads right away.
                mIsCacheReady = true;
                listener.onChatbotsLoaded();
            }
        });

        // Scheduling a periodic task for invalidating cached data
        schedulePeriodicCacheClear();
    }

    /**
     * There is no timer unless custom discovery is enabled. Both the first delay and the period
     * equal the general TTL from the configuration at construction time. For example, a TTL of 300
     * 000 ms means a check every 5 minutes starting 5 minutes after construction. Later
     * configuration changes do not reschedule it.
     */
    private void schedulePeriodicCacheClear() {
        if (!mConfiguration.isCustomDiscoveryEnabled()) {
            return;
        }
        long cacheTtl = mConfiguration.getGeneralCacheTtl();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                invalidateCaches(System.currentTimeMillis());
            }
        };
        Timer clearCacheTimer = new Timer();
        clearCacheTimer.schedule(timerTask, cacheTtl, cacheTtl);
    }

    /**
     * An entry is dropped once its age reaches the general TTL, but the check only runs once per
     * timer period, so data can outlive the TTL by up to one period. With a TTL of 60 s and a list
     * stored at 10 s: the 60 s run sees an age of 50 s and keeps it, and the 120 s run sees 110 s
     * and clears it. The TTL is read from the current configuration on every run.
     */
    private void invalidateCaches(long currentTime) {
        // Categories
        if (currentTime - mCategoriesLastRequest >= mConfiguration.getGeneralCacheTtl()) {
            mCategories = null;
        }

        // Chatbots from category
        Collection<CacheData> categoryCaches = mChatbotsFromCategory.values();
        for (CacheData cacheData : categoryCaches) {
            if (currentTime - cacheData.getLastUpdate() >= mConfiguration.getGeneralCacheTtl()) {
                // The entry stays in the map with a null list, so getChatbotsFromCategory and
                // getChatbotsFromLabel return null until a new offset 0 response replaces it.
                cacheData.clearBots();
            }
        }

        // Chatbots by label
        Collection<CacheData> labelCaches = mChatbotsFromLabel.values();
        for (CacheData cacheData : labelCaches) {
            if (currentTime - cacheData.getLastUpdate() >= mConfiguration.getGeneralCacheTtl()) {
                cacheData.clearBots();
            }
        }

        // My chatbots
        if (currentTime - mMyChatbotsLastRequest >= mConfiguration.getGeneralCacheTtl()) {
            mMyChatbots = null;
        }
    }

    /**
     * Checks if the cache is now loaded and is ready to use.
     *
     * @return true if loaded, false otherwise
     */
    public boolean isCacheLoaded() {
        return mIsCacheReady;
    }

    /**
     * This method should be used when we want to obtain the {@link Chatbot} object associated with
     * the specified <code>serviceId</code>.
     * <p>
     * This method can return a basic Chatbot object if we don't have information cached for it yet.
     * If the requirements are met to obtain full information about that chatbot, the API will
     * trigger a request asynchronously.
     *
     * @param serviceId the chatbot service id
     *
     * @return the Chatbot object representing the chatbot requested or a basic
     * chatbot object if no info is available yet
     */
    @NonNull
    public Chatbot getChatbot(@NonNull String serviceId) {
        // Never returns null. Every fallback is a new basic object with status 0 and subscribers
        // allowed, and it is not put into the cache. When a refresh is started, the caller still
        // gets the old cached object; the refreshed data arrives later through the chatbot-changed
        // listeners.
        if (!mIsCacheReady) {
            Logger.get().w(TAG, "getChatbot", "BotSID[" + serviceId + "] Cache not ready");
            return basicChatbot(serviceId);

        } else if (serviceId.isEmpty()) {
            Logger.get().e(TAG, "getChatbot", "Empty Service Id!");
            return basicChatbot(serviceId);

        } else {
            Chatbot chatbot = mChatbots.get(serviceId);
            if (mRequestsManager.isInfoServiceEnabled() || mConfiguration.useCustomChatbotInfoUrl()) {

                // This check comes first, so that repeated lookups for a bot whose download is
                // already in flight do not queue duplicate requests. That holds even when the
                // cached copy is missing or stale.
                if (mRequestsManager.isDownloadingChatbotInformation(serviceId)) {
                    Logger.get().w(TAG, "getChatbot", "BotSID[" + serviceId
                            + "] Already downloading information, no request needed");
                    if (chatbot == null) {
                        chatbot = basicChatbot(serviceId);
                    }

                } else if (chatbot == null) {
                    Logger.get().d(TAG, "getChatbot", "BotSID[" + serviceId
                            + "] Chatbot not found, requesting information");
                    requestChatbotInformation(serviceId, null);
                    chatbot = basicChatbot(serviceId);

                } else if (chatbot.getInformationStatus() != 2) { // not full information
                    Logger.get().d(TAG, "getChatbot", "BotSID[" + chatbot.getServiceId()
                            + "] Full chatbot information not available, requesting information");
                    requestChatbotInformation(serviceId, chatbot);

                } else if (System.currentTimeMillis() > chatbot.getExpirationDate()) {
                    Logger.get().d(TAG, "getChatbot", "BotSID[" + chatbot.getServiceId()
                            + "] Chatbot information is expired, requesting information");
                    requestChatbotInformation(serviceId, chatbot);
                }
            } else {
                Logger.get().w(TAG, "getChatbot", "BotSID[" + serviceId + "] Service info not enabled");
                if (chatbot == null) {
                    chatbot = basicChatbot(serviceId);
                }
            }
            return chatbot;
        }
    }

    /**
     * This method should be used when we want to obtain the {@link Chatbot} object associated with
     * the specified <code>serviceId</code>.
     * <p>
     * If the cached information isn't usable, it will try to fetch full information about the
     * requested chatbot and notify the callback once the request completes.
     *
     * @param serviceId the chatbot service id
     * @param callback  the callback to be triggered when the API returns the chatbot information
     */
    public void getChatbot(@NonNull String serviceId, @NonNull IGetChatbotInformationCallback callback) {
        if (!mIsCacheReady) {
            Logger.get().w(TAG, "getChatbot", "BotSID[" + serviceId + "] Cache not ready");
            callback.onGetChatbotInformationFailed(serviceId);

        } else if (serviceId.isEmpty()) {
            Logger.get().e(TAG, "getChatbot", "Empty Service Id!");
            callback.onGetChatbotInformationFailed(serviceId);

        } else {
            Chatbot chatbot = mChatbots.get(serviceId);
            // A cached entry with status 1 or 2 is returned at once, without looking at its
            // expiration date and without starting a refresh. Only missing entries, or entries
            // with any other status, reach the request branches below.
            if (chatbot != null && (chatbot.getInformationStatus() == 2
                    || chatbot.getInformationStatus() == 1)) {
                // Return instantly what is already cached
                callback.onGetChatbotInformationSuccess(chatbot);

            } else if (mRequestsManager.isInfoServiceEnabled() || mConfiguration.useCustomChatbotInfoUrl()) {
                if (mRequestsManager.isDownloadingChatbotInformation(serviceId)) {
                    Logger.get().w(TAG, "getChatbot", "BotSID[" + serviceId
                            + "] Already downloading information, no request needed");
                    // No new request is made. The callback is parked and answered by the result of
                    // the download that is already running.
                    ChatbotUtils.addToMap(serviceId, mPendingBotInformationListeners, callback);
                } else if (chatbot == null) {
                    Logger.get().d(TAG, "getChatbot", "BotSID[" + serviceId
                            + "] Chatbot not found, requesting information");
                    ChatbotUtils.addToMap(serviceId, mPendingBotInformationListeners, callback);
                    requestChatbotInformation(serviceId, null);
                } else if (chatbot.getInformationStatus() != 2) {
                    Logger.get().d(TAG, "getChatbot", "BotSID[" + chatbot.getServiceId()
                            + "]. Full chatbot information not available, requesting information");
                    ChatbotUtils.addToMap(serviceId, mPendingBotInformationListeners, callback);
                    requestChatbotInformation(serviceId, chatbot);
                } else if (System.currentTimeMillis() > chatbot.getExpirationDate()) {
                    Logger.get().d(TAG, "getChatbot", "BotSID[" + chatbot.getServiceId()
                            + "]. Chatbot information is expired, requesting information");
                    ChatbotUtils.addToMap(serviceId, mPendingBotInformationListeners, callback);
                    requestChatbotInformation(serviceId, chatbot);
                } else {
                    // Not ready, but no more requests can be done for the moment
                    callback.onGetChatbotInformationFailed(serviceId);
                }
            } else {
                Logger.get().w(TAG, "getChatbot", "BotSID[" + serviceId + "] Service info not enabled");
                callback.onGetChatbotInformationFailed(serviceId);
            }
        }
    }

    /**
     * Method used to build the Download Chatbot Information request and add it to
     * the Requests Manager queue. When the response arrives the requestor
     * is notified through the callback, {@link #onChatbotRequestSuccess} / {@link #onChatbotRequestFailed}.
     *
     * @param serviceId the chatbot's service id
     * @param chatbot   the cached chatbot, if any
     */
    private void requestChatbotInformation(@NonNull String serviceId, @Nullable Chatbot chatbot) {
        // Informing the Request Manager which Chatbot INFO URL should it use
        // Priority to Custom Url
        if (mConfiguration.useCustomChatbotInfoUrl() && !TextUtils.isEmpty(serviceId)) {
            int indexRootDomain = serviceId.lastIndexOf("@");
            String rootDomain;
            if (indexRootDomain > -1) {
                rootDomain = serviceId.substring(indexRootDomain + 1, serviceId.length());
            } else {
                rootDomain = serviceId;
            }
            final String chatbotInfoUrl = "https://" + rootDomain + "/";
            mRequestsManager.updateChatbotInfoUrl(chatbotInfoUrl);
        } else {
            mRequestsManager.updateChatbotInfoUrl(mConfiguration.getChatbotInfoUrl());
        }

        // Make the Download Info request
        ChatbotRequest.Builder request = new ChatbotRequest.Builder()
                .setEndpoint(6) // ACCOUNT
                .setServiceId(serviceId)
                .setEtag(chatbot == null ? null : chatbot.getEtag())
                .setAccountCallback(this);

        Logger.get().i(TAG, "requestChatbotInformation", "adding ACCOUNT (" + serviceId + ") request to queue");
        // The cached chatbot's etag is sent when there is one, so the service can answer 304,
        // which is handled by handleChatbotNotModified. Without a cached chatbot no etag is sent,
        // so the service sends full data.
        mRequestsManager.run(request.build());
    }

    /**
     * Called from the Requests Manager when we successfully download a chatbot.
     *
     * @param chatbot        the chatbot that we have downloaded
     * @param eTag           the etag contained in the Chatbot response
     * @param expirationDate the expiration date of the Chatbot Information
     */
    @Override
    public void onChatbotRequestSuccess(Chatbot chatbot, String eTag, long expirationDate) {
        Logger.get().d(TAG, "onChatbotRequestSuccess", "serviceId = " + chatbot.getServiceId()
                + "; eTag = " + eTag + "; expirationDate = " + expirationDate);
        // The etag and expiration are set before caching, so both the equality check in
        // cacheChatbot and the stored row include them.
        chatbot.setEtag(eTag);
        chatbot.setExpirationDate(expirationDate);

        boolean isBotUpdated = cacheChatbot(chatbot);

        // Pending callbacks receive the downloaded chatbot even when cacheChatbot did not store
        // it. That happens when the cached entry is full and the new one is not, or when the cache
        // is not ready yet.
        triggerPendingInformationRequestListeners(true, chatbot.getServiceId(), chatbot);
        if (isBotUpdated) {
            // The parsed menu is dropped only when the cached bot really changed. The next call to
            // getChatbotPersistentMenuActions then parses the new raw menu.
            mPersistentMenus.remove(chatbot.getServiceId());
            triggerOnChatbotChangedListeners(chatbot);
        }
    }

    /**
     * Called from the Requests Manager when we fail to download a chatbot.
     *
     * @param serviceId      the chatbot's serviceId
     * @param statusCode     the status code that caused the failure
     * @param eTag           the eTag in case we are updating a chatbot
     * @param expirationDate the expiration date of the Chatbot Information in case we update it.
     */
    @Override
    public void onChatbotRequestFailed(String serviceId, int statusCode, String eTag, long expirationDate) {
        Logger.get().w(TAG, "onChatbotRequestFailed", "serviceId = " + serviceId + "; statusCode = "
                + statusCode + "; eTag = " + eTag + "; expirationDate = " + expirationDate);
        // Only 404 and 304 change the cache. Every other status just fails the pending callbacks.
        switch (statusCode) {
            case 404:
                handleChatbotNotFound(serviceId, expirationDate);
                break;

            case 304:
                handleChatbotNotModified(serviceId, eTag, expirationDate);
                break;
        }

        // Pending callbacks get a failure for every status, including 304, even though the cached
        // entry was just refreshed.
        triggerPendingInformationRequestListeners(false, serviceId, null);
    }

    /**
     * Handles a "not found" response by caching the chatbot with the received expiration date.
     *
     * @param serviceId      the chatbot service id
     * @param expirationDate the expiration date received from the service
     */
    private void handleChatbotNotFound(String serviceId, long expirationDate) {
        Logger.get().d(TAG, "handleChatbotNotFound", "");
        Chatbot oldChatbot = mChatbots.get(serviceId);
        Chatbot newChatbot;

        // The entry stored here keeps status 0. getChatbot will still request information for it
        // on the next lookup, because the status is not 2.
        if (oldChatbot == null) {
            // if the chatbot was not found on cache / database, then we save a basic entry in
            // order to have information about when it expires.
            newChatbot = new Chatbot.Builder()
                    .setServiceId(serviceId)
                    .setInformationStatus(0)
                    .setExpirationDate(expirationDate)
                    .setAllowSubscribers(true)
                    .build();
        } else {
            // keep the cached data, only update the expiration date
            newChatbot = new Chatbot.Builder()
                    .setChatbot(oldChatbot)
                    .setExpirationDate(expirationDate)
                    .build();
        }

        cacheChatbot(newChatbot);
    }

    /**
     * This is triggered when we send an ETAG and the service returns a 304 response,
     * meaning that the Chatbot data is still up-to-date and we can just update the etag and
     * the expiration date.
     *
     * @param serviceId      the bot's service id
     * @param eTag           the etag received from the service
     * @param expirationDate the expiration date received from the service
     */
    private void handleChatbotNotModified(String serviceId, String eTag, long expirationDate) {
        Logger.get().d(TAG, "handleChatbotNotModified", "");

        // A 304 only answers a conditional request, and an etag is only sent when a cached chatbot
        // was passed to requestChatbotInformation. The builder copies that entry and changes only
        // the etag and the expiration.
        Chatbot oldChatbot = mChatbots.get(serviceId);
        Chatbot newChatbot = new Chatbot.Builder()
                .setChatbot(oldChatbot)
                .setEtag(eTag)
                .setExpirationDate(expirationDate)
                .build();

        cacheChatbot(newChatbot);
    }

    /**
     * Get the service id for all known chatbots.
     *
     * @return Set of service ids
     */
    @NonNull
    public Set<String> getChatbotsIds() {
        // This returns a snapshot. Later changes to the cache do not affect the returned set.
        Set<String> chatbotsIds = new HashSet<>();
        for (Map.Entry<String, Chatbot> entry : mChatbots.entrySet()) {
            chatbotsIds.add(entry.getKey());
        }
        return chatbotsIds;
    }

    /**
     * This returns a new list each time. Changing it does not touch the cache.
     */
    @NonNull
    public List<Chatbot> getChatbots() {
        return new ArrayList<>(mChatbots.values());
    }

    /**
     * Check if there's an object registered for this chatbot.
     *
     * @param serviceId The bot id
     *
     * @return true if the service id is contained, false otherwise
     */
    public boolean isCachedChatbot(String serviceId) {
        // Also true for basic placeholders, such as those stored after a 404.
        return mChatbots.get(serviceId) != null;
    }

    /**
     * Gets all the persistent menu actions of the specified chatbot.
     *
     * @param serviceId the chatbot's serviceId
     *
     * @return a list of persistent actions or <code>null</code> if none
     */
    @Nullable
    public List<ChatbotPersistentOption> getChatbotPersistentMenuActions(@NonNull String serviceId) {
        Chatbot chatbot = mChatbots.get(serviceId);
        if (chatbot != null && chatbot.getPersistentMenu() != null) {
            // The cached list itself is returned, not a copy.
            if (mPersistentMenus.containsKey(serviceId)) {
                return mPersistentMenus.get(serviceId);
            } else {
                // Parse the persistent menu for the first time
                List<ChatbotPersistentOption> persistentMenu =
                        ChatbotInformationParser.parsePersistentMenu(chatbot.getPersistentMenu());
                // Empty results are not stored, so a bot without menu options is parsed again on
                // every call and gets null.
                if (!persistentMenu.isEmpty()) {
                    mPersistentMenus.put(serviceId, persistentMenu);
                    return persistentMenu;
                }
            }
        }
        return null;
    }

    /*
     *********************************************************************************
     *                              Top Catalog Methods
     *********************************************************************************
     */

    /**
     * Get the cached base catalog.
     * <p>
     * Returns <code>null</code> if the cache isn't ready or there's no valid base catalog stored.
     *
     * @return the base catalog
     */
    @Nullable
    public ChatbotBaseCatalog getBaseCatalog() {
        // The validity check runs even when the catalog is already null, and it may delete the
        // catalog file.
        return mIsCacheReady && isBaseCatalogValid() ? mBaseCatalog : null;
    }

    /**
     * Performs a Base Catalog request, resulting in chatbots divided into
     * featured, recommended and top.
     * <p>
     * When the response arrives the requestor is notified through the callback {@link #onBaseCatalogRequestSuccess}
     * / {@link #onBaseCatalogRequestFailed}. If everything goes according to plan, the information
     * gathered will be persisted on disk.
     * <p>
     * If the API isn't ready to perform the request, an error is logged and the request is discarded.
     *
     * @param limit             number of chatbots to fetch for each category
     * @param deleteCurrentData to erase the results that were cached or not (new Catalog)
     */
    public void downloadBaseCatalog(int limit, boolean deleteCurrentData) {
        if (!isReadyToRequestCustomDiscovery()) {
            Logger.get().e(TAG, "downloadBaseCatalog", "unable to perform, discarding request");
            return;
        }
        // Delete previous results?
        if (deleteCurrentData) {
            // Only the in-memory copy is dropped. The file and its timestamp stay, but the field
            // is not reloaded from disk afterwards.
            mBaseCatalog = null;
        }

        // Adding the request to the download queue
        ChatbotRequest.Builder request = new ChatbotRequest.Builder()
                .setEndpoint(0) // BASE_CATALOG
                .setLimit(limit)
                .setBaseCatalogCallback(this);

        Logger.get().i(TAG, "downloadBaseCatalog", "adding BASE_CATALOG request to queue");
        mRequestsManager.run(request.build());
    }

    /**
     * Called from the Requests Manager when we successfully download the base catalog.
     *
     * @param baseCatalog        the base catalog we've downloaded
     * @param baseCatalogAsBytes the base catalog as bytes
     * @param baseCatalogAsStr   the base catalog as a string
     */
    @Override
    public void onBaseCatalogRequestSuccess(ChatbotBaseCatalog baseCatalog, byte[] baseCatalogAsBytes,
                                            String baseCatalogAsStr) {
        Logger.get().d(TAG, "onBaseCatalogRequestSuccess", "");
        // The field is assigned even when the catalog is null. In that case the old catalog is
        // gone, nothing is cached or written, and neither success nor failure listeners are
        // called.
        mBaseCatalog = baseCatalog;
        if (baseCatalog != null) {
            // Cache all bots
            cacheChatbots(baseCatalog.getFeatured());
            cacheChatbots(baseCatalog.getRecommended());
            cacheChatbots(baseCatalog.getTop());

            // Write JSON into disk
            ChatbotUtils.storeFile(mConfiguration.getBaseCatalogPath(), baseCatalogAsBytes);
            // The timestamp is written after the file is stored, so the TTL is counted from when
            // the response arrived. isBaseCatalogValid later reads it back under the same key.
            ChatbotPreferences.getPreferences(mContext, mConfiguration.getPreferencesFile())
                    .putLong("base_catalog_last_request", System.currentTimeMillis());
            Logger.get().d(TAG, "onBaseCatalogRequestSuccess", "base catalog written to disk");

            for (IChatbotsBaseCatalogCallback cb : mBaseCatalogRequestListeners) {
                cb.onBaseCatalogRequestSuccess(baseCatalog, baseCatalogAsBytes, baseCatalogAsStr);
            }
        }
    }

    /**
     * Called from the Requests Manager when we fail to download the base catalog.
     */
    @Override
    public void onBaseCatalogRequestFailed() {
        Logger.get().w(TAG, "onBaseCatalogRequestFailed", "");
        for (IChatbotsBaseCatalogCallback cb : mBaseCatalogRequestListeners) {
            cb.onBaseCatalogRequestFailed();
        }
    }

    /**
     * Loads the base catalog file from disk if the timers permit it.
     */
    private void loadBaseCatalog() {
        // This runs on the database thread right after the cache load, before the cache-load
        // listeners, so they already see the catalog from disk. An expired catalog is deleted here
        // instead of loaded.
        if (mConfiguration.isCustomDiscoveryEnabled() && isBaseCatalogValid()) {
            Logger.get().d(TAG, "loadBaseCatalog", "");
            mBaseCatalog = ChatbotUtils.loadBaseCatalog(mConfiguration.getBaseCatalogPath());
        }
    }

    /**
     * Checks the TTL for the last base catalog response. If the API is no longer able to consider
     * the data fresh, it will purge all existing data and return false.
     *
     * @return the validity of the base catalog cache
     */
    private boolean isBaseCatalogValid() {
        boolean isValid = false;
        // When the key is missing it reads as 0, so the age equals the current epoch time and the
        // catalog counts as expired. Example: with a TTL of 86 400 000 ms, a catalog fetched 90
        // 000 000 ms ago is invalid, and one fetched 1 000 ms ago is valid.
        long lastBaseCatalogRequest = ChatbotPreferences.getPreferences(mContext,
                mConfiguration.getPreferencesFile()).getLong("base_catalog_last_request", 0L);
        if (System.currentTimeMillis() - lastBaseCatalogRequest < mConfiguration.getBaseCatalogTtl()) {
            isValid = true;
        }

        // Side effect: an expired check clears the in-memory catalog and deletes the file. Even
        // the plain getter getBaseCatalog can remove data from disk.
        if (!isValid) {
            mBaseCatalog = null;
            File baseCatalog = new File(mConfiguration.getBaseCatalogPath());
            if (baseCatalog.exists()) {
                baseCatalog.delete();
            }
        }

        return isValid;
    }

    /*
     *********************************************************************************
     *                              Categories Methods
     *********************************************************************************
     */


    /**
     * Returns the cached list of categories downloaded previously or null if there's nothing stored
     * yet. You can request the API to fetch you the category list with
     * {@link #downloadCategories}.
     *
     * @return the list of categories or null if there's no categories stored yet
     */
    public List<ChatbotCategory> getCategories() {
        // Callers get a copy, so later refreshes do not change lists they already hold.
        return mIsCacheReady && mCategories != null ? new ArrayList<>(mCategories) : null;
    }

    /**
     * Performs a Categories request, resulting in a list of categories.
     * <p>
     * When the response arrives the requestor is notified through the callback {@link #onCategoriesRequestSuccess}
     * / {@link #onCategoriesRequestFailed}. If everything goes according to plan, the information
     * gathered will be saved on the platform's in-memory cache.
     * <p>
     * If the API isn't ready to perform the request, an error is logged and the request is discarded.
     *
     * @param deleteCurrentData to erase the results that were cached or not
     */
    public void downloadCategories(boolean deleteCurrentData) {
        if (!isReadyToRequestCustomDiscovery()) {
            Logger.get().e(TAG, "downloadCategories", "unable to perform, discarding request");
            return;
        }

        // Delete previous results?
        if (deleteCurrentData) {
            mCategories = null;
        }

        // Adding the request to the download queue
        ChatbotRequest.Builder request = new ChatbotRequest.Builder()
                .setEndpoint(1) // CATEGORIES
                .setLimit(Integer.MAX_VALUE)
                .setOffset(0)
                .setCategoriesCallback(this);

        Logger.get().i(TAG, "downloadCategories", "adding CATEGORIES request to queue");
        // The limit is Integer.MAX_VALUE with offset 0, so a single response carries all
        // categories and replaces the whole list.
        mRequestsManager.run(request.build());
    }

    @Override
    public void onCategoriesRequestSuccess(List<ChatbotCategory> categories, int itemsReturned, int offset,
                                           int totalItems) {
        Logger.get().d(TAG, "onCategoriesRequestSuccess", "itemsReturned = " + itemsReturned + "; offset = "
                + offset + "; totalItems = " + totalItems);
        // The existing list is reused when possible. getCategories hands out copies, so callers
        // never hold this list.
        List<ChatbotCategory> cachedCategories = mCategories;
        if (cachedCategories == null) {
            cachedCategories = new CopyOnWriteArrayList<>();
        } else {
            cachedCategories.clear();
        }
        cachedCategories.addAll(categories);
        mCategories = cachedCategories;
        mCategoriesLastRequest = System.currentTimeMillis();

        for (IChatbotsCategoriesCallback cb : mCategoriesRequestListeners) {
            cb.onCategoriesRequestSuccess(categories, itemsReturned, offset, totalItems);
        }
    }

    @Override
    public void onCategoriesRequestFailed() {
        Logger.get().w(TAG, "onCategoriesRequestFailed", "");
        for (IChatbotsCategoriesCallback cb : mCategoriesRequestListeners) {
            cb.onCategoriesRequestFailed();
        }
    }

    /*
     *********************************************************************************
     *                            Get Chatbots From Category
     *********************************************************************************
     */

    /**
     * Gets the cached list of chatbots assigned to a specific category.
     *
     * @param categoryId The category's id
     *
     * @return the associated chatbots with the specified category id, null if cache not ready
     * or nothing is cached
     */
    public List<Chatbot> getChatbotsFromCategory(int categoryId) {
        ArrayList<Chatbot> chatbots = null;
        if (mIsCacheReady) {
            // Returns null when the cache is not ready, the category was never fetched, or its
            // list was cleared by the TTL. An empty response gives an empty list.
            CacheData data = mChatbotsFromCategory.get(categoryId);
            if (data != null && data.getChatbots() != null) {
                chatbots = new ArrayList<>(data.getChatbots());
            }
        }
        return chatbots;
    }

    /**
     * Performs an Accounts From Category request, resulting in a list of chatbots that have been
     * assigned to the specified category.
     * <p>
     * When the response arrives the requestor is notified through the callback
     * {@link #onChatbotsFromCategoryRequestSuccess} / {@link #onChatbotsFromCategoryRequestFailed}.
     * If everything goes according to plan, the information gathered will be saved on the
     * platform's in-memory caches, and persisted on disk.
     * <p>
     * If the API isn't ready to perform the request, an error is logged and the request is discarded.
     *
     * @param categoryId        the category id
     * @param limit             number of results to fetch
     * @param offset            the offset from where to fetch
     * @param deleteCurrentData delete or not old data
     */
    public void downloadChatbotsFromCategory(int categoryId, int limit, int offset, boolean deleteCurrentData) {
        if (!isReadyToRequestCustomDiscovery()) {
            Logger.get().e(TAG, "downloadChatbotsFromCategory", "unable to perform, discarding request");
            return;
        }

        // Delete previous results? (delete the entire list)
        if (deleteCurrentData) {
            // This removes the whole entry. If offset is not 0, the response will not recreate it.
            mChatbotsFromCategory.remove(categoryId);
        }

        // Adding the request to the download queue
        ChatbotRequest.Builder request = new ChatbotRequest.Builder()
                .setEndpoint(7) // ACCOUNTS_FROM_CATEGORY
                .setLimit(limit)
                .setOffset(offset)
                .setCategory(categoryId)
                .setChatbotsFromCategoryCallback(this);

        Logger.get().i(TAG, "downloadChatbotsFromCategory", "adding ACCOUNTS_FROM_CATEGORY request to queue");
        mRequestsManager.run(request.build());
    }

    /**
     * Called from the Requests Manager on a successful chatbot request from category.
     *
     * @param chatbots   a list of chatbots fetched from the specified category
     * @param categoryId the category id
     * @param offset     the offset of the request
     */
    @Override
    public void onChatbotsFromCategoryRequestSuccess(List<Chatbot> chatbots, int categoryId, int offset) {
        cacheChatbots(chatbots);
        // Only offset 0 stores the list for this category, together with the time it was stored,
        // which starts its TTL.
        if (offset == 0) {
            CacheData cacheData = new CacheData(chatbots, System.currentTimeMillis());
            mChatbotsFromCategory.put(categoryId, cacheData);
        }

        for (IChatbotsFromCategoryCallback cb : mChatbotsFromCategoryListeners) {
            cb.onChatbotsFromCategoryRequestSuccess(chatbots, categoryId, offset);
        }
    }

    /**
     * Called from the Requests Manager on a failed chatbot request from category.
     *
     * @param categoryId the category id on the failed request.
     * @param offset     the offset of the failed request.
     */
    @Override
    public void onChatbotsFromCategoryRequestFailed(int categoryId, int offset) {
        for (IChatbotsFromCategoryCallback cb : mChatbotsFromCategoryListeners) {
            cb.onChatbotsFromCategoryRequestFailed(categoryId, offset);
        }
    }

    /*
     *********************************************************************************
     *                              Chatbots By Label Methods
     *********************************************************************************
     */

    /**
     * Gets the cached list of chatbots assigned to a specific label.
     *
     * @param label The label
     *
     * @return the associated chatbots with the specified label, null if cache not ready
     * or nothing is cached
     */
    public List<Chatbot> getChatbotsFromLabel(String label) {
        ArrayList<Chatbot> chatbots = null;
        if (mIsCacheReady) {
            CacheData cacheData = mChatbotsFromLabel.get(label);
            if (cacheData != null && cacheData.getChatbots() != null) {
                chatbots = new ArrayList<>(cacheData.getChatbots());
            }
        }

        return chatbots;
    }

    /**
     * Performs a Download Chatbots By Label request, resulting in a list of chatbots that have been
     * assigned to the specified label.
     * <p>
     * When the response arrives the requestor is notified through the callback {@link #onListRequestSuccess}
     * / {@link #onListRequestFailed}. If everything goes according to plan, the information gathered
     * will be saved on the platform's in-memory caches, and persisted on disk.
     * <p>
     * If the API isn't ready to perform the request, an error is logged and the request is discarded.
     *
     * @param label             the label to retrieve the data from
     * @param limit             number of results to fetch
     * @param offset            the offset from where to fetch
     * @param deleteCurrentData delete or not old data
     */
    public void downloadChatbotsFromLabel(String label, int limit, int offset, boolean deleteCurrentData) {
        if (!isReadyToRequestCustomDiscovery()) {
            Logger.get().e(TAG, "downloadChatbotsFromLabel", "unable to perform, discarding request");
            return;
        }

        // Delete previous results? (delete the entire list)
        if (deleteCurrentData) {
            // This removes the whole entry. If offset is not 0, the response will not recreate it.
            mChatbotsFromLabel.remove(label);
        }

        // Adding the request to the download queue
        ChatbotRequest.Builder request = new ChatbotRequest.Builder()
                .setEndpoint(3) // LIST
                .setLabel(label)
                .setLimit(limit)
                .setOffset(offset)
                .setListCallback(this);

        Logger.get().i(TAG, "downloadChatbotsFromLabel", "adding LIST (" + label + ") request to queue");
        mRequestsManager.run(request.build());
    }

    /**
     * Called from the Requests Manager when we successfully download the list of chatbots assigned
     * to a label.
     *
     * @param chatbots a list of chatbots fetched from the label
     * @param label    the label
     * @param offset   the offset of the request
     */
    @Override
    public void onListRequestSuccess(List<Chatbot> chatbots, String label, int offset) {
        cacheChatbots(chatbots);
        // Only offset 0 stores the list for this label, together with the time it was stored,
        // which starts its TTL.
        if (offset == 0) {
            CacheData cacheData = new CacheData(chatbots, System.currentTimeMillis());
            mChatbotsFromLabel.put(label, cacheData);
        }

        for (IChatbotsListRequestCallback cb : mListRequestListeners) {
            cb.onListRequestSuccess(chatbots, label, offset);
        }
    }

    /**
     * Called from the Requests Manager when we fail to download the list of chatbots assigned to a label.
     *
     * @param label  the label
     * @param offset the offset of the request
     */
    @Override
    public void onListRequestFailed(String label, int offset) {
        for (IChatbotsListRequestCallback cb : mListRequestListeners) {
            cb.onListRequestFailed(label, offset);
        }
    }

    /*
     *********************************************************************************
     *                                 Search Methods
     *********************************************************************************
     */

    /**
     * Performs a Search request by keyword, resulting in a list of chatbots.
     * <p>
     * When the response arrives the results are cached and the given callback, or the subscribed
     * search listeners if none is given, are notified.
     * <p>
     * If the cache or the discovery service aren't available, an error is logged and the request
     * is discarded.
     *
     * @param keyword        the searched string
     * @param limit          number of chatbots to fetch
     * @param offset         the offset from where to fetch
     * @param onlyCallABot   flag that indicates if we should filter the chatbots by capability
     *                       so only call chatbots should be returned
     * @param searchCallback the listener to communicate the results, null to use the default
     *                       listeners
     */
    public void search(String keyword, int limit, int offset, boolean onlyCallABot,
                       @Nullable final IChatbotsSearchCallback searchCallback) {
        // This checks the cache and the discovery service only, not the custom discovery flag, so
        // keyword search also works when the other discovery calls are refused.
        if (!mIsCacheReady || !mRequestsManager.isDiscoveryServiceEnabled()) {
            Logger.get().e(TAG, "search", "cache or network not available, discarding request");
            return;
        }

        // A null keyword is sent as an empty search string.
        if (keyword == null) {
            keyword = "";
        }

        // Adding the request to the download queue
        final String searchKeyword = keyword;
        ChatbotRequest.Builder request = new ChatbotRequest.Builder()
                .setEndpoint(4) // SEARCH_BY_KEYWORD
                .setKeyword(searchKeyword)
                .setLimit(limit)
                .setOffset(offset)
                .setOnlyCallABot(onlyCallABot)
                .setSearchCallback(new IChatbotsSearchCallback() {
                    @Override
                    public void onSearchResultSuccess(String keyword, @NonNull List<Chatbot> results) {
                        // Each result goes through cacheChatbot, so new bots also fire the
                        // new-chatbot listeners. Search results are not stored in the label or
                        // category caches.
                        for (Chatbot chatbot : results) {
                            boolean isUpdate = cacheChatbot(chatbot);
                            if (isUpdate) {
                                triggerOnChatbotChangedListeners(chatbot);
                            }
                        }
                        // An explicit callback replaces the shared search listeners for this
                        // request; it is not called in addition to them.
                        if (searchCallback != null) {
                            searchCallback.onSearchResultSuccess(keyword, results);
                        } else {
                            for (IChatbotsSearchCallback cb : mSearchListeners) {
                                cb.onSearchResultSuccess(keyword, results);
                            }
                        }
                    }

                    @Override
                    public void onSearchResultFailed(String keyword) {
                        if (searchCallback != null) {
                            searchCallback.onSearchResultFailed(keyword);
                        } else {
                            for (IChatbotsSearchCallback cb : mSearchListeners) {
                                cb.onSearchResultFailed(keyword);
                            }
                        }
                    }
                });

        Logger.get().i(TAG, "search", "adding SEARCH_BY_KEYWORD (" + searchKeyword + ") request to queue");
        mRequestsManager.run(request.build());

    }

    /**
     * Searches a chatbot by its nickname. A cached chatbot with full information and the same
     * nickname is returned immediately; otherwise a search request is performed.
     * <p>
     * When the response arrives the result is cached and the callback is notified.
     * <p>
     * If the API isn't ready to perform the request, an error is logged and the request is discarded.
     *
     * @param nickname the searched nickname
     * @param callback the listener to communicate the results
     */
    public void searchByNickname(@NonNull String nickname, @NonNull final IChatbotsSearchByNickname callback) {
        // When this check fails, the callback is never called.
        if (!isReadyToRequestCustomDiscovery()) {
            Logger.get().e(TAG, "searchByNickname", "unable to perform, discarding request");
            return;
        }

        // try on cache first
        for (Chatbot chatbot : mChatbots.values()) {
            // The scan is linear over every cached bot and matches the nickname exactly and
            // case-sensitively. Only full entries (status 2) count.
            if (TextUtils.equals(chatbot.getNickname(), nickname) &&
                    chatbot.getInformationStatus() == 2) {
                Logger.get().d(TAG, "searchByNickname", "found chatbot with nickname " + nickname + " on cache");
                // On a cache hit the callback runs synchronously on the caller's thread. Otherwise
                // it runs when the request completes.
                callback.onSearchResultSuccess(nickname, chatbot);
                return;
            }
        }

        // if no entry was found on cache, then perform a search request
        ChatbotRequest.Builder request = new ChatbotRequest.Builder()
                .setEndpoint(5) // SEARCH_BY_NICKNAME
                .setKeyword(nickname)
                .setSearchByNicknameCallback(new IChatbotsSearchByNickname() {
                    @Override
                    public void onSearchResultSuccess(@NonNull String nickname, @NonNull Chatbot chatbot) {
                        boolean isUpdate = cacheChatbot(chatbot);
                        if (isUpdate) {
                            triggerOnChatbotChangedListeners(chatbot);
                        }
                        callback.onSearchResultSuccess(nickname, chatbot);
                    }

                    @Override
                    public void onSearchResultFailed(@NonNull String nickname) {
                        callback.onSearchResultFailed(nickname);
                    }
                });

        Logger.get().i(TAG, "searchByNickname", "adding SEARCH_BY_NICKNAME (" + nickname + ") request to queue");
        mRequestsManager.run(request.build());
    }

    /*
     *********************************************************************************
     *                               Subscribed Accounts
     *********************************************************************************
     */

    /**
     * Gets the cached list of subscribed chatbots. You can request new data through the
     * {@link #downloadMyChatbots} method.
     *
     * @return the user's subscribed chatbots cached, <code>null</code> if the cache isn't loaded yet
     * or the list is null. Remember that the cache isn't updated without the download request.
     */
    @Nullable
    public List<Chatbot> getMyChatbots() {
        // This returns a copy, or null while the cache is loading or when no first page has been
        // stored.
        return mIsCacheReady && mMyChatbots != null ? new ArrayList<>(mMyChatbots) : null;
    }

    /**
     * Performs a Subscribed Accounts request, resulting in a list of chatbots that the user
     * subscribed to.
     * <p>
     * When the response arrives the requestor is notified through the callback
     * {@link #onSubscribedListRequestSuccess} / {@link #onSubscribedListRequestFailed}.
     * If everything goes according to plan, the information gathered will be saved on the
     * platform's in-memory caches, and persisted on disk.
     * <p>
     * If the API isn't ready to perform the request, an error is logged and the request is discarded.
     *
     * @param limit             number of results to fetch
     * @param offset            to perform the request
     * @param deleteCurrentData condition to clear the data
     */
    public void downloadMyChatbots(int limit, int offset, boolean deleteCurrentData) {
        if (!isReadyToRequestCustomDiscovery()) {
            Logger.get().e(TAG, "downloadMyChatbots", "unable to perform, discarding request");
            return;
        }

        // Delete previous results? (delete the entire list)
        if (deleteCurrentData) {
            mMyChatbots = null;
        }

        // Adding the request to the download queue
        ChatbotRequest.Builder request = new ChatbotRequest.Builder()
                .setEndpoint(2) // SUBSCRIBED_ACCOUNTS
                .setLimit(limit)
                .setOffset(offset)
                .setSubscribedCallback(this);

        Logger.get().i(TAG, "downloadMyChatbots", "adding SUBSCRIBED_ACCOUNTS request to queue");
        mRequestsManager.run(request.build());
    }

    /**
     * Checks if a chatbot is contained on the list of cached bots that the user is subscribed to.
     * The list is only available after {@link ChatbotAPI#downloadMyChatbots(int, int, boolean)}.
     *
     * @param serviceId the bot id
     *
     * @return true if is contained in the subscribed list, false otherwise or the list
     * is still not available
     */
    public boolean isMyChatbot(String serviceId) {
        // This is not gated by mIsCacheReady. It returns false both for bots that are not
        // subscribed and when no list has been downloaded or the list was invalidated.
        if (mMyChatbots != null) {
            for (Chatbot chatbot : mMyChatbots) {
                if (chatbot.getServiceId().equals(serviceId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Resets the current list of subscribed chatbots making it null in cache
     */
    public void invalidateMyChatbots() {
        mMyChatbots = null;
    }

    /**
     * called from the Requests Manager when the subscriptions request is successful
     *
     * @param chatbots the list with chatbots subscribed
     * @param offset   the offset of the request
     */
    @Override
    public void onSubscribedListRequestSuccess(List<Chatbot> chatbots, int offset) {
        cacheChatbots(chatbots);
        // Only the first page replaces the subscribed list and resets its age. Pages with a higher
        // offset are cached per bot and forwarded to listeners only.
        if (offset == 0) {
            List<Chatbot> cachedMyChatbots = mMyChatbots;
            if (cachedMyChatbots == null) {
                cachedMyChatbots = new CopyOnWriteArrayList<>();
            } else {
                cachedMyChatbots.clear();
            }
            cachedMyChatbots.addAll(chatbots);
            mMyChatbots = cachedMyChatbots;
            mMyChatbotsLastRequest = System.currentTimeMillis();
        }

        // notifying listeners that the request has completed
        for (IChatbotsSubscribedListCallback cb : mSubscribedListListeners) {
            cb.onSubscribedListRequestSuccess(chatbots, offset);
        }
    }

    /**
     * called from the Requests Manager when the subscription request fails
     */
    @Override
    public void onSubscribedListRequestFailed(int offset) {
        for (IChatbotsSubscribedListCallback cb : mSubscribedListListeners) {
            cb.onSubscribedListRequestFailed(offset);
        }
    }

    /*
     *********************************************************************************
     *                           Auxiliary Methods
     *********************************************************************************
     */

    /**
     * Returns a basic chatbot object containing only the needed information
     */
    private Chatbot basicChatbot(@NonNull String serviceId) {
        // Status 0 marks the object as carrying no downloaded information. getChatbot treats it as
        // a reason to request information.
        return new Chatbot.Builder()
                .setServiceId(serviceId)
                .setInformationStatus(0)
                .setAllowSubscribers(true)
                .build();
    }

    /**
     * Checks if the app has everything it needs to perform any Custom Discovery search
     *
     * @return true if possible to perform search, false otherwise
     */
    private boolean isReadyToRequestCustomDiscovery() {
        // The checks run in this order and each logs its own reason. Only the first failing check
        // is reported.
        if (!mIsCacheReady) {
            Logger.get().e(TAG, "isReadyToRequestCustomDiscovery", "cache not loaded!");
            return false;
        } else if (!mConfiguration.isCustomDiscoveryEnabled()) {
            Logger.get().e(TAG, "isReadyToRequestCustomDiscovery", "custom discovery not enabled on config");
            return false;
        } else if (!mRequestsManager.isDiscoveryServiceEnabled()) {
            Logger.get().e(TAG, "isReadyToRequestCustomDiscovery", "discovery service not enabled");
            return false;
        }
        return true;
    }

    /**
     * Purges all listeners and in-memory caches.
     */
    public void logout() {
        // Clears listeners and list caches, including pending info callbacks, which will then
        // never be answered. mChatbots, mPersistentMenus, the database rows, the base catalog file
        // and its timestamp, and the clearing timer are all left as they are.
        Logger.get().d(TAG, "logout", "clearing listeners, caches and database data");
        mBaseCatalogRequestListeners.clear();
        mCategoriesRequestListeners.clear();
        mListRequestListeners.clear();
        mChatbotsFromCategoryListeners.clear();
        mSubscribedListListeners.clear();
        mSearchListeners.clear();
        mCacheLoadListeners.clear();
        mChatbotChangedListeners.clear();
        mNewChatbotFoundListeners.clear();
        mPendingBotInformationListeners.clear();

        mBaseCatalog = null;
        mCategories = null;
        mChatbotsFromCategory.clear();
        mChatbotsFromLabel.clear();
        mMyChatbots = null;
    }

    /**
     * Method to cache a list of {@link Chatbot} objects.
     *
     * @param chatbots list of Chatbot objects
     */
    private void cacheChatbots(List<Chatbot> chatbots) {
        // An empty list caches nothing.
        if (!ChatbotUtils.isListEmpty(chatbots)) {
            for (Chatbot chatbot : chatbots) {
                cacheChatbot(chatbot);
            }
        }
    }

    /**
     * Cache a chatbot on the API
     *
     * @param chatbot the chatbot to cache
     *
     * @return true if the cache entry was updated, false otherwise (cache intact)
     */
    private boolean cacheChatbot(@NonNull Chatbot chatbot) {
        boolean isUpdated = false;
        // Nothing is stored before the database load finishes, and false is returned. This keeps
        // the later bulk load from being mixed with live results, but it also means results that
        // arrive early are not kept.
        if (!mIsCacheReady) {
            Logger.get().w(TAG, "cacheChatbot", "cache is not ready");

        } else {
            Chatbot existingChatbot = mChatbots.get(chatbot.getServiceId());
            if (existingChatbot == null) {
                Logger.get().i(TAG, "cacheChatbot", "BotSID[" + chatbot.getServiceId()
                        + "]. SAVING. Reason: CACHED=null");
                // New-chatbot listeners run before saveOnDatabase puts the bot into mChatbots. A
                // listener that reads the cache from inside the callback will not find this bot
                // yet.
                triggerOnNewChatbotFoundListeners(chatbot);
                saveOnDatabase(chatbot);
                isUpdated = true;
            } else if (!chatbot.equals(existingChatbot)) {
                // Overwrite rules for an entry that differs from the cached one. If the cached
                // entry is not full (status other than 2), any new data replaces it, even another
                // basic entry. If the cached entry is full, only another full entry replaces it. A
                // full entry is therefore never downgraded by partial data from a list or search
                // response. Equal entries are never rewritten.
                if (existingChatbot.getInformationStatus() != 2) {
                    Logger.get().i(TAG, "cacheChatbot", "BotSID[" + chatbot.getServiceId()
                            + "]. SAVING. Reason: CACHED=basic && CACHED != NEW");
                    saveOnDatabase(chatbot);
                    isUpdated = true;

                } else if (chatbot.getInformationStatus() == 2) {
                    // Reached only when the cached entry is full. A non-full new entry falls
                    // through and leaves the cache unchanged.
                    Logger.get().d(TAG, "cacheChatbot", "BotSID[" + chatbot.getServiceId()
                            + "]. SAVING. Reason: CACHED=full && NEW=full && CACHED != NEW");
                    saveOnDatabase(chatbot);
                    isUpdated = true;
                }
            }
        }
        // True means the entry was stored, either because it is new or because it replaced
        // different data. Callers use this to decide whether to notify chatbot-changed listeners.
        return isUpdated;
    }

    /**
     * Saves the chatbot on the cache and in the database
     *
     * @param chatbot the chatbot to save
     */
    private void saveOnDatabase(final Chatbot chatbot) {
        // The in-memory map is updated synchronously, so lookups see the new entry before the
        // database write, which is queued, has run.
        mChatbots.put(chatbot.getServiceId(), chatbot);

        mDatabaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                long init = System.currentTimeMillis();
                DbChatbot dbChatbot = DbChatbotFactory.makeDbChatbot(chatbot);
                DatabaseHelper.dbChatbotsDao(mContext).insertOrReplace(dbChatbot);
                Logger.get().t(TAG, "saveOnDatabase",
                        "Operation completed. Time spent: " + (System.currentTimeMillis() - init) + " ms");
            }
        });
    }

    /*
     *********************************************************************************
     *                             Listeners Methods
     *********************************************************************************
     */

    /**
     * Method used to subscribe the caller to the cache load event, that is, when the cache is
     * loaded and ready to use.
     *
     * @param listener the listener we want to subscribe
     */
    public void subscribeCacheLoadEvent(IChatbotsCacheLoadListener listener) {
        // Null and already subscribed listeners are ignored, so each listener is called once per
        // event.
        if (listener != null && !mCacheLoadListeners.contains(listener)) {
            mCacheLoadListeners.add(listener);
        }
    }

    /**
     * Method used to unsubscribe the caller from the cache load event, that is, when the cache is
     * loaded and ready to use.
     *
     * @param listener the listener we want to unsubscribe
     */
    public void unsubscribeCacheLoadEvent(IChatbotsCacheLoadListener listener) {
        // The contains check makes removing an unknown or null listener a no-op.
        if (listener != null && mCacheLoadListeners.contains(listener)) {
            mCacheLoadListeners.remove(listener);
        }
    }

    /**
     * Method used to subscribe the caller to the Top Catalog request events.
     *
     * @param listener the listener we want to subscribe
     */
    public void subscribeBaseCatalogRequestEvents(IChatbotsBaseCatalogCallback listener) {
        if (listener != null && !mBaseCatalogRequestListeners.contains(listener)) {
            mBaseCatalogRequestListeners.add(listener);
        }
    }

    /**
     * Method used to unsubscribe the caller to the Top Catalog request events.
     *
     * @param listener the listener we want to unsubscribe
     */
    public void unsubscribeBaseCatalogRequestEvents(IChatbotsBaseCatalogCallback listener) {
        if (listener != null && mBaseCatalogRequestListeners.contains(listener)) {
            mBaseCatalogRequestListeners.remove(listener);
        }
    }

    /**
     * Method used to subscribe the caller to the Categories request event.
     *
     * @param listener the listener we want to subscribe
     */
    public void subscribeCategoriesRequestEvents(IChatbotsCategoriesCallback listener) {
        if (listener != null && !mCategoriesRequestListeners.contains(listener)) {
            mCategoriesRequestListeners.add(listener);
        }
    }

    /**
     * Method used to unsubscribe the caller from the Categories request event.
     *
     * @param listener the listener we want to unsubscribe
     */
    public void unsubscribeCategoriesRequestEvents(IChatbotsCategoriesCallback listener) {
        if (listener != null && mCategoriesRequestListeners.contains(listener)) {
            mCategoriesRequestListeners.remove(listener);
        }
    }

    /**
     * Method used to subscribe the caller to Get Chatbots by Category request events.
     *
     * @param listener the listener we want to subscribe
     */
    public void subscribeChatbotsFromCategoryRequestEvents(IChatbotsFromCategoryCallback listener) {
        if (listener != null && !mChatbotsFromCategoryListeners.contains(listener)) {
            mChatbotsFromCategoryListeners.add(listener);
        }
    }

    /**
     * Method used to unsubscribe the caller from Get Chatbots by Category request.
     *
     * @param listener the listener we want to unsubscribe
     */
    public void unsubscribeChatbotsFromCategoryRequestEvents(IChatbotsFromCategoryCallback listener) {
        if (listener != null && mChatbotsFromCategoryListeners.contains(listener)) {
            mChatbotsFromCategoryListeners.remove(listener);
        }
    }

    /**
     * Method used to subscribe the caller to Get Chatbots By Label request events.
     *
     * @param listener the listener we want to subscribe
     */
    public void subscribeListRequestEvents(IChatbotsListRequestCallback listener) {
        if (listener != null && !mListRequestListeners.contains(listener)) {
            mListRequestListeners.add(listener);
        }
    }

    /**
     * Method used to unsubscribe the caller from Get Chatbots By Label request.
     *
     * @param listener the listener we want to unsubscribe
     */
    public void unsubscribeListRequestEvents(IChatbotsListRequestCallback listener) {
        if (listener != null && mListRequestListeners.contains(listener)) {
            mListRequestListeners.remove(listener);
        }
    }

    /**
     * Method used to subscribe the caller to Search By Keyword request events.
     *
     * @param listener the listeners we want to subscribe
     */
    public void subscribeSearchRequestEvents(IChatbotsSearchCallback listener) {
        if (listener != null && !mSearchListeners.contains(listener)) {
            mSearchListeners.add(listener);
        }
    }

    /**
     * Method used to unsubscribe the caller from Search By Keyword request.
     *
     * @param listener the listener we want to unsubscribe
     */
    public void unsubscribeSearchRequestEvents(IChatbotsSearchCallback listener) {
        if (listener != null && mSearchListeners.contains(listener)) {
            mSearchListeners.remove(listener);
        }
    }

    /**
     * Method used to subscribe the caller to Subscribed Accounts request events.
     *
     * @param listener the listener we want to subscribe
     */
    public void subscribeMyChatbotsRequestEvents(IChatbotsSubscribedListCallback listener) {
        if (listener != null && !mSubscribedListListeners.contains(listener)) {
            mSubscribedListListeners.add(listener);
        }
    }

    /**
     * Method to unsubscribe the caller from the Subscribed Chatbots request event.
     *
     * @param listener the listener we want to unsubscribe
     */
    public void unsubscribeMyChatbotsRequestEvents(IChatbotsSubscribedListCallback listener) {
        if (listener != null && mSubscribedListListeners.contains(listener)) {
            mSubscribedListListeners.remove(listener);
        }
    }

    /**
     * Method used to subscribe the caller to receive notifications whenever a Chatbot is changed.
     *
     * @param listener the listener we want to subscribe
     */
    public void subscribeChatbotChangedEvent(IChatbotChangedCallback listener) {
        if (listener != null && !mChatbotChangedListeners.contains(listener)) {
            mChatbotChangedListeners.add(listener);
        }
    }

    /**
     * Method used to unsubscribe the caller from getting notifications whenever a Chatbot is changed.
     *
     * @param listener the listener we want to unsubscribe
     */
    public void unsubscribeChatbotChangedEvent(IChatbotChangedCallback listener) {
        if (listener != null && mChatbotChangedListeners.contains(listener)) {
            mChatbotChangedListeners.remove(listener);
        }
    }

    /**
     * Method used to subscribe the caller to receive notifications whenever a new chatbot is cached.
     *
     * @param listener the callback to invoke when that event happens
     */
    public void subscribeNewChatbotFoundEvents(INewChatbotFoundCallback listener) {
        if (listener != null && !mNewChatbotFoundListeners.contains(listener)) {
            mNewChatbotFoundListeners.add(listener);
        }
    }

    /**
     * Method used to unsubscribe the caller from getting notifications whenever a new chatbot is cached.
     *
     * @param listener the callback to remove
     */
    public void unsubscribeNewChatbotFoundEvents(INewChatbotFoundCallback listener) {
        if (listener != null && mNewChatbotFoundListeners.contains(listener)) {
            mNewChatbotFoundListeners.remove(listener);
        }
    }

    /*
     *********************************************************************************
     *                               Trigger Methods
     *********************************************************************************
     */

    /**
     * Method used to invoke all the pending information callbacks registered for a service id.
     *
     * @param success   true if the callbacks can be called with success
     * @param serviceId the chatbot's service id
     * @param chatbot   the chatbot that triggered the event
     */
    private void triggerPendingInformationRequestListeners(boolean success, String serviceId, Chatbot chatbot) {
        // Success passes the chatbot and failure passes only the service id. Either way the entry
        // is removed first and every callback waiting in it is called exactly once.
        List<IGetChatbotInformationCallback> list = mPendingBotInformationListeners.remove(serviceId);
        if (list != null) {
            if (success) {
                for (IGetChatbotInformationCallback cb : list) {
                    cb.onGetChatbotInformationSuccess(chatbot);
                }
            } else {
                for (IGetChatbotInformationCallback cb : list) {
                    cb.onGetChatbotInformationFailed(serviceId);
                }
            }
        } // else there are no listeners for the service id
    }

    /**
     * Triggers the listeners of the chatbot change event.
     *
     * @param chatbot the chatbot to send to the listeners
     */
    private void triggerOnChatbotChangedListeners(Chatbot chatbot) {
        for (IChatbotChangedCallback cb : mChatbotChangedListeners) {
            cb.onChatbotChanged(chatbot);
        }
    }

    private void triggerOnNewChatbotFoundListeners(@NonNull Chatbot chatbot) {
        for (INewChatbotFoundCallback listener : mNewChatbotFoundListeners) {
            listener.onNewChatbotFound(chatbot);
        }
    }

    /**
     * A cached page of chatbots with the time it was stored. The list can be cleared, but the
     * timestamp is final, so clearing never resets the entry's age.
     */
    private static class CacheData {

        /**
         * This is the list passed in from the response, not a copy. Getters copy it before handing
         * it out.
         */
        private List<Chatbot> mChatbots;
        private final long mLastUpdate;

        CacheData(List<Chatbot> chatbots, long lastRequest) {
            mChatbots = chatbots;
            mLastUpdate = lastRequest;
        }

        /**
         * @return a list of chatbots
         */
        List<Chatbot> getChatbots() {
            return mChatbots;
        }


        /**
         * @return the last time information cached was updated, in milliseconds
         */
        long getLastUpdate() {
            return mLastUpdate;
        }

        /**
         * Clear references to chatbots list
         */
        void clearBots() {
            // Only the list is released. The entry and its original timestamp remain in the map.
            mChatbots = null;
        }
    }
}

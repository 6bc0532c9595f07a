package com.calmetra.wmc.chatbot;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.ChatbotMessage;
import com.dortatra.wcl.FileTransferInfo;
import com.dortatra.wcl.HistoryID;
import com.dortatra.wcl.Location;
import com.dortatra.wcl.api.FileTransferAPI;
import com.dortatra.wcl.api.GeolocationAPI;
import com.calmetra.botcommunication.ChatbotFactory;
import com.calmetra.botcommunication.entities.ChatbotGeneralCard;
import com.calmetra.botcommunication.entities.ChatbotSuggestions;
import com.calmetra.botcommunication.entities.IChatbotSuggestion;
import com.calmetra.wmc.components.ConcurrentSet;
import com.calmetra.wmc.components.NullValueLruCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache responsible to save parsed messages from WCL in order to avoid
 * re-parsing messages constantly
 */
public final class ChatbotMessageCache implements FileTransferAPI.EventFileTransferStateChangedCallback {

    /**
     * Created lazily by getInstance and kept for the life of the process. Its constructor
     * registers it for file transfer state events.
     */
    private static volatile ChatbotMessageCache sharedInstance = null;

    private NullValueLruCache<Integer, ChatbotSuggestions> suggestionsCache;
    private NullValueLruCache<Integer, ChatbotGeneralCard> cardCache;
    private NullValueLruCache<Integer, FileTransferInfo> fileTransferCache;
    /**
     * Maps each listener to the entry ids it follows. A listener is notified only for media of
     * those ids.
     */
    private Map<ChatbotCardMediaListener, Set<Integer>> mediaListeners;

    /**
     * Entry ids whose media fetch is still pending, so repeated getCardMedia calls for one entry
     * issue a single fetch.
     */
    private List<Integer> requestedEntryIds;

    public static ChatbotMessageCache getInstance() {
        if (sharedInstance == null) {
            synchronized (ChatbotMessageCache.class) {
                if (sharedInstance == null)
                    sharedInstance = new ChatbotMessageCache();
            }
        }

        return sharedInstance;
    }

    private ChatbotMessageCache() {
        // Each cache holds up to 50 entries keyed by history entry id.
        suggestionsCache = new NullValueLruCache<>(50);
        cardCache = new NullValueLruCache<>(50);
        fileTransferCache = new NullValueLruCache<>(50);

        mediaListeners = new ConcurrentHashMap<>();

        requestedEntryIds = Collections.synchronizedList(new ArrayList<Integer>());

        COMLibApp.comLibInstance().apis().fileTransfer().subscribeFileTransferStateChangedEvent(this);
    }

    /**
     * Gets the cached suggestions for the given chatbot message
     *
     * @param message with suggestions
     * @return suggestions in the message, <code>null</code> if not found
     */
    @Nullable
    List<IChatbotSuggestion> getCardSuggestions(@NonNull ChatbotMessage message) {
        // Messages without suggestions return null and leave the cache untouched.
        if (TextUtils.isEmpty(message.getSuggestions())) {
            Log.d("ChatbotChatMessageCache", "getSuggestions. No suggestion found in message");
            return null;
        }

        // Check if parsed suggestions are in cache
        ChatbotSuggestions suggestions = suggestionsCache.get(message.getId());
        if (suggestions == null) {
            Logger.debug("ChatbotChatMessageCache", "getSuggestions. Cache missed.");
            // Parsing happens only on a miss. The result is stored under the message id, so later
            // binds of the same message reuse it.
            suggestions = ChatbotFactory.parseSuggestions(message.getSuggestions());
            suggestionsCache.put(message.getId(), suggestions);
        }
        return suggestions.getSuggestions();
    }

    /**
     * Gets the FileTransferInfo/Location object which holds the content of the general card template element.
     *
     * @param historyID of the message whose media was requested
     * @return FileTransferInfo object with the information of the general card's image, null if not found in the
     * cache, if so it will retrieve it from wcl and then notify any valid registered listener
     */
    @Nullable
    FileTransferInfo getCardMedia(@NonNull HistoryID historyID) {
        Integer entryId = historyID.getEntryId();

        FileTransferInfo info = fileTransferCache.get(entryId);

        // A miss returns null at once and starts an asynchronous fetch. The caller gets the result
        // only through a registered ChatbotCardMediaListener.
        if (info == null) {
            Logger.debug("ChatbotChatMessageCache", "getGeneralCardMedia. Cache missed.");

            loadMediaContent(historyID);
        }

        return info;
    }

    /**
     * Retrieves the {@link FileTransferInfo}/{@link Location} from WCL
     *
     * @param historyID of the message whose media was requested
     */
    private void loadMediaContent(@NonNull HistoryID historyID) {
        final Integer entryId = historyID.getEntryId();

        // A fetch for this entry is still pending, so no second request is made.
        synchronized (requestedEntryIds) {
            if (requestedEntryIds.contains(entryId)) {
                Logger.debug("ChatbotChatMessageCache", "loadMediaContent. MediaUrl already requested. Discard event.");
                return;
            }

            requestedEntryIds.add(entryId);
        }

        // Only the two entry types below are fetched; other types issue no request.
        switch (historyID.getEntryType()) {
            case 2: {
                COMLibApp.comLibInstance().apis().fileTransfer().getFileTransferInfo(
                        new FileTransferAPI.FileTransferInfoCallback() {
                            @Override
                            public void onFileTransferInfo(FileTransferInfo info) {
                                // The pending mark is cleared once a result arrives, before it is
                                // cached and listeners are told.
                                requestedEntryIds.remove(entryId);

                                if (info == null)
                                    throw new IllegalArgumentException("loadMediaContent. Invalid file transfer info");

                                fileTransferCache.put(entryId, info);
                                notifyCardMediaUpdated(entryId, info);
                            }
                        }, entryId);
                break;
            }
            case 16384: {
                COMLibApp.comLibInstance().apis().geolocation().getLocationShare(
                        new GeolocationAPI.LocationGetCallback() {
                            @Override
                            public void onLocationRetrieved(Location location) {
                                requestedEntryIds.remove(entryId);

                                if (location == null)
                                    throw new IllegalArgumentException("loadMediaContent. Invalid location");

                                // A Location goes into the same cache as file transfer info and
                                // reaches listeners through the same callback.
                                fileTransferCache.put(entryId, location);
                                notifyCardMediaUpdated(entryId, location);
                            }
                        }, entryId);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Notifies any valid registered listener that the {@link FileTransferInfo}/ {@link Location}
     * was retrieved from wcl
     *
     * @param entryId      of the message whose media was requested
     * @param fileTransfer FileTransferInfo object with the information of the general card's image
     */
    private void notifyCardMediaUpdated(@NonNull Integer entryId, @NonNull FileTransferInfo fileTransfer) {
        // mediaListeners is a ConcurrentHashMap, so listeners may be added or removed while this
        // loop runs.
        for (Map.Entry<ChatbotCardMediaListener, Set<Integer>> listener : mediaListeners.entrySet()) {
           if (listener.getValue().contains(entryId))
               listener.getKey().onChatbotGeneralCardMediaUpdated(fileTransfer);
        }
    }

    /**
     * Adds a new listener for chatbot media updates
     *
     * @param id       of the message whose media the listener follows
     * @param listener object that will be notified on chatbot media update
     */
    void addMediaListener(@NonNull HistoryID id, @NonNull ChatbotCardMediaListener listener) {
        // A listener may follow several entries. Ids accumulate in its set until
        // removeMediaListener drops them all.
        Set<Integer> entries = mediaListeners.get(listener);
        if (entries == null) {
            entries = new ConcurrentSet<>();
            entries.add(id.getEntryId());

            mediaListeners.put(listener, entries);
        } else {
            entries.add(id.getEntryId());
        }
    }

    /**
     * Removes a listener of chatbot media updates
     *
     * @param listener object that was listening media updates
     */
    void removeMediaListener(@NonNull ChatbotCardMediaListener listener) {
        // Removes the listener together with every entry id it followed.
        mediaListeners.remove(listener);
    }

    @Override
    public void onEventFileTransferStateChanged(@NonNull FileTransferInfo fileTransfer) {
        // Only transfers already in the cache are refreshed, so state changes of media that no
        // card requested are ignored.
        if (fileTransferCache.contains(fileTransfer.getId())) {
            fileTransferCache.put(fileTransfer.getId(), fileTransfer);
            //Notify card media update
            notifyCardMediaUpdated(fileTransfer.getId(), fileTransfer);
        }
    }

    public interface ChatbotCardMediaListener {
        /**
         * Callback used to notify the chatbot cards of the media updates originated from wcl
         *
         * @param fileTransferInfo FileTransferInfo object with the information of the general card's image
         */
        void onChatbotGeneralCardMediaUpdated(@NonNull FileTransferInfo fileTransferInfo);
    }
}

/*
 * Wraps the chatbot library's ChatbotAPI and keeps it configured with a ChatbotConfiguration built
 * from app configuration, the active SIM, stored credentials and local paths. buildConfiguration
 * is called at construction, on every remote configuration change and on each successful
 * registration, so each call hands the library the values read at that moment. When the library
 * finishes loading its chatbots, their service ids are pushed through ChatbotCache. search later
 * matches text against the names of bots held in that cache. The directory and bot info URLs are
 * kept in fields because configuration events update them, while the other settings are read when
 * the configuration is built.
 */
package com.calmetra.wmc.chatbots;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ConfigAPI;
import com.dortatra.wcl.api.SessionAPI;
import com.dortatra.wcl.sdk.platform.device.data.SIMSlotInfo;
import com.calmetra.botmanagement.ChatbotAPI;
import com.calmetra.botmanagement.ChatbotConfiguration;
import com.calmetra.botmanagement.cb.IChatbotsCacheLoadListener;
import com.calmetra.botmanagement.entities.Chatbot;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.components.NullValueLruCache;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.AppUtils;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the chatbot library API and keeps its configuration in sync with the app configuration
 * and the registration state.
 */
public class ChatbotsManagerImpl implements ConfigAPI.ConfigChangedEventCallback,
        SessionAPI.EventRegistrationCallback, IChatbotsCacheLoadListener {
    private ChatbotAPI chatbotAPI;
    private Set<String> serviceIds;
    private Set<String> pendingServiceIds;

    private Map<Object, Set<String>> serviceIdsByKey;
    private NullValueLruCache<String, Integer> attemptCounts;

    private Set<String> selectedIds;

    private String discoveryUrl;
    private String botInfoUrl;

    /**
     * Package-private; ChatbotsManagerProvider creates the shared instance. The URL fields are set
     * to empty strings before buildConfiguration runs, so the first configuration carries empty
     * URLs rather than null.
     */
    ChatbotsManagerImpl() {
        Logger.debug("ChatbotsManagerImpl", "Initializing Chatbots Manager");
        discoveryUrl = "";
        botInfoUrl = "";
        // Relay the chatbot library's logs to the app logger
        com.calmetra.logger.Logger.set(new ChatbotLoggerAdapter());
        ChatbotConfiguration configuration = buildConfiguration();
        this.chatbotAPI = new ChatbotAPI(AppContextHolder.getContext(), configuration);

        // chatbotAPI is assigned before these subscriptions because onConfigChangedEvent,
        // onEventRegistration and onChatbotsLoaded all dereference it.
        COMLibApp.comLibInstance().apis().config().subscribeConfigChangedEvent(this);
        COMLibApp.comLibInstance().apis().session().subscribeRegistrationEvent(this);
        this.chatbotAPI.subscribeCacheLoadEvent(this);

        this.serviceIds = new HashSet<>();
        this.pendingServiceIds = new HashSet<>();
        this.serviceIdsByKey = new ConcurrentHashMap<>();
        this.attemptCounts = new NullValueLruCache<>(50);
        this.selectedIds = new HashSet<>();
    }


    public ChatbotAPI getBotAPI() {
        return this.chatbotAPI;
    }

    @Override
    public void onConfigChangedEvent(Configuration configuration,
                                     boolean isLocal) {
        Logger.debug("ChatbotsManagerImpl", "onConfigChangedEvent. isLocal = " + isLocal);
        // Local changes are ignored; only remote configuration updates the URLs and reconfigures
        // the library. Each key is read in its own try, so a missing key leaves that field at its
        // previous value without stopping the other read.
        if (!isLocal) {
            try {
                String url = configuration.getString("/application/messaging/chatbot/chatbotdirectory");
                discoveryUrl = TextUtils.isEmpty(url) ? "" : url;
            } catch (Configuration.ConfigNotFound configNotFound) {
                configNotFound.printStackTrace();
            }

            try {
                String url = configuration.getString("/application/messaging/chatbot/botinfofqdnroot");
                botInfoUrl = TextUtils.isEmpty(url) ? "" : "https://" + url;
            } catch (Configuration.ConfigNotFound configNotFound) {
                configNotFound.printStackTrace();
            }
            // The whole configuration is rebuilt rather than patched, so the library also receives
            // the current SIM, locale and credential values.
            this.chatbotAPI.onConfigurationChanged(buildConfiguration());
        }
    }

    public String getChatbotDiscoveryUrl() {
        return discoveryUrl;
    }

    private ChatbotConfiguration buildConfiguration() {
        ChatbotConfiguration.Builder builder = new ChatbotConfiguration.Builder();
        builder.setChatbotDirectoryUrl(discoveryUrl);
        builder.setChatbotInfoUrl(botInfoUrl);
        // The language is read from the default locale on each build, so a locale change only
        // reaches the library at the next rebuild.
        builder.setLanguage(Locale.getDefault().getLanguage());
        builder.setPreferencesFile("bot_user_preferences");
        builder.setClientVendor(getClientVendor());
        builder.setChatbotTtl(3600000L);
        builder.setClientVersion(AppUtils.getApplicationVersion(AppContextHolder.getContext()));
        builder.setHomeOperator(getHomeOperator());
        builder.setChatbotVersion(getChatbotVersion());
        builder.setRequestsTimeout(60L);
        builder.setCustomDiscoveryEnabled(false);
        // Credentials come from ConfigurationCache2 at build time, not from the Configuration
        // object passed to the event.
        builder.setAuthenticationUsername(ConfigurationCache2.getInstance().getChatbotDirectoryUsername());
        builder.setAuthenticationPassword(ConfigurationCache2.getInstance().getChatbotDirectoryPassword());
        builder.setBaseCatalogPath(getBaseCatalogPath());
        builder.setBaseCatalogTtl(3600000L);
        builder.setUseCustomChatbotInfoUrl(true);
        return builder.build();
    }

    private String getHomeOperator() {
        SIMSlotInfo simSlotInfo = COMLibApp.comLibInstance().apis().simManager().getActiveSIMSlotInfo();
        // Returns the MCC followed by a three-digit MNC. A two-digit MNC gets a leading zero, so
        // MCC "310" with MNC "26" gives "310026", while longer MNCs are used unchanged. A negative
        // slot id yields a fixed six-character value instead.
        return simSlotInfo.getSlotId() < 0 ? "000000" : simSlotInfo.getMCC() + (simSlotInfo.getMNC().length() == 2 ? "0" + simSlotInfo.getMNC() : simSlotInfo.getMNC());
    }

    @Override
    public void onChatbotsLoaded() {
        Logger.debug("ChatbotsManagerImpl", "onChatbotsLoaded");
        // getURI stores each valid SIP, non-group-chat URI in ChatbotCache. Its return value is
        // discarded because only the caching matters here, and that cache is what search iterates.
        for (Chatbot chatbot : this.chatbotAPI.getChatbots()) {
            ChatbotCache.getInstance().getURI(chatbot.getServiceId());
        }
    }

    @Override
    public void onEventRegistration(Session.SessionState sessionState,
                                    Session.SessionRegistrationError sessionRegistrationError, int reasonCause, int sipStatusCode) {
        Logger.debug("ChatbotsManagerImpl", "onEventRegistration. sessionState = " + sessionState);
        // Only the registered state triggers a rebuild. Other states, errors and codes are logged
        // and otherwise ignored.
        if (sessionState == Session.SessionState.REG_STATE_REGISTERED) {
            this.chatbotAPI.onConfigurationChanged(buildConfiguration());
        }
    }

    public String getChatbotVersion() {
        return "1";
    }

    public String getClientVendor() {
        return "STTL";
    }

    private String getBaseCatalogPath() {
        return StorageManager.getInstance().getTemporaryFilesPath() + "bots_base_catalog.json";
    }

    /**
     * Chatbot search. The first parameter should be a string normally used in contact search which contains contact information like names and numbers
     *
     * @param match :   Match to search
     * @return List of the URIs of the cached bots that match
     */
    public ArrayList<URI> search(String match) {
        // A null or empty match returns this empty list without touching the cache.
        ArrayList<URI> uris = new ArrayList<>();
        if (!TextUtils.isEmpty(match)) {
            // Candidates are limited to service ids currently in ChatbotCache, whose cache is
            // constructed with size 50, so bots not cached yet are not found. Ids whose chatbot
            // cannot be resolved are skipped.
            Map<String, URI> snapshot = ChatbotCache.getInstance().getServiceIdCache().snapshot();
            ArrayList<Pair<String, String>> botNames = new ArrayList<>();
            for (String serviceId : snapshot.keySet()) {
                Chatbot chatbot = ChatbotsUtils.getChatbot(serviceId);
                if (chatbot != null) {
                    botNames.add(new Pair<>(serviceId, chatbot.getName()));
                }
            }
            // The collected pairs of service id and bot name are handed to ContactUtils.search,
            // whose result replaces the empty list.
            uris = ContactUtils.search(match, botNames);
        }
        return uris;
    }
}

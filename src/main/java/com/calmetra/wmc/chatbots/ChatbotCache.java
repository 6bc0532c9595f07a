package com.calmetra.wmc.chatbots;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.GroupChatUtils;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.ConfigAPI;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.capabilities.CapabilitiesManager;
import com.calmetra.wmc.components.NullValueLruCache;

/**
 * Singleton mapping chatbot service ids to their SIP URIs. Only non-group-chat SIP URIs are ever
 * stored, whether through getURI or getServiceId, so a cache hit needs no further checks.
 */
public class ChatbotCache implements ConfigAPI.ConfigChangedEventCallback {

    private NullValueLruCache<String, URI> uriCache;
    private static volatile ChatbotCache instance;

    public static ChatbotCache getInstance() {
        if (instance == null) {
            synchronized (ChatbotCache.class) {
                if (instance == null) {
                    instance = new ChatbotCache();
                }
            }
        }
        return instance;
    }

    private ChatbotCache() {

        // Holds 50 entries. ChatbotsManagerImpl.search only lists bots whose service id is
        // currently in this cache.
        uriCache = new NullValueLruCache<>(50);
        COMLibApp.comLibInstance().apis().config().subscribeConfigChangedEvent(this);
    }

    /**
     * Returns the uri corresponding to a bot service id.
     * <p>
     * Returns null if a valid uri cannot be returned.
     */
    @Nullable
    public URI getURI(@NonNull String serviceId) {
        URI uri = null;
        URI.Builder uriBuilder = COMLibApp.uri().builder(serviceId);
        // A service id the builder rejects yields null and is not cached.
        if (!uriBuilder.isValid()) {
            Logger.warn("ChatbotCache", "getURI. Invalid uri from serviceId: " + serviceId);
        } else if (this.uriCache.contains(serviceId)) {
            Logger.debug("ChatbotCache", "getURI. Found URI for serviceId = " + serviceId + " --> uri = " + this.uriCache
                    .get(serviceId));
            uri = this.uriCache.get(serviceId);
        } else {
            // A group chat or non-SIP result is returned as null and not stored, so the same
            // service id is rebuilt and rejected on every call.
            URI builtUri = uriBuilder.build();
            // ignore groupchats and non SIP URIs
            if (GroupChatUtils.isGroupChatURI(builtUri)) {
                Logger.warn("ChatbotCache", "getURI. Unable to save new URI. GroupChat URI");
            } else if (!TextUtils.equals(builtUri.getScheme(), URI.Schema.SCHEMA_SIP.asString())) {
                Logger.warn("ChatbotCache", "getURI. Cache miss. Unable to save new URI. Reason:" +
                        " must have sip scheme to be a valid service id");
            } else {
                Logger.debug("ChatbotCache", "getURI. Cache miss. Saving [serviceId: " + serviceId + "; uri: " + builtUri.toString() + "; uri username: " + builtUri.getUsername() + "]");
                this.uriCache.put(serviceId, builtUri);
                uri = builtUri;
            }
        }

        return uri;
    }

    /**
     * Returns the service id corresponding to a bot uri.
     * <p>
     * Returns an empty string, or null for group chat uris, if the serviceId cannot be returned.
     */
    @NonNull
    public String getServiceId(@NonNull URI uri) {
        String serviceId;
        // check if it is not a SIP uri and if it is a bot capable contact
        if (!TextUtils.equals(uri.getScheme(), URI.Schema.SCHEMA_SIP.asString())) {
            final Capabilities capabilities = CapabilitiesManager.getInstance().retrieveCapabilities
                    (uri.getUsername(), false, null);
            if (capabilities != null) {
                if (!capabilities.isBot()) {// we know it is not a bot
                    return "";
                } else {
                    // if we have the bot capabilities - we might also have the related sip URI
                    URI relatedSipUri = capabilities.getRelatedSipUri();
                    if (relatedSipUri != null) {
                        uri = relatedSipUri;
                    }
                }
            }
        }
        // ignore groupchats and non SIP URIs
        if (GroupChatUtils.isGroupChatURI(uri)) {
            Logger.warn("ChatbotCache", "getServiceId. Invalid URI; Reason: GroupChat URI");
            serviceId = null;
        } else if (!TextUtils.equals(uri.getScheme(), URI.Schema.SCHEMA_SIP.asString())) {
            Logger.warn("ChatbotCache", "getServiceId. Invalid uri. Reason: must have sip scheme to be a valid service id");
            serviceId = "";
        } else {
            // Storing the reverse mapping lets a later getURI(serviceId) hit without rebuilding
            // the URI.
            serviceId = ChatbotsUtils.convertUriToServiceId(uri);
            this.uriCache.put(serviceId, uri);
            Logger.warn("ChatbotCache", "getServiceId. Uri: " + uri.toString() + " Service ID: " + serviceId);
        }
        return serviceId;
    }

    @Override
    public void onConfigChangedEvent(Configuration configuration, boolean isLocal) {
        // Any configuration change, local or remote, empties the cache; entries come back on the
        // next lookup.
        this.uriCache.evictAll();
    }

    /**
     * Returns the live cache itself, not a copy.
     */
    public NullValueLruCache<String, URI> getServiceIdCache() {
        return this.uriCache;
    }
}

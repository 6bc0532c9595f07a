/*
 * Keeps the latest Configuration delivered by the library's config API and answers typed questions
 * about it, falling back to fixed defaults. startCache subscribes this singleton to config-changed
 * events. Each event replaces the stored configuration. A remote event also records, on the main
 * thread, whether a first remote configuration with a positive version has arrived, and it stores
 * push support in preferences at once; a local event records a first-opened timestamp instead. The
 * getters read the stored configuration when called and return a default when no event has arrived
 * yet or the key throws ConfigNotFound.
 */
package com.calmetra.wmc.config;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.api.ConfigAPI;
import com.calmetra.wmc.AppContextHolder;
import com.calmetra.wmc.tellafriend.TellAFriendConfig;
import com.calmetra.wmc.utils.PreferencesHelper;

import java.util.List;

/**
 * Implements the config-change callback so the library can call onConfigChangedEvent on this
 * instance once startCache has registered it.
 */
public class ConfigurationCache2 implements ConfigAPI.ConfigChangedEventCallback {
    /**
     * Created eagerly at class load, and the constructor is private, so getInstance always hands
     * out this same object and every caller sees the same stored configuration.
     */
    private static ConfigurationCache2 instance = new ConfigurationCache2();

    /**
     * Handle returned by the subscription call in startCache; a second startCache call overwrites
     * it with a new handle.
     */
    private EventSubscription configSubscription;
    /**
     * Most recent configuration from either a local or a remote event; it stays null until the
     * first event, which is why each reader below checks it before use and otherwise returns its
     * default.
     */
    private Configuration configuration;

    private ConfigurationCache2() { }

    /**
     * @return the singleton instance
     */
    public static ConfigurationCache2 getInstance() {
        return instance;
    }

    /**
     * Initialises the configuration cache system.
     */
    public void startCache() {
        Logger.debug("ConfigurationCache", "startCache");
        // Until this runs, no event can arrive and the getters only return defaults, so it has to
        // be called before anything depends on network-provided values.
        configSubscription = COMLibApp.comLibInstance().apis().config().subscribeConfigChangedEvent(this);
    }

    @Override
    public void onConfigChangedEvent(final Configuration configuration, boolean isLocal) {
        Logger.debug("ConfigurationCache", "onConfigChangedEvent - isLocal[" + isLocal + "]");
        // Stored before branching so local and remote events both update what the getters read.
        // The posted runnable below reads this field rather than the parameter, so if a newer
        // event arrives before the runnable runs, the runnable inspects the newer configuration.
        this.configuration = configuration;

        if (!isLocal) {
            // The first-remote-config check is posted to the main looper, so it runs after this
            // callback returns. The push-support write further down runs straight away on the
            // calling thread, so the two can complete in either order relative to callers.
            Handler configHandler = new Handler(Looper.getMainLooper());
            configHandler.post(new Runnable() {
                @Override
                public void run() {
                    // If there is no saved remote configuration is because is the first time the configuration is received
                    if (!PreferencesHelper.wasRemoteConfigurationReceived()) {
                        // Starts at 0 so a missing or unreadable version counts as not received.
                        // For example, a configuration with /vers/version = 0 leaves the flag
                        // unset and the check repeats on the next remote event, while a value of 3
                        // sets the flag, after which later events skip this block.
                        int version = 0;
                        try {
                            version = ConfigurationCache2.this.configuration.getInt("/vers/version");
                        } catch (Exception ex) {
                            Logger.info("ConfigurationCache", "/vers/version not found");
                        }

                        if (version > 0) {
                            // Set flag to identify that remote configuration was received
                            PreferencesHelper.setRemoteConfigurationReceived(true);
                        }
                    }

                    Logger.info("ConfigurationCache", "Do not call the Ad-X SDK");
                }
            });

            try {
                String pushNotificationUrl = configuration.getString(
                        "/application/serviceproviderext/realtimepushnotification/pushtokenreg/pushtokenregurl");
                // TextUtils.isEmpty treats both null and "" as empty, so push support is true only
                // for a present, non-empty token-registration URL.
                boolean supportsPush = !TextUtils.isEmpty(pushNotificationUrl);
                Logger.debug("ConfigurationCache", "Push Support = " + supportsPush);
                PreferencesHelper.setPushNotificationSupport(AppContextHolder.getContext(), supportsPush);
            } catch (Exception e) {
                // Any failure reading the key stores false, so a true saved from an earlier
                // configuration is overwritten when a newer remote configuration lacks the URL.
                Logger.debug("ConfigurationCache", "Push Support = false | "
                        + "/application/serviceproviderext/realtimepushnotification/pushtokenreg/pushtokenregurl not found");
                PreferencesHelper.setPushNotificationSupport(AppContextHolder.getContext(), false);
            }
        } else {
            // Each local event passes the current wall-clock time in milliseconds; remote events
            // never touch this value.
            PreferencesHelper.setFirstTimeAppOpened(System.currentTimeMillis());
        }
    }

    /**
     * Provides the sticker catalogue URL defined in the configuration.
     *
     * @return sticker catalogue URL
     */
    public String getStickerCatalogueUrl() {
        // URL getters return "" instead of null when there is no configuration or the key is
        // missing, so callers can test the result with isEmpty without a null check.
        if (configuration != null) {
            try {
                return configuration.getString("/application/serviceproviderext/stickercatalogueurl");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/serviceproviderext/stickercatalogueurl not found");
            }
        }
        return "";
    }

    /**
     * Provides the plugin catalogue URL defined in the configuration.
     *
     * @return plugin catalogue URL
     */
    public String getPluginCatalogueUrl() {
        if (configuration != null) {
            try {
                return configuration.getString("/application/serviceproviderext/appplugins/plugincatalogueurl");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache",
                        "/application/serviceproviderext/appplugins/plugincatalogueurl not found");
            }
        }
        return "";
    }

    /**
     * Provides the client settings URL defined in the configuration.
     *
     * @return client settings URL
     */
    public String getClientSettingsUrl() {
        if (configuration != null) {
            try {
                return configuration.getString("/application/serviceproviderext/clientsettingsurl");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/serviceproviderext/clientsettingsurl not found");
            }
        }
        return "";
    }

    /**
     * @return registration MSISDN
     */
    public String getMSISDN() {
        if (configuration != null) {
            try {
                return configuration.getString("/application/public_user_identity_list/public_user_identity");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache",
                        "/application/public_user_identity_list/public_user_identity not found");
            }

        }
        return "";
    }

    /**
     * Returns whether the service is accessible in the network or it should not be displayed.
     *
     * @return
     * - true if service is accessible
     * - false otherwise
     */
    public boolean isChatAvailable() {
        // Starts as true, so chat is reported available both before any configuration arrives and
        // when the chosen key is missing.
        boolean returnValue = true;

        if (configuration != null) {
            String configurationKey;
            try {
                // Primary devices read an authorisation flag directly. Secondary devices read a
                // flag under secondarydevicepar and invert it, so true there makes this method
                // return false, and false returns true.
                if (PreferencesHelper.isPrimaryDevice()) {
                    configurationKey = "/application/services/chatauth";
                    returnValue = configuration.getBoolean(configurationKey);
                } else {
                    configurationKey = "/application/ext/secondarydevicepar/chat";
                    returnValue = !configuration.getBoolean(configurationKey);
                }
            } catch (Configuration.ConfigNotFound cnf) {
                String logMsg = PreferencesHelper.isPrimaryDevice() ? "/application/services/chatauth"
                        : "/application/ext/secondarydevicepar/chat not found";
                Logger.info("ConfigurationCache", logMsg);
            }
        }

        // Only a key that is present and evaluates to unavailable turns the result false.
        return returnValue;
    }

    /**
     * Returns whether the "Always on" capability is enabled for the user and network or it should not
     * be used.
     *
     * @return
     * - true if "Always on" capability is enabled
     * - false otherwise
     */
    public boolean isChatToOfflineAvailable() {
        if (configuration != null) {
            try {
                // Defaults to false below, unlike the availability checks that start from true.
                return configuration.getBoolean("/application/im/imcapalwayson");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/im/imcapalwayson not found");
            }
        }
        return false;
    }

    /**
     * Returns whether the chat with offline contacts is available or not
     *
     * @return
     *       - true if allowed
     *       - false if disallowed
     */
    public boolean allowChatWhenOfflineEnabled() {
        if (configuration != null) {
            try {
                return configuration.getBoolean("/application/serviceproviderext/allowchatwhenoffline");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/serviceproviderext/allowchatwhenoffline not found");
            }
        }
        return false;
    }

    /**
     * Provides the max allowed chat message size.
     *
     * @return message size
     */
    public int getChatMessageMaxSize() {
        if (configuration != null) {
            try {
                // A missing key or absent configuration gives the fixed default of 200 below.
                return configuration.getInt("/application/im/maxsize1to1");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/im/maxsize1to1 not found");
            }
        }
        return 200;
    }

    /**
     * Returns whether the Group Chat is available or not
     *
     * @return
     * - true if available
     * - false if not
     */
    public boolean isGroupChatAvailable() {
        // Constant result; the stored configuration is not consulted.
        return true;
    }

    /**
     * Provides the max allowed participants in Group Chat.
     *
     * @return chat max participants
     */
    public int getMaxGroupChatSize() {
        if (configuration != null) {
            try {
                // Falls back to 10 participants when the key is missing or no configuration has
                // arrived.
                return configuration.getInt("/application/im/max_adhoc_group_size");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/im/max_adhoc_group_size"
                        + " not found");
            }
        }
        return 10;
    }

    /**
     * Provides the max allowed Group Chat message size.
     *
     * @return message size
     */
    public int getGroupChatMessageMaxSize() {
        if (configuration != null) {
            try {
                return configuration.getInt("/application/im/maxsize1tom");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/im/maxsize1tom not found");
            }
        }
        return 200;
    }

    /**
     * Returns whether the File Transfer is available or not
     *
     * @return
     * - true if allowed
     * - false if forbidden
     */
    public boolean isFileTransferAvailable() {
        // Same primary/secondary selection as isChatAvailable: the primary key is used as is, the
        // secondary key is inverted, and the default is true.
        boolean returnValue = true;

        if (configuration != null) {
            String configurationKey;
            try {
                if (PreferencesHelper.isPrimaryDevice()) {
                    configurationKey = "/application/services/ftauth";
                    returnValue = configuration.getBoolean(configurationKey);
                } else {
                    configurationKey = "/application/ext/secondarydevicepar/filetranfer";
                    returnValue = !configuration.getBoolean(configurationKey);
                }

            } catch (Configuration.ConfigNotFound cnf) {
                String logMsg = PreferencesHelper.isPrimaryDevice() ? "/application/services/ftauth"
                        : "/application/ext/secondarydevicepar/filetranfer";
                Logger.info("ConfigurationCache", logMsg + " not found");
            }
        }
        return returnValue;
    }

    /**
     * Returns whether the File Transfer over HTTP is available or not
     *
     * @return
     * - true if available
     * - false if not
     */
    public boolean isFileTransferOverHTTPAvailable() {
        if (configuration != null) {
            try {
                // All three values, URI, user and password, must be non-empty. The || chain stops
                // at the first empty value, so later keys may not be read. If any key that is read
                // is absent, getString throws and the catch leads to false.
                if (TextUtils.isEmpty(configuration.getString("/application/im/fthttpcsuri")) ||
                        TextUtils.isEmpty(configuration.getString("/application/im/fthttpcsuser")) ||
                        TextUtils.isEmpty(configuration.getString("/application/im/fthttpcspwd"))) {
                    return false;
                }
                return true;
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache",
                        "/application/im/fthttpcsurinot found or /application/im/fthttpcsusernot found or /application/im/fthttpcspwd not found");
            }
        }
        return false;
    }

    /**
     * Returns whether the File Transfer to Offlines is available or not
     *
     * @return
     * - true if allowed
     * - false if forbidden
     */
    public boolean isFileTransferToOfflineAvailable() {
        if (configuration != null) {
            try {
                // Defaults to false when the key is missing or no configuration has arrived.
                return configuration.getBoolean("/application/im/ftcapalwayson");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/im/ftcapalwayson not found");
            }
        }
        return false;
    }

    /**
     * Returns whether the GeoLoc Push is available or not
     *
     * @return
     * - true if available
     * - false if not
     */
    public boolean isLocationPushAvailable() {
        // Same primary/secondary selection and true default as isChatAvailable, applied to
        // location push.
        boolean returnValue = true;

        if (configuration != null) {
            String configurationKey;
            try {
                if (PreferencesHelper.isPrimaryDevice()) {
                    configurationKey = "/application/services/geolocpushauth";
                    returnValue = configuration.getBoolean(configurationKey);
                } else {
                    configurationKey = "/application/ext/secondarydevicepar/geolocpush";
                    returnValue = !configuration.getBoolean(configurationKey);
                }
            } catch (Configuration.ConfigNotFound cnf) {
                String logMsg = PreferencesHelper.isPrimaryDevice() ? "/application/services/geolocpushauth"
                        : "/application/ext/secondarydevicepar/geolocpush not found";
                Logger.info("ConfigurationCache", logMsg);
            }
        }
        return returnValue;
    }

    /**
     * Returns if VoIP service is enabled.
     *
     * @return
     * - true if VoIP is enabled
     * - false otherwise
     */
    public boolean isVOIPAvailable() {
        // Unlike the boolean checks, VoIP reads integer values. On a primary device any value
        // above 0 enables it, for example 1 gives true and 0 gives false. On a secondary device
        // only exactly 0 enables it, for example 1 gives false. A missing key keeps the true
        // default.
        boolean returnValue = true;

        if (configuration != null) {
            String configurationKey;
            try {
                if (PreferencesHelper.isPrimaryDevice()) {
                    configurationKey = "/application/services/rcsipvoicecallauth";
                    returnValue = configuration.getInt(configurationKey) > 0;
                } else {
                    configurationKey = "/application/ext/secondarydevicepar/voicecall";
                    returnValue = configuration.getInt(configurationKey) == 0;
                }

            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/services/rcsipvoicecallauth not found");
            }
        }

        return returnValue;
    }

    /**
     * Returns if VideoOIP service is enabled.
     *
     * @return
     * - true if VideoOIP is enabled
     * - false otherwise
     */
    public boolean isVideoOIPAvailable() {
        // Same integer rules as isVOIPAvailable: above 0 enables on a primary device, exactly 0
        // enables on a secondary one, and a missing key keeps true.
        boolean returnValue = true;

        if (configuration != null) {
            String configurationKey;
            try {
                if (PreferencesHelper.isPrimaryDevice()) {
                    configurationKey = "/application/services/rcsipvideocallauth";
                    returnValue = configuration.getInt(configurationKey) > 0;
                } else {
                    configurationKey = "/application/ext/secondarydevicepar/videocall";
                    returnValue = configuration.getInt(configurationKey) == 0;
                }
            } catch (Configuration.ConfigNotFound cnf) {
                String logMsg = PreferencesHelper.isPrimaryDevice() ? "/application/services/rcsipvideocallauth"
                        : "/application/ext/secondarydevicepar/videocall not found";
                Logger.info("ConfigurationCache", logMsg);
            }
        }
        return returnValue;
    }

    /**
     * Returns if SMS with download link over HTTP is allowed
     *
     * @return
     * - true if SMS is allowed
     * - false otherwise
     */
    public boolean isSmsWithDownloadLinkAllowed() {
        if (configuration != null) {
            try {
                String fallbackNotification = configuration.getString("/application/serviceproviderext/mplusftfallbackmethod");
                // The comparison ignores case, so "sms" or "SMS" gives true and any other fallback
                // method gives false.
                return fallbackNotification.equalsIgnoreCase("sms");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/serviceproviderext/mplusftfallbackmethod not found");
            }
        }
        return false;
    }

    /**
     * TellAFriend Configuration
     *
     * @return
     * - TellAFriendConfig object with the data, when its possible
     * - empty config is object when not possible get the configurations.
     */
    public TellAFriendConfig getTellAFriendConfig() {
        // Always returns a non-null object. Each field is read in its own try block, so a missing
        // key only leaves that one field unset while the others are still filled. With no
        // configuration the object comes back with none of the setters called.
        TellAFriendConfig config = new TellAFriendConfig();
        if (configuration != null) {

            try {
                String apiAuthEndpoint = configuration.getString("/application/serviceproviderext/tellfriend/apiauthendpoint");
                config.setApiAuthEndpoint(apiAuthEndpoint);
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/serviceproviderext/tellfriend/apiauthendpoint"
                        + " not found");
            }

            try {
                String apiEndpoint = configuration.getString("/application/serviceproviderext/tellfriend/apiendpoint");
                config.setApiEndpoint(apiEndpoint);
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/serviceproviderext/tellfriend/apiendpoint"
                        + " not found");
            }

            try {
                String inviteLink = configuration.getString("/application/serviceproviderext/tellfriend/invitelink");
                config.setInviteLink(inviteLink);
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/serviceproviderext/tellfriend/invitelink"
                        + " not found");
            }

            try {
                // Read as an integer and passed unchanged to setQueryExpiry.
                int expireHours = configuration.getInt("/application/serviceproviderext/tellfriend/queryexpiration");
                config.setQueryExpiry(expireHours);
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/serviceproviderext/tellfriend/queryexpiration"
                        + " not found");
            }

            try {
                List<String> prefixes = configuration.getStringList("/application/serviceproviderext/tellfriend/prefixes/allowedprefix");
                config.setAllowedPrefixes(prefixes);
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/serviceproviderext/tellfriend/prefixes/allowedprefix"
                        + " not found");
            }
        }
        return config;
    }

    /**
     * Get allowed OTT Market prefixes
     *
     * @return
     * - List with allowed Prefixes
     * - If the Network doesn't return any prefix the lists will be null
     */
    public List<String> getOttMarketPrefixes() {
        // Returns null, not an empty list, when there is no configuration or the key is missing,
        // so callers must check for null. The loop only logs each entry; the list returned is the
        // one getStringList produced.
        if (configuration != null) {
            try {
                List<String> prefixes = configuration.getStringList(
                        "/application/serviceproviderext/ottmarket/prefixes/ottmarketprefix");
                for (String prefix : prefixes) {
                    Logger.debug("ConfigurationCache", "allowed ott market prefix: " + prefix);
                }

                return prefixes;
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/serviceproviderext/ottmarket/prefixes/ottmarketprefix"
                        + " not found");
            }
        }
        return null;
    }

    /**
     * Get allowed Send Sms prefixes
     *
     * @return
     * - List with allowed Prefixes
     * - If the Network doesn't return any prefix the lists will be null
     */
    public List<String> getSendSmsAllowedPrefixes() {
        if (configuration != null) {
            try {
                // Same null-on-missing contract as getOttMarketPrefixes, so callers must check for
                // null.
                List<String> prefixes = configuration.getStringList("/application/serviceproviderext/sendsms/prefixes/allowedprefix");

                for (String prefix : prefixes) {
                    Logger.debug("ConfigurationCache", "allowed send SMS prefix: " + prefix);
                }
                return prefixes;
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/serviceproviderext/sendsms/prefixes/allowedprefix"
                        + " not found");
            }
        }
        return null;
    }

    /**
     * Provides the list of country prefixes supported for call plus offer (legacy offer).
     *
     * @return List with allowed prefixes
     */
    public List<String> getCallPlusLegacyPrefix() {
        if (configuration != null) {
            try {
                // Returns null when the key is missing or no configuration has arrived, even
                // though the doc comment describes only a list.
                List<String> prefixes = configuration.getStringList("/application/other/callpluslegacy/prefixes/allowedprefix");
                for (String prefix : prefixes) {
                    Logger.debug("ConfigurationCache", "call plus legacy prefix: " + prefix);
                }
                return prefixes;
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/other/callpluslegacy/prefixes/allowedprefix not found");
            }
        }
        return null;
    }

    /**
     * Provides the validity of the messaging capabilities.
     *
     * @return msg cap validity
     */
    public int getMsgCapValidity() {
        if (configuration != null) {
            try {
                // Returns 0 when the value is unavailable.
                return configuration.getInt("/application/capdiscovery/ext/joyn/msgcapvalidity");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/capdiscovery/ext/joyn/msgcapvalidity not found");
            }
        }
        return 0;
    }

    /**
     * Provides the File Transfer HTTP username.
     *
     * @return HTTP username
     */
    public String getFTHTTTPUsername() {
        if (configuration != null) {
            try {
                // The three FT HTTP getters read the same keys that
                // isFileTransferOverHTTPAvailable checks. Each returns "" when its key is missing.
                return configuration.getString("/application/im/fthttpcsuser");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/im/fthttpcsuser not found");
            }
        }
        return "";
    }

    /**
     * Provides the File Transfer HTTP password.
     *
     * @return HTTP password
     */
    public String getFTHTTTPPassword() {
        if (configuration != null) {
            try {
                return configuration.getString("/application/im/fthttpcspwd");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/im/fthttpcspwd not found");
            }
        }
        return "";
    }

    /**
     * Provides the File Transfer HTTP server URI.
     *
     * @return HTTP URI
     */
    public String getFTHTTTPUri() {
        if (configuration != null) {
            try {
                return configuration.getString("/application/im/fthttpcsuri");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/im/fthttpcsuri not found");
            }
        }
        return "";
    }

    @SuppressWarnings("unused")
    public boolean isWebAccessEnabled() {
        if (configuration != null) {
            try {
                int webAccessEnabled = configuration.getInt("/application/serviceproviderext/webextension/enablewebextension");
                // Only a positive integer enables web access; 0, a negative value, a missing key
                // or no configuration all give false.
                if (webAccessEnabled > 0) {
                    return true;
                }
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache",
                        "/application/serviceproviderext/webextension/enablewebextension not found");
            }
        }
        return false;
    }

    @SuppressWarnings("unused")
    public String getWebAccessServerUrl() {
        if (configuration != null) {
            try {
                // Returns "" when the key is missing, like the other URL getters.
                return configuration.getString("/application/serviceproviderext/webextension/webextensionserverurl");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache",
                        "/application/serviceproviderext/webextension/webextensionserverurl not found");
            }
        }
        return "";
    }

    @SuppressWarnings("unused")
    public String getWebAccessUrl() {
        if (configuration != null) {
            try {
                return configuration.getString("/application/serviceproviderext/webextension/webextensionbrowserrooturl");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache",
                        "/application/serviceproviderext/webextension/webextensionbrowserrooturl not found");
            }
        }
        return "";
    }

    /**
     * Provides the chatbot directory username.
     *
     * @return chatbot directory username
     */
    public String getChatbotDirectoryUsername() {
        if (configuration != null) {
            try {
                // Both chatbot directory credentials are read from keys under callbot and return
                // "" when the key is missing or no configuration has arrived.
                return configuration.getString("/application/serviceproviderext/callbot/username");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/serviceproviderext/callbot/username not found");
            }
        }
        return "";
    }

    /**
     * Provides the chatbot directory password.
     *
     * @return chatbot directory password
     */
    public String getChatbotDirectoryPassword() {
        if (configuration != null) {
            try {
                return configuration.getString("/application/serviceproviderext/callbot/password");
            } catch (Configuration.ConfigNotFound cnf) {
                Logger.info("ConfigurationCache", "/application/serviceproviderext/callbot/password not found");
            }
        }
        return "";
    }
}

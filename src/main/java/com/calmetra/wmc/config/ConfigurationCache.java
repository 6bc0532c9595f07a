package com.calmetra.wmc.config;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.AdX.tag.AdXConnect;
import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ConfigAPI;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.Configuration.ConfigNotFound;
import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.tellafriend.BatchInvitesConfig;
import com.calmetra.wmc.tellafriend.TellAFriendConfig;
import com.calmetra.wmc.utils.Preferences;

import java.util.List;

/**
 * Cache the current rcs configuration
 * 
 */
public enum ConfigurationCache implements ConfigAPI.ConfigChangedEventCallback {

    /**
     * Instance
     */
    INSTANCE;

    /**
     * TAG for log messages
     */
    private static final String TAG = "ConfigurationCache";

    /**
     * Internal rcs configuration mirror
     */
    private Configuration mConfig;

    /**
     * Start cache
     */
    public void startCache() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "startCache");
        // No configuration is held until the first change event arrives. Until then every getter
        // returns its fallback value.
        ConfigAPI.subscribeConfigChangedEvent(this);
    }

    /**
     * Stop and clear cache
     */
    public void stopCache() {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "stopCache");
        ConfigAPI.unsubscribeConfigChangedEvent(this);
        // After this, every getter returns its fallback value until the cache is started again and
        // a new event arrives.
        mConfig = null;
    }

    /**
     * Called for each configuration change while this cache is subscribed. The new config is
     * stored first, so every getter sees it at once. A remote change schedules the AdX work on the
     * main thread. A local change records the current time as the first-open time, and does so on
     * every local event, not only the first.
     */
    @Override
    public void onConfigChangedEvent(Configuration config, boolean isLocal) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "onConfigChangedEvent - isLocal[" + isLocal + "]");
        // Store the new values
        mConfig = config;

        // Check if it is local or remote
        if (!isLocal) {
            // The runnable reads mConfig when it runs on the main thread, not the config passed to
            // this call. If a newer event or stopCache changes the field in between, the runnable
            // works on that newer value.
            Handler updateAdxHandler = new Handler(Looper.getMainLooper());
            updateAdxHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Check if it's the first time we receive the config
                    if (!Preferences.wasRemoteConfigurationReceived()) {
                        // Check if this is a valid configuration or an empty one
                        int versionXML = 0;
                        // Catches Exception rather than only ConfigNotFound. Any failure of this
                        // lookup leaves versionXML at 0, and then the received flag stays unset.
                        try {
                            versionXML = mConfig.getInt("/vers/version");
                        } catch (Exception e) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/vers/version not found");
                        }
                        // Only a version above zero marks the remote configuration as received. A
                        // missing, zero or negative version leaves the flag false, so this check
                        // runs again on the next remote event.
                        if (versionXML > 0) {
                            // Set first time received to true
                            Preferences.setRemoteConfigurationReceived(true);
                        }
                    }

                    // Check if AdX is enabled
                    boolean isAdXEnabled = true;
                    // AdX tracking defaults to enabled. A missing key, or any failure of the
                    // lookup, keeps it on.
                    try {
                        // Only the exact value 1 enables tracking. 0, 2 or any other number
                        // disables it.
                        isAdXEnabled = mConfig.getInt("/application/serviceproviderext/enableadxtracking") == 1;
                    } catch (Exception e) {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/serviceproviderext/enableadxtracking not found");
                    }

                    if (isAdXEnabled) {
                        // Check if it is first run for AdX
                        boolean isUpdate = !Preferences.isAdXFirstRun();

                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Calling the Ad-X SDK - isUpdate[" + isUpdate + "]");
                        // isUpdate is false only while the AdX first-run preference is still set.
                        // An exception from the SDK is only logged. The first-run flag below is
                        // cleared either way, so later remote events call the SDK with isUpdate
                        // true.
                        try {
                            AdXConnect.getAdXConnectInstance(COMLib.getContext(), isUpdate, 0);
                        } catch (Exception e) {
                            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "AdX exception caught: " + e.getMessage());
                        }

                        // Set first run false
                        Preferences.setAdXIsFirstRun(COMLib.getContext(), false);

                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Ad-X SDK initiated successfully");
                    } else {
                        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "Do not call the Ad-X SDK");
                    }
                }
            });
        } else {
            // Save first time open values
            Preferences.setFirstTimeAppOpened(System.currentTimeMillis());
        }
    }

    /**
     * Get sticker catalogue url
     *
     * @return sticker catalogue url
     */
    public String getStickerCatalogueUrl() {
        // An empty string is returned when no configuration is held or the key is missing.
        String stickerCatalogueUrl = "";
        if (mConfig != null) {
            try {
                stickerCatalogueUrl = mConfig.getString("/application/serviceproviderext/stickercatalogueurl");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/serviceproviderext/stickercatalogueurl not found");
            }
        }

        return stickerCatalogueUrl;
    }

    /**
     * Get video lib remote white list url
     *
     * @return video lib remote white list url
     */
    public String getVideoLibRemoteWhiteListUrl() {
        // An empty string is returned when no configuration is held or the key is missing.
        String videoLibUrl = "";
        if (mConfig != null) {
            try {
                videoLibUrl = mConfig.getString("/application/serviceproviderext/videorecwhitelisturl");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/serviceproviderext/videorecwhitelisturl not found");
            }
        }

        return videoLibUrl;
    }

    /**
     * Get plugin catalogue url
     *
     * @return plugin catalogue url
     */
    public String getPluginCatalogueUrl() {
        // An empty string is returned when no configuration is held or the key is missing.
        String pluginCatalogueUrl = "";
        if (mConfig != null) {
            try {
                pluginCatalogueUrl = mConfig.getString("/application/serviceproviderext/appplugins/plugincatalogueurl");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                        "/application/serviceproviderext/appplugins/plugincatalogueurl not found");
            }
        }
        return pluginCatalogueUrl;
    }

    /**
     * Get client Settings url
     *
     * @return client Settings url
     */
    public String getClientSettingsUrl() {
        // An empty string is returned when no configuration is held or the key is missing.
        String clientSettingsUrl = "";
        if (mConfig != null) {
            try {
                clientSettingsUrl = mConfig.getString("/application/serviceproviderext/clientsettingsurl");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/serviceproviderext/clientsettingsurl not found");
            }
        }

        return clientSettingsUrl;
    }

    /**
     * Get user msisdn
     *
     * @return user msisdn
     */
    public String getMSISDN() {
        // An empty string is returned when no configuration is held or the key is missing.
        String msisdn = "";
        if (mConfig != null) {
            try {
                msisdn = mConfig.getString("/application/public_user_identity_list/public_user_identity");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/public_user_identity_list/public_user_identity not found");
            }
        }

        return msisdn;
    }

    /**
     * Flag to know if integrated messaging is active
     *
     * @return always false
     */
    public boolean isIntegratedMessagingActive() {
        return false;
    }

    /**
     * Flag to know if chat service can be used It is based on whether the primary device is available or not.
     *
     * @return true if chat activated, false otherwise
     */
    public boolean isChatAvailable() {
        if (mConfig != null) {
            try {
                // The device role picks the key. A primary device reads the service authorisation.
                // A secondary device reads the secondary-device parameter, whose meaning is
                // inverted below.
                if (Preferences.isPrimaryDevice()) {
                    return mConfig.getBoolean("/application/services/chatauth");
                } else {
                    // Negated: a true secondary-device value turns the service off on this device.
                    // For example, chat = true makes this return false.
                    return !mConfig.getBoolean("/application/ext/secondarydevicepar/chat");
                }
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, Preferences.isPrimaryDevice() ? "/application/services/chatauth"
                        : "/application/ext/secondarydevicepar/chat" + " not found");
                // A missing key counts as available, the same as having no configuration at all.
                return true;
            }
        }
        return true;
    }

    /**
     * Flag to know if chat to an offline user can be sent
     *
     * @return true if chat to offline user is possible, false otherwise
     */
    public boolean isChatToOfflineAvailable() {
        if (mConfig != null) {
            try {
                // A missing key gives false, the same as having no configuration.
                return mConfig.getBoolean("/application/im/imcapalwayson");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/imcapalwayson not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Flag to know if chat to an offline user can be sent
     *
     * @return true if chat to offline user is possible, false otherwise
     */
    public boolean allowChatWhenOfflineEnabled() {
        if (mConfig != null) {
            try {
                // A missing key gives false, the same as having no configuration.
                return mConfig.getBoolean("/application/serviceproviderext/allowchatwhenoffline");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/serviceproviderext/allowchatwhenoffline not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Flag to know if chat to a not RCS user can be sent
     *
     * @return true if chat to a not RCS user is possible, false otherwise
     */
    public boolean isChatToNonRCSAvailable() {
        if (mConfig != null) {
            try {
                // A missing key gives false, the same as having no configuration.
                return mConfig.getBoolean("/application/im/imcapnonrcs");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/imcapnonrcs not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Flag to know if the user should be warned when chatting to an offline contact
     *
     * @return true if user should be warned that the destination is offline
     */
    public boolean shouldWarnIfChatToOffline() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/im/imwarnsf");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/imwarnsf not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Flag to know if the user should be warned when chatting to a non-rcs contact
     *
     * @return true if the user should be warned that the destination is not registered
     */
    public boolean shouldWarnIfChatToNotRegistered() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/im/imwarniw");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/imwarniw not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Flag to know if sms fallback service can be used
     *
     * @return true if the IM fallback service activated, false otherwise
     */
    public boolean isChatFallbackToSMSAvailable() {
        if (mConfig != null) {
            try {
                // A missing key gives false, so SMS fallback is off by default.
                return mConfig.getBoolean("/application/im/smsfallbackauth");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/smsfallbackauth not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Get max size (in characters) of a chat message
     *
     * @return max message size
     */
    public int getChatMessageMaxSize() {
        if (mConfig != null) {
            try {
                // Falls back to 200 when the key is missing or no configuration is held.
                return mConfig.getInt("/application/im/maxsize1to1");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/maxsize1to1 not found");
                return 200;
            }
        }

        return 200;
    }

    /**
     * Flag to know if the group chat service can be used
     *
     * @return always true
     */
    public boolean isGroupChatAvailable() {
        if (mConfig != null) {
        }

        return true;
    }

    /**
     * Max number of participants in a group chat
     *
     * @return max group chat size
     */
    public int getMaxGroupChatSize() {
        if (mConfig != null) {
            try {
                // Falls back to 10 participants when the key is missing or no configuration is
                // held.
                return mConfig.getInt("/application/im/max_adhoc_group_size");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/max_adhoc_group_size not found");
                return 10;
            }
        }

        return 10;
    }

    /**
     * Flag to know if group chat to offline is enabled
     *
     * @return true is group chat to offline is enabled
     */
    public boolean isGroupChatToOfflineAvailable() {
        if (mConfig != null) {
            try {
                // Negated: groupchatonlyfstandfwd = true makes group chat to offline users
                // unavailable.
                return !mConfig.getBoolean("/application/im/groupchatonlyfstandfwd");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/groupchatonlyfstandfwd not found");
                // A missing key counts as available, matching the result with no configuration.
                return true;
            }
        }

        return true;
    }

    /**
     * Get max size (in characters) of a group chat message
     *
     * @return max message size
     */
    public int getGroupChatMessageMaxSize() {
        if (mConfig != null) {
            try {
                // Falls back to 200, the same as the one-to-one limit.
                return mConfig.getInt("/application/im/maxsize1tom");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/maxsize1to1 not found");
                return 200;
            }
        }

        return 200;
    }

    /**
     * Get network description based on the feature provided as parameter
     *
     * @return always null
     */
    public String getNetworkDescription(String feature) {
        return null;
    }

    /**
     * Flag to know if file transfer service can be used. It is based on whether the primary device is available or not.
     *
     * @return true if file transfer activated, false otherwise
     */
    public boolean isFileTransferAvailable() {
        if (mConfig != null) {
            try {
                // Same role split as chat. The primary device uses ftauth, and the secondary
                // device uses the inverted filetranfer value.
                if (Preferences.isPrimaryDevice()) {
                    return mConfig.getBoolean("/application/services/ftauth");
                } else {
                    // Negated: filetranfer = true means file transfer is off on the secondary
                    // device.
                    return !mConfig.getBoolean("/application/ext/secondarydevicepar/filetranfer");
                }
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, (Preferences.isPrimaryDevice() ? "/application/services/ftauth" : "/application/ext/secondarydevicepar/filetranfer")
                        + " not found");
                // A missing key counts as available.
                return true;
            }

        }

        return true;
    }

    /**
     * Flag to know if file transfer over HTTP can be used
     *
     * @return true if file transfer over HTTP can be used, false otherwise
     */
    public boolean isFileTransferOverHTTPAvailable() {
        if (mConfig != null) {
            try {
                // All three values must be non-empty. TextUtils.isEmpty is true for null or "". If
                // any key is missing, ConfigNotFound is thrown and the result is false.
                return !(TextUtils.isEmpty(mConfig.getString("/application/im/fthttpcsuri")) || TextUtils
                        .isEmpty(mConfig.getString("/application/im/fthttpcsuser")) || TextUtils.isEmpty(mConfig.getString("/application/im/fthttpcspwd")));
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/fthttpcsurinot found or /application/im/fthttpcsusernot found or " +
                        "/application/im/fthttpcspwd not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Flag to know if thumbnails can be sent when doing file transfer
     *
     * @return true if thumbnails can be sent
     */
    public boolean isFileTransferThumbnailAvailable() {
        if (mConfig != null) {
            try {
                return mConfig.getBoolean("/application/im/ftthumb");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/ftthumb not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Flag to know if file transfer store and forward service enabled
     *
     * @return is file transfer store and forward service enabled
     */
    public boolean isFileTransferStoreAndForwardAvailable() {
        if (mConfig != null) {
            try {
                // A missing key gives false, so store and forward is off by default.
                return mConfig.getBoolean("/application/im/ftstandfwenabled");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/ftstandfwenabled not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Flag to know if file transfer to offline users is available
     *
     * @return true if file transfer to offline user is available, false otherwise
     */
    public boolean isFileTransferToOfflineAvailable() {
        if (mConfig != null) {
            try {
                // A missing key gives false, the same as having no configuration.
                return mConfig.getBoolean("/application/im/ftcapalwayson");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/ftcapalwayson not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Flag to know if file transfer over HTTP to offline users is available
     *
     * @return always false
     */
    public boolean isFileTransferOverHTTPToOfflineAvailable() {
        return false;
    }

    /**
     * Get file transfer warn size (in bytes)
     *
     * @return file transfer warn size
     */
    public int getFileTransferWarnSize() {
        if (mConfig != null) {
            try {
                // The configured value is multiplied by 1024. For example, 2560 gives 2621440. The
                // int product overflows for configured values of 2097152 or more.
                return mConfig.getInt("/application/im/ftwarnsize") * 1024;
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/ftwarnsizenot found ");
                // 2621440 is 2560 * 1024. It is used both when the key is missing and when no
                // configuration is held.
                return 2621440;
            }
        }

        return 2621440;
    }

    /**
     * Get file transfer max size (in bytes)
     *
     * @return file transfer max size
     */
    public int getFileTransferMaxSize() {
        if (mConfig != null) {
            try {
                // Multiplied by 1024 like the warn size. For example, 5120 gives 5242880.
                // Configured values of 2097152 or more overflow int.
                return mConfig.getInt("/application/im/maxsizefiletr") * 1024;
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/im/maxsizefiletrnot found ");
                // 5242880 is 5120 * 1024. It is the same fallback used when no configuration is
                // held.
                return 5242880;
            }
        }

        return 5242880;
    }

    /**
     * Flag to know if image share service can be used
     *
     * @return true if image share activated, false otherwise
     */
    public boolean isImageShareAvailable() {
        if (mConfig != null) {
            try {
                if (Preferences.isPrimaryDevice()) {
                    return mConfig.getBoolean("/application/services/isauth");
                } else {
                    // Negated: imageshare = true turns image share off on the secondary device.
                    return !mConfig.getBoolean("/application/ext/secondarydevicepar/imageshare");
                }
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, Preferences.isPrimaryDevice() ? "/application/services/isauth" : "/application/ext/secondarydevicepar/imageshare"
                        + " not found");
                return true;
            }
        }

        return true;
    }

    /**
     * Get the image share max size available
     *
     * @return image share max size
     */
    public int getImageShareMaxSize() {
        if (mConfig != null) {
            try {
                // Returned as configured, without the * 1024 scaling applied to the file transfer
                // sizes.
                return mConfig.getInt("/application/ext/maxsizeimageshare");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/ext/maxsizeimagesharenot found ");
                return 5242880;
            }
        }

        return 5242880;
    }

    /**
     * Flag to know if location push service can be used
     *
     * @return true if location push activated, false otherwise
     */
    public boolean isLocationPushAvailable() {
        if (mConfig != null) {
            try {
                if (Preferences.isPrimaryDevice()) {
                    return mConfig.getBoolean("/application/services/geolocpushauth");
                } else {
                    // Negated: geolocpush = true turns location push off on the secondary device.
                    return !mConfig.getBoolean("/application/ext/secondarydevicepar/geolocpush");
                }
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, Preferences.isPrimaryDevice() ? "/application/services/geolocpushauth"
                        : "/application/ext/secondarydevicepar/geolocpush" + " not found");
                return true;
            }
        }

        return true;
    }

    /**
     * Flag to know if video share service can be used
     *
     * @return true if video share activated, false otherwise
     */
    public boolean isVideoShareAvailable() {
        if (mConfig != null) {

            try {
                if (Preferences.isPrimaryDevice()) {
                    return mConfig.getBoolean("/application/services/vsauth");
                } else {
                    // Negated: videoshare = true turns video share off on the secondary device.
                    return !mConfig.getBoolean("/application/ext/secondarydevicepar/videoshare");
                }
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, Preferences.isPrimaryDevice() ? "/application/services/vsauth"
                        : "/application/ext/secondarydevicepar/videoshare" + " not found");
                return true;
            }
        }

        return true;
    }

    /**
     * Get the video share max duration
     *
     * @return video share max duration
     */
    public int getVideoShareMaxDuration() {
        if (mConfig != null) {
            try {
                return mConfig.getInt("/application/ext/maxtimevideoshare");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/ext/maxtimevideosharenot found ");
                // A missing key gives 0, the same as having no configuration.
                return 0;
            }
        }

        return 0;
    }

    /**
     * Flag to know if VoIP service can be used
     *
     * @return true if VoIP activated, false otherwise
     */
    public boolean isVOIPAvailable() {
        if (mConfig != null) {
            // Reads an int rather than a boolean. The two device roles compare it differently
            // below.
            int voipValue = 1;
            try {
                voipValue = mConfig.getInt(Preferences.isPrimaryDevice() ? "/application/services/rcsipvoicecallauth" : "/application/ext/secondarydevicepar/voicecall");
                if (Preferences.isPrimaryDevice()) {
                    // On the primary device, any positive value enables VoIP. 0 or a negative
                    // value disables it.
                    return voipValue > 0;
                } else {
                    // On the secondary device the value is inverted, and only exactly 0 enables
                    // VoIP. For example, 1 disables it.
                    return voipValue == 0;
                }
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/services/rcsipvoicecallauth not found");
                // A missing key counts as available on either role.
                return true;
            }
        }

        return true;
    }

    /**
     * Flag to know if VoIP breakout service can be used
     *
     * @return flag to select breakout behavior
     */
    public boolean isBreakoutToOffline() {
        if (mConfig != null) {
            try {
                // A missing key gives false, so the breakout behavior is off by default.
                return mConfig.getBoolean("/application/other/ipcallbreakout");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/other/ipcallbreakout not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Flag to know if VoIP conversational breakout service can be used
     *
     * @return flag to select breakout behavior
     */
    public boolean isBreakoutToNonRCS() {
        if (mConfig != null) {

            try {
                // A missing key gives false, so the breakout behavior is off by default.
                return mConfig.getBoolean("/application/other/ipcallbreakoutcs");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/other/ipcallbreakoutcs not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Flag to know if VoI service can be used
     *
     * @return true if VoI activated, false otherwise
     */
    public boolean isVideoOIPAvailable() {
        if (mConfig != null) {
            int videoCallValue = 1;
            try {
                // Same int rule as VoIP. Primary needs a value above 0, and secondary needs
                // exactly 0.
                videoCallValue = mConfig.getInt(Preferences.isPrimaryDevice() ? "/application/services/rcsipvideocallauth" : "/application/ext/secondarydevicepar/videocall");
                if (Preferences.isPrimaryDevice()) {
                    return videoCallValue > 0;
                } else {
                    return videoCallValue == 0;
                }
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, Preferences.isPrimaryDevice() ? "/application/services/rcsipvideocallauth" : "/application/ext/secondarydevicepar/videocall"
                        + " not found");
                // A missing key counts as available.
                return true;
            }
        }

        return true;
    }

    /**
     * Flag to know if upgrade from video share to VoI service can be used
     *
     * @return true if upgrade activated, false otherwise
     */
    public boolean isVideoOIPUpgradeToCallAvailable() {
        if (mConfig != null) {
            try {
                // A missing key gives false, so the upgrade is off by default.
                return mConfig.getBoolean("/application/other/rcsipvideocallupgradefromcs");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/other/rcsipvideocallupgradefromcs not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Flag to know if upgrade from video share to VoI service can be used to offline users
     *
     * @return true if upgrade allowed, false otherwise
     */
    public boolean isVideoOIPUpgradeToCallToOfflineAvailable() {
        if (mConfig != null) {

            try {
                // A missing key gives false, so the upgrade is off by default.
                return mConfig.getBoolean("/application/other/rcsipvideocallupgradeoncaperror");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/other/rcsipvideocallupgradeoncaperror not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Flag to know if attempt should be done to upgrade to a VoI call early, before media share actually starts
     *
     * @return true if "early" upgrade to VoI call can be achieved before media share actually starts, false otherwise
     */
    public boolean attemptVideoOIPUpgradeToCallEarly() {
        if (mConfig != null) {

            try {
                // A missing key gives false, so early upgrade attempts are off by default.
                return mConfig.getBoolean("/application/other/rcsipvideocallupgradeattemptearly");
            } catch (ConfigNotFound e) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG, "/application/other/rcsipvideocallupgradeattemptearly not found");
                return false;
            }
        }

        return false;
    }

    /**
     * Get MCS Tell-a-friend configuration
     */
    public TellAFriendConfig getTellAFriendConfig() {
        // Always returns a new object. Each key is read on its own, so a missing key leaves only
        // that field at the object's own default while the others are still set.
        TellAFriendConfig config = new TellAFriendConfig();

        if (mConfig != null) {
            try {
                config.setApiAuthEndpoint(mConfig.getString("/application/serviceproviderext/tellfriend/apiauthendpoint"));
            } catch (ConfigNotFound ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                        "/application/serviceproviderext/tellfriend/apiauthendpoint not found");
            }
            try {
                config.setApiEndpoint(mConfig.getString("/application/serviceproviderext/tellfriend/apiendpoint"));
            } catch (ConfigNotFound ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                        "/application/serviceproviderext/tellfriend/apiendpoint not found");
            }
            try {
                config.setInviteLink(mConfig.getString("/application/serviceproviderext/tellfriend/invitelink"));
            } catch (ConfigNotFound ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                        "/application/serviceproviderext/tellfriend/invitelink not found");
            }
            // Read as an int, unlike the string fields around it.
            try {
                config.setQueryExpiry(mConfig.getInt("/application/serviceproviderext/tellfriend/queryexpiration"));
            } catch (ConfigNotFound ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                        "/application/serviceproviderext/tellfriend/queryexpiration not found");
            }
            try {
                // The allowed prefixes come from a list key, not a single string.
                config.setAllowedPrefixes(mConfig.getStringList("/application/serviceproviderext/tellfriend/prefixes/allowedprefix"));
            } catch (ConfigNotFound ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                        "/application/serviceproviderext/tellfriend/prefixes/allowedprefix not found");
            }
        }

        return config;
    }

    /**
     * Get batch invites config
     */
    public BatchInvitesConfig getBatchInvitesConfig() {
        // Always returns a new object. Each endpoint is read independently, so one may be set
        // without the other.
        BatchInvitesConfig config = new BatchInvitesConfig();

        if (mConfig != null) {
            try {
                config.setApiAuthEndpoint(mConfig.getString("/application/serviceproviderext/smsapi/apiauthendpoint"));
            } catch (ConfigNotFound ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                        "/application/serviceproviderext/smsapi/apiauthendpoint not found");
            }
            try {
                config.setApiEndpoint(mConfig.getString("/application/serviceproviderext/smsapi/apiendpoint"));
            } catch (ConfigNotFound ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                        "/application/serviceproviderext/smsapi/apiendpoint not found");
            }
        }

        return config;
    }

    /**
     * Get ott market allowed prefixes
     *
     * @return the allowed prefixes for ott market URLs
     */
    public List<String> getOttMarketPrefixes() {
        // Unlike the other getters, this returns null rather than a default when no configuration
        // is held or the key is missing. Callers must handle null.
        if (mConfig != null) {
            try {
                List<String> prefixes =
                        mConfig.getStringList("/application/serviceproviderext/ottmarket/prefixes/ottmarketprefix");
                // Each prefix is logged at debug level before the list is returned.
                for (String prefix : prefixes) {
                    ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "allowed ott market prefix: " + prefix);
                }
                return prefixes;
            } catch (ConfigNotFound ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                        "/application/serviceproviderext/ottmarket/prefixes/ottmarketprefix not found");
            }
        }

        // Reached both when there is no configuration and when the key is missing.
        return null;
    }

    /**
     * Get the validity of the messaging capabilities of a contact
     *
     * @return the validity of the messaging capabilities of a contact
     */
    public int getMsgCapValidity() {
        if (mConfig != null) {
            try {
                // A missing key falls through to 0, the same as having no configuration.
                return mConfig.getInt("/application/capdiscovery/ext/joyn/msgcapvalidity");
            } catch (ConfigNotFound ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                        "/application/capdiscovery/ext/joyn/msgcapvalidity not found");
            }
        }

        return 0;
    }

    /**
     * Check if SMS is allowed for other invites
     *
     * @return Get SMS flag for other invites
     */
    public boolean isSmsWithDownloadLinkAllowed() {
        if (mConfig != null) {
            try {
                // Case-insensitive, so "SMS" and "sms" both match. Any other value gives false.
                return mConfig.getString("/application/serviceproviderext/mplusftfallbackmethod").equalsIgnoreCase("sms");
            } catch (ConfigNotFound ex) {
                ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_INFO, TAG,
                        "/application/serviceproviderext/mplusftfallbackmethod not found");
            }
        }

        return false;
    }
}

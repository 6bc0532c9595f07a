package com.dortatra.wcl.api;

import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.URIConfig;
import com.dortatra.wcl.api.plugins.CallCheckPluginAPI;
import com.dortatra.wcl.api.plugins.RegCheckPluginAPI;
import com.dortatra.wcl.jni.NativeRef;

/**
 * COMLib contains all the platform agnostic code and manages
 * the lifecycle of all the APIs for an account on a device.
 * Every API is accessible from this class and allows the overall control of the SDK.
 */
public class COMLib extends NativeRef implements COMLibDefinitions
{
    /**
     * <p>APIs provides an interface to the various components of the platform agnostic layer comprising of COMLib.
     * Each component provides an interface allowing the controlling of different aspects of an individual account.</p>
     *
     * <p>All components are created together with this instance.
     * This class is not intended to be instantiated by the user so constructor is package private</p>
     *
     * @see COMLibCore.APIs
     */
    public class APIs
    {
        /**
         * One instance of each API is created per COMLib, all in the constructor below. The fields
         * are assigned nowhere else, so every getter returns the same object on each call, never
         * null once construction has finished.
         */
        private BackupAPI m_backupAPI;
        private BroadcastAPI m_broadcastAPI;
        private CallAPI m_callAPI;
        private CapabilityAPI m_capabilityAPI;
        private CapabilityExtensionsAPI m_capabilityExtensionsAPI;
        private ChatAPI m_chatAPI;
        private ConferenceCallAPI m_conferenceCallAPI;
        private ConfigAPI m_configAPI;
        private EnrichedCallingAPI m_enrichedCallingAPI;
        private EUCRAPI m_eucrAPI;
        private FileManagerAPI m_fileManagerAPI;
        private FileTransferAPI m_fileTransferAPI;
        private FlashMessageAPI m_flashMessageAPI;
        private GenericFileTransferAPI m_genericFileTransferAPI;
        private GenericMessageAPI m_genericMessageAPI;
        private GeolocationAPI m_geolocationAPI;
        private GroupChatAPI m_groupChatAPI;
        private ImageShareAPI m_imageShareAPI;
        private MediaAPI m_mediaAPI;
        private MNOMessageAPI m_mnoMessageAPI;
        private NABAPI m_nabAPI;
        private PANIAPI m_paniAPI;
        private PresenceAPI m_presenceAPI;
        private ReportAPI m_reportAPI;
        private SIMManagerAPI m_simManagerAPI;
        private SessionAPI m_sessionAPI;
        private SettingsAPI m_settingsAPI;
        private SIPAPI m_sipAPI;
        private SyncAPI m_syncAPI;
        private VideoShareAPI m_videoShareAPI;
        private ChatbotAPI m_chatbotAPI;
        private ConversationAPI m_conversationAPI;

        /**
         * @brief Instantiate APIs.
         */
        APIs(COMLib comlib)
        {
            // Each API receives the owning COMLib while it is still being built. Its m_native and
            // m_core are not assigned yet, so these constructors see core() return null.
            m_backupAPI = new BackupAPI(comlib);
            m_broadcastAPI = new BroadcastAPI(comlib);
            m_callAPI = new CallAPI(comlib);
            m_capabilityAPI = new CapabilityAPI(comlib);
            m_capabilityExtensionsAPI = new CapabilityExtensionsAPI(comlib);
            m_chatAPI = new ChatAPI(comlib);
            m_conferenceCallAPI = new ConferenceCallAPI(comlib);
            m_configAPI = new ConfigAPI(comlib);
            m_enrichedCallingAPI = new EnrichedCallingAPI(comlib);
            m_eucrAPI = new EUCRAPI(comlib);
            m_fileManagerAPI = new FileManagerAPI(comlib);
            m_fileTransferAPI = new FileTransferAPI(comlib);
            m_flashMessageAPI = new FlashMessageAPI(comlib);
            m_genericFileTransferAPI = new GenericFileTransferAPI(comlib);
            m_genericMessageAPI = new GenericMessageAPI(comlib);
            m_geolocationAPI = new GeolocationAPI(comlib);
            m_groupChatAPI = new GroupChatAPI(comlib);
            m_imageShareAPI = new ImageShareAPI(comlib);
            m_mediaAPI = new MediaAPI(comlib);
            m_mnoMessageAPI = new MNOMessageAPI(comlib);
            m_nabAPI = new NABAPI(comlib);
            m_paniAPI = new PANIAPI(comlib);
            m_presenceAPI = new PresenceAPI(comlib);
            m_reportAPI = new ReportAPI(comlib);
            m_simManagerAPI = new SIMManagerAPI(comlib);
            m_sessionAPI = new SessionAPI(comlib);
            m_settingsAPI = new SettingsAPI(comlib);
            m_sipAPI = new SIPAPI(comlib);
            m_syncAPI = new SyncAPI(comlib);
            m_videoShareAPI = new VideoShareAPI(comlib);
            m_chatbotAPI = new ChatbotAPI(comlib);
            m_conversationAPI = new ConversationAPI(comlib);
        }

        /**
         * @brief Backup API.
         *
         * @return BackupAPI
         *
         * @see BackupAPI
         */
        public BackupAPI backup() {
            return m_backupAPI;
        }

        /**
         * @brief Broadcast API.
         *
         * @return BroadcastAPI
         *
         * @see BroadcastAPI
         */
        public BroadcastAPI broadcast() {
            return m_broadcastAPI;
        }

        /**
         * @brief Call API.
         *
         * @return CallAPI
         *
         * @see CallAPI
         */
        public CallAPI call() {
            return m_callAPI;
        }

        /**
         * @brief Capability API.
         *
         * @return CapabilityAPI
         *
         * @see CapabilityAPI
         */
        public CapabilityAPI capability() {
            return m_capabilityAPI;
        }

        /**
         * @brief Capability Extensions API.
         *
         * @return CapabilityExtensionsAPI
         *
         * @see CapabilityExtensionsAPI
         */
        public CapabilityExtensionsAPI capabilityExtensions(){
            return m_capabilityExtensionsAPI;
        }

        /**
         * @brief Chat API.
         *
         * @return ChatAPI
         *
         * @see ChatAPI
         */
        public ChatAPI chat() {
            return m_chatAPI;
        }

        /**
         * @brief ConferenceCall API.
         *
         * @return ConferenceCallAPI
         *
         * @see ConferenceCallAPI
         */
        public ConferenceCallAPI conferenceCall() {
            return m_conferenceCallAPI;
        }

        /**
         * @brief Config API.
         *
         * @return ConfigAPI
         *
         * @see ConfigAPI
         */
        public ConfigAPI config() {
            return m_configAPI;
        }

        /**
         * @brief Enriched Calling API.
         *
         * @return EnrichedCallingAPI
         *
         * @see EnrichedCallingAPI
         */
        public EnrichedCallingAPI enrichedCalling() {
            return m_enrichedCallingAPI;
        }

        /**
         * @brief EUCR API.
         *
         * @return EUCRAPI
         *
         * @see EUCRAPI
         */
        public EUCRAPI eucr(){ return m_eucrAPI; }

        /**
         * @brief FileManager API.
         *
         * @return FileManagerAPI
         *
         * @see FileManagerAPI
         */
        public FileManagerAPI fileManager() {
            return m_fileManagerAPI;
        }

        /**
         * @brief FileTransfer API.
         *
         * @return FileTransferAPI
         *
         * @see FileTransferAPI
         */
        public FileTransferAPI fileTransfer() {
            return m_fileTransferAPI;
        }

        /**
         * @brief FlashMessage API.
         *
         * @return FlashMessageAPI
         *
         * @see FlashMessageAPI
         */
        public FlashMessageAPI flashMessage() {
            return m_flashMessageAPI;
        }

        /**
         * @brief GenericFileTransfer API
         *
         * @return GenericFileTransferAPI
         *
         * @see GenericFileTransferAPI
         */
        public GenericFileTransferAPI genericFileTransfer(){
            return m_genericFileTransferAPI;
        }

        /**
         * @brief GenericMessage API.
         *
         * @return GenericMessageAPI
         *
         * @see GenericMessageAPI
         */
        public GenericMessageAPI genericMessage() {
            return m_genericMessageAPI;
        }

        /**
         * @brief Geolocation API.
         *
         * @return GeolocationAPI
         *
         * @see GeolocationAPI
         */
        public GeolocationAPI geolocation() {
            return m_geolocationAPI;
        }

        /**
         * @brief GroupChat API.
         *
         * @return GroupChatAPI
         *
         * @see GroupChatAPI
         */
        public GroupChatAPI groupChat() {
            return m_groupChatAPI;
        }

        /**
         * @brief ImageShare API.
         *
         * @return ImageShareAPI
         *
         * @see ImageShareAPI
         */
        public ImageShareAPI imageShare() {
            return m_imageShareAPI;
        }

        /**
         * @brief Media API.
         *
         * @return MediaAPI
         *
         * @see MediaAPI
         */
        public MediaAPI media() {
            return m_mediaAPI;
        }

        /**
         * @brief MNO Message API.
         *
         * @return MNOMessageAPI
         *
         * @see MNOMessageAPI
         */
        public MNOMessageAPI mnoMessage() {
            return m_mnoMessageAPI;
        }

        /**
         * @brief NAB API.
         *
         * @return NABAPI
         *
         * @see NABAPI
         */
        public NABAPI nab() {
            return m_nabAPI;
        }

        /**
         * @brief PANIAPI
         *
         * @return PANIAPI
         *
         * @see PANIAPI
         */
        public PANIAPI pani() {
            return m_paniAPI;
        }

        /**
         * @brief Presence API.
         *
         * @return PresenceAPI
         *
         * @see PresenceAPI
         */
        public PresenceAPI presence() {
            return m_presenceAPI;
        }

        /**
         * @brief ReportAPI
         *
         * @return ReportAPI
         *
         * @see ReportAPI
         */
        public ReportAPI report() {
            return m_reportAPI;
        }

        /**
         * @brief SIM Manager API.
         *
         * @return SIMManagerAPI
         *
         * @see SIMManagerAPI
         */
        public SIMManagerAPI simManager() {return m_simManagerAPI;}

        /**
         * @brief Session API.
         *
         * @return SessionAPI
         *
         * @see SessionAPI
         */
        public SessionAPI session() {
            return m_sessionAPI;
        }

        /**
         * @brief Settings API.
         *
         * @return SettingsAPI
         *
         * @see SettingsAPI
         */
        public SettingsAPI settings() {
            return m_settingsAPI;
        }

        /**
         * @brief SIP API.
         *
         * @return SIPAPI
         *
         * @see SIPAPI
         */
        public SIPAPI sip() {
            return m_sipAPI;
        }

        /**
         * @brief Sync API.
         *
         * @return SyncAPI
         *
         * @see SyncAPI
         */
        public SyncAPI sync() {
            return m_syncAPI;
        }

        /**
         * @brief Video Share API.
         *
         * @return VideoShareAPI
         *
         * @see VideoShareAPI
         */
        public VideoShareAPI videoShare() {
            return m_videoShareAPI;
        }

        /**
         * @brief Chatbot API.
         *
         * @return ChatbotAPI
         *
         * @see ChatbotAPI
         */
        public ChatbotAPI chatbot() {
            return m_chatbotAPI;
        }

        /**
         * @brief Conversation API.
         *
         * @return ConversationAPI
         *
         * @see ConversationAPI
         */
        public ConversationAPI conversation() {
            return m_conversationAPI;
        }

    }

    /**
      * <p>Allow user to access custom plugins.
      * <br>Each plugin is created once per COMLib instance and is accessible from this class.
      */

    public class Plugins
    {
        /**
         * As with APIs, both plugins are created once in the constructor, and the getters always
         * hand back those same objects.
         */
        private CallCheckPluginAPI m_callCheck;
        private RegCheckPluginAPI m_regCheck;

        /**
         * @brief Instantiate Plugins.
         */
        Plugins(COMLib comlib)
        {
            // Same ordering as for APIs: comlib has no native reference or core yet when these
            // run.
            m_callCheck = new CallCheckPluginAPI(comlib);
            m_regCheck = new RegCheckPluginAPI(comlib);
        }

        /**
         * @brief CallCheckPlugin API.
         *
         * @return CallCheckPluginAPI
         *
         * @see CallCheckPluginAPI
         */
        public CallCheckPluginAPI callCheck()
        {
            return m_callCheck;
        }

        /**
         * @brief RegCheckPlugin
         *
         * @return RegCheckPluginAPI
         *
         * @see RegCheckPluginAPI
         */
        public RegCheckPluginAPI regCheck()
        {
            return m_regCheck;
        }
    }

    /**
     * Interface to be implemented to listen to master switch events.
     */
    public interface MasterSwitchChangedCallback
    {
        /**
         * Called when the master switch is changed.
         *
         * @param masterSwitchEnabled   Master switch value.
         */
        void onMasterSwitchChanged(boolean masterSwitchEnabled);
    }

    /**
     * Interface to be implemented to listen to app events.
     */
    public interface AppEventCallback
    {
        /**
         * Called when an app event is triggered.
         *
         * @param eventName Name of the event.
         * @param jsonData JSON payload.
         */
        void onAppEventTriggered(String eventName, String jsonData);
    }

    /**
     * These four helpers are filled only by the private constructor. m_core stays null until that
     * constructor's final step.
     */
    private COMLibCore m_core = null;
    private PlatformIPNetwork m_platformIPNetwork = null;
    private APIs m_apis = null;
    private Plugins m_plugins = null;
    private COMLibURICtx m_uriProxy = null;

    /**
     * The helpers are built first with this, and m_native and m_core are assigned last. Anything a
     * helper constructor reads from this therefore sees them unset; only after return is the
     * instance fully set.
     */
    private COMLib(long peerRef, COMLibCore core)
    {
        m_apis = new APIs(this);
        m_plugins = new Plugins(this);;
        m_core = null;
        m_platformIPNetwork = new PlatformIPNetwork(this);
        m_uriProxy = new COMLibURICtx(this);
        m_native = peerRef;
        m_core = core;
    }

    /**
     * @brief Get the platform APIs that are exposed by the SDK.
     *
     * @return APIs
     *
     * @see APIs
     */
    public APIs apis() {
        return m_apis;
    }

    /**
     * @brief Get the plugin APIs that are exposed by the SDK.
     *
     * @return Plugins
     *
     * @see Plugins
     */
    public Plugins plugins() {
        return m_plugins;
    }

    /**
     * @brief Getter for PlatformIPNetwork.
     *
     * @return m_platformIPNetwork
     */
    public PlatformIPNetwork platformIPNetwork() {
        return m_platformIPNetwork;
    }

    /**
     * Get the core that owns this instance.
     *
     * @return the core instance.
     */
    public COMLibCore core() {
        return m_core;
    }

    /**
     * @brief Allow caller to access URI Helpers and functions that are
     * created with this instance's Configuration.
     */
    public COMLibURICtx uri()
    {
        return m_uriProxy;
    }

    /**
     * Builds a new PhoneNumberUtils on every call from the account's current URI configuration. A
     * country code change reaches the next call but not objects already returned.
     */
    public PhoneNumberUtils phoneUtils()
    {
        URIConfig uriconfig = getUriConfig();

        return new PhoneNumberUtils(uriconfig.getCountryCode());
    }

    /**
     * Get the configuration tied to this account.
     *
     * @return the Configuration instance.
     */
    public native Configuration configLocal();

    /**
     * contextId is handed to native code as given; the no-argument overloads below use context 0.
     */
    public native boolean start(int contextId);

    /**
     * Equivalent to start(0).
     */
    public boolean start()
    {
        return start(0);
    }

    public native boolean stop(int contextId);

    /**
     * Equivalent to stop(0).
     */
    public boolean stop()
    {
        return stop(0);
    }

    public native boolean isValid();

    /**
     * Package-private. COMLibURICtx and phoneUtils read the URI configuration through this on
     * every call rather than caching it.
     */
    native URIConfig getUriConfig();

    public native int getAccountId();

    public native void transferEvents(COMLib comlib);

    /**
     * Keep the returned subscription; it is the handle unsubscribe(EventSubscription) takes to end
     * these callbacks.
     */
    public native EventSubscription subscribeMasterSwitchChanged(MasterSwitchChangedCallback callbackHandler);

    public native boolean isMasterSwitchEnabled();

    /**
     * This takes COMLib.AppEventCallback, a different type from COMLibCore.AppEventCallback
     * despite the identical method. An implementation fits both subscribe methods only if it
     * implements both interfaces.
     */
    public native EventSubscription subscribeAppEvents(AppEventCallback callbackHandler);

    public native void invokeAppEvent(String eventName, String jsonData);

    public native void unsubscribe(EventSubscription eventSubscription);

}

package com.dortatra.wcl.api;

import com.dortatra.wcl.AppAttestationInterface;
import com.dortatra.wcl.Configuration;
import com.dortatra.wcl.CoreConfig;
import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.UserInputInterface;
import com.dortatra.wcl.UtilsConfiguration;
import com.dortatra.wcl.api.settings.AppSettingsInterface;
import com.dortatra.wcl.jni.Native;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStoreCommonPaths;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.media.codecs.MediaCodecFactory;
import com.dortatra.wcl.sdk.media.device.MediaDeviceFactory;

import java.util.HashMap;
import java.util.List;

/**
 * Allow the creation and initialization of the Platform Agnostic Layer (COMLib).
 * Each COMLib instance represents 1 logged-in account on the device.
 */
public class COMLibCore extends Native
{
    private final static String TAG = "COMLibCore";

    /**
     * Represents a list of API available to control COMLibCore.
     */
    public static class APIs
    {
        /**
         * All final and set once in the constructor; each API is bound to the core passed in.
         */
        private final PeerAPI m_peerAPI;
        private final HistoryAPI m_historyAPI;
        private final AppStateAPI m_appStateAPI;
        private final COMLibCore m_core;
        private final CoreSettingsAPI m_coreSettingsAPI;

        /**
         * Create a list of API linked to the provided core context.
         *
         * @param core at which APIs are referring to.
         */
        public APIs(COMLibCore core){
            m_core = core;
            m_peerAPI = new PeerAPI(m_core);
            m_historyAPI = new HistoryAPI(m_core);
            m_appStateAPI = new AppStateAPI(m_core);
            m_coreSettingsAPI = new CoreSettingsAPI(m_core);
        }

        /**
         * Allow user to access Peer Api.
         */
        public PeerAPI peer() {
            return m_peerAPI;
        }

        /**
         * Allow user to access History Api.
         *
         */
        public HistoryAPI history(){
            return m_historyAPI;
        }

        /**
         * @brief Allow user to access AppState Api.
         *
         */
        public AppStateAPI appState(){
            return m_appStateAPI;
        }

        /** Allow user to access CoreSettings Api
         *
         */
        public  CoreSettingsAPI coreSettings(){
            return  m_coreSettingsAPI;
        }
    }

    /**
     * Helper to provide callback progress status of the application setup.
     */
    public interface ProgressCallback
    {
        void onProgressChanged(int cds_progress, int code_progress);
    }

    /**
     * This represent global account configuration to point to specific settings to be used
     * while creating COMLib account.
     */
    public static class AccountConfig
    {
        /**
         * These are the defaults when a setter is never called: null interfaces and attestation
         * map, empty password, a new FileStorePath, and not SIM-bound.
         */
        protected HashMap<String, AppAttestationInterface> mAppAttestation = null;

        protected AppSettingsInterface mAppSettings = null;

        protected UserInputInterface mUserInput = null;

        protected String mLocalConfigPassword = "";

        protected FileStorePath mLocalConfigPath = new FileStorePath();

        protected boolean mSIMCardBound = false;

        /**
         * Get the application settings interface where all app specific
         * settings are defined.
         *
         * @return see {@link AppSettingsInterface}.
         */
        public AppSettingsInterface appSettings()
        {
            return mAppSettings;
        }

        /**
         * Set the application settings interface where all app specific
         * settings are defined.
         *
         * @param mAppSettings see {@link AppSettingsInterface}.
         */
        public void appSettings(AppSettingsInterface mAppSettings)
        {
            // Setters store the given reference as is; passing null clears the value back to the
            // default.
            this.mAppSettings = mAppSettings;
        }

        /**
         * Get the application attestation interface where all app specific
         * attestation are defined.
         *
         * @return see {@link AppAttestationInterface}.
         */
        public HashMap<String, AppAttestationInterface> appAttestationInterface()
        {
            return mAppAttestation;
        }

        /**
         * Set the application attestation interface where all app specific
         * attestation are defined.
         *
         * @param mAppAttestationInterface see {@link AppAttestationInterface}.
         */
        public void appAttestationInterface(HashMap<String, AppAttestationInterface> mAppAttestationInterface)
        {
            // Stores the caller's map itself, not a copy. Later changes to that map show through
            // this config, and the getter returns the same map.
            this.mAppAttestation = mAppAttestationInterface;
        }

        /**
         * Get user application user input interface implementation. This interface is used by
         * SDK components to request application specific user input.
         *
         * @return see {@link UserInputInterface}.
         */
        public UserInputInterface userInputInterface()
        {
            return mUserInput;
        }

        /**
         * Set user application user input interface implementation. This interface is used by
         * SDK components to request application specific user input.
         *
         * @param mUserInput see {@link UserInputInterface}.
         */
        public void userInputInterface(UserInputInterface mUserInput)
        {
            this.mUserInput = mUserInput;
        }

        /**
         * Get the SDK local path into which it will store its local config file.
         *
         * @return see {@link FileStorePath}.
         */
        public FileStorePath localConfigFilePath() { return mLocalConfigPath ; }

        /**
         * Set the SDK local path into which it will store its local config file.
         *
         * @param configFilePath
         */
        public void localConfigFilePath(FileStorePath configFilePath) { mLocalConfigPath = configFilePath; }

        /**
         * Set a password to encrypt local configuration file.
         *
         * @param localConfigPassword (clear text) password.
         */
        public void localConfigPassword(String localConfigPassword) { this.mLocalConfigPassword = localConfigPassword; }

        public String localConfigPassword() { return mLocalConfigPassword; }

        /**
         * Sets whether the account configuration is bound to the SIM card.
         *
         * @param simCardBound
         */
        public void setSIMCardBound(boolean simCardBound){
            mSIMCardBound = simCardBound;
        }

        public boolean isSIMCardBound(){
            return this.mSIMCardBound;
        }
    }

    /**
     * Field initializers run after super(...) returns. The core APIs are therefore created once
     * the native peer from jniCtor exists, and before the file store paths below are set.
     */
    private APIs m_apis = new APIs(this);

    /**
     * Create the main instance of the Platform Agnostic Layer (COMLib).
     *
     * @param coreConfig the core configuration.
     * @return the COMLibCore instance.
     */
    public static COMLibCore make(CoreConfig coreConfig)
    {
        return make(coreConfig, null);
    }

    /**
     * Create the main instance of the Platform Agnostic Layer (COMLib).
     *
     * @param coreConfig           the core configuration.
     * @param progressCallback     callback for progress.
     * @return the COMLibCore instance.
     */
    public static COMLibCore make(CoreConfig coreConfig, COMLibCore.ProgressCallback progressCallback)
    {
        // Each call creates a separate core. progressCallback may be null, as the one-argument
        // overload passes.
        return new COMLibCore(coreConfig, progressCallback);
    }

    /**
     * Allow user to access sub-api which will contain the extra functionalities.
     *
     * @return  see {@link APIs}.
     */
    public APIs apis()
    {
        return m_apis;
    }

    private COMLibCore(CoreConfig coreCfg, ProgressCallback progressCallback)
    {
        // jniCtor runs before anything else because its result is the super argument, so the
        // native core exists before FileStore paths are configured.
        super(jniCtor(coreCfg, progressCallback));

        // create file store configuration
        FileStoreCommonPaths filePaths = new FileStoreCommonPaths();
        // FileStore.setCommonPaths is static, so these paths apply process-wide. Creating a second
        // core replaces the paths set by the first.
        filePaths.setReceivedFilesPath(coreCfg.getReceivedFilesPath());
        filePaths.setTempFilesPath(coreCfg.getTemporaryFilesPath());

        // configure
        FileStore.setCommonPaths(filePaths);
    }

    // Applies the utils configuration to the phone number helpers.
    private static void applyUtilsConfiguration(UtilsConfiguration config)
    {
        PhoneNumberUtils.setInternationalReplaceByCountryCode(config.getInternationalReplaceByCountryCode());
        PhoneNumberUtils.setInternationalDialingPrefixes(config.getInternationalDialPrefixes());
        PhoneNumberUtils.setAllowCountryCodeDup(config.getAllowCountryCodeDup());
        PhoneNumberUtils.setShortCodeRegex(config.getShortCodeRegex());
        PhoneNumberUtils.setInternationalReplaceByCountryCode(config.getInternationalReplaceByCountryCode());
        ReportManagerAPI.debug(TAG,
                "utils config changed | countryCode=" + config.getCountryCode() + ", host=" + config.getDefaultDomain()
                + ", int=" + config.getIntNumberSchema() + ", nat=" + config.getNatNumberSchema() + ", enfInt="
                + config.getUriEnforceInternationalFormat());
    }

    static native long jniCtor(CoreConfig coreCfg, ProgressCallback progressCallback);

    /**
     * @brief To release the Core.
     */
    @Override
    protected native void jniDtor(long mPeerRef);

    /**
     * State of the core.
     */
    public enum State
    {
        /**
         * fromInt maps codes 0 to 3 in declaration order; adding or reordering constants means
         * updating fromInt as well.
         */
        Valid,
        ErrorGeneric, // NOTE: Unknown reason;
        ErrorDB, // NOTE: Database issue
        ErrorDBCrypt,
        ;

        /**
         * Any code outside 0 to 3 yields null instead of throwing.
         */
        private static State fromInt(int e) {
            switch (e) {
                case 0: return Valid;
                case 1: return ErrorGeneric;
                case 2: return ErrorDB;
                case 3: return ErrorDBCrypt;
            }
            return null;
        }
    }

    //! Returns the state of the core.
    public native State state();

    //! Returns local core configuration.
    public native Configuration configLocal();

    //! Checks to see if updates are available.
    public static native boolean areUpdatesAvailable(CoreConfig config);

    /**
     * resetMode is a ResetFlags bit set. For example, RESET_PROVISIONING_DATA | RESET_REMOTE_DATA
     * is 1 | 2 = 3, and RESET_NONE (0) selects neither.
     */
    public native COMLib resetAccount(COMLib account, @COMLibDefinitions.ResetFlags final int resetMode, final boolean hard);

    //! enumerate accounts from CTX_Core.
    public static class Account
    {
        /**
         * A value snapshot: fields are set once in the constructor and this class never refreshes
         * them.
         */
        public String name;
        public String tag;
        public boolean loaded;

        public Account(final String name, final String tag, final boolean loaded)
        {
            this.name = name;
            this.tag = tag;
            this.loaded = loaded;
        }
    }
    public native List<Account> accountsList();

    //! gets an account context.
    public native COMLib accountLoad(final String accountName, final COMLibCore.AccountConfig accountConfig);

    // return true on success, false on failure.
    public native boolean accountCreate(final String accountName, final String accountTag);

    // return true on success, false on failure.
    public native boolean accountDelete(final String accountName);

    // return true on success, false on failure.
    public native boolean accountRename(final String accountName, final String newAccountName);

    // return true on success, false on failure.
    public native boolean backupDBs(final String targetDirPath);

    //! invokes an app event.
    public native void invokeAppEvent(final String eventName, final String jsonData);

    //! registers audio/video codec factory. returns true if successful.
    public native boolean registerCodecFactory(final int factoryType, final String appPluginName, final MediaCodecFactory codecFactory);

    //! registers audio/video device factory. returns true if successful.
    public native boolean registerDeviceFactory(final int deviceType, final String appPluginName, final MediaDeviceFactory deviceFactory,
                                                final int pluginFlags);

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
     * Uses COMLibCore.AppEventCallback, not COMLib's. Pass the returned handle to this object's
     * unsubscribe.
     */
    public native EventSubscription subscribeAppEvents(AppEventCallback callbackHandler);

    public native void unsubscribe(EventSubscription eventSubscription);

    /**
     * Pair with pcapStopCapture.
     */
    public native boolean pcapStartCapture(final String path);
    public native void pcapStopCapture();
}

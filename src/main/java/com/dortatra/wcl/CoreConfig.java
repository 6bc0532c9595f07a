package com.dortatra.wcl;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.dortatra.wcl.api.settings.CoreSettingsInterface;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.dortatra.wcl.sdk.filestore.asset.FileStoreAsset;

import java.util.List;

/**
 * Holds startup settings for the com-lib. Setters store values as given, with no checks.
 */
public final class CoreConfig {
    protected CoreSettingsInterface mCoreSettings;
    protected CoreUserInputInterface mCoreUserInput;
    protected AppInfo mAppInfo;

    protected FileStorePath mDeviceInfoFilePath;
    protected int mLogSize;
    protected int mLogFileNumber;
    protected FileStorePath mCACertsFilePath;
    protected String mCertPassword;
    protected String mDbDir;
    protected FileStorePath mDbGlobalOriginalFilePath;
    protected String mDbKey;
    protected String mLogDir;
    protected String mLogKey;
    protected String mTempFilesPath;
    protected String mReceivedFilesPath;
    protected FileStorePath mConfigFilePath;
    protected String mConfigPassword;
    protected boolean mResetOnEncryptFail;
    /**
     * Stores the caller's list itself, so later changes to that list show up here.
     */
    protected List<String> mDbPreviousKeys;
    protected String mInvalidPeerUsername;

    /**
     * Defaults apply until a setter replaces them. Paths, keys and passwords stay null unless set.
     */
    public CoreConfig() {
        super();
        mDeviceInfoFilePath = FileStoreAsset.create("comlib/device-info.xml");
        // 5 * 1024 * 1024 = 5242880 bytes per log file.
        mLogSize = 5*1024*1024;
        mLogFileNumber = 2;
        mInvalidPeerUsername = "";
        // The private AppInfo constructor queries the package manager, so creating a CoreConfig
        // does too.
        mAppInfo = new AppInfo();
        // Both callbacks start null and stay null until their setters are called.
        mCoreSettings = null;
        mCoreUserInput = null;
    }

    public CoreSettingsInterface coreSettings(){
        return mCoreSettings;
    }

    public void coreSettings(CoreSettingsInterface coreSettings){
        this.mCoreSettings = coreSettings;
    }

    public CoreUserInputInterface coreUserInput() {
        return mCoreUserInput;
    }

    public void coreUserInput(CoreUserInputInterface coreUserInput) {
        this.mCoreUserInput = coreUserInput;
    }

    public void setAppInfo(AppInfo appInfo) {
        this.mAppInfo = appInfo;
    }

    public AppInfo getAppInfo() {
        return mAppInfo;
    }

    /** Sets the device info file path.
     *  <br><br>Default (if not set) is FileStoreAsset("comlib/device-info.xml").
     *
     * @param deviceInfoFilePath The path to the device info file
     */
    public void setDeviceInfoFilePath(FileStorePath deviceInfoFilePath)
    {
        this.mDeviceInfoFilePath = deviceInfoFilePath;
    }

    public FileStorePath getDeviceInfoFilePath() {
        return mDeviceInfoFilePath;
    }

    /** Sets the com-lib database directory.
     *
     * @param dbDir The com-lib database directory
     */
    public void setDbDir(String dbDir)
    {
        this.mDbDir = dbDir;
    }

    /** Sets the com-lib original global database file path.
     *
     * @param dbFilePath The path to the com-lib original global database file path
     */
    public void setDbOriginalGlobalFilePath(FileStorePath dbFilePath)
    {
        mDbGlobalOriginalFilePath = dbFilePath;
    }

    /** Sets the com-lib database key.
     *
     * @param dbKey The com-lib database key
     */
    public void setDbKey(String dbKey)
    {
        this.mDbKey = dbKey;
    }

    public void setDbPreviousKeys(List<String> dbPreviousKeys) {
        this.mDbPreviousKeys = dbPreviousKeys;
    }

    /** Sets the com-lib log file directory.
     *
     * @param logDir The com-lib log file directory
     */
    public void setLogDir(String logDir)
    {
        this.mLogDir = logDir;
    }

    /** Sets the number of com-lib log files to keep.
     *  <br><br>Default (if not set) is 2
     *
     * @param logFileNumber The number of com-lib log files to keep
     */
    public void setLogFileNumber(int logFileNumber)
    {
        this.mLogFileNumber = logFileNumber;
    }

    /** Sets the com-lib log file key.
     *
     * @param logKey The com-lib log file key
     */
    public void setLogKey(String logKey)
    {
        this.mLogKey = logKey;
    }

    /** Sets the maximum size for each com-lib log file.
     *  <br><br>Default (if not set) is 5MB
     *
     * @param logSize The maximum size for each com-lib log file (in bytes)
     */
    public void setLogSize(int logSize)
    {
        // Bytes, held in an int, so the largest value is Integer.MAX_VALUE.
        this.mLogSize = logSize;
    }

    /** Sets the com-lib CA certs file path.
     *
     * @param caCerts The path to the com-lib CA certs file
     */
    public void setCACertsFilePath(FileStorePath caCerts)
    {
        mCACertsFilePath = caCerts;
    }

    /** Sets the com-lib password for the certs file.
     *
     * @param certPassword The com-lib password for the certs file
     */
    public void setCertPassword(String certPassword)
    {
        this.mCertPassword = certPassword;
    }

    /** Sets the com-lib config file path.
     *
     * @param config The path to the com-lib config file
     */
    public void setConfigFilePath(FileStorePath config)
    {
        mConfigFilePath = config;
    }

    public FileStorePath getConfigFilePath() {
        return mConfigFilePath;
    }

    /** Sets the com-lib password for the config file.
     *
     * @param configPassword The com-lib password for the config file
     */
    public void setConfigPassword(String configPassword)
    {
        this.mConfigPassword = configPassword;
    }

    /** Sets whether to delete database files when encryption fails.
     *  <br><br>Default (if not set) is false
     *
     * @param resetOnEncryptFail Whether to delete database files when encryption fails
     */
    public void setResetOnEncryptFailEnabled (boolean resetOnEncryptFail){
        this.mResetOnEncryptFail = resetOnEncryptFail;
    }

    public boolean getResetOnEncryptFailEnabled() {
        return mResetOnEncryptFail;
    }

    /** Sets the com-lib temporary files path.
     *
     * @param tempFilesPath The path to temporary files.
     */
    public void setTemporaryFilesPath(String tempFilesPath)
    {
        mTempFilesPath = tempFilesPath;
    }

    public String getTemporaryFilesPath()
    {
        return mTempFilesPath;
    }

    public void setReceivedFilesPath(String receivedFilesPath) {
        mReceivedFilesPath = receivedFilesPath;
    }

    public String getReceivedFilesPath() {
        return mReceivedFilesPath;
    }

    /**
    * Sets the com-lib invalid peer username.
    * <br><br>Default (if not set) is an empty string.
    *
    * @param invalidPeerUsername The invalid peer username
    */
    public void setInvalidPeerUsername(String invalidPeerUsername) {
        mInvalidPeerUsername = invalidPeerUsername;
    }

    public String getInvalidPeerUsername() {
        return mInvalidPeerUsername;
    }

    /**
     * Version numbers are final once built. Only the name can change later.
     */
    public static final class AppInfo {
        private String mName;
        private final int mMajor;
        private final int mMinor;
        private final int mBuild;

        public AppInfo(final int major, final int minor, final int build) {
            // Uses the same default name as the private constructor.
            this("RCSAndrd", major, minor, build);
        }

        public AppInfo(final String name, final int major, final int minor, final int build) {
            super();
            mName = name;
            mMajor = major;
            mMinor = minor;
            mBuild = build;
        }

        public final String getName() {
            return mName;
        }

        public final int getMajor() {
            return mMajor;
        }

        public final int getMinor() {
            return mMinor;
        }

        public final int getBuild() {
            return mBuild;
        }

        public void setName(String name)
        {
            mName = name;
        }

        /**
         * Builds version numbers from the app's versionName. If the package lookup fails, major,
         * minor and build stay 0.
         */
        private AppInfo() {
            int major = 0;
            int minor = 0;
            int build = 0;

            { // Initiate minor, major and build versions.
                try {
                    final PackageInfo info = COMLibApp.getContext().getPackageManager().getPackageInfo(COMLibApp.getContext().getPackageName(), 0);

                    final String versionString = info.versionName != null ? info.versionName : "";

                    // Splits on '.' or '-'. For example, "3.2.15-1234" gives [3, 2, 15, 1234]:
                    // major 3, minor 2, build 15, and the fourth part is ignored.
                    final String[] versions = versionString.split("[.-]"); // Supports both MMM.NNN.BBB and MMM.NNN.BBB-NNNN

                    if (versions.length >= 1) {
                        // A part that is not numeric throws NumberFormatException, which the catch
                        // below handles by leaving the versions at 0.
                        major = Integer.valueOf(versions[0]);
                    }

                    if (versions.length >= 2) {
                        minor = Integer.valueOf(versions[1]);
                    }

                    if (versions.length >= 3) {
                        build = Integer.valueOf(versions[2]);
                    }
                }
                catch (PackageManager.NameNotFoundException | NumberFormatException e1) {
                    // Set to 0
                    major = 0;
                    // build is not reset here; it keeps its initial 0 because it is only set after
                    // a successful lookup.
                    minor = 0;
                }
            }

            mName = "RCSAndrd";
            mMajor = major;
            mMinor = minor;
            mBuild = build;
        }
    }

}

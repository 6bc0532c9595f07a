package com.ixvoza.common_library.messageplus;

import android.app.Application;
import android.content.Context;

import com.dortatra.wcl.UserInputInterface;
import com.dortatra.wcl.api.COMLibCore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.List;

/**
 * Start-up hooks of the message-plus plug-in, called by COMLibImpl.
 */
public interface IMPlusInit {

    void onCreate(Application application);

    void onInit(Application application);

    void onDestroy();

    UserInputInterface getUserInputInterface();

    COMLibCore.ProgressCallback getProgressCallback();

    FileStorePath getDeviceInfoFilePath(Context context);

    void setupInitConfig(Application application, InitConfig initConfig);

    /**
     * Values the plug-in fills in before COMLibImpl copies them into the core configuration.
     */
    class InitConfig {

        private final FileStorePath configFilePath;
        private boolean allowEarlyInit;
        private String localConfigPwd;
        private FileStorePath deviceInfoFilePath;
        private String dbKey;
        private List<String> dbOldKeys;
        private String caCertsAssetPath;

        public InitConfig(FileStorePath configFilePath) {
            this.configFilePath = configFilePath;
        }

        public FileStorePath getConfigFilePath() {
            return configFilePath;
        }

        public boolean isAllowEarlyInit() {
            return allowEarlyInit;
        }

        public void setAllowEarlyInit(boolean allowEarlyInit) {
            this.allowEarlyInit = allowEarlyInit;
        }

        public String getLocalConfigPwd() {
            return localConfigPwd;
        }

        public void setLocalConfigPwd(String localConfigPwd) {
            this.localConfigPwd = localConfigPwd;
        }

        public FileStorePath getDeviceInfoFilePath() {
            return deviceInfoFilePath;
        }

        public void setDeviceInfoFilePath(FileStorePath deviceInfoFilePath) {
            this.deviceInfoFilePath = deviceInfoFilePath;
        }

        public String getDBKey() {
            return dbKey;
        }

        public void setDBKey(String dbKey) {
            this.dbKey = dbKey;
        }

        public List<String> getDBOldKeys() {
            return dbOldKeys;
        }

        public void setDBOldKeys(List<String> dbOldKeys) {
            this.dbOldKeys = dbOldKeys;
        }

        public String getCACertsAssetPath() {
            return caCertsAssetPath;
        }

        public void setCACertsAssetPath(String caCertsAssetPath) {
            this.caCertsAssetPath = caCertsAssetPath;
        }
    }
}

/*
 * Collects the settings handed to native initialization: database and log locations, keys and
 * sizes, certificate and local config paths with their passwords, and behavior flags.
 * ServiceManagerAPI fetches it through COMLib.getInitConfiguration() and passes it to jniInit.
 * Most values have only a setter here, but the fields are protected, so code in the same package
 * can read them directly. mAllowEarlyInit and mIPCPackageName are private and reachable only
 * through their accessors.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.sdk.filestore.FileStorePath;

import java.util.List;

public final class InitConfiguration {
  protected boolean mAutoLogin;
  protected FileStorePath mCACertsFilePath;
  protected String mCertPassword;
  protected String mDbDir;
  protected FileStorePath mDbGlobalOriginalFilePath;
  protected FileStorePath mDbUserOriginalFilePath;
  protected FileStorePath mDbReportOriginalFilePath;
  protected String mDbKey;
  protected List<String> mDbPreviousKeys;
  protected FileStorePath mLocalConfigFilePath;
  protected String mLocalConfigPassword;
  protected String mLogDir;
  protected String mLogKey;
  /**
   * Defaults to 5,242,880, that is 5 * 1024 * 1024, until setLogSize replaces it.
   */
  protected int mLogSize = 5 * 1024 * 1024;
  protected boolean mResetOnEncryptFail;
  protected boolean mSingleUserDb;
  private boolean mAllowEarlyInit;
  private String mIPCPackageName;

  /**
   * The other flags start false, but SMS and call sync start enabled and stay on unless turned
   * off.
   */
  protected boolean mSyncSMSEnabled = true;
  protected boolean mSyncCallEnabled = true;


  public void setAllowEarlyInit(boolean allow) {
    mAllowEarlyInit = allow;
  }

  public boolean getAllowEarlyInit() {
    return mAllowEarlyInit;
  }

  public void setIPCPackageName(String packageName) {
    mIPCPackageName = packageName;
  }

  public String getIPCPackageName() {
    return mIPCPackageName;
  }

  public void setDbDir(String dbDir) {
    mDbDir = dbDir;
  }

  public void setDbOriginalGlobalFilePath(FileStorePath dbFilePath) {
    mDbGlobalOriginalFilePath = dbFilePath;
  }

  public void setDbOriginalUserFilePath(FileStorePath dbFilePath) {
    mDbUserOriginalFilePath = dbFilePath;
  }

  public void setDbOriginalReportFilePath(FileStorePath dbFilePath) {
    mDbReportOriginalFilePath = dbFilePath;
  }

  public void setDbKey(String dbKey) {
    mDbKey = dbKey;
  }

  /**
   * Keeps the caller's list object itself, so later changes the caller makes to that list show up
   * through this configuration.
   */
  public void setDbPreviousKeys(List<String> dbPreviousKeys) {
    mDbPreviousKeys = dbPreviousKeys;
  }

  public void setLogDir(String logDir) {
    mLogDir = logDir;
  }

  public void setLogKey(String logKey) {
    mLogKey = logKey;
  }

  /**
   * Accepts any int unchanged, including zero or negative values.
   */
  public void setLogSize(int logSize) {
    mLogSize = logSize;
  }

  public void setAutoLogin(boolean autoLogin) {
    mAutoLogin = autoLogin;
  }

  public void setCACertsFilePath(FileStorePath caCerts) {
    mCACertsFilePath = caCerts;
  }

  public void setCertPassword(String certPassword) {
    mCertPassword = certPassword;
  }

  public void setLocalConfigFilePath(FileStorePath localConfig) {
    mLocalConfigFilePath = localConfig;
  }

  /**
   * ServiceManagerAPI.setup starts early initialization only when getAllowEarlyInit is true and
   * this path exists in the file store.
   */
  public FileStorePath getLocalConfigFilePath() {
    return mLocalConfigFilePath;
  }

  public void setLocalConfigPassword(String localConfigPassword) {
    mLocalConfigPassword = localConfigPassword;
  }

  public void setResetOnEncryptFailEnabled(boolean resetOnEncryptFail) {
    mResetOnEncryptFail = resetOnEncryptFail;
  }

  public boolean getResetOnEncryptFailEnabled() {
    return mResetOnEncryptFail;
  }

  public void setSingleUserDatabase(boolean singleUserDatabase) {
    mSingleUserDb = singleUserDatabase;
  }

  public boolean getSingleUserDatabase() {
    return mSingleUserDb;
  }

  public void setSyncSMSEnabled(boolean syncSMSEnabled) {
    mSyncSMSEnabled = syncSMSEnabled;
  }

  public boolean getSyncSMSEnabled() {
    return mSyncSMSEnabled;
  }

  public void setSyncCallEnabled(boolean syncCallEnabled) {
    mSyncCallEnabled = syncCallEnabled;
  }

  public boolean getSyncCallEnabled() {
    return mSyncCallEnabled;
  }
}

package com.dortatra.wcl.api.backup;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to specificate different parameters for restore process.
 */
public class RestoreConfig {
    /**
     * No field initializers here; every default is set in the constructor, and the two callbacks
     * are left null.
     */
    private List<String> mConversations;
    private boolean mIncludeMedia;
    private boolean mIncludeNativeCalls;
    private boolean mIncludeBlockedThreads;
    private boolean mIncludeMMS;
    private boolean mIncludeSMS;
    private String mPathBackupFile;
    private String mPathExtraFile;
    private String mPassword;
    private ProgressCallback mProgressCb;
    private ProgressCallback mProgressEntriesCb;

    /**
     * Defaults: nothing included, empty paths and password, and an empty conversation list, which
     * the setter's documentation treats as restore everything. Unlike BackupConfig there is no
     * external dictionary field.
     */
    public RestoreConfig() {
        mConversations = new ArrayList<String>();
        mIncludeMedia = false;
        mIncludeNativeCalls = false;
        mIncludeBlockedThreads = false;
        mIncludeMMS = false;
        mIncludeSMS = false;
        mPathBackupFile = "";
        mPathExtraFile = "";
        mPassword = "";
    }

    /**
     * Get SMS operation included during restore flag.
     *
     * @return Include SMS flag
     * @see #setIncludeSMS(boolean)
     */
    public boolean getIncludeSMS() {
        return mIncludeSMS;
    }

    /**
     * Set SMS operation included during restore flag. By default, SMS are not included.
     *
     * @param includeSMS Include SMS flag
     * @see #getIncludeSMS()
     * @see #setIncludeSMS(boolean)
     */
    public void setIncludeSMS(boolean includeSMS) {
        mIncludeSMS = includeSMS;
    }

    /**
     * Get MMS operation included during restore flag.
     *
     * @return Include MMS flag
     * @see #setIncludeMMS(boolean)
     */
    public boolean getIncludeMMS() {
        return mIncludeMMS;
    }

    /**
     * Set MMS operation included during restore flag. By default, MMS are not included.
     *
     * @param includeMMS Include MMS flag
     * @see #getIncludeMMS()
     * @see #setIncludeMMS(boolean)
     */
    public void setIncludeMMS(boolean includeMMS) {
        mIncludeMMS = includeMMS;
    }

    /**
     * Get blocked threads included during restore flag.
     *
     * @return Include blocked threads flag.
     * @see #setIncludeBlockedThreads(boolean)
     */
    public boolean getIncludeBlockedThreads() {
        return mIncludeBlockedThreads;
    }

    /**
     * Set blocked threads included during restore flag. If true, blocked threads are restored.
     * By default, blocked threads are not included.
     *
     * @param includeBlockedThreads Blocked threads included during restore
     * @see #getIncludeBlockedThreads()
     * @see #setIncludeBlockedThreads(boolean)
     */
    public void setIncludeBlockedThreads(boolean includeBlockedThreads) {
        mIncludeBlockedThreads = includeBlockedThreads;
    }

    /**
     * Get native calls included during restore flag.
     *
     * @return Include native calls flag
     * @see #setIncludeNativeCalls(boolean)
     */
    public boolean getIncludeNativeCalls() {
        return mIncludeNativeCalls;
    }

    /**
     * Set native calls included during restore flag. If true, native calls are restored.
     * By default, native calls are not included.
     *
     * @param includeNativeCalls Native calls included during restore
     * @see #getIncludeNativeCalls()
     * @see #setIncludeNativeCalls(boolean)
     */
    public void setIncludeNativeCalls(boolean includeNativeCalls) {
        mIncludeNativeCalls = includeNativeCalls;
    }

    /**
     * Get media included during restore flag.
     *
     * @return Include media flag
     * @see #setIncludeMedia(boolean)
     */
    public boolean getIncludeMedia() {
        return mIncludeMedia;
    }

    /**
     * Set media included during restore flag. If true, media is restored.
     * By default, media is not included.
     *
     * @param includeMedia Media included during restore
     * @see #getIncludeMedia()
     * @see #setIncludeMedia(boolean)
     */
    public void setIncludeMedia(boolean includeMedia) {
        mIncludeMedia = includeMedia;
    }

    /**
     * Get the password used for decryption.
     *
     * @return The password
     * @see #setPassword(String)
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Set the password. The data will be decrypted with this password.
     * By default no decryption is perfomed.
     *
     * @param password The password
     * @see #getPassword()
     * @see #setPassword(String)
     */
    public void setPassword(String password) {
        // Stored as given; null is not rejected.
        this.mPassword = password;
    }

    /**
     * Get the conversations to be restored. The list contains conversation IDs.
     *
     * @return The list of conversation IDs.
     * @see #setConversationIds(List)
     */
    public List<String> getConversationIds() {
        // Returns the stored list, not a copy, so changes to the result change this config.
        return mConversations;
    }

    /**
     * Set the conversations to be restored.
     * <p>
     * If the list is empty, all the item are restored. By default all items are restored.
     * The list contains conversation IDs.
     *
     * @param conversations The list of conversation IDs.
     * @see #getConversationIds()
     * @see #setConversationIds(List)
     */
    public void setConversationIds(List<String> conversations) {
        // Keeps the caller's list by reference, so later changes the caller makes to it are seen
        // here.
        this.mConversations = conversations;
    }

    /**
     * Get the path to the extra-file to be used in the restore. See also {@link RestoreInfo}.
     *
     * @return The path to the extra-file.
     * @see #setPathExtraFile(String)
     */
    public String getPathExtraFile() {
        return mPathExtraFile;
    }

    /**
     * Set the path to the extra-file to be used in restore.
     * <p>
     * The extra-file helps filtering conversations and/or should not be modified from backup time.
     * If empty, the file is not used nor generated.
     * By default the file is not used.
     *
     * @param pathExtraFile The path to the extra-file.
     * @see #getPathExtraFile()
     * @see #setPathExtraFile(String)
     */
    public void setPathExtraFile(String pathExtraFile) {
        this.mPathExtraFile = pathExtraFile;
    }

    /**
     * Get the path to the backup file.
     *
     * @return the path to the backup file.
     * @see #setPathBackupFile(String)
     */
    public String getPathBackupFile() {
        return mPathBackupFile;
    }

    /**
     * Set the path to the backup file.
     *
     * @param pathBackupFile The path to the backup file.
     * @see #getPathBackupFile()
     * @see #setPathBackupFile(String)
     */
    public void setPathBackupFile(String pathBackupFile) {
        this.mPathBackupFile = pathBackupFile;
    }

    /**
     * Get restore callback.
     *
     * @return callback
     * @see ProgressCallback
     * @see #getProgressEntriesCb()
     * @see #setProgressEntriesCb(ProgressCallback)
     */
    public ProgressCallback getProgressCb() {
        // Null until setProgressCb is called.
        return mProgressCb;
    }

    /**
     * Set restore callback.
     *
     * @param cb The callback object to use.
     * @see ProgressCallback
     * @see #getProgressCb()
     * @see #getProgressEntriesCb()
     * @see #setProgressEntriesCb(ProgressCallback)
     */
    public void setProgressCb(ProgressCallback cb) {
        this.mProgressCb = cb;
    }

    /**
     * Get restore callback.
     *
     * @return callback
     * @see ProgressCallback
     * @see #getProgressCb()
     * @see #setProgressCb(ProgressCallback)
     */
    public ProgressCallback getProgressEntriesCb() {
        // Null until setProgressEntriesCb is called.
        return mProgressEntriesCb;
    }

    /**
     * Set restore callback.
     *
     * @param cb The callback object to use.
     * @see ProgressCallback
     * @see #getProgressCb()
     * @see #getProgressEntriesCb()
     * @see #setProgressEntriesCb(ProgressCallback)
     */
    public void setProgressEntriesCb(ProgressCallback cb) {
        this.mProgressEntriesCb = cb;
    }

    /**
     * Same signature as BackupConfig.ProgressCallback but a separate type, so an object used for
     * both flows must implement each interface.
     */
    public interface ProgressCallback {
        void onProgress(String description, long processed, long total);
    }
}

package com.dortatra.wcl.api.backup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class used to specificate different parameters for backup process.
 */
public class BackupConfig {
    /**
     * Defaults to an empty list, which the setter's documentation treats as back up everything.
     * The setter replaces this reference instead of copying, and null is accepted as given.
     */
    private List<String> mConversations = new ArrayList<String>();
    private boolean mIncludeMedia = false;
    private boolean mIncludeNativeCalls = false;
    private boolean mIncludeBlockedThreads = false;
    private boolean mIncludeMMS = false;
    private boolean mIncludeSMS = false;
    /**
     * Paths and password default to empty strings, not null, so a config that never calls the
     * setters holds no null strings.
     */
    private String mPathBackupFile = "";
    private String mPathExtraFile = "";
    private String mPassword = "";
    /**
     * Starts empty; per the setter's documentation an empty map means no dictionary is embedded.
     */
    private Map<String, String> mExternalDict = new HashMap<String, String>();
    /**
     * Both callbacks stay null until set, so anything reading them must handle null.
     */
    private ProgressCallback mProgressCb;
    private ProgressCallback mProgressEntriesCb;

    /**
     * Used by both progress callbacks. This type is distinct from RestoreConfig.ProgressCallback
     * although the signatures match, so one object serves both configs only if it implements both
     * interfaces.
     */
    public interface ProgressCallback {
        void onProgress(String description, long processed, long total);
    }

    /**
     * All defaults come from the field initializers: nothing included, empty paths and password,
     * empty conversation list and dictionary, no callbacks.
     */
    public BackupConfig() {
    }

    /**
     * Get SMS operation included during backup flag.
     *
     * @return Include SMS flag
     * @see #setIncludeSMS(boolean)
     */
    public boolean getIncludeSMS() {
        return mIncludeSMS;
    }

    /**
     * Set SMS operation included during backup flag.
     *
     * @param includeSMS Include SMS flag
     * @see #getIncludeSMS()
     */
    public void setIncludeSMS(boolean includeSMS) {
        mIncludeSMS = includeSMS;
    }

    /**
     * Get MMS operation included during backup flag.
     *
     * @return Include MMS flag
     * @see #setIncludeMMS(boolean)
     */
    public boolean getIncludeMMS() {
        return mIncludeMMS;
    }

    /**
     * Set MMS operation included during backup flag.
     *
     * @param includeMMS Include MMS flag
     * @see #getIncludeMMS()
     */
    public void setIncludeMMS(boolean includeMMS) {
        mIncludeMMS = includeMMS;
    }

    /**
     * Get blocked threads included during backup flag.
     *
     * @return Include blocked threads flag.
     * @see #setIncludeBlockedThreads(boolean)
     */
    public boolean getIncludeBlockedThreads() {
        return mIncludeBlockedThreads;
    }

    /**
     * Set blocked threads included during backup flag. By default, blocked threads are not included.
     *
     * @param includeBlockedThreads Blocked threads included during backup
     * @see #getIncludeBlockedThreads()
     * @see #setIncludeBlockedThreads(boolean)
     */
    public void setIncludeBlockedThreads(boolean includeBlockedThreads) {
        mIncludeBlockedThreads = includeBlockedThreads;
    }

    /**
     * Get native calls included during backup flag.
     *
     * @return Include native calls flag
     * @see #setIncludeNativeCalls(boolean)
     */
    public boolean getIncludeNativeCalls() {
        return mIncludeNativeCalls;
    }

    /**
     * Set native calls included during backup flag. If true, native calls are included during backup.
     * By default, native calls are not included.
     *
     * @param includeNativeCalls Native calls included during backup
     * @see #getIncludeNativeCalls()
     * @see #setIncludeNativeCalls(boolean)
     */
    public void setIncludeNativeCalls(boolean includeNativeCalls) {
        mIncludeNativeCalls = includeNativeCalls;
    }

    /**
     * Get media included during backup flag.
     *
     * @return Include media flag
     * @see #setIncludeMedia(boolean)
     */
    public boolean getIncludeMedia() {
        return mIncludeMedia;
    }

    /**
     * Set media included during backup flag. If true, media is included in the backup.
     * By default, media is not included.
     *
     * @param includeMedia Media included during backup
     * @see #getIncludeMedia()
     * @see #setIncludeMedia(boolean)
     */
    public void setIncludeMedia(boolean includeMedia) {
        mIncludeMedia = includeMedia;
    }

    /**
     * Get the password used for encryption.
     *
     * @return The password
     * @see #setPassword(String)
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * Set the password. The data will be encrypted with this password.
     * By default no encryption is performed.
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
     * Get the conversations to be backed up. The list contains conversation IDs.
     *
     * @return The list of conversation IDs.
     * @see #setConversationIds(List)
     */
    public List<String> getConversationIds() {
        // Returns the stored list itself, not a copy, so adding IDs to the result changes this
        // config.
        return mConversations;
    }

    /**
     * Set the conversations to be backed up.
     * If the list is empty, all the items are backed up.
     * By default all items are backed up.
     * <p>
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
     * Get the path to the extra-file to be generated with backup parameters.
     * <p>
     * This is a helper object for other applications interacting with backups.
     *
     * @return The path to the extra-file.
     * @see #setPathExtraFile(String)
     */
    public String getPathExtraFile() {
        return mPathExtraFile;
    }

    /**
     * Set the path to the extra-file to be generated with backup parameters. If empty, the file is not generated.
     * By default the file is not generated.
     * <p>
     * This is a helper object for other applications interacting with backups.
     *
     * @param PathExtraFile The path to the extra-file.
     * @see #getPathExtraFile()
     * @see #setPathExtraFile(String)
     */
    public void setPathExtraFile(String PathExtraFile) {
        this.mPathExtraFile = PathExtraFile;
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
     * Get backup callback.
     *
     * @return callback
     * @see ProgressCallback
     * @see #getProgressEntriesCb()
     * @see #setProgressCb(BackupConfig.ProgressCallback)
     */
    public ProgressCallback getProgressCb() {
        return mProgressCb;
    }

    /**
     * Set backup callback.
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
     * Get backup callback.
     *
     * @return callback
     * @see ProgressCallback
     * @see #getProgressCb()
     * @see #setProgressCb(ProgressCallback)
     */
    public ProgressCallback getProgressEntriesCb() {
        return mProgressEntriesCb;
    }

    /**
     * Set backup callback.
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
     * Get the external dictionary that will be embedded into the backup file
     *
     * @return The dictionary containing the map of string key: value.
     * @see #setExternalDict(Map)
     */
    public Map<String, String> getExternalDict() {
        // Returns the live map; entries put into it become part of this config.
        return mExternalDict;
    }

    /**
     * Set the external dictionary that will be embedded into the backup file
     * <p>
     * The dictionary contains the map of string key: value. If the list is empty the dictionary will not be included
     * By default the dictionary is empty and not used.
     *
     * @param ExternalDict The dicitionary as a map of key-values.
     * @see #getExternalDict()
     */
    public void setExternalDict(Map<String, String> ExternalDict) {
        // Stored by reference and not checked for null.
        this.mExternalDict = ExternalDict;
    }
}

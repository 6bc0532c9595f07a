package com.calmetra.wmc.tellafriend;

import android.content.Context;

import com.dortatra.wcl.PhoneNumberUtils;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.UserAgentDefines;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.config.ConfigurationCache;
import com.calmetra.wmc.database.dao.TellAFriendDatabaseAdapter;
import com.calmetra.wmc.database.dao.TellAFriendRequestDatabaseAdapter;
import com.calmetra.wmc.database.entities.TellAFriendEntry;
import com.calmetra.wmc.database.entities.TellAFriendRequestEntry;
import com.calmetra.wmc.tellafriend.TellAFriendCallback.FetchTellAFriendStatusCallback;
import com.calmetra.wmc.tellafriend.TellAFriendCallback.NetworkTellAFriendRequestResultCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implementation for the Tell A Friend manager.
 */
public class TellAFriendManagerImpl implements ITellAFriendManager, NetworkTellAFriendRequestResultCallback {

    /**
     * Tag used for every log line written by this manager.
     */
    private static final String TAG = "TellAFriend"; // Logging constant

    /**
     * This is compared with the stored request-row count as an upper bound.
     */
    private static final long TELL_A_FRIEND_MAX_REQUESTS_PER_HOUR = 50;

    /**
     * Application context.
     */
    private Context mContext;

    /**
     * TellAFriend HTTP client.
     */
    private TellAFriendHTTPClient mTellAFriendHTTPClient;

    /**
     * Pending requests.
     */
    private HashMap<String, ArrayList<FetchTellAFriendStatusCallback>> mRequests;

    /**
     * Constructor.
     */
    public TellAFriendManagerImpl(Context context) {
        mContext = context;
        mTellAFriendHTTPClient = new TellAFriendHTTPClient();
        // The map is keyed by international-format msisdn. It is read and written only inside
        // synchronized methods of this object.
        mRequests = new HashMap<>();
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.tellafriend.ITellAFriendManager#fetchTellAFriendStatus
     *          (java.lang.String, com.calmetra.wmc.capabilities.Capabilities,
     *          com.calmetra.wmc.tellafriend.TellAFriendCallback.FetchTellAFriendStatusCallback)
     */
    @Override
    public void fetchTellAFriendStatus(String msisdn, Capabilities capabilities,
                                       FetchTellAFriendStatusCallback callback) {
        // Verify if the phone number is a recognized phone number and have capabilities
        // and are in RCSe users list. If so, do nothing, no invite need to be performed.
        if (capabilities == null || msisdn == null) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Invalid args");
            // Here the callback receives the msisdn exactly as passed, which may be null.
            callback.onFetchTellAFriendStatusCallback(msisdn, false, false);
            return;
        }
        String internationalMsisdn = PhoneNumberUtils.toInternationalFormat(msisdn);
        // A number that does not reach "+" form after conversion is treated as unrecognized. From
        // this point callbacks receive the converted number, not the caller's input.
        if (!internationalMsisdn.startsWith("+")) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                    "Invalid phone number. Should not be invited - msisdn: " + internationalMsisdn);
            callback.onFetchTellAFriendStatusCallback(internationalMsisdn, false, false);
            return;
        }
        if (capabilities.isRCSe()) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                    "User has capabilities. Should not be invited - msisdn: " + internationalMsisdn);
            callback.onFetchTellAFriendStatusCallback(internationalMsisdn, false, false);
            return;
        }
        // Verify if it was possible to fetch the user capabilities with UA_SC_OK OR with UA_SC_NOT_FOUND
        // If not, we don't send the request to tellAFriend
        if (capabilities.getStatusCode() != UserAgentDefines.UAStatusCode.UA_SC_OK &&
                capabilities.getStatusCode() != UserAgentDefines.UAStatusCode.UA_SC_NOT_FOUND) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                    "Temporary capabilities fetch failed. Should not be invited - msisdn: " +
                            internationalMsisdn);
            callback.onFetchTellAFriendStatusCallback(internationalMsisdn, false, false);
            return;
        }
        // Check if his information is already stored in the local database
        TellAFriendConfig config = ConfigurationCache.INSTANCE.getTellAFriendConfig();
        TellAFriendEntry tellAFriendEntry = getDatabaseEntry(internationalMsisdn);
        if (tellAFriendEntry != null) {
            List<String> ottMarketPrefixes = ConfigurationCache.INSTANCE.getOttMarketPrefixes();
            // Numbers matching the OTT whitelist are reported as recognized with the stored
            // invited flag. This happens regardless of the stored recognized flag or the entry's
            // age, so expiry is never checked for them.
            if (isOttMarketPrefixAllowed(ottMarketPrefixes, internationalMsisdn)) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                        "MSISDN prefix is ott market whitelisted. TellAFriend entry exists - msisdn: "
                                + internationalMsisdn + " invited: " + tellAFriendEntry.isInvited());
                callback.onFetchTellAFriendStatusCallback(internationalMsisdn, true,
                        tellAFriendEntry.isInvited());
                return;
            }
            // After we retrieve its data from database, verify if it is still valid,
            // based on defined expiration period
            Date now = new Date();
            int queryExpiry = config.getQueryExpiry();
            // queryExpiry is in seconds. The 1000L keeps the product in long arithmetic, for
            // example 86400 * 1000L = 86,400,000 ms. A value of 0 or less means stored entries
            // never expire.
            if (queryExpiry > 0 &&
                    now.getTime() - tellAFriendEntry.getTimestamp().getTime() > queryExpiry * 1000L) {
                // Info expired, perform network request
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                        "Stored info expired. Start new info request - msisdn: " + internationalMsisdn);
                startTellAFriendRequest(internationalMsisdn, config, callback);
            } else {
                // Info still valid, send stored data
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                        "Returning cached Tell a Friend info - msisdn: " + internationalMsisdn);
                callback.onFetchTellAFriendStatusCallback(internationalMsisdn,
                        tellAFriendEntry.isRecognized(), tellAFriendEntry.isInvited());
            }
        } else {
            // No stored information

            // If it does not exist, verify if his prefix is in the OTT market whitelist
            List<String> ottMarketPrefixes = ConfigurationCache.INSTANCE.getOttMarketPrefixes();
            if (isOttMarketPrefixAllowed(ottMarketPrefixes, internationalMsisdn)) {
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                        "MSISDN prefix is ott market whitelisted. TellAFriend entry does not exist - msisdn: "
                                + internationalMsisdn);
                // If allowed, add the entry to the local database (not invited)
                // and return that he is allowed for invites
                callback.onFetchTellAFriendStatusCallback(internationalMsisdn, true, false);
                updateOrAddDatabaseEntry(new TellAFriendEntry(internationalMsisdn, true, false,
                        new Date()));
            } else {
                // Perform TellAFriend request if is not
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                        "Start new info request - msisdn: " + internationalMsisdn);
                startTellAFriendRequest(internationalMsisdn, config, callback);
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.tellafriend.ITellAFriendManager
     *                                            #markAsInvited(java.lang.String)
     */
    @Override
    public boolean markAsInvited(String msisdn) {
        boolean isMarked;
        String internationalMsisdn = PhoneNumberUtils.toInternationalFormat(msisdn);
        // Try to grab the local stored entry
        TellAFriendEntry tellAFriendEntry = getDatabaseEntry(internationalMsisdn);
        // Only an existing entry can be marked. No entry is created for an unknown number, and
        // false is returned.
        if (tellAFriendEntry == null) {
            isMarked = false;
        } else {
            // If is found, change the invite flag to true and update the previous entry
            tellAFriendEntry.setInvited(true);
            updateOrAddDatabaseEntry(tellAFriendEntry);
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "User marked as invited - msisdn: "
                    + internationalMsisdn);
            isMarked = true;
        }
        return isMarked;
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.tellafriend.ITellAFriendManager#
     * needToCheckTellAFriendStatus(java.lang.String, com.calmetra.wmc.capabilities.Capabilities)
     */
    @Override
    public boolean needToCheckTellAFriendStatus(String msisdn, Capabilities capabilities) {
        // Verify if the phone number is a recognized phone number, is not in RCSe users list and
        // have capabilities. If not, no invite need to be performed.
        // Only consider users which capabilities status fetch returned UA_SC_OK OR with UA_SC_NOT_FOUND
        if(capabilities == null || msisdn==null) {
            return false;
        }
        // These are the same early rejections as fetchTellAFriendStatus. The endpoint and prefix
        // checks below are the ones fetchTellAFriendStatus applies only when it goes to the
        // network.
        if (!PhoneNumberUtils.toInternationalFormat(msisdn).startsWith("+") ||capabilities.isRCSe()
                || (capabilities.getStatusCode() != UserAgentDefines.UAStatusCode.UA_SC_OK &&
                capabilities.getStatusCode() != UserAgentDefines.UAStatusCode.UA_SC_NOT_FOUND)) {
            return false;
        }
        // Tell A Friend must be configured and allow the msisdn prefix
        TellAFriendConfig config = ConfigurationCache.INSTANCE.getTellAFriendConfig();
        if (config.getApiEndpoint().isEmpty() || config.getApiAuthEndpoint().isEmpty() ||
                !config.allowsPrefix(PhoneNumberUtils.toInternationalFormat(msisdn))) {
            return false;
        }
        // Look for the entry on the TellAFriend store
        TellAFriendEntry tellAFriendEntry = getDatabaseEntry(PhoneNumberUtils.toInternationalFormat(msisdn));
        // For an existing entry the OTT whitelist is not consulted. Only the invited flag and the
        // expiry decide whether to check again, and a non-expired entry returns false.
        if (tellAFriendEntry != null) {
            // If the entry exists and was already invited, don't check it again
            if (tellAFriendEntry.isInvited()) {
                return false;
            }

            // If the entry exists, but is expired. Need to recheck Tell a Friend status
            Date now = new Date();
            int queryExpiry = config.getQueryExpiry();
            if (queryExpiry > 0 &&
                    now.getTime() - tellAFriendEntry.getTimestamp().getTime() > queryExpiry * 1000L) {
                return true;
            }
        } else {
            // Without a stored entry, whitelisted numbers need no check, because
            // fetchTellAFriendStatus answers them locally.
            List<String> ottMarketPrefixes = ConfigurationCache.INSTANCE.getOttMarketPrefixes();
            if (isOttMarketPrefixAllowed(ottMarketPrefixes, PhoneNumberUtils.toInternationalFormat(msisdn))) {
                return false;
            }
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.tellafriend.ITellAFriendManager#canBeInvitedThroughBatchInvites
     *          (String msisdn)
     */
    @Override
    public boolean canBeInvitedThroughBatchInvites(String msisdn) {
        boolean canBeInvited;
        String internationalMsisdn = PhoneNumberUtils.toInternationalFormat(msisdn);
        // Check information for current msisdn on local database
        TellAFriendEntry tellAFriendEntry = getDatabaseEntry(internationalMsisdn);
        // This decision uses only the local entry, with no network lookup. A number never fetched,
        // or fetched and not recognized, cannot be batch invited.
        if (tellAFriendEntry == null || !tellAFriendEntry.isRecognized()) {
            canBeInvited = false;
        } else {
            // Batch invite states 3 and 2 cannot be invited again
            int currentBatchInviteState = BatchInvitesManager.getInstance().getState(
                    internationalMsisdn);
            canBeInvited = currentBatchInviteState != 3 &&
                    currentBatchInviteState != 2;
        }
        return canBeInvited;
    }

    /**
     * Check if the maximum number of requests was reached and start Tell A Friend request
     * for selected phone number
     *
     * @param msisdn The phone number in international format
     * @param config Tell A friend configuration parameters
     * @param callback The callback
     */
    private synchronized void startTellAFriendRequest(String msisdn,
                                                      TellAFriendConfig config,
                                                      FetchTellAFriendStatusCallback callback) {
        // Ensure current request is not already being handled
        if (mRequests.containsKey(msisdn)) {
            ArrayList<FetchTellAFriendStatusCallback> callbacks = mRequests.get(msisdn);
            callbacks.add(callback);
            return;
        }
        // Check if server address is empty
        if (config.getApiEndpoint().isEmpty() || config.getApiAuthEndpoint().isEmpty()) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                    "Empty configuration, API Endpoint must be defined. Should not be invited - msisdn: "
                            + msisdn);
            callback.onFetchTellAFriendStatusCallback(msisdn, false, false);
            return;
        }
        // Check if this entry is allowed or not
        if (!config.allowsPrefix(msisdn)) {
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                    "MSISDN prefix not recognized. Should not be invited - msisdn: " + msisdn);
            callback.onFetchTellAFriendStatusCallback(msisdn, false, false);
            return;
        }
        Date now = new Date();
        // Verify if there is space available on the local store to perform a new request
        int entriesCount = getRequestDatabaseCount();
        TellAFriendRequestEntry oldestEntry = getOldestRequestDatabaseEntry();
        // The oldest request row is recycled only when the count has reached
        // TELL_A_FRIEND_MAX_REQUESTS_PER_HOUR and that row is older than 60 * 60 * 1000 =
        // 3,600,000 ms. Otherwise, at the maximum the request is refused; below it a new row is
        // added, including when the count is -1 after a database failure.
        if (entriesCount >= TELL_A_FRIEND_MAX_REQUESTS_PER_HOUR &&
                oldestEntry != null &&
                now.getTime() - oldestEntry.getTimestamp().getTime() > 60 * 60 * 1000) {
            // Case 1: Maximum number of entries was reached but the oldest entry is older than 1 hour
            // Remove oldest entry and add the new one. Remove existing request pending with that msisdn and notify clients for failure

            // Notify the oldest entry client with failure and remove it
            if (mRequests.containsKey(oldestEntry.getMsisdn())) {
                // Any callers still waiting on the recycled row's msisdn are answered with failure
                // (false, false) and dropped. A later result for that number is then logged as
                // unrecognized and ignored.
                ArrayList<FetchTellAFriendStatusCallback> oldestEntryCallbacks = mRequests
                        .remove(oldestEntry.getMsisdn());
                for (FetchTellAFriendStatusCallback oldestEntryCallback : oldestEntryCallbacks) {
                    oldestEntryCallback.onFetchTellAFriendStatusCallback(
                            oldestEntry.getMsisdn(), false, false);
                }
            }
            // Update the oldest entry for the new one
            if (!replaceRequestDatabaseEntry(oldestEntry,
                    new TellAFriendRequestEntry(msisdn, now))) {
                // If something goes wrong with the local database, return failure
                ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                        "Failed to replace request database entry. Should not be invited - msisdn: "
                                + msisdn);
                callback.onFetchTellAFriendStatusCallback(msisdn, false, false);
                return;
            }
        } else if (entriesCount >= TELL_A_FRIEND_MAX_REQUESTS_PER_HOUR) {
            // Maximum number of requests within the last hour reached, return failure
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                    "Maximum number of requests reached. Should not be invited - msisdn: " + msisdn);
            callback.onFetchTellAFriendStatusCallback(msisdn, false, false);
            return;
        } else if (!addRequestDatabaseEntry(new TellAFriendRequestEntry(msisdn, now))) {
            // If something goes wrong with the local database, return failure
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG,
                    "Failed to add request database entry. Should not be invited - msisdn: " + msisdn);
            callback.onFetchTellAFriendStatusCallback(msisdn, false, false);
            return;
        }
        // Start the http client and add a pending request with the correspondent client callback
        ArrayList<FetchTellAFriendStatusCallback> callbacks = new ArrayList<>();
        callbacks.add(callback);
        // The pending entry is registered before the HTTP call. Both result callbacks ignore any
        // msisdn not in mRequests, so the entry must exist even if the client answers on this
        // thread. The synchronized lock is reentrant, so such an answer does not block.
        mRequests.put(msisdn, callbacks);
        mTellAFriendHTTPClient.checkIfVodafone(config, msisdn,
                TellAFriendManagerImpl.this);
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.tellafriend.TellAFriendCallback.
     * NetworkTellAFriendRequestResultCallback#onNetworkTellAFriendRequestFailureCallback(String)
     */
    @Override
    public synchronized void onNetworkTellAFriendRequestFailureCallback(String msisdn) {
        if (!mRequests.containsKey(msisdn)) {
            // Prevent notify clients for an invalid request
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Unrecognized request - msisdn: "
                    + msisdn);
            return;
        }
        // On network failure the stored entry is left untouched and its values are reported, or
        // false/false if there is none. An expired entry therefore stays expired and is looked up
        // again on the next fetch.
        boolean isRecognized = false;
        boolean alreadyInvited = false;
        // Verify if there is info available regarding this number
        TellAFriendEntry tellAFriendEntry = getDatabaseEntry(msisdn);
        if (tellAFriendEntry != null) {
            isRecognized = tellAFriendEntry.isRecognized();
            alreadyInvited = tellAFriendEntry.isInvited();
        }
        ArrayList<FetchTellAFriendStatusCallback> callbacks = mRequests.remove(msisdn);
        for (FetchTellAFriendStatusCallback callback : callbacks) {
            callback.onFetchTellAFriendStatusCallback(msisdn, isRecognized, alreadyInvited);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.calmetra.wmc.tellafriend.TellAFriendCallback.
     * NetworkTellAFriendRequestResultCallback#onNetworkTellAFriendRequestResultCallback(String , boolean)
     */
    @Override
    public synchronized void onNetworkTellAFriendRequestResultCallback(String msisdn, boolean result) {
        if (!mRequests.containsKey(msisdn)) {
            // Prevent notify clients for an invalid request
            ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "Unrecognized request - msisdn: "
                    + msisdn);
            return;
        }
        // The network result replaces only the recognized flag. The invited flag is carried over
        // from any stored entry, and the timestamp is reset to now, which restarts the expiry
        // window.
        boolean alreadyInvited = false;
        // Verify if there is info available regarding this number
        TellAFriendEntry savedTellAFriendEntry = getDatabaseEntry(msisdn);
        if (savedTellAFriendEntry != null) {
            alreadyInvited = savedTellAFriendEntry.isInvited();
        }
        // Add the new entry on local database, update it if already exists
        TellAFriendEntry tellAFriendEntry = new TellAFriendEntry(msisdn, result,
                alreadyInvited, new Date());
        updateOrAddDatabaseEntry(tellAFriendEntry);
        ArrayList<FetchTellAFriendStatusCallback> callbacks = mRequests.remove(msisdn);
        for (FetchTellAFriendStatusCallback callback : callbacks) {
            callback.onFetchTellAFriendStatusCallback(msisdn, result, alreadyInvited);
        }
    }

    /**
     * Tell A Friend entry database getter
     *
     * @param msisdn The phone number of the entry
     * @return The info entry
     */
    private TellAFriendEntry getDatabaseEntry(String msisdn) {
        TellAFriendEntry entry;
        try {
            // An IllegalStateException from the store is reported as "no entry". For
            // fetchTellAFriendStatus this leads to a network lookup rather than an error.
            entry = (TellAFriendEntry) TellAFriendDatabaseAdapter.getInstance().read(msisdn);
        } catch (IllegalStateException ex) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, ex.getMessage());
            entry = null;
        }
        return entry;
    }

    /**
     * Tell A Friend entry database setter
     *
     * @param entry The info to add
     * @return True if success, false otherwise
     */
    private boolean updateOrAddDatabaseEntry(TellAFriendEntry entry) {
        boolean res;
        try {
            TellAFriendDatabaseAdapter.getInstance().update(entry);
            res = true;
        } catch (IllegalStateException ex) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, ex.getMessage());
            res = false;
        }
        return res;
    }

    /**
     * Getter for the number of Tell A Friend request entries on database. Used to verify
     * how many requests were performed so far
     *
     * @return The number of entries, -1 on failure
     */
    private int getRequestDatabaseCount() {
        int count;
        try {
            count = TellAFriendRequestDatabaseAdapter.getInstance().count();
        } catch (IllegalStateException ex) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, ex.getMessage());
            // -1 never equals the hourly maximum, so a failed count always leads to the add path.
            count = -1;
        }
        return count;
    }

    /**
     * Getter for oldest entry on tell a friend request database
     *
     * @return The entry
     */
    private TellAFriendRequestEntry getOldestRequestDatabaseEntry() {
        TellAFriendRequestEntry entry;
        try {
            entry = (TellAFriendRequestEntry) TellAFriendRequestDatabaseAdapter.getInstance().readOldest();
        } catch (IllegalStateException ex) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, ex.getMessage());
            entry = null;
        }
        return entry;
    }

    /**
     * Change info for oldest entry on tell a friend request database
     *
     * @param oldEntry The entry to remove from the store
     * @param newEntry The new info which will be added
     *
     * @return true if success, false otherwise
     */
    private boolean replaceRequestDatabaseEntry(TellAFriendRequestEntry oldEntry,
                                                TellAFriendRequestEntry newEntry) {
        boolean replace;
        try {
            // Delete runs before create. If create throws, the old row is already gone and false
            // is returned.
            TellAFriendRequestDatabaseAdapter.getInstance().delete(oldEntry);
            TellAFriendRequestDatabaseAdapter.getInstance().create(newEntry);
            replace = true;
        } catch (IllegalStateException ex) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, ex.getMessage());
            replace = false;
        }
        return replace;
    }

    /**
     * Add an entry for tell a friend request database
     *
     * @param entry The new info which will be added
     *
     * @return true if success, false otherwise
     */
    private boolean addRequestDatabaseEntry(TellAFriendRequestEntry entry) {
        boolean add;
        try {
            TellAFriendRequestDatabaseAdapter.getInstance().create(entry);
            add = true;
        } catch (IllegalStateException ex) {
            ReportManagerAPI.log(LogLevel.LL_WARN, TAG, ex.getMessage());
            add = false;
        }
        return add;
    }

    /**
     * Evaluates if a prefix is on ott market allowed prefixes or not
     *
     * @param prefixes          allowed prefixes
     * @param msisdn            the msisdn to be analysed
     * @return boolean with the result of the evaluation
     */
    private boolean isOttMarketPrefixAllowed(List<String> prefixes, String msisdn) {
        boolean ottMarketCheck = false;
        // A null or empty prefix list matches nothing. Matching is a plain startsWith on the
        // international-format number.
        if (prefixes != null && !prefixes.isEmpty()) {
            for (String prefix : prefixes) {
                if (msisdn.startsWith(prefix)) {
                    ottMarketCheck = true;
                    break;
                }
            }
        }
        return ottMarketCheck;
    }
}

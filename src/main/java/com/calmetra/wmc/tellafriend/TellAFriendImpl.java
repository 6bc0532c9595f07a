/*
 * Decides whether a phone number should be offered an invitation and answers through a status
 * callback with recognized and invited flags plus a final flag. fetchTellAFriendStatus normalizes
 * the number and rejects invalid numbers and contacts whose capabilities rule them out. It then
 * answers from a stored ContactInvite entry, or calls requestStatus when there is no entry or the
 * entry has expired. requestStatus applies a stored-request limit, records each request, and parks
 * callbacks in pendingCallbacks keyed by number, so concurrent asks for one number share a single
 * network request. The requester reports back through the two synchronized network callbacks,
 * which store the result and release the parked callbacks.
 */
package com.calmetra.wmc.tellafriend;

import android.text.TextUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.UserAgentDefines;
import com.calmetra.wmc.capabilities.Capabilities;
import com.calmetra.wmc.config.ConfigurationCache2;
import com.calmetra.wmc.database.adapters.TellAFriendAdapter;
import com.calmetra.wmc.database.adapters.TellAFriendRequestAdapter;
import com.calmetra.wmc.database.entities.ContactInvite;
import com.calmetra.wmc.database.entities.MsisdnTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as both the InvitationStore that clients call and the NetworkRequestCallback handed to
 * the requester, so network answers come back to this same instance and its pendingCallbacks map.
 */
class TellAFriendImpl implements InvitationStore, TellAFriendCallbacks.NetworkRequestCallback {

    private final static String TAG = "TellAFriend";

    private TellAFriendRequester requester;

    /**
     * Maps a normalized msisdn to the callbacks waiting on its outstanding request; a key exists
     * only while that request is in flight, and every access after construction happens inside
     * synchronized methods that lock this instance.
     */
    private HashMap<String, ArrayList<TellAFriendCallbacks.StatusCallback>> pendingCallbacks;

    TellAFriendImpl() {
        requester = new TellAFriendRequester();
        pendingCallbacks = new HashMap<>();

    }

    @Override
    public void fetchTellAFriendStatus(String msisdn, String optionsFeatureTag, Capabilities capabilities,
                                       String imsi, TellAFriendCallbacks.StatusCallback callback) {
        // Each rejection below answers through the callback with all three flags false instead of
        // returning without a reply.
        if (capabilities == null || msisdn == null) {
            Logger.debug(TAG, "Invalid args");
            callback.onFetchTellAFriendStatusCallback(msisdn, false, false, false);
            return;
        }

        // Normalizing first makes cache lookups and pendingCallbacks keys match however the caller
        // formatted the number; a result still lacking a leading "+" is rejected before parsing.
        msisdn = COMLibApp.phoneUtils().toInternationalFormat(msisdn);
        if (!msisdn.startsWith("+") || !isValidNumber(msisdn)) {
            Logger.debug(TAG, "Invalid phone number. Should not be invited - msisdn: " + msisdn);
            callback.onFetchTellAFriendStatusCallback(msisdn, false, false, false);
            return;
        }

        // An RCSe contact is skipped only when no feature tag is requested or it already has the
        // tag; for example, with optionsFeatureTag "x" and capabilities lacking "x", the contact
        // falls through and may still be invited.
        if (capabilities.isRCSe() && (TextUtils.isEmpty(optionsFeatureTag) || capabilities.hasFeature(optionsFeatureTag))) {
            Logger.debug(TAG, "User has capabilities. Should not be invited - msisdn: " + msisdn);
            callback.onFetchTellAFriendStatusCallback(msisdn, false, false, false);
            return;
        }

        // Only capabilities fetched successfully or answered with "not found" are trusted
        if (capabilities.getStatusCode() != UserAgentDefines.UAStatusCode.UA_SC_OK &&
                capabilities.getStatusCode() != UserAgentDefines.UAStatusCode.UA_SC_NOT_FOUND) {
            Logger.debug(TAG, "Temporary capabilities fetch failed. Should not be invited - msisdn: " + msisdn);
            callback.onFetchTellAFriendStatusCallback(msisdn, false, false, false);
            return;
        }

        // The same config object is passed on to requestStatus, so its endpoint, prefix and expiry
        // checks all read one snapshot.
        TellAFriendConfig config = ConfigurationCache2.getInstance().getTellAFriendConfig();

        ContactInvite entry = readEntry(msisdn);
        if (entry != null) {
            // Whitelisted msisdns are always reported as recognized, keeping the stored invited flag
            List<String> whitelistedPrefixes = ConfigurationCache2.getInstance().getOttMarketPrefixes();
            // The whitelist check comes before the expiry check, so a whitelisted number with an
            // old stored timestamp is answered from the entry and never triggers a refresh.
            if (matchesAllowedPrefix(whitelistedPrefixes, msisdn)) {
                Logger.debug(TAG, "MSISDN prefix is ott market whitelisted. TellAFriend entry exists - msisdn: " + msisdn + " invited: " + entry.isInvited());
                callback.onFetchTellAFriendStatusCallback(msisdn, true, entry.isInvited(), false);
                return;
            }

            Date now = new Date();
            int expiryDelay = config.getQueryExpiry();
            // Expiry is in seconds, and zero or a negative value disables it. With 86400 and an
            // entry stored 90000 s ago, 90,000,000 ms exceeds 86,400,000 ms, so a new request
            // starts. The long cast keeps large expiries from overflowing int.
            if (expiryDelay > 0 && (now.getTime() - entry.getTimestamp().getTime()) > (long) expiryDelay * 1000) {
                Logger.debug(TAG, "Stored info expired. Start new info request - msisdn: " + msisdn);
                // The callback is answered later by a network callback, or immediately if
                // requestStatus rejects the number.
                requestStatus(msisdn, config, imsi, callback);
            } else {
                Logger.debug(TAG, "Returning cached Tell a Friend info - msisdn: " + msisdn);
                callback.onFetchTellAFriendStatusCallback(msisdn, entry.isRecognized(), entry.isInvited(), false);
            }
        } else {
            // If msisdn is whitelisted we should not execute the request
            // and return that the msisdn is recognized and not invited
            List<String> whitelistedPrefixes = ConfigurationCache2.getInstance().getOttMarketPrefixes();
            if (matchesAllowedPrefix(whitelistedPrefixes, msisdn)) {
                Logger.debug(TAG, "MSISDN prefix is ott market whitelisted. TellAFriend entry does not exist - msisdn: " + msisdn);
                callback.onFetchTellAFriendStatusCallback(msisdn, true, false, false);
                // Store the entry so that no request is made for this number later
                saveEntry(new ContactInvite(msisdn, true, false, new Date(), null));
            } else {
                Logger.debug(TAG, "Start new info request - msisdn: " + msisdn);
                requestStatus(msisdn, config, imsi, callback);
            }
        }
    }

    @Override
    public boolean markAsInvited(String msisdn) {
        // Only an existing entry is updated; a number that was never looked up returns false and
        // nothing is stored.
        msisdn = COMLibApp.phoneUtils().toInternationalFormat(msisdn);

        ContactInvite entry = readEntry(msisdn);
        if (entry == null) {
            return false;
        }

        entry.setInviteTimestamp(new Date());
        entry.setInvited(true);
        saveEntry(entry);

        Logger.debug(TAG, "User marked as invited - msisdn: " + msisdn);

        return true;
    }

    /**
     * Mirrors the gate in fetchTellAFriendStatus without callbacks, but any RCSe contact returns
     * false regardless of feature tag, and the endpoint and prefix checks that fetch leaves to
     * requestStatus happen here up front.
     */
    @Override
    public boolean needToCheckTellAFriendStatus(String msisdn, Capabilities capabilities) {
        if (capabilities == null || msisdn == null) {
            return false;
        }

        msisdn = COMLibApp.phoneUtils().toInternationalFormat(msisdn);
        if (!msisdn.startsWith("+") || !isValidNumber(msisdn)) {
            return false;
        }

        if (capabilities.isRCSe() || (
                capabilities.getStatusCode() != UserAgentDefines.UAStatusCode.UA_SC_OK &&
                        capabilities.getStatusCode() != UserAgentDefines.UAStatusCode.UA_SC_NOT_FOUND)) {
            return false;
        }

        TellAFriendConfig config = ConfigurationCache2.getInstance().getTellAFriendConfig();
        if (config.getApiEndpoint().isEmpty() || config.getApiAuthEndpoint().isEmpty() ||
                !config.allowsPrefix(msisdn)) {
            return false;
        }

        ContactInvite entry = readEntry(msisdn);
        if (entry != null) {
            // An invited entry never needs a new check, even when its timestamp has expired.
            if (entry.isInvited()) {
                return false;
            }

            Date now = new Date();
            int expiryDelay = config.getQueryExpiry();
            // Uses the same seconds-based expiry as fetch; with an expiry of zero or less, a
            // stored uninvited entry never needs rechecking.
            return expiryDelay > 0 &&
                    (now.getTime() - entry.getTimestamp().getTime()) > (long) expiryDelay * 1000;
        } else {
            // Whitelisted msisdns never need a request
            List<String> whitelistedPrefixes = ConfigurationCache2.getInstance().getOttMarketPrefixes();
            // A number with no entry needs a check unless a whitelisted prefix matches it.
            return !matchesAllowedPrefix(whitelistedPrefixes, msisdn);
        }
    }

    @Override
    public boolean canBeInvitedThroughBatchInvites(String msisdn) {
        msisdn = COMLibApp.phoneUtils().toInternationalFormat(msisdn);
        ContactInvite entry = readEntry(msisdn);
        // Only a stored entry marked recognized can qualify; the batch state then excludes the two
        // listed values.
        if (entry != null && entry.isRecognized()) {
            // Numbers in batch invite states 3 or 2 can't be invited
            int batchUploadState = BatchInvitesManager.getInstance().getState(msisdn);
            return batchUploadState != 3 &&
                    batchUploadState != 2;
        }
        return false;
    }

    @Override
    public boolean clearInvitationDate(String msisdn) {
        msisdn = COMLibApp.phoneUtils().toInternationalFormat(msisdn);
        ContactInvite entry = readEntry(msisdn);
        if (entry == null) {
            return false;
        }
        // Only the date is cleared; the invited flag stays as it was.
        entry.setInviteTimestamp(null);
        saveEntry(entry);

        return true;
    }

    @Override
    public Date getInvitationDate(String msisdn) {
        msisdn = COMLibApp.phoneUtils().toInternationalFormat(msisdn);
        ContactInvite entry = readEntry(msisdn);
        // Returns null both for a missing entry and for an entry that has no invite date.
        return entry == null ? null : entry.getInviteTimestamp();
    }

    @Override
    public void setInvitationDate(String msisdn, Date date) {
        msisdn = COMLibApp.phoneUtils().toInternationalFormat(msisdn);
        ContactInvite entry = readEntry(msisdn);
        // A missing entry is left missing; no entry is created just to hold the date.
        if (entry != null) {
            entry.setInviteTimestamp(date);
            saveEntry(entry);
        }
    }

    /**
     * Synchronized so that checking and registering pendingCallbacks cannot interleave with
     * another caller or with the network callbacks, which would start two requests for one number.
     */
    private synchronized void requestStatus(String msisdn, TellAFriendConfig config, String imsi,
                                            TellAFriendCallbacks.StatusCallback callback) {
        // Return before making any request if there is already a pending one for the same msisdn
        if (pendingCallbacks.containsKey(msisdn)) {
            // A callback that joins an existing request skips the endpoint, prefix and rate-limit
            // checks and receives the first request's answer.
            pendingCallbacks.get(msisdn).add(callback);
            return;
        }

        if (config.getApiEndpoint().isEmpty() || config.getApiAuthEndpoint().isEmpty()) {
            Logger.debug(TAG, "Empty configuration, API Endpoint must be defined. Should not be invited - msisdn: " + msisdn);
            callback.onFetchTellAFriendStatusCallback(msisdn, false, false, false);
            return;
        }

        if (!config.allowsPrefix(msisdn)) {
            Logger.debug(TAG, "MSISDN prefix not recognized. Should not be invited - msisdn: " + msisdn);
            callback.onFetchTellAFriendStatusCallback(msisdn, false, false, false);
            return;
        }

        // countRequests returns -1 on storage failure, which is below 50, so that case goes to
        // the add branch.
        Date now = new Date();
        int requests = countRequests();
        MsisdnTime oldest = readOldestRequest();

        // With 50 or more stored requests, the oldest one is replaced once it is older than one hour
        if (requests >= 50L &&
                oldest != null &&
                (now.getTime() - oldest.getTimestamp().getTime()) > 3600000L) {
            // Evicting the oldest slot also answers its still-waiting callbacks with all-false
            // flags; that number's later network answer finds no key and is logged as
            // unrecognized. With 50 stored, an oldest entry two hours old is replaced, while one
            // thirty minutes old hits the limit branch.
            if (pendingCallbacks.containsKey(oldest.getMsisdn())) {
                for (TellAFriendCallbacks.StatusCallback oldCallback : pendingCallbacks.remove(oldest.getMsisdn())) {
                    oldCallback.onFetchTellAFriendStatusCallback(oldest.getMsisdn(), false, false, false);
                }
            }

            // Delete and create run as separate adapter calls, and a failure in either is reported
            // as false.
            if (!replaceRequest(oldest, new MsisdnTime(msisdn, now))) {
                Logger.debug(TAG, "Failed to replace request database entry. Should not be invited - msisdn: " + msisdn);
                callback.onFetchTellAFriendStatusCallback(msisdn, false, false, false);
                return;
            }
        } else if (requests >= 50L) {
            Logger.debug(TAG, "Request limit reached. Should not be invited - msisdn: " + msisdn);
            callback.onFetchTellAFriendStatusCallback(msisdn, false, false, false);
            return;
        } else {
            if (!addRequest(new MsisdnTime(msisdn, now))) {
                Logger.debug(TAG, "Failed to add request database entry. Should not be invited - msisdn: " + msisdn);
                callback.onFetchTellAFriendStatusCallback(msisdn, false, false, false);
                return;
            }
        }

        // The key is registered before the requester is called, so an answer delivered on the same
        // thread finds it; the lock is reentrant, so that answer does not block.
        ArrayList<TellAFriendCallbacks.StatusCallback> list = new ArrayList<>();
        list.add(callback);
        pendingCallbacks.put(msisdn, list);
        requester.checkIsVodafone(config, msisdn, imsi, this);
    }

    @Override
    public synchronized void onNetworkTellAFriendRequestFailureCallback(String msisdn, int reason) {
        // Answers for numbers with no pending key, because the key was evicted or already
        // answered, are dropped.
        if (!pendingCallbacks.containsKey(msisdn)) {
            Logger.debug(TAG, "Unrecognized request - msisdn: " + msisdn);
            return;
        }

        boolean isRecognized = false;
        boolean isInvited = false;
        // A failure reports the previously stored flags, or false when there is no entry, and
        // leaves the stored entry and its timestamp unchanged.
        ContactInvite entry = readEntry(msisdn);
        if (entry != null) {
            isRecognized = entry.isRecognized();
            isInvited = entry.isInvited();
        }

        for (TellAFriendCallbacks.StatusCallback callback : pendingCallbacks.remove(msisdn)) {
            // The last flag is true for any reason other than 200; for example, reason 500 gives
            // true and 200 gives false.
            callback.onFetchTellAFriendStatusCallback(msisdn, isRecognized, isInvited, reason != 200);
        }
    }

    @Override
    public synchronized void onNetworkTellAFriendRequestResultCallback(String msisdn, boolean isRecognized) {
        if (!pendingCallbacks.containsKey(msisdn)) {
            Logger.debug(TAG, "Unrecognized request - msisdn: " + msisdn);
            return;
        }

        // The invited flag and invite date carry over from any previous entry, while the
        // recognized flag is replaced and the timestamp is reset to now, which restarts the expiry
        // window.
        boolean isInvited = false;
        ContactInvite entry = readEntry(msisdn);
        if (entry != null) {
            isInvited = entry.isInvited();
        }
        Date inviteDate = null;
        if (entry != null) {
            inviteDate = entry.getInviteTimestamp();
        }
        saveEntry(new ContactInvite(msisdn, isRecognized, isInvited, new Date(), inviteDate));

        // remove returns the list and deletes the key in one step, so any later answer for this
        // number is treated as unrecognized.
        for (TellAFriendCallbacks.StatusCallback callback : pendingCallbacks.remove(msisdn)) {
            callback.onFetchTellAFriendStatusCallback(msisdn, isRecognized, isInvited, false);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Invitation store data access
    // ---------------------------------------------------------------------------------------------

    private ContactInvite readEntry(String msisdn) {
        // An IllegalStateException from storage is logged and reported as null, which callers
        // treat the same as no entry.
        try {
            return (ContactInvite) TellAFriendAdapter.getInstance().read(msisdn);
        } catch (IllegalStateException ex) {
            Logger.warn(TAG, ex.getMessage());
            return null;
        }
    }

    private boolean saveEntry(ContactInvite contactInvite) {
        // Returns false on storage failure; callers in this class ignore the result, so a failed
        // save is only logged.
        try {
            TellAFriendAdapter.getInstance().update(contactInvite);
            return true;
        } catch (IllegalStateException ex) {
            Logger.warn(TAG, ex.getMessage());
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Rate limiter data access
    // ---------------------------------------------------------------------------------------------

    private int countRequests() {
        try {
            // The row count drives the 50-request limit in requestStatus.
            return TellAFriendRequestAdapter.getInstance().count();
        } catch (IllegalStateException ex) {
            Logger.warn(TAG, ex.getMessage());
            return -1;
        }
    }

    private MsisdnTime readOldestRequest() {
        try {
            // Null comes back either for an empty table or on failure; in both cases requestStatus
            // does not evict.
            return (MsisdnTime) TellAFriendRequestAdapter.getInstance().readOldest();
        } catch (IllegalStateException ex) {
            Logger.warn(TAG, ex.getMessage());
            return null;
        }
    }

    private boolean replaceRequest(MsisdnTime oldMsisdnTime, MsisdnTime newMsisdnTime) {
        try {
            // The old row is removed before the new one is created, keeping the stored count
            // unchanged on success.
            TellAFriendRequestAdapter.getInstance().delete(oldMsisdnTime);
            TellAFriendRequestAdapter.getInstance().create(newMsisdnTime);
            return true;
        } catch (IllegalStateException ex) {
            Logger.warn(TAG, ex.getMessage());
            return false;
        }
    }

    private boolean addRequest(MsisdnTime msisdnTime) {
        try {
            TellAFriendRequestAdapter.getInstance().create(msisdnTime);
            return true;
        } catch (IllegalStateException ex) {
            Logger.warn(TAG, ex.getMessage());
            return false;
        }
    }

    private boolean matchesAllowedPrefix(List<String> allowedPrefixes, String msisdn) {
        // A null or empty list matches nothing. Each prefix is compared as plain text against the
        // normalized number, so "+44" matches "+447…", and the first match returns true.
        if (allowedPrefixes == null || allowedPrefixes.isEmpty()) {
            return false;
        }
        for (String prefix : allowedPrefixes) {
            if (msisdn.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    private boolean isValidNumber(String msisdn) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
        try {
            // With an empty default region, parsing depends on the number carrying its own country
            // code, which the earlier "+" check ensures.
            phoneUtil.parse(msisdn, "", phoneNumber);
        } catch (NumberParseException e) {
            return false;
        }
        // Validity comes from libphonenumber's metadata for the parsed number's region, so a
        // well-formed but wrong-length number returns false.
        return phoneUtil.isValidNumber(phoneNumber);
    }
}

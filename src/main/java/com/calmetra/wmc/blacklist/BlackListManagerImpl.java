/*
 * Implements the black list manager by forwarding each request to BlacklistAPI, always with every
 * black list tag set, and logging block and unblock requests at debug level. Contact variants loop
 * over the contact's numbers and hand the caller's callback only to the final number's call.
 * Queries read a number's tag mask and treat anything other than the no-tags value as blocked. The
 * multi-number checks build on the single-number isBlocked.
 */
package com.calmetra.wmc.blacklist;

import com.dortatra.wcl.BlackListDefinitions;
import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.contacts.entities.Contact;
import com.calmetra.wmc.contacts.entities.PhoneNumber;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class containing all common operations that are related with the black list
 */
public class BlackListManagerImpl implements IBlackListManager {

    private final static String TAG = "BlackListManager";

    @Override public void block(URI number, BlacklistAPI.BlacklistOperationCallback cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Blocking number: " + number);
        BlacklistAPI.addToBlacklistWithCallback(cb, number,
                BlackListDefinitions.BlackListTags.BLACKLIST_ALL_TAGS.value());
    }

    /**
     * When the contact has no numbers the loop never runs, so no BlacklistAPI call is made and cb
     * is never invoked.
     */
    @Override public void block(Contact contact, BlacklistAPI.BlacklistOperationCallback cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Blocking contact: " + contact);
        for (int i = 0; i < contact.getNumbersCount(); i++) {
            PhoneNumber phoneNumber = contact.getNumbers().get(i);
            if ( i < contact.getNumbersCount() - 1 ) { // Only add callback to last add to blacklist call
                BlacklistAPI.addToBlacklist(phoneNumber.toUri(),
                        BlackListDefinitions.BlackListTags.BLACKLIST_ALL_TAGS.value());
            } else {
                BlacklistAPI.addToBlacklistWithCallback(cb, phoneNumber.toUri(),
                        BlackListDefinitions.BlackListTags.BLACKLIST_ALL_TAGS.value());
            }
        }
    }

    @Override public void unblock(URI number, BlacklistAPI.BlacklistOperationCallback cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unblocking number: " + number);
        BlacklistAPI.removeFromBlacklistWithCallback(cb, number,
                BlackListDefinitions.BlackListTags.BLACKLIST_ALL_TAGS.value());
    }

    /**
     * Mirrors block(Contact): for a contact with zero numbers nothing is removed and cb is never
     * invoked.
     */
    @Override public void unblock(Contact contact, BlacklistAPI.BlacklistOperationCallback cb) {
        ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "Unblocking contact: " + contact);
        for (int i = 0; i < contact.getNumbersCount(); i++) {
            PhoneNumber phoneNumber = contact.getNumbers().get(i);
            if ( i < contact.getNumbersCount() - 1 ) { // Only add callback to last remove from blacklist call
                BlacklistAPI.removeFromBlacklist(phoneNumber.toUri(),
                        BlackListDefinitions.BlackListTags.BLACKLIST_ALL_TAGS.value());
            } else {
                BlacklistAPI.removeFromBlacklistWithCallback(cb, phoneNumber.toUri(),
                        BlackListDefinitions.BlackListTags.BLACKLIST_ALL_TAGS.value());
            }
        }
    }

    /**
     * A null number is reported as not blocked without querying the API, so callers may pass
     * unresolved URIs.
     */
    @Override public boolean isBlocked(URI number) {
        return number != null && BlacklistAPI.getBlacklistMask(number) !=
                BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.value();
    }

    /**
     * A contact counts as blocked only if it has at least one number and every number is blocked.
     * With numbers A blocked and B unblocked, the loop returns false at B. With no numbers, the
     * loop is skipped, the count is 0 and the result stays false.
     */
    @Override public boolean isBlocked(Contact contact) {
        boolean result = false;
        for (PhoneNumber number : contact.getNumbers()) {
            if (!isBlocked(number.toUri())) {
                return result;
            }
        }
        if (contact.getNumbersCount() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Stops at the first blocked number; an empty list yields false.
     */
    @Override public boolean hasBlockedNumbers(List<URI> numbers) {
        for (URI number : numbers) {
            if (isBlocked(number)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts entries one by one, so a number listed twice is counted twice, and a null entry
     * counts as not blocked.
     */
    @Override public int blockedNumbersCount(List<URI> numbers) {
        int blockedNumbers = 0;
        for (URI number : numbers) {
            if (isBlocked(number)) {
                blockedNumbers++;
            }
        }
        return blockedNumbers;
    }

    @Override public Set<URI> getBlockedNumbers() {
        Set<URI> blockedNumbers = new HashSet<>();
        Map<URI, Long> blackList = BlacklistAPI.getBlacklist();
        for (Map.Entry<URI, Long> entry : blackList.entrySet()) {
            // The Long mask is unboxed and compared with the no-tags ordinal; only entries whose
            // mask differs are kept.
            if (entry.getValue() != BlackListDefinitions.BlackListTags.BLACKLIST_NO_TAGS.ordinal()) {
                blockedNumbers.add(entry.getKey());
            }
        }
        return blockedNumbers;
    }

    @Override public int getTotalBlockedNumbersCount() {
        // Rebuilds the whole blocked set on every call, so the cost grows with the size of the
        // black list.
        return getBlockedNumbers().size();
    }
}

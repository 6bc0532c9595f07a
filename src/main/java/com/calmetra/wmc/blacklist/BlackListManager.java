package com.calmetra.wmc.blacklist;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.PeerAPI;

import java.util.List;

/**
 * Black list manager is responsible for the numbers and contacts we don't want to receive communications from
 */
public interface BlackListManager {

    /**
     * Block number.
     *
     * @param uri      uri to be blocked
     * @param callback callback for this operation's response
     */
    void block(URI uri, PeerAPI.PeerOperationCallback callback);

    /**
     * Unblock number.
     *
     * @param uri      uri to be unblocked
     * @param callback callback for this operation's response
     */
    void unblock(URI uri, PeerAPI.PeerOperationCallback callback);

    /**
     * Check if a uri is blocked.
     *
     * @param uri the phone number identifier, to be checked
     * @return boolean with result -> true if number is blocked, false otherwise
     */
    boolean isBlocked(URI uri);

    /**
     * Check if a contact is blocked.
     *
     * @param contact the contact info, to be checked if its blocked
     * @return boolean with result -> true if the contact is blocked, false otherwise
     */
    boolean isBlocked(Contact contact);

    /**
     * Gets the total number of blocked numbers from the list of the provided Uri
     *
     * @param peerInfos List of uris
     * @return the total of blocked contacts
     */
    int blockedNumbersCount(final List<URI> peerInfos);

    /**
     * Returns all the blocked numbers
     *
     * @return List of numbers
     */
    List<String> getBlockedStringNumbers();

    /**
     * Gets the total number of blocked numbers
     *
     * @return the total of blocked contact numbers
     */
    int getTotalBlockedNumbersCount();
}

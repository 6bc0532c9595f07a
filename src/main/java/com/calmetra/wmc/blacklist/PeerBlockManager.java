/*
 * Implements the blacklist contract by delegating every block, unblock, lookup and listing to the
 * peer API of the core library instance, logging block and unblock requests. Contact checks are
 * built on the per-number check: a contact counts as blocked only when it has numbers and every
 * one of them is blocked.
 */
package com.calmetra.wmc.blacklist;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.PeerAPI;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class PeerBlockManager implements BlackListManager {

    /**
     * {@inheritDoc}
     */
    @Override
    public void block(URI uri, PeerAPI.PeerOperationCallback callback) {
        Logger.debug("BlackListManager", "Blocking number: " + uri);
        COMLibApp.comLibCoreInstance().apis().peer().blockPeer(callback, uri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unblock(URI uri, PeerAPI.PeerOperationCallback callback) {
        Logger.debug("BlackListManager", "Unblocking number: " + uri);
        COMLibApp.comLibCoreInstance().apis().peer().unblockPeer(callback, uri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBlocked(final URI uri) {
        // A null URI is reported as not blocked without asking the peer API.
        return uri != null && COMLibApp.comLibCoreInstance().apis().peer().isPeerBlocked(uri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isBlocked(Contact contact) {
        boolean blocked = false;
        // Returns false at the first number that is not blocked; for numbers A blocked and B not
        // blocked the result is false.
        for (PhoneNumber phoneNumber : contact.getNumbers()) {
            if (!isBlocked(phoneNumber.toUri())) {
                return blocked;
            }
        }

        // The count check makes a contact with no numbers not blocked, although the loop above
        // found no unblocked number.
        blocked = contact.getNumbersCount() > 0;

        return blocked;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int blockedNumbersCount(final List<URI> peerInfos) {
        int count = 0;
        for (URI uri : peerInfos) {
            // Null entries count as not blocked, since isBlocked(URI) returns false for null.
            count = isBlocked(uri) ? count + 1 : count;
        }
        return count;
    }

    /**
     * Gets the blocked numbers.
     *
     * @return a set with all blocked numbers
     */
    public Set<URI> getBlockedNumbers() {
        Set<URI> numbers = new HashSet<>();
        // Copying into a HashSet drops URIs that compare equal, so the total counts each blocked
        // number once while getBlockedStringNumbers keeps the peer API's list as returned.
        numbers.addAll(COMLibApp.comLibCoreInstance().apis().peer().getBlockedPeers());
        return numbers;
    }

    @Override
    public List<String> getBlockedStringNumbers() {
        List<String> blockedStringNumbers = new ArrayList<>();

        List<URI> blockNumbers =
                COMLibApp.comLibCoreInstance().apis().peer().getBlockedPeers();

        for (URI uri : blockNumbers) {
            blockedStringNumbers.add(uri.getUsername());
        }

        return blockedStringNumbers;
    }

    @Override
    public int getTotalBlockedNumbersCount() {
        return getBlockedNumbers().size();
    }
}

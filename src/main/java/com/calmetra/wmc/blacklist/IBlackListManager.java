package com.calmetra.wmc.blacklist;

import com.dortatra.wcl.BlacklistAPI;
import com.dortatra.wcl.URI;
import com.calmetra.wmc.contacts.entities.Contact;

import java.util.List;
import java.util.Set;

/**
 * Interface for manage all methods that are related with the black list
 */
public interface IBlackListManager {

    /**
     * Add number to black list
     * @param number Instance of {@link URI}
     * @param cb Callback invoked when the operation completes
     */
    public void block(URI number, BlacklistAPI.BlacklistOperationCallback cb);

    /**
     * Adds all numbers to black list
     * @param contact Instance of {@link Contact}
     * @param cb Callback invoked when the last number has been added
     */
    public void block(Contact contact, BlacklistAPI.BlacklistOperationCallback cb);

    /**
     * Removes number from black list
     * @param number URI to be removed
     * @param cb Callback invoked when the operation completes
     */
    public void unblock(URI number, BlacklistAPI.BlacklistOperationCallback cb);

    /**
     * Removes all numbers from black list
     * @param contact Instance of {@link Contact}
     * @param cb Callback invoked when the last number has been removed
     */
    public void unblock(Contact contact, BlacklistAPI.BlacklistOperationCallback cb);

    /**
     * Verify if number is blocked
     * @param number Instance of {@link URI}
     * @return True if number is blocked, false otherwise
     */
    boolean isBlocked(URI number);

    /**
     * Verify if a contact is blocked
     * @param contact Instance of {@link Contact}
     * @return True if the contact has numbers and all of them are blocked, false otherwise
     */
    boolean isBlocked(Contact contact);

    /**
     * Check if contains any blocked number
     * @param numbers Instance of {@link List} of numbers
     * @return True if contains numbers blocked, false otherwise
     */
    boolean hasBlockedNumbers(List<URI> numbers);

    /**
     * Get the number of blocked numbers in a list
     * @param numbers Instance of {@link List} of numbers
     * @return Instance of {@link Integer} containing the number of numbers blocked
     */
    int blockedNumbersCount(List<URI> numbers);

    /**
     * Get a {@link Set} with all blocked numbers
     * @return Instance of {@link Set} with Uris blocked
     */
    Set<URI> getBlockedNumbers();

    /**
     * Get the total number of numbers blocked
     * @return Instance of {@link Integer} containing the number of numbers blocked
     */
    int getTotalBlockedNumbersCount();
}

package com.calmetra.wmc.webaccess.interfaces;

import android.graphics.Bitmap;

import com.calmetra.wmc.webaccess.listeners.WebAccessContactsEventsListener;
import com.calmetra.wmc.webaccess.objects.WebContact;
import com.calmetra.wmc.webaccess.objects.WebUri;

import java.util.List;

/**
 * Address book access. getContacts and getMostContacted are paged by offset and limit; with offset
 * 40, limit 20 and 50 contacts, a page holds at most the remaining 10. blockNumbers and
 * unblockNumbers return nothing. Block status changes are announced per number through
 * onNumberBlocked and onNumberUnblocked on the contacts listener.
 */
public interface IWebAccessContacts
{
    /**
     * Subscribe to the web access contacts component for event notification.
     *
     * @param listener see {@link WebAccessContactsEventsListener}.
     */
    void subscribe(WebAccessContactsEventsListener listener);

    /**
     * Unsubscribe to the web access contacts component for event notification.
     */
    void unsubscribe();

    /**
     * Get all the contacts from address book.
     *
     * @param offset   offset.
     * @param limit    limit.
     * @param callback result callback, see {@link ContactsLoadedCallback}.
     */
    void getContacts(int offset, int limit, ContactsLoadedCallback callback);

    /**
     * Get the most contacted contacts.
     *
     * @param offset   offset.
     * @param limit    limit.
     * @param callback result callback, see {@link MostContactedLoadedCallback}.
     */
    void getMostContacted(int offset, int limit, MostContactedLoadedCallback callback);

    /**
     * Get one contact from address book.
     *
     * @param contactUri contact destination uri.
     */
    WebContact getContact(String contactUri);

    /**
     * Get the avatar of a contact.
     *
     * @param id       contact id.
     * @param number   contact number.
     * @param callback result callback, see {@link AvatarLoadedCallback}.
     */
    void getContactAvatar(long id, String number, AvatarLoadedCallback callback);

    /**
     * Get a contact background color.
     *
     * @param contactId contact id.
     * @return hex string color.
     */
    String getContactBackgroundColor(long contactId);

    /**
     * Get a number background color.
     *
     * @param number destination number.
     * @return hex string color.
     */
    String getNumberBackgroundColor(String number);

    /**
     * Get the list of blocked numbers.
     *
     * @return list of blocked number.
     */
    List<String> getBlockedNumbers();

    /**
     * Block a list of numbers.
     *
     * @param numbers list of numbers.
     */
    void blockNumbers(List<String> numbers);

    /**
     * Unblock a list of numbers.
     *
     * @param numbers list of numbers.
     */
    void unblockNumbers(List<String> numbers);

    /**
     * Callback used to get the list of most contacted contacts.
     */
    public interface MostContactedLoadedCallback
    {
        /**
         * Called after the most contacted contacts list is loaded.
         *
         * @param contacts list of contacts.
         */
        void onMostContacted(List<WebUri> contacts);
    }

    /**
     * Callback used to get the list of contacts.
     */
    public interface ContactsLoadedCallback
    {
        /**
         * Called after the contacts list is loaded.
         *
         * @param contacts list of contacts.
         */
        void onContacts(List<WebContact> contacts, int total);
    }

    /**
     * Callback used to get the avatar of a contact.
     */
    public interface AvatarLoadedCallback
    {
        /**
         * Called after the avatar is loaded.
         *
         * @param number contact destination.
         * @param avatar contact avatar.
         */
        void onAvatarLoaded(String number, Bitmap avatar);
    }
}

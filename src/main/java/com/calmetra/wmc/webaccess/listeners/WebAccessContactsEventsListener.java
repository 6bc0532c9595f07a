package com.calmetra.wmc.webaccess.listeners;

import android.graphics.Bitmap;

import com.calmetra.wmc.webaccess.objects.WebContact;

/**
 * Events from the contacts component. A deletion passes only the contact id, while additions and
 * changes pass the full contact. A photo change carries the new bitmap together with the contact
 * id and number.
 */
public interface WebAccessContactsEventsListener
{
    /**
     * Called after a change in a contact.
     *
     * @param contact contact that ocurred the change.
     */
    void onContactChanged(WebContact contact);

    /**
     * Called after a new contact is added.
     *
     * @param contact contact that was added.
     */
    void onContactAdded(WebContact contact);

    /**
     * Called after a contact is deleted.
     *
     * @param contactId id of the contact that was deleted.
     */
    void onContactDeleted(long contactId);

    /**
     * Called when a contact photo is updated.
     *
     * @param number the number of the contact that got the photo updated.
     * @param bitmap the bitmap.
     * @param id     the contact id that got the change.
     */
    void onContactPhotoChanged(long id, String number, Bitmap bitmap);

    /**
     * Called when a number block status change.
     *
     * @param number : the number that got set to blocked
     */
    void onNumberBlocked(String number);

    /**
     * Called when a number block status change.
     *
     * @param number : the number that don't got set to blocked.
     */
    void onNumberUnblocked(String number);
}

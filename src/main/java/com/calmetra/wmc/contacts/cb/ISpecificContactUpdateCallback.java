/*
 * Update callback that reports a change, a deletion or a photo change for one contact id.
 */
package com.calmetra.wmc.contacts.cb;

public interface ISpecificContactUpdateCallback extends IBaseContactUpdateCallback {

    void onContactChanged(long contactId);

    void onContactDeleted(long contactId);

    void onContactPhotoChanged(long contactId);
}

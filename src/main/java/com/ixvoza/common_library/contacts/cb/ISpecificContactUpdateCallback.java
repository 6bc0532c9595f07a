package com.ixvoza.common_library.contacts.cb;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.ixvoza.common_library.contacts.entities.ContactReference;

/**
 * A callback interface designed for applications that want to be notified about specific contacts. Specific contacts are
 * identified by means of the specific {@link ContactReference}-s passed when subscribing via
 * {@link com.ixvoza.common_library.contacts.IContactsAPI#subscribeContactChanges(ISpecificContactUpdateCallback, ContactReference)}.
 */
public interface ISpecificContactUpdateCallback extends IBaseContactUpdateCallback {

    /**
     * Called when a contact has been deleted from the storage.
     *
     * @param cr                         The contact that has been deleted.
     */
    @UiThread void onContactDeleted(@NonNull ContactReference cr);

    /**
     * Called when a contact's photo has been updated.
     *
     * @param id                         The contact's id whose photo has been updated.
     */
    @UiThread void onContactPhotoChanged(long id);

    /**
     * Called when any of the information associated with a contact have changed (besides the contact's photo).
     *
     * @param id                         The contact's id whose information has been updated.
     */
    @UiThread void onContactChanged(long id);
}

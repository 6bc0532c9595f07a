package com.ixvoza.common_library.contacts.cb;

import android.support.annotation.NonNull;
import android.support.annotation.UiThread;

import com.ixvoza.common_library.contacts.entities.Contact;

/**
 * A callback interface designed for applications that want to be notified about all events related to any operation that
 * may happen on contacts.
 */
public interface IGeneralContactUpdateCallback extends IBaseContactUpdateCallback {

    /**
     * Called when a contact has been deleted from the Local Contacts Storage store.
     *
     * @param id                         The contact's id which has been deleted.
     */
    @UiThread void onContactDeleted(long id);

    /**
     * Called when a contact has been added to the Local Contacts Storage store.
     *
     * @param contact                    The contact that has been added.
     */
    @UiThread void onContactAdded(@NonNull Contact contact);

    /**
     * Called when contacts change.
     */
    @UiThread void onContactsChanged();
}

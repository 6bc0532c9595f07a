package com.ixvoza.common_library.contacts.cb;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.ContactPhotoBitmap;

/**
 * A callback interface to be implemented by the instances that want to be notified about a specific contact's details and photo being loaded.
 */
public interface IContactLoadedCallback {

    /**
     * Called when a specific contact has had its photo loaded and decoded.
     *
     * @param id                         The contact's id whose photo has been loaded.
     * @param avatar                     The contact's photo.
     */
    @UiThread void onPhotoLoaded(long id, @NonNull ContactPhotoBitmap avatar);

    /**
     * Called when a specific contact has had its details (i.e. all of its numbers, with their corresponding types, names, etc) loaded.
     *
     * @param contactDetails             The contact details. This can be <code>null</code> in case there is no contact.
     */
    @UiThread void onDetailsLoaded(@Nullable Contact contactDetails);
}

/*
 * Reports a contact's details, and separately its photo by id, as each loads.
 */
package com.calmetra.wmc.contacts.cb;

import com.calmetra.wmc.contacts.entities.Contact;

public interface IContactLoadedCallback {

    void onDetailsLoaded(Contact contact);

    void onPhotoLoaded(long contactId);
}

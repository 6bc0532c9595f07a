/*
 * Single callback signalled once a contact list has finished loading.
 */
package com.calmetra.wmc.contacts.cb;

public interface IContactListLoadedCallback {

    void onContactListLoaded();
}

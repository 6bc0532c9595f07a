/*
 * Declares the operations a contact selection handler provides: toggling or selecting a contact or
 * number, refreshing or dropping a contact, updating its photos, and returning its host
 * FragmentActivity.
 */
package com.calmetra.wmc.contacts.a;

import android.support.v4.app.FragmentActivity;

import com.ixvoza.common_library.contacts.entities.Contact;

public interface ContactSelectionListener {

    boolean toggleContactSelected(long contactId, String number);

    void selectContact(Contact contact);

    void selectContactNumber(String phoneNumber);

    void refreshContact(long contactId, Contact contact);

    void onContactDeleted(long contactId);

    void setContactPhotos(long contactId);

    FragmentActivity getActivity();
}

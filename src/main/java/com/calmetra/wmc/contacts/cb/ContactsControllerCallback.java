/*
 * Declares the callbacks a contacts controller uses to reach its activity, toggle selection, pick
 * a number, and refresh, delete or re-photo contacts.
 */
package com.calmetra.wmc.contacts.cb;

import android.support.v4.app.FragmentActivity;

import com.ixvoza.common_library.contacts.entities.Contact;

public interface ContactsControllerCallback {

    FragmentActivity getActivity();

    boolean toggleContactSelected(long contactId, String contactNumber);

    void onContactDeleted(long contactId);

    void setContactPhotos(long contactId);

    void selectContactNumber(String contactNumber);

    void refreshContact(long contactId, Contact contact);
}

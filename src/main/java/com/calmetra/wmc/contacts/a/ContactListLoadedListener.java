/*
 * Declares one no-argument callback method for implementers to receive a contact-list-loaded
 * notice.
 */
package com.calmetra.wmc.contacts.a;

public interface ContactListLoadedListener {
    void onContactListLoaded();
}

/*
 * Declares what a contact list screen exposes: filter and mode values, visible position range,
 * host activity, per-contact selection checks, and removal and empty-state hooks.
 */
package com.calmetra.wmc.contacts.a;

import android.app.Activity;

public interface ContactListView {

    void checkNoContactsVisibility();

    int getListFilter();

    Activity getActivity();

    int getListMode();

    int getFirstVisiblePosition();

    int getLastVisiblePosition();

    boolean isContactSelected(long contactId);

    boolean isStartingParticipant(long contactId);

    void contactRemoved(long contactId);
}

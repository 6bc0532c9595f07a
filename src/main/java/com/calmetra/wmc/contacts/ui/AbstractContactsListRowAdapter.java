/*
 * Abstract adapter with no behavior of its own; its constructor only hands the page to the parent.
 */
package com.calmetra.wmc.contacts.ui;

public abstract class AbstractContactsListRowAdapter extends AbstractBaseContactsListAdapter {
    public AbstractContactsListRowAdapter(ContactsListFragment contactListPage) {
        super(contactListPage);
    }

}

package com.calmetra.wmc.contacts.b;

import java.util.ArrayList;

/**
 * Class that describes a list item holding contact items
 */
public class ContactItemList extends ListItem {

    /**
     * getItems returns this list itself, so callers add and remove items in place.
     */
    private ArrayList<ContactItem> items = new ArrayList<>();

    public ContactItemList() {
        // item type 5: contact item list
        super(5);
    }

    /**
     * Returns all contact items in the list
     */
    public ArrayList<ContactItem> getItems() {
        return items;
    }
}

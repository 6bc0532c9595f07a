package com.calmetra.wmc.contacts.b;

/**
 * class that describes a list item
 */
public class ListItem {

    /**
     * Type codes used here: 0 is a letter header, 1 a contact, 5 a contact item list and 6 a
     * chatbot.
     */
    private int type;

    public ListItem(int type) {
        this.type = type;
    }

    /**
     * Returns the list item type
     */
    public int getType() {
        return type;
    }
}

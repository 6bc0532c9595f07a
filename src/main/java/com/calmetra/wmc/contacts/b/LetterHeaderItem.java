package com.calmetra.wmc.contacts.b;

/**
 * class that describes a letter header list item
 */
public class LetterHeaderItem extends ListItem {

    /**
     * Compared with the collator against one-character name prefixes. "#" sorts before every other
     * item in both list comparators.
     */
    private String character;

    public LetterHeaderItem(String character) {
        // item type 0: letter header
        super(0);
        this.character = character;
    }

    /**
     * Returns the header character
     */
    public String getCharacter() {
        return character;
    }
}

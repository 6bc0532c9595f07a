/*
 * Builds an incoming header card holding only a type, a text and an insertion time, and stores a
 * null time as 0.
 */
package com.ixvoza.callplus.component.cards;

public class CardHeader extends Card {
    public static CardHeader create(int cardType, Long insertionTime, String text) {
        return new CardHeader(true, cardType, insertionTime == null ? 0L : insertionTime.longValue(), text);
    }

    private CardHeader(boolean incoming, int cardType, Long insertionTime, String text) {
        super(incoming, cardType, insertionTime == null ? 0L : insertionTime.longValue(), text);
    }
}

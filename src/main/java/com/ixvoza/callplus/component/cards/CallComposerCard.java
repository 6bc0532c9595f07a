/*
 * Factories for composer cards that always count as incoming, using type 1 for locations and type
 * 2 for pictures, as Card does. The internal id is a kind prefix plus the insertion time, so two
 * cards of one kind created at the same time get equal ids. Picture cards carry no file or
 * thumbnail URL.
 */
package com.ixvoza.callplus.component.cards;

public class CallComposerCard extends Card {

    public static CallComposerCard createLocationCard(long insertionTime, Double lat, Double lon) {
        CallComposerCard card = new CallComposerCard(true, 1, insertionTime, lat, lon);
        card.setInternalId(new Card$InternalId("location-" + insertionTime));
        return card;
    }

    public static CallComposerCard createPictureCard(long insertionTime, String fileName, long fileSize, String mimeType) {
        CallComposerCard card = new CallComposerCard(true, 2, insertionTime, fileName, fileSize, mimeType);
        card.setInternalId(new Card$InternalId("picture-" + insertionTime));
        return card;
    }

    protected CallComposerCard(boolean incoming, int cardType, long insertionTime, String fileName, long fileSize, String mimeType) {
        super(incoming, cardType, insertionTime, fileName, fileSize, mimeType, null, null);
    }

    protected CallComposerCard(boolean incoming, int cardType, long insertionTime, Double lat, Double lon) {
        super(incoming, cardType, insertionTime, lat, lon);
    }
}

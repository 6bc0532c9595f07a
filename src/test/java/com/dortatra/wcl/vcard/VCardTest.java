package com.dortatra.wcl.vcard;

import static org.junit.Assert.assertEquals;

import com.dortatra.wcl.vcard.VCardGlobals.VCardVersion;

import java.util.List;

import org.junit.Test;

public class VCardTest {

    @Test
    public void cardReadBackFromItsTextKeepsItsProperties() {
        VCard card = new VCard();
        card.addProperty(new VCardProperty(VCardProperty.VCARD_FORMATTED_NAME, "Ada Lovelace"));
        card.addProperty(new VCardProperty(VCardProperty.VCARD_TELEPHONE, "+441234567890"));

        List<VCard> read = VCard.fromByteArray(card.toByteArray(VCardVersion.VCARD_3_0));

        assertEquals(1, read.size());
        assertEquals("Ada Lovelace", read.get(0).getProperties(VCardProperty.VCARD_FORMATTED_NAME).get(0).getValue());
        assertEquals("+441234567890", read.get(0).getProperties(VCardProperty.VCARD_TELEPHONE).get(0).getValue());
    }

    @Test
    public void valuesWithColonsAndLongFoldedValuesReadBackWhole() {
        // Folded at 75 characters: the first fold falls right after a space, the second right before one.
        String note = "Met at the conference in Lisbon where we talked about my contacts and "
                + "then she asked me to call her back next week with the details we had still promised her";
        VCard card = new VCard();
        card.addProperty(new VCardProperty(VCardProperty.VCARD_URL, "https://example.com/ada"));
        card.addProperty(new VCardProperty(VCardProperty.VCARD_NOTE, note));

        VCard read = VCard.fromByteArray(card.toByteArray(VCardVersion.VCARD_3_0)).get(0);

        assertEquals("https://example.com/ada", read.getProperties(VCardProperty.VCARD_URL).get(0).getValue());
        assertEquals(note, read.getProperties(VCardProperty.VCARD_NOTE).get(0).getValue());
    }
}

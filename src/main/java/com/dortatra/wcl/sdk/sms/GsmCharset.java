package com.dortatra.wcl.sdk.sms;

import android.util.Pair;

import java.text.Normalizer;

/**
 * The GSM 7-bit default alphabet (3GPP TS 23.038) of SMS text: checks which characters a text
 * can be sent with, translates texts into it ("simple characters" and Greek letters), and counts
 * the segments a text needs.
 */
public final class GsmCharset {

    /** Characters of the default alphabet's basic table (one septet each). */
    private static final String BASIC_TABLE =
            "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5"
            + "\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?"
            + "\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";

    /** Characters of the extension table (an escape plus one septet each). */
    private static final String EXTENSION_TABLE = "\f^{}\\[~]|\u20ac";

    /** Greek capitals of the basic table; the other Greek letters are written with Latin ones. */
    private static final String GREEK_UPPER = "\u0391\u0392\u0393\u0394\u0395\u0396\u0397\u0398\u0399\u039a\u039b\u039c\u039d\u039e\u039f\u03a0\u03a1\u03a3\u03a4\u03a5\u03a6\u03a7\u03a8\u03a9";
    private static final String GREEK_TO_GSM = "AB\u0393\u0394EZH\u0398IK\u039bMN\u039eO\u03a0P\u03a3TY\u03a6X\u03a8\u03a9";

    /** Lookalikes for characters outside the alphabet (after accents that the alphabet lacks are dropped). */
    private static final String SIMPLE_FROM = "\u00e7\u2018\u2019\u201a\u201b\u0060\u00b4\u201c\u201d\u201e\u00ab\u00bb\u2013\u2014\u2212\u00a0\u0142\u0141\u0111\u0110\u00f0\u00d0\u00fe\u00de\u0131";
    private static final String SIMPLE_TO = "\u00c7''''''\"\"\"\"\"---\u0020lLdDdDpPi";

    private static final int SINGLE_SMS_SEPTETS = 160;
    private static final int CONCATENATED_SMS_SEPTETS = 153;

    private GsmCharset() {
    }

    /**
     * Translates a text into the GSM alphabet.
     *
     * @param text The text.
     * @param replaceHellenicChars Whether Greek letters are written with the alphabet's Greek capitals
     *                             and their Latin lookalikes.
     * @param replaceSimpleChars Whether other characters outside the alphabet are replaced by
     *                           lookalikes (accented letters by plain ones, typographic quotes and
     *                           dashes by plain ones).
     * @return The translated text.
     * @throws GsmTranslateException when a character is left that the alphabet doesn't have.
     */
    public static String utfToGsmStringOrFail(String text, boolean replaceHellenicChars, boolean replaceSimpleChars) {
        final StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!isGsmChar(c)) {
                if (replaceHellenicChars && isGreek(c)) {
                    c = greekToGsm(c);
                } else if (replaceSimpleChars) {
                    c = simpleToGsm(c);
                }
                if (!isGsmChar(c)) {
                    throw new GsmTranslateException();
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    /**
     * @return true when the text has Greek letters.
     */
    public static boolean hasHellenicChars(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (isGreek(text.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true when the text has characters outside the alphabet that the simple-characters
     * translation replaces.
     */
    public static boolean hasNonDefaultTableCharsToTranslate(String text) {
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (!isGsmChar(c) && (isGreek(c) ? isGsmChar(greekToGsm(c)) : isGsmChar(simpleToGsm(c)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts what sending the text in the GSM alphabet takes.
     *
     * @return the number of segments and the septets left in the last one, or null when the text
     * can't be sent in the GSM alphabet (even translated as the flags allow).
     */
    public static Pair<Integer, Integer> getGSMEncondingInfo(String text, boolean replaceHellenicChars, boolean replaceSimpleChars) {
        final String gsm;
        try {
            gsm = utfToGsmStringOrFail(text, replaceHellenicChars, replaceSimpleChars);
        } catch (GsmTranslateException e) {
            return null;
        }
        int septets = 0;
        for (int i = 0; i < gsm.length(); i++) {
            septets += EXTENSION_TABLE.indexOf(gsm.charAt(i)) >= 0 ? 2 : 1;
        }
        if (septets <= SINGLE_SMS_SEPTETS) {
            return new Pair<Integer, Integer>(1, SINGLE_SMS_SEPTETS - septets);
        }
        final int segments = (septets + CONCATENATED_SMS_SEPTETS - 1) / CONCATENATED_SMS_SEPTETS;
        return new Pair<Integer, Integer>(segments, segments * CONCATENATED_SMS_SEPTETS - septets);
    }

    private static boolean isGsmChar(char c) {
        return BASIC_TABLE.indexOf(c) >= 0 || EXTENSION_TABLE.indexOf(c) >= 0;
    }

    private static boolean isGreek(char c) {
        return c >= '\u0370' && c <= '\u03ff';
    }

    private static char greekToGsm(char c) {
        final String base = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        char upper = Character.toUpperCase(base.charAt(0));
        if (upper == '\u03a3' || base.charAt(0) == '\u03c2') {
            upper = '\u03a3';
        }
        final int index = GREEK_UPPER.indexOf(upper);
        return index >= 0 ? GREEK_TO_GSM.charAt(index) : c;
    }

    private static char simpleToGsm(char c) {
        final int index = SIMPLE_FROM.indexOf(c);
        if (index >= 0) {
            return SIMPLE_TO.charAt(index);
        }
        final String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        return decomposed.length() > 1 && decomposed.charAt(0) < 0x80 ? decomposed.charAt(0) : c;
    }
}

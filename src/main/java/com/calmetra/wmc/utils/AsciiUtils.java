package com.calmetra.wmc.utils;

import android.graphics.Bitmap;

import java.text.Normalizer;

/**
 * Text folded to plain ASCII for searching (accents dropped), and a bitmap comparison.
 */
public class AsciiUtils {

    private AsciiUtils() {
    }

    /**
     * The text with every accented letter replaced by its base letter ("Jos\u00e9" gives "Jose").
     */
    public static String allCharsToAscii(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    /**
     * True if both bitmaps are null, or have the same size and pixels.
     */
    public static boolean bitmapsEqual(Bitmap first, Bitmap second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null) {
            return false;
        }
        return first.sameAs(second);
    }
}

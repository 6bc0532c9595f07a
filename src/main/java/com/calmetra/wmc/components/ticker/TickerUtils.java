package com.calmetra.wmc.components.ticker;

/**
 * Character lists a {@link TickerView} rolls through, in rolling order.
 */
public class TickerUtils {

    private static final String NUMBERS = "0123456789";

    public static char[] getDefaultNumberList() {
        return NUMBERS.toCharArray();
    }

    /**
     * Digits with the separators and sign of a dollar amount.
     */
    public static char[] getDefaultListForUSCurrency() {
        return (NUMBERS + ".,$").toCharArray();
    }

    public static char[] getDefaultAlphabetList() {
        return "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
    }
}

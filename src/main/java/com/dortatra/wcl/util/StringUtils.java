/*
 * Compares strings with an option to treat "" as null, and provides backslash escaping together
 * with a split that honours those escapes. Text passed through escape for a character therefore
 * splits back safely on that character.
 */
package com.dortatra.wcl.util;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class StringUtils {

    private static final char ESCAPE_CHAR = '\\';

    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return TextUtils.equals(a, b);
    }

    /**
     * With emptyStringIsNull, equals("", null, true) is true, while with the flag off it is false.
     */
    public static boolean equals(String a, String b, boolean emptyStringIsNull) {
        if (emptyStringIsNull) {
            if (a != null && a.isEmpty()) {
                a = null;
            }
            if (b != null && b.isEmpty()) {
                b = null;
            }
        }
        return TextUtils.equals(a, b);
    }

    /**
     * Backslash itself is also prefixed so split can tell a literal backslash from an escape:
     * "a,b" escaped for ',' becomes "a\,b".
     */
    public static String escape(String str, char escapedChar) {
        if (str == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            if (c == escapedChar || c == ESCAPE_CHAR) {
                sb.append(ESCAPE_CHAR);
            }
            sb.append(c);
        }
        return sb.toString();
    }

    public static List<String> split(String str, char by) {
        return split(str, by, -1);
    }

    /**
     * count is the number of the piece being built. Once it reaches limit, the rest is copied
     * verbatim with escapes kept, so split("a,b,c", ',', 2) gives ["a", "b,c"]. A negative limit
     * means no limit, and 0 or 1 returns the whole string. Escape backslashes are dropped, a
     * trailing lone one disappears, str must be non-null, and "" yields [""].
     */
    public static List<String> split(String str, char by, int limit) {
        List<String> ret = new ArrayList<>();
        boolean escaped = false;
        int count = 1;

        StringBuilder sb = new StringBuilder();
        for (char c : str.toCharArray()) {
            if (limit >= 0 && count >= limit) {
                sb.append(c);
            } else if (escaped) {
                escaped = false;
                sb.append(c);
            } else {
                if (c == ESCAPE_CHAR) {
                    escaped = true;
                } else if (c == by) {
                    count++;
                    ret.add(sb.toString());
                    sb = new StringBuilder();
                } else {
                    sb.append(c);
                }
            }
        }
        ret.add(sb.toString());
        return ret;
    }

}

package com.dortatra.wcl.vcard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;

/**
 * VCard global properties.
 *
 */
public class VCardGlobals {

    public enum VCardVersion {
        VCARD_2_1, VCARD_3_0,
    }

    protected static String VCARD_SEPARATOR_TOKEN = ";";

    protected static String VCARD_END_LINE_TOKEN = "\r\n";

    protected static String VCARD_BEGIN_TOKEN = "BEGIN:VCARD";

    protected static String VCARD_END_TOKEN = "END:VCARD";

    protected static int VCARD_MAX_COLUMN_SIZE = 75;

    protected static String VCARD_CONTINUATION_TOKEN = " ";

    protected static String VCARD_CONTINUATION_ALT_TOKEN = "\t";

    protected static String VCARD_ASSIGNMENT_TOKEN = ":";

    public static boolean isNullOrEmpty(String string) {
        // Whitespace-only strings count as empty.
        return string == null || string.trim().length() == 0;
    }

    /**
     * Helper method for comparing strings in a null safe manner
     *
     * @param s1
     *            first string
     * @param s2
     *            second string
     * @return true if both strings are equal, otherwise false.
     */
    public static boolean isEqual(String s1, String s2) {
        // Two nulls are equal; a null and a non-null string never are.
        return s1 == null && s2 == null ? true : s1 != null ? s1.equals(s2) : false;
    }

    /**
     * Method for joining a list of string with a separator
     *
     * @param s
     *            list of string
     * @param delimiter
     *            references the separator
     * @return The joined string
     */
    public static String join(Collection s, String delimiter) {
        // The delimiter goes only between elements: [a, b, c] with ";" gives "a;b;c", and an empty
        // collection gives "".
        StringBuilder buffer = new StringBuilder();
        Iterator iter = s.iterator();
        while (iter.hasNext()) {
            buffer.append(iter.next());
            if (iter.hasNext()) {
                buffer.append(delimiter);
            }
        }
        return buffer.toString();
    }

    /**
     * Method for splitting a String in several parts based on its length
     *
     * @param string
     *            The reference string to be split
     * @param size
     *            The maximum size of the string fragments
     * @param fromStart
     *            Indicates the split order of the fragments
     * @return The resulting array of string parts
     */
    public static String[] split(String string, int size, boolean fromStart) {
        // lets figure out how many pieces we are likely to have
        int len = string.length();
        // The piece count rounds up, so size must be greater than zero: length 10 with size 4
        // gives 3 pieces.
        String[] ans = new String[(int) Math.ceil((double) len / size)];
        if (ans.length == 0) {
            return new String[] { string };
        }

        // 2 strategies based on whether we start from beginning or end
        if (fromStart) {
            // Splitting from the start leaves the short piece last: "abcdefghij" with size 4 gives
            // "abcd", "efgh", "ij".
            int from = 0;

            // do all of the lines except the last one
            for (int i = 0; i < ans.length - 1; i++) {
                int to = from + size;

                // get a piece
                ans[i] = string.substring(from, to);
                from = to;
            }

            // and now just put the rest into last line
            ans[ans.length - 1] = string.substring(from);
        } else {
            // Splitting from the end leaves the short piece first: from = 10 - 2 * 4 = 2, giving
            // "ab", "cdef", "ghij".
            int from = len - (ans.length - 1) * size;

            // put the first line prematurely
            ans[0] = string.substring(0, from);
            for (int i = 1; i < ans.length; i++) {
                int to = from + size;

                // get a piece
                ans[i] = string.substring(from, to);
                from = to;
            }
        }

        return ans;
    }

    /**
     * Method to fetch the contents of a {@link File}
     *
     * @param file
     *            The file that is going to be read
     * @return The address reference of the in memory file
     * @throws Exception
     *             if something goes wrong (e.g. IOErrors)
     */
    public static byte[] getFileBytes(File file) throws Exception {
        byte[] buffer = null;
        ByteArrayOutputStream ous = null;
        InputStream ios = null;
        try {
            // Reads 4096-byte chunks until read returns -1, writing only the bytes actually read.
            buffer = new byte[4096];
            ous = new ByteArrayOutputStream();
            ios = new FileInputStream(file);
            int read = 0;
            while ((read = ios.read(buffer)) != -1) {
                ous.write(buffer, 0, read);
            }
        } finally {
            try {
                if (ous != null)
                    ous.close();
            } catch (IOException e) {
            }
            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
            }
        }
        // Closing a ByteArrayOutputStream keeps its contents, so toByteArray still works after the
        // finally block.
        return ous.toByteArray();
    }

    /**
     * Method to encode strings as quoted printable.
     *
     * @param data
     *            The plain string
     * @return The encoded string
     */
    @SuppressWarnings("deprecation")
    public static String quotedPrintableEncode(final String data) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int b;
        // The bytes come from the platform default charset, and quotedPrintableDecode turns them
        // back into a string with that same charset.
        byte[] src = data.getBytes();

        for (byte element : src) {
            // Bytes 33 to 60 and 62 to 126 pass through unchanged. '=' (61), space, control bytes
            // and bytes above 127 (negative as Java bytes) are escaped, e.g. space becomes "=20"
            // and '=' becomes "=3D".
            if (element >= 33 && element <= 60 || element >= 62 && element <= 126) {
                buffer.write(element);
            } else {
                // The mask drops sign extension, so the byte 0xC3 (-61) still encodes as "=C3";
                // the high nibble goes first.
                b = (element >> 4) & 0xF;
                buffer.write('=');
                buffer.write(Character.toUpperCase(Character.forDigit(b, 16)));
                b = element & 0xF;
                buffer.write(Character.toUpperCase(Character.forDigit(b, 16)));
            }
        }
        return buffer.toString();
    }

    /**
     * Method to decode quoted printable strings.
     *
     * @param data
     *            The encoded string
     * @return The decoded string
     */
    @SuppressWarnings("deprecation")
    public static String quotedPrintableDecode(final String data) {
        // '=' starts an escape that takes the next two non-CR/LF bytes as hex digits, so "=3D"
        // decodes to "="; '=' followed directly by a line break is a soft line break and is dropped.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] src = data.getBytes();
        int c = 0;
        boolean equal = false;
        int tmp = 0;
        for (byte element : src) {
            if (equal == false) {
                if (element == '=') {
                    equal = true;
                    c = 2;
                    tmp = 0;
                } else {
                    buffer.write(element);
                }
            } else {
                if (element == 13 || element == 10) {
                    // line breaks inside an escape sequence are skipped
                    if (c == 2 && element == 10) {
                        equal = false;
                    }
                } else {
                    tmp = tmp << 4;
                    tmp = tmp | Character.digit(element, 16);
                    c--;
                    if (c == 0) {
                        equal = false;
                        buffer.write((byte) tmp);
                    }
                }
            }
        }
        return buffer.toString();
    }
}

/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). Character
 * set numbers (IANA MIBenum) of the MMS format and their names.
 */
package wit.com.google.android.mms.pdu;

public class CharacterSets {
    public static final int ANY_CHARSET = 0x00;
    public static final int US_ASCII = 0x03;
    public static final int ISO_8859_1 = 0x04;
    public static final int SHIFT_JIS = 0x11;
    public static final int UTF_8 = 0x6A;
    public static final int BIG5 = 0x07EA;
    public static final int UCS2 = 0x03E8;
    public static final int UTF_16 = 0x03F7;
    public static final int DEFAULT_CHARSET = UTF_8;

    private static final int[] NUMBERS = {US_ASCII, ISO_8859_1, SHIFT_JIS, UTF_8, BIG5, UCS2, UTF_16};
    private static final String[] NAMES = {"us-ascii", "iso-8859-1", "shift_JIS", "utf-8", "big5", "UTF-16BE", "utf-16"};

    private CharacterSets() {
    }

    public static String getMimeName(int mibEnum) {
        for (int i = 0; i < NUMBERS.length; i++) {
            if (NUMBERS[i] == mibEnum) {
                return NAMES[i];
            }
        }
        throw new IllegalArgumentException("unsupported charset " + mibEnum);
    }

    public static int getMibEnumValue(String mimeName) {
        if (mimeName != null) {
            for (int i = 0; i < NAMES.length; i++) {
                if (NAMES[i].equalsIgnoreCase(mimeName)) {
                    return NUMBERS[i];
                }
            }
        }
        return ANY_CHARSET;
    }
}

/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see pdu.PduHeaders). Base64 of MIME
 * encoded words; hands on to the platform's codec.
 */
package wit.com.google.android.mms.pdu;

public class Base64 {
    private Base64() {
    }

    public static byte[] decodeBase64(byte[] base64Data) {
        return android.util.Base64.decode(base64Data, android.util.Base64.DEFAULT);
    }

    /**
     * @return the length of the base64 text (with padding, no line breaks) of size bytes
     */
    public static long calcEncodeSize(long size) {
        return (size + 2) / 3 * 4;
    }
}

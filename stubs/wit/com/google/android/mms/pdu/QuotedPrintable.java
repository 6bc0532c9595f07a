/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see pdu.PduHeaders). Decoding of
 * quoted-printable text.
 */
package wit.com.google.android.mms.pdu;

import java.io.ByteArrayOutputStream;

public class QuotedPrintable {
    private QuotedPrintable() {
    }

    /**
     * @return the decoded bytes, or null when the input has a malformed escape
     */
    public static byte[] decodeQuotedPrintable(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i];
            if (b != '=') {
                out.write(b);
                continue;
            }
            if (i + 1 < bytes.length && bytes[i + 1] == '\n') {
                i += 1; // soft line break
                continue;
            }
            if (i + 2 < bytes.length && bytes[i + 1] == '\r' && bytes[i + 2] == '\n') {
                i += 2; // soft line break
                continue;
            }
            if (i + 2 >= bytes.length) {
                return null;
            }
            int high = Character.digit((char) bytes[i + 1], 16);
            int low = Character.digit((char) bytes[i + 2], 16);
            if (high < 0 || low < 0) {
                return null;
            }
            out.write((high << 4) | low);
            i += 2;
        }
        return out.toByteArray();
    }
}

/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). The
 * well-known content types of the WSP encoding (assigned numbers 0x00-0x3E), by number.
 */
package wit.com.google.android.mms.pdu;

final class WspTypes {
    static final String[] CONTENT_TYPES = {
        "*/*", "text/*", "text/html", "text/plain", "text/x-hdml", "text/x-ttml",
        "text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript",
        "text/vnd.wap.wta-event", "multipart/*", "multipart/mixed", "multipart/form-data",
        "multipart/byterantes", "multipart/alternative", "application/*", "application/java-vm",
        "application/x-www-form-urlencoded", "application/x-hdmlc", "application/vnd.wap.wmlc",
        "application/vnd.wap.wmlscriptc", "application/vnd.wap.wta-eventc",
        "application/vnd.wap.uaprof", "application/vnd.wap.wtls-ca-certificate",
        "application/vnd.wap.wtls-user-certificate", "application/x-x509-ca-cert",
        "application/x-x509-user-cert", "image/*", "image/gif", "image/jpeg", "image/tiff",
        "image/png", "image/vnd.wap.wbmp", "application/vnd.wap.multipart.*",
        "application/vnd.wap.multipart.mixed", "application/vnd.wap.multipart.form-data",
        "application/vnd.wap.multipart.byteranges", "application/vnd.wap.multipart.alternative",
        "application/xml", "text/xml", "application/vnd.wap.wbxml",
        "application/x-x968-cross-cert", "application/x-x968-ca-cert",
        "application/x-x968-user-cert", "text/vnd.wap.si", "application/vnd.wap.sic",
        "text/vnd.wap.sl", "application/vnd.wap.slc", "text/vnd.wap.co",
        "application/vnd.wap.coc", "application/vnd.wap.multipart.related",
        "application/vnd.wap.sia", "text/vnd.wap.connectivity-xml",
        "application/vnd.wap.connectivity-wbxml", "application/pkcs7-mime",
        "application/vnd.wap.hashed-certificate", "application/vnd.wap.signed-certificate",
        "application/vnd.wap.cert-response", "application/xhtml+xml", "application/wml+xml",
        "text/css", "application/vnd.wap.mms-message"
    };

    /* Well-known parameters */
    static final int PARAM_CHARSET = 0x01;
    static final int PARAM_TYPE = 0x03;
    static final int PARAM_NAME = 0x05;
    static final int PARAM_FILENAME = 0x06;
    static final int PARAM_TYPE_MULTIPART = 0x09;
    static final int PARAM_START = 0x0A;
    static final int PARAM_START_INFO = 0x0B;
    static final int PARAM_NAME_1_4 = 0x17;
    static final int PARAM_FILENAME_1_4 = 0x18;
    static final int PARAM_START_1_4 = 0x19;

    /* Well-known part header fields */
    static final int HEADER_CONTENT_LOCATION = 0x0E;
    static final int HEADER_CONTENT_DISPOSITION = 0x2E;
    static final int HEADER_CONTENT_ID = 0x40;
    static final int HEADER_CONTENT_DISPOSITION_1_4 = 0x45;

    static final int QUOTE = 0x7F;
    static final int LENGTH_QUOTE = 0x1F;

    private WspTypes() {
    }

    static int indexOf(String contentType) {
        for (int i = 0; i < CONTENT_TYPES.length; i++) {
            if (CONTENT_TYPES[i].equalsIgnoreCase(contentType)) {
                return i;
            }
        }
        return -1;
    }
}

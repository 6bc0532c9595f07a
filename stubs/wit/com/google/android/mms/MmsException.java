/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see pdu.PduHeaders). A failure to
 * read, write or store an MMS.
 */
package wit.com.google.android.mms;

public class MmsException extends Exception {
    public MmsException() {
    }

    public MmsException(String message) {
        super(message);
    }

    public MmsException(String message, Throwable cause) {
        super(message, cause);
    }

    public MmsException(Throwable cause) {
        super(cause);
    }
}

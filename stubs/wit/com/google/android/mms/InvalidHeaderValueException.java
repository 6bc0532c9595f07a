/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see pdu.PduHeaders). A header value
 * that the field doesn't take.
 */
package wit.com.google.android.mms;

public class InvalidHeaderValueException extends MmsException {
    public InvalidHeaderValueException(String message) {
        super(message);
    }
}

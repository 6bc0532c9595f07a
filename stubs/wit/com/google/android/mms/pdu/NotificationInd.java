/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders).
 * m-notification-ind: a message waiting on the server, with where to fetch it.
 */
package wit.com.google.android.mms.pdu;

import android.util.Pair;

public class NotificationInd extends GenericPdu {
    public NotificationInd() {
        setMessageType(PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    NotificationInd(PduHeaders headers) {
        super(headers);
    }

    public byte[] getContentLocation() {
        return mPduHeaders.getTextString(PduHeaders.CONTENT_LOCATION);
    }

    public void setContentLocation(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.CONTENT_LOCATION);
    }

    /**
     * @return the expiry token (absolute: relative times are made absolute when parsed) and the
     * expiry time in seconds
     */
    public Pair<Integer, Long> getExpiry() {
        return new Pair<Integer, Long>(PduHeaders.VALUE_ABSOLUTE_TOKEN, mPduHeaders.getLongInteger(PduHeaders.EXPIRY));
    }
}

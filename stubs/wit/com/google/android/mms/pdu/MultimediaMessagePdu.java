/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). A PDU that
 * carries a message: its priority and the multipart body.
 */
package wit.com.google.android.mms.pdu;

public class MultimediaMessagePdu extends GenericPdu {
    private PduBody mMessageBody;

    public MultimediaMessagePdu() {
    }

    MultimediaMessagePdu(PduHeaders headers, PduBody body) {
        super(headers);
        mMessageBody = body;
    }

    public PduBody getBody() {
        return mMessageBody;
    }

    public void setBody(PduBody body) {
        mMessageBody = body;
    }

    public void setPriority(int value) {
        mPduHeaders.setOctet(value, PduHeaders.PRIORITY);
    }
}

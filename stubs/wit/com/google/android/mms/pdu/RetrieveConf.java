/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). m-retrieve-conf:
 * a downloaded message.
 */
package wit.com.google.android.mms.pdu;

public class RetrieveConf extends MultimediaMessagePdu {
    public RetrieveConf() {
        setMessageType(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    RetrieveConf(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    public byte[] getContentType() {
        return mPduHeaders.getTextString(PduHeaders.CONTENT_TYPE);
    }

    public void setContentType(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.CONTENT_TYPE);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public void setTransactionId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.TRANSACTION_ID);
    }

    public int getRetrieveStatus() {
        return mPduHeaders.getOctet(PduHeaders.RETRIEVE_STATUS);
    }

    public byte[] getMessageClass() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_CLASS);
    }
}

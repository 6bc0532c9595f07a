package wit.com.google.android.mms.pdu;

/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). m-read-rec-ind: the
 * client's read report for a received message.
 */
public class ReadRecInd extends GenericPdu {
    public ReadRecInd() {
        setMessageType(PduHeaders.MESSAGE_TYPE_READ_REC_IND);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    ReadRecInd(PduHeaders headers) {
        super(headers);
    }

    public byte[] getMessageId() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_ID);
    }

    public void setMessageId(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_ID);
    }

    public long getDate() {
        return mPduHeaders.getLongInteger(PduHeaders.DATE);
    }

    public void setDate(long value) {
        mPduHeaders.setLongInteger(value, PduHeaders.DATE);
    }

    public int getReadStatus() {
        return mPduHeaders.getOctet(PduHeaders.READ_STATUS);
    }

    public void setReadStatus(int value) {
        mPduHeaders.setOctet(value, PduHeaders.READ_STATUS);
    }

    public EncodedStringValue[] getTo() {
        return mPduHeaders.getEncodedStringValues(PduHeaders.TO);
    }

    public void setTo(EncodedStringValue[] value) {
        mPduHeaders.setEncodedStringValues(value, PduHeaders.TO);
    }
}

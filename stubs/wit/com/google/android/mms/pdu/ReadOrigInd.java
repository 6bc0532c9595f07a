package wit.com.google.android.mms.pdu;

/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). m-read-orig-ind: a
 * sent message's read report.
 */
public class ReadOrigInd extends GenericPdu {
    public ReadOrigInd() {
        setMessageType(PduHeaders.MESSAGE_TYPE_READ_ORIG_IND);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    ReadOrigInd(PduHeaders headers) {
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

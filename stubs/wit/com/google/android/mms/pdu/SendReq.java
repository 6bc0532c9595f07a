/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). m-send-req: a
 * message to send.
 */
package wit.com.google.android.mms.pdu;

import wit.com.google.android.mms.InvalidHeaderValueException;

public class SendReq extends MultimediaMessagePdu {
    public SendReq() {
        setMessageType(PduHeaders.MESSAGE_TYPE_SEND_REQ);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
        setContentType("application/vnd.wap.multipart.related".getBytes());
        setFrom(new EncodedStringValue(PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.getBytes()));
        setTransactionId(("T" + Long.toHexString(System.currentTimeMillis())).getBytes());
    }

    SendReq(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    public void setContentType(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.CONTENT_TYPE);
    }

    public byte[] getMessageClass() {
        return mPduHeaders.getTextString(PduHeaders.MESSAGE_CLASS);
    }

    public void setMessageClass(byte[] value) {
        mPduHeaders.setTextString(value, PduHeaders.MESSAGE_CLASS);
    }

    public void setDeliveryReport(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(checkYesNo(value), PduHeaders.DELIVERY_REPORT);
    }

    public void setReadReport(int value) throws InvalidHeaderValueException {
        mPduHeaders.setOctet(checkYesNo(value), PduHeaders.READ_REPORT);
    }

    private static int checkYesNo(int value) throws InvalidHeaderValueException {
        if (value != PduHeaders.VALUE_YES && value != PduHeaders.VALUE_NO) {
            throw new InvalidHeaderValueException("Invalid Octet value: " + value);
        }
        return value;
    }
}

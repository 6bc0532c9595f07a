/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). m-read-rec-ind: the
 * client's read report for a received message.
 */
package wit.com.google.android.mms.pdu;

public class ReadRecInd extends GenericPdu {
    public ReadRecInd() {
        setMessageType(PduHeaders.MESSAGE_TYPE_READ_REC_IND);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    ReadRecInd(PduHeaders headers) {
        super(headers);
    }

    public void setReadStatus(int value) {
        mPduHeaders.setOctet(value, PduHeaders.READ_STATUS);
    }
}

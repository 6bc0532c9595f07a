/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). m-read-orig-ind: a
 * sent message's read report.
 */
package wit.com.google.android.mms.pdu;

public class ReadOrigInd extends GenericPdu {
    public ReadOrigInd() {
        setMessageType(PduHeaders.MESSAGE_TYPE_READ_ORIG_IND);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    ReadOrigInd(PduHeaders headers) {
        super(headers);
    }

    public void setReadStatus(int value) {
        mPduHeaders.setOctet(value, PduHeaders.READ_STATUS);
    }
}

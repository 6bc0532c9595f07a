/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). m-acknowledge-ind:
 * the client confirms a downloaded message.
 */
package wit.com.google.android.mms.pdu;

public class AcknowledgeInd extends GenericPdu {
    public AcknowledgeInd(int mmsVersion, byte[] transactionId) {
        setMessageType(PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND);
        setMmsVersion(mmsVersion);
        setTransactionId(transactionId);
    }

    AcknowledgeInd(PduHeaders headers) {
        super(headers);
    }
}

/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). m-notifyresp-ind:
 * the client's answer to a notification.
 */
package wit.com.google.android.mms.pdu;

public class NotifyRespInd extends GenericPdu {
    public NotifyRespInd(int mmsVersion, byte[] transactionId, int status) {
        setMessageType(PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND);
        setMmsVersion(mmsVersion);
        setTransactionId(transactionId);
        mPduHeaders.setOctet(status, PduHeaders.STATUS);
    }

    NotifyRespInd(PduHeaders headers) {
        super(headers);
    }
}

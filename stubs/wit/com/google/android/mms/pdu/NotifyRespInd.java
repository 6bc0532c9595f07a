/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). m-notifyresp-ind:
 * the client's answer to a notification.
 */
package wit.com.google.android.mms.pdu;

public class NotifyRespInd extends GenericPdu {
    public NotifyRespInd(int mmsVersion, byte[] transactionId, int status) {
        setMessageType(PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND);
        setMmsVersion(mmsVersion);
        mPduHeaders.setTextString(transactionId, PduHeaders.TRANSACTION_ID);
        mPduHeaders.setOctet(status, PduHeaders.STATUS);
    }

    NotifyRespInd(PduHeaders headers) {
        super(headers);
    }

    public byte[] getTransactionId() {
        return mPduHeaders.getTextString(PduHeaders.TRANSACTION_ID);
    }

    public int getStatus() {
        return mPduHeaders.getOctet(PduHeaders.STATUS);
    }
}

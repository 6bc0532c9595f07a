/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). m-delivery-ind: a
 * sent message's delivery report.
 */
package wit.com.google.android.mms.pdu;

public class DeliveryInd extends GenericPdu {
    public DeliveryInd() {
        setMessageType(PduHeaders.MESSAGE_TYPE_DELIVERY_IND);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    DeliveryInd(PduHeaders headers) {
        super(headers);
    }

    public int getStatus() {
        return mPduHeaders.getOctet(PduHeaders.STATUS);
    }

    public void setStatus(int value) {
        mPduHeaders.setOctet(value, PduHeaders.STATUS);
    }
}

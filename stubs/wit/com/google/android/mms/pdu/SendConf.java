/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). m-send-conf: the
 * server's answer to a sent message.
 */
package wit.com.google.android.mms.pdu;

public class SendConf extends GenericPdu {
    public SendConf() {
        setMessageType(PduHeaders.MESSAGE_TYPE_SEND_CONF);
    }

    SendConf(PduHeaders headers) {
        super(headers);
    }

    public int getResponseStatus() {
        return mPduHeaders.getOctet(PduHeaders.RESPONSE_STATUS);
    }

    public void setResponseStatus(int value) {
        mPduHeaders.setOctet(value, PduHeaders.RESPONSE_STATUS);
    }
}

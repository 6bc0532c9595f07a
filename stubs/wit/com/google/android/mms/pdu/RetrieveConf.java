/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). m-retrieve-conf:
 * a downloaded message.
 */
package wit.com.google.android.mms.pdu;

public class RetrieveConf extends MultimediaMessagePdu {
    public RetrieveConf() {
        setMessageType(PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF);
        setMmsVersion(PduHeaders.CURRENT_MMS_VERSION);
    }

    RetrieveConf(PduHeaders headers, PduBody body) {
        super(headers, body);
    }

    public int getRetrieveStatus() {
        return mPduHeaders.getOctet(PduHeaders.RETRIEVE_STATUS);
    }
}

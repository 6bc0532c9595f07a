/*
 * Stand-in (outside code, not served): the MMS PDU library the SDK was built against. Written from
 * its callers and the MMS encapsulation format (field and value numbers are the format's assigned
 * numbers). This class holds the header fields of one PDU.
 */
package wit.com.google.android.mms.pdu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class PduHeaders {
    /* Header field numbers (the encoded field byte is this value | 0x80). */
    public static final int BCC = 0x81;
    public static final int CC = 0x82;
    public static final int CONTENT_LOCATION = 0x83;
    public static final int CONTENT_TYPE = 0x84;
    public static final int DATE = 0x85;
    public static final int DELIVERY_REPORT = 0x86;
    public static final int DELIVERY_TIME = 0x87;
    public static final int EXPIRY = 0x88;
    public static final int FROM = 0x89;
    public static final int MESSAGE_CLASS = 0x8A;
    public static final int MESSAGE_ID = 0x8B;
    public static final int MESSAGE_TYPE = 0x8C;
    public static final int MMS_VERSION = 0x8D;
    public static final int MESSAGE_SIZE = 0x8E;
    public static final int PRIORITY = 0x8F;
    public static final int READ_REPORT = 0x90;
    public static final int REPORT_ALLOWED = 0x91;
    public static final int RESPONSE_STATUS = 0x92;
    public static final int RESPONSE_TEXT = 0x93;
    public static final int SENDER_VISIBILITY = 0x94;
    public static final int STATUS = 0x95;
    public static final int SUBJECT = 0x96;
    public static final int TO = 0x97;
    public static final int TRANSACTION_ID = 0x98;
    public static final int RETRIEVE_STATUS = 0x99;
    public static final int RETRIEVE_TEXT = 0x9A;
    public static final int READ_STATUS = 0x9B;

    /* X-Mms-Message-Type values */
    public static final int MESSAGE_TYPE_SEND_REQ = 0x80;
    public static final int MESSAGE_TYPE_SEND_CONF = 0x81;
    public static final int MESSAGE_TYPE_NOTIFICATION_IND = 0x82;
    public static final int MESSAGE_TYPE_NOTIFYRESP_IND = 0x83;
    public static final int MESSAGE_TYPE_RETRIEVE_CONF = 0x84;
    public static final int MESSAGE_TYPE_ACKNOWLEDGE_IND = 0x85;
    public static final int MESSAGE_TYPE_DELIVERY_IND = 0x86;
    public static final int MESSAGE_TYPE_READ_REC_IND = 0x87;
    public static final int MESSAGE_TYPE_READ_ORIG_IND = 0x88;

    /* Yes/No fields (delivery report, read report, report allowed) */
    public static final int VALUE_YES = 0x80;
    public static final int VALUE_NO = 0x81;

    /* X-Mms-MMS-Version: major in the high nibble, minor in the low one */
    public static final int MMS_VERSION_1_2 = 0x12;
    public static final int CURRENT_MMS_VERSION = MMS_VERSION_1_2;

    /* X-Mms-Message-Class */
    public static final int MESSAGE_CLASS_PERSONAL = 0x80;
    public static final int MESSAGE_CLASS_ADVERTISEMENT = 0x81;
    public static final int MESSAGE_CLASS_INFORMATIONAL = 0x82;
    public static final int MESSAGE_CLASS_AUTO = 0x83;
    public static final String MESSAGE_CLASS_PERSONAL_STR = "personal";
    public static final String MESSAGE_CLASS_ADVERTISEMENT_STR = "advertisement";
    public static final String MESSAGE_CLASS_INFORMATIONAL_STR = "informational";
    public static final String MESSAGE_CLASS_AUTO_STR = "auto";

    /* X-Mms-Priority */
    public static final int PRIORITY_LOW = 0x80;
    public static final int PRIORITY_NORMAL = 0x81;
    public static final int PRIORITY_HIGH = 0x82;

    /* X-Mms-Status (delivery report) */
    public static final int STATUS_EXPIRED = 0x80;
    public static final int STATUS_RETRIEVED = 0x81;
    public static final int STATUS_REJECTED = 0x82;
    public static final int STATUS_DEFERRED = 0x83;
    public static final int STATUS_UNRECOGNIZED = 0x84;
    public static final int STATUS_INDETERMINATE = 0x85;
    public static final int STATUS_FORWARDED = 0x86;
    public static final int STATUS_UNREACHABLE = 0x87;

    /* X-Mms-Response-Status */
    public static final int RESPONSE_STATUS_OK = 0x80;
    public static final int RESPONSE_STATUS_ERROR_UNSPECIFIED = 0x81;
    public static final int RESPONSE_STATUS_ERROR_TRANSIENT_FAILURE = 0xC0;
    public static final int RESPONSE_STATUS_ERROR_PERMANENT_FAILURE = 0xE0;

    /* X-Mms-Retrieve-Status */
    public static final int RETRIEVE_STATUS_OK = 0x80;
    public static final int RETRIEVE_STATUS_ERROR_TRANSIENT_FAILURE = 0xC0;
    public static final int RETRIEVE_STATUS_ERROR_PERMANENT_FAILURE = 0xE0;

    /* X-Mms-Read-Status */
    public static final int READ_STATUS_READ = 0x80;
    public static final int READ_STATUS__DELETED_WITHOUT_BEING_READ = 0x81;

    /* Expiry / Delivery-Time tokens */
    static final int VALUE_ABSOLUTE_TOKEN = 0x80;
    static final int VALUE_RELATIVE_TOKEN = 0x81;

    /* From tokens */
    static final int FROM_ADDRESS_PRESENT_TOKEN = 0x80;
    static final int FROM_INSERT_ADDRESS_TOKEN = 0x81;
    public static final String FROM_INSERT_ADDRESS_TOKEN_STR = "insert-address-token";

    /** How each field's value is encoded. */
    enum Kind { OCTET, LONG, TEXT, ENCODED_STRING, ENCODED_STRING_LIST, FROM, EXPIRY, MESSAGE_CLASS, VERSION }

    static Kind kindOf(int field) {
        switch (field) {
            case BCC:
            case CC:
            case TO:
                return Kind.ENCODED_STRING_LIST;
            case SUBJECT:
            case RESPONSE_TEXT:
            case RETRIEVE_TEXT:
                return Kind.ENCODED_STRING;
            case FROM:
                return Kind.FROM;
            case DATE:
            case MESSAGE_SIZE:
                return Kind.LONG;
            case EXPIRY:
            case DELIVERY_TIME:
                return Kind.EXPIRY;
            case CONTENT_LOCATION:
            case MESSAGE_ID:
            case TRANSACTION_ID:
                return Kind.TEXT;
            case MESSAGE_CLASS:
                return Kind.MESSAGE_CLASS;
            case MMS_VERSION:
                return Kind.VERSION;
            case CONTENT_TYPE:
                return null;
            default:
                return Kind.OCTET;
        }
    }

    /** Field values in the order they were set: Integer, Long, byte[], EncodedStringValue or a list of them. */
    private final Map<Integer, Object> mFields = new LinkedHashMap<Integer, Object>();

    public PduHeaders() {
    }

    public int getOctet(int field) {
        Object value = mFields.get(field);
        return value instanceof Integer ? (Integer) value : 0;
    }

    public void setOctet(int value, int field) {
        mFields.put(field, value);
    }

    public long getLongInteger(int field) {
        Object value = mFields.get(field);
        return value instanceof Long ? (Long) value : -1;
    }

    public void setLongInteger(long value, int field) {
        mFields.put(field, value);
    }

    public byte[] getTextString(int field) {
        Object value = mFields.get(field);
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public void setTextString(byte[] value, int field) {
        if (value == null) {
            mFields.remove(field);
        } else {
            mFields.put(field, value);
        }
    }

    public EncodedStringValue getEncodedStringValue(int field) {
        Object value = mFields.get(field);
        return value instanceof EncodedStringValue ? (EncodedStringValue) value : null;
    }

    public void setEncodedStringValue(EncodedStringValue value, int field) {
        if (value == null) {
            mFields.remove(field);
        } else {
            mFields.put(field, value);
        }
    }

    @SuppressWarnings("unchecked")
    public EncodedStringValue[] getEncodedStringValues(int field) {
        Object value = mFields.get(field);
        if (!(value instanceof ArrayList)) {
            return null;
        }
        ArrayList<EncodedStringValue> list = (ArrayList<EncodedStringValue>) value;
        return list.toArray(new EncodedStringValue[list.size()]);
    }

    public void setEncodedStringValues(EncodedStringValue[] values, int field) {
        if (values == null) {
            mFields.remove(field);
            return;
        }
        ArrayList<EncodedStringValue> list = new ArrayList<EncodedStringValue>();
        for (EncodedStringValue value : values) {
            if (value != null) {
                list.add(value);
            }
        }
        mFields.put(field, list);
    }

    @SuppressWarnings("unchecked")
    public void appendEncodedStringValue(EncodedStringValue value, int field) {
        Object list = mFields.get(field);
        if (!(list instanceof ArrayList)) {
            list = new ArrayList<EncodedStringValue>();
            mFields.put(field, list);
        }
        ((ArrayList<EncodedStringValue>) list).add(value);
    }

    boolean has(int field) {
        return mFields.containsKey(field);
    }

    Iterable<Integer> fields() {
        return new ArrayList<Integer>(mFields.keySet());
    }
}

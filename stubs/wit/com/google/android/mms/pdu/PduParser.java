/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). Parses the
 * binary MMS encapsulation of a PDU: the header fields, then, for message-carrying PDUs, the
 * multipart body.
 */
package wit.com.google.android.mms.pdu;

import java.util.HashMap;
import java.util.Map;

public class PduParser {
    private final byte[] mData;
    private int mPos;

    public PduParser(byte[] pduDataStream) {
        mData = pduDataStream;
    }

    /**
     * @return the PDU, of the class its message type calls for, or null when the data isn't a
     * well-formed PDU
     */
    public GenericPdu parse() {
        if (mData == null) {
            return null;
        }
        mPos = 0;
        try {
            PduHeaders headers = new PduHeaders();
            ContentTypeValue contentType = parseHeaders(headers);
            int type = headers.getOctet(PduHeaders.MESSAGE_TYPE);
            switch (type) {
                case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                    return new SendReq(headers, parseBody(contentType));
                case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                    return new RetrieveConf(headers, parseBody(contentType));
                case PduHeaders.MESSAGE_TYPE_SEND_CONF:
                    return new SendConf(headers);
                case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                    return headers.has(PduHeaders.CONTENT_LOCATION) ? new NotificationInd(headers) : null;
                case PduHeaders.MESSAGE_TYPE_NOTIFYRESP_IND:
                    return new NotifyRespInd(headers);
                case PduHeaders.MESSAGE_TYPE_ACKNOWLEDGE_IND:
                    return new AcknowledgeInd(headers);
                case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                    return new DeliveryInd(headers);
                case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                    return new ReadRecInd(headers);
                case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
                    return new ReadOrigInd(headers);
                default:
                    return null;
            }
        } catch (RuntimeException e) {
            // truncated or malformed data
            return null;
        }
    }

    /** A content type with its parameters (charset as Integer, the others as String). */
    static final class ContentTypeValue {
        String type;
        final Map<Integer, Object> params = new HashMap<Integer, Object>();
    }

    private ContentTypeValue parseHeaders(PduHeaders headers) {
        while (mPos < mData.length) {
            int field = next();
            if (field < 0x80) {
                // application header: token text name, then a text value
                mPos--;
                readText();
                readText();
                continue;
            }
            if (field == PduHeaders.CONTENT_TYPE) {
                ContentTypeValue contentType = readContentType();
                headers.setTextString(contentType.type.getBytes(), PduHeaders.CONTENT_TYPE);
                return contentType;
            }
            PduHeaders.Kind kind = PduHeaders.kindOf(field);
            switch (kind) {
                case OCTET:
                    if (peek() >= 0x80) {
                        headers.setOctet(next(), field);
                    } else {
                        skipValue();
                    }
                    break;
                case VERSION:
                    headers.setOctet(next() & 0x7F, field);
                    break;
                case LONG:
                    headers.setLongInteger(readInteger(), field);
                    break;
                case TEXT:
                    headers.setTextString(readText(), field);
                    break;
                case MESSAGE_CLASS:
                    headers.setTextString(readMessageClass(), field);
                    break;
                case ENCODED_STRING:
                    headers.setEncodedStringValue(readEncodedString(), field);
                    break;
                case ENCODED_STRING_LIST:
                    headers.appendEncodedStringValue(readEncodedString(), field);
                    break;
                case FROM: {
                    int end = readValueLength() + mPos;
                    int token = next();
                    EncodedStringValue from = token == PduHeaders.FROM_ADDRESS_PRESENT_TOKEN
                            ? readEncodedString()
                            : new EncodedStringValue(PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.getBytes());
                    mPos = end;
                    headers.setEncodedStringValue(from, field);
                    break;
                }
                case EXPIRY: {
                    int end = readValueLength() + mPos;
                    int token = next();
                    long value = readInteger();
                    if (token == PduHeaders.VALUE_RELATIVE_TOKEN) {
                        value += System.currentTimeMillis() / 1000;
                    }
                    mPos = end;
                    headers.setLongInteger(value, field);
                    break;
                }
                default:
                    skipValue();
            }
        }
        return null;
    }

    private PduBody parseBody(ContentTypeValue contentType) {
        PduBody body = new PduBody();
        if (contentType == null) {
            return body;
        }
        if (contentType.type.startsWith("application/vnd.wap.multipart.") || contentType.type.startsWith("multipart/")) {
            long count = readUintvar();
            for (long i = 0; i < count && mPos < mData.length; i++) {
                int headersLength = (int) readUintvar();
                int dataLength = (int) readUintvar();
                int headersEnd = mPos + headersLength;
                PduPart part = new PduPart();
                ContentTypeValue partType = readContentType();
                part.setContentType(partType.type.getBytes());
                applyParams(part, partType);
                String transferEncoding = null;
                while (mPos < headersEnd) {
                    int header = next();
                    if (header >= 0x80) {
                        switch (header & 0x7F) {
                            case WspTypes.HEADER_CONTENT_LOCATION:
                                part.setContentLocation(readText());
                                break;
                            case WspTypes.HEADER_CONTENT_ID:
                                part.setContentId(readText());
                                break;
                            case WspTypes.HEADER_CONTENT_DISPOSITION:
                            case WspTypes.HEADER_CONTENT_DISPOSITION_1_4:
                                readDisposition(part);
                                break;
                            default:
                                skipValue();
                        }
                    } else {
                        mPos--;
                        String name = new String(readText());
                        byte[] value = readText();
                        if ("Content-Transfer-Encoding".equalsIgnoreCase(name)) {
                            transferEncoding = new String(value);
                        } else if ("Content-Location".equalsIgnoreCase(name)) {
                            part.setContentLocation(value);
                        } else if ("Content-ID".equalsIgnoreCase(name)) {
                            part.setContentId(value);
                        }
                    }
                }
                mPos = headersEnd;
                byte[] data = new byte[dataLength];
                System.arraycopy(mData, mPos, data, 0, dataLength);
                mPos += dataLength;
                if ("base64".equalsIgnoreCase(transferEncoding)) {
                    data = Base64.decodeBase64(data);
                } else if ("quoted-printable".equalsIgnoreCase(transferEncoding)) {
                    data = QuotedPrintable.decodeQuotedPrintable(data);
                }
                part.setData(data);
                body.addPart(part);
            }
        } else {
            // a single part body: the rest of the PDU
            PduPart part = new PduPart();
            part.setContentType(contentType.type.getBytes());
            applyParams(part, contentType);
            byte[] data = new byte[mData.length - mPos];
            System.arraycopy(mData, mPos, data, 0, data.length);
            part.setData(data);
            body.addPart(part);
        }
        return body;
    }

    private static void applyParams(PduPart part, ContentTypeValue type) {
        Object charset = type.params.get(WspTypes.PARAM_CHARSET);
        if (charset instanceof Integer) {
            part.setCharset((Integer) charset);
        }
        Object name = type.params.get(WspTypes.PARAM_NAME);
        if (name instanceof String) {
            part.setName(((String) name).getBytes());
        }
        Object filename = type.params.get(WspTypes.PARAM_FILENAME);
        if (filename instanceof String) {
            part.setFilename(((String) filename).getBytes());
        }
    }

    private void readDisposition(PduPart part) {
        int end = readValueLength() + mPos;
        int token = peek();
        if (token >= 0x80) {
            next();
            part.setContentDisposition(token == 0x81 ? "attachment".getBytes() : token == 0x82 ? "inline".getBytes() : "from-data".getBytes());
        } else {
            part.setContentDisposition(readText());
        }
        while (mPos < end) {
            int param = next();
            if (param >= 0x80 && ((param & 0x7F) == WspTypes.PARAM_FILENAME || (param & 0x7F) == WspTypes.PARAM_FILENAME_1_4)) {
                part.setFilename(readText());
            } else {
                if (param < 0x80) {
                    mPos--;
                    readText();
                }
                skipValue();
            }
        }
        mPos = end;
    }

    private ContentTypeValue readContentType() {
        ContentTypeValue value = new ContentTypeValue();
        int first = peek();
        if (first >= 0x80) {
            value.type = wellKnownType(next() & 0x7F);
            return value;
        }
        if (first >= 0x20) {
            value.type = new String(readText());
            return value;
        }
        int end = readValueLength() + mPos;
        int media = peek();
        if (media >= 0x80) {
            value.type = wellKnownType(next() & 0x7F);
        } else if (media <= 0x1E) {
            value.type = wellKnownType((int) readInteger());
        } else {
            value.type = new String(readText());
        }
        while (mPos < end) {
            int param = next();
            if (param >= 0x80) {
                int code = param & 0x7F;
                switch (code) {
                    case WspTypes.PARAM_CHARSET:
                        if (peek() >= 0x20 && peek() < 0x80) {
                            readText(); // "*": any charset
                        } else {
                            value.params.put(WspTypes.PARAM_CHARSET, (int) readInteger());
                        }
                        break;
                    case WspTypes.PARAM_TYPE:
                    case WspTypes.PARAM_TYPE_MULTIPART:
                        if (peek() >= 0x80) {
                            value.params.put(WspTypes.PARAM_TYPE, wellKnownType(next() & 0x7F));
                        } else {
                            value.params.put(WspTypes.PARAM_TYPE, new String(readText()));
                        }
                        break;
                    case WspTypes.PARAM_NAME:
                    case WspTypes.PARAM_NAME_1_4:
                        value.params.put(WspTypes.PARAM_NAME, new String(readText()));
                        break;
                    case WspTypes.PARAM_FILENAME:
                    case WspTypes.PARAM_FILENAME_1_4:
                        value.params.put(WspTypes.PARAM_FILENAME, new String(readText()));
                        break;
                    case WspTypes.PARAM_START:
                    case WspTypes.PARAM_START_1_4:
                        value.params.put(WspTypes.PARAM_START, new String(readText()));
                        break;
                    default:
                        skipValue();
                }
            } else {
                // untyped parameter: token name, then an integer or a text value
                mPos--;
                String name = new String(readText());
                if (peek() >= 0x80 || peek() <= 0x1E) {
                    readInteger();
                } else {
                    String text = new String(readText());
                    if ("charset".equalsIgnoreCase(name)) {
                        value.params.put(WspTypes.PARAM_CHARSET, CharacterSets.getMibEnumValue(text));
                    } else if ("name".equalsIgnoreCase(name)) {
                        value.params.put(WspTypes.PARAM_NAME, text);
                    }
                }
            }
        }
        mPos = end;
        return value;
    }

    private static String wellKnownType(int code) {
        return code >= 0 && code < WspTypes.CONTENT_TYPES.length ? WspTypes.CONTENT_TYPES[code] : "application/octet-stream";
    }

    private byte[] readMessageClass() {
        int first = peek();
        if (first >= 0x80) {
            next();
            switch (first) {
                case PduHeaders.MESSAGE_CLASS_ADVERTISEMENT:
                    return PduHeaders.MESSAGE_CLASS_ADVERTISEMENT_STR.getBytes();
                case PduHeaders.MESSAGE_CLASS_INFORMATIONAL:
                    return PduHeaders.MESSAGE_CLASS_INFORMATIONAL_STR.getBytes();
                case PduHeaders.MESSAGE_CLASS_AUTO:
                    return PduHeaders.MESSAGE_CLASS_AUTO_STR.getBytes();
                default:
                    return PduHeaders.MESSAGE_CLASS_PERSONAL_STR.getBytes();
            }
        }
        return readText();
    }

    private EncodedStringValue readEncodedString() {
        int first = peek();
        if (first > 0x1F) {
            return new EncodedStringValue(readText());
        }
        int end = readValueLength() + mPos;
        int charset = (int) readInteger();
        byte[] text = readText();
        mPos = end;
        return new EncodedStringValue(charset, text);
    }

    /** Text-string or quoted-string: the bytes up to the terminating zero, without the quote. */
    private byte[] readText() {
        int start = mPos;
        if (mPos < mData.length && ((mData[mPos] & 0xFF) == WspTypes.QUOTE || mData[mPos] == '"')) {
            start++;
        }
        int end = start;
        while (mData[end] != 0) {
            end++;
        }
        mPos = end + 1;
        byte[] text = new byte[end - start];
        System.arraycopy(mData, start, text, 0, text.length);
        return text;
    }

    /** Short-integer, or long-integer (a length of up to 30, then big-endian octets). */
    private long readInteger() {
        int first = next();
        if (first >= 0x80) {
            return first & 0x7F;
        }
        long value = 0;
        for (int i = 0; i < first; i++) {
            value = (value << 8) | next();
        }
        return value;
    }

    private int readValueLength() {
        int first = next();
        if (first <= 30) {
            return first;
        }
        if (first == WspTypes.LENGTH_QUOTE) {
            return (int) readUintvar();
        }
        throw new IllegalStateException("value length expected");
    }

    private long readUintvar() {
        long value = 0;
        int b;
        do {
            b = next();
            value = (value << 7) | (b & 0x7F);
        } while ((b & 0x80) != 0);
        return value;
    }

    /** Skips one value of any encoding. */
    private void skipValue() {
        int first = peek();
        if (first <= 0x1F) {
            int length = readValueLength();
            mPos += length;
        } else if (first < 0x80) {
            readText();
        } else {
            next();
        }
    }

    private int peek() {
        return mData[mPos] & 0xFF;
    }

    private int next() {
        return mData[mPos++] & 0xFF;
    }
}

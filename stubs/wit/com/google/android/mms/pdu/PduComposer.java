/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). Writes a PDU
 * in the binary MMS encapsulation: Message-Type, Transaction-Id and MMS-Version first, the other
 * header fields, then (for message-carrying PDUs) Content-Type and the multipart body.
 */
package wit.com.google.android.mms.pdu;

import android.content.ContentResolver;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import wit.android.database.sqlite.ISqliteWrapper;

public class PduComposer {
    private final ContentResolver mResolver;
    private final GenericPdu mPdu;

    public PduComposer(Context context, GenericPdu pdu) {
        mResolver = context != null ? context.getContentResolver() : null;
        mPdu = pdu;
    }

    /**
     * The SQLite wrapper of the store the parts' data URIs point into; the data is read through
     * the content resolver.
     */
    public PduComposer(Context context, GenericPdu pdu, ISqliteWrapper sqliteWrapper) {
        this(context, pdu);
    }

    /**
     * @return the encoded PDU, or null when it lacks its message type or a part can't be read
     */
    public byte[] make() {
        PduHeaders headers = mPdu.getPduHeaders();
        if (!headers.has(PduHeaders.MESSAGE_TYPE)) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeField(out, headers, PduHeaders.MESSAGE_TYPE);
            writeField(out, headers, PduHeaders.TRANSACTION_ID);
            writeField(out, headers, PduHeaders.MMS_VERSION);
            for (int field : headers.fields()) {
                if (field != PduHeaders.MESSAGE_TYPE && field != PduHeaders.TRANSACTION_ID
                        && field != PduHeaders.MMS_VERSION && field != PduHeaders.CONTENT_TYPE) {
                    writeField(out, headers, field);
                }
            }
            if (mPdu instanceof MultimediaMessagePdu) {
                writeBody(out, headers, ((MultimediaMessagePdu) mPdu).getBody());
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static void writeField(ByteArrayOutputStream out, PduHeaders headers, int field) {
        if (!headers.has(field)) {
            return;
        }
        PduHeaders.Kind kind = PduHeaders.kindOf(field);
        if (kind == PduHeaders.Kind.ENCODED_STRING_LIST) {
            for (EncodedStringValue value : headers.getEncodedStringValues(field)) {
                out.write(field);
                writeEncodedString(out, value);
            }
            return;
        }
        out.write(field);
        switch (kind) {
            case OCTET:
                out.write(headers.getOctet(field));
                break;
            case VERSION:
                out.write(0x80 | headers.getOctet(field));
                break;
            case LONG:
                writeLongInteger(out, headers.getLongInteger(field));
                break;
            case TEXT:
                writeText(out, headers.getTextString(field));
                break;
            case MESSAGE_CLASS:
                writeMessageClass(out, headers.getTextString(field));
                break;
            case ENCODED_STRING:
                writeEncodedString(out, headers.getEncodedStringValue(field));
                break;
            case FROM: {
                EncodedStringValue from = headers.getEncodedStringValue(field);
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                if (PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.equals(from.getString())) {
                    value.write(PduHeaders.FROM_INSERT_ADDRESS_TOKEN);
                } else {
                    value.write(PduHeaders.FROM_ADDRESS_PRESENT_TOKEN);
                    writeEncodedString(value, from);
                }
                writeValueLength(out, value.size());
                out.write(value.toByteArray(), 0, value.size());
                break;
            }
            case EXPIRY: {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                value.write(PduHeaders.VALUE_ABSOLUTE_TOKEN);
                writeLongInteger(value, headers.getLongInteger(field));
                writeValueLength(out, value.size());
                out.write(value.toByteArray(), 0, value.size());
                break;
            }
            default:
                break;
        }
    }

    private void writeBody(ByteArrayOutputStream out, PduHeaders headers, PduBody body) throws IOException {
        byte[] type = headers.getTextString(PduHeaders.CONTENT_TYPE);
        String contentType = type != null ? new String(type) : "application/vnd.wap.multipart.mixed";
        out.write(PduHeaders.CONTENT_TYPE);
        int partCount = body != null ? body.getPartsNum() : 0;

        // multipart/related names its root: the SMIL part when there is one
        ByteArrayOutputStream typeValue = new ByteArrayOutputStream();
        writeMedia(typeValue, contentType);
        if (contentType.endsWith("multipart.related")) {
            for (int i = 0; i < partCount; i++) {
                PduPart part = body.getPart(i);
                if (part.getContentType() != null && "application/smil".equals(new String(part.getContentType()))) {
                    typeValue.write(0x80 | WspTypes.PARAM_TYPE_MULTIPART);
                    writeText(typeValue, "application/smil".getBytes());
                    if (part.getContentId() != null) {
                        typeValue.write(0x80 | WspTypes.PARAM_START);
                        writeText(typeValue, part.getContentId());
                    }
                    break;
                }
            }
        }
        writeValueLength(out, typeValue.size());
        out.write(typeValue.toByteArray(), 0, typeValue.size());

        writeUintvar(out, partCount);
        for (int i = 0; i < partCount; i++) {
            PduPart part = body.getPart(i);
            ByteArrayOutputStream partHeaders = new ByteArrayOutputStream();

            ByteArrayOutputStream partType = new ByteArrayOutputStream();
            writeMedia(partType, part.getContentType() != null ? new String(part.getContentType()) : "application/octet-stream");
            if (part.getCharset() != 0) {
                partType.write(0x80 | WspTypes.PARAM_CHARSET);
                writeInteger(partType, part.getCharset());
            }
            if (part.getName() != null) {
                partType.write(0x80 | WspTypes.PARAM_NAME);
                writeText(partType, part.getName());
            }
            writeValueLength(partHeaders, partType.size());
            partHeaders.write(partType.toByteArray(), 0, partType.size());

            if (part.getContentLocation() != null) {
                partHeaders.write(0x80 | WspTypes.HEADER_CONTENT_LOCATION);
                writeText(partHeaders, part.getContentLocation());
            }
            if (part.getContentId() != null) {
                partHeaders.write(0x80 | WspTypes.HEADER_CONTENT_ID);
                byte[] id = part.getContentId();
                String text = new String(id);
                partHeaders.write('"');
                byte[] quoted = (text.startsWith("<") ? text : "<" + text + ">").getBytes();
                partHeaders.write(quoted, 0, quoted.length);
                partHeaders.write(0);
            }

            byte[] data = part.getData();
            if (data == null && part.getDataUri() != null && mResolver != null) {
                InputStream in = mResolver.openInputStream(part.getDataUri());
                if (in == null) {
                    throw new IOException("cannot read " + part.getDataUri());
                }
                try {
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int n;
                    while ((n = in.read(chunk)) > 0) {
                        buffer.write(chunk, 0, n);
                    }
                    data = buffer.toByteArray();
                } finally {
                    in.close();
                }
            }
            if (data == null) {
                throw new IOException("part " + i + " has no data");
            }
            writeUintvar(out, partHeaders.size());
            writeUintvar(out, data.length);
            out.write(partHeaders.toByteArray(), 0, partHeaders.size());
            out.write(data, 0, data.length);
        }
    }

    private static void writeMedia(ByteArrayOutputStream out, String contentType) {
        int wellKnown = WspTypes.indexOf(contentType);
        if (wellKnown >= 0) {
            out.write(0x80 | wellKnown);
        } else {
            writeText(out, contentType.getBytes());
        }
    }

    private static void writeMessageClass(ByteArrayOutputStream out, byte[] messageClass) {
        String text = new String(messageClass);
        if (PduHeaders.MESSAGE_CLASS_PERSONAL_STR.equals(text)) {
            out.write(PduHeaders.MESSAGE_CLASS_PERSONAL);
        } else if (PduHeaders.MESSAGE_CLASS_ADVERTISEMENT_STR.equals(text)) {
            out.write(PduHeaders.MESSAGE_CLASS_ADVERTISEMENT);
        } else if (PduHeaders.MESSAGE_CLASS_INFORMATIONAL_STR.equals(text)) {
            out.write(PduHeaders.MESSAGE_CLASS_INFORMATIONAL);
        } else if (PduHeaders.MESSAGE_CLASS_AUTO_STR.equals(text)) {
            out.write(PduHeaders.MESSAGE_CLASS_AUTO);
        } else {
            writeText(out, messageClass);
        }
    }

    private static void writeEncodedString(ByteArrayOutputStream out, EncodedStringValue value) {
        byte[] text = value.getTextString();
        if (value.getCharacterSet() == CharacterSets.ANY_CHARSET) {
            writeText(out, text);
            return;
        }
        ByteArrayOutputStream encoded = new ByteArrayOutputStream();
        writeInteger(encoded, value.getCharacterSet());
        writeText(encoded, text);
        writeValueLength(out, encoded.size());
        out.write(encoded.toByteArray(), 0, encoded.size());
    }

    private static void writeText(ByteArrayOutputStream out, byte[] text) {
        if (text.length > 0 && (text[0] & 0xFF) >= 0x80) {
            out.write(WspTypes.QUOTE);
        }
        out.write(text, 0, text.length);
        out.write(0);
    }

    private static void writeInteger(ByteArrayOutputStream out, long value) {
        if (value >= 0 && value < 0x80) {
            out.write(0x80 | (int) value);
        } else {
            writeLongInteger(out, value);
        }
    }

    private static void writeLongInteger(ByteArrayOutputStream out, long value) {
        int length = 1;
        while (length < 8 && (value >>> (8 * length)) != 0) {
            length++;
        }
        out.write(length);
        for (int i = length - 1; i >= 0; i--) {
            out.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }

    private static void writeValueLength(ByteArrayOutputStream out, int length) {
        if (length <= 30) {
            out.write(length);
        } else {
            out.write(WspTypes.LENGTH_QUOTE);
            writeUintvar(out, length);
        }
    }

    private static void writeUintvar(ByteArrayOutputStream out, long value) {
        int groups = 1;
        while (groups < 5 && (value >>> (7 * groups)) != 0) {
            groups++;
        }
        for (int i = groups - 1; i >= 0; i--) {
            int b = (int) (value >>> (7 * i)) & 0x7F;
            out.write(i > 0 ? b | 0x80 : b);
        }
    }
}

/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). Stores PDUs
 * in the platform's MMS store (the message row, its addresses and its parts, through the given
 * SQLite wrapper, which may redirect the content authority and the SIM slot column) and reads
 * them back.
 */
package wit.com.google.android.mms.pdu;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import com.dortatra.wcl.sdk.platform.device.DeviceController;
import com.dortatra.wcl.sdk.platform.device.IMMSProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import wit.android.database.sqlite.ISqliteWrapper;
import wit.com.google.android.mms.ContentType;
import wit.com.google.android.mms.MmsException;

public class PduPersister {
    private static final Uri PART_URI = Uri.parse("content://mms/part");

    /* Address types of the addr table (the header field numbers) */
    private static final int ADDR_FROM = PduHeaders.FROM;
    private static final int ADDR_TO = PduHeaders.TO;
    private static final int ADDR_CC = PduHeaders.CC;
    private static final int ADDR_BCC = PduHeaders.BCC;

    private final Context mContext;
    private final ContentResolver mResolver;
    private final DeviceController mDeviceController;
    private final ISqliteWrapper mSqlite;

    private PduPersister(Context context, DeviceController deviceController, ISqliteWrapper sqlite) {
        mContext = context;
        mResolver = context.getContentResolver();
        mDeviceController = deviceController;
        mSqlite = sqlite;
    }

    public static PduPersister getPduPersister(Context context, DeviceController deviceController, ISqliteWrapper sqlite) {
        return new PduPersister(context, deviceController, sqlite);
    }

    /** Text of header bytes (ISO-8859-1, one char per byte). */
    public static String toIsoString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        try {
            return new String(bytes, "iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /** Header bytes of a text (ISO-8859-1, one byte per char). */
    public static byte[] getBytes(String data) {
        try {
            return data.getBytes("iso-8859-1");
        } catch (UnsupportedEncodingException e) {
            return new byte[0];
        }
    }

    public Uri persist(GenericPdu pdu, Uri uri, int slotId) throws MmsException {
        return persist(pdu, uri, slotId, true, null);
    }

    /**
     * Stores a PDU in the given box.
     *
     * @param createThreadId whether the message is put in the thread of its addresses
     * @param isLowPriority when not null, stored as the message's priority (low or normal)
     * @return the stored message's URI
     */
    public Uri persist(GenericPdu pdu, Uri uri, int slotId, boolean createThreadId, Boolean isLowPriority) throws MmsException {
        if (pdu == null || uri == null) {
            throw new MmsException("persist: nothing to store");
        }
        PduHeaders headers = pdu.getPduHeaders();
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.MESSAGE_BOX, boxOf(uri));
        values.put(Telephony.Mms.MESSAGE_TYPE, pdu.getMessageType());
        putOctet(values, headers, PduHeaders.MMS_VERSION, Telephony.Mms.MMS_VERSION);
        long date = headers.getLongInteger(PduHeaders.DATE);
        values.put(Telephony.Mms.DATE, date > 0 ? date : System.currentTimeMillis() / 1000);
        putText(values, headers, PduHeaders.TRANSACTION_ID, Telephony.Mms.TRANSACTION_ID);
        putText(values, headers, PduHeaders.MESSAGE_ID, Telephony.Mms.MESSAGE_ID);
        putText(values, headers, PduHeaders.CONTENT_LOCATION, Telephony.Mms.CONTENT_LOCATION);
        putText(values, headers, PduHeaders.CONTENT_TYPE, Telephony.Mms.CONTENT_TYPE);
        putText(values, headers, PduHeaders.MESSAGE_CLASS, Telephony.Mms.MESSAGE_CLASS);
        putLong(values, headers, PduHeaders.EXPIRY, Telephony.Mms.EXPIRY);
        putLong(values, headers, PduHeaders.MESSAGE_SIZE, Telephony.Mms.MESSAGE_SIZE);
        putOctet(values, headers, PduHeaders.PRIORITY, Telephony.Mms.PRIORITY);
        putOctet(values, headers, PduHeaders.READ_REPORT, Telephony.Mms.READ_REPORT);
        putOctet(values, headers, PduHeaders.DELIVERY_REPORT, Telephony.Mms.DELIVERY_REPORT);
        putOctet(values, headers, PduHeaders.STATUS, Telephony.Mms.STATUS);
        putOctet(values, headers, PduHeaders.RESPONSE_STATUS, Telephony.Mms.RESPONSE_STATUS);
        putOctet(values, headers, PduHeaders.RETRIEVE_STATUS, Telephony.Mms.RETRIEVE_STATUS);
        putOctet(values, headers, PduHeaders.READ_STATUS, Telephony.Mms.READ_STATUS);
        EncodedStringValue subject = headers.getEncodedStringValue(PduHeaders.SUBJECT);
        if (subject != null) {
            values.put(Telephony.Mms.SUBJECT, toIsoString(subject.getTextString()));
            values.put(Telephony.Mms.SUBJECT_CHARSET, subject.getCharacterSet());
        }
        if (isLowPriority != null) {
            values.put(Telephony.Mms.PRIORITY, isLowPriority ? PduHeaders.PRIORITY_LOW : PduHeaders.PRIORITY_NORMAL);
        }
        boolean inbox = boxOf(uri) == Telephony.Mms.MESSAGE_BOX_INBOX;
        values.put(Telephony.Mms.READ, inbox ? 0 : 1);
        values.put(Telephony.Mms.SEEN, inbox ? 0 : 1);
        if (mDeviceController != null && mDeviceController.getMMSProvider() != null) {
            IMMSProvider provider = mDeviceController.getMMSProvider();
            String column = provider.getSlotIdDBColumnName();
            if (column != null) {
                values.put(column, provider.convertSlotIdToDBValue(slotId));
            }
        }
        if (createThreadId) {
            Set<String> recipients = new HashSet<String>();
            addAddresses(recipients, inbox ? new EncodedStringValue[] {headers.getEncodedStringValue(PduHeaders.FROM)}
                    : headers.getEncodedStringValues(PduHeaders.TO));
            if (!recipients.isEmpty()) {
                try {
                    values.put(Telephony.Mms.THREAD_ID, Telephony.Threads.getOrCreateThreadId(mContext, recipients));
                } catch (RuntimeException e) {
                    // no thread store: the message is kept without a thread
                }
            }
        }

        Uri res = mSqlite.insert(mContext, mResolver, uri, values);
        if (res == null) {
            throw new MmsException("persist() failed: return null.");
        }
        long msgId = ContentUris.parseId(res);

        persistAddress(msgId, ADDR_FROM, new EncodedStringValue[] {headers.getEncodedStringValue(PduHeaders.FROM)});
        persistAddress(msgId, ADDR_TO, headers.getEncodedStringValues(PduHeaders.TO));
        persistAddress(msgId, ADDR_CC, headers.getEncodedStringValues(PduHeaders.CC));
        persistAddress(msgId, ADDR_BCC, headers.getEncodedStringValues(PduHeaders.BCC));

        if (pdu instanceof MultimediaMessagePdu && ((MultimediaMessagePdu) pdu).getBody() != null) {
            PduBody body = ((MultimediaMessagePdu) pdu).getBody();
            for (int i = 0; i < body.getPartsNum(); i++) {
                persistPart(body.getPart(i), msgId, i);
            }
        }
        return res;
    }

    /**
     * Reads a stored message back as a PDU of the class its message type calls for.
     */
    public GenericPdu load(Uri uri) throws MmsException {
        Cursor c = mSqlite.query(mContext, mResolver, uri, null, null, null, null);
        if (c == null) {
            throw new MmsException("Bad uri: " + uri);
        }
        PduHeaders headers = new PduHeaders();
        long msgId;
        try {
            if (!c.moveToFirst()) {
                throw new MmsException("Bad uri: " + uri);
            }
            msgId = c.getLong(c.getColumnIndexOrThrow(Telephony.Mms._ID));
            loadOctet(c, headers, Telephony.Mms.MESSAGE_TYPE, PduHeaders.MESSAGE_TYPE);
            loadOctet(c, headers, Telephony.Mms.MMS_VERSION, PduHeaders.MMS_VERSION);
            loadLong(c, headers, Telephony.Mms.DATE, PduHeaders.DATE);
            loadText(c, headers, Telephony.Mms.TRANSACTION_ID, PduHeaders.TRANSACTION_ID);
            loadText(c, headers, Telephony.Mms.MESSAGE_ID, PduHeaders.MESSAGE_ID);
            loadText(c, headers, Telephony.Mms.CONTENT_LOCATION, PduHeaders.CONTENT_LOCATION);
            loadText(c, headers, Telephony.Mms.CONTENT_TYPE, PduHeaders.CONTENT_TYPE);
            loadText(c, headers, Telephony.Mms.MESSAGE_CLASS, PduHeaders.MESSAGE_CLASS);
            loadLong(c, headers, Telephony.Mms.EXPIRY, PduHeaders.EXPIRY);
            loadLong(c, headers, Telephony.Mms.MESSAGE_SIZE, PduHeaders.MESSAGE_SIZE);
            loadOctet(c, headers, Telephony.Mms.PRIORITY, PduHeaders.PRIORITY);
            loadOctet(c, headers, Telephony.Mms.READ_REPORT, PduHeaders.READ_REPORT);
            loadOctet(c, headers, Telephony.Mms.DELIVERY_REPORT, PduHeaders.DELIVERY_REPORT);
            loadOctet(c, headers, Telephony.Mms.STATUS, PduHeaders.STATUS);
            loadOctet(c, headers, Telephony.Mms.RESPONSE_STATUS, PduHeaders.RESPONSE_STATUS);
            loadOctet(c, headers, Telephony.Mms.RETRIEVE_STATUS, PduHeaders.RETRIEVE_STATUS);
            loadOctet(c, headers, Telephony.Mms.READ_STATUS, PduHeaders.READ_STATUS);
            int subjectIndex = c.getColumnIndex(Telephony.Mms.SUBJECT);
            if (subjectIndex >= 0 && !c.isNull(subjectIndex)) {
                int charsetIndex = c.getColumnIndex(Telephony.Mms.SUBJECT_CHARSET);
                int charset = charsetIndex >= 0 && !c.isNull(charsetIndex) ? c.getInt(charsetIndex) : CharacterSets.DEFAULT_CHARSET;
                headers.setEncodedStringValue(new EncodedStringValue(charset, getBytes(c.getString(subjectIndex))), PduHeaders.SUBJECT);
            }
        } finally {
            c.close();
        }
        loadAddresses(msgId, headers);

        int type = headers.getOctet(PduHeaders.MESSAGE_TYPE);
        switch (type) {
            case PduHeaders.MESSAGE_TYPE_NOTIFICATION_IND:
                return new NotificationInd(headers);
            case PduHeaders.MESSAGE_TYPE_DELIVERY_IND:
                return new DeliveryInd(headers);
            case PduHeaders.MESSAGE_TYPE_READ_ORIG_IND:
                return new ReadOrigInd(headers);
            case PduHeaders.MESSAGE_TYPE_READ_REC_IND:
                return new ReadRecInd(headers);
            case PduHeaders.MESSAGE_TYPE_SEND_CONF:
                return new SendConf(headers);
            case PduHeaders.MESSAGE_TYPE_SEND_REQ:
                return new SendReq(headers, loadParts(msgId));
            case PduHeaders.MESSAGE_TYPE_RETRIEVE_CONF:
                return new RetrieveConf(headers, loadParts(msgId));
            default:
                throw new MmsException("Unrecognized PDU type: " + type);
        }
    }

    /**
     * @return the messages waiting to be sent or downloaded that are due by the given time
     */
    public Cursor getPendingMessages(long dueTime) {
        return mSqlite.query(mContext, mResolver, Telephony.MmsSms.PendingMessages.CONTENT_URI, null,
                Telephony.MmsSms.PendingMessages.DUE_TIME + " <= ?", new String[] {String.valueOf(dueTime)},
                Telephony.MmsSms.PendingMessages.DUE_TIME);
    }

    /**
     * Moves a stored message to another box.
     *
     * @return the message's URI in that box
     */
    public Uri move(Uri from, Uri to) throws MmsException {
        long msgId = ContentUris.parseId(from);
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Mms.MESSAGE_BOX, boxOf(to));
        mSqlite.update(mContext, mResolver, from, values, null, null);
        return ContentUris.withAppendedId(to, msgId);
    }

    /**
     * Keeps a pending message out of the pending list for the given time while it is processed.
     */
    public void markProcessing(long pendingId, long delay) {
        ContentValues values = new ContentValues(1);
        values.put(Telephony.MmsSms.PendingMessages.DUE_TIME, System.currentTimeMillis() + delay);
        mSqlite.update(mContext, mResolver, Telephony.MmsSms.PendingMessages.CONTENT_URI, values,
                Telephony.MmsSms.PendingMessages._ID + " = ?", new String[] {String.valueOf(pendingId)});
    }

    private static int boxOf(Uri uri) {
        String path = uri.getPath() != null ? uri.getPath() : "";
        if (path.startsWith("/inbox")) {
            return Telephony.Mms.MESSAGE_BOX_INBOX;
        } else if (path.startsWith("/sent")) {
            return Telephony.Mms.MESSAGE_BOX_SENT;
        } else if (path.startsWith("/drafts")) {
            return Telephony.Mms.MESSAGE_BOX_DRAFTS;
        } else if (path.startsWith("/outbox")) {
            return Telephony.Mms.MESSAGE_BOX_OUTBOX;
        }
        return Telephony.Mms.MESSAGE_BOX_ALL;
    }

    private static void addAddresses(Set<String> out, EncodedStringValue[] values) {
        if (values != null) {
            for (EncodedStringValue value : values) {
                if (value != null && !PduHeaders.FROM_INSERT_ADDRESS_TOKEN_STR.equals(value.getString())) {
                    out.add(value.getString());
                }
            }
        }
    }

    private void persistAddress(long msgId, int type, EncodedStringValue[] addresses) {
        if (addresses == null) {
            return;
        }
        Uri uri = Uri.parse("content://mms/" + msgId + "/addr");
        for (EncodedStringValue address : addresses) {
            if (address == null) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put(Telephony.Mms.Addr.ADDRESS, toIsoString(address.getTextString()));
            values.put(Telephony.Mms.Addr.CHARSET, address.getCharacterSet());
            values.put(Telephony.Mms.Addr.TYPE, type);
            mSqlite.insert(mContext, mResolver, uri, values);
        }
    }

    private void loadAddresses(long msgId, PduHeaders headers) {
        Cursor c = mSqlite.query(mContext, mResolver, Uri.parse("content://mms/" + msgId + "/addr"),
                new String[] {Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.CHARSET, Telephony.Mms.Addr.TYPE},
                null, null, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                String address = c.getString(0);
                if (TextUtils.isEmpty(address)) {
                    continue;
                }
                EncodedStringValue value = new EncodedStringValue(c.getInt(1), getBytes(address));
                int type = c.getInt(2);
                if (type == ADDR_FROM) {
                    headers.setEncodedStringValue(value, PduHeaders.FROM);
                } else if (type == ADDR_TO || type == ADDR_CC || type == ADDR_BCC) {
                    headers.appendEncodedStringValue(value, type);
                }
            }
        } finally {
            c.close();
        }
    }

    private void persistPart(PduPart part, long msgId, int seq) throws MmsException {
        Uri uri = Uri.parse("content://mms/" + msgId + "/part");
        String contentType = part.getContentType() != null ? toIsoString(part.getContentType()) : "application/octet-stream";
        ContentValues values = new ContentValues();
        values.put(Telephony.Mms.Part.SEQ, seq);
        values.put(Telephony.Mms.Part.CONTENT_TYPE, contentType);
        if (part.getCharset() != 0) {
            values.put(Telephony.Mms.Part.CHARSET, part.getCharset());
        }
        putPartText(values, Telephony.Mms.Part.NAME, part.getName());
        putPartText(values, Telephony.Mms.Part.FILENAME, part.getFilename());
        putPartText(values, Telephony.Mms.Part.CONTENT_ID, part.getContentId());
        putPartText(values, Telephony.Mms.Part.CONTENT_LOCATION, part.getContentLocation());
        putPartText(values, Telephony.Mms.Part.CONTENT_DISPOSITION, part.getContentDisposition());
        boolean text = ContentType.isTextType(contentType) && part.getData() != null;
        if (text) {
            values.put(Telephony.Mms.Part.TEXT, new EncodedStringValue(part.getCharset() != 0 ? part.getCharset() : CharacterSets.DEFAULT_CHARSET, part.getData()).getString());
        }
        Uri res = mSqlite.insert(mContext, mResolver, uri, values);
        if (res == null) {
            throw new MmsException("Failed to persist part, return null.");
        }
        if (!text) {
            try {
                OutputStream os = mResolver.openOutputStream(res);
                if (os == null) {
                    throw new MmsException("Failed to open part " + res);
                }
                try {
                    if (part.getData() != null) {
                        os.write(part.getData());
                    } else if (part.getDataUri() != null) {
                        InputStream is = mResolver.openInputStream(part.getDataUri());
                        try {
                            byte[] buffer = new byte[8192];
                            int n;
                            while (is != null && (n = is.read(buffer)) > 0) {
                                os.write(buffer, 0, n);
                            }
                        } finally {
                            if (is != null) {
                                is.close();
                            }
                        }
                    }
                } finally {
                    os.close();
                }
            } catch (IOException e) {
                throw new MmsException("Failed to write part " + res, e);
            }
        }
    }

    private PduBody loadParts(long msgId) throws MmsException {
        PduBody body = new PduBody();
        Cursor c = mSqlite.query(mContext, mResolver, Uri.parse("content://mms/" + msgId + "/part"), null, null, null,
                Telephony.Mms.Part.SEQ);
        if (c == null) {
            return body;
        }
        try {
            while (c.moveToNext()) {
                PduPart part = new PduPart();
                String contentType = string(c, Telephony.Mms.Part.CONTENT_TYPE);
                part.setContentType(contentType != null ? getBytes(contentType) : null);
                int charsetIndex = c.getColumnIndex(Telephony.Mms.Part.CHARSET);
                if (charsetIndex >= 0 && !c.isNull(charsetIndex)) {
                    part.setCharset(c.getInt(charsetIndex));
                }
                part.setName(bytes(c, Telephony.Mms.Part.NAME));
                part.setFilename(bytes(c, Telephony.Mms.Part.FILENAME));
                part.setContentId(bytes(c, Telephony.Mms.Part.CONTENT_ID));
                part.setContentLocation(bytes(c, Telephony.Mms.Part.CONTENT_LOCATION));
                part.setContentDisposition(bytes(c, Telephony.Mms.Part.CONTENT_DISPOSITION));
                Uri partUri = ContentUris.withAppendedId(PART_URI, c.getLong(c.getColumnIndexOrThrow(Telephony.Mms.Part._ID)));
                part.setDataUri(partUri);
                String text = string(c, Telephony.Mms.Part.TEXT);
                if (ContentType.isTextType(contentType) && text != null) {
                    part.setData(new EncodedStringValue(text).getTextString());
                    if (part.getCharset() == 0) {
                        part.setCharset(CharacterSets.UTF_8);
                    }
                } else {
                    part.setData(readAll(partUri));
                }
                body.addPart(part);
            }
        } finally {
            c.close();
        }
        return body;
    }

    private byte[] readAll(Uri uri) throws MmsException {
        try {
            InputStream is = mResolver.openInputStream(uri);
            if (is == null) {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = is.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new MmsException("Failed to load part " + uri, e);
        }
    }

    private static void putOctet(ContentValues values, PduHeaders headers, int field, String column) {
        if (headers.has(field)) {
            values.put(column, headers.getOctet(field));
        }
    }

    private static void putLong(ContentValues values, PduHeaders headers, int field, String column) {
        if (headers.has(field)) {
            values.put(column, headers.getLongInteger(field));
        }
    }

    private static void putText(ContentValues values, PduHeaders headers, int field, String column) {
        byte[] text = headers.getTextString(field);
        if (text != null) {
            values.put(column, toIsoString(text));
        }
    }

    private static void putPartText(ContentValues values, String column, byte[] text) {
        if (text != null) {
            values.put(column, toIsoString(text));
        }
    }

    private static void loadOctet(Cursor c, PduHeaders headers, String column, int field) {
        int index = c.getColumnIndex(column);
        if (index >= 0 && !c.isNull(index)) {
            headers.setOctet(c.getInt(index), field);
        }
    }

    private static void loadLong(Cursor c, PduHeaders headers, String column, int field) {
        int index = c.getColumnIndex(column);
        if (index >= 0 && !c.isNull(index)) {
            headers.setLongInteger(c.getLong(index), field);
        }
    }

    private static void loadText(Cursor c, PduHeaders headers, String column, int field) {
        String text = string(c, column);
        if (text != null) {
            headers.setTextString(getBytes(text), field);
        }
    }

    private static String string(Cursor c, String column) {
        int index = c.getColumnIndex(column);
        return index >= 0 && !c.isNull(index) ? c.getString(index) : null;
    }

    private static byte[] bytes(Cursor c, String column) {
        String text = string(c, column);
        return text != null ? getBytes(text) : null;
    }
}

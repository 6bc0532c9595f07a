/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see pdu.PduHeaders). One part of a
 * multipart body: its data (in memory or at a URI) and its part headers.
 */
package wit.com.google.android.mms.pdu;

import android.net.Uri;

public class PduPart {
    private byte[] mData;
    private Uri mDataUri;
    private byte[] mContentType;
    private int mCharset;
    private byte[] mName;
    private byte[] mFilename;
    private byte[] mContentId;
    private byte[] mContentLocation;
    private byte[] mContentDisposition;

    public PduPart() {
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public Uri getDataUri() {
        return mDataUri;
    }

    public void setDataUri(Uri uri) {
        mDataUri = uri;
    }

    public byte[] getContentType() {
        return mContentType;
    }

    public void setContentType(byte[] contentType) {
        mContentType = contentType;
    }

    public int getCharset() {
        return mCharset;
    }

    public void setCharset(int charset) {
        mCharset = charset;
    }

    public byte[] getName() {
        return mName;
    }

    public void setName(byte[] name) {
        mName = name;
    }

    public byte[] getFilename() {
        return mFilename;
    }

    public void setFilename(byte[] filename) {
        mFilename = filename;
    }

    public byte[] getContentId() {
        return mContentId;
    }

    public void setContentId(byte[] contentId) {
        mContentId = contentId;
    }

    public byte[] getContentLocation() {
        return mContentLocation;
    }

    public void setContentLocation(byte[] contentLocation) {
        mContentLocation = contentLocation;
    }

    public byte[] getContentDisposition() {
        return mContentDisposition;
    }

    public void setContentDisposition(byte[] contentDisposition) {
        mContentDisposition = contentDisposition;
    }
}

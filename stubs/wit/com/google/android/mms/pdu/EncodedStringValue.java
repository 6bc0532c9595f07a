/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see PduHeaders). A text header
 * value together with the character set its bytes are in.
 */
package wit.com.google.android.mms.pdu;

import java.io.UnsupportedEncodingException;

public class EncodedStringValue implements Cloneable {
    private final int mCharacterSet;
    private final byte[] mData;

    public EncodedStringValue(int charset, byte[] data) {
        if (data == null) {
            throw new NullPointerException("EncodedStringValue: text string is null");
        }
        mCharacterSet = charset;
        mData = data.clone();
    }

    public EncodedStringValue(byte[] data) {
        this(CharacterSets.DEFAULT_CHARSET, data);
    }

    public EncodedStringValue(String data) {
        this(CharacterSets.UTF_8, getUtf8(data));
    }

    private static byte[] getUtf8(String data) {
        try {
            return data.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getCharacterSet() {
        return mCharacterSet;
    }

    public byte[] getTextString() {
        return mData.clone();
    }

    /**
     * @return the text, decoded with its character set (ISO-8859-1 when that one is unknown)
     */
    public String getString() {
        try {
            return new String(mData, CharacterSets.getMimeName(mCharacterSet));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            try {
                return new String(mData, "iso-8859-1");
            } catch (UnsupportedEncodingException e2) {
                return new String(mData);
            }
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}

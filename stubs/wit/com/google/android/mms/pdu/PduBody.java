/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see pdu.PduHeaders). The parts of a
 * multipart body, in order.
 */
package wit.com.google.android.mms.pdu;

import java.util.ArrayList;
import java.util.List;

public class PduBody {
    private final List<PduPart> mParts = new ArrayList<PduPart>();

    public PduBody() {
    }

    public boolean addPart(PduPart part) {
        if (part == null) {
            throw new NullPointerException();
        }
        return mParts.add(part);
    }

    public PduPart getPart(int index) {
        return mParts.get(index);
    }

    public int getPartsNum() {
        return mParts.size();
    }

    public PduPart getPartByContentId(String contentId) {
        for (PduPart part : mParts) {
            if (matches(part.getContentId(), contentId)) {
                return part;
            }
        }
        return null;
    }

    public PduPart getPartByContentLocation(String contentLocation) {
        for (PduPart part : mParts) {
            if (matches(part.getContentLocation(), contentLocation)) {
                return part;
            }
        }
        return null;
    }

    public PduPart getPartByName(String name) {
        for (PduPart part : mParts) {
            if (matches(part.getName(), name)) {
                return part;
            }
        }
        return null;
    }

    /** Content ids are compared with or without their enclosing angle brackets. */
    private static boolean matches(byte[] value, String wanted) {
        if (value == null || wanted == null) {
            return false;
        }
        String text = new String(value);
        return text.equals(wanted) || strip(text).equals(strip(wanted));
    }

    private static String strip(String id) {
        return id.startsWith("<") && id.endsWith(">") ? id.substring(1, id.length() - 1) : id;
    }
}

/*
 * Stand-in (outside code, not served): part of the MMS PDU library (see pdu.PduHeaders). MIME types of
 * MMS parts and their kinds.
 */
package wit.com.google.android.mms;

public class ContentType {
    public static final String MMS_MESSAGE = "application/vnd.wap.mms-message";
    public static final String MULTIPART_MIXED = "application/vnd.wap.multipart.mixed";
    public static final String MULTIPART_RELATED = "application/vnd.wap.multipart.related";
    public static final String TEXT_PLAIN = "text/plain";
    public static final String APP_SMIL = "application/smil";

    private ContentType() {
    }

    public static boolean isTextType(String contentType) {
        return contentType != null && (contentType.startsWith("text/") || APP_SMIL.equals(contentType));
    }

    public static boolean isImageType(String contentType) {
        return contentType != null && contentType.startsWith("image/");
    }

    public static boolean isAudioType(String contentType) {
        return contentType != null && contentType.startsWith("audio/");
    }

    public static boolean isVideoType(String contentType) {
        return contentType != null && contentType.startsWith("video/");
    }
}

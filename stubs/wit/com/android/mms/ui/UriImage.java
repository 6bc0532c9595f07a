/*
 * Stand-in (outside code, not served): the MMS image helper the SDK was built against. Makes an
 * MMS part of an image, as it is or scaled down (JPEG) to fit a size and a byte limit.
 */
package wit.com.android.mms.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import wit.com.google.android.mms.pdu.PduPart;

public class UriImage {
    private final Context mContext;
    private final Uri mUri;
    private final String mContentType;
    private final String mSrc;

    public UriImage(Context context, Uri uri) {
        mContext = context;
        mUri = uri;
        String path = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "image";
        mSrc = path.replace(' ', '_');
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        String type = extension != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()) : null;
        mContentType = type != null ? type : "image/jpeg";
    }

    /**
     * @return a part with the image's own bytes, or null when it can't be read
     */
    public PduPart getNotResizedImageAsPart() {
        byte[] data = read();
        if (data == null) {
            return null;
        }
        return makePart(mContentType, data);
    }

    /**
     * @return a JPEG part of the image scaled to fit widthLimit x heightLimit and byteLimit bytes,
     *         or null when it can't be read or made small enough
     */
    public PduPart getResizedImageAsPart(int widthLimit, int heightLimit, int byteLimit) {
        byte[] data = read();
        if (data == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) widthLimit / bitmap.getWidth(), (float) heightLimit / bitmap.getHeight()));
        for (int attempt = 0; attempt < 5; attempt++) {
            int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
            if (out.size() <= byteLimit) {
                return makePart("image/jpeg", out.toByteArray());
            }
            scale *= 0.75f;
        }
        return null;
    }

    private PduPart makePart(String contentType, byte[] data) {
        PduPart part = new PduPart();
        part.setData(data);
        part.setContentType(contentType.getBytes());
        part.setContentLocation(mSrc.getBytes());
        part.setName(mSrc.getBytes());
        return part;
    }

    private byte[] read() {
        try {
            InputStream in = mContext.getContentResolver().openInputStream(mUri);
            if (in == null) {
                return null;
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                return out.toByteArray();
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}

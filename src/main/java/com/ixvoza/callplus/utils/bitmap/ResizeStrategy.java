/*
 * Base for image resizing: subclasses only choose a target format from decoded bounds, and this
 * class does the I/O. The Uri and File entry points wrap the source in a 32 KB buffered stream and
 * pass it to the shared method. That method decodes only the bounds, asks getResizeFormat, then
 * either loads the bitmap at the target size through BitmapUtils and compresses it into the
 * destination file, or, when no resize is needed and alwaysCopy is set, copies the source bytes
 * unchanged. It returns the format used, or null when nothing was resized.
 */
package com.ixvoza.callplus.utils.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.Utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ResizeStrategy {

    private static final String LOGTAG = ResizeStrategy.class.getName();

    /**
     * Holds the target width and height, plus the compression format, quality and MIME type passed
     * to Bitmap.compress.
     */
    public static class ImageFormat {

        public int outWidth;
        public int outHeight;
        public Bitmap.CompressFormat compressFormat;
        public int quality;
        public String mimetype;

    }

    /**
     * opts holds only the bounds from a bounds-only decode. Returning null means the image is kept
     * at its size.
     */
    public abstract ImageFormat getResizeFormat(BitmapFactory.Options opts);

    /**
     * Protected so subclasses can change how a Uri is opened.
     */
    protected InputStream openUri(final Context context, Uri uri) throws FileNotFoundException {
        return new BufferedInputStream(context.getContentResolver().openInputStream(uri),
                32768);
    }

    /**
     * For a Uri source, the image is always written to dest_file, either resized or copied.
     */
    public ImageFormat createResizedBitmap(final Context context, Uri resource, File dest_file) throws IOException {
        InputStream in = null;
        try {
            in = openUri(context, resource);
            return createResizedBitmap(context, in, resource, dest_file, true);
        } catch (FileNotFoundException e) {
            // no stream available: let the Uri be decoded directly
            return createResizedBitmap(context, null, resource, dest_file, true);
        } finally {
            try {
                in.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * FileNotFoundException from opening source_file propagates, since unlike the Uri path there
     * is no fallback.
     */
    public ImageFormat createResizedBitmap(final Context context, File source_file, File dest_file, boolean alwaysCopy)
            throws IOException {
        InputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(source_file),
            32768);
            return createResizedBitmap(context, in, source_file, dest_file, alwaysCopy);
        } finally {
            try {
                in.close();
            } catch (Throwable t) {
            }
        }
    }

    /**
     * entityId (a Uri, File or path String) is what gets fully decoded or copied, while in serves
     * only the bounds decode. A null stream is accepted only for a Uri, and dest_file must be
     * non-null.
     */
    protected ImageFormat createResizedBitmap(final Context context, InputStream in, Object entityId, File dest_file,
            boolean alwaysCopy)
            throws IOException {
        ImageFormat resizeFormat = null;

        if ( dest_file == null ) {
            throw new NullPointerException( "No outputFile specified" );
        } else if ( in == null && !(entityId instanceof Uri) ) {
            throw new NullPointerException( "Inputstream is null" );
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Fills outWidth and outHeight without allocating pixels. Because this consumes the
        // stream, the later full load goes through entityId, not in.
        opts.inJustDecodeBounds = true;

        if ( in == null ) {
            BitmapUtils.baseLoadBitmapFromUri(context, (Uri) entityId, opts );
        } else {

            BitmapFactory.decodeStream(in, null, opts);
        }

        // Non-positive bounds mean decoding failed, which ends in the IOException below.
        if ( opts != null && opts.outWidth > 0 && opts.outHeight > 0 )
        {
            resizeFormat = getResizeFormat( opts );

            if ( resizeFormat != null ) {
                OutputStream out = null;
                Bitmap bitmap = null;
                try {
                    // Reloads the source from entityId at the target width and height, because the
                    // bounds decode has already consumed in.
                    bitmap = BitmapUtils.loadObjectIntoBitmap(context, entityId, resizeFormat == null ? 0 : resizeFormat.outWidth,
                            resizeFormat == null ? 0 : resizeFormat.outHeight, 0, 0);
                    out = new BufferedOutputStream(new FileOutputStream(dest_file), 32768);
                    bitmap.compress(resizeFormat.compressFormat, resizeFormat.quality, out);
                    // Closed explicitly so a flush or close failure surfaces as an IOException.
                    // The repeat close in finally ignores errors.
                    out.close();
                    Logger.d( LOGTAG, "Image resized (" + resizeFormat.outWidth + "x"
                            + resizeFormat.outHeight + ") to " + dest_file.getAbsolutePath() );
                } finally {
                    try {
                        out.close();
                    } catch (Throwable t) {
                    }

                    try {
                        // Frees the pixel memory once compressed. Any error while recycling is
                        // ignored.
                        bitmap.recycle();
                    } catch (Throwable t) {
                    }
                }

            } else if ( alwaysCopy ) {
                // The Uri is reopened because the earlier stream was consumed by the bounds
                // decode.
                if ( entityId instanceof Uri ) {
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = openUri( context, (Uri) entityId );
                        os = new BufferedOutputStream(new FileOutputStream(dest_file));
                        byte[] buf = new byte[ 32768 ];
                        int len;
                        // read returns -1 at the end of the stream, which ends the loop.
                        while ( ( len = is.read(buf) ) > 0 ) {
                            os.write(buf, 0, len);
                        }
                        os.flush();
                    } finally {
                        try {
                            is.close();
                        } catch (Throwable t) {
                        }

                        try {
                            os.close();
                        } catch (Throwable t) {
                        }
                    }
                } else if ( entityId instanceof File ) {
                    Utility.copyFile( (File) entityId, dest_file );
                } else if ( entityId instanceof String ) {
					// A String is treated as a file path.
					Utility.copyFile(new File((String) entityId), dest_file);
                } else {
                    // Any other source type is rejected.
                    throw new IllegalArgumentException( "Unknown format for inputImage: "
                            + entityId );
                }

                Logger.d( LOGTAG, "Image not resized but copied to " + dest_file.getAbsolutePath() );
            }
        } else {
            throw new IOException( "Cannot decode bitmap" );
        }

        return resizeFormat;
    }
}

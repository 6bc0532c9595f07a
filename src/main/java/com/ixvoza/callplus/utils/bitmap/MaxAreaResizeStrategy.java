/*
 * Scales an image down uniformly until its pixel area fits under a maximum, keeping the aspect
 * ratio. It uses the format, quality and MIME type fixed at construction, and returns null when
 * the image is already within the area.
 */
package com.ixvoza.callplus.utils.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class MaxAreaResizeStrategy extends ResizeStrategy {

    private final long maxArea;
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;
    private final String mimetype;

    public MaxAreaResizeStrategy(long area, Bitmap.CompressFormat format, int quality, String mimetype) {
        maxArea = area;
        compressFormat = format;
        this.quality = quality;
        this.mimetype = mimetype;
    }

    @Override
    public ImageFormat getResizeFormat(BitmapFactory.Options opts) {
        ImageFormat resizeFormat = null;
        if ( opts != null && opts.outWidth > 0 && opts.outHeight > 0 ) {
            int rsSize = opts.outWidth * opts.outHeight;
            if (rsSize > maxArea) {
                // Dividing both sides by the square root of the area ratio divides the area by
                // that ratio. For example, 1000x500 = 500000 against a maximum of 125000 gives a
                // factor of 2, so 500x250. Truncating to int can leave the area slightly under the
                // maximum.
                double factor = Math.sqrt( (double) rsSize / maxArea );

                resizeFormat = new ImageFormat();
                resizeFormat.outWidth = (int) ( opts.outWidth / factor );
                resizeFormat.outHeight = (int) ( opts.outHeight / factor );
                resizeFormat.compressFormat = compressFormat;
                resizeFormat.quality = quality;
                resizeFormat.mimetype = mimetype;
            }
        }

        return resizeFormat;
    }

}

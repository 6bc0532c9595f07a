/*
 * Chooses a JPEG target size for in-call images by network type. On 4G or Wi-Fi the longest side
 * may be up to 1920 at quality 75; on any other type it may be up to 800 at quality 65. It returns
 * null when the image already fits, when its bounds are unknown, or when no network type was
 * given, and ResizeStrategy treats null as no resize needed.
 */
package com.ixvoza.callplus.utils.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvoza.callplus.utils.ConnectionUtils;

public class InCallResizeStrategy extends ResizeStrategy
{
    /**
     * May be null, in which case getResizeFormat always returns null.
     */
    ConnectionUtils.NetworkConnectedType networkConnectedType;

    public InCallResizeStrategy(ConnectionUtils.NetworkConnectedType type)
    {
        networkConnectedType = type;
    }

    @Override
    public ImageFormat getResizeFormat(BitmapFactory.Options opts)
    {
        ImageFormat resizeFormat = null;

        int maxMeasure = 1920;
        int quality = 75;
        String mimetype = "image/jpeg";
        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;

        if (networkConnectedType != null)
        {
            if (networkConnectedType == ConnectionUtils.NetworkConnectedType.TYPE_4G ||
                    networkConnectedType == ConnectionUtils.NetworkConnectedType.TYPE_WIFI)
            {
                maxMeasure = 1920;
                quality = 75;
                mimetype = "image/jpeg";
            }
            else
            {
                maxMeasure = 800;
                quality = 65;
                mimetype = "image/jpeg";
            }
        }

        if ( networkConnectedType != null && opts != null && opts.outWidth > 0 && opts.outHeight > 0 )
        {
            if (opts.outWidth > maxMeasure || opts.outHeight > maxMeasure)
            {
                resizeFormat = new ImageFormat();
                // The longer side is clamped to maxMeasure, keeping the aspect ratio; square
                // images take the else branch. For example, 3000x2000 on Wi-Fi becomes 1920 wide
                // and 2000/(3000/1920.0) = 1280 high.
                if ( opts.outHeight > opts.outWidth )
                {
                    resizeFormat.outHeight = maxMeasure;
                    // For example, 1000x1600 on a non-4G network gives a height of 800 and a width
                    // of 1000/(1600/800.0) = 500.
                    resizeFormat.outWidth = (int) ( opts.outWidth / ( (double) opts.outHeight / maxMeasure ) );
                }
                else
                {
                    resizeFormat.outWidth = maxMeasure;
                    resizeFormat.outHeight = (int) ( opts.outHeight / ( (double) opts.outWidth / maxMeasure ) );
                }
                resizeFormat.mimetype = mimetype;
                resizeFormat.compressFormat = compressFormat;
                resizeFormat.quality = quality;
            }
        }

        return resizeFormat;
    }

}

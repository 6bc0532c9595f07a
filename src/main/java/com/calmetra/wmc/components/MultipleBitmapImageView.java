package com.calmetra.wmc.components;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.calmetra.wmc.R;

public class MultipleBitmapImageView extends ImageView {

    private LayoutInflater mInflater;

    // To store the container width
    private int mContainerPixels;

    // To store the small image width
    private int mPixelsSmall;

    // Maximum number of pictures that will be displayed
    private int mPictureCount;
    /**
     * Used as the default when the maxPictures attribute is not set in XML.
     */
    private final int MAXIMUM_PICTURES = 4;

    public MultipleBitmapImageView(Context context) {
        // No attributes are read here, so mPictureCount stays 0.
        super(context);
    }

    public MultipleBitmapImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.com_calmetra_wmc_components_MultipleBitmapImageView);
        mPictureCount = a.getInteger(R.styleable.com_calmetra_wmc_components_MultipleBitmapImageView_maxPictures,
                MAXIMUM_PICTURES);
        // The TypedArray must be recycled after its values are read.
        a.recycle();
    }

    /**
     * Gets the view that will hold two combined bitmap objects
     *
     * @param first
     *            The first bitmap object
     * @param second
     *            The second bitmap object
     * @param activity
     *            Reference to the parent activity
     * @return the view with the two combined bitmap objects
     */
    private Bitmap getSquareBitmapTwo(Bitmap first, Bitmap second, Activity activity) {
        // Create bitmap
        Bitmap holder;
        // The holder is an opaque square, mContainerPixels on each side.
        holder = Bitmap.createBitmap(mContainerPixels, mContainerPixels, Bitmap.Config.RGB_565);

        // Manipulate and adjust bitmaps
        first = scaleCenterCrop(first, mContainerPixels, mPixelsSmall);
        second = scaleCenterCrop(second, mContainerPixels, mPixelsSmall);

        // Add bitmaps into holder
        Canvas c = new Canvas(holder);
        c.drawBitmap(first, 0, 0, null);
        c.drawBitmap(second, mPixelsSmall, 0, null);

        return holder;
    }

    /**
     * Gets the view that will hold three combined bitmap objects
     *
     * @param first
     *            The first bitmap object
     * @param second
     *            The second bitmap object
     * @param activity
     *            Reference to the parent activity
     * @return the view with the three combined bitmap objects
     */
    private Bitmap getSquareBitmapThree(Bitmap first, Bitmap second, Bitmap third, Activity activity) {
        // Create bitmap
        Bitmap holder;
        holder = Bitmap.createBitmap(mContainerPixels, mContainerPixels, Bitmap.Config.RGB_565);

        // Manipulate and adjust bitmaps
        first = scaleCenterCrop(first, mContainerPixels, mPixelsSmall);
        second = scaleCenterCrop(second, mPixelsSmall, mPixelsSmall);
        third = scaleCenterCrop(third, mPixelsSmall, mPixelsSmall);

        // Add bitmaps into holder
        Canvas c = new Canvas(holder);
        c.drawBitmap(first, 0, 0, null);
        c.drawBitmap(second, mPixelsSmall, 0, null);
        c.drawBitmap(third, mPixelsSmall, mPixelsSmall, null);

        return holder;
    }

    /**
     * Gets the view that will hold four combined bitmap objects
     *
     * @param first
     *            The first bitmap object
     * @param second
     *            The second bitmap object
     * @param activity
     *            Reference to the parent activity
     * @return the view with the four combined bitmap objects
     */
    private Bitmap getSquareBitmapFour(Bitmap first, Bitmap second, Bitmap third, Bitmap fourth, Activity activity) {
        // Create bitmap
        Bitmap holder;
        holder = Bitmap.createBitmap(mContainerPixels, mContainerPixels, Bitmap.Config.RGB_565);

        // Manipulate and adjust bitmaps
        first = scaleCenterCrop(first, mPixelsSmall, mPixelsSmall);
        second = scaleCenterCrop(second, mPixelsSmall, mPixelsSmall);
        third = scaleCenterCrop(third, mPixelsSmall, mPixelsSmall);
        fourth = scaleCenterCrop(fourth, mPixelsSmall, mPixelsSmall);

        // Add bitmaps into holder
        Canvas c = new Canvas(holder);
        c.drawBitmap(first, 0, 0, null);
        c.drawBitmap(second, mPixelsSmall, 0, null);
        c.drawBitmap(third, 0, mPixelsSmall, null);
        c.drawBitmap(fourth, mPixelsSmall, mPixelsSmall, null);

        return holder;
    }

    /**
     * Method that scales and crops the input bitmap.
     *
     * @param source
     *            The source bitmap
     * @param newHeight
     *            The new bitmap height
     * @param newWidth
     *            The new bitmap width
     * @return The final bitmap
     */
    private Bitmap scaleCenterCrop(Bitmap source, int newHeight, int newWidth) {
        int sourceWidth = source.getWidth();
        int sourceHeight = source.getHeight();

        // compute the scaling factors to fit the new height and width,
        // respectively. To cover the final image, the final scaling will be the
        // bigger of these two.
        float xScale = (float) newWidth / sourceWidth;
        float yScale = (float) newHeight / sourceHeight;
        // The larger factor covers the whole target and crops the overflow. A 400x200 source into
        // 100x100 gives xScale 0.25 and yScale 0.5, so scale is 0.5 and the scaled image is
        // 200x100.
        float scale = Math.max(xScale, yScale);

        // now get the size of the source bitmap when scaled
        float scaledWidth = scale * sourceWidth;
        float scaledHeight = scale * sourceHeight;

        // let's find out the upper left coordinates if the scaled bitmap should
        // be centered in the new size give by the parameters
        float left = (newWidth - scaledWidth) / 2;
        float top = (newHeight - scaledHeight) / 2;

        // The target rectangle for the new, scaled version of the source bitmap
        // will now be
        RectF targetRect = new RectF(left, top, left + scaledWidth, top + scaledHeight);

        // finally, we create a new bitmap of the specified size and draw our
        // new,
        // scaled bitmap onto it.
        Bitmap dest = Bitmap.createBitmap(newWidth, newHeight, source.getConfig());
        Canvas canvas = new Canvas(dest);
        // A null source rectangle draws the whole source bitmap into targetRect.
        canvas.drawBitmap(source, null, targetRect, null);

        return dest;
    }

    /**
     * Gets the maximum number of pictures that will be displayed
     *
     * @return the current value
     */
    public int getMaximumPictures() {
        return mPictureCount;
    }
}

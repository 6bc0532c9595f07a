package com.calmetra.wmc.contacts.ui;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.dortatra.wcl.URI;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.ContactUtils;

import java.util.Random;

/**
 * Drawable that shows a contact's initials or photo over a background color.
 */
public class ContactAvatarDrawable extends Drawable
{
    /**
     * These statics are shared by every instance and are loaded once, from the Resources of the
     * first instance created.
     */
    private static TypedArray colorArray;
    private static int whiteColor;
    private static float letterRatio;
    private static Bitmap defaultAvatar;
    // Create these once and reuse them
    private static final Paint textPaint = new Paint();
    private static final Rect tempBounds = new Rect();
    private static final char[] letterChars = new char[2];
    // Holds the drawable default paint and data
    private final Paint paint;
    // Contact info
    private URI contactUri;
    private String initials;
    // Photo bitmap
    private Bitmap photoBitmap;
    // Scale flags
    private float scale = 1.0f;
    private float verticalOffset = 0;
    // If true, draws a circular background instead of a rectangular one
    private boolean circular = false;

    /**
     * Constructor used to set the bitmap background resources
     */
    public ContactAvatarDrawable(Resources res)
    {
        this.photoBitmap = null;
        this.paint = new Paint();

        paint.setFilterBitmap(true);
        paint.setDither(true);

        // The resources to paint the contact background/initials
        if (ContactAvatarDrawable.colorArray == null)
        {
            ContactAvatarDrawable.colorArray = res.obtainTypedArray(WmcApplication.getAttributeId(R.attr.arrayContactsBackgroundColors));
            ContactAvatarDrawable.whiteColor = res.getColor(R.color.white);

            ContactAvatarDrawable.letterRatio = res.getFraction(R.fraction.letter_to_tile_ratio, 1, 1);

            ContactAvatarDrawable.defaultAvatar = BitmapFactory.decodeResource(res, R.drawable.vf_ic_user_avatar);

            // Initialize static TextPaint
            ContactAvatarDrawable.textPaint.setTextAlign(Paint.Align.CENTER);
            ContactAvatarDrawable.textPaint.setAntiAlias(true);
        }
    }

    @Override
    public void draw(Canvas canvas)
    {
        final Rect bounds = getBounds();

        if (!isVisible() || bounds.isEmpty())
        {
            return;
        }

        drawAvatar(canvas);
    }

    /**
     * Draws the contact photo at the current bounds
     *
     * @param bitmap
     * @param bitmapWidth
     * @param bitmapHeight
     * @param canvas
     */
    private void drawBitmap(Bitmap bitmap, int bitmapWidth, int bitmapHeight, Canvas canvas)
    {
        final Rect bounds = copyBounds();

        final int width = bounds.width();
        final int height = bounds.height();

        // Half the side of a centered square. For example, bounds 100x80 with scale 1 gives size
        // 40, an 80x80 square; a verticalOffset of 0.1 moves it down by 8 px.
        final int size = (int) (scale * Math.min(width, height) / 2.0f);

        bounds.set(bounds.centerX() - size, (int) (bounds.centerY() - size + verticalOffset * bounds.height()), bounds.centerX() + size,
                (int) (bounds.centerY() + size + verticalOffset * bounds.height()));

        // The whole bitmap is stretched into that square, so its aspect ratio is not kept.
        ContactAvatarDrawable.tempBounds.set(0, 0, bitmapWidth, bitmapHeight);
        canvas.drawBitmap(bitmap, ContactAvatarDrawable.tempBounds, bounds, paint);
    }

    /**
     * Draws the contact photo or the respective initials at the current bounds
     *
     * @param canvas
     */
    private void drawAvatar(Canvas canvas)
    {
        // Alpha is applied after setColor, because setColor replaces the alpha too; setAlpha()
        // only changes paint.
        ContactAvatarDrawable.textPaint.setColor(colorForUri(contactUri));
        ContactAvatarDrawable.textPaint.setAlpha(paint.getAlpha());

        final Rect bounds = getBounds();
        final int minDimen = Math.min(bounds.width(), bounds.height());

        // Draws a circle or a rectangle
        if (circular)
        {
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), minDimen / 2, ContactAvatarDrawable.textPaint);
        }
        else
        {
            canvas.drawRect(bounds, ContactAvatarDrawable.textPaint);
        }

        // Draw the initials or the photo, verifying what is the best to show
        if (!TextUtils.isEmpty(initials))
        {

            ContactAvatarDrawable.letterChars[0] = Character.toUpperCase(initials.charAt(0));

            // At most two letters are drawn, even if the initials are longer.
            final int numChars = initials.length() > 1 ? 2 : 1;
            if (numChars == 2)
            {
                ContactAvatarDrawable.letterChars[1] = Character.toUpperCase(initials.charAt(1));
            }
            else
            {
                // Clears any second letter left in the shared buffer by a previous draw.
                letterChars[1] = 0;
            }

            // Text size scales with the shorter side. For example, minDimen 100, scale 1 and a
            // ratio of 0.5 give 50 px.
            ContactAvatarDrawable.textPaint.setTextSize(minDimen * (scale * ContactAvatarDrawable.letterRatio));
            ContactAvatarDrawable.textPaint.getTextBounds(letterChars, 0, numChars, ContactAvatarDrawable.tempBounds);
            ContactAvatarDrawable.textPaint.setColor(ContactAvatarDrawable.whiteColor);
            ContactAvatarDrawable.textPaint.setAlpha(paint.getAlpha());

            // The baseline is moved down by half the glyph height so the letters sit centered
            // vertically.
            canvas.drawText(letterChars, 0, numChars, bounds.centerX(), bounds.centerY() + verticalOffset * bounds.height() + ContactAvatarDrawable.tempBounds.height() / 2,
                    ContactAvatarDrawable.textPaint);
        }
        else
        {
            // Used only when there are no initials; falls back to the shared default avatar when
            // no photo is set.
            final Bitmap bitmapToDraw = photoBitmap == null ? ContactAvatarDrawable.defaultAvatar : photoBitmap;
            // Draw the photo bitmap
            drawBitmap(bitmapToDraw, bitmapToDraw.getWidth(), bitmapToDraw.getHeight(), canvas);
        }
    }

    /**
     * Gets the color to be used as background basing on the URI of contact provided This method will
     * always return the color with the same URI
     *
     * @param uri
     * @return
     */
    private int colorForUri(URI uri)
    {
        if (uri != null)
        {
            // Create a hash code from the reversed URI username
            int hash = new StringBuilder(uri.getUsername()).reverse().toString().hashCode();

            // Get a random number to pick the "random" background color
            Random rand = new Random(hash);

            // nextInt(7) returns 0 to 6, so the loop body runs once and colorArray needs at least
            // seven entries.
            int color = 7;
            while (color == 7)
            {
                color = rand.nextInt(7);
            }
            return colorArray.getColor(color, 0);
        }
        // With no URI the background color is 0, which is fully transparent.
        return 0;
    }

    /**
     * Sets the paint alpha
     */
    @Override
    public void setAlpha(int alpha)
    {
        paint.setAlpha(alpha);
    }

    /**
     * Sets the paint color filter
     */
    @Override
    public void setColorFilter(ColorFilter cf)
    {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity()
    {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Sets the contact details : name, last name and URI. Name and last name are used to define initials
     */
    public void setContactDetails(String name, String lastName, URI uri)
    {
        // Empty initials make drawAvatar show the photo instead of letters.
        initials = ContactUtils.getContactInitials(name, lastName);
        contactUri = uri;
    }

    /**
     * Sets the contact photo
     */
    public void setBitmap(Bitmap bitmap)
    {
        // Does not call invalidateSelf; the photo shows on the next draw, and only if the initials
        // are empty.
        photoBitmap = bitmap;
    }
}

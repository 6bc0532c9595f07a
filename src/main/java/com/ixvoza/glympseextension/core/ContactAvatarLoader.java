/*
 * Produces a circular avatar Drawable for a phone number. loadAvatar looks up a contact photo URI
 * through BrirotoDao and decodes the photo through the content resolver; when there is no number
 * or no photo URI it draws an initials avatar on a colored square instead. Every path ends in
 * makeCircular, which renders the drawable to a bitmap with toBitmap and wraps it in a circular
 * RoundedBitmapDrawable.
 */
package com.ixvoza.glympseextension.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;

import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ContactAvatarLoader {
    private TicketEntry entry;
    private String phoneNumber;

    ContactAvatarLoader(TicketEntry entry, String phoneNumber) {
        this.entry = entry;
        this.phoneNumber = phoneNumber;
    }

    private Bitmap toBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            // Drawables with no intrinsic size report -1, so width and height are floored at 2
            // pixels to give createBitmap a valid size; any failure while drawing yields null.
            int width = Math.max(drawable.getIntrinsicWidth(), 2);
            int height = Math.max(drawable.getIntrinsicHeight(), 2);

            try {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }
        }
        return bitmap;
    }

    // Draws the initials on a colored square, or the default avatar when there are none
    private BitmapDrawable createInitialsAvatar(Context context, String phoneNumber) {
        // Both sizes are in dp converted to pixels, so at density 2.0 the square is 80 px and the
        // text 28 px.
        final int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, context.getResources().getDisplayMetrics());
        final int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14f, context.getResources().getDisplayMetrics());

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        String initials = extractInitials(phoneNumber);

        Canvas canvas = new Canvas();

        canvas.setBitmap(bitmap);
        // The background color depends only on the hash of the phoneNumber field, so the same
        // number always gets the same color.
        canvas.drawColor(pickBubbleColor(context));

        if (TextUtils.isEmpty(initials)) {
            Drawable drawable = context.getResources().getDrawable(R.drawable.g_vf_ic_avatar_briroto_me);
            drawable.setBounds(0, 0, size, size);
            drawable.draw(canvas);
        } else {
            TextPaint paint = new TextPaint();
            int xPosition = size / 2;
            int yPosition = size / 2;

            paint.setColor(0xFFFFFFFF);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setAntiAlias(true);
            paint.setTextSize(textSize);

            Rect measure = new Rect();
            // Only the first character is measured. Half its height is added to the center so the
            // text sits about mid-square: a center of 40 with a 20 px glyph gives a baseline at
            // 50.
            paint.getTextBounds(initials, 0, 1, measure);
            yPosition += (measure.bottom - measure.top) / 2;

            canvas.drawText(initials, xPosition, yPosition, paint);
        }

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // Returns empty initials for phone numbers
    private String extractInitials(String phoneNumber) {
        String initials = "";
        if (!TextUtils.isEmpty(phoneNumber)) {
            // Examples: "ann lee" gives "al", because the two-word branch does not change case;
            // "ann" gives "AN"; "+1 555" gives "+5" and "12" is all digits, so both end up empty.
            // The split on " +" treats a run of spaces as one separator, and trimming first keeps
            // the first part non-empty.
            phoneNumber = phoneNumber.trim();

            if (phoneNumber.contains(" ")) {
                String[] names = phoneNumber.split(" +");
                initials = names[0].substring(0, 1) + names[1].substring(0, 1);
            } else {
                initials = phoneNumber.substring(0, Math.min(2, phoneNumber.length())).toUpperCase();
            }

            if (initials.charAt(0) == '+' || TextUtils.isDigitsOnly(initials)){
                initials = "";
            }
        }
        return initials;
    }

    private int pickBubbleColor(Context context) {
        int[] colors = context.getResources().getIntArray(R.array.g_bubble_colors);
        // Reads the phoneNumber field rather than a parameter; the index is the absolute hash
        // taken modulo the number of colors.
        int position = Math.abs(phoneNumber.hashCode()) % colors.length;
        return colors[position];
    }

    Drawable loadAvatar(Context context) {
        Drawable drawable = null;

        if (!TextUtils.isEmpty(phoneNumber)) {
            // The "tel:" prefix is stripped only for the contact lookup; the initials fallbacks
            // below receive the number unchanged.
            String photoUri = BrirotoDao.getContactPhotoUri(context, phoneNumber.replace("tel:", ""));

            if (photoUri != null) {
                InputStream is = null;

                // If the URI cannot be opened, the catch leaves drawable null and makeCircular
                // then returns null instead of an initials avatar; an opened stream is closed in
                // finally.
                try {
                    Uri uri = Uri.parse(photoUri);
                    is = context.getContentResolver().openInputStream(uri);
                    drawable = Drawable.createFromStream(is, photoUri);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                drawable = createInitialsAvatar(context, phoneNumber);
            }
        } else {
            drawable = createInitialsAvatar(context, phoneNumber);
        }
        return makeCircular(context, drawable);
    }

    /**
     * Returns null for null input; otherwise setCircular clips the rendered bitmap to a circle.
     */
    RoundedBitmapDrawable makeCircular(Context context, Drawable drawable) {
        RoundedBitmapDrawable roundDrawable = null;
        if (drawable != null) {
            Bitmap bitmap = toBitmap(drawable);
            roundDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
            roundDrawable.setCircular(true);
        }
        return roundDrawable;
    }
}

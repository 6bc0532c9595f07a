/*
 * Wraps one shared ticket, the user behind it, a database ticket entry and a text key, and builds
 * the images shown for that user. loadAvatar looks up a contact photo for the entry's sender and
 * falls back to a drawn square with a color and initials. Either result is then cropped into a
 * circle. pickColor and applyToConversation pick a color and a map pin from the key's hash code,
 * so a given key always gets the same color and pin. The current user instead gets fixed self
 * resources in both places.
 */
package com.ixvoza.glympseextension.fullscreenglympse;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GDrawable;
import com.briroto.android.map.GMapLayerConversation;
import com.ixvoza.glympseextension.R;
import com.ixvoza.glympseextension.database.BrirotoDao;
import com.ixvoza.glympseextension.database.TicketEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Holds the user and ticket information shown as an avatar
 */
class UserAvatar {

    private GTicket ticket;             // ticket that is associated with this avatar
    private String key;                 // key used as page title and for initials and colors
    private GUser user;                 // reference to BRIROTO user
    private TicketEntry entry;          // reference to our database ticket entity

    /**
     * Falls back to the ticket's user when no user is given
     */
    UserAvatar(TicketEntry entry, GTicket ticket, String key, GUser user) {
        // When user is null, ticket must not be null, because the fallback reads the ticket's
        // user.
        this.entry = entry;
        this.ticket = ticket;
        this.key = key;
        this.user = user;

        if (this.user == null) {
            this.user = ticket.getUser();
        }
    }

    /**
     * Converts a drawable to a bitmap
     */
    private Bitmap toBitmap(Drawable drawable) {
        Bitmap result = null;
        if (drawable instanceof BitmapDrawable) {
            result = ((BitmapDrawable) drawable).getBitmap();
        }
        else {
            // Drawables with no intrinsic size report -1, so the size is clamped to at least 2 by
            // 2 pixels. Any failure while drawing gives a null result.
            int width = Math.max(drawable.getIntrinsicWidth(), 2);
            int height = Math.max(drawable.getIntrinsicHeight(), 2);
            try {
                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                drawable.draw(canvas);
            }
            catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        }

        return result;
    }

    /**
     * Load a the initials as a drawable to use as circular avatar
     */
    private BitmapDrawable createInitialsDrawable(Context context, String name) {
        // A 40dp square bitmap with the key's color as background.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                context.getResources().getDisplayMetrics());
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                context.getResources().getDisplayMetrics());

        Bitmap image = Bitmap.createBitmap(size, height, Bitmap.Config.ARGB_8888);

        String initials = getInitials(name);
        Canvas canvas = new Canvas();
        canvas.setBitmap(image);
        canvas.drawColor(pickColor(context));

        // The current user, and keys with no usable initials, get the self avatar resource drawn
        // over the background instead of text.
        if (!isSelf2() && !TextUtils.isEmpty(initials)) {
            int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                    context.getResources().getDisplayMetrics());

            TextPaint mTextPaint = new TextPaint();
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            mTextPaint.setAntiAlias(true);
            mTextPaint.setTextSize(textSize);

            Rect mTextBounds = new Rect();
            // Only the first character is measured. Half its height is added to the center
            // baseline, so the text sits about centered vertically.
            mTextPaint.getTextBounds(initials, 0, 1, mTextBounds);

            int cHeight = height;
            int cWidth = size;
            canvas.drawText(initials, cWidth / 2, cHeight / 2 + (mTextBounds.bottom - mTextBounds.top)
                    / 2, mTextPaint);
        } else {
            Drawable d = context.getResources().getDrawable(R.drawable.g_vf_ic_avatar_briroto_me);
            d.setBounds(0,0,size,height);
            d.draw(canvas);
        }

        return new BitmapDrawable(context.getResources(), image);
    }

    /**
     * Turns a drawable to a circular version of itself...
     */
    private RoundedBitmapDrawable createCircularDrawable(Context context, Drawable drawable) {
        RoundedBitmapDrawable circularDrawable = null;
        // A null input, such as a photo stream that failed to open, gives a null result rather
        // than an exception.
        if (drawable != null) {
            circularDrawable = RoundedBitmapDrawableFactory.create(context.getResources(), toBitmap(drawable));
            circularDrawable.setCircular(true);
        }

        return circularDrawable;
    }

    /**
     * Returns the initials of the given name
     */
    private String getInitials(String name) {
        String initials = "";
        if (!TextUtils.isEmpty(name)) {
            name = name.trim();
            // Runs of spaces are split as one. For example, "john  smith" gives "js". This
            // two-word case is not upper-cased, while a single word like "anna" gives "AN".
            if (name.contains(" ")) {
                String[] tmp = name.split(" +");
                initials = tmp[0].substring(0, 1) + tmp[1].substring(0, 1);
            } else {
                initials = name.substring(0, Math.min(2, name.length())).toUpperCase();
            }
        }
        // Initials that start with '+' or are only digits are dropped. For example, a key
        // "+4917..." gives "+4", which becomes "". The caller then draws the self avatar image
        // instead.
        return (initials.isEmpty() || initials.charAt(0) == '+' || TextUtils.isDigitsOnly(initials)) ? "" : initials;
    }

    private TicketEntry getRecord() {
        return entry;
    }

    /**
     * Load a drawable for this user
     */
    Drawable loadAvatar(Context context) {
        Drawable targetDrawable = null;
        // The entry must not be null, because the photo lookup uses its sender.
        String uri = BrirotoDao.getContactPhotoUri(context, getRecord().getSender());
        InputStream in = null;
        if (uri != null) {
            Uri photoUri = Uri.parse(uri);
            try {
                in = context.getContentResolver().openInputStream(photoUri);
                targetDrawable = Drawable.createFromStream(in, uri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            targetDrawable = createInitialsDrawable(context, getKey());
        }

        return createCircularDrawable(context, targetDrawable);
    }

    /**
     * Key of this user, used as page title and for the initials
     */
    String getKey() {
        return key;
    }

    /**
     * Sets this user's pin drawable for all user states of the provided conversation
     */
    void applyToConversation(Context context, GMapLayerConversation conversation) {
        Bitmap iconBitmap;
        if (isSelf2()) {
            iconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.g_vf_location_me);
        } else {
            TypedArray colorResources = context.getResources().obtainTypedArray(R.array.g_user_map_pins);
            // The same hash-and-modulo rule as pickColor picks a pin from the typed array. A
            // missing resource comes back as -1.
            int resourceId = colorResources.getResourceId(Math.abs(getKey().hashCode()) % colorResources.length(), -1);
            iconBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            colorResources.recycle();
        }

        // One drawable is registered for each of the states 1 through 6, so the pin looks the same
        // whatever state the user is in.
        GDrawable drawable = CoreFactory.createDrawable(iconBitmap);
        conversation.setUserStateDrawable(user, 2, drawable);
        conversation.setUserStateDrawable(user, 1, drawable);
        conversation.setUserStateDrawable(user, 3, drawable);
        conversation.setUserStateDrawable(user, 5, drawable);
        conversation.setUserStateDrawable(user, 4, drawable);
        conversation.setUserStateDrawable(user, 6, drawable);

    }

    /**
     * Compares the tickets associated with both avatars
     */
    boolean isSameUser(UserAvatar o) {
        // False if either avatar lacks a ticket. Otherwise the tickets' own isEqual decides.
        return o != null && getTicket() != null
                && o.getTicket() != null && getTicket().isEqual(o.getTicket());
    }

    int pickColor(Context context) {
        int color;
        if (isSelf2()) {
            color = context.getResources().getColor(R.color.g_self_bubble_color);
        } else {
            int[] colors = context.getResources().getIntArray(R.array.g_bubble_colors);
            // For example, a key hash of -7 with 5 colors gives index 7 % 5 = 2.
            color = colors[Math.abs(getKey().hashCode()) % colors.length];
        }
        return color;
    }

    GUser getUser() {
        return user;
    }

    GTicket getTicket() {
        return ticket;
    }

    boolean isSelf2() {
        return getUser() != null && getUser().isSelf();
    }
}

package com.ixvoza.common_library.contacts.entities;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.annotation.NonNull;

/**
 * Representation of the contact's photo as bitmap format entity.
 */
public class ContactPhotoBitmap {

    /**
     * The contact's avatar.
     */
    private Bitmap mAvatar;

    /**
     * Whether the avatar is the default (i.e. generic) avatar or not.
     */
    private boolean mIsDefault;

    /**
     * Constructor.
     *
     * @param avatar                     The contact's avatar.
     * @param isDefault                  Whether the avatar is the default (i.e. generic) avatar or not.
     */
    public ContactPhotoBitmap(@NonNull final Bitmap avatar, final boolean isDefault) {
        // Keeps the given bitmap itself; it is not copied.
        mAvatar = avatar;
        mIsDefault = isDefault;
    }

    /**
     * Getter.
     *
     * @return                           The photo's size.
     */
    public int getBitmapSize() {
        // getByteCount is used from HONEYCOMB_MR1 onwards. Older versions use row bytes times
        // height, e.g. 400 bytes per row × 100 rows = 40000. A null avatar counts as 0.
        return (mAvatar == null) ? 0 : ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) ? mAvatar.getByteCount() : (mAvatar.getRowBytes() * mAvatar.getHeight()));
    }

    /**
     * Getter.
     *
     * @return                           The photo's bitmap itself.
     */
    @NonNull public Bitmap getAvatar() {
        return mAvatar;
    }

    /**
     * Getter.
     *
     * @return                         Whether the avatar is the default (i.e. generic) avatar or not.
     */
    public boolean isDefault() {
        return mIsDefault;
    }
}

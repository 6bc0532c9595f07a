package com.calmetra.wmc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Base64;

import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardProperty;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.chats.ChatUtils;
import com.calmetra.wmc.storage.cache.ImageResizer;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Helper methods for parsing vcard properties.
 */
public class VCardUtils {

    /**
     * Gets the contact photo out of a vcard. Only one photo is supported.
     * <p>
     * If the photo can't be decoded, or the given vcard doesn't have a contact
     * photo, null is returned
     *
     * @param contact vcard with the contact information
     * @param maxSize max size for the photo. If -1, don't resize.
     * @return a byte array with the contact photo encoded
     */
    public static byte[] getPhoto(VCard contact, int maxSize) {
        // Only the first PHOTO property is read. Any further photos in the vcard are ignored.
        final List<VCardProperty> contactsPhoto = contact.getProperties(VCardProperty.VCARD_PHOTO);

        // A vcard with no photo, or a photo with a null value, returns null before any decoding.
        if (contactsPhoto.isEmpty() || contactsPhoto.get(0).getValue() == null) {
            return null;
        }

        final byte[] base64Encoded = contactsPhoto.get(0).getValue().getBytes();
        // The property holds Base64 text, so it becomes a String before decoding. Flag 0 is
        // Base64.DEFAULT.
        final String s = new String(base64Encoded);
        final byte[] data;
        try {
            data = Base64.decode(s, 0);
        } catch (IllegalArgumentException e) {
            return null;
        }

        // decodeByteArray returns null for bytes it cannot decode, and that null becomes the
        // result.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }

        // Resizes only when a side exceeds maxSize, scaling by the longer side. For example,
        // 800x400 with maxSize 200 is fitted by width. Square images take the width branch.
        if (maxSize != -1 && (bitmap.getWidth() > maxSize || bitmap.getHeight() > maxSize)) {
            if (bitmap.getHeight() > bitmap.getWidth()) {
                bitmap = ImageResizer.scaleToFitHeight(bitmap, maxSize);
            } else {
                bitmap = ImageResizer.scaleToFitWidth(bitmap, maxSize);
            }
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The output is always JPEG at quality 100, whatever format the photo had in the vcard.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return baos.toByteArray();
    }

    /**
     * Gets the contact photo out of a vcard. Only one photo is supported.
     * <p>
     * If the photo can't be decoded, or the given vcard doesn't have a contact
     * photo, null is returned
     *
     * @param contact vcard with the contact information
     * @param maxSize max size for the photo. If -1, don't resize.
     * @return a bitmap with the contact photo
     */
    public static Bitmap getPhotoBitmap(VCard contact, int maxSize) {
        // The photo is decoded, re-encoded and decoded again, so the bitmap reflects the resized
        // JPEG.
        final byte[] data = getPhoto(contact, maxSize);
        return data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Gets the contact photo out of a vcard. Only one photo is supported.
     * <p>
     * If the photo can't be decoded or the given vcard doesn't have a contact
     * photo, null is returned
     *
     * @param contact vcard with the contact information
     * @return a bitmap with the contact photo
     */
    public static Bitmap getPhotoBitmap(VCard contact) {
        return getPhotoBitmap(contact, -1);
    }

    /**
     * Gets the entire name from the vCard. If a name can't be built, the phone
     * number will be returned. Returns null if the vCard is null.
     */
    public static CharSequence getName(VCard contact) {
        CharSequence name = null;
        if (contact != null) {
            final List<VCardProperty> props = contact.getProperties(VCardProperty.VCARD_NAME);

            // N values are read as index 0 = last name and index 1 = first name. Without any
            // values, the phone number is used.
            if (props.isEmpty() || props.get(0).getValues().isEmpty()) {
                name = getNumber(contact);
            } else {
                final List<String> values = props.get(0).getValues();

                String firstname = null;
                if (values.size() > 1) {
                    final String firstBytes = values.get(1);
                    if (firstBytes != null) {
                        firstname = new String(firstBytes);
                    }
                }

                String lastname = "";
                if (values.size() > 0) {
                    final String lastBytes = values.get(0);

                    if (lastBytes != null) {
                        lastname = new String(lastBytes);
                    } else {
                        lastname = firstname;
                        firstname = null;
                    }
                    if (lastname == null) {
                        lastname = "";
                    }
                }

                // First name "Ann" and last name "Lee" give "Ann Lee". With only a last name, the
                // trim removes the leading space.
                final String entireName = (firstname == null ? "" : firstname) + " " + lastname;
                name = entireName.trim();
                // A blank name falls back to the phone number, which may itself be null.
                if (TextUtils.isEmpty(name)) {
                    name = getNumber(contact);
                }
            }
        }
        return name;
    }

    /**
     * Gets the first phonenumber inside a vcard. Can return null.
     *
     * @return The phone number
     */
    public static CharSequence getNumber(VCard contact) {
        CharSequence number = null;
        // contact must not be null here. Only the first TEL property is used, and an empty value
        // yields null.
        final List<VCardProperty> props = contact.getProperties(VCardProperty.VCARD_TELEPHONE);

        if (!props.isEmpty() && props.get(0).getValue().length() > 0) {
            number = new String(props.get(0).getValue());
        }
        return number;
    }

    /**
     * Generates the very first section of a bubble, with the name of the
     * contact and number
     */
    public static SpannableStringBuilder getFormattedNameForBubble(boolean outgoing, VCard contact) {
        CharSequence name = getName(contact);
        SpannableStringBuilder formatted = new SpannableStringBuilder();

        if (!TextUtils.isEmpty(name)) {
            // The split is at the first space only. "Ann Marie Lee" shows "Ann" styled, then
            // "Marie Lee" on a new line. When the name fell back to a number without spaces, only
            // the first line is shown.
            final String[] parts = name.toString().split(" ", 2);
            formatted.append(parts[0]);
            // The spans are set before the rest is appended, so they cover just the first word.
            // EXCLUSIVE_EXCLUSIVE keeps the appended text from inheriting them.
            formatted.setSpan(new StyleSpan(Typeface.BOLD), 0, formatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            formatted.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(WmcApplication.getContext(),
                            outgoing ? R.color.white : R.color.vf_dark_black)), 0, formatted.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (parts.length > 1) {
                formatted.append("\n" + ChatUtils.ellipsizeFilename(parts[1]));
            }
        }

        // The builder is empty when the vcard has neither a name nor a number.
        return formatted;
    }
}

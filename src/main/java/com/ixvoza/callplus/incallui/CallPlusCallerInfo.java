package com.ixvoza.callplus.incallui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.android.incallui.CallerInfo;
import com.ixvoza.callplus.utils.Logger;

/**
 * Caller information read from the contacts through a phone lookup URI.
 */
public class CallPlusCallerInfo extends CallerInfo {

    private static final String LOGTAG = CallPlusCallerInfo.class.getName();

    private static final String[] PROJECTION = {
            ContactsContract.PhoneLookup._ID,
            ContactsContract.PhoneLookup.DISPLAY_NAME,
            ContactsContract.PhoneLookup.NUMBER,
            ContactsContract.PhoneLookup.LOOKUP_KEY,
            ContactsContract.PhoneLookup.PHOTO_URI};

    /**
     * Reads the first contact the lookup URI (ContactsContract.PhoneLookup.CONTENT_FILTER_URI with
     * the number) finds; the number is the URI's last segment when no contact matches.
     */
    public static CallerInfo getCallerInfo(Context context, Uri contactRef) {
        CallPlusCallerInfo info = new CallPlusCallerInfo();
        info.phoneNumber = contactRef.getLastPathSegment();
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contactRef, PROJECTION, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                info.contactExists = true;
                info.contactIdOrZero = cursor.getLong(0);
                info.name = cursor.getString(1);
                String number = cursor.getString(2);
                if (number != null) {
                    info.phoneNumber = number;
                }
                info.lookupKeyOrNull = cursor.getString(3);
                String photo = cursor.getString(4);
                info.contactDisplayPhotoUri = photo == null ? null : Uri.parse(photo);
                info.contactRefUri = ContactsContract.Contacts.getLookupUri(info.contactIdOrZero, info.lookupKeyOrNull);
            }
        } catch (RuntimeException e) {
            Logger.w(LOGTAG, "Contact lookup failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }
}

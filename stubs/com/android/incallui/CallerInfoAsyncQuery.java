/*
 * Stand-in for the phone dialer's in-call UI (com.android.incallui), a host that the calling
 * plug-in extends when it is the default phone app: a plain stand-in. Called members only.
 */
package com.android.incallui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;

/**
 * Looks a number up in the contacts off the main thread and reports on the main thread.
 */
public class CallerInfoAsyncQuery {

    public interface OnQueryCompleteListener {
        void onQueryComplete(int token, Object cookie, CallerInfo ci);
    }

    public static void startQuery(final int token, final Context context, final String number,
            final OnQueryCompleteListener listener, final Object cookie) {
        final Context appContext = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final CallerInfo info = lookup(appContext, number);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryComplete(token, cookie, info);
                    }
                });
            }
        }, "CallerInfoAsyncQuery").start();
    }

    static CallerInfo lookup(Context context, String number) {
        CallerInfo info = new CallerInfo();
        info.phoneNumber = number;
        if (TextUtils.isEmpty(number)) {
            return info;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] {
                ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup.LOOKUP_KEY, ContactsContract.PhoneLookup.PHOTO_URI}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                info.contactExists = true;
                info.contactIdOrZero = cursor.getLong(0);
                info.name = cursor.getString(1);
                info.lookupKeyOrNull = cursor.getString(2);
                String photo = cursor.getString(3);
                info.contactDisplayPhotoUri = photo == null ? null : Uri.parse(photo);
                info.contactRefUri = ContactsContract.Contacts.getLookupUri(info.contactIdOrZero, info.lookupKeyOrNull);
            }
        } catch (RuntimeException e) {
            Log.w(CallerInfoAsyncQuery.class, "contact lookup failed: " + e);
        }
        return info;
    }
}

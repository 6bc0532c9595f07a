/*
 * Resolves a dialled or incoming number to a ContactInfo. SIP-style URIs are looked up as SIP
 * addresses first and, if that finds nothing, their user part is tried as a phone number when it
 * is a global number. Plain numbers go the other way: phone lookup first, then SIP address. A null
 * result means the lookup could not run or returned nothing, while ContactInfo.EMPTY means it ran
 * without a match and is turned into a fresh ContactInfo carrying only the number.
 */
package com.ixvoza.callplus.utils.phone;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactInfoHelper {

    private static final String LOGTAG = ContactInfoHelper.class.getName();

    private final Context mContext;

    public ContactInfoHelper(Context context) {
        mContext = context;
    }

    /**
     * Callers get a fresh object rather than the shared EMPTY instance, so they may fill in its
     * fields.
     */
    public ContactInfo lookupNumber(Context context, String number, String countryIso, boolean isIncomingCall) {
        ContactInfo contactInfo;

        if (PhoneNumberUtilsWrapper.isUriNumber(number)) {
            contactInfo = queryContactInfoForSipAddress(number);
            if (contactInfo == null || contactInfo == ContactInfo.EMPTY) {
                String username = PhoneNumberUtilsWrapper.getUsernameFromUriNumber(number);
                // The fallback runs only when the user part looks like a global phone number;
                // other usernames leave the SIP result as is.
                if (PhoneNumberUtils.isGlobalPhoneNumber(username)) {
                    contactInfo = queryContactInfoForPhoneNumber(context, username, countryIso, isIncomingCall);
                }
            }
        } else {
            contactInfo = queryContactInfoForPhoneNumber(context, number, countryIso, isIncomingCall);
            if (contactInfo == null || contactInfo == ContactInfo.EMPTY) {
                contactInfo = queryContactInfoForSipAddress(number);
            }
        }

        if (contactInfo == null) {
            contactInfo = null;
        } else if (contactInfo == ContactInfo.EMPTY) {
            contactInfo = new ContactInfo();
            contactInfo.number = number;
        }
        return contactInfo;
    }

    private static Uri createTemporaryContactUri(String phoneNumber) {
        try {
            final JSONObject contactRows =
                    new JSONObject().put(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                            new JSONObject()
                                    .put(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                                    .put(ContactsContract.CommonDataKinds.Phone.TYPE,
                                            ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM));

            return ContactsContract.Contacts.CONTENT_LOOKUP_URI.buildUpon()
                    .appendPath("encoded")
                    .appendQueryParameter(ContactsContract.DIRECTORY_PARAM_KEY,
                            String.valueOf(Long.MAX_VALUE))
                    .encodedFragment(new JSONObject()
                            .put(ContactsContract.Contacts.DISPLAY_NAME, phoneNumber)
                            .put(ContactsContract.Contacts.DISPLAY_NAME_SOURCE,
                                    ContactsContract.DisplayNameSources.PHONE).put("vnd.android.cursor.item/contact", contactRows)
                            .toString())
                    .build();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null when the query is refused for lack of permission or yields no cursor, EMPTY
     * when it has no rows, and otherwise a ContactInfo built from the first row only.
     */
    private ContactInfo lookupContactFromUri(Uri uri) {
        ContactInfo info = null;
        Cursor phonesCursor = null;
        try {
            phonesCursor = mContext.getContentResolver().query(uri, PhoneQuery._PROJECTION, null, null, null);
        } catch (SecurityException ex) {
            Logger.d(LOGTAG, "Missing READ_CONTACTS permission", ex);
        }
        if (phonesCursor != null) {
            try {
                if (phonesCursor.moveToFirst()) {
                    info = new ContactInfo();
                    phonesCursor.getLong(0);
                    phonesCursor.getString(6);
                    // Reads columns 1 to 4 of PhoneQuery._PROJECTION as name, type, label and
                    // number, so that projection's column order must stay in step with these
                    // indices.
                    info.name = phonesCursor.getString(1);
                    info.type = phonesCursor.getInt(2);
                    info.label = phonesCursor.getString(3);
                    info.number = phonesCursor.getString(4);
                } else {
                    info = ContactInfo.EMPTY;
                }
            } finally {
                // Closed in finally so a failing read still releases the cursor.
                DBUtils.closeCursor(phonesCursor);
            }
        }
        return info;
    }

    private ContactInfo queryContactInfoForSipAddress(String number) {
        final Uri.Builder uriBuilder = ContactsContract.PhoneLookup.CONTENT_FILTER_URI.buildUpon();
        // Uri.encode keeps characters such as '@' and '/' inside a single path segment.
        uriBuilder.appendPath(Uri.encode(number));
        // Asks PhoneLookup to match the value against SIP addresses rather than phone numbers.
        uriBuilder.appendQueryParameter(ContactsContract.PhoneLookup.QUERY_PARAMETER_SIP_ADDRESS, "1");

        return lookupContactFromUri(uriBuilder.build());
    }

    private ContactInfo queryContactInfoForPhoneNumber(Context context, String number, String countryIso, boolean isIncoming) {
        String convertedNumber = number;
        // With a country ISO the number is converted to E.164 first; if conversion gives an empty
        // result, the raw number is used.
        if (!TextUtils.isEmpty(countryIso)) {
            convertedNumber = PhoneNumberUtilsWrapper.formatNumberToE164(context, number, countryIso, isIncoming);
            if (TextUtils.isEmpty(convertedNumber)) {
                convertedNumber = number;
            }
        }

        Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(convertedNumber));

        ContactInfo info = DBUtils.getContactInfo(context, convertedNumber, countryIso, isIncoming);
        if (info != null && info != ContactInfo.EMPTY) {
        }
        return info;
    }

    public static String getLookupKeyFromUri(Uri lookupUri) {
        // Encoded contact URIs carry no lookup key in their path and return null.
        if (lookupUri != null && !PhoneNumberUtilsWrapper.isEncodedContactUri(lookupUri)) {
            List<String> segments = lookupUri.getPathSegments();
            // The lookup key is the third path segment
            if (segments.size() >= 3) {
                return segments.get(2);
            }
        }
        return null;
    }

    public boolean isBusiness(int sourceType) {
        return false;
    }
}

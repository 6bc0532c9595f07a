/*
 * Resolves the ringtone for a phone number. getRingtoneUri asks the contacts provider for the
 * matching contact's custom ringtone and falls back to the device's default ringtone URI.
 * getRingtoneFilePath turns that URI into a file system path, trying the default ringtone once
 * more when the first URI yields no path. Only file URIs and content URIs with the media authority
 * can be turned into a path.
 */
package com.dortatra.wcl.sdk.platform;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.dortatra.wcl.ReportManagerAPI;

/**
 * A Helper class for obtaining the path for given ringtone.
 */
class RingtoneHelper {

	private static final String TAG = "COMLib.RingtoneHelper";

	public static Uri getRingtoneUri(Context androidContext, String number) {
		String ringTone = null;
		String[] projection = new String[] {
			ContactsContract.PhoneLookup.CUSTOM_RINGTONE
		};
		// The number is URI-encoded so characters such as '+' or '#' stay inside a single path
		// segment of the phone lookup filter URI.
		Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

		ContentResolver cr = androidContext.getContentResolver();
		Cursor cursor = cr.query(contactUri, projection, null, null, null);
		if (cursor != null) {
			// Only the first row is read, so when several contacts share the number, whichever row
			// the provider returns first decides the ringtone.
			if (cursor.moveToFirst()) {
				ringTone = cursor.getString(0);
			}
			cursor.close();
		}

		// A null value means no contact matched or the contact has no custom ringtone, so the
		// system default is returned instead; that default may itself be null.
		if (ringTone != null) {
			return Uri.parse(ringTone);
		} else {
			return RingtoneManager.getActualDefaultRingtoneUri(androidContext, RingtoneManager.TYPE_RINGTONE);
		}
	}

	public static String getRingtoneFilePath(Context androidContext, String number) {
		String filePath = null;

		final Uri ringtoneUri = getRingtoneUri(androidContext, number);
		filePath = getFilePathFromUri(androidContext, ringtoneUri);

		// Null here covers an unsupported scheme or authority as well as a missing media row; the
		// returned path is still null if the default ringtone cannot be resolved either.
		if (filePath == null) {
			ReportManagerAPI.warn(TAG, "unable to get ringtone path for number " + number + " and ringtone uri " + ringtoneUri + ", using system default");
			filePath = getFilePathFromUri(androidContext, RingtoneManager.getActualDefaultRingtoneUri(androidContext, RingtoneManager.TYPE_RINGTONE));
		}

		return filePath;
	}

	private static String getFilePathFromUri(Context androidContext, Uri ringtoneUri) {
		String filePath = null;
		final String scheme = ringtoneUri == null ? null : ringtoneUri.getScheme();

		if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			filePath = ringtoneUri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme) && "media".equals(ringtoneUri.getAuthority())) {
			ContentResolver cr = androidContext.getContentResolver();
			String[] projection = new String[] {
				MediaStore.Audio.AudioColumns.DATA
			};
			Cursor cursor = cr.query(ringtoneUri, projection, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					filePath = cursor.getString(0);
				}
				cursor.close();
			}
		}

		return filePath;
	}

	private RingtoneHelper() {
		//deny instantiating this.
	}
}

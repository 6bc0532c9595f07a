/*
 * Gathers static helpers used across the app: shared-preference flags, locale-aware date, time and
 * duration text for the call log, file paths, image download to a cache file, intents that open
 * media, vCards, contacts, the dialer prompt and chat threads, connectivity and lock checks, calls
 * into the IMPlus common library, and string clean-up. Locale-bound formatters and one Calendar
 * are shared static state; checkLocales builds them and rebuilds them whenever the default locale
 * changes, so each method that uses them calls it first. Day-boundary markers for call-log headers
 * are cached under the class lock, one Volley queue is created lazily and reused, and a
 * diacritic-stripping cache grows with each new input.
 */
package com.ixvoza.callplus.utils;

import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.UserManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.provider.CallPlusFileProvider;
import com.ixvoza.callplus.smapi.EventViewOpen;
import com.ixvoza.callplus.smapi.SmapiManager;
import com.ixvoza.callplus.utils.devices.PhoneCapabilitiesUtils;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.callplus.utils.strings.RegexUtils;
import com.ixvoza.common_library.COMLibImpl;
import com.ixvoza.common_library.clientsettings.IClientSettingsAPI;
import com.ixvoza.common_library.clientsettings.exceptions.SettingsNotInitializedException;
import com.ixvoza.common_library.clientsettings.exceptions.UnknownSettingException;
import com.ixvoza.common_library.clientsettings.exceptions.WrongSettingTypeException;
import com.ixvoza.common_library.messageplus.IMPlus;
import com.ixvoza.common_library.messageplus.IMPlusAPI;
import com.ixvoza.common_library.messageplus.IMPlusSettings;
import com.dortatra.wcl.vcard.VCard;
import com.dortatra.wcl.vcard.VCardProperty;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.Normalizer;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class Utility {

	public static final String LOGTAG = Utility.class.getName();
	public static final String MSG_PLUS_PACKAGENAME = "com.ixvoza.messaging";
	/**
	 * Each SHARE_ constant and the KEY_ constants are plain strings whose shape fits the shareKey
	 * and nameKey arguments of the saveShareRef_ and restoreShareRef_ helpers below.
	 */
	public static final String SHARE_CHANGEAPPICO = "SHARE_CHANGEAPPICO";
	public static final String KEY_CHANGEAPPICO = "KEY_CHANGEAPPICO";
	public static final String SHARE_SHORTCUT = "SHARE_SHORTCUT";
	public static final String KEY_SHORTCUT = "KEY_SHORTCUT";
	public static final String SHARE_SAMSUNGBADGE = "SHARE_SAMSUNGBADGE";
	public static final String KEY_SAMSUNGBADGE = "KEY_SAMSUNGBADGE";
	public static final String SHARE_LAST_CHAT = "SHARE_LAST_CHAT";
	public static final String KEY_CHATID = "KEY_CHATID";
	public static final String KEY_NAME = "KEY_NAME";
	public static final String KEY_NUMBER = "KEY_NUMBER";
	public static final String KEY_IMAGE = "KEY_IMAGE";

	/**
	 * String.hashCode is fixed by the language specification, so this id has the same value on
	 * every run and every device.
	 */
	public static final int NOTIFICATION_ID = "NOTIFICATION_ID".hashCode();

	private static final String cignoGay = "CignoGayPregaPerNoi";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in int arithmetic before widening to
	 * long.
	 */
	private static final long DAY_IN_MILLIS = 24 * 60 * 60 * 1000;
	private static final int NUMBER_OF_DAYS_IN_SPAN = 2;
	private static final long HOUR_IN_MILLIS = 60 * 60 * 1000;
	private static final long THREE_HOURS_MILLIS = 3 * HOUR_IN_MILLIS;
	private static final long TWO_HOURS_MILLIS = 2 * HOUR_IN_MILLIS;
	private static final long SPAN_DAY_MILLIS = NUMBER_OF_DAYS_IN_SPAN * DAY_IN_MILLIS;
	/**
	 * These markers hold today's midnight, tomorrow's midnight and midnight two days before today.
	 * Zero means they are not yet computed; getFormattedDateSectionHeaderString fills them under
	 * the class lock.
	 */
	private static long MARKER_SPAN_MIDNIGHT = 0;
	private static long MARKER_SPAN_NEXT_DAY = 0;
	private static long MARKER_BEFORE_SPAN_MIDNIGHT = 0;
	/**
	 * Null until the first checkLocales call, which sets this field and the three formatters
	 * together; callers must run checkLocales before using any of them.
	 */
	private static Locale LAST_LOCALE = null;
	private static DateFormat SIMPLE_TIME_FORMATTER = null;
	private static DateFormat SIMPLE_DATE_FORMATTER = null;
	private static Formatter CALLLOG_DATE_FORMATTER = null;
	/**
	 * Backing buffer for CALLLOG_DATE_FORMATTER; checkLocales wraps a new Formatter around this
	 * same builder, so the builder outlives locale changes.
	 */
	private static StringBuilder CALLLOG_DATE_FORMATTER_STRINGBUILDER = new StringBuilder(50);
	/**
	 * One Calendar shared by every caller of getUpdatedCalendarInstance, so any field a caller
	 * sets stays visible to the next caller.
	 */
	private static Calendar CALENDAR_INSTANCE = null;
	private static RequestQueue CUSTOM_IMAGE_LOADER_REQUEST_QUEUE = null;

	/**
	 * Maps each input string to its accent-free form; removeAccentsAndDiacritics locks on this map
	 * for every read and write, and entries are never removed.
	 */
	public static final HashMap<String, String> DIACRITIC_CACHE = new HashMap<String, String>();

	/**
	 * Utility method to add shortcut on the phone desktop
	 * 
	 * @param context
	 *            Context reference
	 * @param iconStrId
	 *            Resource id for application icon
	 */
	public static void addShortcut(Context context, int iconStrId) {
		// Builds a launcher intent for the MainActivity class in this app's own package, then
		// wraps it in the launcher's install-shortcut broadcast with the app name string and the
		// given icon resource.
		Intent shortcutIntent = new Intent();
		shortcutIntent.setClassName(context.getPackageName(), context.getPackageName() + ".MainActivity");
		shortcutIntent.setAction(Intent.ACTION_MAIN);
		shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context.getString(R.string.c_app_name));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context,
				iconStrId));
		context.sendBroadcast(intent);
	}

	/**
	 * A null context makes this a no-op; apply() updates the in-memory preferences at once and
	 * writes to disk in the background.
	 */
	public static void saveShareRef_boolean(Context context, String shareKey, String nameKey, boolean value) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(shareKey, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean(nameKey, value);
			editor.apply();
		}
	}

	public static void saveShareRef_int(Context context, String shareKey, String nameKey, int value) {
		if (context != null) {
			SharedPreferences settings = context.getSharedPreferences(shareKey, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(nameKey, value);
			editor.apply();
		}
	}

	/**
	 * The three restore helpers differ only in the value returned for a missing key: true here,
	 * false in the next one, 0 for the int variant.
	 */
	public static boolean restoreShareRef_boolean_true(Context context, String shareKey, String nameKey) {
		boolean out;
		SharedPreferences settings = context.getSharedPreferences(shareKey, Context.MODE_PRIVATE);
		out = settings.getBoolean(nameKey, true);
		return out;
	}

	public static boolean restoreShareRef_boolean_false(Context context, String shareKey, String nameKey) {
		boolean out;
		SharedPreferences settings = context.getSharedPreferences(shareKey, Context.MODE_PRIVATE);
		out = settings.getBoolean(nameKey, false);
		return out;
	}

	public static int restoreShareRef_int(Context context, String shareKey, String nameKey) {
		int out;
		SharedPreferences settings = context.getSharedPreferences(shareKey, Context.MODE_PRIVATE);
		out = settings.getInt(nameKey, 0);
		return out;
	}

	/**
	 * Returns the string to be used as header for call log item.
	 * 
	 * @param context
	 *            Application context
	 * @param date
	 *            long value for the call date
	 * @param diffDayFromCurrent
	 *            difference between call day and current day
	 * @param diffYearFromCurrent
	 *            difference between call year and current year
	 * @param callYear
	 *            call log year
	 * @param showOlderHeader
	 *            <code>true</code> if older calls must be shown with
	 *            keyword "OLDER" instead of displaying the correct date, <code>false</code>
	 *            otherwise
	 * @return the string to be used as section header
	 */
	public static CharSequence getCallLogHeaderString(Context context, long date, int diffDayFromCurrent,
			int diffYearFromCurrent, int callYear, boolean showOlderHeader) {
		// Within the same year, a day difference of -1 or any value of 0 or more gets a dated
		// section header, and anything below -1 gets the "older" string or null. Example: diffDay
		// -5, same year, showOlderHeader false returns null. Any other year returns just the year
		// digits.
		if (diffYearFromCurrent == 0) {
			if (diffDayFromCurrent < 0 && diffDayFromCurrent != -1) {
				return showOlderHeader ? context.getString(R.string.c_call_log_header_older) : null;
			} else {
				return Utility.getFormattedDateSectionHeaderString(context, date);
			}
		} else {
			return "" + callYear;
		}
	}

	public static Calendar getUpdatedCalendarInstance(Context context, boolean setCurrentTime) {

		// Runs first so that, after a locale change, the Calendar returned below is the newly
		// created one.
		checkLocales(context);
		if (setCurrentTime) {
			CALENDAR_INSTANCE.setTimeInMillis(System.currentTimeMillis());
		}
		return CALENDAR_INSTANCE;
	}

	/**
	 * Returns a relative day string for calls from midnight two days ago onward, and a
	 * medium-format locale date for older calls. The three cached markers are refreshed only when
	 * the current time falls outside today or they were never set.
	 */
	public static CharSequence getFormattedDateSectionHeaderString(Context context, long time) {
		final long currTime = System.currentTimeMillis();
		boolean inSpan = true;
		synchronized (Utility.class) {
			// Recomputes when the clock has left today's window, whether by crossing midnight or
			// by moving back, or when the markers are still zero.
			if (currTime < MARKER_SPAN_MIDNIGHT || currTime > MARKER_SPAN_NEXT_DAY || MARKER_SPAN_MIDNIGHT <= 0) {
				// getUpdatedCalendarInstance calls checkLocales, which is static synchronized on
				// Utility.class, the monitor already held here, so the call re-enters the lock
				// instead of blocking.
				Calendar calendar = getUpdatedCalendarInstance(context, true);
				calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0,
						0, 0);
				MARKER_SPAN_MIDNIGHT = calendar.getTimeInMillis();
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0,
						0, 0);
				MARKER_SPAN_NEXT_DAY = calendar.getTimeInMillis(); // This will be
				// tomorrow at
				// midnight
				calendar.add(Calendar.DAY_OF_YEAR, -3); // This will the day before
				// yesterday at midnight
				calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0,
						0, 0);
				MARKER_BEFORE_SPAN_MIDNIGHT = calendar.getTimeInMillis();
			}
			// Example: a call at 23:00 on the day before yesterday is at or after that marker, so
			// inSpan is true; a call the evening before it is not.
			inSpan = time >= MARKER_BEFORE_SPAN_MIDNIGHT;

		}

		if (inSpan) {
			// DAY_IN_MILLIS as minimum resolution makes the text count whole days rather than
			// hours or minutes.
			return DateUtils.getRelativeTimeSpanString(time, currTime, DAY_IN_MILLIS, 0);
		} else {
			checkLocales(context);
			// checkLocales runs here, outside the lock above, before the shared date formatter is
			// read.
			return SIMPLE_DATE_FORMATTER.format(new Date(time));
		}
	}

	public static CharSequence getFormattedCallTime(Context context, long callTime) {
		final long currentTime = System.currentTimeMillis();
		// Example: a call 30 minutes ago is under the two-hour cutoff and gets a minute-resolution
		// relative string; one three hours ago falls through to the plain clock time.
		if (currentTime - callTime < TWO_HOURS_MILLIS) {
			return DateUtils.getRelativeTimeSpanString(callTime, currentTime, DateUtils.MINUTE_IN_MILLIS, 0x40000);
		} else {
			return getHorAndMinutesTime(context, callTime);
		}
	}

	public static String getFormattedCallLogDate(Context context, long callTime) {
		checkLocales(context);
		// DateUtils.formatDateRange appends to the Formatter's StringBuilder, so the shared
		// builder must be emptied first or the previous date would stay in front of the new one.
		CALLLOG_DATE_FORMATTER_STRINGBUILDER.setLength(0);
		return DateUtils.formatDateRange(context, CALLLOG_DATE_FORMATTER, callTime, callTime,
				DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_NO_YEAR).toString();
	}

	/**
	 * 
	 * @param context
	 * @param callTime
	 * @return the time in the locale's time format
	 */
	public static String getHorAndMinutesTime(Context context, long callTime) {
		checkLocales(context);
		return SIMPLE_TIME_FORMATTER.format(new Date(callTime));
	}

	/**
	 * When the default locale differs from the last one seen, the time formatter, medium date
	 * formatter, call-log Formatter and Calendar are all replaced together, so none is left built
	 * for the old locale.
	 */
	public static synchronized void checkLocales(Context context) {
		if (LAST_LOCALE == null || !LAST_LOCALE.equals(Locale.getDefault())) {
			LAST_LOCALE = Locale.getDefault();
			SIMPLE_TIME_FORMATTER = android.text.format.DateFormat.getTimeFormat(context);
			SIMPLE_DATE_FORMATTER = android.text.format.DateFormat.getMediumDateFormat(context);
			CALLLOG_DATE_FORMATTER = new Formatter(CALLLOG_DATE_FORMATTER_STRINGBUILDER, LAST_LOCALE);
			CALENDAR_INSTANCE = Calendar.getInstance();

		}
	}

	/**
	 * Example: 3725 seconds gives hours 1, min (3725 % 3600) / 60 = 2, sec 5, so "1 <hours> 2
	 * <min> 5 <sec>". Zero hours or minutes are left out, but seconds are always written, so 0
	 * gives "0 <sec>".
	 */
	public static String getFormattedCallDurationTime(Context context, int duration) {
		int hours = duration / 3600;
		int min = (duration % 3600) / 60;
		int sec = duration % 60;

		StringBuilder sb = new StringBuilder();
		sb.append(hours > 0 ? hours + " " + context.getString(R.string.c_hours) + " " : "");
		sb.append(min > 0 ? min + " " + context.getString(R.string.c_min) + " " : "");
		sb.append(sec + " " + context.getString(R.string.c_sec));

		return sb.toString();
	}

	/**
	 * The millisecond timestamp in the name gives a new file per call unless two calls land in the
	 * same millisecond.
	 */
	public static File getTempImageFile(Context context) {
		return getPrivateFile(context, "callcomposer_" + System.currentTimeMillis() + ".png");
	}

	public static File getAudioFile(Context context) {
		return getPrivateFile(context, "audio_msg_" + System.currentTimeMillis() + ".m4a");
	}

	/**
	 * Places the file in the app's own external files directory; nothing is created on disk, only
	 * the File object.
	 */
	private static File getPrivateFile(Context context, String filename) {
		File rootDir = context.getExternalFilesDir(null);
		return new File(rootDir, filename);
	}

	/**
	 * Files go in a "Call+" folder under the public Pictures directory, created on demand. The
	 * extension must carry its own dot: ("photo", ".jpg") yields "photo-<millis>.jpg".
	 */
	public static File getExternalImageFile(String action, String extension) {
		File rootDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Call+");
		if (!rootDir.exists()) {
			rootDir.mkdirs();
		}
		return new File(rootDir, action + "-" + System.currentTimeMillis() + extension);
	}

	/**
	 * Java's % keeps the sign of x, so a negative remainder is shifted up by y. Example: mod(-7,
	 * 3) gives -1, then 2. A y of 0 throws ArithmeticException from the % operator.
	 */
	public static int mod(int x, int y) {
		int mod = x % y;
		if (mod < 0) {
			mod += y;
		}
		return mod;
	}

	/**
	 * Synchronized lazy creation, so concurrent first calls still produce a single queue; the
	 * context matters only on the call that creates it.
	 */
	public static synchronized RequestQueue getImageLoaderRequestQueue(Context context) {
		if (CUSTOM_IMAGE_LOADER_REQUEST_QUEUE == null) {
			CUSTOM_IMAGE_LOADER_REQUEST_QUEUE = Volley.newRequestQueue(context);
		}
		return CUSTOM_IMAGE_LOADER_REQUEST_QUEUE;

	}

	/**
	 * onSuccess gets the request URL, a content URI and the absolute path of the saved copy;
	 * onError gets only the URL.
	 */
	public interface OnImageLoadingComplete {
		public void onSuccess(String requestUrl, Uri localUri, String fullpath);

		public void onError(String requestUrl);
	}

	/**
	 * Queues a Volley image request on the shared queue. The raw downloaded bytes are written to a
	 * file in the app cache directory inside parseNetworkResponse, where the network bytes are
	 * still available, and the listener is told there. The decoded bitmap delivered afterwards is
	 * discarded.
	 */
	public static void startImageLoading(final Context context, final String imageUrl,
			final OnImageLoadingComplete onImageLoadingCompleteListener) {

		RequestQueue downloadImageRequestQueue = getImageLoaderRequestQueue(context);
		// Max width and height of 0 tell Volley's ImageRequest not to downscale; the null
		// Bitmap.Config leaves the decode config unset.
		downloadImageRequestQueue.add(new ImageRequest(imageUrl, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				// Image data is saved to a cache file while parsing, the
				// decoded bitmap is not needed here
				response.recycle();

			}
		}, 0, 0, null, new Response.ErrorListener() {
			// Called for network failures and for a response whose decode produced no bitmap; the
			// listener may be null.
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(LOGTAG, "Error loading Data", error);
				if (onImageLoadingCompleteListener != null) {
					onImageLoadingCompleteListener.onError(imageUrl);
				}
			}
		}) {
			@Override
			protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
				// The superclass decodes the bytes; when it yields no bitmap the file is not
				// written and Volley routes the failure to the error listener instead.
				Response<Bitmap> networkResponse = super.parseNetworkResponse(response);
				if (networkResponse != null && networkResponse.result != null) {
					// The cast relies on the queue using a DiskBasedCache, which is what
					// Volley.newRequestQueue sets up; only the cache file's name is reused.
					DiskBasedCache cachePath = (DiskBasedCache) getImageLoaderRequestQueue(context).getCache();
					File cacheFile = cachePath.getFileForKey(getCacheKey());
					// The copy lives in the app cache directory under the same name Volley gives
					// its cache entry for this request's cache key, so the same URL maps to the
					// same file name.
					File file = new File(context.getCacheDir(), cacheFile.getName());
					// Removes a copy from an earlier download of the same key so the new bytes
					// replace it.
					if (file.exists()) {
						file.delete();
					}

					FileOutputStream fileOutputStream = null;
					BufferedOutputStream bufferedOutputStream = null;
					try {
						//noinspection ResultOfMethodCallIgnored
						file.createNewFile();
						//noinspection ResultOfMethodCallIgnored
						file.setReadable(true);
						//noinspection ResultOfMethodCallIgnored
						file.setWritable(true);
						fileOutputStream = new FileOutputStream(file);
						bufferedOutputStream = new BufferedOutputStream(fileOutputStream, 32 * 1024);
						// Writes the original encoded image bytes from the network response, not
						// the decoded bitmap.
						bufferedOutputStream.write(response.data);
						bufferedOutputStream.flush();
						if (onImageLoadingCompleteListener != null) {
							// The success callback runs from this parse step, before Volley
							// delivers the bitmap to onResponse.
							onImageLoadingCompleteListener.onSuccess(imageUrl, CallPlusFileProvider.getUriForFile(context,
									"com.ixvoza.callplusdl.fileprovider", file), file.getAbsolutePath());
						}
					} catch (IOException e) {
						Log.w(LOGTAG, "Cannot save image " + imageUrl, e);
						if (onImageLoadingCompleteListener != null) {
							onImageLoadingCompleteListener.onError(imageUrl);
						}
					} finally {
						// The nested finally tries the file stream close even when closing the
						// buffered stream throws; errors from either close are ignored.
						try {
							if (bufferedOutputStream != null) {
								bufferedOutputStream.close();
							}
						} catch (Throwable err) {
						} finally {
							try {
								if (fileOutputStream != null) {
									fileOutputStream.close();
								}
							} catch (Throwable err) {
							}
						}
					}

				}
				// Returning the superclass result unchanged lets Volley deliver the bitmap to
				// onResponse as usual.
				return networkResponse;
			}
		});
	}

	/**
	 * Starts the intent to open a audio from sdcard.
	 * 
	 * @param context
	 * @param path
	 */

	public static void playAudio(Context context, String path) {

		if (!TextUtils.isEmpty(path)) {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + path), "audio/*");
			context.startActivity(intent);
		} else {
			Logger.w(LOGTAG, "The path of this file audio is NULL!");
		}
	}

	/**
	 * Starts the intent to open a video from sdcard.
	 * 
	 * @param context
	 * @param path
	 */

	public static void playVideo(Context context, String path) {

		// Same flow as playAudio, but with a video MIME wildcard.
		if (!TextUtils.isEmpty(path)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse("file://" + path), "video/*");
			context.startActivity(intent);
		} else {
			Logger.w(LOGTAG, "The path of this file audio is NULL!");
		}

	}

	/**
	 * Opens the vcard at the given path with the system viewer, if the vcard
	 * can be loaded.
	 * 
	 * @param context
	 * @param path
	 */
	public static void openVcard(Context context, String path) {

		if (!TextUtils.isEmpty(path)) {
			// The vCard is parsed only to check that at least one card can be read; the file
			// itself is then handed to the system viewer.
			List<VCard> list = VCard.loadFromFile(path);

			if (list.size() > 0) {
				Logger.d(LOGTAG, "The cursor is empty..");
				String ext = "vcf";
				// The MIME type comes from the platform extension map for "vcf" rather than a
				// fixed string.
				String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				Intent vcardIntent = new Intent(Intent.ACTION_VIEW);
				vcardIntent.setDataAndType(Uri.fromFile(new File(path)), mimetype);
				context.startActivity(vcardIntent);
			} else {
				Logger.w(LOGTAG, "Loading of the vcard is failed!");
			}

		} else {
			Logger.w(LOGTAG, "The path of this Vcard is NULL!");
		}

	}

	public static String cleanMultipleSpacesAndTrim(String toClean) {
		// Null input comes back as null; otherwise the trimmed text is passed to
		// StringUtils.replaceAllSpaces with a single space as the replacement.
		if (toClean == null) { // Check if string is null
			return null;
		}
		toClean = toClean.trim();
		return StringUtils.replaceAllSpaces(toClean, " ");
	}

	/**
	 * Get the version code for the given package
	 * 
	 * @param context Context instance
	 * @param packageName The package name
	 * @return The version code or 0 if any error occurs during retrieve
	 */
	public static int getVersionCode(final Context context, final String packageName) {
		// GET_META_DATA is passed as flags; an unknown package leaves the 0 default in place.
		int versionCode = 0;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return versionCode;
	}

	/**
	 * Get the version name for the given package name
	 * 
	 * @param context Context instance
	 * @param packageName The package name
	 * @return The version name or null if any error occurs during retrieve
	 */
	public static String getVersionName(final Context context, final String packageName) {
		String versionName = null;
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException ignored) {
		}
		return versionName;
	}

	/**
	 * Method used to get the status of connection false if not connected true
	 * if connected Internet network
	 * 
	 * @param context
	 *            of application
	 * @return
	 */
	public static boolean getInternetConnectionState(Context context) {
		// Both isAvailable and isConnected must hold; a missing ConnectivityManager or no active
		// network counts as offline and logs a warning.
		boolean result = false;
		ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo activeNetwork = conMgr == null ? null : conMgr.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isAvailable() && activeNetwork.isConnected()) {
			result = true;
		} else {
			Logger.w(LOGTAG, "Internet Connection Not Present");
		}
		return result;
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reads the Wi-Fi network's state directly, whether or not it is the active network.
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return mWifi.isConnected();
	}

	/**
	 * True only when the active network's type is mobile, so an active Wi-Fi connection yields
	 * false even if mobile data is also up.
	 */
	public static boolean isDataConnected(Context context) {
		boolean ret = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			Logger.d(LOGTAG, "isDataConnected: " + (info.getType() == ConnectivityManager.TYPE_MOBILE));
			ret = info.getType() == ConnectivityManager.TYPE_MOBILE;
		} else
			Logger.d(LOGTAG, "isDataConnected: false");

		return ret;
	}

	/**
	 * Compares the active network's subtype with the LTE constant; no active network yields false.
	 */
	public static boolean isLteConnected(Context context) {
		boolean ret = false;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null) {
			Logger.d(LOGTAG, "isLteConnected: " + (info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE));
			ret = info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE;
		} else
			Logger.d(LOGTAG, "isLteConnected: false");

		return ret;
	}

	public static boolean isCallPlusFeatureEnabled(Context context) {
		IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
		IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();

		return mMPLusApi.isRcsServiceEnabled(context);

	}

	/**
	 * return a String containing the property value.
	 *
	 * @param p
	 *            vCard property
	 *
	 * @return value
	 */
	public static String getVcardPropertyAsAstring(VCardProperty p) {
		// The decoded bytes are turned into text with the platform default charset; a null
		// property or null bytes yield null.
		String value = null;
		if (p != null) {
			byte[] valueByte = p.getValueDecoded();
			if (valueByte != null)
				value = new String(valueByte);
		}
		return value;
	}

	/**
	 * If the phone book has a contact matching the first name and number of
	 * the vcard, the application opens its contact card.
	 * 
	 * @param context
	 * @param vcard
	 */
	public void checkAndOpenExistingContactFromVCard(Context context, VCard vcard) {

		// Reads the first name property and the first telephone property of the vCard. Only when
		// both are non-empty does it query phone rows in the contacts provider, and it opens the
		// contact of the first match.
		String vcardName = "";
		String vcardNumber = "";

		// get Vcard Name
		List<VCardProperty> vcardNameList = vcard.getProperties(VCardProperty.VCARD_NAME);
		if (vcardNameList.size() > 0) {
			vcardName = getVcardPropertyAsAstring(vcardNameList.get(0));
			Logger.d(LOGTAG, "Vcard loaded: Name: " + vcardNameList.get(0).getName() + " Value:" + vcardName);
		} else {
			Logger.d(LOGTAG, "The properties of the vcard name is null!");
		}

		// get Vcard Number
		List<VCardProperty> vcardtelephoneList = vcard.getProperties(VCardProperty.VCARD_TELEPHONE);

		if (vcardtelephoneList.size() > 0) {
			vcardNumber = getVcardPropertyAsAstring(vcardtelephoneList.get(0));
			Logger.d(LOGTAG, "Vcard loaded: Name: " + vcardtelephoneList.get(0).getName() + " Value:" + vcardNumber);

		} else {
			Logger.d(LOGTAG, "The properties of the vcard name is null!");
		}

		// Now compare number and name with contacts in the phone book.
		if (!TextUtils.isEmpty(vcardName) && !TextUtils.isEmpty(vcardNumber)) {

			// The name is split on ';' through RegexUtils and only the first piece is matched.
			// Example: "Alpha;Beta" becomes the pattern "%Alpha%". The number is matched with LIKE
			// but no wildcards, so the whole number must match.
			String[] splitName = RegexUtils.split(";", vcardName);
			String[] args = new String[] { vcardNumber, "%" + splitName[0] + "%" };
			// projection
			final String[] PROJECTION = new String[] { "_id", "contact_id", "display_name", "photo_thumb_uri",
					"photo_uri", "lookup", "data1", "data2", "data3", "account_type" };
			// selection
			final String SELECTION = "(" + Phone.DATA1 + " LIKE ? AND " + Phone.DISPLAY_NAME + " LIKE ? ) AND "
					+ Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'";
			Cursor c = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, PROJECTION, SELECTION,
					args, null);

			// Only the first matching row is used; its contact id is appended to the Contacts
			// content URI to open that contact's card.
			if (c.moveToFirst()) {

				Logger.d(LOGTAG,
						"Trovato contatto in rubrica!  Name: " + c.getString(c.getColumnIndex(Phone.DISPLAY_NAME))
								+ " Number:" + c.getString(c.getColumnIndex(Phone.NUMBER)));
				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri uri = Uri.withAppendedPath(Contacts.CONTENT_URI,
						String.valueOf(c.getString(c.getColumnIndex(Phone.CONTACT_ID))));
				intent.setData(uri);
				context.startActivity(intent);
			}
			// The cursor is closed whether or not a match was found.
			DBUtils.closeCursor(c);
		}
	}

	/**
	 * Opens a chat thread for the number with empty text, then queues an analytics view-open event
	 * tagged "mplus" with the caller's trigger.
	 */
	public static void sendMessageWithMessagePlus(Context context, String number, String trigger) {
		IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
		IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
		mMPLusApi.sendMessageInChatThread(context, number, "", false);
		EventViewOpen eventViewOpen = new EventViewOpen("mplus", trigger);
		SmapiManager.addEventAsync(eventViewOpen);

	}

	/**
	 * True for the same reference (including two nulls) or for paths equal under File.equals,
	 * which compares abstract paths, not resolved ones.
	 */
	public static boolean areFilesTheSame(File f1, File f2) {
		return f1 == f2 || (f1 != null && f1.equals(f2));
	}

	public static void copyFile(File src, File dst) throws IOException {
		// Copying a file onto itself is skipped, since opening the output stream would truncate
		// the source first.
		if (!areFilesTheSame(src, dst)) {
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = null;
			try {
				outChannel = new FileOutputStream(dst).getChannel();
				// FileOutputStream truncates dst, then the channel transfer copies from position 0
				// for the source's full size.
				inChannel.transferTo(0, inChannel.size(), outChannel);
			} catch (IOException ioe) {
				throw ioe;
			} finally {
				// Both channels are closed in finally, so a failure while opening dst still
				// releases the source channel.
				if (inChannel != null) {
					inChannel.close();
				}
				if (outChannel != null) {
					outChannel.close();
				}
			}
		}
	}

	/**
	 * Returns null until StackUtils reports the stack setup as complete.
	 */
	public static IClientSettingsAPI getClientSettingsAPI() {
		IClientSettingsAPI clientSettingsAPI = null;
		if (StackUtils.isStackSetupCompleted()) {
			IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
			IMPlusAPI mMPLusApi = mMessagePlus.getAppAPIInterface();
			clientSettingsAPI = mMPLusApi.getClientSettingsAPI();
		}
		return clientSettingsAPI;
	}

	/**
	 * Uses decimal steps of 1000 and truncates. Example: 2,500,000 becomes 2500 KB, which is at
	 * least 1000, so 2 MB. 999 bytes gives "0" plus the kilobyte label, and 0 or negative sizes
	 * give "".
	 */
	public static String convertLongintoStringSize(Context context, long lsize) {
		String result = "";
		if (lsize > 0) {
			lsize /= 1000;
			if (lsize >= 1000) {
				lsize /= 1000;
				if (lsize >= 1000) {
					lsize /= 1000;
					result = Long.toString(lsize) + context.getString(R.string.c_gigabyte);
				} else {
					result = Long.toString(lsize) + context.getString(R.string.c_megabyte);
				}
			} else {
				result = Long.toString(lsize) + context.getString(R.string.c_kilobyte);
			}
		}
		return result;
	}

	public static int getClientSettingsParam(String param) {
		final IClientSettingsAPI iClientSettingsAPI = getClientSettingsAPI();
		int isParamEnabledInClientSettings = 0;
		try {
			// A null API from getClientSettingsAPI throws NullPointerException here, which the
			// catch turns into the default 0, as it does for uninitialized, unknown or wrongly
			// typed settings.
			isParamEnabledInClientSettings = iClientSettingsAPI.getValueAsInt(param);
		} catch (SettingsNotInitializedException | UnknownSettingException | WrongSettingTypeException |
                NullPointerException e) {
			// consider the parameter as disabled
			Logger.w(LOGTAG, "", e);
		}

		Logger.d(LOGTAG, "getClientSettingsParam -> param: " + param + " result: " + isParamEnabledInClientSettings);
		return isParamEnabledInClientSettings;
	}

	public static void vibrate(Context context) {
		Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrate for 1 seconds
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			v.vibrate(1000);
		} else {
			v.vibrate(1000, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT).build());
		}
	}

	public static boolean weAreDefaultDialerOrEnabledToAccessAtNotifications(Context context) {
		boolean result = false;
		// Being the default dialer is enough; otherwise the secure setting listing enabled
		// notification listeners is searched for this app's package name as a substring.
		if (PhoneCapabilitiesUtils.getInstance(context).amItheDefaultDialer(context)) {
			result = true;
		} else {
			String flatSystemNotificationList = Settings.Secure.getString(context.getContentResolver(),
					"enabled_notification_listeners");
			if (TextUtils.isEmpty(flatSystemNotificationList) == false) {
				result = flatSystemNotificationList.contains(context.getApplicationContext().getPackageName());
			}
		}
		return result;
	}

	public static String removeAccentsAndDiacritics(CharSequence str) {

		String value = null;
		if (str == null) {
			value = null;
		} else {
			// The lock on the cache covers both the lookup and the insert, so two threads never
			// compute and store the same key at once.
			synchronized (DIACRITIC_CACHE) {

				String inputString = null;
				inputString = (str instanceof String) ? (String) str : str.toString();
				String cache = DIACRITIC_CACHE.get(str);
				if (cache != null) {
					value = cache;
				} else {
					// NFD splits accented letters into a base letter plus combining marks, which
					// the regex then deletes. Example: "é" becomes "e" followed by U+0301, leaving
					// "e".
					value = RegexUtils.replaceAll("\\p{InCombiningDiacriticalMarks}+",
							Normalizer.normalize(str, Normalizer.Form.NFD), "");
					DIACRITIC_CACHE.put(inputString, value);
				}

			}

		}

		return value;

	}

	/**
	 * 
	 * @return true here if this device is a HUAWEI Device
	 */
	public static boolean isHuaweiDevice() {

		// Compares Build.MANUFACTURER case-insensitively against a fixed literal; a null
		// manufacturer gives false.
		return "HUAWEI".equalsIgnoreCase(android.os.Build.MANUFACTURER);
	}

	public static SpannableString getSpannedString(Context context, int resId, int colorRid) {
		SpannableString spannableString = new SpannableString(context.getString(resId));
		// The color covers the whole string; SPAN_EXCLUSIVE_EXCLUSIVE keeps text later inserted at
		// either end from taking the color.
		spannableString.setSpan(new ForegroundColorSpan(context.getResources().getColor(
				colorRid)), 0, spannableString.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableString;
	}

	/**
	 * Checks whether auto download of both audios and images is enabled for
	 * the given network state
	 */
	public static boolean isAutoDownloadEnabled(final ConnectionUtils.NetworkConnectedType networkType,
			boolean isRoaming) {

		// Auto download counts as enabled only when both the audio and the image auto-accept
		// settings are on for the current network class. The roaming flag matters only for
		// connected non-Wi-Fi types; no connection returns false at once.
		IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
		IMPlusSettings imPlusSettings = mMessagePlus.getAppSettingsInterface();
		switch (networkType) {
			case NOT_CONNECTED:
				return false;
			case TYPE_WIFI:
				Logger.d(LOGTAG, "WifiAudio:" + imPlusSettings.getFtAutoAcceptWifiAudiosCfg() + " WifiImages:"
						+ imPlusSettings.getFtAutoAcceptWifiImagesCfg());
				return imPlusSettings.getFtAutoAcceptWifiAudiosCfg()
						&& imPlusSettings.getFtAutoAcceptWifiImagesCfg();
			default:
				if (isRoaming) {
					Logger.d(LOGTAG, "RoamingAudio:" + imPlusSettings.getFtAutoAcceptRoamingAudiosCfg()
							+ " RoamingImages:" + imPlusSettings.getFtAutoAcceptRoamingImagesCfg());
					return imPlusSettings.getFtAutoAcceptRoamingAudiosCfg()
							&& imPlusSettings.getFtAutoAcceptRoamingImagesCfg();
				} else {
					Logger.d(LOGTAG, "MobileAudio:" + imPlusSettings.getFtAutoAcceptMobileAudiosCfg()
							+ " MobileImages:" + imPlusSettings.getFtAutoAcceptMobileImagesCfg());
					return imPlusSettings.getFtAutoAcceptMobileAudiosCfg()
							&& imPlusSettings.getFtAutoAcceptMobileImagesCfg();
				}
		}

	}

	public static boolean isDeviceLocked(Context context) {
		KeyguardManager keyguardManaged = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		boolean isDeviceLocked;
		String LOG_SHOW;
		// Uses isDeviceLocked from API 22, isKeyguardLocked from API 16 to 21, and
		// inKeyguardRestrictedInputMode below that; the log tag records which branch ran.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			isDeviceLocked = keyguardManaged.isDeviceLocked();
			LOG_SHOW = "LOLLIPOP_MR1";
		} else {
			// should be used only for API < 22
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				isDeviceLocked = keyguardManaged.isKeyguardLocked();
				LOG_SHOW = "JELLY_BEAN";
			} else {
				isDeviceLocked = keyguardManaged.inKeyguardRestrictedInputMode();
				LOG_SHOW = "default";
			}
		}

		Logger.d(LOGTAG, LOG_SHOW + " isDeviceLocked=" + isDeviceLocked);
		return isDeviceLocked;
	}

	public static void changeDefaultPhoneApp(Context context, String packageName) {
		// Starts the system prompt asking the user to make packageName the default dialer; the
		// user's answer is not observed here.
		Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, packageName);
		context.startActivity(intent);
	}

	/**
	 * Send number if there is not a contact name, or name+number if there is a contact name
	 * 
	 * @param context - application context
	 * @param contactName - contact name (should be null if there is no contact associated with that number)
	 * @param phoneNumber - phone number to send
	 */
	public static void sendNumberToContact(Context context, String contactName, String phoneNumber) {
		StringBuilder messageBuilder = new StringBuilder();
		// Example: name "Alpha" and number "123" give "Alpha: 123"; a null or empty name, or one
		// equal to the number, gives "123".
		if ((contactName != null) && (!contactName.isEmpty()) && (!contactName.equals(phoneNumber))) {
			messageBuilder.append(contactName).append(": ");
		}
		messageBuilder.append(phoneNumber);
		final IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
		final IMPlusAPI iMPlusAPI = mMessagePlus.getAppAPIInterface();

		iMPlusAPI.openSingleMessageComposer(context, messageBuilder.toString());
	}

	public static boolean hasCurrentUserSMSRestriction(Context context) {
		boolean result = false;
		// The user-restriction API exists from API 18; on older releases the result stays false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			// check if SMS are disabled by user profile
			// USER RESTRICTION API IS AVAILABILE FROM 4.3+
			UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
			final Bundle restrictions = userManager.getUserRestrictions();
			result = restrictions.getBoolean(UserManager.DISALLOW_SMS, false);
		}
		return result;
	}

	public static boolean canSystemHandleIntent(Intent intent, Context context) {
		PackageManager packageManager = context.getPackageManager();
		// A null result from resolveActivity means no activity matches, so starting the intent
		// would fail.
		if (intent.resolveActivity(packageManager) == null) {
			Logger.d(LOGTAG, "No Intent available to handle action: " + intent.getAction());
			return false;
		}
		return true;
	}

	public static void openMessagePlusChatThread(Context context, String callerUrl) {
		Intent msgIntent = Utility.createIntentForOpenMessagePlusThread(context, callerUrl);
		if ( msgIntent != null ) {
			// setFlags replaces any flags already on the returned intent; a missing target
			// activity is caught and only logged.
			msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK |
					Intent.FLAG_ACTIVITY_NO_ANIMATION);
			try {
				context.startActivity(msgIntent);
			} catch (ActivityNotFoundException e){
				Logger.w(LOGTAG, "Activity not found trying to show chat thread for user " + callerUrl);
			}
		} else {
			Logger.d(LOGTAG, "No available message+ intent for user " + callerUrl);
		}
	}

	public static String intentToString(Intent intent) {

		// Example output: "Intent with action:X, extras: [k=v, ]"; the trailing separator after
		// the last extra is kept.
		if (intent == null)
			return "Intent null";

		StringBuilder sb = new StringBuilder("Intent with action:");
		sb.append(intent.getAction()).append(", extras: [");

		Bundle extras = intent.getExtras();

		if (extras != null){
			for (String key: extras.keySet()) {
				sb.append(key).append('=').append(extras.get(key)).append(", ");
			}
		}
		sb.append("]");
		return  sb.toString();
	}

	public static Intent createIntentForOpenMessagePlusThread(Context context, String callerUrl) {
		Logger.w(LOGTAG, "createIntentForOpenMessagePlusThread for number: " + callerUrl);

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
		// The trigger comes from default shared preferences; when it was never stored,
		// "TRIGGER_OTHER_APP" is used.
		String callTrigger = preference.getString("SMAPI_CALL_TRIGGER", "TRIGGER_OTHER_APP");

		final IMPlus mMessagePlus = COMLibImpl.getMPlusCommonApp();
		final IMPlusAPI mMplusAPI = mMessagePlus.getAppAPIInterface();

		// The last argument is false only when the stored trigger is exactly
		// "TRIGGER_MESSAGE_PLUS", and true for any other value.
		return mMplusAPI.getOpenChatNotificationIntent(context, callerUrl, !callTrigger.equals("TRIGGER_MESSAGE_PLUS"));
	}
}

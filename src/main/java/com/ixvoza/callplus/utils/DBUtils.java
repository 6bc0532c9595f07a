/*
 * Gathers static helpers that read and write the app's own provider (CallPlusProvider), the system
 * call log and the contacts provider, and bind the results to views. Each view loader tags its
 * view with the requested number or id in onPreExecute, does the queries and bitmap decoding in
 * doInBackground, and binds in onPostExecute only if the tag still matches, so a reused list row
 * never shows another entry's data. Pending outgoing call-composer rows are stored with
 * call_log_id -1, and the composer save, lookup, picture-id and importance methods all select on
 * that marker. Unanswered-call extras are upserted against the newest matching call log id. The
 * contact batch builders append operations that point back to earlier ones by their index in the
 * same list, so that list must be applied as one batch.
 */
package com.ixvoza.callplus.utils;

import android.annotation.SuppressLint;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CallLog;
import android.provider.CallLog.Calls;
import android.provider.ContactsContract;
import android.provider.ContactsContract.AggregationExceptions;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvoza.callplus.CallLogItem;
import com.ixvoza.callplus.R;
import com.ixvoza.callplus.component.CustomNetworkImageView;
import com.ixvoza.callplus.component.GroupCallNotificationItem;
import com.ixvoza.callplus.phone.TelephonyUtils;
import com.ixvoza.callplus.provider.CallPlusFileProvider;
import com.ixvoza.callplus.provider.CallPlusProvider;
import com.ixvoza.callplus.shortcutbadger.IconBadgeHelper;
import com.ixvoza.callplus.utils.bitmap.BitmapCache;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils;
import com.ixvoza.callplus.utils.bitmap.BitmapUtils.ViewDimensions;
import com.ixvoza.callplus.utils.listeners.CallComposerEventListener;
import com.ixvoza.callplus.utils.phone.ContactInfo;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;
import com.ixvoza.callplus.utils.stack.StackUtils;
import com.ixvoza.callplus.utils.stack.User;
import com.ixvoza.callplus.utils.transfer.FileInfo;
import com.ixvoza.callplus.utils.transfer.callcomposer.CallComposerInfo;
import com.ixvoza.common_library.COMLibImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Every member is static and the class keeps no mutable state of its own; its constants are shared
 * with callers and with the raw-contact and var-map helpers below.
 */
public class DBUtils {
	public static final int IMAGE_BUFFERSIZE = 1024;
	public static final int VOICEMESSAGE_BUFFERSIZE = 65536;
	/**
	 * Written as account name and type on each raw contact that createAggregatedRawContact
	 * inserts, so those rows belong to the app's own sync account.
	 */
	public static final String ACCOUNT_NAME = "callplus";
	public static final String ACCOUNT_TYPE = "com.ixvoza.callplus.sync";
	private static final String LOGTAG = DBUtils.class.getName();
	/**
	 * Key of the var-map row that getUUIDClient reads first and creates when it is missing.
	 */
	public static final String UUID_CLIENT = "uuid";
	/**
	 * Compared by isSimAccount against the raw contact's ACCOUNT_TYPE column, not against its
	 * account name.
	 */
	private static final String SIM_ACCOUNT_NAME = "com.android.contacts.sim";
	/**
	 * One day in milliseconds, 1000 * 60 * 60 * 24 = 86,400,000; the 1000L literal keeps the
	 * product in long arithmetic. isExpired compares elapsed time against it.
	 */
	public static final long RAW_CONTACT_EXPIRATION_TIME = 1000L * 60 * 60 * 24; // One
																					// day

	public static void loadThumb(final Context context, final HashMap<String, Uri> cache, final String number, final ImageView thumbContainer,
			final String displayName) {
		// Public entry that allows one deferral, so a view that has not been laid out yet gets a
		// second try once the UI thread has run.
		loadThumb(context, cache, number, thumbContainer, displayName, true);
	}

	private static void loadThumb(final Context context, final HashMap<String, Uri> cache, final String number, final ImageView thumbContainer,
			final String displayName, boolean deferIfDimensionInvalid) {

		// The measured size feeds both the bitmap cache key and the decode size, so the cache key
		// and the bitmap that is loaded always agree on dimensions.
		final ViewDimensions viewDimensions = BitmapUtils.getViewDimensions(thumbContainer);

		// If the view has no valid size yet, the call is posted back to the UI thread with
		// deferral turned off, so the retry loads even if the size is still invalid and the
		// posting cannot repeat forever.
		if (deferIfDimensionInvalid && !viewDimensions.isValid()) {
			CallbackManager.runOnUi(new Runnable() {

				@Override
				public void run() {
					loadThumb(context, cache, number, thumbContainer, displayName, false);
				}
			});

		} else {

			new AsyncTask<Void, Void, Bitmap>() {

				// Set in onPreExecute from the caller's per-number map, or in doInBackground from
				// the contact query. A number mapped to null in the cache leaves this null, so the
				// contact query runs again for it.
				private Uri loadingUri = null;

				@Override
				protected void onPreExecute() {
					// An empty number gets the placeholder and a cleared tag; cancelling here
					// means onPostExecute is never called, so nothing is stored in the cache for
					// it.
					if (TextUtils.isEmpty(number)) {
						cancel(false);
						setDefaultImage();
						thumbContainer.setTag(null);
					} else {
						// On a memory-cache hit the bitmap is shown at once and the task is
						// cancelled, so neither the decode result nor a cache write follows.
						if (cache != null && cache.containsKey(number)) {
							Uri thumbUri = cache.get(number);
							loadingUri = thumbUri;
							if (loadingUri != null) {
								String key = BitmapCache.getBitmapKey(loadingUri.toString(), viewDimensions.width, viewDimensions.height, true, false);
								Bitmap bitmap = BitmapCache.getBitmapCache(context).getBitmap(key);
								if (bitmap != null) {
									thumbContainer.setTag(number);
									thumbContainer.setImageBitmap(bitmap);
									cancel(false);
								}
							}
						}
						// Shows the placeholder while loading if the view belonged to another
						// number or was empty. After a cache hit the tag already matches and a
						// drawable is present, so the cached bitmap is not overwritten.
						if (!number.equals(thumbContainer.getTag()) || thumbContainer.getDrawable() == null) {
							thumbContainer.setTag(number);
							setDefaultImage();
						}
					}
				};

				@Override
				protected Bitmap doInBackground(Void... cursorNumber) {
					Bitmap outBitmap = null;

					// The provider is queried only when no URI came from the per-number cache.
					if (loadingUri == null) {
						Cursor cursor = null;
						try {
							// The query can throw when contacts permission is missing; the
							// exception is logged and the cursor stays null, so the task falls
							// through to a null bitmap and the placeholder.
							cursor = context.getContentResolver().query(Uri.withAppendedPath(CallPlusProvider.SEARCH_CONTACT_NUMBER_URI, Uri.encode(number)), null, null, null,
									"search_display_name_sorted");
						} catch (Exception e) {
							Logger.d(LOGTAG, "Missing READ_CONTACTS permission", e);
						}

						if (cursor != null && cursor.moveToFirst()) {
							// The thumbnail column only decides whether a URI is taken; the URI
							// itself comes from the full-size photo column.
							loadingUri = (cursor.getString(cursor.getColumnIndex("search_thumb_uri")) != null) ? Uri.parse(cursor.getString(cursor
									.getColumnIndex("search_photo_uri"))) : null;
						}
						closeCursor(cursor);
					}

					if (loadingUri != null) {

						Bitmap sourceBitmap = null;
						try {

							// The bitmap cache is checked again on the background thread because
							// another task may have stored the same key since onPreExecute ran;
							// the key is built exactly as in onPreExecute.
							String key = BitmapCache.getBitmapKey(loadingUri.toString(), viewDimensions.width, viewDimensions.height, true, false);
							outBitmap = BitmapCache.getBitmapCache(context).getBitmap(key);
							if (outBitmap != null) {
								return outBitmap;
							}

							// The photo is decoded at the view's size and then a rounded copy is
							// made from it. The source is recycled in the finally block, and when
							// the source is null the recycle call's exception is swallowed by the
							// empty catch.
							sourceBitmap = BitmapUtils.loadBitmap(context, loadingUri, viewDimensions.width, viewDimensions.height, 0, 0);
							if (sourceBitmap != null) {
								outBitmap = BitmapUtils.createRoundedBitmap(context, sourceBitmap, viewDimensions.width, viewDimensions.height, loadingUri.toString());
							}
						} catch (Throwable t) {
							Logger.e(LOGTAG, "Error loading bitmap " + loadingUri, t);
						} finally {
							try {
								sourceBitmap.recycle();
							} catch (Throwable t) {

							}
						}
					}

					return outBitmap;
				}

				// The placeholder is generated by BitmapUtils from the display name and number, at
				// the same size the real thumbnail would have.
				private void setDefaultImage() {
					if (thumbContainer != null) {
						Bitmap bitmap = BitmapUtils.getNoImageAvatar(context, displayName, number, viewDimensions.width, viewDimensions.height, true, null);
						thumbContainer.setImageBitmap(bitmap);
					}
				}

				@Override
				protected void onPostExecute(Bitmap bitmap) {
					// Binds only if the view is still tagged with this task's number, because a
					// recycled row may have been rebound to another number while the load ran.
					if (thumbContainer != null && number != null && number.equals(thumbContainer.getTag())) {
						if (bitmap == null) {
							setDefaultImage();
						} else {
							thumbContainer.setImageBitmap(bitmap);
						}
					}

					// Stores the resolved URI, which may be null, for the number even if the view
					// has since moved on, so a later call for the same number can skip the URI
					// lookup.
					if (cache != null && !isCancelled()) {
						cache.put(number, loadingUri);
					}
				}

			}.executeOnExecutor(LimitedAsyncTaskExecutor.getExecutor());
		}
	}

	/**
	 * Reads the picture blob stored for a call log id, shows it decoded in the view and makes a
	 * tap open the full image; the view tag guards against showing a picture after the view was
	 * reused.
	 */
	public static void loadPictureFromBlob(final Context context, final String id, final ImageView thumbContainer) {

		new AsyncTask<Void, Void, Pair<Bitmap, byte[]>>() {
			int baseId = 0;

			@Override
			protected void onPreExecute() {
				thumbContainer.setTag(id);
				if (TextUtils.isEmpty(id)) {
					cancel(false);
				}
			}

			@Override
			protected Pair<Bitmap, byte[]> doInBackground(Void... arg0) {
				// The id is placed straight into the selection, so it has to be the numeric call
				// log id; an empty id was already cancelled in onPreExecute.
				Cursor cursor = context.getContentResolver().query(CallPlusProvider.CALLPLUS_URI, null, "call_log_id = " + id, null, null);

				Bitmap pictureBitmap = null;
				byte[] blob = null;

				if (cursor.moveToFirst()) {
					blob = cursor.getBlob(cursor.getColumnIndex("picture"));
					pictureBitmap = convertBlobToBitmap(blob);
					baseId = cursor.getInt(cursor.getColumnIndex("_id"));
				} else {
					Logger.d(LOGTAG, "loadPictureFromBlob -> the cursor is empty!");
				}
				closeCursor(cursor);

				// The pair itself is always built; its bitmap is null when no row exists or the
				// blob cannot be decoded, and setImageBitmap(null) then clears the view.
				return new Pair<Bitmap, byte[]>(pictureBitmap, blob);
			}

			@Override
			protected void onPostExecute(final Pair<Bitmap, byte[]> result) {
				if (id.equals(thumbContainer.getTag())) {
					if (result == null) {
						Logger.d(LOGTAG, "loadPictureFromBlob -> ThumbUri for id " + id + " is null!");
					} else {
						thumbContainer.setImageBitmap(result.first);

						thumbContainer.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The blob held in the result is written to a new temp file on
								// each tap, not once when loading.
								openPicturefromBlob(context, result.second);
							}
						});
					}
				}

			};

		}.execute();
	}

	private static void openPicturefromBlob(Context context, byte[] blob) {
		File file = null;
		try {
			file = File.createTempFile("image", ".png", Environment.getExternalStorageDirectory());
			if (file != null) {
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file);
					fos.write(blob);
					fos.flush();
				} catch (FileNotFoundException e) {
					Logger.e(LOGTAG, "", e);
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
			}
		} catch (IOException e) {
			file = null;
		}
		if (file != null) {
			Logger.d(LOGTAG, "openPicturefromBlob -> file size: " + file.getTotalSpace());
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A content URI from the file provider plus FLAG_GRANT_READ_URI_PERMISSION lets the
			// chosen viewer read the file without access to storage itself.
			intent.setDataAndType(CallPlusFileProvider.getUriForFile(context, "com.ixvoza.callplusdl.fileprovider", file), "image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(intent);
		} else {
			Logger.d(LOGTAG, "openPicturefromBlob -> the file is null");
		}
	}

	/**
	 * Reads the saved coordinates and address for a call log id, builds the map image URL through
	 * LocationUtils and loads it into the network image view; the address line is hidden when
	 * empty.
	 */
	public static void loadLocation(final Context context, final String id, final CustomNetworkImageView locationSnapshot, final TextView locationAddress, final boolean havePicture) {

		new AsyncTask<Void, Void, Void>() {
			CustomImageLoader imageLoader;
			String imageUrl;
			String localityAddress;
			// 200 lies outside both coordinate ranges, so these defaults never pass
			// isValidLocation when no row is read.
			double latitude = 200.0;
			double longitude = 200.0;

			@Override
			protected void onPreExecute() {
				locationSnapshot.setTag(id);
				if (TextUtils.isEmpty(id)) {
					cancel(false);
				}
			}

			@Override
			protected Void doInBackground(Void... arg0) {
				Cursor cursor = context.getContentResolver().query(CallPlusProvider.CALLPLUS_URI, null, "call_log_id = " + id, null, null);

				if (cursor.moveToFirst()) {
					latitude = cursor.getDouble(cursor.getColumnIndex("location_latitude"));
					longitude = cursor.getDouble(cursor.getColumnIndex("location_longitude"));
					imageLoader = LocationUtils.getImageLoaderForTheLocation(context);
					imageUrl = LocationUtils.getImageUrlForTheLocation(new Pair<Double, Double>(latitude, longitude));
					localityAddress = cursor.getString(cursor.getColumnIndex("location_address"));
				} else {
					Logger.d(LOGTAG, "loadLocation -> the cursor is empty!");
				}

				closeCursor(cursor);

				return null;
			}

			@Override
			protected void onPostExecute(final Void result) {
				// Same tag guard as the other loaders: the map and address are bound only if the
				// view still shows this id.
				if (id.equals(locationSnapshot.getTag())) {

					Logger.d(LOGTAG, "loadLocation -> ThumbUri for id " + id + " is null!");

					locationSnapshot.setImageUrl(imageUrl, imageLoader);

					// A null or empty address hides the line entirely rather than leaving an empty
					// gap.
					if (!TextUtils.isEmpty(localityAddress)) {
						locationAddress.setText(localityAddress);
						locationAddress.setVisibility(View.VISIBLE);
					} else {
						locationAddress.setVisibility(View.GONE);
					}

				} else {
					Logger.d(LOGTAG, "loadLocation -> tag not found! id: " + id);
				}

			};

		}.execute();
	}

	/**
	 * Reverse-geocodes the composer location in the background. With a non-null id it writes the
	 * address into the provider row whose _id equals id; with a null id it stores the address on
	 * composerInfo and sends the composer update from onPostExecute.
	 */
	public static void getAndSaveLocationAddress(final Context context, final String id, final CallComposerInfo composerInfo) {
		final double latitude = composerInfo.location.first;
		final double longitude = composerInfo.location.second;
		AsyncTask<Void, Void, String> sync = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... arg0) {
				// Geocoder lookups can block on the network, which is why this runs in
				// doInBackground. Any exception is logged and the address stays "", and in the
				// null-id mode that empty address is still sent.
				Geocoder geocoder = new Geocoder(context, Locale.getDefault());
				String addressText = "";
				try {
					Logger.d(LOGTAG, "Using Geocoder to get address from Location");

					List<Address> listAddresses = geocoder.getFromLocation(latitude, longitude, 1);
					if (null != listAddresses && listAddresses.size() > 0) {
						Address locationAddress = listAddresses.get(0);
						if (locationAddress != null) {

							// An empty street still leaves the separator. For example street "",
							// locality "Rome" and country "Italy" give ", Rome, Italy".
							addressText = LocationUtils.formatAddressSingleLine(locationAddress);

							// The row is matched on _id here, not on call_log_id as in the loaders
							// above.
							if (id != null) {
								ContentValues values = new ContentValues();
								values.put("location_address", addressText);
								context.getContentResolver().update(CallPlusProvider.CALLPLUS_URI, values, "_id = " + id, null);
							}
						}
					}
				} catch (Exception e) {
					Logger.e(LOGTAG, "", e);
				}
				return addressText;
			}

			@Override
			protected void onPostExecute(String address) {
				if (id == null) {
					Logger.d(LOGTAG, "Save location address: " + address);
					composerInfo.locationAddress = address;
					CallComposerEventListener.sendComposerHelper(context, composerInfo.user.getUsername(), composerInfo);
				}
			};

		};

		// Nothing is started for invalid coordinates, so in the null-id mode the composer update
		// is not sent either.
		if (isValidLocation(latitude, longitude)) {
			sync.execute();
		}
	}

	/**
	 * Rejects nulls, out-of-range values and any coordinate exactly 0.0. For example (41.9, 12.5)
	 * is valid, (0.0, 12.5) is not, and the 200 defaults fail the range test.
	 */
	public static boolean isValidLocation(Double latitude, Double longitude) {
		return latitude != null && longitude != null && latitude >= -90.0 && latitude <= 90.0 && longitude >= -180.0 && longitude <= 180.0 && latitude != 0.0
				&& longitude != 0.0;
	}

	/**
	 * A null pair or a null component gives false before the coordinate checks run.
	 */
	public static boolean isValidLocation(Pair<Double, Double> location) {
		return (location == null || location.first == null || location.second == null) ? false : isValidLocation(location.first, location.second);
	}

	/**
	 * Hides the badge first and shows it only if the number has raw contacts of the app's own
	 * number type, checked in the background by getCallplusRawContactIdsFromPhoneNumber.
	 */
	public static void checkIfCallPlus(final Context context, final HashMap<String, Uri> cache, final String number, final View callplusBadge) {

		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected void onPreExecute() {
				callplusBadge.setVisibility(View.GONE);
				callplusBadge.setTag(number);
			};

			@Override
			protected Boolean doInBackground(Void... params) {
				List<Long> callplusRawContactIds = getCallplusRawContactIdsFromPhoneNumber(context, number);
				Logger.d(LOGTAG, "Checking id number " + number + " is Call+. Result: " + (callplusRawContactIds.size() > 0));
				return callplusRawContactIds.size() > 0;
			}

			protected void onPostExecute(Boolean result) {
				// The tag comparison drops the result if the badge was reused for another number
				// during the query.
				if (callplusBadge.getTag().equals(number) && result) {
					callplusBadge.setVisibility(View.VISIBLE);
				}
			};

		}.execute();

	}

	/**
	 * Builds an insert for an empty raw contact under the given account; data rows can refer to it
	 * by its index in the same batch.
	 */
	public static ContentProviderOperation createRawContactOp(String accountName, String accountType) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
		builder.withValue(RawContacts.ACCOUNT_NAME, accountName);
		builder.withValue(RawContacts.ACCOUNT_TYPE, accountType);
		return builder.build();
	}

	/**
	 * Builds a phone data row for either a known raw contact id or, when that is null, a back
	 * reference to the index of a raw-contact insert earlier in the same batch. For example, with
	 * that insert at index 0 pass rawContactIdBackValue 0 and applyBatch puts in the new id.
	 * Passing neither throws.
	 */
	public static ContentProviderOperation createRawContactDataOp(Integer rawContactId, Integer rawContactIdBackValue, String number, String numberType, long expirationDate) {
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		if (rawContactId != null) {
			builder.withValue(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
		} else if (rawContactIdBackValue != null) {
			builder.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, rawContactIdBackValue);
		} else {
			throw new IllegalStateException("Trying to create a data contact without corresponding RawContact id");
		}
		builder.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
		builder.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, number);

		if (numberType != null) {
			builder.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, numberType);
		}
		// The expiration value goes into SYNC1, the column isExpired-style checks can read back
		// later.
		builder.withValue(ContactsContract.Data.SYNC1, expirationDate);
		return builder.build();
	}

	/**
	 * Closes the cursor if it is not null, ignoring any error thrown while
	 * closing it.
	 */
	public static void closeCursor(Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Throwable t) {
				// Ignored
			}
		}
	}

	/**
	 * Creates a MatrixCursor whose columns are the left projection columns
	 * followed by the right projection columns, in that order.
	 */
	public static MatrixCursor createMatrixCursor(String[] leftProjection, String[] rightProjection) {
		// The list is sized for both arrays, and the column order, left then right, is the order
		// in which rows added to the cursor must give their values.
		ArrayList<String> columNames_list = new ArrayList<String>(leftProjection.length + rightProjection.length);
		columNames_list.addAll(Arrays.asList(leftProjection));
		columNames_list.addAll(Arrays.asList(rightProjection));

		return new MatrixCursor(columNames_list.toArray(new String[columNames_list.size()]));
	}

	/**
	 * Reads the whole stream into memory in chunks of bufferSize bytes, which must be positive. On
	 * an IOException the error is logged and the bytes read so far are returned, so the result is
	 * never null but can be empty.
	 */
	public static byte[] convertUriToBlob(Context context, Uri uri, int bufferSize) {
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
		InputStream inputStream = null;
		try {
			inputStream = context.getContentResolver().openInputStream(uri);
			byte[] buffer = new byte[bufferSize];
			int len = 0;
			while ((len = inputStream.read(buffer)) != -1) {
				byteBuffer.write(buffer, 0, len);
			}
		} catch (IOException e) {
			Logger.e(LOGTAG, "", e);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					// Ignored
				}
			}
		}
		return byteBuffer.toByteArray();
	}

	public static byte[] convertBitmapToBlob(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		return stream.toByteArray();
	}

	/**
	 * A null blob gives null without decoding; bytes that BitmapFactory cannot decode also give
	 * null.
	 */
	public static Bitmap convertBlobToBitmap(byte[] blob) {
		Bitmap bitmap = null;
		if (blob != null) {
			ByteArrayInputStream imageStream = new ByteArrayInputStream(blob);
			bitmap = BitmapFactory.decodeStream(imageStream);
		}
		return bitmap;
	}

	/**
	 * Logs the id and number of the call log entry with the highest _id, taken as the newest.
	 */
	public static void printLastEntryOfCallLog(Context context) {
		Cursor cursor = context.getApplicationContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, Calls._ID + " DESC");
		if (cursor.moveToFirst()) {
			String callLogId = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
			String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
			Logger.d(LOGTAG, "Call LOG ID:" + callLogId);
			Logger.d(LOGTAG, "Call LOG Number:" + number);
		} else {
			Logger.d(LOGTAG, "Call LOG EMPTY!?");
		}
		closeCursor(cursor);
	}

	/**
	 * Matches the number as a substring with LIKE %number%, so "12345" also matches "+3912345678",
	 * and returns the newest matching _id. It returns -2 when the number is null or nothing
	 * matches, a value distinct from the -1 that marks pending composer rows.
	 */
	public static int getLastEntryOfCallLog(Context context, String number) {
		int callLogId = -2;
		if (number != null) {
			Cursor cursor = context.getApplicationContext().getContentResolver().query(CallLog.Calls.CONTENT_URI, null, Calls.NUMBER + " LIKE ?",
					new String[] { "%" + number + "%" }, Calls._ID + " DESC");
			if (cursor.moveToFirst()) {
				callLogId = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));
			} else {
				Logger.e(LOGTAG, "-----> The callLOG for the number " + number + " is EMPTY!!!!");
			}
			closeCursor(cursor);
		}
		return callLogId;
	}

	/**
	 * True once more than one day has passed since expTime. For example an expTime 25 hours ago
	 * gives 90,000,000 > 86,400,000, true; a future expTime gives a negative difference, false.
	 */
	public static boolean isExpired(long expTime) {
		return (System.currentTimeMillis() - expTime) > RAW_CONTACT_EXPIRATION_TIME;
	}

	/**
	 * Builds a map from call_log_id string to CallLogItem from every provider row. When several
	 * rows share a call_log_id, such as pending -1 composer rows, the row read last overwrites the
	 * earlier ones.
	 */
	public static HashMap<String, CallLogItem> createHashMapFromCallPlusDB(ContentResolver contentResolver, boolean onlyItemForCallLog) {
		long start = SystemClock.elapsedRealtime();
		HashMap<String, CallLogItem> callLogMap = new HashMap<String, CallLogItem>();
		Cursor locale_cursor = contentResolver.query(CallPlusProvider.CALLPLUS_URI, null, null, null, "call_log_id DESC");
		// The count check avoids resolving column indexes for an empty or null cursor; the loop
		// then starts before the first row, so moveToNext visits every row.
		if (locale_cursor != null && locale_cursor.getCount() > 0) {
			int idxBaseId = locale_cursor.getColumnIndex("_id");
			int idxLatitude = locale_cursor.getColumnIndex("location_latitude");
			int idxLongitude = locale_cursor.getColumnIndex("location_longitude");
			int idxImportance = locale_cursor.getColumnIndex("importance_level");
			int idxSubject = locale_cursor.getColumnIndex("subject");
			int idxPicture = locale_cursor.getColumnIndex("picture");
			int idxPicturePath = locale_cursor.getColumnIndex("picture_path");
			int idxUnansweredReason = locale_cursor.getColumnIndex("unanswered_reason");
			int idxUnansweredVoiceMessage = locale_cursor.getColumnIndex("unanswered_voicemessage");
			int idxContentShared = locale_cursor.getColumnIndex("content_shared");
			int idxCallLogId = locale_cursor.getColumnIndex("call_log_id");
			int idxLocationAddress = locale_cursor.getColumnIndex("location_address");
			int idxCallDate = locale_cursor.getColumnIndex("call_date");
			int idxUnansweredVoiceMessageSeconds = locale_cursor.getColumnIndex("unanswered_voicemessage_seconds");
			int idxUnansweredVoiceMessageFormatted = locale_cursor.getColumnIndex("unanswered_voicemessage_formatted");

			while (locale_cursor.moveToNext()) {
				// Coordinates are read as strings so a null column can be told apart and mapped to
				// the 200 default rather than parsed.
				String latitude = locale_cursor.getString(idxLatitude);
				String longitude = locale_cursor.getString(idxLongitude);
				CallLogItem item = null;

				// The call-log mode uses the shorter constructor without call log id, address,
				// date or voice-note duration; the flags come from importance > 0, non-null
				// picture and voice-message blobs, and content_shared == 1.
				if (onlyItemForCallLog) {
					item = new CallLogItem(locale_cursor.getInt(idxImportance) > 0, locale_cursor.getString(idxSubject), latitude != null ? Double.parseDouble(latitude) : 200,
							longitude != null ? Double.parseDouble(longitude) : 200, !locale_cursor.isNull(idxPicture), locale_cursor.getString(idxPicturePath),
							locale_cursor.getString(idxUnansweredReason), !locale_cursor.isNull(idxUnansweredVoiceMessage), locale_cursor.getInt(idxContentShared) == 1);
				} else {
					item = new CallLogItem(locale_cursor.getInt(idxCallLogId), locale_cursor.getInt(idxImportance) > 0, locale_cursor.getString(idxSubject),
							latitude != null ? Double.parseDouble(latitude) : 200, longitude != null ? Double.parseDouble(longitude) : 200, !locale_cursor.isNull(idxPicture),
							locale_cursor.getString(idxPicturePath), locale_cursor.getString(idxLocationAddress), locale_cursor.getLong(idxCallDate), locale_cursor.getInt(idxContentShared) == 1,
							locale_cursor.getString(idxUnansweredReason), !locale_cursor.isNull(idxUnansweredVoiceMessage), locale_cursor.getLong(idxUnansweredVoiceMessageSeconds),
							locale_cursor.getString(idxUnansweredVoiceMessageFormatted));
				}
				// The provider's own _id is kept on the item next to the call log id used as the
				// map key.
				item.setInternalID(locale_cursor.getInt(idxBaseId));
				callLogMap.put(locale_cursor.getString(idxCallLogId), item);
			}
		}
		closeCursor(locale_cursor);
		Logger.v(LOGTAG, "----------> createHashMapFromCallPlusDB finished in " + (SystemClock.elapsedRealtime() - start) + "ms");
		return callLogMap;
	}

	/**
	 * Formats in the default time zone with a new formatter on each call, since SimpleDateFormat
	 * instances are not safe to share between threads; for example 0 in UTC gives "1970-01-01
	 * 00:00:00".
	 */
	@SuppressLint("SimpleDateFormat")
	public static String timestamp2Human(long ts) {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d = new Date(ts);
		return df.format(d);
	}

	/**
	 * Looks up the contact for the user's number and fills the given views
	 * with its name, number, number label and avatar.
	 * 
	 * @return true if a contact was found for the number
	 */
	public static boolean compileVsUserDetails(Context context, String user, TextView nameView, TextView numberLabelView, TextView numberView, ImageView pictureView) {
		boolean userFound = false;
		if (!TextUtils.isEmpty(user) && context != null) {
			// Without contacts permission no query runs and the name view falls back to the
			// number.
			if (NewPermissionModelUtils.checkReadContactsPermission(context)) {
				Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(CallPlusProvider.SEARCH_CONTACT_NUMBER_URI, Uri.encode(user)),
						new String[] { "search_contact_id", "search_photo_uri", "search_thumb_uri", "search_display_name", "search_number_type", "search_number_label" }, null, null,
						"search_display_name_sorted");
				if (cursor != null && cursor.moveToFirst()) {
					String displayName = cursor.getString(cursor.getColumnIndex("search_display_name"));
					String photo = cursor.getString(cursor.getColumnIndex("search_photo_uri"));
					String thumb = cursor.getString(cursor.getColumnIndex("search_thumb_uri"));
					String type = cursor.getString(cursor.getColumnIndex("search_number_type"));
					String label = cursor.getString(cursor.getColumnIndex("search_number_label"));

					if (nameView != null) {
						if (TextUtils.isEmpty(displayName)) {
							// The waiting-to-connect string takes the contact name, or the raw
							// number when the name is empty.
							nameView.setText(context.getResources().getString(R.string.c_waiting_to_connect, user));
						} else {
							nameView.setText(context.getResources().getString(R.string.c_waiting_to_connect, displayName));
						}
					}
					if (numberView != null)
						numberView.setText(user);

					if (numberLabelView != null) {
						try {
							// A null or non-numeric type throws NumberFormatException from
							// parseInt, which clears the label rather than showing a wrong one.
							int numberType = Integer.parseInt(type);
							numberLabelView.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), numberType, label));
						} catch (NumberFormatException e) {
							numberLabelView.setText(null);
						}
					}

					if (pictureView != null) {

						Uri photoUri = null;
						// Uri.parse throws on a null column; the catch leaves the URI null so
						// BitmapUtils can fall back.
						try {
							photoUri = Uri.parse(photo);
						} catch (Throwable t) {
						}

						Uri thumbUri = null;
						try {
							thumbUri = Uri.parse(thumb);
						} catch (Throwable t) {
						}

						BitmapUtils.setRoundedCornerAvatar(context, photoUri, thumbUri, pictureView, !TextUtils.isEmpty(displayName) ? displayName : user);
					}
					userFound = true;
				} else if (nameView != null) {
					// Default to the number
					nameView.setText(context.getResources().getString(R.string.c_waiting_to_connect, user));
				}
				closeCursor(cursor);
			} else if (nameView != null) {
				// Default to the number
				nameView.setText(context.getResources().getString(R.string.c_waiting_to_connect, user));
			}
		}

		return userFound;
	}

	/**
	 * Returns the contact's display name, or the input unchanged when it is empty, nothing matches
	 * or the matched name is empty.
	 */
	public static String getUserName(Context context, String user) {
		String displayName = user;
		if (!TextUtils.isEmpty(user) && context != null) {
			Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(CallPlusProvider.SEARCH_CONTACT_NUMBER_URI, Uri.encode(user)),
					new String[] { "search_display_name" }, null, null, "search_display_name_sorted");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					displayName = cursor.getString(cursor.getColumnIndex("search_display_name"));
					if (TextUtils.isEmpty(displayName)) {
						displayName = user;
					}
				}
				closeCursor(cursor);
			}
		}
		return displayName;
	}

	/**
	 * Looks up the contact for the user's number and fills the given views
	 * with its name, "label: number" text and avatar.
	 * 
	 * @return true if a contact was found for the number
	 */
	public static boolean compileUserDetails(Context context, String user, TextView nameView, TextView numberAndLabelView, ImageView pictureView) {
		return compileUserDetails(context, user, nameView, numberAndLabelView, pictureView, null, false);
	}

	/**
	 * Fills the views like the shorter overload. composerAvatar chooses the composer action-bar
	 * picture, which also handles the overlay view, over the rounded avatar. The avatar is set
	 * even when no contact matched, with null URIs and the number as the name.
	 */
	public static boolean compileUserDetails(Context context, String user, TextView nameView, TextView numberAndLabelView, ImageView pictureView, View pictureOverlay, boolean composerAvatar) {
		boolean userFound = false;
		Uri photoUri = null;
		Uri thumbUri = null;
		String displayName = null;
		String displayNameSorted = null;

		if (!TextUtils.isEmpty(user) && context != null) {
			Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(CallPlusProvider.SEARCH_CONTACT_NUMBER_URI, Uri.encode(user)),
					new String[] { "search_contact_id", "search_photo_uri", "search_thumb_uri", "search_display_name", "search_display_name_sorted", "search_number_type", "search_number_label" }, null,
					null, "search_display_name_sorted");

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					displayName = cursor.getString(cursor.getColumnIndex("search_display_name"));
					displayNameSorted = cursor.getString(cursor.getColumnIndex("search_display_name_sorted"));
					String photo = cursor.getString(cursor.getColumnIndex("search_photo_uri"));
					String thumb = cursor.getString(cursor.getColumnIndex("search_thumb_uri"));
					String type = cursor.getString(cursor.getColumnIndex("search_number_type"));
					String label = cursor.getString(cursor.getColumnIndex("search_number_label"));

					if (nameView != null) {
						if (TextUtils.isEmpty(displayName))
							nameView.setText(user);
						else
							nameView.setText(displayName);
					}

					if (numberAndLabelView != null) {
						try {
							int numberType = Integer.parseInt(type);
							numberAndLabelView.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), numberType, label) + ": ");
						} catch (NumberFormatException e) {
							numberAndLabelView.setText(null);
						}
					}

					// The label is set first and the number appended in a second step, giving for
					// example "Mobile: +391234"; when the type could not be parsed the label is
					// cleared and only the number remains.
					if (numberAndLabelView != null) {
						String labelString = numberAndLabelView.getText().toString();
						numberAndLabelView.setText(labelString + user); // update
																		// the
																		// number
					}

					if (pictureView != null) {
						try {
							photoUri = Uri.parse(photo);
						} catch (Throwable t) {
						}

						try {
							thumbUri = Uri.parse(thumb);
						} catch (Throwable t) {
						}
					}
					userFound = true;
				} else if (nameView != null) {
					nameView.setText(user); // default the
											// number
				}
				closeCursor(cursor);
			}
		}

		if (pictureView != null) {
			if (composerAvatar) {
				BitmapUtils.setComposerActionbarPicture(context, photoUri, thumbUri, pictureView, pictureOverlay, TextUtils.isEmpty(displayName) ? user : displayName);
			} else {
				// The name used for the rounded avatar is the sorted name first, then the display
				// name, then the number.
				BitmapUtils.setRoundedCornerAvatar(context, photoUri, thumbUri, pictureView, TextUtils.isEmpty(displayNameSorted) ? (TextUtils.isEmpty(displayName) ? user : displayName) : displayNameSorted);
			}
		}
		return userFound;
	}

	/**
	 * The row _id is set to the slot position, so each slot's row id equals its speed-dial number.
	 * Returns null for an empty number, otherwise whatever the provider's insert gives.
	 */
	public static Uri addSpeedDialEntry(Context context, String user, int position) {
		ContentValues values;
		Uri result = null;

		if (!TextUtils.isEmpty(user)) {
			values = new ContentValues();
			values.put("_id", position);
			values.put("speed_dial_number", position);
			values.put("speed_dial_phone_number", user);

			result = context.getContentResolver().insert(CallPlusProvider.SPEED_DIAL_URI, values);

			// Observers of the speed-dial URI are notified so lists bound to it reload.
			context.getContentResolver().notifyChange(CallPlusProvider.SPEED_DIAL_URI, null);
		}

		return result;
	}

	/**
	 * Uses the system PhoneLookup table rather than the app's search provider. Returns null
	 * without permission, with no match, or when the type does not parse.
	 */
	public static String getLabelForNumber(Context context, String number) {
		String ret = null;
		if (context != null && NewPermissionModelUtils.checkReadContactsPermission(context)) {
			Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), new String[] { PhoneLookup._ID, PhoneLookup.TYPE, PhoneLookup.LABEL },
					null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String type = cursor.getString(cursor.getColumnIndex(PhoneLookup.TYPE));
					String label = cursor.getString(cursor.getColumnIndex(PhoneLookup.LABEL));

					try {
						int numberType = Integer.parseInt(type);
						ret = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), numberType, label);
					} catch (NumberFormatException e) {
					}
				}
				closeCursor(cursor);
			}
		}
		return ret;
	}

	/**
	 * The audio is served by the provider at AUDIO_URI/<internalID>; FLAG_ACTIVITY_NEW_TASK lets
	 * this start from a non-activity context.
	 */
	public static void playAudioFromDB(Context context, int internalID) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.withAppendedPath(CallPlusProvider.AUDIO_URI, Integer.toString(internalID)), "audio/*");
		context.startActivity(intent);
	}

	/**
	 * Runs through CallbackManager; stores the current time under "last_seen" with a synchronous
	 * commit and clears the launcher badge to 0.
	 */
	public static void resetLastSeen(final Context context) {
		CallbackManager.runCallback(new Runnable() {

			@Override
			public void run() {
				Logger.d(LOGTAG, "---> resetLastSeen");
				SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
				sharedPreferences.edit().putLong("last_seen", System.currentTimeMillis()).commit();
				IconBadgeHelper.set(context, 0);
			}
		});
	}

	/**
	 * Returns -1 until resetLastSeen has run once.
	 */
	public static long getLastSeen(Context context) {
		long lastSeen = -1;
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		lastSeen = sharedPreferences.getLong("last_seen", -1);
		return lastSeen;
	}

	/**
	 * Counts missed calls dated at or after the last-seen time. With no last-seen value the cursor
	 * stays null, which gives three zero counters and an empty map.
	 */
	public static Pair<ArrayList<Integer>, LinkedHashMap<String, GroupCallNotificationItem>> getMissedCallsNotificationCounters(Context context) {
		Cursor callLogCursor = null;
		long lastSeen = getLastSeen(context);

		if (lastSeen > 0) {
			Date date = new Date(lastSeen);
			Logger.d(LOGTAG, "Notification counter -> last seen:" + date.toString() + " lastSeen millins: " + lastSeen);

			final String[] PROJECTION = new String[] { Calls._ID, Calls.NUMBER, Calls.DATE, Calls.CACHED_NAME, Calls.TYPE, CallLog.Calls.DURATION };
			callLogCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, PROJECTION, Calls.DATE + " >= ? AND " + Calls.TYPE + " = " + Calls.MISSED_TYPE,
					new String[] { String.valueOf(lastSeen) }, Calls._ID + " DESC");
		}

		Pair<ArrayList<Integer>, LinkedHashMap<String, GroupCallNotificationItem>> result = getMissedCallsNotificationCounters( context, callLogCursor );
		closeCursor(callLogCursor);
		return result;
	}

	/**
	 * Returns the counters in the order missed, important, with-content, together with one item
	 * per number. The LinkedHashMap keeps first-seen order, newest first for the _ID DESC cursor
	 * built above.
	 */
	public static Pair<ArrayList<Integer>, LinkedHashMap<String, GroupCallNotificationItem>> getMissedCallsNotificationCounters( Context context , 
				Cursor callLogCursor ) {
		
		int missedCallCounter = 0;
		int importantCounter = 0;
		int contentCounter = 0;
		LinkedHashMap<String, GroupCallNotificationItem> mapList = new LinkedHashMap<String, GroupCallNotificationItem>();

		if (callLogCursor != null && callLogCursor.moveToFirst()) {

			// The IN list gets one placeholder per id. For two ids the text "call_log_id IN (?,?,"
			// becomes "call_log_id IN (?,?)" after the last character is dropped and ")" added.
			String SELECTION = "call_log_id IN (";
			ArrayList<String> idList = new ArrayList<String>();
			do {
				// The type is checked again because this overload can be given a cursor that was
				// not filtered to missed calls.
				if ( callLogCursor.getInt(callLogCursor.getColumnIndex(Calls.TYPE)) == Calls.MISSED_TYPE) {
					missedCallCounter++;
					GroupCallNotificationItem item = new GroupCallNotificationItem( callLogCursor.getString(callLogCursor.getColumnIndex(Calls.CACHED_NAME)));
					Logger.d(LOGTAG, "getMissedCallsNotificationCounters -> number:" + callLogCursor.getColumnIndex(Calls.NUMBER));
					// A repeated number only raises the existing item's count; the item built for
					// this row is used only for a number's first call.
					if (mapList.containsKey(callLogCursor.getString(callLogCursor.getColumnIndex(Calls.NUMBER)))) {
						mapList.get(callLogCursor.getString(callLogCursor.getColumnIndex(Calls.NUMBER))).increasesCount();
					} else {
						item.increasesCount();
						mapList.put(callLogCursor.getString(callLogCursor.getColumnIndex(Calls.NUMBER)), item);
					}

					String id = callLogCursor.getString(callLogCursor.getColumnIndex(Calls._ID));
					idList.add(id);
					SELECTION = SELECTION + "?,";
				}
			} while (callLogCursor.moveToNext());

			String[] SELECTION_ARGS = idList.toArray(new String[] {});
			SELECTION = SELECTION.substring(0, SELECTION.length() - 1).concat(")");
			// With no missed calls the query is skipped, so the cut selection is never sent.
			Cursor callPlusCursor = idList.isEmpty() ? null : context.getContentResolver().query(CallPlusProvider.CALLPLUS_URI, null, SELECTION, SELECTION_ARGS, null);
			Logger.d(LOGTAG, "Notification counter -> callPlus cursor count:" + (callPlusCursor == null ? "null" : (callPlusCursor.getCount() + "")));

			if (callPlusCursor != null && callPlusCursor.moveToFirst()) {

				do {

					boolean isImportant;
					// Important and content counters count provider rows, not distinct numbers.
					if (callPlusCursor.getInt(callPlusCursor.getColumnIndex("importance_level")) > 0) {
						isImportant = true;
					} else {
						isImportant = false;
					}

					if (isImportant) {
						importantCounter++;
					}

					boolean haveSubject;
					if (!TextUtils.isEmpty(callPlusCursor.getString(callPlusCursor.getColumnIndex("subject")))) {
						haveSubject = true;
					} else {
						haveSubject = false;
					}

					boolean haveReason;
					if (!TextUtils.isEmpty(callPlusCursor.getString(callPlusCursor.getColumnIndex("unanswered_reason")))) {
						haveReason = true;
					} else {
						haveReason = false;
					}

					// Coordinates count as present only if isValidLocation accepts them, so zeros
					// and out-of-range values mean no location.
					boolean haveLocation = !DBUtils.isValidLocation(callPlusCursor.getDouble(callPlusCursor.getColumnIndex("location_latitude")),
							callPlusCursor.getDouble(callPlusCursor.getColumnIndex("location_longitude"))) ? false : true;

					boolean havePicture;
					// A picture counts if either the file path or the stored blob is present.
					if (TextUtils.isEmpty(callPlusCursor.getString(callPlusCursor.getColumnIndex("picture_path"))) && callPlusCursor.getBlob(callPlusCursor.getColumnIndex("picture")) == null) {
						havePicture = false;
					} else {
						havePicture = true;
					}
										
					boolean haveVoiceMessage;
					if ( callPlusCursor.getBlob(callPlusCursor.getColumnIndex("unanswered_voicemessage"))!= null) {
						haveVoiceMessage = true;
					} else {
						haveVoiceMessage = false;
					}

					String contactNumber = callPlusCursor.getString(callPlusCursor.getColumnIndex("contact_number"));
					// Merges into the call-log item keyed by number. Provider rows use
					// contact_number while the items use the call log's NUMBER, so a number stored
					// in another format is only logged.
					if (mapList.containsKey(contactNumber)) {
						GroupCallNotificationItem item = mapList.get(contactNumber);

						// Flags are only ever turned on, never back off, and the first non-empty
						// subject, reason and address are kept; the provider cursor has no sort
						// order, so "first" follows its own order.
						if (!item.haveLocation()) {
							item.setHaveLocation(haveLocation);
							if (TextUtils.isEmpty(item.getLocationAddress())) {
								item.setLocationAddress((callPlusCursor.getString(callPlusCursor.getColumnIndex("location_address"))));
							}
						}
						if (!item.haveVoiceMessage()) {
							item.setHaveVoiceMessage( haveVoiceMessage);
						}
						if (!item.havePicture()) {
							item.setHavePicture(havePicture);
						}

						if (TextUtils.isEmpty(item.getSubject())) {
							item.setSubject(callPlusCursor.getString(callPlusCursor.getColumnIndex("subject")));
						}

						if (TextUtils.isEmpty(item.getReason())) {
							item.setReason(callPlusCursor.getString(callPlusCursor.getColumnIndex("unanswered_reason")));
						}

						if (!item.isImportant()) {
							item.setImportance(isImportant);
						}
					} else {
						Logger.e(LOGTAG, "Number not found in the Calls Map!! number: " + contactNumber);
					}

					// A row counts as having content if it has any one of subject, location,
					// picture, reason or voice message.
					if (haveSubject || haveLocation || havePicture || haveReason || haveVoiceMessage) {
						contentCounter++;
					}
				} while (callPlusCursor.moveToNext());
			}
			closeCursor(callPlusCursor);

		}

		Logger.d(LOGTAG, "Notification counter -> calls:" + missedCallCounter + " important: " + importantCounter + " with contents: " + contentCounter);

		ArrayList<Integer> counterList = new ArrayList<Integer>();
		counterList.add(missedCallCounter);
		counterList.add(importantCounter);
		counterList.add(contentCounter);

		return new Pair<ArrayList<Integer>, LinkedHashMap<String, GroupCallNotificationItem>>(counterList, mapList);
	}

	/**
	 * Returns the stored client uuid, or generates one and inserts it on first use. A failed
	 * insert is only logged and the generated value is still returned.
	 */
	public static String getUUIDClient(Context context) {

		Cursor cursor = context.getContentResolver().query(CallPlusProvider.VARMAP_URI, null, "varkey = ?", new String[] { UUID_CLIENT }, null);

		String uuid;

		if (cursor.moveToFirst()) {
			uuid = cursor.getString(cursor.getColumnIndex("varvalue"));
			Logger.d(LOGTAG, "---> UUID Client: " + uuid);
		} else {
			uuid = TelephonyUtils.generateUuid();
			ContentValues values = new ContentValues();
			values.put("varkey", UUID_CLIENT);
			values.put("varvalue", uuid);
			Uri uri = context.getContentResolver().insert(CallPlusProvider.VARMAP_URI, values);
			Logger.d(LOGTAG, "---> UUID Client " + ((uri != null) ? "setted! " + uuid : "failed!"));
		}
		closeCursor(cursor);
		return uuid;
	}

	/**
	 * Without write-call-log permission nothing is deleted and false is returned. Otherwise both
	 * the system call log and all provider rows are removed, and true means at least one row was
	 * deleted in either.
	 */
	public static boolean clearCallLogs(Context context) {
		boolean ret = false;

		if (NewPermissionModelUtils.checkWriteCallLogPermission(context)) {
			int callLogCount = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, null, null);
			int localeDBCount = context.getContentResolver().delete(CallPlusProvider.CALLPLUS_URI, null, null);
			ret = (callLogCount + localeDBCount > 0) ? true : false;
		}

		return ret;
	}

	/**
	 * Deletes only rows whose number equals the argument exactly in each store, so the same number
	 * saved in another format is kept.
	 */
	public static boolean clearCallLogs4Number(Context context, String number) {
		boolean ret = false;
		if (NewPermissionModelUtils.checkWriteCallLogPermission(context)) {
			int callLogCount = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, Calls.NUMBER + "= ?", new String[] { number });
			int localeDBCount = context.getContentResolver().delete(CallPlusProvider.CALLPLUS_URI, "contact_number= ?", new String[] { number });
			ret = (callLogCount + localeDBCount > 0) ? true : false;
		}

		return ret;
	}
	
	/**
	 * Deletes one call log entry by _id and its provider row by call_log_id; this method does not
	 * check call-log permission first.
	 */
	public static boolean clearCallLogsSingleEntry(Context context, String id, boolean removeFromGallery) {
		int callLogCount = 0;
		int localeDBCount = 0;
		
		callLogCount = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, Calls._ID + "= " + id, null);
		localeDBCount = context.getContentResolver().delete(CallPlusProvider.CALLPLUS_URI, "call_log_id= " + id, null);

		Logger.d(LOGTAG, "clearCallLogsSingleEntry with id:" + id + " phone: " + callLogCount + " local: " + localeDBCount);
		return (callLogCount + localeDBCount > 0) ? true : false;
	}

	/**
	 * Builds one placeholder per id and runs the same arguments against both stores. For ids
	 * ["5","9"] the selection becomes " IN (?, ?)" once the trailing ", " is cut.
	 */
	public static boolean clearCallLogsGroupEntry(Context context, ArrayList<String> idsGroup, boolean removeFromGallery ) {
		Logger.d(LOGTAG, "clearCallLogsGroupEntry!");
		if (idsGroup.isEmpty()) {
			return false;
		}

		String[] selectionArgs = idsGroup.toArray(new String[idsGroup.size()]);
		String selection = "";
		if (idsGroup != null && idsGroup.size() > 0) {

			selection = " IN (";
			for (String id : idsGroup) {
				Logger.d(LOGTAG, "id:" + id);				
				selection = selection + "?, ";
			}
			selection = selection.substring(0, selection.length() - 2) + ")";
		}

		int callLogCount = context.getContentResolver().delete(CallLog.Calls.CONTENT_URI, Calls._ID + selection, selectionArgs);
		int localeDBCount = context.getContentResolver().delete(CallPlusProvider.CALLPLUS_URI, "call_log_id" + selection, selectionArgs);

		return (callLogCount + localeDBCount > 0) ? true : false;
	}

	/**
	 * Returns the distinct raw contact ids that have a phone row for the number, first by loose
	 * PHONE_NUMBERS_EQUAL and then adding strict-only matches. An error in the first pass is
	 * ignored; an error in the second returns the ids found so far.
	 */
	public static List<Long> getRawContactIdsFromPhoneNumber(Context context, String number) {

		List<Long> rawContactsIds = new ArrayList<Long>();
		String[] projection = new String[] { ContactsContract.Data.RAW_CONTACT_ID };
		String selection = ContactsContract.Data.MIMETYPE + "=? AND PHONE_NUMBERS_EQUAL(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ?)";
		String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number };
		String sortOrder = ContactsContract.Data.RAW_CONTACT_ID;
		Cursor cur = null;

		try {
			cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
			while (cur.moveToNext()) {
				long rawContactId = cur.getLong(cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
				// isSimAccount is called before the version test, so its query runs for every new
				// id. SIM raw contacts are skipped only when SDK_INT is at most GINGERBREAD_MR1.
				if (!rawContactsIds.contains(rawContactId) && (!isSimAccount(context, rawContactId) || Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)) {
					rawContactsIds.add(rawContactId);
				}
			}
		} catch (Exception e) {
			// Ignored, the strict query below is still run
		} finally {
			closeCursor(cur);
		}

		// Numbers that only match when compared strictly
		String selectionStrict = ContactsContract.Data.MIMETYPE + "=? AND (NOT PHONE_NUMBERS_EQUAL(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ?) AND PHONE_NUMBERS_EQUAL("
				+ ContactsContract.CommonDataKinds.Phone.NUMBER + ", ?, 1))";
		String[] selectionArgsStrict = new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number, number};

		cur = null;
		try {			
			cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selectionStrict, selectionArgsStrict, sortOrder);
			while (cur.moveToNext()) {
				long rawContactId = cur.getLong(cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
				if (!rawContactsIds.contains(rawContactId) && (!isSimAccount(context, rawContactId) || Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)) {
					rawContactsIds.add(rawContactId);
				}
			}
		} catch (Exception e) {
			return rawContactsIds;
		} finally {
			closeCursor(cur);
		}
		
		return rawContactsIds;
	}

	/**
	 * Same two-pass search as getRawContactIdsFromPhoneNumber, but over data rows of the app's own
	 * number MIME type, the rows createAggregatedRawContact writes.
	 */
	public static List<Long> getCallplusRawContactIdsFromPhoneNumber(Context context, String number) {

		List<Long> rawContactsIds = new ArrayList<Long>();
		String[] projection = new String[] { ContactsContract.Data.RAW_CONTACT_ID };
		String selection = ContactsContract.Data.MIMETYPE + "=? AND PHONE_NUMBERS_EQUAL(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ?)";
		String[] selectionArgs = new String[] { "vnd.android.cursor.item/vnd.com.vodafone.callplus.sync.number", number };
		String sortOrder = ContactsContract.Data.RAW_CONTACT_ID;
		Cursor cur = null;

		try {
			cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
			while (cur.moveToNext()) {
				long rawContactId = cur.getLong(cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
				if (!rawContactsIds.contains(rawContactId) && (!isSimAccount(context, rawContactId) || Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)) {
					rawContactsIds.add(rawContactId);
				}
			}
		} catch (Exception e) {
			// Ignored, the strict query below is still run
		} finally {
			closeCursor(cur);
		}

		// Numbers that only match when compared strictly
		String selectionStrict = ContactsContract.Data.MIMETYPE + "=? AND (NOT PHONE_NUMBERS_EQUAL(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ", ?) AND PHONE_NUMBERS_EQUAL("
				+ ContactsContract.CommonDataKinds.Phone.NUMBER + ", ?, 1))";
		String[] selectionArgsStrict = new String[] { "vnd.android.cursor.item/vnd.com.vodafone.callplus.sync.number", number, number };
		cur = null;
		try  {
			cur = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selectionStrict, selectionArgsStrict, sortOrder);
			while (cur.moveToNext()) {
				long rawContactId = cur.getLong(cur.getColumnIndex(ContactsContract.Data.RAW_CONTACT_ID));
				if (!rawContactsIds.contains(rawContactId) && (!isSimAccount(context, rawContactId) || Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1)) {
					rawContactsIds.add(rawContactId);
				}
			}
		} catch (Exception e){
			return rawContactsIds;

		} finally {
			closeCursor(cur);
		}		

		return rawContactsIds;
	}

	/**
	 * True when a raw contact with this id has SIM_ACCOUNT_NAME as its account type; a null cursor
	 * gives false.
	 */
	public static boolean isSimAccount(Context context, long rawContactId) {
		boolean result = false;

		Cursor rawCur = context.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI, new String[] {
				RawContacts._ID
		}, RawContacts.ACCOUNT_TYPE + "= '" + SIM_ACCOUNT_NAME + "' AND " + RawContacts._ID + "= " + Long.toString(rawContactId), null, null);
		if (rawCur != null && rawCur.getCount() > 0) {
			result = true;
		}
		closeCursor(rawCur);
		return result;
	}

	/**
	 * Appends three operations: an insert for a raw contact in the app's account, its number data
	 * row with a label and expiration in SYNC1, and an aggregation exception keeping it together
	 * with rawContactId. The index taken before adding is the new raw contact's position, for
	 * example 4 when ops already holds four operations, and the other two refer back to it.
	 */
	public static void createAggregatedRawContact(Context context, ArrayList<ContentProviderOperation> ops, String number, long rawContactId, long expirationDate) {
		int rawContactRefIms = ops.size();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.AGGREGATION_MODE, Integer.valueOf(2))
				.withValue(RawContacts.ACCOUNT_TYPE, DBUtils.ACCOUNT_TYPE).withValue(RawContacts.ACCOUNT_NAME, DBUtils.ACCOUNT_NAME).build());
		ops.add(ContentProviderOperation
				.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, rawContactRefIms)
				.withValue(Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.vodafone.callplus.sync.number")
				.withValue("data1", number)
				.withValue("data2", context.getResources().getString(R.string.c_compose_your_call)).withValue(Data.SYNC1, Long.valueOf(expirationDate)).build());

		ops.add(ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI).withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
				.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, rawContactRefIms).withValue(AggregationExceptions.RAW_CONTACT_ID2, Long.valueOf(rawContactId)).build());
	}

	/**
	 * Same three operations without SYNC1; the label is the prepare-your-call string followed by
	 * ": " and the number.
	 */
	public static void createAggregatedRawContact(Context context, ArrayList<ContentProviderOperation> ops, String number, long rawContactId) {
		int rawContactRefIms = ops.size();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI).withValue(RawContacts.AGGREGATION_MODE, Integer.valueOf(2))
				.withValue(RawContacts.ACCOUNT_TYPE, DBUtils.ACCOUNT_TYPE).withValue(RawContacts.ACCOUNT_NAME, DBUtils.ACCOUNT_NAME).build());
		ops.add(ContentProviderOperation
				.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, rawContactRefIms)
				.withValue(Data.MIMETYPE, "vnd.android.cursor.item/vnd.com.vodafone.callplus.sync.number")
				.withValue("data1", number)
				.withValue("data2", context.getResources().getString(R.string.c_prepare_your_call) + ": " + number).build());

		ops.add(ContentProviderOperation.newUpdate(AggregationExceptions.CONTENT_URI).withValue(AggregationExceptions.TYPE, AggregationExceptions.TYPE_KEEP_TOGETHER)
				.withValueBackReference(AggregationExceptions.RAW_CONTACT_ID1, rawContactRefIms).withValue(AggregationExceptions.RAW_CONTACT_ID2, Long.valueOf(rawContactId)).build());
	}

	/**
	 * Inserts a pending composer row. A picture is recorded only when the composer has a file path
	 * and a camera path is given, and the camera path is stored; the upload id is stored as a
	 * string unless it is null or -1.
	 */
	public static void saveOutgoingCallComposer(Context context, CallComposerInfo callComposerInfo, String cameraImagePath) {
		ContentValues values = new ContentValues();
		values.put("subject", callComposerInfo.subject);
		values.put("importance_level", callComposerInfo.importance ? 1 : 0);
		values.put("contact_number", callComposerInfo.user.getUsername());
		// -1 marks the row as not yet tied to a call log entry; the lookups and updates further
		// down select on that value.
		values.put("call_log_id", -1);

		if (callComposerInfo.fileInfo != null && callComposerInfo.fileInfo.path != null && cameraImagePath != null) {
			values.put("picture_path", cameraImagePath);
			Integer pictureId = callComposerInfo.fileInfo.fileId;
			if (pictureId != null && pictureId != -1) {
				values.put("picture_upload_id", Long.toString(pictureId));
			}
		}

		values.put("call_composer_id", callComposerInfo.composerId);

		Pair<Double, Double> location = callComposerInfo.location;
		if (location != null) {
			double latitude = location.first;
			double longitude = location.second;

			values.put("location_latitude", location.first);
			values.put("location_longitude", location.second);
		}

		values.put("location_address", callComposerInfo.locationAddress);

		Uri uri = context.getContentResolver().insert(CallPlusProvider.CALLPLUS_URI, values);
		if (uri != null) {
			Logger.d(LOGTAG, "Insert New Row -> subject: " + callComposerInfo.subject + " number: " + callComposerInfo.user + " Id:" + uri.getLastPathSegment());
			// Notifying the call log URI lets call log observers reload and pick up the new
			// composer row.
			context.getApplicationContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
		} else {
			Logger.d(LOGTAG, "Cannot insert a row for call composer (returned uri = null)");
		}
	}

	/**
	 * Same insert as the overload above, but the picture path comes from the composer's fileInfo
	 * and a null composer does nothing.
	 */
	public static void saveOutgoingCallComposer(Context context, CallComposerInfo callComposerInfo) {

		if (callComposerInfo != null) {
			ContentValues values = new ContentValues();
			values.put("subject", callComposerInfo.subject);
			values.put("importance_level", Boolean.TRUE.equals(callComposerInfo.importance));
			values.put("contact_number", callComposerInfo.user.getUsername());
			values.put("call_log_id", -1);

			if (callComposerInfo.fileInfo != null && callComposerInfo.fileInfo.path != null) {
				values.put("picture_path", callComposerInfo.fileInfo.path);
				if (callComposerInfo.fileInfo.fileId != null && callComposerInfo.fileInfo.fileId != -1) {
					values.put("picture_upload_id", callComposerInfo.fileInfo.fileId);
				}
			}

			values.put("call_composer_id", callComposerInfo.composerId);

			Pair<Double, Double> location = callComposerInfo.location;
			if (location != null) {
				double latitude = location.first;
				double longitude = location.second;

				values.put("location_latitude", location.first);
				values.put("location_longitude", location.second);
			}

			String locationAddress = callComposerInfo.locationAddress;

			values.put("location_address", locationAddress);

			Uri uri = context.getContentResolver().insert(CallPlusProvider.CALLPLUS_URI, values);
			if (uri != null) {
				Logger.d(LOGTAG, "Insert New Row -> subject: " + callComposerInfo.subject + " number: " + callComposerInfo.user + " Id:" + uri.getLastPathSegment());
				context.getApplicationContext().getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
			} else {
				Logger.d(LOGTAG, "Cannot insert a row for call composer (returned uri = null)");
			}
		}
	}

	/**
	 * Finds the newest pending row for this picture path that has no upload id yet (null or "-1"),
	 * stores the new id and resends the composer as re-read from the provider. The LIMIT is
	 * appended to the sort order, which relies on the provider passing it on to SQLite.
	 */
	public static void updateCallComposerWithPictureId(final Context context, final String user, String picture, int mPictureId) {
		final String[] PROJECTION = new String[] { "picture_path", "picture_upload_id", "call_log_id", "contact_number",
				"_id" };
		String SELECTION = "call_log_id=-1 AND picture_path=? AND (picture_upload_id IS NULL OR picture_upload_id =?) ";
		String[] SELECTION_ARGS = { picture, Integer.toString(-1) };
		Cursor cursor = COMLibImpl.getContext().getContentResolver().query(CallPlusProvider.CALLPLUS_URI, PROJECTION, SELECTION, SELECTION_ARGS,
				"_id DESC LIMIT 1");

		if (cursor != null && cursor.moveToFirst()) {
			ContentValues updatedValues = new ContentValues();
			updatedValues.put("picture_upload_id", Integer.toString(mPictureId));
			COMLibImpl.getContext().getContentResolver()
					.update(CallPlusProvider.CALLPLUS_URI, updatedValues, "_id=" + cursor.getLong(cursor.getColumnIndex("_id")), null);
			CallbackManager.runOnUi(new Runnable() {

				@Override
				public void run() {
					try {
						// getOutgoingComposerInfo can return null if the newest pending row
						// belongs to someone else; any failure while sending is only logged.
						CallComposerEventListener.sendComposerHelper(context, user, getOutgoingComposerInfo(context, user, false));
					} catch (Throwable t) {
						Logger.w(LOGTAG, "Error sending call composer update when updating importance");
					}
				}
			});
		}
		closeCursor(cursor);
	}

	/**
	 * With a pending composer for the user, its importance is updated only if it changed, and true
	 * is returned only when the update touched rows. Without one, a new pending row with a
	 * generated composer id is inserted and true is returned whatever the insert gives.
	 */
	public static boolean changeImportanceToExistingComposerHelper(final Context context, final String username, final boolean importance) {
		CallComposerInfo savedComposerInfo = getOutgoingComposerInfo(context, username, false);
		final User user = User.createWitUser(username);
		final boolean importanceSet;

		if (savedComposerInfo != null) {
			final CallComposerInfo composerInfo = savedComposerInfo;
			if (composerInfo.importance != importance) {
				composerInfo.importance = importance;
				
				ContentValues values = new ContentValues();
				values.put("importance_level", composerInfo.importance ? 1 : 0);

				// The update hits every pending row for the username, not only the one that was
				// read.
				String selection = "call_log_id=-1 AND contact_number"
						+ "=?";
				String[] selectionArgs = new String[] { composerInfo.user.getUsername() };

				if (context.getContentResolver().update(CallPlusProvider.CALLPLUS_URI, values, selection, selectionArgs) > 0) {
					importanceSet = true;
					final String composerId = composerInfo.composerId;
					// Two runnables go to CallbackManager: one sends the importance change through
					// the stack, the other pushes the updated composer to listeners.
					CallbackManager.runCallback(
							new Runnable() {
								public void run() {
									StackUtils.sendCallComposerImportanceChange(user, composerId, importance);
								}
							},
							new Runnable() {

								@Override
								public void run() {
									try {
										CallComposerEventListener.sendComposerHelper(context, username, composerInfo);
									} catch (Throwable t) {
										Logger.w(LOGTAG, "Error sending call composer update when updating importance");
									}
								}
							});
					
				} else {
					importanceSet = false;
					Logger.d(LOGTAG, "We couldn't find any row to be update for user " + composerInfo.user);
				}
			} else {
				importanceSet = false;
			}

		} else {
			// A fresh composer has only user, id and importance; the inserted row holds just those
			// and the -1 marker.
			final CallComposerInfo composerInfo = new CallComposerInfo(user, StackUtils.generateComposerId(), null,
					importance, null, null, false);

			ContentValues values = new ContentValues();
			values.put("importance_level", importance);
			values.put("contact_number", username);
			values.put("call_composer_id", composerInfo.composerId);
			values.put("call_log_id", -1);

			importanceSet = true;

			context.getContentResolver().insert(CallPlusProvider.CALLPLUS_URI, values);
			final String composerId = composerInfo.composerId;
			CallbackManager.runCallback(
					new Runnable() {
						public void run() {
							StackUtils.sendCallComposerImportanceChange(user, composerId, importance);
						}
					},
					new Runnable() {

						@Override
						public void run() {
							try {
								CallComposerEventListener.sendComposerHelper(context, username, composerInfo);
							} catch (Throwable t) {
								Logger.w(LOGTAG, "Error sending call composer update when updating importance");
							}
						}
					});
			

		}
		return importanceSet;

	}

	/**
	 * Looks only at the single newest pending row of all users and returns it only if it belongs
	 * to this user and call_date is still 0. A newer pending row for another number hides this
	 * user's row.
	 */
	public static CallComposerInfo getOutgoingComposerInfo(Context context, String user, boolean isCallComposerCapable) {

		CallComposerInfo composerInfo = null;

		if (!TextUtils.isEmpty(user)) {
			final String[] PROJECTION = new String[] { "subject", "importance_level", "call_composer_id", "picture_path",
					"picture_upload_id", "location_latitude", "location_longitude", "call_date", "contact_number", "location_address",
					"_id" };
			String SELECTION = "call_log_id=-1";

			Cursor cursor = context.getContentResolver().query(CallPlusProvider.CALLPLUS_URI, PROJECTION, SELECTION, null, "_id DESC LIMIT 1");

			if (cursor.moveToFirst() && user.equals(cursor.getString(cursor.getColumnIndex("contact_number"))) && cursor.getLong(cursor.getColumnIndex("call_date")) == 0) {
				String callComposerId = cursor.getString(cursor.getColumnIndex("call_composer_id"));

				FileInfo fileInfo = null;
				if (!cursor.isNull(cursor.getColumnIndex("picture_path"))) {

					String imagePath = cursor.getString(cursor.getColumnIndex("picture_path"));
					fileInfo = new FileInfo();
					fileInfo.path = imagePath;
					// The MIME type is always set to image/jpeg, whatever the file.
					fileInfo.mimetype = "image/jpeg";

					try {
						if (!cursor.isNull(cursor.getColumnIndex("picture_upload_id"))) {
							String id = cursor.getString(cursor.getColumnIndex("picture_upload_id"));
							// An upload id that does not parse leaves fileId at whatever FileInfo
							// starts with.
							fileInfo.fileId = Integer.parseInt(id);
						}
					} catch (Throwable t) {

					}
				}

				Pair<Double, Double> location = null;

				// Coordinates that fail isValidLocation, such as zeros, give a null location.
				if (isValidLocation(cursor.getDouble(cursor.getColumnIndex("location_latitude")), cursor.getDouble(cursor.getColumnIndex("location_longitude")))) {
					location = new Pair<Double, Double>(cursor.getDouble(cursor.getColumnIndex("location_latitude")), cursor.getDouble(cursor.getColumnIndex("location_longitude")));
				}

				composerInfo = new CallComposerInfo(User.createWitUser(user), callComposerId, cursor.getString(cursor.getColumnIndex("subject")),
						cursor.getInt(cursor.getColumnIndex("importance_level")) > 0, location, fileInfo, false);
				composerInfo.locationAddress = cursor.getString(cursor.getColumnIndex("location_address"));

			}
			closeCursor(cursor);
		}

		return composerInfo;
	}

	/**
	 * Matches the call log on the last seven characters. For example "+393331234567" becomes
	 * "1234567" and is searched as "%1234567". The newest match receives the reason and the voice
	 * note.
	 */
	public static void saveCallUnanswered(Context context, String user, String reason, int voiceNoteId, String voiceNotePath) {

		String shortNumber = user;
		if (shortNumber.length() > 7) {
			shortNumber = shortNumber.substring(shortNumber.length() - 7);
		}
		Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, Calls.NUMBER + " LIKE ?", new String[] { "%" + shortNumber }, Calls._ID + " DESC");
		if (cursor.moveToFirst()) {
			int callLogId = cursor.getInt(cursor.getColumnIndex(CallLog.Calls._ID));

			ContentValues values = new ContentValues();

			if (TextUtils.isEmpty(reason)) {
				Logger.d(LOGTAG, "No reason");
			} else {
				Logger.d(LOGTAG, "Saving the reason! -> " + reason);
				values.put("unanswered_reason", reason);
				// The reason is written at once; since the same values object is reused, the
				// voice-note write that follows writes the reason again.
				updateTheDBWitheUnansweredMessage(context, values, callLogId);
			}

			if (voiceNoteId == -1) {
				Logger.d(LOGTAG, "No voice note -> " + voiceNoteId);
			} else {
				Logger.d(LOGTAG, "Saving sent voice note -> " + voiceNoteId);
				if (voiceNotePath != null) {
					// The whole voice file is read into a blob in 16384-byte chunks.
					values.put("unanswered_voicemessage", convertUriToBlob(context, Uri.fromFile(new File(voiceNotePath)), 16384));
					MediaPlayer mp = MediaPlayer.create(context, Uri.parse(voiceNotePath));

					if (mp != null) {
						long duration = mp.getDuration();
						mp.release();
						Logger.d(LOGTAG, "---> Voice note duration in sec:" + ((duration > 0) ? (duration / 1000) : "none"));
						if (duration > 0) {
							values.put("unanswered_voicemessage_seconds", (duration / 1000));

							// The duration is split into minutes and leftover seconds. For example
							// 75,500 ms gives 1 minute and 75 - 60 = 15 seconds, "01:15", with 75
							// stored as the seconds.
							String durationFormatted = String.format(
									"%02d:%02d",
									TimeUnit.MILLISECONDS.toMinutes(duration),
									TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

							values.put("unanswered_voicemessage_formatted", durationFormatted);
						}
					}
				}
				updateTheDBWitheUnansweredMessage(context, values, callLogId);
			}
		}
		closeCursor(cursor);
	}

	/**
	 * Upsert keyed by call_log_id: an update is tried first, and only if no row matched is
	 * call_log_id put into the caller's values and a row inserted. The call log URI is notified
	 * either way.
	 */
	public static void updateTheDBWitheUnansweredMessage(Context context, ContentValues values, int id) {
		int cont = context.getContentResolver().update(CallPlusProvider.CALLPLUS_URI, values, "call_log_id = " + id, null);
		if (cont > 0) {
			Logger.d(LOGTAG, "Updated the DB with the unanswered message! (A-party)");
		} else {
			values.put("call_log_id", id);
			Uri insertUri = context.getContentResolver().insert(CallPlusProvider.CALLPLUS_URI, values);
			Logger.d(LOGTAG, "Insert into the DB a new entry with the unanswered message (A-party) with uri: " + insertUri);
		}
		context.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
	}

	/**
	 * Loads the contact thumbnail at the small avatar size and rounds it; without permission, an
	 * empty number or no thumbnail it returns the bundled small profile drawable.
	 */
	public static Bitmap getSmallRoundedAvatarByNumber(Context context, String number) {
		Uri thumbUri = null;

		if (NewPermissionModelUtils.checkReadContactsPermission(context)) {
			if (!TextUtils.isEmpty(number)) {
				Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(CallPlusProvider.SEARCH_CONTACT_NUMBER_URI, Uri.encode(number)), null, null, null, "search_display_name_sorted");
				if (cursor.moveToFirst()) {
					thumbUri = (cursor.getString(cursor.getColumnIndex("search_thumb_uri")) != null) ? Uri.parse(cursor.getString(cursor.getColumnIndex("search_thumb_uri"))) : null;
				}
				closeCursor(cursor);
			}
		}

		Bitmap avatar = null;

		if (thumbUri != null) {

			int avatarSide = context.getResources().getDimensionPixelSize(R.dimen.c_small_avatar_side);

			Bitmap sourceBitmap = BitmapUtils.loadBitmap(context, thumbUri, avatarSide, avatarSide, 0, 0);
			avatar = BitmapUtils.createRoundedBitmap(context, sourceBitmap, avatarSide, avatarSide, thumbUri.toString());

		} else {
			avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.c_cp_profile_pic_small);
		}
		return avatar;
	}

	/**
	 * Like the small variant, but uses the full photo URI, the big avatar size and a different
	 * fallback drawable.
	 */
	public static Bitmap getBigRoundedAvatarByNumber(final Context context, final String number) {
		Uri photoUri = null;

		if (NewPermissionModelUtils.checkReadContactsPermission(context)) {

			if (!TextUtils.isEmpty(number)) {
				Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(CallPlusProvider.SEARCH_CONTACT_NUMBER_URI, Uri.encode(number)), null, null, null, "search_display_name_sorted");
				if (cursor.moveToFirst()) {
					photoUri = (cursor.getString(cursor.getColumnIndex("search_photo_uri")) != null) ? Uri.parse(cursor.getString(cursor.getColumnIndex("search_photo_uri"))) : null;
				}
				closeCursor(cursor);
			}
		}

		Bitmap avatar = null;

		if (photoUri != null) {

			int avatarSide = context.getResources().getDimensionPixelSize(R.dimen.c_big_avatar_side);

			Bitmap sourceBitmap = BitmapUtils.loadBitmap(context, photoUri, avatarSide, avatarSide, 0, 0);
			avatar = BitmapUtils.createRoundedBitmap(context, sourceBitmap, avatarSide, avatarSide, photoUri.toString());

		} else {
			avatar = BitmapFactory.decodeResource(context.getResources(), R.drawable.cp_aftercall_avatar_none);
		}
		return avatar;
	}

	/**
	 * Maps contact id to a CallPlusContactInfo whose numbers map goes from E.164 number to label
	 * and primary flag. With null or no ids the selection is empty, so every searchable contact is
	 * read.
	 */
	public static HashMap<String, CallPlusContactInfo> createContactsNumbersMap(Context context, String[] arrayIds) {
		HashMap<String, CallPlusContactInfo> map = new HashMap<String, CallPlusContactInfo>();
		String currentId;

		String SELECTION = "";

		if (arrayIds != null && arrayIds.length > 0) {
			SELECTION = "search_contact_id IN (";
			for (String s : arrayIds) {
				SELECTION = SELECTION + "?,";
			}
			SELECTION = SELECTION.substring(0, SELECTION.length() - 1).concat(")");
		}

		Cursor cursor = context.getContentResolver().query(CallPlusProvider.SEARCH_CONTACT_URI, new String[] { "search_lookup_key", "search_number",
				"search_number_type", "search_number_label", "search_contact_id", "search_callplus" },
				SELECTION, arrayIds, null);
		while (cursor.moveToNext()) {
			currentId = cursor.getString(cursor.getColumnIndex("search_contact_id"));
			String label = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), cursor.getInt(cursor.getColumnIndex("search_number_type")),
					cursor.getString(cursor.getColumnIndex("search_number_label")));
			String number = cursor.getString(cursor.getColumnIndex("search_number"));

			String normalizedNumber = null;
			try { 
				// Numbers that fail normalization, by a null result or IllegalArgumentException,
				// are skipped, so a contact with none left gets no map entry.
				normalizedNumber = PhoneNumberUtilsWrapper.formatNumberToE164(context, number, null, false);
			} catch (IllegalArgumentException iae) {
				Logger.d(LOGTAG, "Wrong number format for number " + number + "?? Possible wrong charset");
			}
			if ( normalizedNumber != null){
				if (!map.containsKey(currentId)) {
					map.put(currentId, new CallPlusContactInfo());
					map.get(currentId).setNumbersMap(new HashMap<String, ContactNumberInfo>());
				}

				// The primary number is looked up again for each row and compared to the raw, not
				// the normalized, number.
				String primary = MostContactedUtils.getPrimaryNumber(context, currentId);
				ContactNumberInfo info = new ContactNumberInfo(label, primary != null && primary.equals(number));
				map.get(currentId).getNumbersMap().put(normalizedNumber, info);
			}
		}

		closeCursor(cursor);
		return map;
	}

	/**
	 * Marks every new or unread call log entry as read and not new, only when
	 * checkReadCallLogPermission passes; returns the number of rows changed, or 0.
	 */
	public static int resetMissedCalls(Context context) {
		int updated = 0;
		if (NewPermissionModelUtils.checkReadCallLogPermission(context)) {
			// Mark all the new log entries as read
			ContentValues values = new ContentValues();
			values.put(CallLog.Calls.IS_READ, 1);
			values.put(CallLog.Calls.NEW, 0);

			String where = CallLog.Calls.NEW + " = 1 OR " + CallLog.Calls.IS_READ + " = 0";
			updated = context.getContentResolver().update(CallLog.Calls.CONTENT_URI, values, where, null);
		}
		return updated;

	}

	/**
	 * Normalizes the number to E.164 with the given country and looks it up in the search
	 * provider. Returns null for an empty number, a null cursor or no match.
	 */
	public static ContactInfo getContactInfo(Context context, String number, String countryIso, boolean isIncomingCall) {
		ContactInfo contactInfo = null;
		if (!TextUtils.isEmpty(number)) {
			String normalizedNumber = PhoneNumberUtilsWrapper.formatNumberToE164(context, number, countryIso, isIncomingCall);

			Cursor cursor = context.getContentResolver().query(Uri.withAppendedPath(CallPlusProvider.SEARCH_CONTACT_NUMBER_URI, Uri.encode(normalizedNumber)), 	null, null, null, "search_display_name_sorted");

			if (cursor != null) {				
				if (cursor.moveToFirst()) {
					contactInfo = new ContactInfo();
					contactInfo.name = cursor.getString(cursor.getColumnIndex("search_display_name"));
					contactInfo.nameSorted = cursor.getString(cursor.getColumnIndex("search_display_name_sorted"));

					try {
						// Uri.parse throws on a null column, and the catch turns that into a null
						// URI.
						contactInfo.photoUri = Uri.parse(cursor.getString(cursor.getColumnIndex("search_photo_uri")));
					} catch (Throwable t) {
						contactInfo.photoUri = null;
					}

					try {
						contactInfo.thumbUri = Uri.parse(cursor.getString(cursor.getColumnIndex("search_thumb_uri")));
					} catch (Throwable t) {
						contactInfo.thumbUri = null;
					}

					contactInfo.contactId = cursor.getLong(cursor.getColumnIndex("search_contact_id"));
					contactInfo.lookupKey = cursor.getString(cursor.getColumnIndex("search_lookup_key"));
					contactInfo.starred = cursor.getInt(cursor.getColumnIndex("search_starred"));

					String type = cursor.getString(cursor.getColumnIndex("search_number_type"));
					try {
						// A type that does not parse leaves the type field at its initial value,
						// which is then used for formattedNumberLabel.
						contactInfo.type = Integer.parseInt(type);
					} catch (Throwable t) {
					}

					contactInfo.label = cursor.getString(cursor.getColumnIndex("search_number_label"));

					if (TextUtils.isEmpty(contactInfo.name)) {
						// The fallback display name is the number as passed in, not the normalized
						// one used for the query.
						contactInfo.displayName = number;
					} else {
						contactInfo.displayName = contactInfo.name;
					}

					contactInfo.formattedNumberLabel = ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), contactInfo.type, contactInfo.label);
				}
				closeCursor(cursor);
			}
		}

		return contactInfo;
	}
}

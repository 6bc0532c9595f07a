package com.calmetra.wmc.contacts;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.ixvoza.common_library.contacts.entities.Contact;
import com.ixvoza.common_library.contacts.entities.Email;
import com.ixvoza.common_library.contacts.entities.PhoneNumber;
import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.utils.ContactUtils;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.URI;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contacts database handler
 */
public class ContactsDBHandler {

	/**
	 * Android content resolver
	 */
	private ContentResolver contentResolver;

    /**
     * Determines whether the field has_phone_number can be used when querying Data.CONTENT_URI
     * If not available, fallback to the Contacts entity to read the contact ids with phone numbers
     */
    private boolean hasPhoneNumberColumn = true;

	/**
	 * Constructor
	 *
	 * @param context The application's context
	 */
	public ContactsDBHandler(Context context) {
		contentResolver = context.getContentResolver();
	}

	/**
	 * Retrieves phone numbers from all contacts
     *
	 * @return URI set with phone numbers from contacts
	 * @param onlyVisible Flag indicating whether contacts should be only read from the contacts from the selected groups or all contacts
	 */
	public Set<URI> getAllPhoneNumbers(boolean onlyVisible, boolean useInternationalFormat) {
		Set<URI> uris = new HashSet<URI>();
        String where = null;
        String[] whereArgs = null;

        if(!onlyVisible) {
            where = ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + "=?";
            whereArgs = new String[] {"1"};
        }

		Cursor cursor = null;

		try {
			// Read all phone numbers
			cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER}, where, whereArgs, null);
		} catch (SecurityException e) {
			Logger.debug("ContactsDBHandler", "No permission to read contacts : " + e.getMessage());
            // A missing contacts permission yields an empty set rather than an exception.
            return uris;
        }

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// Get number
					String number = cursor.getString(0);

                    // Validate number
					number = ContactUtils.getValidNumber(number);
					
					// Add URI
					if (number != null) {
                        // Make sure that international format is used if needed
                        if (useInternationalFormat) {
                            number = COMLibApp.phoneUtils().toInternationalFormat(number);
                        }

						// Create URI and add to set
                        try {
                            // A number rejected by the URI builder is logged and skipped, so one
                            // bad entry does not stop the scan.
                            uris.add(COMLibApp.comLibInstance().uri().builder(number).build());
                        } catch (IllegalArgumentException e) {
                            Logger.warn("ContactsDBHandler", "Invalid phone number: " + number);
                        }
					}

				} while (cursor.moveToNext());
			}

			// Close cursor
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}

		// Return URI
		return uris;
	}

	/**
	 * Retrieves all phone numbers from contacts grouped by contact id
     *
	 * @param onlyVisible Flag indicating whether contacts should be only read from the contacts from the selected groups or all contacts
	 * @return Map with all phone numbers per contact id
	 */
	public Map<Long, Map<String, Short>> getAllPhoneNumbersById(boolean onlyVisible) {
		// Every contact id read gets an entry, even when none of its numbers pass validation. An
		// empty inner map therefore means rows existed but none were valid. If the same valid
		// number appears twice for a contact, the later row's type replaces the earlier one.
		Map<Long,Map<String,Short>> phoneNumberMap = new HashMap<Long, Map<String,Short>>();
		String where = null;
		String[] whereArgs = null;

        if(!onlyVisible) {
            where = ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP + "=?";
            whereArgs = new String[] {"1"};
        }
        Cursor cursor = null;

        try {
			// Read all phone numbers from contact based on the id
			cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE}, where, whereArgs, null);
		} catch (SecurityException e) {
			// On a permission failure the cursor stays null and an empty map is returned.
			Logger.info("ContactsDBHandler", "getAllPhoneNumbersById: SecurityException Unable to read contacts from database");
		}

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// Get contact id
					Long id = cursor.getLong(0);

					// Insert empty map in case there as no phone number before
					if (!phoneNumberMap.containsKey(id)) {
						phoneNumberMap.put(id, new HashMap<String, Short>());
					}

					// Get number
					String number = cursor.getString(1);

					// Validate phone number
					number = ContactUtils.getValidNumber(number);
					
					if (number != null) {
						// Add to contact id
						phoneNumberMap.get(id).put(number, cursor.getShort(2));
					}

				} while (cursor.moveToNext());
			}

			// Close cursor
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}

		// Return map
		return phoneNumberMap;
	}

	/**
	 * Retrieves all the contacts emails grouped by contact
     *
	 * @param onlyVisible Flag indicating whether contacts should be only read from the contacts from the selected groups or all contacts
	 * @return Map with all users's emails per contact id
	 */
	@SuppressLint("InlinedApi")
	public Map<Long, List<String>> getAllEmailsById(boolean onlyVisible) {
		// Emails are appended per contact in cursor order, and duplicates are kept because the
		// values are lists. A row that throws is logged and skipped.
		Map<Long, List<String>> emailMap = new HashMap<Long, List<String>>();
		String where = null;
		String[] whereArgs = null;

        if(!onlyVisible) {
            where = ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP + "=?";
            whereArgs = new String[] {"1"};
        }
        
		Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,new String[]{ContactsContract.CommonDataKinds.Email.CONTACT_ID,ContactsContract.CommonDataKinds.Email.ADDRESS},where,whereArgs,null);
		
		if (cursor != null) {
			if(cursor.moveToFirst()){
				do {
					try{
						// Get contact id
						Long id = cursor.getLong(0);
						List<String> emailList = new ArrayList<String>();
						if(emailMap.containsKey(id)){
							emailList = emailMap.get(id);
						}
						emailList.add(cursor.getString(1));
						emailMap.put(id, emailList);

						} catch(Exception e){
							Logger.info("ContactsDBHandler", "getAllEmailsById: Exception while getting emails from contact");
						}

				}while(cursor.moveToNext());
				
			}
			// Close cursor
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return emailMap;
	}

	/**
	 * Retrieves the contacts info
     *
	 * @param onlyVisible Flag indicating whether contacts should be only read from the contacts from the selected groups or all contacts
	 * @return All registered contacts
	 */
	public Map<Long, Contact> getAllContacts(boolean onlyVisible) {

        Logger.info("ContactsDBHandler", "getAllContacts: Reading contacts from database...");

		// Timestamp for performance logs
		long startTime = System.currentTimeMillis();

		// A ConcurrentHashMap lets the returned map be read and changed from several threads. It
		// rejects null keys and values.
		final Map<Long, Contact> entities = new ConcurrentHashMap<Long, Contact>();

        final List<String> args = new ArrayList<String>();
        String where = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?";
        // This filter is always applied, so contacts without a phone number never appear in the
        // result.
        args.add("1"); // Select only contacts with phone numbers

        // Add condition to read contacts from selected groups
        if(!onlyVisible) {
            where += " AND " + ContactsContract.Contacts.IN_VISIBLE_GROUP + "=?";
            args.add("1");
        }

		Cursor c = null;
        try {
            c = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.STARRED }, where, args.toArray(new String[args.size()]), null);
        } catch (Exception e) {
            // A failed query leaves the cursor null, so an empty map is returned and the elapsed
            // time is still logged.
            Logger.info("ContactsDBHandler", "getAllContacts: Exception Unable to read contacts from database");
        }

        if (c != null) {
			if (c.moveToFirst()) {

				do {
					// Build contact entity
					Contact entity = createContact(c);

					// Add entity
                    entities.put(entity.getId(), entity);

				} while (c.moveToNext());

			}

			// Close cursor
			if (!c.isClosed()) {
				c.close();
			}
		}

        Logger.debug("ContactsDBHandler", "getAllContacts: " + entities.size() + " contacts read in " + (System.currentTimeMillis() - startTime) + " ms");

		// Return contacts
		return entities;

	}

	/**
	 * Retrieves contact's information
	 * 
	 * @param contactId Contact id
	 * @param lookupKey Lookup key (contact reference)
	 * @return Contact's detail
	 */
	public Contact getContactInfo(long contactId, String lookupKey) {

		if (TextUtils.isEmpty(lookupKey)) {
			return null;
		}

        // A contact id can change when contacts are joined or split, so the lookup key is resolved
        // to the current id. The given id is kept when that query fails or finds no row. -1 is
        // returned only when no lookup URI could be built.
        long lastContactId = getLastContactId(contactId, lookupKey);
        if (lastContactId == -1) {
            return null;
        }
        long lookupContactId = lastContactId;

		// The projection order fixes the indexes read below: 0–4 are contact fields, 5 is the MIME
		// type, 6–7 phone, 8–9 email and 10 company. Every Data row repeats the contact columns,
		// so the contact is built from the first row only.
		Contact contact = null;

		// Read contact
		Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] {
                // CONTACT FIELDS
                ContactsContract.Data.CONTACT_ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.Contacts.STARRED,
                ContactsContract.Contacts.CUSTOM_RINGTONE,

                // DATA FIELDS
                ContactsContract.Data.MIMETYPE,

                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,

                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.TYPE,

                ContactsContract.CommonDataKinds.Organization.COMPANY

        }, ContactsContract.Data.CONTACT_ID + "=?", new String[]{ String.valueOf(lookupContactId) }, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                // Create new contact entity
                contact = createContactWithRingtone(cursor);

                do {

                    // Each Data row has one MIME type, so a row adds at most one phone number,
                    // email or organization. Rows of other kinds add nothing here.
                    String mimeType = cursor.getString(5);

                    // Add phone numbers, emails and organization
                    if (mimeType.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
                        try {
                            // Numbers that fail validation are dropped. An
                            // IllegalArgumentException while building the PhoneNumber skips only
                            // this row, not the whole contact.
                            String phoneNumber = ContactUtils.getValidNumber(cursor.getString(6));
                            if (phoneNumber != null)
                                contact.addNumber(new PhoneNumber(phoneNumber, cursor.getInt(7)));
                        } catch (IllegalArgumentException ex) {
                            Logger.debug("ContactsDBHandler", "IllegalArgumentException | getContactInfo | getting number: " + ex.getMessage());
                        }
                    } else if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
                        contact.addEmail(new Email(cursor.getString(8), cursor.getInt(9)));
                    } else if (mimeType.equals(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)) {
                        contact.addOrganization(cursor.getString(10));
                    }

                    // Adding name info details

                    String namePredicate = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID
                            + " = ?";
                    String[] parametersCompactStructeredNames = new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, String.valueOf(lookupContactId)};
                    // All columns are projected, so the name fields are found by column name. If
                    // several name rows exist, the values from the last row remain.
                    Cursor cursorStructeredNames = contentResolver.query(ContactsContract.Data.CONTENT_URI, null, namePredicate, parametersCompactStructeredNames, null);
                    if (cursorStructeredNames != null) {
                        while (cursorStructeredNames.moveToNext()) {

                            contact.setNamePrefix(cursorStructeredNames.getString(cursorStructeredNames
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PREFIX)));
                            contact.setGivenName(cursorStructeredNames.getString(cursorStructeredNames
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)));
                            contact.setMiddleName(cursorStructeredNames.getString(cursorStructeredNames
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.MIDDLE_NAME)));
                            contact.setFamilyName(cursorStructeredNames.getString(cursorStructeredNames
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)));
                            contact.setNameSuffix(cursorStructeredNames.getString(cursorStructeredNames
                                    .getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.SUFFIX)));
                        }
                        cursorStructeredNames.close();
                    }
                } while (cursor.moveToNext());
            }

            // Close cursor
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

		// Return contact
		return contact;
	}

    /**
     * Retrieves the last contact id for a given a short id (lookup key) 
     * @param contactId Short id
     * @param lookupKey Lookup key
     * @return last id, the given id if none could be read, or -1 if the lookup URI is not available
     */
    private long getLastContactId(long contactId, String lookupKey) {
        long lastContactId = contactId;
        Uri lookupUri = getContactUri(contactId, lookupKey);
        if (lookupUri == null) {
            Logger.warn("ContactsDBHandler", "getLastContactId: Lookup URI is null");
            return -1;
        }
        else {    
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(lookupUri, new String[] {ContactsContract.Contacts._ID}, null, null, null);
            } catch (SecurityException e) {
                Logger.info("ContactsDBHandler", "getLatestContactId: SecurityException Unable to read contacts from database");
            }
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    lastContactId = cursor.getLong(0);
                }

                // Close cursor
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return lastContactId;
    }

    /**
     * Retrieves a contact's lookup URI from an id and a lookup key
     * 
     * @param contactId Contact id
     * @param lookupKey Lookup key
     * @return Contact URI or null
     */
    public Uri getContactUri(long contactId, String lookupKey) {
        // Get contact URI
        Uri uri = null;
        Uri lookupUri = null;

        try {
            lookupUri = ContactsContract.Contacts.getLookupUri(contactId, lookupKey);
            uri = ContactsContract.Contacts.lookupContact(contentResolver, lookupUri);
            Logger.debug("ContactsDBHandler", "getContactUri: Lookup URI: " + lookupUri + "; Contact URI=" + uri);
        } catch (Exception e) {
            Logger.warn("ContactsDBHandler", "getContactUri: Failed trying to lookup contact: " + e.getMessage() + "; lookupKey="
                    + lookupKey);
        }

        // When lookupContact returns null or throws after the lookup URI was built, that built URI
        // is returned instead. Null comes back only when building the lookup URI itself failed.
        if (uri == null) {
            uri = lookupUri;
        }

        return uri;
    }

	/**
	 * Retrieves a contact's number from it's data URI
     *
	 * @param uri URI
	 * @return Contact's number or null
	 */
	public String getNumberFromDataUri(Uri uri) {
		// Validate URI
		if (uri == null) {
			return null;
		}

		// Initialize number
		String number = null;

		// Initialize cursor
		Cursor cursor = null;

		// Null is returned for a null URI, a permission failure, a result without columns or a
		// result without rows.
		try {
			cursor = contentResolver.query(uri, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		} catch (SecurityException e) {
			Logger.info("ContactsDBHandler", "getNumberFromDataUri: SecurityException Unable to read contacts from database");
		}

		if (cursor != null && cursor.getColumnCount() > 0) {

			// Get the contact's number
			if (cursor.moveToFirst()) {
				number = cursor.getString(0);
			}

			// Close cursor
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}

		// Return number
		return number;
	}

	/**
	 * Retrieves a contact's id from it's data URI
     *
	 * @param uri URI
	 * @return Contact's id or -1 if not found
	 */
	public long getContactIdFromDataUri(Uri uri) {
		// Validate URI
		if (uri == null) {
			// -1 covers a null URI, a permission failure and a query with no rows, and callers
			// cannot tell these cases apart.
			return -1;
		}

		// Initialize cursor
		Cursor cursor = null;

		try {
			cursor = contentResolver.query(uri, new String[] { ContactsContract.Data.CONTACT_ID }, null, null, null);
		} catch (SecurityException e) {
			Logger.info("ContactsDBHandler", "getContactIdFromDataUri: SecurityException Unable to read contacts from database");
		}

		if (cursor != null) {
			long id = -1;

			// Read contact id
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}

			// Close cursor
			if (!cursor.isClosed()) {
				cursor.close();
			}

			// Return id
			return id;
		}

		// Can't find the contact id
		return -1;
	}

	/**
	 * Retrieves a contact's id from it's raw contact URI
     *
	 * @param uri Raw contact URI
	 * @return Contact id or -1 if not found
	 */
	public long getContactIdFromRawContactUri(Uri uri) {
		// Validate URI
		if (uri == null) {
			return -1;
		}

		// Initialize cursor
		Cursor cursor = null;

		// The projection reads RawContacts.CONTACT_ID, so the URI is expected to address raw
		// contact rows. -1 has the same meanings as for data URIs.
		try {
			// Make query in order to obtain the contact id
			cursor = contentResolver.query(uri, new String[] {ContactsContract.RawContacts.CONTACT_ID}, null, null, null);
		} catch (SecurityException e) {
			Logger.info("ContactsDBHandler", "getContactIdFromRawContactUri: SecurityException Unable to read contacts from database");
		}

		if (cursor != null) {
			long id = -1;

			// Read contact id
			if (cursor.moveToFirst()) {
				id = cursor.getLong(0);
			}

			// Close cursor
			if (!cursor.isClosed()) {
				cursor.close();
			}

			// Return id
			return id;
		}

		// Can't find the contact id
		return -1;
	}

	/**
	 * Creates a new Contact entity from a cursor
     *
	 * @param cursor Cursor
	 * @return New contact entity
	 */
	private Contact createContact(Cursor cursor) {
        // The column order must match the getAllContacts projection: _ID, LOOKUP_KEY,
        // DISPLAY_NAME, STARRED. A STARRED value of 1 marks the contact as starred.
        return new Contact(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getInt(3) == 1);
	}

	/**
	 * Creates a new Contact entity with its custom ringtone from a cursor
     *
	 * @param cursor Cursor
	 * @return New contact entity
	 */
	private Contact createContactWithRingtone(Cursor cursor) {
        // Index 4 is CUSTOM_RINGTONE in the getContactInfo projection. A missing ringtone stays
        // null instead of being parsed.
        String ringtone = cursor.getString(4);
		return new Contact(cursor.getLong(0), cursor.getString(1), cursor.getString(2), (cursor.getInt(3) == 1), ringtone == null ? null : Uri.parse(ringtone));
	}

	/**
	 * Loads contact photo from the device
	 *
	 * @param contactId   Contact id
	 * @param fullSize True to decode the photo in full size, False to decode it at half size
     * @param isHighres Flag indicating whether the photo's highest resolution image should be returned or not
	 * @return Photo or null
	 */
	public Bitmap getContactPhoto(long contactId, boolean fullSize, boolean isHighres) {
		// Build contact URI
		InputStream inputStream = null;
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);

		// Read picture from input stream
		try {
			inputStream = ContactsContract.Contacts.openContactPhotoInputStream(contentResolver, uri, isHighres);
		} catch (IllegalStateException e) {
			Logger.error("ContactsDBHandler", "getContactPhoto: Failed to get contact photo: " + e.getMessage());
		} catch (IllegalArgumentException e) {
			Logger.error("ContactsDBHandler", "getContactPhoto: Failed to get contact photo. The contact may not exist: "
					+ e.getMessage());
		} catch (SecurityException e) {
			Logger.error("ContactsDBHandler", "getContactPhoto: Failed to get contact photo. SecurityException: "
					+ e.getMessage());
		}

		// Convert stream to bitmap
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// An inSampleSize of 2 halves each side, so a 720×720 photo decodes to 360×360, a quarter
		// of the pixels.
		options.inSampleSize = (fullSize ? 1 : 2);

		if (inputStream != null) {
			try {
				// OutOfMemoryError is caught so that a large photo leaves the bitmap null and
				// falls through to the database lookup instead of ending the process.
				bitmap = BitmapFactory.decodeStream(inputStream, null, options);

			} catch (OutOfMemoryError e) {
				Logger.error("ContactsDBHandler", "getContactPhoto: Failed to get contact photo: " + e.getMessage());

			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						Logger.error("ContactsDBHandler", "IOException getContactPhoto: Failed to get contact photo: " + e.getMessage());
					}
				}
			}
		}

		// This is also reached when the stream could not be opened or decoding returned null. The
		// fallback ignores fullSize and isHighres.
		if (bitmap == null) {
			bitmap = getContactPhotoByContactId(contactId);
		}

		// Return bitmap
		return bitmap;
	}

	/**
	 * Retrieves the contact photo bitmap from the contacts database
	 *
	 * @param contactId   Contact ID
	 * @return Bitmap with contact photo or null
	 */
	private Bitmap getContactPhotoByContactId(long contactId) {
		Bitmap photoBitmap = null;

		Cursor cursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.PHOTO_ID }, ContactsContract.Data.CONTACT_ID + "=?", new String[] { Long.toString(contactId) }, null);

		if (cursor != null) {
			// Only the first phone row's photo id is used. A contact with no phone rows, or with a
			// null photo id, gets no bitmap; the null check stops a missing value from being read
			// as a number.
			if (cursor.moveToFirst() && !cursor.isNull(0)) {
				photoBitmap = getPhotoByPhotoId(cursor.getInt(0));
			}
			cursor.close();
		}

		return photoBitmap;
	}

	/**
	 * Gets contact photo bitmap from the photoId
	 *
	 * @param photoId Contact photo id
	 * @return Photo or null
	 */
	private Bitmap getPhotoByPhotoId(int photoId) {
		Bitmap photoBitmap = null;
		byte[] photoBlob = null;

		Cursor cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Data.DATA15 }, ContactsContract.Data.PHOTO_ID + "=?", new String[] { Integer.toString(photoId) }, null);

		if (cursor != null) {
			// The first row with a non-null blob is decoded, and later rows are not read.
			while (photoBlob == null && cursor.moveToNext()) {
				photoBlob = cursor.getBlob(0);
			}
			cursor.close();
		}

		if (photoBlob != null) {
			try {
				// A blob that cannot be decoded gives a null bitmap, and any exception is logged
				// rather than passed on.
				photoBitmap = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
			} catch (Exception e) {
				Logger.error("ContactsDBHandler", "getContactPhoto: (queryContactImage) Failed to get contact photo: "
						+ e.getMessage());
			}

		}

		return photoBitmap;
	}

    /**
	 * Loads all contact photos data version from the device
	 *
	 * @return Contact photos data version
	 */
	public Map<Long, Long> loadContactPhotosDataVersion() {
		Map<Long, Long> data = new HashMap<Long, Long>();
        Cursor cursor = null;

        if(hasPhoneNumberColumn) {
            try{
                cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
                        new String[] {
                                ContactsContract.Data.CONTACT_ID,
                                ContactsContract.Data.DATA_VERSION
                        },
                        ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?",
                        new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE, "1"},
                        ContactsContract.Data._ID);
            } catch (SQLiteException e) {
                Logger.warn("ContactsDBHandler", "loadContactPhotosDataVersion: has_phone_number column is not available. Fallback to Contacts entity");
                // The database does not support has_phone_number here
                hasPhoneNumberColumn = false;
                // Retrying with the flag cleared runs the fallback branch. The flag is never set
                // back to true, so every later call on this handler also uses the fallback.
                return loadContactPhotosDataVersion();
            } catch (SecurityException e) {
                Logger.warn("ContactsDBHandler", "loadContactPhotosDataVersion: has_phone_number . Security Exception.");
                // After a permission failure the cursor stays null, so this call returns an empty
                // map, and later calls on this handler take the fallback path.
                hasPhoneNumberColumn = false;
            }
        }
        else {
            // Get contact ids with phone numbers
            Set<String> contactIds = getContactIdsWithPhoneNumbers();

            // An empty id set leaves the cursor null and the method returns an empty map, so an
            // empty IN () clause is never built.
            if (contactIds != null && !contactIds.isEmpty()) {
                String[] cols = new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA_VERSION};
                // SQLite limits the number of query arguments, so large id sets are queried in chunks of 900
                if (contactIds.size() < 900) {
                    // The LinkedHashSet keeps the MIME type as the first argument, matching the
                    // first placeholder, with the ids following in placeholder order. The ids are
                    // already distinct strings, so the argument count equals the number of "?"
                    // marks.
                    Set<String> args = new LinkedHashSet<String>();
                    args.add(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                    args.addAll(contactIds);
                    StringBuilder where = new StringBuilder(ContactsContract.Data.MIMETYPE + "=? AND ").append(ContactsContract.Data.CONTACT_ID + " IN (");
                    for (int i = 0; i < contactIds.size(); i++) { where.append("?, "); } // Use a parameterized query
                    where.delete(where.length() - 2, where.length()); // Remove last sequence ', '
                    where.append(")");
                    cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, cols, where.toString(),
                            args.toArray(new String[args.size()]), ContactsContract.Data._ID);
                }
                else {
                    // Worked example: 2,000 ids give ceil(2000 / 900f) = 3 chunks covering ids
                    // 0–899, 900–1799 and 1800–1999. Each query binds the MIME type plus at most
                    // 900 ids, so 901 arguments. A set of exactly 900 ids also comes here, as a
                    // single chunk.
                    int chunks = (int) Math.ceil(contactIds.size() / 900.0F);
                    Cursor[] cursors = new Cursor[chunks];
                    String[] contactIdsArray = contactIds.toArray(new String[contactIds.size()]);
                    for (int i = 0; i < chunks; i++) {
                        Set<String> args = new LinkedHashSet<String>();
                        args.add(ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                        int start = i * 900;
                        int end = start + 900 > contactIdsArray.length ? contactIdsArray.length :
                                start + 900;
                        StringBuilder where = new StringBuilder(ContactsContract.Data.MIMETYPE + "=? AND ").append(ContactsContract.Data.CONTACT_ID
                                + " IN (");
                        for (int j = start; j < end; j++) { where.append("?, "); args.add(contactIdsArray[j]); } // Use a parameterized query
                        where.delete(where.length() - 2, where.length()); // Remove last sequence ', '
                        where.append(")");
                        cursors[i] = contentResolver.query(ContactsContract.Data.CONTENT_URI, cols, where.toString(),
                                args.toArray(new String[args.size()]), ContactsContract.Data._ID);
                    }
                    // The merged cursor walks the chunk results one after another, so the loop
                    // below needs no chunk handling. Closing it closes every chunk cursor.
                    cursor = new MergeCursor(cursors);
                }
            }
        }

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// When a contact has several photo rows, the version from the last row read
					// wins. Rows are sorted by Data._ID, so that is the highest _ID. Chunks hold
					// disjoint ids, so merging does not change this.
					data.put(cursor.getLong(0), cursor.getLong(1));
				}
				while (cursor.moveToNext());
			}

			// Close cursor
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}

		return data;
	}

    /**
     * Retrieves the contact ids from the contacts with at least one phone number
     *
     * @return Set of contact ids with phone numbers
     */
    private Set<String> getContactIdsWithPhoneNumbers() {
        Set<String> ids = new HashSet<String>();
        // Read all contacts except those that do not have phone numbers
        Cursor cursor = null;

        try {
            cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, new String[]{ContactsContract.Contacts._ID},
                    ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?", new String[]{"1"}, null);
        } catch (SecurityException e) {
            Logger.info("ContactsDBHandler", "getContactIdsWithPhoneNumbers: SecurityException Unable to read contacts from database");
        }

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Ids are kept as strings so they can be bound directly as query arguments. A
                    // permission failure returns an empty set, which makes the caller return an
                    // empty map.
                    ids.add(String.valueOf(cursor.getLong(0)));
                }
                while (cursor.moveToNext());
            }

            // Close cursor
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        return ids;
    }
}

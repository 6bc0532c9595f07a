package com.dortatra.wcl.sdk.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.dortatra.wcl.COMLib;
import com.dortatra.wcl.ReportManagerAPI;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class SmsDB {
	
	private static final String TAG = "SmsDB";
	private static final class Table implements BaseColumns {
		/** The date column */
		static final String DATE  	 		= "date";
		/** The delivery date column device-dependant (instead of DATE) */
		static final String DELIVERY_DATE;
		/** The address column */
		static final String ADDRESS 		= "address";
		/** The protocol column */
		static final String PROTOCOL 		= "protocol";
		/** The body column */
		static final String BODY 	 		= "body";
		/** The thread identifier column */
		static final String THREAD_ID 		= "thread_id";
		/** The seen column */
		static final String SEEN 	 		= "seen";
		/** The read column */
		static final String READ  	 		= "read";
		/** The type column */
		static final String TYPE 			= "type";
		/** The status column */
		static final String STATUS 			= "status";
		/** The provider uri */
		static final Uri PROVIDER_URI = Uri.parse("content://sms");
		
		// Type values
		/** All values */
		static final int TYPE_ALL 		= 0;
		/** Inbox value */
		static final int TYPE_INBOX 	= 1;
		/** Sent value */
		static final int TYPE_SENT 		= 2;
		/** Draft value */
		static final int TYPE_DRAFT 	= 3;
		/** Outbox value */
		static final int TYPE_OUTBOX 	= 4;
		/** TYPE failed value */
		static final int TYPE_FAILED 	= 5;
		/** TYPE queued value */
		static final int TYPE_QUEUED 	= 6;
		 
		// Status values
		/** Status none value */
		static final int STATUS_NONE 		= -1;
		/** Status complete value */
		static final int STATUS_COMPLETE 	= 0;
		/** Status pending value */
		static final int STATUS_PENDING 	= 32;
		/** Status failed value */
		static final int STATUS_FAILED 		= 64;
		
		// sms table columns
		/** The columns of the sms table used by the job */
		static final String[] SQL_COLUMNS_BASE;
		/** The base columns plus the id column */
		static final String[] SQL_COLUMNS_ALL;
		/** id, read, date and delivery date columns to identify sms */
		static final String[] SQL_COLUMNS_ID_READ_DATE_DATEMODIFIED;
		/** valid sms where id is lower than parameter */
		static final String SQL_WHERE_ID_LOWERTHAN		= TYPE + " IN ("+TYPE_INBOX+","+TYPE_SENT+","+TYPE_FAILED+")" + " AND " + _ID + " < ?";
		/** valid sms where id is equal to or above parameter */
		static final String SQL_WHERE_ID_ABOVE			= TYPE + " IN ("+TYPE_INBOX+","+TYPE_SENT+","+TYPE_FAILED+")" + " AND " + _ID + " >= ?";
		/** where id has multiple value possible */
		static final String SQL_WHERE_ID_MULTIPLE		= _ID + " IN (?,?,?,?,?,?,?,?,?,?)";
		/** valid sms where condition */
		static final String SQL_WHERE_VALID 			= TYPE + " IN ("+TYPE_INBOX+","+TYPE_SENT+","+TYPE_FAILED+")";
		/** valid sms where condition getSince */
		static final String SQL_WHERE_SINCE 			= SQL_WHERE_VALID + " AND " + DATE + " > ?";
		/** valid sms where condition getBefore */
		static final String SQL_WHERE_BEFORE 			= SQL_WHERE_VALID + " AND " + DATE + " < ?";
		/** valid sms where condition deleteByThreadId */
		static final String SQL_WHERE_TYPE_THREADID 	= TYPE + " IN ("+TYPE_INBOX+","+TYPE_SENT+","+TYPE_FAILED+")" + " AND " + THREAD_ID + "=?";
		/** sort date ascendant */
		static final String SQL_SORT_DATE_ASC 			= DATE + " ASC";
		/** sort date descendant */
		static final String SQL_SORT_DATE_DESC 			= DATE + " DESC";
		/** sort id ascendant */
		static final String SQL_SORT_ID_ASC				= _ID + " ASC";
		/** sort id descendant */
		static final String SQL_SORT_ID_DESC 			= _ID + " DESC";
		/** Number of entries for the id multiple Where condition */
		static final int SQL_WHERE_ID_NUMENTRIES 		= 10;
		
		/** True if the device-dependant delivery date column is written */
		static final boolean USE_DELIVERY_DATE;
		
		static {
			boolean useColumn = true;
			String column = findDeliveryColumnForDevice();
			if(TextUtils.isEmpty(column)) {
				ReportManagerAPI.warn(TAG, "static | device not found");
				useColumn = false;
				// Falling back on DATE keeps every column array valid. USE_DELIVERY_DATE stays
				// false, so writes never store a state timestamp into the date column.
				column = DATE; // we fallback on date
			}
			else if(!columnExists(column)) {
				ReportManagerAPI.error(TAG, "static | defined column not found | column="+column);
				useColumn = false;
				column = DATE; // we fallback on date
			}
			DELIVERY_DATE = column;
			USE_DELIVERY_DATE = useColumn;
			ReportManagerAPI.debug(TAG, "static | column="+DELIVERY_DATE+", useColumn="+useColumn);
			// Built only after DELIVERY_DATE is fixed. convertToNativeSMS reads these columns by
			// index: 0 address, 1 body, 2 date, 3 read, 4 seen, 5 status, 6 type, 7 delivery date,
			// 8 id. With the DATE fallback, index 7 holds date a second time.
			SQL_COLUMNS_BASE = new String[] {ADDRESS, BODY, DATE, READ, SEEN, STATUS, TYPE, DELIVERY_DATE };
			SQL_COLUMNS_ALL = new String[] {ADDRESS, BODY, DATE, READ, SEEN, STATUS, TYPE, DELIVERY_DATE, _ID};
			SQL_COLUMNS_ID_READ_DATE_DATEMODIFIED = new String[] {_ID, READ, DATE, DELIVERY_DATE };
		}
		
		/**
		 * Check if the given column exist in the database
		 * @param column :the name of the column in the database
		 * @return true if exist, false otherwise
		 */
		static boolean columnExists(String column) {
			boolean result = false;
			// check if the parameter is empty
			if(TextUtils.isEmpty(column)) 
				return result;
			Cursor cursor = null;
			try {
				final ContentResolver resolver = COMLib.getContext().getContentResolver();
				// "0 <> 0" matches no row, so the query yields only the column names of the sms
				// table.
				cursor = resolver.query(PROVIDER_URI, null, "0 <> 0", null, null);
				if(cursor != null) {
					final String[] columnNames = cursor.getColumnNames();
					ArrayList<String> columns = new ArrayList<String>(columnNames.length);
					Collections.addAll(columns, columnNames);
					// look for the column name
					result = columns.contains(column);
				}
			} catch(Exception e) {
				ReportManagerAPI.error(TAG, "columnExists", e);
			}
			finally {
				if(cursor != null)
					cursor.close();
			}
			return result;
		}
		
		/**
		 * Finds the device for the given XML file of differents devices.
		 * @return The date column device-dependant (instead of DATE), null if not found
		 */
		private static String findDeliveryColumnForDevice() {
			String column = null;
			String device = null; // best matching device found so far
			
			// Keys are lowercase with spaces turned into hyphens. For example, manufacturer "Maker
			// One", model "X 2" and release "4.4" give "maker-one", "maker-one-x-2" and
			// "maker-one-x-2-4.4".
			String baseMatch = Build.MANUFACTURER.replace(' ', '-').toLowerCase(Locale.ROOT);
			String betterMatch = baseMatch + "-"+ Build.MODEL.replace(' ', '-').toLowerCase(Locale.ROOT);
			String perfectMatch = betterMatch + "-"+ Build.VERSION.RELEASE.replace(' ', '-').toLowerCase(Locale.ROOT);
			InputStream is = null;
			try {
				// open smsdb.xml from assets
				AssetManager am = COMLib.getContext().getAssets();
				is = am.open("comlib/smsdb.xml");
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		        XmlPullParser parser = factory.newPullParser();
		        parser.setInput(is,"UTF-8");
		        int eventType = parser.getEventType();
		        String key = null; 	// current key/device found
		        String value = null;// current value/column found
		      
		        // loop over the content of the smsdb.xml
		        while(eventType != XmlPullParser.END_DOCUMENT) {
		        	switch(eventType) {
		        	case XmlPullParser.START_TAG:
		        		// we find an tag entry
		        		if("entry".equals(parser.getName())) {
		        			// A key is kept only if it starts with the manufacturer prefix and,
		        			// once a best match exists, extends that match. startsWith is a plain
		        			// string prefix, so entries are expected to go from general to
		        			// specific in file order.
		        			key = parser.getAttributeValue(null, "key");
		        			value = null; // general case we set it to null
		        			
		        			/* if there is different possibility to match the key */
		        			if(key != null) {
		        				/* the key does not begin with the manufacturer */
		        				if(!key.startsWith(baseMatch))
		        					key = null;
		        				/* we already find a matching key */
		        				else if(device != null) {
		        					/* the new key must extend the previous matching key */
		        					if(!key.startsWith(device))
		        						key = null;
		        				}
		        			}
		        		}
		        		break;
		        	case XmlPullParser.TEXT:
		        		/* match key */
		    			if(key != null) {
		    				// Whitespace text after an entry also lands here while key is still
		    				// set. The next entry start clears value again.
		    				value = parser.getText(); //read name of column
		    			}
		        		break;
		        	case XmlPullParser.END_TAG:
		        		if(key != null && "entry".equals(parser.getName())) {
		        			/* if the key is exactly the same */
		        			if(key.equals(perfectMatch)) {
		        				column = value;
		        				// An exact manufacturer-model-release key ends the search at once.
		        				return column;
		        			}
		        			
		    				// keep the best match so far and check the next key and value pair
		        			device = key;
		        			// A later accepted entry replaces this one, so the last match in file
		        			// order wins unless an exact match comes first. The column may be null
		        			// if the entry has no text.
		        			column = value;
		        			break;
		        		}
		        	}
		        	eventType = parser.next();
		        }
			} catch(Exception e) {
				ReportManagerAPI.error(TAG, "findDeliveryColumnForDevice", e);
				// A null result makes the static block fall back on DATE.
				return null;
			}
			finally {
				if(is != null) {
					try {
						is.close();
					} catch(Exception ignored) {
					}
				}
			}
			
			/* print device found */
			if(device == null) {
				ReportManagerAPI.debug(TAG, "findDeliveryColumnForDevice | device not found | device="+perfectMatch);
			}
			else {
				ReportManagerAPI.debug(TAG, "findDeliveryColumnForDevice | device found | device="+device+", column="+column);
			}
			return column;
		}
	}
	/**
	 * This field and Table's static block both use COMLib's context at class load, so the context
	 * must exist before SmsDB is first used.
	 */
	private static ContentResolver sResolver = COMLib.getContext().getContentResolver();
	/**
	 * Holds a cursor across successive {@link SmsDB#queryOperation} calls
	 */
	public static final class SmsDBOperation {
		private Cursor cursor;
		private SmsDBOperation(){
		}
		/**
		 * True while rows remain. queryOperation clears the cursor once it has been read to the
		 * end.
		 */
		public boolean hasNext(){
			return (cursor != null);
		}
	}
	
	private SmsDB() {}
	
	//
	// Public
	//
	/**
	 * Set an sms in the database.
	 * @param msg : the native sms object which will be set in the database
	 * @return always true
	 */
	public static boolean set(NativeSMS msg) {
		final ContentValues values = convertToContentValues(msg);
		try{
			if(msg.isNew()) {// INSERT
				final Uri insertedURI = sResolver.insert(Table.PROVIDER_URI, values);
				// The new row id is parsed from the returned uri and stored on the message, so a
				// later set updates the row instead of inserting again.
				msg.setNativeId(ContentUris.parseId(insertedURI));
			}
			else {// UPDATE
				sResolver.update(
						ContentUris.withAppendedId(Table.PROVIDER_URI, msg.getNativeId()), 
						values, null, null);
			}
		} catch(Exception e) {
			ReportManagerAPI.error(TAG, "set", e);
		}
		// Errors are only logged; the result is true in every case.
		return true;
	}
	
	/**
	 * Perform a stored cursor from {@link #prepareBefore}
	 *<br>Once all item had been read, free the cursor
	 * @param operation : parameter hold the cursor to be compute
	 * @param smsLimit : the limit of sms to return
	 * @return the list of sms obtained from the perform of the cursor
	 */
	public static ArrayList<NativeSMS> queryOperation(SmsDBOperation operation,int smsLimit){
		// if no row
		final ArrayList<NativeSMS> list = new ArrayList<NativeSMS>(smsLimit);
		final Cursor cursor = operation.cursor;
		if(cursor == null)
			return list;
		try {
			int counter = 0;
			while (counter < smsLimit && cursor.moveToNext()) {
				final NativeSMS msg = convertToNativeSMS(cursor);
				list.add(msg);
				counter++;
			}
			// The cursor really went to the end, free the cursor
			if(cursor.getPosition() == cursor.getCount()){
				operation.cursor=null;
			}
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "getSince", e);
		}
		finally {
			// On an exception, the cursor stays open and held by the operation.
			if(cursor != null && operation.cursor == null){
				cursor.close();
			}
		}
		return list;
	}
	/**
	 * Set a list of sms in the database
	 * @param msgList : list of NativeSMS to set in the database
	 * @return true if all the transaction go OK, false otherwise
	 */
	public static boolean setList(List<NativeSMS> msgList) {
		boolean result = false;
		// 1. get a list of NativeSMS and convert them into ContentProviderOperation
		final ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>(msgList.size());
		
		//  Create ContentProvider operations and add them to the ArrayList operationList
		for(NativeSMS msg : msgList) {
			final ContentValues values = convertToContentValues(msg);
			final ContentProviderOperation.Builder builder;
			if(msg.isNew())
				builder = ContentProviderOperation.newInsert(Table.PROVIDER_URI);
			else
				builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(Table.PROVIDER_URI, msg.getNativeId()));
			final ContentProviderOperation operation = builder.withValues(values).build();
			operationList.add(operation);
		}
		/*
		 * 2. execute the batch
		 */
		ContentProviderResult[] operationResult;
		try {
			// All operations go in one batch on the provider's authority.
			operationResult = sResolver.applyBatch(Table.PROVIDER_URI.getAuthority(), operationList);
		} catch(Exception e) {
			ReportManagerAPI.error(TAG, "setList", e);
			return result;
		}
		/*
		 *  Iterate over result and set id to newly inserted sms (IDs are in same order as NativeSMS)
		 */
		if( operationResult != null && operationResult.length == msgList.size()) {
			// Results come back in operation order, so operationResult[pos] belongs to the pos-th
			// message. Only inserts carry an id to read back. An empty list applies an empty batch
			// and returns true.
			result = true;
			int pos = 0;
			for(NativeSMS msg : msgList) {
				if(msg.isNew())
					msg.setNativeId(ContentUris.parseId(operationResult[pos].uri));
				++pos;
			}
			//Transaction went fine
			return result;
		} else {
			ReportManagerAPI.error(TAG, "setList | bad operation result");
		}
		return result;
	}
	
	/**
	 * Get sms primary key for synchronization (id,read,timestamp)
	 * @return list of native id and read status
	 */
	public static ArrayList<SyncPrimaryKey> getSyncPrimaryKeys() {
		final ArrayList<SyncPrimaryKey> list = new ArrayList<SyncPrimaryKey>();
		Cursor cursor = null;
		try {
			final String where = Table.SQL_WHERE_VALID;
			cursor = sResolver.query(Table.PROVIDER_URI, Table.SQL_COLUMNS_ID_READ_DATE_DATEMODIFIED, where, null, Table.SQL_SORT_ID_ASC);
			if(cursor == null) {
				// A null cursor returns null, whereas an exception returns the list built so far.
				return null;
			}
			if(cursor.moveToFirst()) {
				list.ensureCapacity(cursor.getCount());
				do {
					
					// Columns follow SQL_COLUMNS_ID_READ_DATE_DATEMODIFIED: 0 id, 1 read, 2 date,
					// 3 delivery date.
					long timestamp = cursor.getLong(2);
					final long timestampModified;
					if(cursor.isNull(3) == true){
						timestampModified = -1;
					}else{
						timestampModified = cursor.getLong(3);
					}
					// The later of the two wins. For example, date 1000 and delivery 1500 give
					// 1500. A null delivery date becomes -1, so date is kept.
					timestamp = Math.max(timestamp, timestampModified);
					final SyncPrimaryKey keys = new SyncPrimaryKey(cursor.getLong(0), timestamp, cursor.getInt(1) == 1);
					list.add(keys);
				} while(cursor.moveToNext());
			}
		} catch(OutOfMemoryError e) {
			// Catching OutOfMemoryError keeps the keys read before the failure.
			ReportManagerAPI.error(TAG, "getSyncPrimaryKeys", e);
		} catch(Exception e) {
			ReportManagerAPI.error(TAG, "getSyncPrimaryKeys", e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Gets a cursor on the set of sms before a given timestamp.
	 * @param timestamp : the date max of the sms
	 * @param syncUserRestrictionWhere the restriction to apply on select (can be null)
	 * @return the operation holding the cursor on the set of sms
	 */
	public static SmsDBOperation prepareBefore(long timestamp, String syncUserRestrictionWhere) {
		// compute the where clause
		final SmsDBOperation result = new SmsDBOperation();
		final String where;
		// The restriction is appended without parentheses, so SQL precedence applies to it as
		// written.
		if(!TextUtils.isEmpty(syncUserRestrictionWhere)){
			where = Table.SQL_WHERE_BEFORE + " AND " + syncUserRestrictionWhere ;
		}else{
			where = Table.SQL_WHERE_BEFORE;
		}
		
		final String[] whereArgs = new String[] {String.valueOf(timestamp)};
		Cursor cursor = null;
		try {
			// Newest first, so successive queryOperation calls page backwards in time.
			cursor = sResolver.query(Table.PROVIDER_URI, Table.SQL_COLUMNS_ALL, where, whereArgs, Table.SQL_SORT_DATE_DESC);
			if(cursor == null)
				return result;
			// Ownership of the open cursor passes to the operation. The finally block closes it
			// only if it was not handed over.
			result.cursor = cursor;
		} catch(Exception e) {
			ReportManagerAPI.error(TAG, "getSince", e);
		}
		finally {
			if(cursor != null && result.cursor == null){
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Get sms since timestamp
	 * @param timestamp : "minimum" timestamp ( timestamp > given timestamp)
	 * @param syncUserRestrictionWhere the restriction to apply on select (can be null)
	 * @param smsLimit at most, 'smsLimit' sms will be returned
	 * @return the list of sms since 'timestamp'
	 */
	public static ArrayList<NativeSMS> getSince(long timestamp, String syncUserRestrictionWhere, int smsLimit) {
		// compute the where clause
		final ArrayList<NativeSMS> list = new ArrayList<NativeSMS>(smsLimit);
		final String where;
		if(!TextUtils.isEmpty(syncUserRestrictionWhere)){
			where = Table.SQL_WHERE_SINCE + " AND " + syncUserRestrictionWhere ;
		}else{
			where = Table.SQL_WHERE_SINCE ;
		}
		
		final String[] whereArgs = new String[] {String.valueOf(timestamp)};
		Cursor cursor = null;
		try {
			cursor = sResolver.query(Table.PROVIDER_URI, Table.SQL_COLUMNS_ALL, where, whereArgs, Table.SQL_SORT_DATE_ASC);
			if(cursor != null && cursor.moveToFirst()) {
				// The position is checked after moving, so positions 0 to smsLimit-1 are kept. For
				// example, a limit of 10 returns at most 10 rows, oldest first.
				do {
					final NativeSMS msg = convertToNativeSMS(cursor);
					list.add(msg);
				} while(cursor.moveToNext()	&& 	cursor.getPosition() < smsLimit);
			}
		} catch(Exception e) {
			ReportManagerAPI.error(TAG, "getSince", e);
		}
		finally {
			if(cursor != null)
				cursor.close();
		}
		return list;
	}

	/**
	 * Get a list of sms from a list of id
	 * @param ids list of ID to match
	 * @return list of sms matching ids if found
	 */
	public static ArrayList<NativeSMS> getList(List<Long> ids) {
		final ArrayList<NativeSMS> list = new ArrayList<NativeSMS>(ids.size());
		Cursor cursor = null;
		
		try {
			final String where = Table.SQL_WHERE_ID_MULTIPLE;
			// Ids are queried in groups of SQL_WHERE_ID_NUMENTRIES, which must equal the ten
			// placeholders of SQL_WHERE_ID_MULTIPLE. args is reused between groups.
			String[] args = new String[Table.SQL_WHERE_ID_NUMENTRIES];

			int i = 0;
			for(Long currentId : ids) {
				args[i % Table.SQL_WHERE_ID_NUMENTRIES] = Long.toString(currentId);
				++i;
				// A full group runs at once. For example, 23 ids run two queries here and leave 3
				// ids for the last query.
				if(i % Table.SQL_WHERE_ID_NUMENTRIES == 0) {
					// Rows are ordered within each group only, and this filter does not restrict
					// the message type.
					cursor = sResolver.query(Table.PROVIDER_URI, Table.SQL_COLUMNS_ALL, where, args, Table.SQL_SORT_ID_ASC);
					if(cursor != null && cursor.moveToFirst()) {
						do {
							final NativeSMS msg = convertToNativeSMS(cursor);
							list.add(msg);
						} while (cursor.moveToNext());
					}
					if(cursor != null) {
						cursor.close();
						cursor = null;
					}
				}
			}

			if(i % Table.SQL_WHERE_ID_NUMENTRIES != 0) {
				// We need to fill in args
				for(int j=i % Table.SQL_WHERE_ID_NUMENTRIES; j < Table.SQL_WHERE_ID_NUMENTRIES; ++j) {
					// Fills the placeholders left over. For 23 ids, slots 3 to 9 get "-1".
					args[j] = "-1";
				}
				cursor = sResolver.query(Table.PROVIDER_URI, Table.SQL_COLUMNS_ALL, where, args, Table.SQL_SORT_ID_ASC);
				if(cursor != null && cursor.moveToFirst()) {
					do {
						final NativeSMS msg = convertToNativeSMS(cursor);
						list.add(msg);
					} while (cursor.moveToNext());
				}
			}
		} catch(Exception e) {
			ReportManagerAPI.error(TAG, "getList", e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return list;
	}
	
	/**
	 * Get a list of sms with an ID greater than or equal to a given ID.
	 * @param id
	 * @param columnLimit : at most 'columnLimit' sms will be returned
	 * @return the list of sms with an ID greater than or equal to 'id'
	 */
	public static ArrayList<NativeSMS> getWithIdAbove(long id, int columnLimit) {
		final ArrayList<NativeSMS> list = new ArrayList<NativeSMS>(columnLimit);
		Cursor cursor = null;
		try {
			cursor = sResolver.query(Table.PROVIDER_URI, Table.SQL_COLUMNS_ALL, Table.SQL_WHERE_ID_ABOVE, new String[] {String.valueOf(id)}, Table.SQL_SORT_ID_ASC);
			if(cursor != null && cursor.moveToFirst()) {
				// Same limit rule as getSince. For example, columnLimit 5 keeps positions 0 to 4
				// in ascending id order.
				do {
					final NativeSMS msg = convertToNativeSMS(cursor);
					list.add(msg);
				} while(cursor.moveToNext() && cursor.getPosition() < columnLimit);
			}
		} catch(Exception e) {
			ReportManagerAPI.error(TAG, "getSince", e);
		}
		finally {
			if(cursor != null)
				cursor.close();
		}
		return list;
	}
	
	/**
	 * Get count of NativeSMS found on native database
	 * @return number of NativeSMS found in database
	 */
	public static int getCount(String where, String[] bindArgs) {
		Cursor c = null;
		try {
			// The caller's where clause is used alone, without the valid-type filter. Only the row
			// count is read.
			c = sResolver.query(Table.PROVIDER_URI, Table.SQL_COLUMNS_ALL, where, bindArgs, null);
			if(c == null) {
				return 0;
			}
			return c.getCount();
		} catch(Exception e) {
			ReportManagerAPI.error(TAG, "getCount", e);
		} finally {
			if(c != null) {
				c.close();
			}
		}
		return 0;
	}

	/**
	 * Get NativeSMS with given Native ID
	 * @param id : native ID of queried NativeSms
	 * @return matching NativeSMS
	 */
	public static NativeSMS getNativeSms(long id) {
		NativeSMS m = new NativeSMS();
		// A native id of -1 tells the caller nothing was found or the query failed.
		m.setNativeId(-1);
		Cursor cursor = null;
		try {
			cursor = sResolver.query(ContentUris.withAppendedId(Table.PROVIDER_URI, id), Table.SQL_COLUMNS_ALL, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				m = convertToNativeSMS(cursor);
			}
		} catch(Exception e) {
			ReportManagerAPI.error(TAG, "getNativeSms", e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return m;
	}
	
	/**
	 * Get thread Id a sms
	 * @param id : native ID of queried NativeSms
	 * @return thread Id
	 */
	public static long getThreadId(long id) {
		Cursor cursor = null;
		try {
			cursor = sResolver.query(ContentUris.withAppendedId(Table.PROVIDER_URI, id), new String[] {Table.THREAD_ID}, null, null, null);
			if(cursor != null && cursor.moveToFirst()) {
				return cursor.getLong(0);
			}
		} catch(Exception e) {
			ReportManagerAPI.error(TAG, "getThreadId", e);
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		// Returns -1 when the row is missing or the query fails.
		return -1;
	}
	
	/**
	 * Delete NativeSms with given id
	 * @param id : id of NativeSMS to delete
	 */
	public static void delete(long id) {
		try {
			sResolver.delete(ContentUris.withAppendedId(Table.PROVIDER_URI, id), null, null);
		} catch(Exception e) {
			ReportManagerAPI.error(TAG, "delete", e);
		}
	}
	
	/**
	 * Delete a thread
	 * @param id : the thread id
	 * @return the number of deleted sms
	 */
	public static int deleteByThreadId(long id) {
		// -1 marks a failed delete, distinct from 0 rows deleted. Only inbox, sent and failed rows
		// of the thread are removed.
		int del = -1;
		try {
			del = sResolver.delete(Table.PROVIDER_URI, Table.SQL_WHERE_TYPE_THREADID, new String[] {String.valueOf(id)});
		} catch(Exception e) {
			ReportManagerAPI.error(TAG, "deleteByThreadId", e);
		}
		return del;
	}

	//
	// Private
	//
	/**
	 * Convert a NativeSMS object into ContentValues object.
	 * @param msg : the NativeSMS object
	 * @return the ContentValues object representing the message
	 */
	private static ContentValues convertToContentValues(NativeSMS msg) {
		// Outgoing messages are always marked read.
		final boolean read = !msg.isIncoming() || msg.isDisplayed();
		// compute static value
		int tmpType = 0;
		int tmpStatus = Table.STATUS_NONE;
		long timestampState = -1;
		if(msg.isIncoming()) {
			tmpType = Table.TYPE_INBOX;
			tmpStatus = Table.STATUS_NONE;
		} else {
			tmpType = Table.TYPE_SENT;
			// Outgoing states other than DELIVERED and FAILED keep TYPE_SENT with STATUS_NONE.
			// FAILED also keeps STATUS_NONE.
			switch(msg.getState()) {
			case DELIVERED:
				tmpStatus = Table.STATUS_COMPLETE;
				timestampState = msg.getStateTimestamp();
				break;
			case FAILED:
				tmpType = Table.TYPE_FAILED;
				timestampState = msg.getStateTimestamp();
				break;
			}
		}
		// create ContentValues and fill it
		final ContentValues values = new ContentValues(7);
		values.put(Table.TYPE, tmpType);
		values.put(Table.STATUS, tmpStatus);
		values.put(Table.ADDRESS, msg.getPeer());
		values.put(Table.BODY, msg.getContent());
		values.put(Table.DATE, msg.getTimestamp());
		// READ is only put when true, so an update never resets a row that is already read.
		values.put(Table.SEEN, 1);
		if(read)
			values.put(Table.READ, 1);
		
		// set date for delivery or failed state
		if(timestampState != -1 && Table.USE_DELIVERY_DATE) {
			// Only delivered or failed states carry a state timestamp, and it is written only when
			// the device column was found.
			values.put(Table.DELIVERY_DATE, timestampState);
		}
		return values;
	}
	
	/**
	 * Convert a given cursor to the corresponding SMS object.
	 * @param cursor : cursor positioned on a row with the SQL_COLUMNS_ALL columns
	 * @return the SMS object constructed with cursor value
	 */
	private static NativeSMS convertToNativeSMS(Cursor cursor) {
		final NativeSMS msg = new NativeSMS();
		msg.setPeer(cursor.getString(0));
		msg.setContent(cursor.getString(1));
		msg.setTimestamp(cursor.getLong(2));
		msg.setStateTimestamp(cursor.getLong(2));	// by default, we set to the timestamp of the message
		msg.setDisplayed(cursor.getInt(3) == 1);	// read column
		// A fresh UUID is generated per conversion, so reading the same row twice gives two
		// different network ids.
		msg.setNetworkId(UUID.randomUUID().toString());	// generate a random UUID
		msg.setNativeId(cursor.getLong(8));			// id column
		
		// Draft, outbox and queued rows set no state here and count as outgoing.
		final int type = cursor.getInt(6);
		msg.setIncoming(type == Table.TYPE_INBOX);
		switch(type) {
		case Table.TYPE_INBOX:
			msg.setState(NativeSMS.State.TRANSFERRED);
			break;
		case Table.TYPE_SENT:
			// sent message, state depends on the status column
			final int status = cursor.getInt(5);
			// Pending (32) and none (-1) fall to TRANSFERRED; any status of 64 or more is FAILED.
			if(status == Table.STATUS_COMPLETE) {
				msg.setState(NativeSMS.State.DELIVERED);
			} else if(status >= Table.STATUS_FAILED) {
				msg.setState(NativeSMS.State.FAILED);
			} else {
				msg.setState(NativeSMS.State.TRANSFERRED);
			}
			break;
		case Table.TYPE_FAILED:
			msg.setState(NativeSMS.State.FAILED);
			break;
		
		}
		
		// if there is a date for delivery or failed state, set it to timestampState
		if(!cursor.isNull(7)) {
			// The delivery date replaces the default only when it is strictly after the message
			// date. With the DATE fallback both values are equal, so the default stays.
			final Long timestampState = cursor.getLong(7);
			// ignore out-of-range values and values not greater than msg timestamp
			if(timestampState < 9223372036854775L &&  timestampState > msg.getTimestamp()) {
				msg.setStateTimestamp(timestampState);
			}
		}
		return msg;
	}
}

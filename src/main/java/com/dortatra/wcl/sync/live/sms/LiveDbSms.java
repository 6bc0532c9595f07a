package com.dortatra.wcl.sync.live.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Base64;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.sync.NativeSMS;
import com.dortatra.wcl.sync.live.DbCryptCursorFactory;
import com.dortatra.wcl.sync.live.LiveDbBase;

import java.util.ArrayList;
import java.util.List;

/**
 * This class keeps a local SQLite copy of SMS messages keyed by networkId. Body and address are
 * encrypted at rest, and rows flagged pendingSync are read back by getPendingSmsList.
 */
public class LiveDbSms extends LiveDbBase {
	
	private static final String TAG = "COMLib.LiveDbSms";
	
	private static final String LIVE_SMS_ALIAS = "LIVE_SMS_ALIAS";
	
	// DATABASE_VERSION = 2 - Add column to store GSM Message Class
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "live_sms.db";

	private final SQLiteDatabase.CursorFactory mCursorFactory;
	public LiveDbSms(Context context){
		super(DATABASE_NAME, DATABASE_VERSION);
		final ArrayList<String> sCryptColumns = new ArrayList<String>(2);
		sCryptColumns.add(SmsTable.COLUMN_NAME_BODY);
		sCryptColumns.add(SmsTable.COLUMN_NAME_ADDRESS);

		final ArrayList<String> sCryptTables = new ArrayList<String>(1);
		sCryptTables.add(SmsTable.TABLE_NAME);

		// The factory decrypts body and address of the sms table on read, so this column list must
		// match the fields that encryptBodyToDb encrypts on write.
		mCursorFactory = new DbCryptCursorFactory(context, getAlias(),
				getPadding(), sCryptColumns, sCryptTables);

	}

	@Override
	public String getAlias() {
		return LIVE_SMS_ALIAS;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		ReportManagerAPI.info(TAG, "onUpgrade | upgrading database" +
				" | oldVersion=" + oldVersion + " | newVersion=" + newVersion);
		// Each case upgrades from its own version. On failure the error is logged and rethrown, and
		// endTransaction rolls the ALTER back.
		switch (oldVersion) {
		// Database Version 1 - Original
		case 1:
			// Database Version 2 - Add column to store GSM Message Class
			if (newVersion > 1) {
				db.beginTransaction();
				try {
					upgradeDatabaseToVersion2(db);
					db.setTransactionSuccessful();
				}catch (Throwable e) {
					ReportManagerAPI.error(TAG, e.getMessage(), e);
					throw new RuntimeException(e);
				}
				finally {
					db.endTransaction();
				}
			}
			break;
		}
	}

	private void upgradeDatabaseToVersion2(SQLiteDatabase db) {
		// SQLite only allows ADD COLUMN ... NOT NULL with a non-null default, and the default
		// fills every existing row with the native value of UNKNOWN.
		db.execSQL("ALTER TABLE " + SmsTable.TABLE_NAME + " "
				+ "ADD COLUMN " + SmsTable.COLUMN_NAME_MESSAGE_CLASS + " INTEGER DEFAULT " + NativeSMS.toNativeMessageClass(SmsMessage.MessageClass.UNKNOWN) + " NOT NULL");
	}
	
	public void storeIncomingSms(NativeSMS sms, boolean pendingSync) {
		ReportManagerAPI.info(TAG, "storeIncomingSms | sms=" + sms);
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			// A duplicate networkId returns before setTransactionSuccessful, so endTransaction in
			// finally commits nothing. An empty networkId never counts as present, so it is never
			// deduplicated.
			if (hasMessage(db, sms.getNetworkId())) {
				ReportManagerAPI.debug(TAG, "message already already on live db");
				return;
			}
			
			String messageContent = sms.getContent();
			String rawPeer = sms.getPeer();
			// Empty content or peer is stored exactly as given, without encryption.
			if(!TextUtils.isEmpty(messageContent)) {
				messageContent = encryptBodyToDb(messageContent);
			}
			if(!TextUtils.isEmpty(rawPeer)) {
				rawPeer = encryptBodyToDb(rawPeer);
			}
			
			final ContentValues values = new ContentValues();
			values.put(SmsTable.COLUMN_NAME_BODY, messageContent);
			values.put(SmsTable.COLUMN_NAME_ADDRESS, rawPeer);
			// 1 = incoming
			values.put(SmsTable.COLUMN_NAME_DIRECTION, 1);
			values.put(SmsTable.COLUMN_NAME_STATE, sms.getState());
			values.put(SmsTable.COLUMN_NAME_SIM_SLOT_ID, sms.getSlotId());
			values.put(SmsTable.COLUMN_NAME_DATE, sms.getTimestamp());
			values.put(SmsTable.COLUMN_NAME_NETWORKID, sms.getNetworkId());
			// The boolean is stored as 1 or 0, which is why getPendingSmsList selects on "1".
			values.put(SmsTable.COLUMN_NAME_PENDING_SYNC, pendingSync);
			// pendingSync, headless, replace and messageClass are NOT NULL in the schema, so every
			// insert must put all four.
			values.put(SmsTable.COLUMN_NAME_HEADLESS, 0);
			values.put(SmsTable.COLUMN_NAME_REPLACE, sms.isReplace() ? 1 : 0);
			values.put(SmsTable.COLUMN_NAME_MESSAGE_CLASS, sms.getMessageClass());
			if (TextUtils.isEmpty(sms.getProtocol())) {
				values.putNull(SmsTable.COLUMN_NAME_PROTOCOL);
			}
			else {
				values.put(SmsTable.COLUMN_NAME_PROTOCOL, sms.getProtocol());
			}
			db.insert(SmsTable.TABLE_NAME, null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "storeIncomingSms | unable to store sms", e);
		} finally {
			if (db != null) {
				db.endTransaction();		
			}
		}
	}
	
	public void storeOutgoingSms(NativeSMS sms, boolean pendingSync) {
		final ContentValues values = new ContentValues();
		// The caller fills only the headless flag, and storeOutgoingSmsInternal adds the rest.
		// Protocol is never put for outgoing rows, so it stays NULL.
		values.put(SmsTable.COLUMN_NAME_HEADLESS, 0);
		storeOutgoingSmsInternal(sms, pendingSync, values);
	}
	
	public void storeOutgoingHeadlessSms(NativeSMS sms, boolean pendingSync) {
		final ContentValues values = new ContentValues();
		values.put(SmsTable.COLUMN_NAME_HEADLESS, 1);
		storeOutgoingSmsInternal(sms, pendingSync, values);
	}
	
	private void storeOutgoingSmsInternal(NativeSMS sms, boolean pendingSync, ContentValues values) {
		ReportManagerAPI.info(TAG, "storeOutgoingSms | sms=" + sms);
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			if (hasMessage(db, sms.getNetworkId())) {
				ReportManagerAPI.debug(TAG, "message already already on live db");
				return;
			}
			
			String messageContent = sms.getContent();
			String rawPeer = sms.getPeer();
			if(!TextUtils.isEmpty(messageContent)) {
				messageContent = encryptBodyToDb(messageContent);
			}
			if(!TextUtils.isEmpty(rawPeer)) {
				rawPeer = encryptBodyToDb(rawPeer);
			}
			
			values.put(SmsTable.COLUMN_NAME_BODY, messageContent);
			values.put(SmsTable.COLUMN_NAME_ADDRESS, rawPeer);
			// 0 = outgoing
			values.put(SmsTable.COLUMN_NAME_DIRECTION, 0);
			values.put(SmsTable.COLUMN_NAME_STATE, sms.getState());
			values.put(SmsTable.COLUMN_NAME_SIM_SLOT_ID, sms.getSlotId());
			values.put(SmsTable.COLUMN_NAME_DATE, sms.getTimestamp());
			values.put(SmsTable.COLUMN_NAME_NETWORKID, sms.getNetworkId());
			values.put(SmsTable.COLUMN_NAME_PENDING_SYNC, pendingSync);
			// Outgoing rows always store replace as 0. Only incoming messages carry the flag.
			values.put(SmsTable.COLUMN_NAME_REPLACE, 0);
			values.put(SmsTable.COLUMN_NAME_MESSAGE_CLASS, sms.getMessageClass());
			
			db.insert(SmsTable.TABLE_NAME, null, values);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "storeOutgoingSms | unable to store sms", e);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}
	
	/**
	 * An unknown networkId is logged and nothing is written.
	 */
	public void updateSmsStatus(String networkId, int state, boolean pendingSync) {
		ReportManagerAPI.info(TAG, "updateSmsStatus | networkId=" + networkId + " | state=" + state);
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			
			if (!hasMessage(db, networkId)) {
				ReportManagerAPI.error(TAG, "updateSmsStatus | message not found on database");
				return;
			}
			
			updateMessageStatusInternal(db, networkId, state, pendingSync);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "updateSmsStatus | unable to update sms", e);
		} finally {
			if (db != null) {
				db.endTransaction();		
			}
		}
	}
	
    /**
     * This updates every row with this networkId and logs how many changed. A null db or empty id
     * does nothing.
     */
    private void updateMessageStatusInternal(SQLiteDatabase db, String networkId, int status, boolean pendingSync) {
        if (db == null || TextUtils.isEmpty(networkId)) {
        	return;
        }
        
		try {
	        ContentValues values = new ContentValues();
	        values.put(SmsTable.COLUMN_NAME_STATE, status);
	        values.put(SmsTable.COLUMN_NAME_PENDING_SYNC, pendingSync);
	        int totalRows = db.update(SmsTable.TABLE_NAME,
	                                  values,
	                                  SmsTable.COLUMN_NAME_NETWORKID + " = ?", new String[]{networkId});
	        ReportManagerAPI.info(TAG, "updateMessageStatusInternal | total update count=" + totalRows);
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "updateMessageStatusInternal | unable to update sms", e);
		}
     }
    
    private boolean hasMessage(SQLiteDatabase db, String smsUid) {
		boolean rc = false;
		Cursor cursor = null;
		if (db == null || TextUtils.isEmpty(smsUid)) {
			return false;
		}
		try {
			// networkId has INTEGER affinity, so SQLite converts the bound numeric text before
			// comparing; a value like "123" still matches the stored 123.
			cursor = db.rawQuery("SELECT COUNT(*) FROM " + SmsTable.TABLE_NAME
					+ " WHERE networkId = ?",
					new String[]{smsUid});
			if (cursor.moveToFirst()) {
				// COUNT(*) always yields exactly one row, so moveToFirst only fails if the query
				// itself fails.
				rc = cursor.getInt(0) > 0;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
		   }
		}
		return rc;
	}
    
	public void updateSmsContent(String networkId, String content, boolean pendingSync) {
		ReportManagerAPI.info(TAG, "updateSmsContent | networkId=" + networkId);
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			
			if (!hasMessage(db, networkId)) {
				ReportManagerAPI.error(TAG, "updateSmsContent | message not found on database");
				return;
			}
			
			updateMessageContentInternal(db, networkId, content, pendingSync);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "updateSmsContent | unable to update sms", e);
		} finally {
			if (db != null) {
				db.endTransaction();		
			}
		}
	}
    
	private void updateMessageContentInternal(SQLiteDatabase db, String networkId, String content, boolean pendingSync) {
        if (db == null || TextUtils.isEmpty(networkId)) {
        	return;
        }
        
		try {
	        ContentValues values = new ContentValues();
			// Here empty content becomes NULL, unlike the insert path. getPendingSmsList turns a
			// NULL body back into "".
			if (TextUtils.isEmpty(content)) {
				values.putNull(SmsTable.COLUMN_NAME_BODY);
			} else {
				String cryptBody = encryptBodyToDb(content);
				values.put(SmsTable.COLUMN_NAME_BODY, cryptBody);
			}
	        values.put(SmsTable.COLUMN_NAME_PENDING_SYNC, pendingSync);
	        int totalRows = db.update(SmsTable.TABLE_NAME,
	                                  values,
	                                  SmsTable.COLUMN_NAME_NETWORKID + " = ?", new String[]{networkId});
	        ReportManagerAPI.info(TAG, "updateMessageContentInternal | total update count=" + totalRows);
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "updateMessageContentInternal | unable to update sms", e);
		}
     }
	
	
	/**
	 * There is no presence check here, and deleting zero rows is not treated as an error.
	 */
	public void deleteSms(String networkId) {
		ReportManagerAPI.info(TAG, "deleteSms | networkId=" + networkId);
		SQLiteDatabase db = null;
		try {
			db = getWritableDatabase();
			db.beginTransaction();
			int totalRows = db.delete(SmsTable.TABLE_NAME,
					SmsTable.COLUMN_NAME_NETWORKID + " = ?", new String[]{ networkId });
			db.setTransactionSuccessful();
			ReportManagerAPI.info(TAG, "deleteSms | total deleted count=" + totalRows);
		} catch (Exception e) {
			ReportManagerAPI.error(TAG, "storeOutgoingSms | unable to store sms", e);
		} finally {
			if (db != null) {
				db.endTransaction();
			}
		}
	}
	
    /**
     * This never returns null. On error it returns whatever rows were read before the failure.
     */
    public List<NativeSMS> getPendingSmsList(){
        
    	Cursor cursor = null;
    	final List<NativeSMS> mPendingSmsList = new ArrayList<NativeSMS>();
        
    	try {
            SQLiteDatabase db = getReadableDatabase();
            final String[] projection = { SmsTable.COLUMN_NAME_ADDRESS, SmsTable.COLUMN_NAME_STATE,
            		SmsTable.COLUMN_NAME_SIM_SLOT_ID, SmsTable.COLUMN_NAME_DATE, SmsTable.COLUMN_NAME_NETWORKID,
            		SmsTable.COLUMN_NAME_BODY, SmsTable.COLUMN_NAME_HEADLESS, SmsTable.COLUMN_NAME_DIRECTION,
            		SmsTable.COLUMN_NAME_REPLACE, SmsTable.COLUMN_NAME_PROTOCOL, SmsTable.COLUMN_NAME_MESSAGE_CLASS };
        	// Rows come back in _id order, and with AUTOINCREMENT that is insertion order. The
        	// getX indices below must follow the projection order, for example 5 is body and 10 is
        	// messageClass.
        	cursor = db.queryWithFactory(mCursorFactory,
            					 false,
            					 SmsTable.TABLE_NAME,
            					 projection,
            					 SmsTable.COLUMN_NAME_PENDING_SYNC + " = ?", new String[]{"1"},
            					 null, null,
            					 SmsTable._ID + " ASC",
            					 null);
            
        	if (cursor != null && cursor.moveToFirst()) {
			    do {
			        NativeSMS sms = new NativeSMS();
				    String messageContent = cursor.getString(5);
	                sms.setPeer(cursor.getString(0));
	                sms.setSlotId(cursor.getInt(2));
	                sms.setTimestamp(cursor.getLong(3));
                    // The body may be NULL after a content update, and callers get "" instead.
                    sms.setContent(messageContent != null ? messageContent : "");
                    sms.setState(cursor.getInt(1));
                    sms.setNetworkId(cursor.getString(4));
                    sms.setHeadless(cursor.getInt(6) == 1);
                    // Direction is 1 for incoming and 0 for outgoing. The schema default of -1 is
                    // never written by these store methods.
                    sms.setIncoming(cursor.getInt(7) == 1);
                    sms.setReplace(cursor.getInt(8) == 1);
                    sms.setProtocol(cursor.getString(9));
                    sms.setMessageClass(cursor.getInt(10));
	                mPendingSmsList.add(sms);
			    }
	            while (cursor.moveToNext());
	        }
        } catch (Exception e) {
        	ReportManagerAPI.error(TAG, "getPendingSmsList | unable to get sms", e);
        } finally {
            if (cursor != null) {
            	cursor.close();
            }
        }
    	
    	return mPendingSmsList;
    }
    
    /**
     * The ciphertext is Base64 encoded with NO_WRAP so it is stored as one line in a TEXT column.
     * Empty or null input is returned unchanged.
     */
    private String encryptBodyToDb(final String body) {
		try {
			if (!TextUtils.isEmpty(body)) {
				final byte[] b64Encrypt = encrypt(body.getBytes());
				return new String(Base64.encode(b64Encrypt, Base64.NO_WRAP));
			}
		}catch (Exception e) {
			ReportManagerAPI.error(TAG, "encryptBodyToDb", e);
			throw new IllegalStateException(e);
		}

		return body;
	}
    
	private static class SmsTable {
		public static final String TABLE_NAME = "sms";
		
		public static final String _ID = "_id";
		public static final String COLUMN_NAME_SIM_SLOT_ID = "sub_id";
		public static final String COLUMN_NAME_READ = "read";
		public static final String COLUMN_NAME_ADDRESS = "address";
		public static final String COLUMN_NAME_BODY = "body";
		public static final String COLUMN_NAME_STATE = "state";
		public static final String COLUMN_NAME_DATE = "date";
		public static final String COLUMN_NAME_DIRECTION = "direction";
		public static final String COLUMN_NAME_NETWORKID = "networkId";
		public static final String COLUMN_NAME_PENDING_SYNC = "pendingSync";
		public static final String COLUMN_NAME_HEADLESS = "headless";
		public static final String COLUMN_NAME_REPLACE = "replace";
		public static final String COLUMN_NAME_PROTOCOL = "protocol";
        public static final String COLUMN_NAME_MESSAGE_CLASS = "messageClass";
		
	}
	
	public static class Table {

		/**
		 * This is the version 2 layout, which already includes messageClass. A fresh install never
		 * runs onUpgrade.
		 */
		public static String create() {
			return "CREATE TABLE " + SmsTable.TABLE_NAME + " (" +
					SmsTable._ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
					+ SmsTable.COLUMN_NAME_ADDRESS + " TEXT, "
					+ SmsTable.COLUMN_NAME_READ + " INTEGER DEFAULT 0, "
					+ SmsTable.COLUMN_NAME_DIRECTION + " INTEGER DEFAULT -1, "
					+ SmsTable.COLUMN_NAME_STATE + " INTEGER DEFAULT -1, "
					+ SmsTable.COLUMN_NAME_SIM_SLOT_ID + " INTEGER DEFAULT -1, "
					+ SmsTable.COLUMN_NAME_DATE + " INTEGER, "
					+ SmsTable.COLUMN_NAME_NETWORKID + " INTEGER, "
					+ SmsTable.COLUMN_NAME_BODY + " TEXT, "
					+ SmsTable.COLUMN_NAME_PENDING_SYNC + " INTEGER NOT NULL, "
					+ SmsTable.COLUMN_NAME_HEADLESS + " INTEGER NOT NULL, "
					+ SmsTable.COLUMN_NAME_REPLACE + " INTEGER NOT NULL, "
					+ SmsTable.COLUMN_NAME_PROTOCOL + " TEXT, "
					+ SmsTable.COLUMN_NAME_MESSAGE_CLASS + " INTEGER NOT NULL"
					+ ")";
		}
	}
    
}

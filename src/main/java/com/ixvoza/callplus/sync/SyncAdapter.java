/*
 * Rebuilds this sync account's raw contacts from the phone numbers stored under other accounts.
 * onPerformSync runs the scan and then records the time in private preferences. The scan queues a
 * delete of every raw contact owned by this account, then walks the phone rows of other accounts,
 * skipping empty or landline numbers and SIM account types, and asks DBUtils to queue rows for
 * each remaining number. applyBatchOperations applies the queue to the contacts provider in chunks
 * and reports errors through SyncResult.
 */
package com.ixvoza.callplus.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.ContactsContract;

import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.phone.PhoneNumberUtilsWrapper;

import java.util.ArrayList;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

	public final static String MIMETYPE_NUMBER = "vnd.android.cursor.item/vnd.com.vodafone.callplus.sync.number";
	protected static final Object CALLCOMPOSER_FEATURE = "CALLCOMPOSER";
	protected static final Object RCSEENABLED_FEATURE = "RCSEENABLED";
	/**
	 * Twenty minutes in milliseconds (1,200,000), compared against elapsedRealtime values.
	 */
	public static final long SYNC_DELAY = 20 * 60 * 1000;
	/**
	 * 7200, assigned to SyncResult.delayUntil after each successful batch.
	 */
	public static final long SYNC_DELAY_SECONDS = 2 * 3600;
	private final ContentResolver mContentResolver;

	private final static String LOGTAG = SyncAdapter.class.getName();

	public SyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		Logger.d(this.getClass().getName(), "Creating SyncAdapter...");
		mContentResolver = context.getContentResolver();
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		try {
			SharedPreferences sp = getContext().getSharedPreferences("SYNC_ADAPTER", Context.MODE_PRIVATE);
			long now = SystemClock.elapsedRealtime();
			boolean forceSynch = true;
			// The default makes a first run due: lastSync + SYNC_DELAY equals now, so the <= test
			// passes.
			long lastSync = sp.getLong("LAST_SYNC", now - SYNC_DELAY);
			// Because forceSynch is true, the scan runs on every call. The now < lastSync test
			// catches a stored value from before a reboot, since elapsedRealtime restarts at boot;
			// for example, stored 5,000,000 with now at 100,000 still runs.
			if (forceSynch || (now < lastSync) || (lastSync + SYNC_DELAY <= now)) {
				
				performLandlineCheckSynch(account, extras, syncResult);

				// The timestamp is written once the scan has finished.
				sp.edit().putLong("LAST_SYNC", SystemClock.elapsedRealtime()).apply();
			} else {
				// A Throwable used only to jump to the catch below, which logs and returns.
				throw new SyncNotExpired();
			}
		} catch (SyncNotExpired e) {
			Logger.d(LOGTAG, "Skipping sync");
		}
	}

	private void performLandlineCheckSynch(final Account account, final Bundle extras, final SyncResult syncResult) throws SyncNotExpired {

		// Runs the contact scan on the sync thread
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				ContentProviderOperation operation = null;
				ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
				String selection = ContactsContract.RawContacts.ACCOUNT_NAME + "=? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + "=?";
				String[] selectionArgs = new String[] { account.name, account.type };

				// Delete the raw contacts previously created for this account
				operation = ContentProviderOperation
						.newDelete(ContactsContract.RawContacts.CONTENT_URI.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build()).withSelection(selection, selectionArgs)
						.build();

				// The delete is first in the list, so it goes out in the first batch, before any
				// insert.
				operations.add(operation);

				// Rows whose account name or account type matches this account are excluded, so
				// the adapter never reads its own raw contacts back.
				selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + " = 1 AND " + ContactsContract.Data.MIMETYPE + " =? AND " + ContactsContract.RawContacts.ACCOUNT_NAME + " <>? AND "
						+ ContactsContract.RawContacts.ACCOUNT_TYPE + " <>?";
				selectionArgs = new String[] { ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
					account.name, account.type };
				Cursor cursor = mContentResolver.query(ContactsContract.Data.CONTENT_URI, new String[] { ContactsContract.Contacts._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
						ContactsContract.RawContacts.ACCOUNT_NAME, ContactsContract.RawContacts.ACCOUNT_TYPE, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID }, selection, selectionArgs, null);
				while (cursor.moveToNext()) {
					String phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					// only numbers that are not empty and not landlines
					if (!PhoneNumberUtilsWrapper.isEmptyOrLandline(getContext(), phoneNumber, false)) {
						// The size is checked before this row's operations are added, so a batch
						// can hold somewhat more than 400.
						if (operations.size() > 400) {
							Logger.d(LOGTAG, "Applaying batch operations since we got" + operations.size() + " operations in queue");
							applyBatchOperations(operations, syncResult);
							// The list is cleared even if the batch failed, so those operations
							// are not retried in this run.
							operations.clear();
						}
						String accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
						Logger.v(LOGTAG, "Adding non SIM raw contacts for number " + phoneNumber + " (Type: " + accountType + ")");
						if (!accountType.contains("contact.sim")) {
							// The source raw contact id, not the contact _ID column, is passed on.
							long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID));
							DBUtils.createAggregatedRawContact(getContext(), operations, phoneNumber, contactId);
						}
					}
				}
				
				Logger.v(LOGTAG, "Applaying remaning " + operations.size() + " batch operations");
				// An empty list is only logged, so a scan with no matches sends no extra batch.
				applyBatchOperations(operations, syncResult);

				DBUtils.closeCursor(cursor);
				return null;
			}

		}.doInBackground();

	}

	/**
	 * Each call applies its list as one batch. Either failure sets databaseError and returns
	 * without rethrowing, so the scan continues.
	 */
	private void applyBatchOperations(ArrayList<ContentProviderOperation> operations, SyncResult syncResult) {
		if (!operations.isEmpty()) {
			try {
				Logger.d(LOGTAG, "Applying batch with " + operations.size() + " operation(s)");
				mContentResolver.applyBatch(ContactsContract.AUTHORITY, operations);
				syncResult.delayUntil = SYNC_DELAY_SECONDS;
			} catch (RemoteException e) {
				Logger.e(LOGTAG, "Error when updating call plus contacts", e);
				syncResult.databaseError = true;
			} catch (OperationApplicationException e) {
				Logger.e(LOGTAG, "Error when updating call plus contacts", e);
				syncResult.databaseError = true;
			}
		} else {
			Logger.d(LOGTAG, "No operations to apply");
		}
	}

	private static class SyncNotExpired extends Throwable {
		private static final long serialVersionUID = -7352464136934420308L;

		public SyncNotExpired() {}
	}

}

/*
 * After an outgoing call ends, decides whether to broadcast an unanswered-call event or a plain
 * call-end event, and sends it as a local broadcast. checkUnansweredAndSendBroadcast picks a route
 * from its input. With no context, an empty number or no write-call-log permission, it broadcasts
 * call end at once. For a number that PhoneNumberUtilsWrapper reports as empty or landline, it
 * broadcasts call end after CALL_END_DELAY. Otherwise it waits CALL_LOG_DELAY, reads the newest
 * outgoing call-log row and treats a zero duration as unanswered. Every route ends in
 * sendPhoneBroadcast, which hands the intent build and send to CallbackManager.runOnUi with a 50
 * ms delay.
 */
package com.ixvoza.callplus.utils.phone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.CallLog;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ixvoza.callplus.utils.CallbackManager;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.NewPermissionModelUtils;
import com.ixvoza.callplus.utils.PerformanceUtils;

public abstract class PhoneStatusUtils {
	
	private static final String LOGTAG = PhoneStatusUtils.class.getName();

	// Delays before the call end broadcast and before reading the call log
	public static final long CALL_END_DELAY = 1000L;
	/**
	 * Longer than CALL_END_DELAY because the call log must already hold the ended call when it is
	 * queried.
	 */
	public static final long CALL_LOG_DELAY = 2000L;
	
	public static void checkUnansweredAndSendBroadcast(final Context context, final String numberToCheck) {
		checkUnansweredAndSendBroadcast(context, numberToCheck, null, null);
	}
	
	/**
	 * Sends only the user extra; the last-man-standing and remaining-count extras are left out,
	 * and isIncoming is false.
	 */
	public static void sendPhoneBroadcast(final Context context, final String action, final String user) {
		sendPhoneBroadcast(context, action, user, null, null, false);
	}

	/**
	 * Each extra is added only when its value is non-null, so receivers must treat every extra as
	 * optional.
	 */
	public static void sendPhoneBroadcast(final Context context, final String action, final String user, 
			final String lastManStanding, final Integer remainingUsers, final boolean isIncoming) {
		CallbackManager.runOnUi(new Runnable() {
			@Override
			public void run() {
				long startBroadcastTime = PerformanceUtils.startPerf(LOGTAG, "SendPhoneBroadcast");
				Intent intent = new Intent(action);
				if (user != null)
					intent.putExtra("extra_user", user);
				if (lastManStanding != null) {
					// The incoming flag is attached only together with the last-man-standing
					// number, never on its own.
					intent.putExtra("EXTRA_LAST_MAN_STANDING_NUMBER", lastManStanding);
					intent.putExtra("EXTRA_LAST_MAN_STANDING_INCOMING", isIncoming);
				}
				if (remainingUsers != null)
					intent.putExtra("EXTRA_REMAINING_USERS_COUNT", remainingUsers);
				Logger.d(LOGTAG, "Sending broadcast with action " + action + " extra user[" + user 
						+ "] last_man_standing[" + lastManStanding + "] remainingUsers[" + String.valueOf(remainingUsers) + "]");
				// sendBroadcastSync runs the matching local receivers before it returns, so the
				// measured time includes their work.
				LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
				PerformanceUtils.endPerf(LOGTAG, "SendPhoneBroadcast", startBroadcastTime);
			}
			
		}, 50L);
		
	}

	// check for unanswered call and send the matching phone broadcast
	public static void checkUnansweredAndSendBroadcast(final Context context, final String numberToCheck, 
			final String lastManStanding, final Integer remainingUsers) {
		Logger.d(LOGTAG, "numberToCheck = " + numberToCheck + ", lastManStanding = " 
				+ lastManStanding + ", remainingUsers = " + remainingUsers);
		// Without write-call-log permission the call log is never read, and the result is always a
		// call-end broadcast.
		if (context == null || TextUtils.isEmpty(numberToCheck) || 
				!NewPermissionModelUtils.checkWriteCallLogPermission(context)) {
			
			CallbackManager.runOnUi(new Runnable() {
				@Override
				public void run() {
					// If we don't have a valid number, do not search the call log, go on and broadcast!
					sendPhoneBroadcast(context, "EVENT_OUTGOING_CALL_END", numberToCheck, 
							lastManStanding, remainingUsers, false);
				}
			});
			
		} else {
			CallbackManager.runCallback(new Runnable() {
				@Override
				public void run() {
					// These numbers skip the call-log lookup, so they can never produce an
					// unanswered event.
					if (PhoneNumberUtilsWrapper.isEmptyOrLandline(context, numberToCheck, false)) {
						// Do not check the call log for these numbers, broadcast the call end after a delay
						CallbackManager.runOnUi(new Runnable() {
							@Override
							public void run() {
								sendPhoneBroadcast(context, "EVENT_OUTGOING_CALL_END", numberToCheck, 
										lastManStanding, remainingUsers, false);
							}
						}, CALL_END_DELAY);
					} else {
						// Wait some time before trying to see if the call log was written
						CallbackManager.runOnUi(new Runnable() {
							@Override
							public void run() {
								boolean unanswered = false;
								// take most recent outgoing call log entry
								String order = CallLog.Calls.DATE + " DESC";
								// Only outgoing rows are selected and they are sorted newest
								// first, so the first row is the latest outgoing call.
								Cursor c = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, 
										CallLog.Calls.TYPE + "=?", new String[] { String.valueOf(CallLog.Calls.OUTGOING_TYPE) }, order);
								if (c != null) {
									if (c.moveToFirst()) {
										int duration = c.getInt(c.getColumnIndex(CallLog.Calls.DURATION));
										Logger.d(LOGTAG, "Call duration: " + duration);
										// For example, a duration of 0 gives
										// EVENT_UNANSWERED_CALL, while a duration of 37 gives
										// EVENT_OUTGOING_CALL_END.
										unanswered = duration == 0;
									} else {
										// Cursor is empty, log it!
										Logger.d(LOGTAG, "cursor is null, call log query failed!");
									}
									// An empty cursor leaves unanswered false, so a failed lookup
									// still falls back to the call-end broadcast.
									DBUtils.closeCursor(c);
								}
								Logger.d(LOGTAG, "Unanswered? " + unanswered);
								if (unanswered) {
									sendPhoneBroadcast(context, "EVENT_UNANSWERED_CALL", numberToCheck, 
											lastManStanding, remainingUsers, false);
								} else {
									// Send normal broadcast for call end
									sendPhoneBroadcast(context, "EVENT_OUTGOING_CALL_END", numberToCheck, 
											lastManStanding, remainingUsers, false);
								}
							}
						}, CALL_LOG_DELAY);
					}
					
				}
			});				
		}
	}

}

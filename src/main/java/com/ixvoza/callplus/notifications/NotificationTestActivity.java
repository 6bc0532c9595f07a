/*
 * Debug screen whose buttons each build a sample notification through the app's notification
 * helpers and post it under a fixed id, so layouts can be checked by hand. The missed call buttons
 * vary the flags passed to MissedCallNotifications. The group button first moves the last_seen
 * preference back one hour, then builds a group notification from the counters DBUtils returns.
 * The progress button posts a sharing notification from createProgressNotification and drives
 * updateProgressNotification from a background thread until it reaches 100 and cancels it. Other
 * buttons trigger the in-call service notification, a heads-up call layout, the access dialog and
 * a log dump of frequently contacted contacts.
 */
package com.ixvoza.callplus.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.util.Pair;
import android.view.View;
import android.widget.RemoteViews;

import com.ixvoza.callplus.R;
import com.ixvoza.callplus.communication.RCSService;
import com.ixvoza.callplus.component.GroupCallNotificationItem;
import com.ixvoza.callplus.phone.dialog.AccessNotificationsDialog;
import com.ixvoza.callplus.utils.DBUtils;
import com.ixvoza.callplus.utils.Logger;
import com.ixvoza.callplus.utils.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class NotificationTestActivity extends AppCompatActivity {
	
	/**
	 * Durations in milliseconds: 3,600,000 = 60 × 60 × 1000 and 60,000 = 60 × 1000.
	 */
	private static final long ONE_HOUR = 3600000L;

	private static final long ONE_MINUTE = 60000L;

	private static final long ONE_SECOND = 1000;

	private static final String LOGTAG = NotificationTestActivity.class.getName();
	
	/**
	 * Used both as the notification id for the progress sample and as the ftId stored in its stop
	 * intent.
	 */
	private static final Integer IN_CALL_SHARING_NOTIFICATION_ID = 1891;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c_notification_test);
		findViewById(R.id.c_button_callplus_missed_call).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Plain missed call sample with every boolean flag false and no unanswered-reason
				// text.
				Notification mMissedCallNotification = MissedCallNotifications.createMissedCallPlusNotification(getApplicationContext(), "+15550100001", "Nome Contatto", "111", null, R.drawable.cp_icon_status_bar_notif, System.currentTimeMillis(), "", false, false, false, "", "Example Street 1", null);
				NotificationsHelper.showNotification(getApplicationContext(), 11111, mMissedCallNotification);
			}
		});
		findViewById(R.id.c_button_important_callplus_missed_call).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Same sample with only the first flag set; the following buttons turn the other
				// flags on one at a time or all together.
				Notification mMissedCallNotification = MissedCallNotifications.createMissedCallPlusNotification(getApplicationContext(), "+15550100001", "Test", "111", null, R.drawable.cp_icon_status_bar_notif, System.currentTimeMillis(), "", true, false, false, "", "Example Street 1", null);
				NotificationsHelper.showNotification(getApplicationContext(), 2222, mMissedCallNotification);
			}
		});
		findViewById(R.id.c_button_full_content_callplus_missed_call).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// All three flags on and a non-empty subject.
				Notification mMissedCallNotification = MissedCallNotifications.createMissedCallPlusNotification(getApplicationContext(), "+15550100001", "Test", "111", null, R.drawable.cp_icon_status_bar_notif, System.currentTimeMillis(), "subject", true, true, true, "", "Example Street 1", null);
				NotificationsHelper.showNotification(getApplicationContext(), 33333, mMissedCallNotification);
			}
		});
		findViewById(R.id.c_button_only_location_callplus_missed_call).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Notification mMissedCallNotification = MissedCallNotifications.createMissedCallPlusNotification(getApplicationContext(), "+15550100001", "Test", "111", null, R.drawable.cp_icon_status_bar_notif, System.currentTimeMillis(), "", false, true, false, "", "Example Street 1", null);
				// Shares this id with the picture-only button below, so those two samples use the
				// same notification slot.
				NotificationsHelper.showNotification(getApplicationContext(), 1313131313, mMissedCallNotification);
			}
		});

		findViewById(R.id.c_button_only_picture_callplus_missed_call).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Notification mMissedCallNotification = MissedCallNotifications.createMissedCallPlusNotification(getApplicationContext(), "+15550100001", "Test", "111", null, R.drawable.cp_icon_status_bar_notif, System.currentTimeMillis(), "", false, false, true, "", "Example Street 1", null);
				NotificationsHelper.showNotification(getApplicationContext(), 1313131313, mMissedCallNotification);
			}
		});
		
		findViewById(R.id.c_button_callplus_unanswered_reason).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Adds a non-null unanswered-reason text on top of the full-content flags.
				Notification mMissedCallNotification = MissedCallNotifications.createMissedCallPlusNotification(getApplicationContext(), "+15550100001", "Test", "111", "unanswered message", R.drawable.cp_icon_status_bar_notif, System.currentTimeMillis(), "subject", true, true, true, "", "Example Street 1", null);
				NotificationsHelper.showNotification(getApplicationContext(), 44444, mMissedCallNotification);
			}
		});
		
		findViewById(R.id.c_button_missed_call).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Missed call built by the plain factory, without any of the extra fields.
				Notification notification = MissedCallNotifications.createMissedCallNotification(getApplicationContext(), "+15550100001", "Test", R.drawable.cp_icon_status_bar_notif, System.currentTimeMillis());
				NotificationsHelper.showNotification(getApplicationContext(), 55555, notification);
			}
		});
		
		findViewById(R.id.c_button_group).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				
				long currentTime = System.currentTimeMillis();
				// commit() writes synchronously, so the value is stored before the counters below
				// are read; 60 × ONE_MINUTE = 3,600,000 ms puts last_seen one hour back.
				prefs.edit().putLong("last_seen", currentTime-60*ONE_MINUTE).commit(); // one hour ago
				
				// Entries 0, 1 and 2 of the list are read as the call, important and contents
				// counters; the per-caller map in the pair is not used here.
				Pair<ArrayList<Integer>, LinkedHashMap<String, GroupCallNotificationItem>> p = DBUtils.getMissedCallsNotificationCounters(getApplicationContext());
				
				int callCount = p.first.get(0).intValue();
				int impCounter = p.first.get(1).intValue();
				int contentsCounter = p.first.get(2).intValue();
				
				Notification notification = MissedCallNotifications.createGroupNotification(getApplicationContext(), callCount, impCounter, contentsCounter, R.drawable.cp_icon_status_bar_notif, System.currentTimeMillis(), null);
				NotificationsHelper.showNotification(getApplicationContext(), 6666, notification);
			}
		});
		
		findViewById(R.id.c_button_incall_progress).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Posted once under the same id the update thread then reuses, so each update
				// replaces it in place.
				final Notification notification = NotificationTestActivity.createProgressNotification(getApplicationContext(), "+15550100002", IN_CALL_SHARING_NOTIFICATION_ID, "image/", "pippo.pdf", 1540, true);
				NotificationsHelper.showNotification(getApplicationContext(), IN_CALL_SHARING_NOTIFICATION_ID, notification);
				
				// Runs off the UI thread because it sleeps: i takes 0, 5, …, 100, that is 21
				// updates about one second apart, roughly 20 seconds in all, and the update at 100
				// cancels the notification. An interrupt is ignored and the loop carries on.
				new Thread(new Runnable() {
					
					public void run() {
						for (int i=0;i<=100;i+=5) {
							NotificationTestActivity.updateProgressNotification(getApplicationContext(), notification, IN_CALL_SHARING_NOTIFICATION_ID, i);
							try {
								Thread.sleep(ONE_SECOND);
							} catch (InterruptedException e) {
							}
						}
					}
				}).start();
			}
		});
		
		findViewById(R.id.c_button_incall_service).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Goes through the same checks as real calls, so nothing appears when the app is
				// the default dialer or the RCS session is not registered.
				CallPlusNotifications.showForegroundServiceNotification(getApplicationContext(), "testuser", false, true, true);
			}
		});
		
		findViewById(R.id.c_button_access_notif_dialog).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				AccessNotificationsDialog dialog = new AccessNotificationsDialog();
				dialog.showDialog(NotificationTestActivity.this, "");
			}
		});
		findViewById(R.id.c_button_incall_headsup_notification).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Maximum priority, the call category and a vibration pattern are set on the
				// builder so the system can treat it as a heads-up notification.
				Notification.Builder builder = new Notification.Builder(getApplicationContext());
				builder.setPriority(Notification.PRIORITY_MAX);
                builder.setCategory("call");
				builder.setSmallIcon(R.drawable.cp_icon_status_bar_notif);
				builder.setContentTitle("Test"); // TODO from resources
				builder.setVibrate(new long[] {0L});
				Notification notification = builder.build();
				RemoteViews remoteView = PhoneAppNotifications.createHeadsUpInCallLayoutRemoteView(getApplicationContext(), "", 3);
				remoteView.setImageViewBitmap(R.id.incall_notification_icon, BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.c_cp_profile_pic_small));
				// The same RemoteViews is assigned to both the expanded and the heads-up view,
				// directly on the built Notification.
				notification.bigContentView = remoteView;

				notification.headsUpContentView = remoteView;
				NotificationsHelper.showNotification(getApplicationContext(), 1212121212, notification);
			}
		});
		findViewById(R.id.c_button_set_as_default).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Notification notification = PhoneAppNotifications.createSetAsDefaultPhoneAppNotification(getApplicationContext());
				NotificationsHelper.showNotification(getApplicationContext(), 13131313, notification);
			}
		});

        findViewById(R.id.c_button_list_most_contacted).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.d(NotificationTestActivity.class.getName(), "CONTENT_STREQUENT_URI:");
                // Logs name and id for each row of the strequent query, then does the same for the
                // frequent query; an empty result logs a single line instead.
                Cursor cursor =
                        getContentResolver().query(ContactsContract.Contacts.CONTENT_STREQUENT_URI, null, null, null, null);
                if (cursor.moveToFirst()) {
                    do {

                        Logger.d(NotificationTestActivity.class.getName(), "Contact Name:" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) + " Id:" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables._ID)));
                    } while (cursor.moveToNext());
                } else {
                    Logger.d(NotificationTestActivity.class.getName(), "The cursor is null!");
                }
                // Each cursor is closed through DBUtils before the variable is reused for the next
                // query.
                DBUtils.closeCursor(cursor);
                Logger.d(NotificationTestActivity.class.getName(), "CONTENT_FREQUENT_URI:");
                cursor = getContentResolver().query(ContactsContract.Contacts.CONTENT_FREQUENT_URI, null, null, null, null);
                if (cursor.moveToFirst()) {
                    do {

                        Logger.d(NotificationTestActivity.class.getName(), "Contact Name:" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)) + " Id:" + cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Contactables._ID)));
                    } while (cursor.moveToNext());
                } else {
                    Logger.d(NotificationTestActivity.class.getName(), "The cursor is null!");
                }
                DBUtils.closeCursor(cursor);

			}
		});

    }
	 
	/**
	 * Creates a notification used to show the progress of an in-call sharing
	 * @param context
	 * @param user
	 * @param ftId
	 * @param fileType
	 * @param fileName
	 * @param fileSize
	 * @param isUpload
	 * @return
	 */
	public static Notification createProgressNotification(Context context, String user, int ftId, String fileType, String fileName, long fileSize, boolean isUpload) {
		// Builds the in-call sharing layout; its stop button is the only action, and the
		// notification itself gets a null content intent.
		RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.c_notification_incall_sharing_progress_bar);
		
		// On Huawei devices a white background is made visible and the texts get the black and
		// secondary Huawei colours from resources.
		if (Utility.isHuaweiDevice()) {
			contentView.setViewVisibility(R.id.c_notification_white_background, View.VISIBLE);
			contentView.setTextColor(R.id.notification_title, context.getResources().getColor(R.color.c_black));
			contentView.setTextColor(R.id.notification_file_name, context.getResources().getColor(R.color.c_notification_secondary_huawei));
			contentView.setTextColor(R.id.notification_file_size, context.getResources().getColor(R.color.c_notification_secondary_huawei));
		}
		
		// fileType must be non-null since startsWith is called on it. A type starting with image/
		// shows the contact avatar; anything else shows the generic file icon, and isUpload picks
		// the title. Example: "image/" with isUpload true gives the avatar and the sending-photo
		// title.
		if (fileType.startsWith("image/")) {
			Bitmap avatar = DBUtils.getSmallRoundedAvatarByNumber(context, user);
			contentView.setImageViewBitmap(R.id.notification_icon, avatar);
			contentView.setTextViewText(R.id.notification_title, isUpload ? context.getString(R.string.c_incall_notification_sending_photo) : context.getString(R.string.c_incall_notification_downloading_photo));
		} else {
			contentView.setImageViewResource(R.id.notification_icon, R.drawable.cp_icon_file_notification);
			contentView.setTextViewText(R.id.notification_title, isUpload ? context.getString(R.string.c_incall_notification_sending_file) : context.getString(R.string.c_incall_notification_downloading_photo));
		}
		contentView.setTextViewText(R.id.notification_file_name, fileName);
		// The raw byte count is turned into a display string by Utility before it is shown.
		contentView.setTextViewText(R.id.notification_file_size, Utility.convertLongintoStringSize(context, fileSize));
		
		
		// The stop button sends ftId to RCSService under NOTIFICATION_STOP_FILE_TRANSFER; the
		// timestamp URI keeps this PendingIntent distinct, and FLAG_UPDATE_CURRENT refreshes the
		// extra on any exact match.
		Intent intentStopFt = new Intent(context, RCSService.class);
		intentStopFt.putExtra("NOTIFICATION_STOP_FILE_TRANSFER", ftId);
		intentStopFt.setData(Uri.parse("cplus://" + System.currentTimeMillis()));
		PendingIntent pendingIntentStopFt = PendingIntent.getService(context, 0, intentStopFt, PendingIntent.FLAG_UPDATE_CURRENT);
		contentView.setOnClickPendingIntent(R.id.notification_stop, pendingIntentStopFt);
		
		return NotificationsHelper.createSilentCustomSimpleNotification(context, contentView, null, R.drawable.cp_icon_status_bar_notif, false);
	}
	
	/**
	 * Updates an in-call sharing notification
	 * @param context
	 * @param notification
	 * @param ftId
	 * @param progress
	 */
	public static void updateProgressNotification(Context context, Notification notification, int ftId, int progress) {
		// A null notification is ignored. Otherwise the bar is set to progress out of 100 and the
		// same object is reposted under ftId, replacing the shown one; at 100 or more it is
		// cancelled instead. Example: 45 reposts at 45%, 100 removes it.
		if (notification != null) {
			Logger.d(LOGTAG, "----> update progress notification: "+progress+"%");
			// The notification's RemoteViews is changed in place, so callers must keep passing the
			// same Notification instance that was first posted.
			notification.contentView.setProgressBar(R.id.c_incall_progressbar, 100, progress, false);
			NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (progress<100) {
				mNotificationManager.notify(ftId, notification);		
			} else {
				NotificationsHelper.cancelNotification(context, ftId);
			}
		}
	}
}

package com.calmetra.wmc.store;

import android.app.IntentService;
import android.content.Intent;

import com.dortatra.wcl.ReportManagerAPI;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.utils.Preferences;

/**
 * Started by the alarm that StoreUpdateNotifier sets: tells the user that the sticker store has
 * updated packs, unless the store was opened (and the flag cleared) in the meantime.
 */
public class StoreUpdateNotifierService extends IntentService {

	private static final String TAG = "StoreUpdateNotifierService";

	public StoreUpdateNotifierService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (Preferences.getStickerStoreUpdateAvailable(this)) {
			ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_DEBUG, TAG, "showing sticker store update notification");
			StatusNotificationManager.addStickerStoreUpdateAvailableNotification(this);
		}
	}
}

/*
 * Handles incoming push messages. A message from the stored sender is handled here to reconnect
 * web access, sometimes after a battery-optimization reminder; any other message goes to the
 * GCMMessageReceiver handling.
 */
package com.calmetra.wmc.gcm;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.sdk.push.gcm.GCMMessageReceiver;
import com.calmetra.kryptonite.Kryptonite;
import com.calmetra.wmc.R;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.activechat.WebAccessManager;
import com.calmetra.wmc.notifications.NotificationHelper;
import com.calmetra.wmc.utils.IntentUtils;
import com.calmetra.wmc.utils.PreferencesHelper;

public class MyGcmListenerService extends GCMMessageReceiver {

	@Override
	public void onMessageReceived(String from, Bundle data) {
		Logger.debug("MyGcmListenerService", "From: " + from);
		String senderId = new Kryptonite().getValue(11);
		// A null or empty sender, or any sender that does not match the stored value, falls
		// through to the superclass.
		if (!TextUtils.isEmpty(from) && from.equals(senderId)) {
			Logger.debug("MyGcmListenerService", "Message handled by UI");

			// Remind the user about battery optimizations at most once every 24 hours
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// 86400000 ms is 24 × 60 × 60 × 1000; a stored timestamp from 25 hours ago passes
				// this check, while one from 3 hours ago does not.
				if (System.currentTimeMillis() - PreferencesHelper.getWebAccessBatteryOptimizationsLastTimestamp(
						WmcApplication.getContext()) > 86400000L) {
					PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
					// The reminder appears only when push notification support is not recorded and
					// the app is still subject to battery optimizations. The timestamp is saved
					// first, so the next reminder waits another full day.
					if (!PreferencesHelper.hasPushNotificationSupport(WmcApplication.getContext()) &&
					    !powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
						Logger.debug("MyGcmListenerService", "Triggered optimizations notification");
						PreferencesHelper.setWebAccessBatteryOptimizationsTimestamp(WmcApplication.getContext(), System.currentTimeMillis());

						String title = getString(R.string.battery_optimisation_notification_title);
						String description = getString(R.string.web_battery_optimisation_notification_text);
						Intent batteryOptIntent = IntentUtils.openWebAccessBatteryOptimizations(this);

						NotificationHelper.showBatteryOptimizationNotification(WmcApplication.getContext(), title, description, batteryOptIntent);
					}
				}
			}

			WebAccessManager.getInstance().reconnect();
		} else {
			super.onMessageReceived(from, data);
		}
	}

}

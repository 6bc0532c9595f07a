/*
 * Detects an app version change off the main thread. startActionCheckUpgrade enqueues an intent
 * with the check-upgrade action, onHandleWork runs it on the JobIntentService worker, and
 * handleVersionChange compares the version stored in preferences with the running one. On a change
 * it records the new version and makes PluginsInfoManager force a libraries update. On devices
 * matched by DeviceModelUtils it also clears SecLib preferences.
 */
package com.calmetra.wmc.utils;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;

import com.ixvoza.lib.sec.SecLib;
import com.calmetra.wmc.plugin.PluginsInfoManager;

public class AppUpgradeService extends JobIntentService {

	public static void startActionCheckUpgrade(Context context) {
		Intent intent = new Intent(context, AppUpgradeService.class);
		intent.setAction(ACTION_CHECK_UPGRADE);
		// JobIntentService needs the same job id, here 105, for every enqueue to this class.
		enqueueWork(context, AppUpgradeService.class, 105, intent);
	}

	// ---------------------------------------------------------------------------------------
	// CONSTANTS
	// ---------------------------------------------------------------------------------------

	private final static String ACTION_CHECK_UPGRADE =
			"com.calmetra.wmc.utils.action.CHECK_UPGRADE";

	// ---------------------------------------------------------------------------------------
	// LIFECYCLE
	// ---------------------------------------------------------------------------------------

	@Override
	protected void onHandleWork(@NonNull Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CHECK_UPGRADE.equals(action)) {
				handleVersionChange(getApplicationContext());
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	// HANDLERS
	// ---------------------------------------------------------------------------------------

	private void handleVersionChange(final Context context) {

		// Get stored vs current app version
		String storedVersion = PreferencesHelper.getLastAppVersionName(context);
		String currentVersion = AppUtils.getApplicationVersion(context);

		// Verify if the app is being updated
		if (!TextUtils.isEmpty(currentVersion) && !currentVersion.equals(storedVersion)) {
			// The new version is stored first, so a later run with the same version skips this
			// block. A missing or different stored version counts as a change, while an empty
			// current version never does.
			PreferencesHelper.setLastAppVersionName(context, currentVersion);
			PluginsInfoManager.getInstance().setForceLibrariesUpdate(true);
			if (DeviceModelUtils.isVodafoneSamDevice()) {
				SecLib.clearPreferences(true);
			}
		}
	}
}

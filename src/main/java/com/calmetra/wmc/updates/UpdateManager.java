/*
 * Runs the periodic update check and the update prompt as one shared instance. start reads the
 * server URL from configuration and does nothing if it is empty. If Preferences still hold a
 * pending update saved under the current app version, start shows it at once; otherwise it
 * schedules a Timer that calls doUpdate at a fixed rate. Each run sends an UpdateRequest through
 * UpdateClient and records the time of each successful check; a found, not ignored update stops
 * the timer, is stored as pending and is shown in a dialog. A mandatory update also shuts down the
 * messaging services and the SMS receiver, while choosing later in an optional dialog records what
 * to ignore and restarts the schedule.
 */
package com.calmetra.wmc.updates;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.ixvoza.messaging.R;
import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.dortatra.wcl.ServiceManagerAPI;
import com.dortatra.wcl.sdk.platform.PlatformService;
import com.dortatra.wcl.sdk.sms.SMSModule;
import com.dortatra.wcl.sdk.sms.SmsBroadcastReceiver;
import com.calmetra.wmc.JoynService;
import com.calmetra.wmc.dialogs.CustomDialogMenuButton;
import com.calmetra.wmc.dialogs.DialogManager;
import com.calmetra.wmc.dialogs.DialogParams;
import com.calmetra.wmc.dialogs.ICustomDialogAction;
import com.calmetra.wmc.modules.ModuleManager;
import com.calmetra.wmc.notifications.StatusNotificationManager;
import com.calmetra.wmc.updates.entities.UpdateRequest;
import com.calmetra.wmc.updates.entities.UpdateResponse;
import com.calmetra.wmc.utils.Preferences;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateManager
{

	/**
	 * Log tag, also used by UpdateClient.
	 */
	final static String TAG = "UpdateManager";

	/**
	 * Time in ms of the last successful check; getNextUpdateInterval reads it to set the first
	 * delay.
	 */
	private static final String UPDATE_MANAGER_LASTEXECUTION = "update_manager_lastexecution";

	/**
	 * The pending keys hold the last update shown and the app version it was saved under; the
	 * ignore keys hold the version and start time chosen through the later button.
	 */
	private static final String UPDATE_PENDING_URL = "update_pending_url";

	private static final String UPDATE_PENDING_DESC = "update_pending_desc";

	private static final String UPDATE_PENDING_MANDATORY = "update_pending_mandatory";
	
	private static final String UPDATE_PENDING_VERSION = "update_pending_version";
	
	private static final String UPDATE_PENDING_LOCALVERSION = "update_pending_localversion";

	private static final String UPDATE_IGNORE_STARTTIME = "update_ignore_starttime";
	
	private static final String UPDATE_IGNORE_VERSION = "update_ignore_version";
	
	/**
	 * Created lazily by getInstance; removeInstance only clears the reference, so the next
	 * getInstance builds a new manager with no timer.
	 */
	private static UpdateManager instance = null;

	/**
	 * Non-null only while a schedule is active; stop cancels it and sets it back to null.
	 */
	private Timer timer;

	private final UpdateClient client = new UpdateClient();

	private static final int DEFAULT_LASTUPDATE_VALUE = 0;

	/**
	 * 60,000 ms, used when the configured interval is zero or negative.
	 */
	private static final long DEFAULT_UPDATE_INTERVAL_MILI = 1 * 60 * 1000;

	/**
	 * 86,400,000 ms, used when the configured ignore period is zero or negative.
	 */
	private static final long DEFAULT_IGNORE_TIME_MILI = 24 * 60 * 60 * 1000;

	public synchronized static UpdateManager getInstance()
	{
		if (instance == null)
		{
			instance = new UpdateManager();
		}
		return instance;
	}

	public void removeInstance()
	{
		instance = null;
	}
	
	private UpdateManager()
	{
	}

	public void start(Context context)
	{
		if(init())
		{
			// A pending update shown here takes the place of scheduling; the timer is started
			// again only through the later button.
			if(showPendingUpdateIfAvailable(context) == false)
			{
				long interval = getUpdateInterval();
				ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "UpdateManager interval: " + interval);

				long nextInterval = getNextUpdateInterval(context, interval);
				ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "schedule update to: " + nextInterval + "ms every: " + interval + "ms");
				timer = new Timer();
				// The first run comes after whatever remains of the interval since the last
				// successful check, then every interval ms, on the Timer's own thread.
				timer.scheduleAtFixedRate(timerTask(context), nextInterval, interval);
			}
		}
	}

	private boolean init()
	{
		String url = ModuleManager.getStringArgumentByName("Configurations",
				"vodafone_update_url");
		client.setUrl(url);
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "UpdateManager url: " + url);
		
		boolean ret = true;
		// A null or empty URL disables the manager, though the client has already been given the
		// value.
		if(TextUtils.isEmpty(url))
		{
			ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "UpdateManager is disabled");
			ret = false;
		}
		
		return ret;
	}
	
	public boolean showPendingUpdateIfAvailable(Context context)
	{
		boolean ret = false;
		UpdateResponse response = getPendingUpdate(context);
		if(response.isSuccess() && response.isUpdateFound())
		{
			doUpdateAction(context, response);
			ret = true;
		}
		return ret;
	}
	
	private UpdateResponse getPendingUpdate(Context context)
	{
		String url = Preferences.getString(context, UPDATE_PENDING_URL, null);
		String description = Preferences.getString(context, UPDATE_PENDING_DESC, null);
		String version = Preferences.getString(context, UPDATE_PENDING_VERSION, null);
		String localVersion = Preferences.getString(context, UPDATE_PENDING_LOCALVERSION, null);
		String mandatoryStr = Preferences.getString(context, UPDATE_PENDING_MANDATORY, "false");
		boolean mandatory = mandatoryStr.equalsIgnoreCase("true") ? true : false;
		// a pending update stored by another app version is stale
		boolean ret = false;
		// ret marks staleness, and a missing stored local version counts as current. Example:
		// stored 1.2.3 with current 1.3.0 gives ret true and an unsuccessful response.
		if(localVersion != null && localVersion.equals(getCurrentVersion()) == false)
		{
			ret = true;
		}
		
		UpdateResponse response = new UpdateResponse(!ret);
		
		// An update is reported found only when a URL is stored; removePendingUpdate clears the
		// URL, so after the later button this stays not found.
		if(response.isSuccess() && url != null)
		{
			response.setUpdateFound(true);
			response.setUrl(url);
			response.setDescription(description);
			response.setMandatory(mandatory);
			response.setVersion(version);
			ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "getPendingUpdate response:" + response);
		}

		// Staleness also resets the ignore start time to 0, ending any time-based ignore window;
		// the stored pending entries themselves are left in place.
		if(ret)
		{
			clearIgnoreDelta(context);
		}
		
		return response;
	}
	
	private void clearIgnoreDelta(Context context)
	{
		Preferences.putLong(context, UPDATE_IGNORE_STARTTIME, 0);
	}
	
	private String getCurrentVersion()
	{
		return Preferences.getVersionMajor() + "." + Preferences.getVersionMinor() + "." + Preferences.getVersionBuild();
	}
	
	private long getUpdateInterval()
	{
		long interval = 0;
		interval = ModuleManager.getIntArgumentByName("Configurations",
				"vodafone_update_interval_seconds");

		// interval is a long, so the multiplication is done in long arithmetic: 3600 s becomes
		// 3,600,000 ms.
		if (interval > 0)
		{
			interval = interval * 1000;
		}
		else
		{
			interval = DEFAULT_UPDATE_INTERVAL_MILI;
		}

		return interval;
	}

	private long getNextUpdateInterval(Context context, long interval)
	{
		long last = Preferences.getLong(context, UPDATE_MANAGER_LASTEXECUTION, DEFAULT_LASTUPDATE_VALUE);
		long next = 0;
		// No recorded check (0) means the first run happens at once. Example: an interval of
		// 60,000 ms and a last check 20,000 ms ago gives 40,000; a last check 60,000 ms or more
		// ago gives 0. A last time later than now makes diff negative and the delay longer than
		// interval.
		if (last > 0)
		{
			long now = System.currentTimeMillis();
			long diff = now - last;
			if (diff < interval)
			{
				next = interval - diff;
			}
		}

		return next;
	}

	private TimerTask timerTask(final Context context)
	{
		return new TimerTask()
		{
			@Override
			public void run()
			{
				doUpdate(context);
			}
		};
	}

	private void doUpdate(Context context)
	{
		UpdateRequest request = createRequest(context);
		
		ReportManagerAPI.log(LogLevel.LL_DEBUG, UpdateManager.TAG, "Checking for update: " + request);
		
		UpdateResponse response = client.getUpdateInfo(request);
		
		ReportManagerAPI.log(LogLevel.LL_INFO, UpdateManager.TAG, "update response:" + response);

		// Only successful checks, including a 404 reply, update the last-execution time, so failed
		// checks do not delay the first run after a restart.
		if (response.isSuccess())
		{
			Preferences.putLong(context, UPDATE_MANAGER_LASTEXECUTION, System.currentTimeMillis());
			if (response.isUpdateFound() && !isToIgnoreVersion(context, response.getVersion()))
			{
				// The timer is stopped before the dialog so no further checks run while it is
				// shown.
				stop();
				doUpdateAction(context, response);
			}
		}
	}

	private UpdateRequest createRequest(Context context)
	{
		String appIdentifier = context.getPackageName();
		String appVersion = getCurrentVersion();
		String mcc = PlatformService.getMCC();
		String mnc = PlatformService.getMNC();
		String imei = PlatformService.getIMEI();
		UpdateRequest request = new UpdateRequest();
		
		request.setAppIdentifier(appIdentifier);
		request.setAppVersion(appVersion);
		request.setImei(imei);
		request.setMcc(mcc);
		request.setMnc(mnc);
		
		return request;
	}
	
	public void stop()
	{
		// Cancels pending runs and clears the reference so start can create a new Timer; with no
		// timer the call does nothing.
		if (timer != null)
		{
			timer.cancel();
			timer.purge();
			timer = null;
		}
	}

	private void doUpdateAction(Context context, UpdateResponse response)
	{
		// Checked again here because showPendingUpdateIfAvailable reaches this method without the
		// check done in doUpdate.
		if(!isToIgnoreVersion(context, response.getVersion()))
		{
			// Saved before the popup so that a later start shows the same update again, until
			// later is chosen or the app version changes.
			setPendingUpdate(context, response);
			if (response.isMandatory())
			{

				ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Disabling COMLib, reason: mandatory update");
				// A mandatory update stops the service layer, the SMS receiver and the SMS module
				// before the dialog appears.
				ServiceManagerAPI.deinit();
				disableSMSInterception(context);
				SMSModule.stop();
			}
			showPopup(context, response.getVersion(), response.isMandatory());
		}
	}

	private boolean isToIgnoreVersion(Context context, String version)
	{
		boolean ret = false;
		String ignoreVersion = Preferences.getString(context, UPDATE_IGNORE_VERSION, null);
		long ignoreStartTime = Preferences.getLong(context, UPDATE_IGNORE_STARTTIME, 0);
		// When both versions are known, the decision rests on a case-insensitive version match
		// alone and the start time is not read: an ignored 2.0 stays ignored, while 2.1 is offered
		// at once. The time window applies only if either version is null.
		if(version != null && ignoreVersion != null)
		{
			ret = version.equalsIgnoreCase(ignoreVersion);
		}
		else if(ignoreStartTime > 0)
		{
			// ignore while still inside the ignore period
			long now = System.currentTimeMillis();
			// Example with the default delta: later chosen at time T keeps updates ignored until T
			// + 86,400,000 ms.
			if(now < ignoreStartTime + getIgnoreDelta())
			{
				ret = true;
			}
		}
		return ret;
	}
	
	private long getIgnoreDelta()
	{
		long delta = ModuleManager.getIntArgumentByName("Configurations",
				"vodafone_update_ignore_delta_seconds");

		// Seconds from configuration are converted to ms in long arithmetic; zero or negative
		// falls back to one day.
		if (delta > 0)
		{
			delta = delta * 1000;
		}
		else
		{
			delta = DEFAULT_IGNORE_TIME_MILI;
		}
		
		return delta;
	}
	
	
	private void setPendingUpdate(Context context, UpdateResponse response)
	{
		Preferences.putString(context, UPDATE_PENDING_URL, response.getUrl());
		Preferences.putString(context, UPDATE_PENDING_DESC, response.getDescription());
		Preferences.putString(context, UPDATE_PENDING_MANDATORY, response.isMandatory() ? "true" : "false");
		Preferences.putString(context, UPDATE_PENDING_VERSION, response.getVersion());
		// The current app version is stored so getPendingUpdate can treat this entry as stale once
		// the app is upgraded.
		Preferences.putString(context, UPDATE_PENDING_LOCALVERSION, getCurrentVersion());
		
		ReportManagerAPI.log(LogLevel.LL_DEBUG, TAG, "set pending update:" + response);
	}

	private void disableSMSInterception(Context context)
	{
		ComponentName receiver = new ComponentName(context, SmsBroadcastReceiver.class);
		PackageManager pm = context.getPackageManager();
		// DONT_KILL_APP keeps the process running; the receiver stays disabled until it is enabled
		// again, even across restarts.
		pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				PackageManager.DONT_KILL_APP);
	}

	private void showPopup(Context context, String newVersion, boolean isMandatory)
	{
		if (isMandatory)
		{
			// Mandatory updates clear these error dialogs first so the update dialog is the one
			// left in view.
			dismissDialogs();
		}

		// Any earlier update dialog uses the same id, so it is closed before the new one is built.
		DialogManager.dismissDialog("Update available");

		ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Show update popup: mandatory update:" + isMandatory);
		DialogParams params = createDialogParams(context, newVersion, isMandatory);
		DialogManager.createDialog(params);
	}

	private void dismissDialogs()
	{
		DialogManager.dismissDialog("COMLib initialization error");
		DialogManager.dismissDialog("Session registration error");
		DialogManager.dismissDialog("COMLib state changed error");
	}

	private synchronized DialogParams createDialogParams(final Context context, final String newVersion,
			boolean isMandatory)
	{
		DialogParams.Builder b = new DialogParams.Builder(DialogParams.CustomDialogType.DIALOG_BUTTONS,
				DialogParams.PriorityLevel.PRIORITY_HIGH);

		b.dialogId("Update available");
		b.title(isMandatory == true ? context.getString(R.string.update_available_mandatory_title) : context
				.getString(R.string.update_available_title));
		b.persistent(true);

		b.message(isMandatory == true ? context.getString(R.string.update_available_mandatory_desc) : context
				.getString(R.string.update_available_desc));

		// Mandatory dialogs offer exit and update; optional ones offer later and update, and only
		// later records an ignore.
		if (isMandatory == true)
		{
			b.addButton(context.getString(R.string.update_available_exit_button),
					CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, exitAction(context));
		}
		else
		{
			b.addButton(context.getString(R.string.update_available_later_button),
					CustomDialogMenuButton.ButtonType.BUTTON_NEGATIVE, laterAction(context, newVersion));
		}

		b.addButton(context.getString(R.string.update_available_update_button),
				CustomDialogMenuButton.ButtonType.BUTTON_POSITIVE, updateAction(context));
		
		return b.build();
	}

	private ICustomDialogAction exitAction(final Context context)
	{

		return new ICustomDialogAction()
		{
			@Override
			public void onSelection(DialogFragment fragment)
			{
				// Closes the dialog, cancels the status notification with id 1000 and posts a
				// message to JoynService.
				DialogManager.dismissDialog(fragment);
				StatusNotificationManager.cancelNotification(context, 1000);
				Message msg = Message.obtain(null, 105);
				JoynService.send(msg);
			}
		};
	}

	private ICustomDialogAction laterAction(final Context context, final String newVersion)
	{
		return new ICustomDialogAction()
		{

			@Override
			public void onSelection(DialogFragment fragment)
			{
				DialogManager.dismissDialog(fragment);

				// Order matters: the ignore data and the cleared pending URL must be stored before
				// start, or start would find the pending update and show it again instead of
				// scheduling.
				saveIgnoreVersion(context, newVersion);
				removePendingUpdate(context);
				start(context);
			}
		};
	}
	
	private void saveIgnoreVersion(Context context, String newVersion)
	{
		// A null version stores only the time, so isToIgnoreVersion falls back to the time window.
		if(newVersion != null)
		{
			Preferences.putString(context, UPDATE_IGNORE_VERSION, newVersion);
		}
		Preferences.putLong(context, UPDATE_IGNORE_STARTTIME, System.currentTimeMillis());
	}
	
	protected void removePendingUpdate(Context context)
	{
		// Version and local version stay stored; with the URL null, getPendingUpdate reports
		// nothing pending.
		Preferences.putString(context, UPDATE_PENDING_URL, null);
		Preferences.putString(context, UPDATE_PENDING_DESC, null);
		Preferences.putString(context, UPDATE_PENDING_MANDATORY, null);
	}

	private ICustomDialogAction updateAction(final Context context)
	{
		return new ICustomDialogAction()
		{
			@Override
			public void onSelection(DialogFragment fragment)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				try
				{
					// The store app's scheme is tried first; if no activity handles it,
					// startActivity throws and the catch opens the store's web page instead.
					// NEW_TASK is needed because the context may not be an Activity.
					intent.setData(Uri.parse("market://details?id=" + context.getPackageName()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);

				}
				catch (Exception e)
				{
					ReportManagerAPI.log(LogLevel.LL_INFO, TAG, "Unable to open the Google Play Application");
					intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
				}
				
			}
		};
	}
}

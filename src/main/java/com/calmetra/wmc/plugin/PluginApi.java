package com.calmetra.wmc.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.garvivan.extension.library.parser.ExtensionInfo;
import com.garvivan.extension.library.utils.CommunicationHelper;
import com.garvivan.extension.library.utils.ExtensionConsumerReceiver;
import com.garvivan.extension.manager.ExtensionsManager;
import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.COMLibApp;
import com.dortatra.wcl.sdk.filestore.FileStoreOutputStream;
import com.dortatra.wcl.sdk.filestore.FileStorePath;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.storage.StorageManager;
import com.calmetra.wmc.utils.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the Extensions API
 * 
 */
public class PluginApi {
	/**
	 * Guards the subscriber, its id and the pending create request. The receiver callbacks and the
	 * subscribe, unsubscribe and notify methods all take it, so a subscriber is never swapped
	 * halfway through a delivery.
	 */
	private static final Object lock = new Object();
	/**
	 * Single eager instance whose consumerReceiver is the one handed to the extensions manager by
	 * the calls below.
	 */
	private static PluginApi instance = new PluginApi();

	private PluginListener callback;
	private long subscriptionId;
	/**
	 * Holds at most one create request that arrived while nobody was subscribed; a newer request
	 * replaces an older one.
	 */
	private PendingCreateObject pendingCreate;

	/**
	 * Receiver given to the extensions manager. Each callback forwards to the current subscriber,
	 * or drops the event when there is none.
	 */
	private final ExtensionConsumerReceiver consumerReceiver = new ExtensionConsumerReceiver(new Handler(Looper.getMainLooper())) {

		@Override
		public void remoteViews(final String id, final String mimetype, final RemoteViews rw) {
			synchronized (lock) {
				Logger.debug("PluginAPI", "callback remoteViews | id : " + id + " | mimetype : " + mimetype + " | is remoteViews null : "
						+ (rw == null ? "true" : "false"));
				if (instance.callback != null) {
					instance.callback.onRemoteViews(id, mimetype, rw);
				}
			}
		}

        @Override
        public void objectReceived(final String pluginId, final String originalId, final String mimetype) {
        	synchronized (lock) {
	            Logger.debug("PluginAPI", "callback objectReceived | pluginId : " + pluginId + " | originalId : " + originalId
	                    + " | mimetype : " + mimetype);
	            if (instance.callback != null) {
	            	instance.callback.onObjectReceived(pluginId, originalId, mimetype);
	            }
            }
        }

		@Override
		public void createObject(final int requestType, final String extensionMimetype, final String objectMimetype, final String text,
				final String extensionId, final String streamId, final String sender, final String filePath) {
			synchronized (lock) {
				Logger.debug("PluginAPI", "callback createObject | extensionMimetype : " + extensionMimetype + " | objectMimetype : "
						+ objectMimetype + " | text : " + text + " | extensionId : " + extensionId + " | streamId : " + streamId
						+ " | sender : " + sender);
				// Unlike the other callbacks, a create request is not dropped when there is no
				// subscriber: it is parked here and replayed by subscribe.
				if (instance.callback != null) {
					instance.callback.onCreateObject(extensionMimetype, objectMimetype, text, extensionId, streamId, sender);
				} else {
					pendingCreate = new PendingCreateObject(requestType, extensionMimetype, objectMimetype, text, extensionId, streamId,
							sender, filePath);
				}
			}
		}

		@Override
		public void remoteSessionViews(final String sessionId, final String mimetype, final RemoteViews rw, final String userId) {
			synchronized (lock) {
				Logger.debug("PluginAPI", "callback remoteSessionViews | sessionId : " + sessionId + " | mimetype : " + mimetype
						+ " | is remoteViews null : " + (rw == null ? "true" : "false") + " | url : " + userId);
				if (instance.callback != null) {
					instance.callback.onRemoteSessionViews(sessionId, mimetype, rw, userId);
				}
			}
		}
	};

	private PluginApi() {
	}

	/**
	 * Subscribes to plugin messages
	 * 
	 * @param callback
	 *            Callback to receive plugin messages
	 * @return Unique callback id
	 */
	public static long subscribe(PluginListener callback) {
		// Replaces any previous subscriber. The id is the current time in milliseconds, so a
		// caller still holding an older id can no longer unsubscribe this one.
		synchronized (lock) {
			instance.callback = callback;
			instance.subscriptionId = System.currentTimeMillis();
			Logger.debug("PluginAPI", "subscribe | id = " + instance.subscriptionId);
			// A parked create request goes to the new subscriber at once and is then cleared, so
			// it is delivered only once.
			if (instance.pendingCreate != null) {
				Logger.debug("PluginAPI", "subscribe | sending pending create object");
				PendingCreateObject pending = instance.pendingCreate;
				callback.onCreateObject(pending.extensionMimetype, pending.objectMimetype, pending.text, pending.extensionId, pending.streamId,
						pending.sender);
				instance.pendingCreate = null;
			}
			return instance.subscriptionId;
		}
	}

	/**
	 * Unsubscribes to plugin messages
	 * 
	 * @param callbackId
	 *            Unique callback id
	 */
	public static void unsubscribe(long callbackId) {
		synchronized (lock) {
			// Only the holder of the latest id can clear the subscriber; a stale id leaves it in
			// place. Resetting the id to 0 after a match turns a repeat call with the same id into
			// a no-op.
			if (instance.subscriptionId == callbackId) {
				instance.callback = null;
				Logger.debug("PluginAPI", "unsubscribe | id = " + instance.subscriptionId + " | callbackId = " + callbackId);
				instance.subscriptionId = 0;
			} else {
				Logger.debug("PluginAPI", "not unsubscribe | id = " + instance.subscriptionId + " | callbackId = " + callbackId);
			}
		}
	}

	/**
	 * Returns a plugins session's remote view
	 * 
	 * @param activity
	 *            {@link Activity}
	 * @param mimetype
	 *            Mimetype which will be rendered
	 * @param sessionId
	 *            Unique session id
	 */
	public static synchronized Object getSessionRemoteView(Activity activity, String mimetype, String sessionId) {
		return ExtensionsManager.getInstance(WmcApplication.getContext()).getSessionRemoteView(activity, mimetype, sessionId,
				instance.consumerReceiver);
	}

	/**
	 * Returns a list of plugins info available for settings
	 * 
	 * @return List of plugins info
	 */
	public static synchronized List<PluginExtensionInfo> getSettingsList() {
		List<PluginExtensionInfo> extensions = new ArrayList<PluginExtensionInfo>();
		// Lists only extensions whose mimetype PluginsInfoManager reports as enabled, each wrapped
		// in a PluginExtensionInfo copy.
		for (ExtensionInfo info : ExtensionsManager.getInstance(WmcApplication.getContext()).getAllExtensionsInfo()) {
			if (PluginsInfoManager.getInstance().isEnabledForMimeType(info.mimetype)) {
				extensions.add(new PluginExtensionInfo(info));
			}
		}
		return extensions;
	}

	public static synchronized PluginExtensionInfo getExtensionInfo(String mimeType) {
		ExtensionInfo info = ExtensionsManager.getInstance(WmcApplication.getContext()).getExtensionInfo(mimeType);
		// Returns null when no extension is registered for the mimetype.
		return info == null ? null : new PluginExtensionInfo(info);
	}

	/**
	 * Returns the plugins text for the create object action
	 * 
	 * @param info
	 *            Plugin info
	 * @return String representing text
	 */
	public static synchronized String getPluginCreateObjectText(ExtensionInfo info) {
		// A null info gives "". An empty CREATE_OBJECT label falls back to the plugin's own label.
		return info == null ? "" : TextUtils.isEmpty(info.getActionWithType("CREATE_OBJECT").label) ? info.label : info
				.getActionWithType("CREATE_OBJECT").label;
	}

	/**
	 * Returns the plugins drawable for the create object action
	 * 
	 * @param info
	 *            Plugin info
	 * @return Drawable representing icon
	 */
	public static synchronized Drawable getPluginCreateObjectIcon(ExtensionInfo info) {
		// A null info gives null; otherwise the CREATE_OBJECT action's icon id is resolved for
		// this mimetype.
		return info == null ? null : getPluginIcon(info.mimetype, info.getActionWithType("CREATE_OBJECT").icon);
	}

	public static synchronized Drawable getPluginIcon(String mimetype, Integer resId) {
		// Resource ids of zero or less return null without asking the manager.
		return resId > 0 ? ExtensionsManager.getInstance(WmcApplication.getContext()).getIcon(WmcApplication.getContext(), mimetype, resId)
				: null;
	}

	/**
	 * Executes the plugins create object action
	 * 
	 * @param activity
	 *            Activity which will be forwarded to the plugin application in order to receive a {@link Activity#onActivityResult(int, int,
	 *            Intent)} call when it has finished.
	 * @param info
	 *            Plugins info
	 * @param userId
	 *            Object's destination/origin
	 * @param userAlias
	 *            Object's destination/origin text
	 * @return true if output stream has been opened. false otherwise
	 */
	public static synchronized boolean startCreateObjectAction(Activity activity, ExtensionInfo info, String userId, String userAlias) {
		boolean result = false;
		// The file name is the current time in milliseconds, e.g. the temporary files path plus
		// "1234567890123.plugin".
		String filePath = StorageManager.getInstance().getTemporaryFilesPath() + System.currentTimeMillis() + ".plugin";
		FileStorePath storePath = new FileStorePath(filePath, FileStorePath.View.ORIGINAL);
		// info must not be null, since its mimetype is read for the log and the call.
		try {
			String me = AppUtils.getTelFormatUri(COMLibApp.comLibInstance().uri().builder(AppUtils.getMyPhoneNumber().getUsername()).build());
			Logger.debug("PluginAPI", "calling createObject | mimeType : " + info.mimetype + " | username : " + userId + " | bestMatch : "
					+ userAlias + " | filePath : " + filePath + " | me : " + me);
			result = ExtensionsManager.getInstance(activity).createObject(activity.getApplicationContext(), info.mimetype, me, userId, userAlias,
					new FileStoreOutputStream(storePath), filePath, instance.consumerReceiver);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Executes the plugins settings action
	 * 
	 * @param activity
	 *            Activity which will be forwarded to the plugin application in order to receive a {@link Activity#onActivityResult(int, int,
	 *            Intent)} call when it has finished.
	 * @param info
	 *            Plugins info
	 * @return true if intent has been sent. false otherwise
	 */
	public static synchronized boolean startSettingAction(Activity activity, ExtensionInfo info) {
		boolean result = false;
		// A null activity or info, no SETTINGS intent, a null send result, or any exception all
		// give false.
		if (activity != null && info != null) {
			Context context = activity.getApplicationContext();
			Intent intent = info.getIntentForAction(context, "SETTINGS", null);
			if (intent != null) {
				try {
					if (CommunicationHelper.sendIntent(context, intent, false) != null) {
						result = true;
					} else {
						Logger.warn("PluginAPI", "Could not start service.");
					}
				} catch (Exception e) {
					Logger.warn("PluginAPI", "Unable to open plugin setting.");
				}
			}
		}
		return result;
	}

	/**
	 * Deletes a plugins object
	 * 
	 * @param activity
	 *            Activity which will be forwarded to the plugin application in order to receive a {@link Activity#onActivityResult(int, int,
	 *            Intent)} call when it has finished.
	 * @param mimetype
	 *            Plugin object mimetype
	 * @param consumerId
	 *            Object's id
	 */
	public static synchronized void startDeleteObject(Activity activity, String mimetype, String consumerId) {
		Logger.debug("PluginAPI", "startDeleteObject | deleteObject | mimetype : " + mimetype + " | consumerId : " + consumerId);
		ExtensionsManager.getInstance(activity.getApplicationContext()).deleteObject(activity.getApplicationContext(), mimetype, consumerId);
	}

	/**
	 * Notifies plugin's to delete data from given user.
	 * 
	 * @param context
	 *            {@link Context}
	 * @param phoneNumber
	 *            User's phone number
	 */
	public static synchronized void startDeleteAllUserContent(Context context, String phoneNumber) {
		ExtensionsManager.getInstance(context).deleteAllUserContent(context, phoneNumber, instance.consumerReceiver);
	}

	/**
	 * Notifies the plugin to close the session with the specified id and user
	 * 
	 * @param activity
	 *            Activity which will be forwarded to the plugin application in order to receive a {@link Activity#onActivityResult(int,
	 *            int, Intent)} call when it has finished.
	 * @param mimetype
	 *            Plugin mimetype
	 * @param sessionId
	 *            Session's id
	 */

	public static synchronized void startCloseRolloutPluginAction(Activity activity, String mimetype, String sessionId) {
		// The manager takes sessionId before mimetype, the reverse of this method's parameters.
		ExtensionsManager.getInstance(activity.getApplicationContext()).closeSession(activity.getApplicationContext(), sessionId, mimetype);
	}

	/**
	 * Notifies the plugin to init
	 * 
	 * @param context
	 *            {@link Context}
	 */

	public static synchronized void initializePlugins(Context context) {
		// A null list means no extension needs initializing.
		List<ExtensionInfo> installedExtensions = ExtensionsManager.getInstance(context)
				.checkForExtensionInitialization(context);
		if (installedExtensions != null) {
			for (ExtensionInfo extensionInfo : installedExtensions) {
				ExtensionsManager.getInstance(context).initExtension(context, extensionInfo);
			}
		}
	}

	/**
	 * Returns the current sessions open
	 * 
	 * @return List of open sessions
	 */

	public static synchronized List<PluginSession> getCurrentAvailableSessions(String chatId) {
		List<PluginSession> sessions = new ArrayList<>();

		// A null or empty chatId returns an empty list without querying.
		if(!TextUtils.isEmpty(chatId)) {
			Cursor c = ExtensionsManager.getInstance(WmcApplication.getContext()).getActiveSessions(WmcApplication.getContext(), chatId);

			// Rows are read by column name, and the cursor is closed once the loop ends.
			if (c.moveToFirst()) {
				do {
					PluginSession session = new PluginSession(c.getString(c.getColumnIndex("session_id")), c.getString(c
							.getColumnIndex("session_user")), c.getString(c.getColumnIndex("session_title")),
							c.getString(c.getColumnIndex("session_subtitle")), c.getInt(c
									.getColumnIndex("session_icon")), c.getString(c
									.getColumnIndex("session_mimetype")));

					sessions.add(session);
				} while (c.moveToNext());
			}

			c.close();
		}

		return sessions;
	}

	/**
	 * Notifies when an incoming plugin message is received
	 * 
	 * @param messageId
	 *            Message's unique id
	 * @param sender
	 *            Message's sender id
	 * @param recipient
	 *            Message's recipient id
	 * @param senderName
	 *            Message's sender Name
	 * @param recipientName
	 *            Message's title
	 * @param iconId
	 *            Message's icon
	 * @param status
	 *            Message's uri
	 * @param preview
	 *            Message's notification text
	 * @param mimetype
	 *            Message's mimetype
	 * @param pluginFetchUrl
	 *            Message's fetch url
	 */
	static void notifyModifiedMessage(String messageId, String sender, String recipient, String senderName, String recipientName,
			String preview, Integer iconId, String status, String mimetype, String pluginFetchUrl, Bundle requestConfiguration) {
		// Like the other notify methods, the event is dropped when nobody is subscribed; nothing
		// is kept for later.
		synchronized (lock) {
			Logger.debug("PluginAPI", "onModifiedMessageReceived-> | id : " + messageId + " | messageSender : " + sender
					+ " | messageReceiver : " + recipient + " | title : " + recipientName + " | preview : " + preview + " | iconId : " + iconId
					+ " | uri : " + status + " | mimetype : " + mimetype + " | pluginFetchUrl : " + pluginFetchUrl);
			if (instance.callback != null) {
				instance.callback.onModifiedMessageReceived(messageId, sender, recipient, senderName, recipientName, preview, iconId, status,
						mimetype, pluginFetchUrl, requestConfiguration);
			}
		}
	}

	static void notifySessionStarted(String sessionId, String userId, String title, String subtitle, Integer icon, String mimetype) {
		synchronized (lock) {
			Logger.debug("PluginAPI", "onSessionStarted-> | sessionId : "
					+ sessionId + " | userId : "
					+ userId + " | title : "
					+ title + " | subtitle : "
					+ subtitle + " | icon : "
					+ icon + " | mimetype : "
					+ mimetype);
			if (instance.callback != null) {
				instance.callback.onSessionStarted(new PluginSession(sessionId, userId, title, subtitle, icon, mimetype));
			}
		}
	}

	static void notifySessionChanged(String sessionId, String userId, String title, String subtitle, Integer icon, String mimetype) {
		synchronized (lock) {
			Logger.debug("PluginAPI", "onSessionChanged-> | sessionId : "
					+ sessionId + " | userId : "
					+ userId + " | title : "
					+ title + " | subtitle : "
					+ subtitle + " | icon : "
					+ icon + " | mimetype : "
					+ mimetype);
			if (instance.callback != null) {
				instance.callback.onSessionChanged(new PluginSession(sessionId, userId, title, subtitle, icon, mimetype));
			}
		}
	}

	static void notifySessionClosed(String sessionId, String userId, String title, String subtitle, Integer icon, String mimetype) {
		synchronized (lock) {
			Logger.debug("PluginAPI", "onSessionClosed-> | sessionId : "
					+ sessionId + " | userId : "
					+ userId + " | title : "
					+ title + " | subtitle : "
					+ subtitle + " | icon : "
					+ icon + " | mimetype : "
					+ mimetype);
			if (instance.callback != null) {
				instance.callback.onSessionClosed(new PluginSession(sessionId, userId, title, subtitle, icon, mimetype));
			}
		}
	}

	/**
	 * Snapshot of a create request, kept until the next subscribe.
	 */
	private class PendingCreateObject {

		int requestType;
		String extensionMimetype;
		String objectMimetype;
		String text;
		String extensionId;
		String streamId;
		String sender;
		String filePath;

		PendingCreateObject(int requestType, String extensionMimetype, String objectMimetype, String text, String extensionId,
				String streamId, String sender, String filePath) {
			this.requestType = requestType;
			this.extensionMimetype = extensionMimetype;
			this.objectMimetype = objectMimetype;
			this.text = text;
			this.extensionId = extensionId;
			this.streamId = streamId;
			this.sender = sender;
			this.filePath = filePath;
		}
	}

	/**
	 * Exposes the same receiver used by the calls above, so events sent to it reach the current
	 * subscriber.
	 */
	public static ExtensionConsumerReceiver getExtensionReceiver() {
		return instance.consumerReceiver;
	}
}

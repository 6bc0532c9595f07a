/*
 * Handles results sent back after an action runs, and dispatches them on the
 * "action_extra_original_action" string. GET_REMOTE_VIEW results store RemoteViews, and session
 * URLs, in the RequestAndViewCache singleton before calling remoteViews or remoteSessionViews.
 * CREATE_OBJECT results unpack object details into createObject, and OBJECT_RECEIVED results call
 * objectReceived. onReceiveResult is final, so subclasses only supply the four abstract callbacks.
 * Results with any other action string are ignored.
 */
package com.garvivan.extension.library.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

/**
 * Class to receive result from extension manager after action has taken place.
 */
public abstract class ExtensionConsumerReceiver extends ResultReceiver {

	private static final String LOGTAG = ExtensionConsumerReceiver.class.getName();

	/**
	 * Bundle key for the stream id read in CREATE_OBJECT results.
	 */
	public static final String STREAM_ID = "pcr_extra_stream_id";

	/**
	 * When a Handler is given, ResultReceiver runs onReceiveResult on that Handler's thread.
	 */
	public ExtensionConsumerReceiver(Handler h) {
		super(h);
	}
	
	@Override
	protected final void onReceiveResult(int resultCode, Bundle resultData) {
		String original = resultData.getString("action_extra_original_action");
		String mime = resultData.getString("action_extra_mimetype");
		String objectMime = resultData.getString("action_extra_object_mimetype");
		String[] objectIds = null;
		String[] sessionids = null;
		if (objectIds == null) {
			// A single id is wrapped in a one-element array so the loops below handle it.
			String single = resultData.getString("object_id");
			if (single != null) {
				objectIds = new String[]{single};
			}
		}
		if (sessionids == null) {
			String single = resultData.getString("session_id");
			if (single != null) {
				sessionids = new String[]{single};
			}
		}
		if ("GET_REMOTE_VIEW".equals(original)) {
			// Object ids take precedence; session ids are used only when no object id is present.
			// A result code other than RESULT_OK produces no callback.
			if (objectIds != null && objectIds.length > 0) {
				if (resultCode == Activity.RESULT_OK) {
					Parcelable[] bundle = resultData.getParcelableArray("action_extra_remoteviews");
					if (bundle != null) {
						// Ids and views are paired by index. With two ids and one view, the second
						// id is logged as "Wrong remoteview returned: null" and skipped.
						for (int i = 0; i < objectIds.length; i++) {
							if (i < bundle.length && bundle[i] instanceof RemoteViews) {
								RequestAndViewCache.getInstance().setObjectRemoteView(objectIds[i], mime, (RemoteViews) bundle[i]);
								remoteViews(objectIds[i], mime, (RemoteViews) bundle[i]);
							} else {
								Log.e(LOGTAG, "Wrong remoteview returned: " + (i < bundle.length ? bundle[i] : null));
							}
						}
					} else {
						Log.e(LOGTAG, "No Remoteviews returned!");
					}
				}
			} else if (sessionids != null && sessionids.length > 0) {
				if (resultCode == Activity.RESULT_OK) {
					Parcelable[] bundle = resultData.getParcelableArray("action_extra_remoteviews");
					String[] urls = resultData.getStringArray("action_extra_webview_url");
					// Both arrays are required. An id with a URL but no usable view is still
					// cached and reported with null views, provided the URL is non-empty.
					if (bundle != null && urls != null) {
						for (int i = 0; i < sessionids.length; i++) {
							if (i < urls.length) {
								if (i < bundle.length && bundle[i] instanceof RemoteViews) {
									RequestAndViewCache.getInstance().setSessionRemoteView(sessionids[i], mime, (RemoteViews) bundle[i], urls[i]);
									remoteSessionViews(sessionids[i], mime, (RemoteViews) bundle[i], urls[i]);
								} else {
									//No remote view, cache the url only
									if (!TextUtils.isEmpty(urls[i])) {
										RequestAndViewCache.getInstance().setSessionRemoteView(sessionids[i], mime, null, urls[i]);
										remoteSessionViews(sessionids[i], mime, null, urls[i]);
									}
								}
							} else {
								Log.e(LOGTAG, "Invalid session urls");
							}
						}
					} else {
						Log.e(LOGTAG, "No Session Remoteviews returned (or url array invalid)!");
					}
				}
			}
		} else if ("CREATE_OBJECT".equals(original)) {
			Log.d(getClass().getName(), "Create object received with result " + resultData);
			String id = null;
			String streamId = null;
			String sender = null;
			String receiver = null;
			String text = resultData.getString("action_extra_text");
			if (resultData != null) {
				id = resultData.getString("object_id");
				streamId = resultData.getString(STREAM_ID);
				sender = resultData.getString("action_extra_sender");
				receiver = resultData.getString("action_extra_receiver");
				// An empty receiver falls back to action_extra_user_id.
				if (TextUtils.isEmpty(receiver)) {
					receiver = resultData.getString("action_extra_user_id");
				}
			}
			// Called whatever the result code, which is passed through for the subclass to check.
			createObject(resultCode, mime, objectMime, text, id, streamId, sender, receiver);
		} else if ("OBJECT_RECEIVED".equals(original)) {
			String originalObjectId = resultData.getString("action_extra_original_id");
			// On success objectReceived is called once per object id. On failure it is called once
			// with a null resultId.
			if (resultCode == Activity.RESULT_OK) {
				if (objectIds != null) {
					for (String objectId : objectIds) {
						objectReceived(objectId, originalObjectId, mime);
					}
				}
			} else {
				objectReceived(null, originalObjectId, mime);
			}
		}
	}

	@Override
	public void send(int resultCode, Bundle resultData) {
		super.send(resultCode, resultData);
	}

	public abstract void remoteViews(String objectId, String mimetype, RemoteViews views);

	public abstract void remoteSessionViews(String sessionId, String mimetype, RemoteViews views, String url);
	
	public abstract void createObject(int resultCode, String mimetype, String objectMimetype, String text, String id, String streamId, String sender, String receiver);
	
	public abstract void objectReceived(String resultId, String originalId, String objectMIMETYPE);
}

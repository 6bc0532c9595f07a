package com.garvivan.extension.library.broadcast;

import android.content.Intent;
import android.os.Bundle;

/**
 * Reads the extension broadcasts back from their intents. Each method returns null when the
 * intent's action is not its kind.
 */
public final class BroadcastUtils {

	private BroadcastUtils() {
	}

	public static RefreshViewsBroadcast createRefreshViewsBroadcastFromIntent(Intent intent) {
		if (intent == null || !RefreshViewsBroadcast.ACTION.equals(intent.getAction())) {
			return null;
		}
		return new RefreshViewsBroadcast(intent.getStringExtra(RefreshViewsBroadcast.MIMETYPE));
	}

	/**
	 * @return a {@link MessageBroadcast} for the message actions, an {@link ObjectBroadcast} for the
	 * object actions, else null
	 */
	public static ObjectBroadcast createFromBroadcastIntent(Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return null;
		}
		String action = intent.getAction();
		String[] ids = intent.getStringArrayExtra(ObjectBroadcast.IDS);
		String senderPackagename = intent.getStringExtra(ObjectBroadcast.SENDER_PACKAGENAME);
		String mimetype = intent.getStringExtra(ObjectBroadcast.MIMETYPE);
		String title = intent.getStringExtra(ObjectBroadcast.TITLE);
		String preview = intent.getStringExtra(ObjectBroadcast.PREVIEW);
		Integer iconId = (Integer) intent.getSerializableExtra(ObjectBroadcast.ICON_ID);
		String uri = intent.getStringExtra(ObjectBroadcast.URI);
		String fetchUrl = intent.getStringExtra(ObjectBroadcast.EXTENSION_FETCH_URL);
		Bundle extraInfos = intent.getBundleExtra(ObjectBroadcast.EXTRA_INFOS);
		if (MessageBroadcast.BROADCAST_ACTION_MESSAGE_NEW.equals(action)
				|| MessageBroadcast.BROADCAST_ACTION_MESSAGE_MODIFIED.equals(action)
				|| MessageBroadcast.BROADCAST_ACTION_MESSAGE_DELETED.equals(action)) {
			return new MessageBroadcast(ids, senderPackagename, mimetype,
					intent.getStringExtra(MessageBroadcast.MSG_SENDER),
					intent.getStringExtra(MessageBroadcast.MSG_RECEIVER),
					title, preview, uri, iconId, fetchUrl,
					(Boolean) intent.getSerializableExtra(MessageBroadcast.USER_NOTIFIED), extraInfos,
					(Long) intent.getSerializableExtra(MessageBroadcast.TIMESTAMP),
					intent.getStringExtra(MessageBroadcast.SESSION_ID));
		}
		if (ObjectBroadcast.BROADCAST_ACTION_OBJECT_NEW.equals(action)
				|| ObjectBroadcast.BROADCAST_ACTION_OBJECT_MODIFIED.equals(action)
				|| ObjectBroadcast.BROADCAST_ACTION_OBJECT_DELETED.equals(action)) {
			return new ObjectBroadcast(ids, senderPackagename, mimetype, title, preview, iconId, uri, fetchUrl, extraInfos);
		}
		return null;
	}

	public static ShowMessageBroadcast createShowMessageBroadcastFromIntent(Intent intent) {
		if (intent == null || !ShowMessageBroadcast.ACTION.equals(intent.getAction())) {
			return null;
		}
		return new ShowMessageBroadcast(intent.getStringExtra(ShowMessageBroadcast.ID),
				intent.getStringExtra(ShowMessageBroadcast.MIMETYPE),
				intent.getStringExtra(ShowMessageBroadcast.SENDER));
	}

	public static SessionBroadcast createSessionBroadcastFromIntent(Intent intent) {
		if (intent == null || intent.getAction() == null) {
			return null;
		}
		SessionBroadcast.Action action;
		switch (intent.getAction()) {
		case SessionBroadcast.BROADCAST_ACTION_SESSION_NEW:
			action = SessionBroadcast.Action.OPEN;
			break;
		case SessionBroadcast.BROADCAST_ACTION_SESSION_MODIFIED:
			action = SessionBroadcast.Action.MODIFIED;
			break;
		case SessionBroadcast.BROADCAST_ACTION_SESSION_CLOSE:
			action = SessionBroadcast.Action.CLOSE;
			break;
		default:
			return null;
		}
		return new SessionBroadcast(intent.getStringExtra(SessionBroadcast.SESSION_ID),
				intent.getStringExtra(SessionBroadcast.MIMETYPE),
				intent.getStringExtra(SessionBroadcast.USER_ID),
				intent.getStringExtra(SessionBroadcast.TITLE),
				intent.getStringExtra(SessionBroadcast.SUBTITLE),
				(Integer) intent.getSerializableExtra(SessionBroadcast.ICON), action);
	}
}

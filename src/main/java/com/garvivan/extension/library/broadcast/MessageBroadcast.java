package com.garvivan.extension.library.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * An object broadcast about a message exchanged between two users: it adds the sender and
 * receiver addresses and whether the user was already notified.
 */
public class MessageBroadcast extends ObjectBroadcast {

	public static final String BROADCAST_ACTION_MESSAGE_NEW = "com.garvivan.extensions.message.new";
	public static final String BROADCAST_ACTION_MESSAGE_MODIFIED = "com.garvivan.extensions.message.modified";
	public static final String BROADCAST_ACTION_MESSAGE_DELETED = "com.garvivan.extensions.message.deleted";

	public static final String MSG_SENDER = "msg_sender";
	public static final String MSG_RECEIVER = "msg_receiver";
	public static final String USER_NOTIFIED = "user_notified";
	public static final String TIMESTAMP = "timestamp";
	public static final String SESSION_ID = "session_id";

	public String msgSender;
	public String msgReceiver;
	public Boolean userNotified;
	public Long timestamp;
	public String sessionId;

	public MessageBroadcast(String id, String senderPackagename, String mimetype, String msgSender, String msgReceiver,
			String title, String preview, String uri, Integer iconId, String extensionFetchUrl, Boolean userNotified,
			Bundle extraInfos, Long timestamp, String sessionId) {
		this(id == null ? null : new String[]{id}, senderPackagename, mimetype, msgSender, msgReceiver, title, preview,
				uri, iconId, extensionFetchUrl, userNotified, extraInfos, timestamp, sessionId);
	}

	public MessageBroadcast(String[] ids, String senderPackagename, String mimetype, String msgSender, String msgReceiver,
			String title, String preview, String uri, Integer iconId, String extensionFetchUrl, Boolean userNotified,
			Bundle extraInfos, Long timestamp, String sessionId) {
		super(ids, senderPackagename, mimetype, title, preview, iconId, uri, extensionFetchUrl, extraInfos);
		this.msgSender = msgSender;
		this.msgReceiver = msgReceiver;
		this.userNotified = userNotified;
		this.timestamp = timestamp;
		this.sessionId = sessionId;
	}

	@Override
	public Intent createBroadcastIntent(Context context, Actions action) {
		Intent intent = super.createBroadcastIntent(context, action);
		intent.putExtra(MSG_SENDER, msgSender);
		intent.putExtra(MSG_RECEIVER, msgReceiver);
		intent.putExtra(USER_NOTIFIED, userNotified);
		intent.putExtra(TIMESTAMP, timestamp);
		intent.putExtra(SESSION_ID, sessionId);
		return intent;
	}

	@Override
	protected String getAction(Actions action) {
		switch (action) {
		case MODIFIED:
			return BROADCAST_ACTION_MESSAGE_MODIFIED;
		case DELETED:
			return BROADCAST_ACTION_MESSAGE_DELETED;
		default:
			return BROADCAST_ACTION_MESSAGE_NEW;
		}
	}
}

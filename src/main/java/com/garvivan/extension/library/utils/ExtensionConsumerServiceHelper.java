/*
 * Declares callbacks an implementer fills in to react to messages, objects and sessions, each
 * reported as new, modified, or deleted or closed, plus hooks to show one message and refresh
 * views for a mimetype. The interface itself fixes no order of calls.
 */
package com.garvivan.extension.library.utils;

import android.content.Context;
import android.os.Bundle;

public interface ExtensionConsumerServiceHelper {

	/**
	 * Only the two "new" callbacks return a String, whose meaning is left to implementers and
	 * callers; this one alone also takes userNotified.
	 */
	public abstract String newMessageReceived(Context context, String id, String msgSender, String msgReceiver, String sender, String title, String preview, Integer iconId, String uri, String mimetype, String extensionFetchUrl, Boolean userNotified, Bundle extraInfos);

	public abstract void modifiedMessageReceived(Context context, String id, String msgSender, String msgReceiver, String sender, String title, String preview, Integer iconId, String uri, String mimetype, String extensionFetchUrl, Bundle extraInfos);

	public abstract void deletedMessageReceived(Context context, String id, String msgSender, String msgReceiver, String sender, String title, String preview, Integer iconId, String uri, String mimetype, String extensionFetchUrl, Bundle extraInfos);

	/**
	 * Object callbacks take the message fields minus msgSender and msgReceiver.
	 */
	public abstract String newObjectReceived(Context context, String id, String sender, String title, String preview, Integer iconId, String uri, String mimetype, String extensionFetchUrl, Bundle extraInfos);

	public abstract void modifiedObjectReceived(Context context, String id, String sender, String title, String preview, Integer iconId, String uri, String mimetype, String extensionFetchUrl, Bundle extraInfos);

	public abstract void deletedObjectReceived(Context context, String id, String sender, String title, String preview, Integer iconId, String uri, String mimetype, String extensionFetchUrl, Bundle extraInfos);

	/**
	 * Gets only identifying fields, not the full payload.
	 */
	public abstract void showMessageReceived(Context context, String id, String mimetype, String sender);

	public abstract void refreshViews(Context context, String mimetype);

	/**
	 * Session callbacks take sessionId and subtitle instead of id, preview, uri, fetch URL and
	 * extras.
	 */
	public abstract void newSessionReceived(Context context, String sessionId, String sender, String title, String subtitle, Integer iconId, String mimetype);

	public abstract void modifiedSessionReceived(Context context, String sessionId, String sender, String title, String subtitle, Integer iconId, String mimetype);

	public abstract void closedSessionReceived(Context context, String sessionId, String sender, String title, String subtitle, Integer iconId, String mimetype);


}

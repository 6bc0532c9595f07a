/*
 * Carries the details of one session and turns them into an Intent whose action string says
 * whether the session was opened, closed or modified. Callers set the public fields, usually
 * through the constructor, and then call createBroadcastIntent. A receiver reads the values back
 * using the extra key constants declared here.
 */
package com.garvivan.extension.library.broadcast;

import android.content.Intent;

public class SessionBroadcast {

	public enum Action {OPEN, CLOSE, MODIFIED};

	/**
	 * Each Action value maps to one of these three strings in createBroadcastIntent, with OPEN
	 * mapping to the session.new string.
	 */
	public static final String BROADCAST_ACTION_SESSION_NEW = "com.garvivan.extensions.session.new";
	public static final String BROADCAST_ACTION_SESSION_CLOSE = "com.garvivan.extensions.session.close";
	public static final String BROADCAST_ACTION_SESSION_MODIFIED = "com.garvivan.extensions.session.modified";
	
	public static final String SESSION_ID = "session_id";
	public static final String MIMETYPE = "mimetype";
	public static final String USER_ID = "user_id";
	public static final String TITLE = "title";
	public static final String ICON = "icon";
	public static final String SUBTITLE = "subtitle";
	
	public String sessionId;
	public String mimetype;
	public String userId;
	public String title;
	public String subtitle;
	/**
	 * Boxed, so a missing icon can be passed as null and is then put into the intent as a null
	 * extra.
	 */
	public Integer icon;
	public Action myAction;
	
	/**
	 * Constructor
	 * 
	 * @param sessionId
	 * @param mimetype
	 * @param userId
	 * @param title
	 * @param subtitle
	 * @param icon
	 * @param myAction
	 */
	public SessionBroadcast(String sessionId, String mimetype, String userId, String title, String subtitle, Integer icon, Action myAction) {
		this.sessionId = sessionId;
		this.mimetype = mimetype;
		this.userId = userId;
		this.title = title;
		this.subtitle = subtitle;
		this.myAction = myAction;
		this.icon = icon;
	}

	/**
	 * @return the broadcastIntent
	 */
	public Intent createBroadcastIntent() {
		Intent broadcastIntent = new Intent();
		broadcastIntent.putExtra(SESSION_ID, sessionId);
		broadcastIntent.putExtra(MIMETYPE, mimetype);
		broadcastIntent.putExtra(USER_ID, userId);
		broadcastIntent.putExtra(TITLE, title);
		broadcastIntent.putExtra(SUBTITLE, subtitle);
		broadcastIntent.putExtra(ICON, icon);
		
		// myAction must be non-null, because switching on a null enum throws NullPointerException.
		// Every Action constant has a case, so each returned intent gets an action.
		switch (myAction) {
		case MODIFIED:
			broadcastIntent.setAction(SessionBroadcast.BROADCAST_ACTION_SESSION_MODIFIED);
			break;
		case OPEN:
			broadcastIntent.setAction(SessionBroadcast.BROADCAST_ACTION_SESSION_NEW);
			break;
		case CLOSE:
			broadcastIntent.setAction(SessionBroadcast.BROADCAST_ACTION_SESSION_CLOSE);
			break;
		}
		
		return broadcastIntent;
	}

}

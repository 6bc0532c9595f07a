/*
 * Immutable value describing one plugin session, which PluginApi builds from active-session cursor
 * rows and from session start, change and close notifications. All fields are String or Integer,
 * so Java serialization can write the whole object.
 */
package com.calmetra.wmc.plugin;

import java.io.Serializable;

/**
 * This class represents a plugin's session
 * 
 */
public class PluginSession implements Serializable {

	private String sessionId;
	private String userId;
	private String sessionTitle;
	private String sessionSubtitle;
	private Integer icon;
	private String mimeType;

	public PluginSession(String sessionId, String userId, String sessionTitle, String sessionSubtitle, Integer icon, String mimeType) {
		super();
		this.sessionId = sessionId;
		this.userId = userId;
		this.sessionTitle = sessionTitle;
		this.sessionSubtitle = sessionSubtitle;
		this.icon = icon;
		this.mimeType = mimeType;
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public String getSessionTitle() {
		return sessionTitle;
	}

	public String getSessionSubtitle() {
		return sessionSubtitle;
	}

	public Integer getIcon() {
		return icon;
	}

	public String getMimeType() {
		return mimeType;
	}
}

package com.garvivan.extension.library.broadcast;

import android.content.Intent;

/**
 * Asks the consumer to drop its cached views and draw them again: those of one extension, or all
 * of them when the mimetype is null.
 */
public class RefreshViewsBroadcast {

	public static final String ACTION = "com.garvivan.extensions.refresh";
	public static final String MIMETYPE = "mimetype";

	public String mimetype;

	public RefreshViewsBroadcast(String mimetype) {
		this.mimetype = mimetype;
	}

	public Intent createBroadcastIntent() {
		Intent intent = new Intent(ACTION);
		intent.putExtra(MIMETYPE, mimetype);
		return intent;
	}
}

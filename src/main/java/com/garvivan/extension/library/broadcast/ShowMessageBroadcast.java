/*
 * Packs a message id, its mimetype and its sender into an Intent with the fixed message.show
 * action. The key constants here serve as the extra names a receiver reads them back with.
 */
package com.garvivan.extension.library.broadcast;

import android.content.Intent;

public class ShowMessageBroadcast {
	public static final String ACTION = "com.garvivan.extensions.message.show";
	public static final String ID = "id";
	public static final String MIMETYPE = "mimetype";
	public static final String SENDER = "sender";

	public String id;
	public String mimetype;
	public String sender;

	public ShowMessageBroadcast(String id, String mimetype, String sender) {
		this.id = id;
		this.mimetype = mimetype;
		this.sender = sender;
	}

	public Intent createBroadcastIntent() {
		Intent intent = new Intent(ACTION);
		intent.putExtra(ID, id);
		intent.putExtra(MIMETYPE, mimetype);
		intent.putExtra(SENDER, sender);
		return intent;
	}

}

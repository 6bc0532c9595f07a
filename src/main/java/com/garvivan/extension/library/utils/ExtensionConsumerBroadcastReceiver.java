/*
 * Routes incoming broadcasts. Intents that parse as a refresh-views, message, show-message or
 * session broadcast are forwarded unchanged to the consumer service class through
 * CommunicationHelper, and any other intent goes to ExtensionManagerBroadcastReceiver's handling.
 * The checks run in a fixed order, and the first parser that succeeds decides the route.
 */
package com.garvivan.extension.library.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garvivan.extension.library.broadcast.BroadcastUtils;
import com.garvivan.extension.library.broadcast.MessageBroadcast;
import com.garvivan.extension.library.broadcast.ObjectBroadcast;
import com.garvivan.extension.library.broadcast.SessionBroadcast;
import com.garvivan.extension.library.broadcast.ShowMessageBroadcast;
import com.garvivan.extension.manager.ExtensionManagerBroadcastReceiver;

/**
 * Receiver class for external listening and plugin
 */
public abstract class ExtensionConsumerBroadcastReceiver extends ExtensionManagerBroadcastReceiver {
	
	private static final String LOGTAG = ExtensionConsumerBroadcastReceiver.class.getName();
	
	/**
	 * A null ComponentName from sendIntent is only logged. It covers both an unresolved service
	 * and a start that failed inside CommunicationHelper.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		if (BroadcastUtils.createRefreshViewsBroadcastFromIntent(intent) != null) {
			//Send as NOT foreground
			ComponentName cn = CommunicationHelper.sendIntent(context, intent, getExtensionConsumerServiceClass(), true);
			if (cn == null) {
				Log.w(LOGTAG, "Cannot find extension consumer service. Have you declared it in the manifest?");
			}
		} else {
			ObjectBroadcast obj = BroadcastUtils.createFromBroadcastIntent(intent);
			if (obj instanceof MessageBroadcast) {
				//Send as NOT foreground
				ComponentName cn = CommunicationHelper.sendIntent(context, intent, getExtensionConsumerServiceClass(), true);
				if (cn == null) {
					Log.w(LOGTAG, "Cannot find extension consumer service. Have you declared it in the manifest?");
				}
			} else {
				ShowMessageBroadcast smb = BroadcastUtils.createShowMessageBroadcastFromIntent(intent);
				if (smb != null) {
					ComponentName cn = CommunicationHelper.sendIntent(context, intent, getExtensionConsumerServiceClass(), true);
					if (cn == null) {
						Log.w(LOGTAG, "Cannot find extension consumer service. Have you declared it in the manifest?");
					}
				} else {
					SessionBroadcast sesb = BroadcastUtils.createSessionBroadcastFromIntent(intent);
					if (sesb != null) {
						ComponentName cn = CommunicationHelper.sendIntent(context, intent, getExtensionConsumerServiceClass(), true);
						if (cn == null) {
							Log.w(LOGTAG, "Cannot find extension consumer service. Have you declared it in the manifest?");
						}
					} else {
						// Only intents matched by none of the four parsers reach the superclass.
						super.onReceive(context, intent);
					}
				}
			}
		}
	}
}

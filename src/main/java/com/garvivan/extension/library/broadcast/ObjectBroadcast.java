package com.garvivan.extension.library.broadcast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * An extension's object that was created, modified or deleted, told to the consumer app by a
 * broadcast. {@link BroadcastUtils#createFromBroadcastIntent(Intent)} reads it back.
 */
public class ObjectBroadcast {

	public enum Actions {NEW, MODIFIED, DELETED}

	public static final String BROADCAST_ACTION_OBJECT_NEW = "com.garvivan.extensions.object.new";
	public static final String BROADCAST_ACTION_OBJECT_MODIFIED = "com.garvivan.extensions.object.modified";
	public static final String BROADCAST_ACTION_OBJECT_DELETED = "com.garvivan.extensions.object.deleted";

	public static final String IDS = "ids";
	public static final String SENDER_PACKAGENAME = "sender_packagename";
	public static final String MIMETYPE = "mimetype";
	public static final String TITLE = "title";
	public static final String PREVIEW = "preview";
	public static final String ICON_ID = "icon_id";
	public static final String URI = "uri";
	public static final String EXTENSION_FETCH_URL = "extension_fetch_url";
	public static final String EXTRA_INFOS = "extra_infos";

	public String[] ids;
	public String senderPackagename;
	public String mimetype;
	public String title;
	public String preview;
	public Integer iconId;
	public String uri;
	public String extensionFetchUrl;
	public Bundle extraInfos;

	public ObjectBroadcast(String[] ids, String senderPackagename, String mimetype, String title, String preview,
			Integer iconId, String uri, String extensionFetchUrl, Bundle extraInfos) {
		this.ids = ids;
		this.senderPackagename = senderPackagename;
		this.mimetype = mimetype;
		this.title = title;
		this.preview = preview;
		this.iconId = iconId;
		this.uri = uri;
		this.extensionFetchUrl = extensionFetchUrl;
		this.extraInfos = extraInfos;
	}

	/**
	 * The sender package defaults to the calling app's package.
	 */
	public Intent createBroadcastIntent(Context context, Actions action) {
		Intent intent = new Intent(getAction(action));
		intent.putExtra(IDS, ids);
		intent.putExtra(SENDER_PACKAGENAME, senderPackagename != null ? senderPackagename : context.getPackageName());
		intent.putExtra(MIMETYPE, mimetype);
		intent.putExtra(TITLE, title);
		intent.putExtra(PREVIEW, preview);
		intent.putExtra(ICON_ID, iconId);
		intent.putExtra(URI, uri);
		intent.putExtra(EXTENSION_FETCH_URL, extensionFetchUrl);
		intent.putExtra(EXTRA_INFOS, extraInfos);
		return intent;
	}

	protected String getAction(Actions action) {
		switch (action) {
		case MODIFIED:
			return BROADCAST_ACTION_OBJECT_MODIFIED;
		case DELETED:
			return BROADCAST_ACTION_OBJECT_DELETED;
		default:
			return BROADCAST_ACTION_OBJECT_NEW;
		}
	}
}

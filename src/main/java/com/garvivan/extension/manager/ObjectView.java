package com.garvivan.extension.manager;

import android.os.Bundle;
import android.widget.RemoteViews;

/**
 * Object View: holds remote views and an object bundle, together with a
 * loading flag.
 */
public class ObjectView {

	private final boolean mIsLoading;

	private final RemoteViews mRemoteViews;

	private final Bundle mObjectBundle;

	public ObjectView(boolean isLoading, RemoteViews remoteViews,
			Bundle objectBundle) {
		super();
		mIsLoading = isLoading;
		mRemoteViews = remoteViews;
		mObjectBundle = objectBundle;
	}

	public boolean isLoading() {
		return mIsLoading;
	}

	public RemoteViews getRemoteViews() {
		return mRemoteViews;
	}

	public Bundle getObjectBundle() {
		return mObjectBundle;
	}

}

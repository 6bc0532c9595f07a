package com.garvivan.extension.library.configuration;

import android.app.Activity;
import android.content.Context;

/**
 * Lets the consumer app record and answer the runtime permission requests of its internal
 * extensions.
 */
public interface IPermissionHandler {

	void onPermissionRequestedByInternalExtension(Context context, String permission);

	boolean isPermissionDeniedPermanentlyForInternalExtension(Activity activity, String permission);
}

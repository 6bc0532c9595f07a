package com.garvivan.extension.library.configuration;

import android.content.Context;

import com.garvivan.extension.library.utils.ExtensionEndorser;

import java.util.Collection;
import java.util.List;

/**
 * Settings of a consumer app, given by its ExtensionConsumerService: which extensions are trusted
 * (signature and endorsement checks, endorser keys) and how user addresses are anonymized.
 */
public abstract class ExtensionConsumerConfiguration {

	public abstract boolean isSignatureCheckEnabled(Context context);

	public abstract boolean isEndorsementEnabled(Context context);

	public abstract List<ExtensionEndorser> getExtensionEndorsers(Context context);

	public abstract String getAnonymizerSalt(Context context);

	public abstract Collection<String> getNestedUriParametersToAnonymize(Context context);

	public abstract boolean isAlwaysAnonymizeEnabled(Context context);

	public abstract boolean isAnonymizerLogsEnabled(Context context);

	public abstract ILog getLogger(Context context);

	public abstract IPermissionHandler getPermissionHandler(Context context);
}

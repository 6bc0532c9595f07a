/*
 * Saves a Configuration as seven keys in a private SharedPreferences file, rebuilds it from those
 * keys, and reports when the client version has changed. getConfiguration rebuilds a Configuration
 * only when isSetup finds all seven keys, and returns null otherwise. isUpgrade compares against
 * what is cached now, so it must run before setConfiguration overwrites the cache, as SecLib.init
 * does.
 */
package com.ixvoza.lib.sec.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.utils.SharedPreferencesUtils;

import java.security.InvalidParameterException;

public final class ConfigurationCache {
	public static final String PREFS_FILE = "seclib_configuration";

	private static final String KEY_APPLICATION_ID = "KEY_APPLICATION_ID";
	private static final String KEY_CLIENT_VERSION = "KEY_CLIENT_VERSION";
	private static final String KEY_ENVIRONMENT = "KEY_ENVIRONMENT";
	private static final String KEY_LOGGING = "KEY_LOGGING";
	private static final String KEY_CRASH_HANDLER = "KEY_CRASH_HANDLER";
	private static final String KEY_CLIENT_ID = "KEY_CLIENT_ID";
	private static final String KEY_CLIENT_SECRET = "KEY_CLIENT_SECRET";

	private final SharedPreferences mSharedPreferences;
	
	public ConfigurationCache(Context context) {
		if (context == null) {
			// Failing here means mSharedPreferences is never null in any other method.
			throw new InvalidParameterException();
		}

		// The file name is fixed, so every instance reads the same file and sees values written by
		// any other instance.
		mSharedPreferences = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
	}
	
	/**
	 * A single missing key makes this false, so getConfiguration returns null and
	 * SecLib.setContext throws IllegalStateException.
	 */
	public boolean isSetup() {
		return mSharedPreferences.contains(KEY_APPLICATION_ID) &&
				mSharedPreferences.contains(KEY_CLIENT_VERSION) &&
				mSharedPreferences.contains(KEY_ENVIRONMENT) &&
				mSharedPreferences.contains(KEY_LOGGING) &&
                mSharedPreferences.contains(KEY_CRASH_HANDLER) &&
				mSharedPreferences.contains(KEY_CLIENT_ID) &&
				mSharedPreferences.contains(KEY_CLIENT_SECRET);
	}

	public void setConfiguration(Configuration configuration) {
		if (configuration == null) {
			throw new InvalidParameterException("configuration must not be NULL");
		}
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.putString(KEY_APPLICATION_ID, configuration.getAppId());
		editor.putString(KEY_CLIENT_VERSION, configuration.getClientVersion());
		// Stored by enum name so that getConfiguration can restore it with Env.valueOf; renaming a
		// constant makes valueOf throw for values cached under the old name.
		editor.putString(KEY_ENVIRONMENT, configuration.getEnvironment().name());
		editor.putString(KEY_CLIENT_ID, configuration.getClientId());
		editor.putString(KEY_CLIENT_SECRET, configuration.getClientSecret());
		editor.putBoolean(KEY_LOGGING, configuration.isLoggingEnabled());
		editor.putBoolean(KEY_CRASH_HANDLER, configuration.isCrashHandler());
		
		SharedPreferencesUtils.apply(editor);
	}

	public Configuration getConfiguration() {
		Configuration result = null;
		
		if(isSetup()) {
			// The null and true fallbacks are never used, because isSetup has already confirmed
			// that each key exists.
			result = new Configuration(mSharedPreferences.getString(KEY_APPLICATION_ID, null),
                    mSharedPreferences.getString(KEY_CLIENT_VERSION, null),
					Configuration.Env.valueOf(mSharedPreferences.getString(KEY_ENVIRONMENT, null)),
					mSharedPreferences.getString(KEY_CLIENT_ID, null),
					mSharedPreferences.getString(KEY_CLIENT_SECRET, null),
					mSharedPreferences.getBoolean(KEY_LOGGING, true),
					mSharedPreferences.getBoolean(KEY_CRASH_HANDLER, true));
		}
		
		return result;
	}

	/**
	 * <p> The "upgrade" considers only Client Version.
	 * @param newConfiguration
	 * @return the cached client version if it differs from the new one, null otherwise
	 */
	public String isUpgrade(Configuration newConfiguration) {
		String fromVersion = null;
		if (newConfiguration == null) {
			throw new InvalidParameterException("newConfiguration must not be NULL");
		}

		Configuration oldConfiguration = getConfiguration();  // can be null
		// Only the client version is compared, so changing the environment or the credentials is
		// not an upgrade; for example, cached "1.2[12]" against new "1.3[13]" returns "1.2[12]",
		// while an equal version or an empty cache returns null.
		if(oldConfiguration != null && !oldConfiguration.getClientVersion().equals(newConfiguration.getClientVersion())) {
			fromVersion = oldConfiguration.getClientVersion();
		}

		return fromVersion;
	}
}

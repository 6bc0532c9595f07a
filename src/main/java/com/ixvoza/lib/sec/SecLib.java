package com.ixvoza.lib.sec;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixvoza.lib.sec.cache.ConfigurationCache;
import com.ixvoza.lib.sec.crash.CrashHandler;
import com.ixvoza.lib.sec.service.ILogsManager;
import com.ixvoza.lib.sec.service.LogsManager;
import com.ixvoza.lib.sec.utils.BuildUtils;
import com.ixvoza.lib.sec.utils.LogUtils;

/**
 * Static entry point of the library: configuration, user state and event logging.
 */
public final class SecLib {
	
	/**
	 * Delegate for all logging operations; created on init() or setContext().
	 */
	private static ILogsManager sLogsManager = null;
	/**
	 * Kept apart from the configuration so setContext() and the not-initialized messages can use
	 * the flag even when no logs manager exists.
	 */
	private static boolean sDebugLogging = false;
	
	private SecLib() {
		// hidden
	}

	/**
	 * Initializes the library without client credentials.
	 * @param context any context of the application
	 * @param environment environment to configure the library for
	 * @param debugLogging whether debug logging is enabled
	 * @param crashHandler whether the crash handler is installed
	 */
	public static void init(Context context, Configuration.Env environment, boolean debugLogging, boolean crashHandler) {
		init(context, environment, null, null, debugLogging, crashHandler);
	}

	/**
	 * Initializes the library with client credentials and the application's own package name.
	 */
	public static void init(Context context, Configuration.Env environment, String clientId, String clientSecret, boolean debugLogging, boolean crashHandler) {
		init(context, environment, clientId, clientSecret, debugLogging, crashHandler, null);
	}

	/**
	 * Initializes the library. The configuration is cached, and an "application-upgrade" event is logged
	 * when the client version differs from the cached one.
	 * @param packageName package name used for the application id, or null to use the application's own
	 */
	public static void init(Context context, Configuration.Env environment, String clientId, String clientSecret, boolean debugLogging, boolean crashHandler, String packageName) {
		if (context == null) {
			throw new IllegalArgumentException("context must not be NULL");
		}
		if (environment == null) {
			throw new IllegalArgumentException("environment must not be NULL");
		}

		sDebugLogging = debugLogging;

		// When BuildUtils.checkBuildVersion returns true, nothing below runs. The logs manager
		// then stays as it was, and the other calls only log the not-initialized message.
		if (!BuildUtils.checkBuildVersion(debugLogging)) {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				// Only the application id takes the override; the client version always comes from
				// the application's own package. For example, versionName "2.1" with versionCode
				// 21 gives the client version "2.1[21]".
				String resolvedPackageName = (packageName != null? packageName : packageInfo.packageName);
                Configuration newConfiguration = new Configuration("android:" + resolvedPackageName, packageInfo.versionName + "[" + packageInfo.versionCode + "]", environment, clientId, clientSecret, debugLogging, crashHandler);

                ConfigurationCache cache = new ConfigurationCache(context);
                // Must run before setConfiguration(), which overwrites the cached version; in the
                // other order no upgrade would ever be reported. With nothing cached it returns
                // null, so a first run logs no upgrade event.
                String fromVersion = cache.isUpgrade(newConfiguration);
                cache.setConfiguration(newConfiguration);

                // The manager has to exist before the upgrade event is logged, otherwise
                // logEvent() drops it with only a log line.
                setLogsManager(context.getApplicationContext(), newConfiguration);

                if (fromVersion != null) {
                    // "apix" is reported only when both clientId and clientSecret are non-null.
                    logEvent(Event.internalEvent("application-upgrade",null).addPayload("x-vf-trace-source-prior-version",fromVersion).addPayload("initialized-for", (clientId!=null && clientSecret!=null?"apix":"sec")));
                }

                LogUtils.i("SecLib configured for the [" + environment.name() + "] environment",newConfiguration);
            }
            catch (PackageManager.NameNotFoundException x) {
                throw new IllegalStateException("Invalid Context", x);
            }
        }
	}

	/**
	 * Restores the logs manager from the cached configuration when it hasn't been created in this process yet.
	 * @param context any context of the application
	 **/
	public static void setContext(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context must not be NULL");
		}

		if (!BuildUtils.checkBuildVersion(sDebugLogging)) {
			// A manager already created in this process keeps its configuration; the cache is read
			// only to rebuild a missing one.
			if (sLogsManager == null) {
				ConfigurationCache cache = new ConfigurationCache(context);
				if (!cache.isSetup()) {
					throw new IllegalStateException("Library has not yet been setup");
				}

				setLogsManager(context.getApplicationContext(), cache.getConfiguration());
			}
		}
	}

	/**
	 * Sets the current user.
	 */
	public static void setUser(String type, String value) {
		// Calls made before initialization are ignored apart from a log line; they never throw.
		if (sLogsManager == null) {
			LogUtils.i("Error: SecLib.init() must be called before SecLib.setUser()", sDebugLogging);
		}
		else {
			sLogsManager.setUser(type, value);
		}
	}

	public static void setRegion(String region) {
        if (sLogsManager == null) {
            LogUtils.i("Error: SecLib.init() must be called before SecLib.setRegion()", sDebugLogging);
        }
        else {
			sLogsManager.setRegion(region);
        }
    }

	public static void setComponent(String component) {
        if (sLogsManager == null) {
            LogUtils.i("Error: SecLib.init() must be called before SecLib.setComponent()", sDebugLogging);
        }
        else {
			sLogsManager.setComponent(component);
        }
    }

	/**
	 * Resets the login state of the library.
	 */
	public static void logoutUser() {
		if (sLogsManager == null) {
			LogUtils.i("Error: SecLib.init() must be called before SecLib.logoutUser()", sDebugLogging);
		}
		else {
			sLogsManager.logoutUser();
		}
	}

	/**
	 * Returns the current user, or null if the library isn't initialized.
	 */
	public static String getUser() {
		String user = null;
		if (sLogsManager == null) {
			LogUtils.i("Error: SecLib.init() must be called before SecLib.getUser()", sDebugLogging);
		}
		else {
			user = sLogsManager.getUser();
		}
		return user;
	}

	/**
	 * Logs an event and recycles it afterwards.
	 */
	public static void logEvent(Event event) {
		// After logging, the event is recycled, so callers must not use it again. Without a
		// manager it is neither logged nor recycled.
		if (sLogsManager == null) {
			LogUtils.i("Error: SecLib.init() must be called before SecLib.logEvent()", sDebugLogging);
		}
		else {
			sLogsManager.logEvent(event);
			if (event != null) {
				event.recycle();
			}
		}
	}

	/**
	 * Asks the logs manager to flush pending events.
	 */
	public static void flush() {
		if (sLogsManager == null) {
			LogUtils.i("Error: SecLib.init() must be called before SecLib.flush()", sDebugLogging);
		}
		else {
			sLogsManager.flush();
		}
	}

	public static void setRoamingEnabled(boolean enabled) {
		if(sLogsManager == null) {
			LogUtils.i("Error: SecLib.init() must be called before SecLib.setRoamingEnabled()", sDebugLogging);
		}
		else {
			sLogsManager.setRoamingEnabled(enabled);
		}
	}

	/**
	 * Enables or disables logging.
	 */
	public static void setLogEnabled(boolean enabled) {
		if (sLogsManager == null) {
			LogUtils.i("Error: SecLib.init() must be called before SecLib.setLogEnabled()", sDebugLogging);
		}
		else {
			sLogsManager.setLogEnabled(enabled);
		}
	}

	public static void blockingLogUpload() {
		if (sLogsManager == null) {
			LogUtils.i("Error: SecLib.init() must be called before SecLib.blockingLogUpload()", sDebugLogging);
		}
		else {
			sLogsManager.blockingLogUpload();
		}
	}

	/**
	 * Disable or enable fields selectively
	 */
	public static void setDisabledFields(boolean imei, boolean imsi, boolean tac, boolean androidId) {
		if (sLogsManager == null) {
			LogUtils.i("Error: SecLib.init() must be called before SecLib.setDisabledFields()", sDebugLogging);
		}
		else {
			sLogsManager.setDisabledFields(imei, imsi, tac, androidId);
		}
	}

	public static void clearPreferences(boolean clearUseCasesOnly) {
		if (sLogsManager == null) {
			LogUtils.i("Error: SecLib.init() must be called before SecLib.clearPreferences()", sDebugLogging);
		}
		else {
			sLogsManager.clearPreferences(clearUseCasesOnly);
		}
	}

	/**
	 * Only one manager exists per process; later calls keep it and only replace its configuration.
	 * The crash handler is initialized on every call whose configuration enables it, not just the
	 * first.
	 */
	private static void setLogsManager(Context context, Configuration configuration) {
		if (context == null) {
			throw new IllegalArgumentException("context must not be NULL");
		}
		if(configuration == null) {
			throw new IllegalArgumentException("configuration must not be NULL");
		}

		if (configuration.isCrashHandler()) {
			CrashHandler.init(context);
		}

		if (sLogsManager == null) {
			sLogsManager = new LogsManager(context);
		}
		sLogsManager.setConfiguration(configuration);
	}
}

package com.ixvoza.lib.sec.utils;

import android.util.Log;

import com.ixvoza.lib.sec.Configuration;

/** Log utilities */
public final class LogUtils {

	/** The log tag */
	private static final String	LOG_TAG	= "SecLib";

	private LogUtils() {
	}

	/**
	 * Log verbose message (disabled)
	 * 
	 * @param message
	 *            The message to log
	 */
	public static void v( String message ) {
	}

	/**
	 * v, d and the one-argument i are no-ops, so their messages are never written.
	 */
	public static void d( String message ) {
	}

	public static void i( String message ) {
	}

	/**
	 * Log info based on configuration flag
	 * 
	 * @param message
	 *            The message to log
	 * @param config
	 *            The configuration flag
	 */
	public static void i( String message, Configuration config ) {

		// A null configuration logs by default.
		i( message , ( config == null ) ? true : config.isLoggingEnabled() );
	}

	/**
	 * Log informational message
	 * 
	 * @param message
	 *            The message to log
	 * @param enabled
	 *            The flag to carry out log if true
	 */
	public static void i( String message, boolean enabled ) {

		// Only this overload and e() reach the platform log for info messages.
		if ( enabled ) {

			Log.i( LOG_TAG , message );
		}
	}

	/**
	 * Log warning message
	 * 
	 * @param message
	 *            The message to log
	 */
	public static void w( String message ) {

		Log.w( LOG_TAG , message );
	}

	/**
	 * Log error message
	 * 
	 * @param message
	 *            The message to log
	 * @param exception
	 *            The associated exception
	 */
	public static void e( String message, Exception exception ) {

		Log.e( LOG_TAG , message , exception );
	}
}

package com.ixvoza.callplus.utils;

import android.util.Log;

import com.ixvoza.common_library.callplus.ReportManager;

/**
 * Logging class that uses the ReportManager to redirect the logs, falling
 * back to the Android log when it is not available.
 * 
 */

public class Logger {
	
	/**
	 * Of these flags, only the d and v bodies below reflect their values: both are empty. w and e
	 * always log.
	 */
	public static final boolean LOGS_ENABLED = true;
	
	public static final boolean DEBUG_LOGS_ENABLED = false;
	
	public static final boolean FORCE_DEBUG = false;

	public static final boolean PRINT_REPORTMANAGER_NOT_AVAILABLE = false;
	
	public static final boolean PERFORMANCE_LOGS = false;

	/**
	 * @see #d(String, String, Throwable)
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void d(String tag, String msg) {
		// Debug logs are disabled.
	}

	/**
	 * Debug logs are disabled; this does nothing.
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void d(String tag, String msg, Throwable tr) {
		// Debug logs are disabled.
	}

	/**
	 * @see #v(String, String, Throwable)
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void v(String tag, String msg) {
		// Verbose logs are disabled.
	}

	/**
	 * Verbose logs are disabled; this does nothing.
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void v(String tag, String msg, Throwable tr) {
		// Verbose logs are disabled.
	}

	/**
	 * @see #w(String, String, Throwable)
	 * @param tag
	 * @param msg
	 */
	public static void w(String tag, String msg) {
		// UnsatisfiedLinkError means the native code behind ReportManager could not be linked.
		// Only then does the message go to the Android log.
		try {
			ReportManager.warn(tag, msg);
		} catch (UnsatisfiedLinkError e) { // for non GNU EABI
			Log.w(tag, msg);
		}
	}

	/**
	 * Logs a warn message to the ReportManager, or to the Android log if the
	 * ReportManager is not available.
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void w(String tag, String msg, Throwable tr) {
		// Only the message reaches the Android log in this fallback; the throwable is not passed
		// on.
		try {
			ReportManager.warn(tag, msg, tr);
		} catch (UnsatisfiedLinkError e) { // for non GNU EABI
			Log.w(tag, msg);
		}
	}

	/**
	 * @see #e(String, String, Throwable)
	 * 
	 * @param tag
	 * @param msg
	 */
	public static void e(String tag, String msg) {
		try {
			ReportManager.error(tag, msg);
		} catch (UnsatisfiedLinkError e) { // for non GNU EABI
			Log.e(tag, msg);
		}
	}

	/**
	 * Logs an error message to the ReportManager, or to the Android log if the
	 * ReportManager is not available.
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static void e(String tag, String msg, Throwable tr) {
		// In this fallback both the message and the throwable go to the Android log.
		try {
			ReportManager.error(tag, msg, tr);
		} catch (UnsatisfiedLinkError e) { // for non GNU EABI
			Log.e(tag, msg, tr);
		}
	}
}

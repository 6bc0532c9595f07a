package com.dortatra.wcl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * API for handling Reports. Used primarily to redirect Reporting Services component configuration
 * and actions to the native implementation.
 */
public class ReportManagerAPI {

   /**
    * Possible log levels of verbosity
    */
   @Retention(RetentionPolicy.SOURCE)
   public @interface LogLevel { int LL_TRACE = 0, LL_DEBUG = 1, LL_INFO = 2, LL_WARN = 3, LL_ERROR = 4, LL_FATAL = 5; }
   
   /**
    * Log level for trace.
    */
   private static final int LL_TRACE = 0;
   /**
    * Log level for debug.
    */
   private static final int LL_DEBUG = 1;
   /**
    * Log level for info.
    */
   private static final int LL_INFO  = 2;
   /**
    * Log level for warn.
    */
   private static final int LL_WARN  = 3;
   /**
    * Log level for error.
    */
   private static final int LL_ERROR = 4;
   /**
    * Log level for fatal.
    */
   private static final int LL_FATAL = 5;

   /**
    * Log (WACap command)
    * 
    * @param level Log level, see {@link LogLevel}.
    * @param app Application name.
    * @param module Module name.
    * @param msg Log message.
    * @param t Throwable.
    */
	private static void log(@LogLevel int level, String app, String module, String msg, Throwable t) {
      // Messages logged while isCOMLibLoaded() is false are discarded, not queued. Without this
      // check, the native jniLog call would be attempted regardless.
      if (COMLibApp.isCOMLibLoaded()) {
         jniLog(level, app, module, msg, t);
      }
   }

	/**
	 * Log (WACap command)
	 * 
	 * @param level Log level.
	 * @param app Application name.
	 * @param module Module name.
	 * @param msg Log message.
	 */
	private static void log(@LogLevel int level, String app, String module, String msg) {
		// Passes a null throwable, which jniLog documents as allowed.
		log(level, app, module, msg, null);
   }

	/**
	 * Fills in a null app so module-only callers reach the five-argument form.
	 */
	public static void log(@LogLevel int level, String module, String msg, Throwable t) {
		log(level, null, module, msg, t);
   }

	public static void log(@LogLevel int level, String module, String msg) {
		log(level, null, module, msg, null);
   }

	/** Analytics record: logged at info level under the given app and module. */
	public static void analytic(String app, String module, String msg) {
		log(LL_INFO, app, module, msg);
   }

	/**
	 * Log trace message (WACap command)
	 * 
	 * @param module Module name.
	 * @param msg Log message.
	 */
	public static void trace(String module, String msg) {
		// A null app is passed, and so is every other module-only overload here.
		ReportManagerAPI.trace(null, module, msg);
   }

	/**
	 * Log trace message (WACap command)
	 * 
    * @param app Application name.
	 * @param module Module name.
	 * @param msg Log message.
	 */
	public static void trace(String app, String module, String msg) {
		log(LL_TRACE, app, module, msg);
   }

	/**
    * Log debug message (WACap command)
	 * 
	 * @param module Module name.
	 * @param msg Log message.
	 */
	public static void debug(String module, String msg) {
		ReportManagerAPI.debug(null, module, msg);
   }

	/**
	 * Hands the throwable itself to jniLog. The warn and error overloads instead flatten it into
	 * the message text and pass no throwable.
	 */
	public static void debug(String module, String msg, Throwable t) {
		log(LL_DEBUG, module, msg, t);
   }

   /**
    * Log debug message (WACap command)
    * 
    * @param app Application name.
    * @param module Module name.
    * @param msg Log message.
    */
	public static void debug(String app, String module, String msg) {
		log(LL_DEBUG, app, module, msg);
   }

	public static void debug(String app, String module, String msg, Throwable t) {
		log(LL_DEBUG, app, module, msg, t);
   }

	public static void info(String module, String msg) {
		ReportManagerAPI.info(null, module, msg);
   }

	public static void info(String app, String module, String msg) {
		log(LL_INFO, app, module, msg);
   }

	public static void warn(String module, String msg) {
		ReportManagerAPI.warn(null, module, msg);
   }

	public static void warn(String module, String msg, Throwable t) {
		ReportManagerAPI.warn(null, module, msg, t);
   }

	public static void warn(String app, String module, String msg) {
		log(LL_WARN, app, module, msg);
   }

	/**
	 * t must not be null: printStackTrace would throw NullPointerException before anything is
	 * logged.
	 */
	public static void warn(String app, String module, String msg, Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		// Closing flushes the PrintWriter, so sw holds the whole trace before it is read.
		pw.close();
		// The result is msg, then " | ", then the full printed trace. For example, "send failed |
		// java.io.IOException: ..." followed by the stack frames on their own lines.
		log(LL_WARN, app, module, msg + " | " + sw);
   }

	public static void error(String module, String msg) {
		ReportManagerAPI.error(null, module, msg);
   }

	public static void error(String app, String module, String msg) {
		log(LL_ERROR, app, module, msg);
   }

	/**
	 * A literal null as the third argument is ambiguous between this overload and error(String,
	 * String, String), and will not compile.
	 */
	public static void error(String module, String msg, Throwable t) {
		ReportManagerAPI.error(null, module, msg, t);
   }

	public static void error(String app, String module, String msg, Throwable t) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.close();
		// As in warn, a null t throws NullPointerException and nothing is logged.
		log(LL_ERROR, app, module, msg + " | " + sw);
   }

	public static void fatal(String module, String msg) {
		ReportManagerAPI.fatal(null, module, msg);
   }

	public static void fatal(String app, String module, String msg) {
		log(LL_FATAL, app, module, msg);
   }

	/**
	 * Update WACap configuration (WACap command)
	 *     
	 * @param name The parameter name/signature
	 * @param value The value for the setting
	 * @param origins The set of sources that were used to produce the value
	 * @return TRUE if the parameter was successfully applied, FALSE otherwise
	 */
	public static native boolean configure(String name, String value, int origins);

   /**
    * Perform native logging
    * 
    * @param level Log level.
    * @param app Application name.
    * @param module Module name.
    * @param msg Log message.
    * @param t Throwable. Can be @c null.
    */
   private static native void jniLog(@LogLevel int level, String app, String module, String msg, Throwable t);
}

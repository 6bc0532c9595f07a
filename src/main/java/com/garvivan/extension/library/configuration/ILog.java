package com.garvivan.extension.library.configuration;

/**
 * Logger that a consumer app hands to the extension library; the methods mirror android.util.Log.
 */
public interface ILog {

	void println(int level, String tag, String message);

	void v(String tag, String msg);

	void v(String tag, String msg, Throwable tr);

	void d(String tag, String msg);

	void d(String tag, String msg, Throwable tr);

	void i(String tag, String msg);

	void i(String tag, String msg, Throwable tr);

	void w(String tag, String msg);

	void w(String tag, Throwable tr);

	void w(String tag, String msg, Throwable tr);

	void e(String tag, String msg);

	void e(String tag, String msg, Throwable tr);

	void wtf(String tag, String msg);

	void wtf(String tag, Throwable tr);

	void wtf(String tag, String msg, Throwable tr);

	String getStackTraceString(Throwable tr);
}

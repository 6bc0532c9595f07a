/*
 * Declares five logging levels, each taking a tag, a module name and a text, and leaves to
 * implementations where the output goes.
 */
package com.calmetra.logger;

public interface ILogger {
    void t(final String LOG_TAG, final String MODULE, final String TEXT);

    void d(final String LOG_TAG, final String MODULE, final String TEXT);

    void i(final String LOG_TAG, final String MODULE, final String TEXT);

    void w(final String LOG_TAG, final String MODULE, final String TEXT);

    void e(final String LOG_TAG, final String MODULE, final String TEXT);
}

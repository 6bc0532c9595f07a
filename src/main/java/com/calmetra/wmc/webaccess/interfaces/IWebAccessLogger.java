package com.calmetra.wmc.webaccess.interfaces;

/**
 * Interface that handles the Logger handler.
 */
public interface IWebAccessLogger
{
    /**
     * Log messages from the web client.
     * @param tag the class that originated the log message
     * @param message message to log
     */

    void debug(String tag, String message);
}

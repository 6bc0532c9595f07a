package com.calmetra.wmc.webaccess.chat;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.wmc.webaccess.interfaces.IWebAccessLogger;

/**
 * This class is the implementation of IWebAccessLogger
 *
 * @see IWebAccessLogger
 */
public class WebAccessLoggerImpl implements IWebAccessLogger {

    /**
     * Forwards to the shared Logger with tag and message unchanged.
     */
    @Override
    public void debug(String tag, String data) {
        Logger.debug(tag, data);
    }
}

/*
 * Forwards each logging call from the chatbot library to the app Logger at the matching level: d
 * to debug, w to warn, i to info, e to error and t to trace.
 */
package com.calmetra.wmc.chatbots;

import com.ixvoza.common_library.messageplus.Logger;
import com.calmetra.logger.ILogger;

/**
 * Custom Chatbot Logger that relays the chatbot SDK's logging statements to the app Logger.
 */
public class ChatbotLoggerAdapter implements ILogger {

    @Override
    public void d(String tag, String process, String message) {
        // The process argument is dropped in every method; only the tag and message reach the app
        // Logger.
        Logger.debug(tag, message);
    }

    @Override
    public void w(String tag, String process, String message) {
        Logger.warn(tag, message);
    }

    @Override
    public void i(String tag, String process, String message) {
        Logger.info(tag, message);
    }

    @Override
    public void e(String tag, String process, String message) {
        Logger.error(tag, message);
    }

    @Override
    public void t(String tag, String process, String message) {
        Logger.trace(tag, message);
    }
}

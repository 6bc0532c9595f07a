/*
 * Wraps a log entry in a "Console.messageAdded" notification, with the entry nested under
 * params.message. Each call builds new message and params objects.
 */
package com.briroto.android.rdbg;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class ConsoleNotifications
{
    public static GPrimitive buildConsoleMessage(GPrimitive logEntry)
    {
        GPrimitive message = CoreFactory.createPrimitive(2);
        message.put(Helpers.staticString("method"), Helpers.staticString("Console.messageAdded"));

        GPrimitive params = CoreFactory.createPrimitive(2);
        params.put(Helpers.staticString("message"), logEntry);

        message.put(Helpers.staticString("params"), params);
        return message;
    }
}

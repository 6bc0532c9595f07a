/*
 * Wraps device registration data in a "Gateway.registerDevice" request, passing the given object
 * as params as it is. Each call builds a new message.
 */
package com.briroto.android.rdbg;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class DeviceRegistrationMessages
{
    public static GPrimitive buildRegisterDeviceRequest(GPrimitive registration)
    {
        GPrimitive message = CoreFactory.createPrimitive(2);
        message.put(Helpers.staticString("method"), Helpers.staticString("Gateway.registerDevice"));
        message.put(Helpers.staticString("params"), registration);
        return message;
    }
}

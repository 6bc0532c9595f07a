package com.ixvoza.lib.sec.network;

import android.content.Context;

import com.ixvoza.lib.sec.interfaces.Response;

/**
 * This interface represents the communication with the server.
 * 
 */
public interface ISecProtocol {

    /**
     * Sends the given request to the server.
     * 
     * @param context The context used for sending.
     * @param request The request to send.
     * @param endpoint Endpoint to send the request to.
     * @return The {@link Response} returned by the server.
     * @throws SecProtocolException in case an action based on the return code needs to be performed or an error
     *             occurred
     */
    Response makeRequest(Context context, AbstractRequest request, String endpoint) throws SecProtocolException;
}

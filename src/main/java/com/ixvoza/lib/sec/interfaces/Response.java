package com.ixvoza.lib.sec.interfaces;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.List;
import java.util.Map;

/**
 * A standard response
 * 
 */
public final class Response {

    /**
     * A static response to be returned by tests.
     */
    public static Response sMockResponse = null;

    /**
     * Test reference for forcing an IOException instead of returning a response.
     */
    public static IOException sMockIOException = null;

    /**
     * When built by AbstractRequest.send, this map comes from HttpURLConnection.getHeaderFields,
     * where the status line has a null key.
     */
    private Map<String, List<String>> mAllHeaders;

    /**
     * Every body line ends in '\n', so a body of "a\r\nb" is stored as "a\nb\n". The payload is
     * empty when the input stream could not be read.
     */
    private String mPayload;

    private int mStatusCode;

    public Response(Map<String, List<String>> allHeaders, String payload, int statusCode) {
        mAllHeaders = allHeaders;
        mPayload = payload;
        mStatusCode = statusCode;
    }

    /**
     * Setting a mock {@link Response} is not supported.
     * 
     * @param mockResponse The mock {@link Response}.
     * @param mockIOException An optional exception that should be thrown instead of the given response.
     * @throws InvalidParameterException always.
     */
    public static synchronized void setMock(Response mockResponse, IOException mockIOException) {
        throw new InvalidParameterException();
    }

    public Map<String, List<String>> getAllHeaders() {
        return mAllHeaders;
    }

    public String getPayload() {
        return mPayload;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        StringBuilder responseAsString = new StringBuilder();
        return responseAsString.toString();
    }

}

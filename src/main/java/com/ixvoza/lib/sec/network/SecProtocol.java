package com.ixvoza.lib.sec.network;

import android.content.Context;

import com.ixvoza.lib.sec.interfaces.Response;
import com.ixvoza.lib.sec.interfaces.SystemTime;
import com.ixvoza.lib.sec.utils.LogUtils;

import java.io.IOException;
import java.net.URL;
import java.security.InvalidParameterException;

/**
 * This class represents the communication with the server.
 * 
 */
public final class SecProtocol implements ISecProtocol {

    /**
     * HTTP Code for ok.
     */
    private static final int OK = 200;

    /**
     * HTTP Code for no content.
     */
    private static final int NO_CONTENT = 204;

    /**
     * HTTP Code for multiple choices.
     */
    private static final int MULTIPLE_CHOICES = 300;

    /**
     * HTTP Code for bad request.
     */
    private static final int BAD_REQUEST = 400;

    /**
     * HTTP Code for forbidden.
     */
    private static final int FORBIDDEN = 403;

    /**
     * HTTP Code for not found.
     */
    private static final int NOT_FOUND = 404;

    /**
     * HTTP Code for internal server error.
     */
    private static final int INTERNAL_SERVER_ERROR = 500;

    /**
     * HTTP Code for Retry-Later range max.
     */
    private static final int HTTP_RETRY_LATER_RANGE_MAX = 600;

    /**
     * HTTP Code for service unavailable.
     */
    private static final int SERVICE_UNAVAILABLE = 503;

    /**
     * Every failure reaches the caller as a SecProtocolException that carries an Action. Only null
     * arguments escape as InvalidParameterException.
     */
    @Override
    public Response makeRequest(Context context, AbstractRequest request, String endpoint) throws SecProtocolException {
        if (context == null) {
            throw new InvalidParameterException("context must not be NULL");
        }
        if (request == null) {
            throw new InvalidParameterException("request must not be NULL");
        }
        if (endpoint == null) {
            // The endpoint is checked here even though the message says url.
            throw new InvalidParameterException("url must not be NULL");
        }
        try {
            // making the request
            Response response = request.send(context, new URL(endpoint));
            LogUtils.i(request.toString());
            // A null response maps to WAIT for 30000 ms, which is 30 s.
            if (response == null) {
                throw new SecProtocolException(
                        SecProtocolException.Action.WAIT,
                        30000L,
                        "Empty HTTP Response at [" + SystemTime.currentTimeMillis() + "]");
            } else {
                LogUtils.i(response.toString());
            }
            // checking the HTTP Status, if not fine, it'll throw the corresponding exception
            checkStatus(response);
            return response;
        } catch (SecProtocolException e) {
            // forwarding SecProtocolExceptions, if they have been thrown on purpose
            // Otherwise the next catch block might throw another exception with different content
            throw e;
        } catch (IOException e) {
            LogUtils.e("IOException", e);
            throw new SecProtocolException(SecProtocolException.Action.WAIT_FOR_INTERNET, null,
                    "IOException so wait for working internet at [" + SystemTime.currentTimeMillis() + "]");
        } catch (Exception e) {
            // Runtime exceptions from the request also map to WAIT for 30 s.
            LogUtils.e("Unexpected exception.", e);
            throw new SecProtocolException(SecProtocolException.Action.WAIT, 30000L,
                    "Unknown Exception at [" + SystemTime.currentTimeMillis() + "]");
        }
    }

    /**
     * Checks the HTTP response for its HTTP Status Code and throws Exceptions according to the retrieved status code.
     * 
     * @param response The HTTP response to check.
     */
    private static void checkStatus(Response response) throws SecProtocolException {
        int status = response.getStatusCode();
        Long sleepTime = getSleepDuration(response);
        checkStatus(status, sleepTime);
    }

    /**
     * @param status The HTTP status code.
     * @param sleepTime The time to wait in milliseconds, or null.
     * @throws SecProtocolException if the status code requires an action.
     */
    private static void checkStatus(int status, Long sleepTime) throws SecProtocolException {
        // The branches are tested in order. 1xx, 3xx, 600 and above, and -1 (getResponseCode's
        // value for an invalid HTTP response) all fall through to the final SLEEP.
        if (status == NO_CONTENT || (OK <= status && status < MULTIPLE_CHOICES)) {
            // do nothing
        } else if (status == NOT_FOUND) {
            // Among client errors only 404 and 403 throw. Every other status from 400 to 499
            // returns normally, so makeRequest hands that response back to the caller.
            throw new SecProtocolException(SecProtocolException.Action.RESET, null,
                    "Reset remote configuraiton due to [" + status + "]");
        } else if (status == FORBIDDEN) {
            throw new SecProtocolException(SecProtocolException.Action.RESET_APIX_TOKEN, null,
                    "Reset APIX token because of [" + status + "]");
        } else if (BAD_REQUEST <= status && status < INTERNAL_SERVER_ERROR) {
            // other client errors lead to no action
        } else if (status == SERVICE_UNAVAILABLE) {
            // wait for sleepTime milliseconds
            throw new SecProtocolException(SecProtocolException.Action.WAIT, sleepTime, "Waiting due to HTTP Code ["
                    + status + "] with duration[" + sleepTime + "] at [" + SystemTime.currentTimeMillis() + "]");
        } else if (INTERNAL_SERVER_ERROR <= status && status < HTTP_RETRY_LATER_RANGE_MAX) {
            // wait for sleepTime milliseconds
            throw new SecProtocolException(SecProtocolException.Action.WAIT, sleepTime, "Waiting due to HTTP Code ["
                    + status + "] with duration[" + sleepTime + "] at [" + SystemTime.currentTimeMillis() + "]");
        } else {
            // 21600000 ms is 6 × 60 × 60 × 1000, that is 6 hours.
            LogUtils.i("Unexpected status code [" + status + "]");
            // stop sending for 6 hours
            throw new SecProtocolException(SecProtocolException.Action.SLEEP, 21600000L, "Sleeping due to HTTP Code ["
                    + status + "] with duration[" + sleepTime + "] at [" + SystemTime.currentTimeMillis() + "]");
        }
    }

    /**
     * Gets the amount of time (in milliseconds) the app should wait before sending a request again to the server.
     * No value is read from the response, so this always returns <code>null</code>.
     * 
     * @param response The {@link Response}
     * @return <code>null</code>.
     */
    private static Long getSleepDuration(Response response) {
        return null;
    }

}

/*
 * Stand-in for okhttp-digest's CachingAuthenticator (outside library not served): an
 * authenticator that can sign a new request again from the state of its last challenge.
 */
package com.burgstaller.okhttp.digest;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Route;

public interface CachingAuthenticator extends Authenticator {

    /**
     * Returns the request with an Authorization header made from the cached challenge, or null
     * when there is no challenge yet.
     */
    Request authenticateWithState(Route route, Request request) throws IOException;
}

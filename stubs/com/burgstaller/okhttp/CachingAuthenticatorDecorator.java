/*
 * Stand-in for okhttp-digest's CachingAuthenticatorDecorator (outside library not served): wraps
 * an authenticator and, when it answers a challenge, stores it in the shared cache under the
 * request's origin so that AuthenticationCacheInterceptor can sign later requests up front.
 */
package com.burgstaller.okhttp;

import com.burgstaller.okhttp.digest.CachingAuthenticator;

import java.io.IOException;
import java.util.Map;

import okhttp3.Authenticator;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class CachingAuthenticatorDecorator implements Authenticator {

    private final CachingAuthenticator innerAuthenticator;
    private final Map<String, CachingAuthenticator> authCache;

    public CachingAuthenticatorDecorator(CachingAuthenticator innerAuthenticator, Map<String, CachingAuthenticator> authCache) {
        this.innerAuthenticator = innerAuthenticator;
        this.authCache = authCache;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        Request authenticated = innerAuthenticator.authenticate(route, response);
        if (authenticated != null) {
            authCache.put(key(authenticated.url()), innerAuthenticator);
        }
        return authenticated;
    }

    static String key(HttpUrl url) {
        return url.scheme() + "://" + url.host() + ":" + url.port();
    }
}

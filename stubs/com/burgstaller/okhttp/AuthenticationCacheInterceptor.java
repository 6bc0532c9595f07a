/*
 * Stand-in for okhttp-digest's AuthenticationCacheInterceptor (outside library not served): signs
 * each request with the authenticator cached for its origin, so that only the first request to a
 * server has to be challenged.
 */
package com.burgstaller.okhttp;

import com.burgstaller.okhttp.digest.CachingAuthenticator;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AuthenticationCacheInterceptor implements Interceptor {

    private final Map<String, CachingAuthenticator> authCache;

    public AuthenticationCacheInterceptor(Map<String, CachingAuthenticator> authCache) {
        this.authCache = authCache;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        CachingAuthenticator authenticator = authCache.get(CachingAuthenticatorDecorator.key(request.url()));
        if (authenticator != null) {
            Request authenticated = authenticator.authenticateWithState(chain.connection() == null ? null : chain.connection().route(), request);
            if (authenticated != null) {
                request = authenticated;
            }
        }
        return chain.proceed(request);
    }
}

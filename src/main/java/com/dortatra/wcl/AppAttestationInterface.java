/*
 * Declares what an app implements to supply attestation data on request. A request method receives
 * a callback wrapping a native reference, the current attestations and a RequestType reason; the
 * app answers through that callback's native method, and the remaining hooks cancel a pending
 * request, report a configuration error or clear stored data.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.jni.Native;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;

/**
 * Application interface for dynamic attestation information retrieval
 */
public abstract class AppAttestationInterface {

    /**
     * Source retention means only tools see this annotation; at runtime failReason is a plain int.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface RequestType {
        int DEFAULT = 0;
        int RETRY = 1;
    }

    public static class AuthenticationInfoCallback extends Native {
        /**
         * Private, so other classes cannot construct one; each instance only wraps an existing
         * native reference.
         */
        private AuthenticationInfoCallback(long native_ref) {
            super(native_ref);
        }

        @Override
        protected native long jniCtor();

        @Override
        protected native void jniDtor(long ctx);

        public native void onAuthenticationCallback(boolean authenticationAvailable,
                                                    Map<String, String> attestations);
    }

    /**
     * failReason should be one of the RequestType values, for example RETRY (1) on a repeated
     * request.
     */
    public abstract void requestNewAuthenticationInfo(AuthenticationInfoCallback authenticationInfoCallback,
                                                      HashMap<String, String> currentAttestations,
                                                      @RequestType int failReason);

    public abstract void cancelAuthenticationInfoRequest();

    public abstract void onConfigurationError(int errorCode,
                                              String attestationType,
                                              String additionalAttestationInfo);

    public abstract void clearAuthenticationInfo();
}

package com.dortatra.wcl.sdk.push.gcm;

/**
 * <pre>
 * Interface which must be implemented by each object which wants to receive the GCM Token
 * </pre>
 */
public interface IGCMTokenCallback {

    /**
     * Called after new token retrieval was requested by GCMTokenReceiver#getToken method or after new token update was detected in GCMTokenReceiver#onTokenRefresh
     *
     * @param token device token for GCM push
     */
    public void onToken(String token);

}

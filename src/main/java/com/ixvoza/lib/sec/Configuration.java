package com.ixvoza.lib.sec;

import android.text.TextUtils;

import com.ixvoza.lib.sec.utils.LogUtils;

import java.security.InvalidParameterException;
import java.util.Locale;

/**
 *  Configuration to initialize SEC component.
 */
public final class Configuration {
    private String mAppId;
    private String mClientVersion;
    private Env mEnvironment;
    private String mClientId;
    private String mClientSecret;
    private boolean mLogging;
    private boolean mCrashHandler;

    /**
     * Each environment holds three endpoints: the OAuth token URL, the main URL and the override
     * URL. DEV_QA uses plain HTTP on a local port.
     */
    public enum Env {
        PROD("https://api.provider.example/2/oauth/access-token", "https://api.provider.example/sec", "https://events.provider.example"),
        REFERENCE("https://apisit.provider.example/2/oauth/access-token", "https://apisit.provider.example/sec", "https://events-pre.provider.example"),
        DEV_QA ("http://10.0.2.2:8888/oauth.php", "http://10.0.2.2:8888/homedoc.php", "http://10.0.2.2:8888/homedoc-sec.php");
        private String mOAuthUrl;
        private String mUrl;
        private String mOverrideUrl;

        Env(String oAuthUrl, String url, String overrideUrl) {
            mOAuthUrl = oAuthUrl;
            mUrl = url;
            mOverrideUrl = overrideUrl;
        }

        /**
         * Matching ignores surrounding spaces and case, so " reference " gives REFERENCE.
         * Locale.UK keeps upper-casing independent of the device locale. Null or unknown names log
         * a warning and fall back to PROD.
         */
        public static Env getEnv(String text) {
            for (Env env : Env.values()) {
                if (text != null && env.name().equals(text.trim().toUpperCase(Locale.UK))) {
                    return env;
                }
            }
            LogUtils.w("Unknown environment name [" + text + "]");
            return PROD;
        }

        /**
         * An OAuth request wins over the override flag, so (true, true) returns the OAuth URL.
         */
        public String getUrl(boolean isOAuthRequest, boolean overrideToSec) {
            if (isOAuthRequest) return mOAuthUrl;
            if (overrideToSec) return mOverrideUrl;
            return mUrl;
        }
    }

    /**
     * Create a configuration to initialize the SEC component. If you want to use
     * the OAuth2 mechanism, clientId and clientSecret must be set.
     *
     * @param appId appId an internal identifier of your application.
     * @param clientVersion clientVersion it is included in every SEC trace to identify your application version.
     * @param env env defines whether you want to use PROD, REFERENCE or DEV_QA endpoints.
     * @param clientId clientId application id for the OAuth2 service provider.
     * @param clientSecret clientSecret application secret for the OAuth2 service provider.
     * @param logging logging defines whether you want to enable the logging system
     * @param crashHandler crashHandler defines whether you want to enable unhandled exception handler
     */
    public Configuration(String appId, String clientVersion, Env env, String clientId, String clientSecret, boolean logging, boolean crashHandler) {
        // Only null is rejected, and empty strings pass. InvalidParameterException is unchecked.
        // clientId and clientSecret may be null.
        if (appId == null) throw new InvalidParameterException("appId must not be NULL");
        if (clientVersion == null) throw new InvalidParameterException("clientVersion must not be NULL");
        if (env == null) throw new InvalidParameterException("environment must not be NULL");
        mAppId = appId;
        mClientVersion = clientVersion;
        mEnvironment = env;
        mClientId = clientId;
        mClientSecret = clientSecret;
        mLogging = logging;
        mCrashHandler = crashHandler;
    }

    /**
     * Get application ID.
     *
     * @return Application ID.
     */
    public String getAppId() {
        return mAppId;
    }

    /**
     * Get client version.
     *
     * @return Client version.
     */
    public String getClientVersion() {
        return mClientVersion;
    }

    /**
     * Get environment.
     *
     * @return Environment.
     */
    public Env getEnvironment() {
        return mEnvironment;
    }

    /**
     * Get client ID.
     *
     * @return Client ID or NULL if not set.
     */
    public String getClientId() {
        return mClientId;
    }

    /**
     * Get client secret.
     *
     * @return Client secret or NULL if not set.
     */
    public String getClientSecret() {
        return mClientSecret;
    }

    /**
     * Defines whether client is configured to use APIX.
     * @return true if configured to use APIX, otherwise false
     */
    public boolean isConfiguredForApix() {
        // Both values must be non-empty. An empty string counts as unset, so if either one is
        // missing this returns false.
        return (!TextUtils.isEmpty(mClientId) && !TextUtils.isEmpty(mClientSecret));
    }

    /**
     * Defines whether logging is enabled
     * @return true if logging is enabled, otherwise false
     */
    public boolean isLoggingEnabled() {
        return mLogging;
    }

    /**
     * Defines whether crash handler is enabled
     * @return true if crash handler is enabled, otherwise false
     */
    public boolean isCrashHandler() {
        return mCrashHandler;
    }
}

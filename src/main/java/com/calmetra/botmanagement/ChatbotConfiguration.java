/*
 * Holds the settings for chatbot discovery, caching, client identity and request handling, and is
 * created only through the nested Builder. The Builder's setters record values, and build() passes
 * them all at once to the private constructor. Builder fields that were never set reach the
 * constructor as null, false or 0. The constructor keeps every value as given except the requests
 * timeout, which it replaces with a default when not positive. The constructor rejects nothing;
 * isValid() reports whether the values fit together. Every field is read back through a plain
 * getter.
 */
package com.calmetra.botmanagement;

public class ChatbotConfiguration {

    /**
     * Fallback used by the constructor when the requested timeout is zero or negative. A builder
     * whose setRequestsTimeout is never called carries 0 and so ends up with this value.
     */
    private static final long DEFAULT_REQUESTS_TIMEOUT = 10L;

    private final String mChatbotDirectoryUrl;
    private final String mChatbotInfoUrl;
    private final String mAuthUsername;
    private final String mAuthPassword;
    /**
     * Decides whether isValid() also requires a base catalog path and non-negative TTLs.
     */
    private boolean mIsCustomDiscoveryEnabled;
    private final String mBaseCatalogPath;
    private final long mBaseCatalogTtl;
    private final long mDefaultChatbotTtl;
    private final long mGeneralCacheTtl;
    private final String mLanguage;
    private final String mChatbotVersion;
    private final String mClientVendor;
    private final String mClientVersion;
    private final String mHomeOperator;
    private final long mRequestsTimeout;
    private final String mPreferencesFile;
    private boolean mCustomChatbotInfoUrl;

    /**
     * Takes every value exactly as the builder held it, in the same parameter order as the call in
     * Builder.build(). Swapping two parameters of the same type in either place would silently mix
     * up fields such as the three TTLs.
     */
    private ChatbotConfiguration(final String chatbotDirectoryUrl, final String chatbotInfoUrl,
                                 final String authUsername, final String authPassword,
                                 final boolean isCustomDiscoveryEnabled,
                                 final String baseCatalogPath, final long baseCatalogTtl,
                                 final long chatbotTtl, final long generalCacheTtl,
                                 final String language, final String chatbotVersion,
                                 final String clientVendor, final String clientVersion,
                                 final String homeOperator, final long requestsTimeout,
                                 final String preferencesFile, final boolean customChatbotInfoUrl) {
        mChatbotDirectoryUrl = chatbotDirectoryUrl;
        mChatbotInfoUrl = chatbotInfoUrl;
        mAuthUsername = authUsername;
        mAuthPassword = authPassword;
        mIsCustomDiscoveryEnabled = isCustomDiscoveryEnabled;
        mBaseCatalogPath = baseCatalogPath;
        mBaseCatalogTtl = baseCatalogTtl;
        mDefaultChatbotTtl = chatbotTtl;
        mGeneralCacheTtl = generalCacheTtl;
        mLanguage = language;
        mChatbotVersion = chatbotVersion;
        mClientVendor = clientVendor;
        mClientVersion = clientVersion;
        mHomeOperator = homeOperator;
        // Example: a request for 0 or -5 is stored as 10, while 3 stays 3.
        mRequestsTimeout = requestsTimeout > 0 ? requestsTimeout : DEFAULT_REQUESTS_TIMEOUT;
        mPreferencesFile = preferencesFile;
        mCustomChatbotInfoUrl = customChatbotInfoUrl;
    }

    public String getChatbotDirectoryUrl() {
        return mChatbotDirectoryUrl;
    }

    public String getChatbotInfoUrl() {
        return mChatbotInfoUrl;
    }

    public String getAuthUsername() {
        return mAuthUsername;
    }

    public String getAuthPassword() {
        return mAuthPassword;
    }

    public boolean isCustomDiscoveryEnabled() {
        return mIsCustomDiscoveryEnabled;
    }

    public String getBaseCatalogPath() {
        return mBaseCatalogPath;
    }

    public long getBaseCatalogTtl() {
        return mBaseCatalogTtl;
    }

    public long getDefaultChatbotTtl() {
        return mDefaultChatbotTtl;
    }

    public long getGeneralCacheTtl() {
        return mGeneralCacheTtl;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getChatbotVersion() {
        return mChatbotVersion;
    }

    public String getClientVendor() {
        return mClientVendor;
    }

    public String getClientVersion() {
        return mClientVersion;
    }

    public String getHomeOperator() {
        return mHomeOperator;
    }

    public String getPreferencesFile() {
        return mPreferencesFile;
    }

    public long getRequestsTimeout() {
        return mRequestsTimeout;
    }

    /**
     * Returns the flag given to Builder.setUseCustomChatbotInfoUrl, or false when that setter was
     * never called.
     */
    public boolean useCustomChatbotInfoUrl() {
        return mCustomChatbotInfoUrl;
    }

    /**
     * A configuration is valid only if it has a preferences file. When custom discovery is on, it
     * also needs a base catalog path and general, default-chatbot and base-catalog TTLs of at
     * least zero. Example: discovery off with a base catalog TTL of -1 and no path is valid, while
     * the same values with discovery on are invalid. The URLs, credentials, language and client
     * fields are never checked.
     */
    public boolean isValid() {
        return !(mPreferencesFile == null ||
                (mIsCustomDiscoveryEnabled &&
                        (mGeneralCacheTtl < 0 ||
                                mDefaultChatbotTtl < 0 ||
                                mBaseCatalogTtl < 0 ||
                                mBaseCatalogPath == null)));
    }

    /**
     * Renders every field except the custom chatbot info URL flag, with strings in quotes and
     * numbers and booleans bare.
     */
    @Override
    public String toString() {
        return "ChatbotConfiguration{" +
                "mChatbotDirectoryUrl='" + mChatbotDirectoryUrl + '\'' +
                ", mChatbotInfoUrl='" + mChatbotInfoUrl + '\'' +
                ", mAuthUsername='" + mAuthUsername + '\'' +
                ", mAuthPassword='" + mAuthPassword + '\'' +
                ", mIsCustomDiscoveryEnabled=" + mIsCustomDiscoveryEnabled +
                ", mBaseCatalogPath='" + mBaseCatalogPath + '\'' +
                ", mBaseCatalogTtl=" + mBaseCatalogTtl +
                ", mDefaultChatbotTtl=" + mDefaultChatbotTtl +
                ", mGeneralCacheTtl=" + mGeneralCacheTtl +
                ", mLanguage='" + mLanguage + '\'' +
                ", mChatbotVersion='" + mChatbotVersion + '\'' +
                ", mClientVendor='" + mClientVendor + '\'' +
                ", mClientVersion='" + mClientVersion + '\'' +
                ", mHomeOperator='" + mHomeOperator + '\'' +
                ", mRequestsTimeout=" + mRequestsTimeout +
                ", mPreferencesFile='" + mPreferencesFile + '\'' +
                '}';
    }

    /**
     * Collects values through chained setters that each return this builder, so a configuration
     * can be assembled in one expression. Each build() call creates a new configuration from the
     * builder's current values, so the builder can be reused.
     */
    public static class Builder {
        private String mChatbotDirectoryUrl;
        private String mChatbotInfoUrl;
        private String mAuthUsername;
        private String mAuthPassword;
        private boolean mIsCustomDiscoveryEnabled;
        private String mBaseCatalogPath;
        /**
         * Primitive fields start at false and 0, so an unset TTL counts as 0, which isValid()
         * accepts.
         */
        private long mBaseCatalogTtl;
        /**
         * Passed to the constructor as chatbotTtl and exposed as getDefaultChatbotTtl().
         */
        private long mChatbotTtl;
        private long mGeneralCacheTtl;
        private String mLanguage;
        private String mChatbotVersion;
        private String mClientVendor;
        private String mClientVersion;
        private String mHomeOperator;
        private long mRequestsTimeout;
        private String mPreferencesFile;
        private boolean mCustomChatbotInfoUrl;

        public Builder setChatbotDirectoryUrl(final String chatbotDirectoryUrl) {
            mChatbotDirectoryUrl = chatbotDirectoryUrl;
            return this;
        }

        public Builder setChatbotInfoUrl(final String chatbotInfoUrl) {
            mChatbotInfoUrl = chatbotInfoUrl;
            return this;
        }

        public Builder setAuthenticationUsername(final String authenticationUsername) {
            this.mAuthUsername = authenticationUsername;
            return this;
        }

        public Builder setAuthenticationPassword(final String authenticationPassword) {
            this.mAuthPassword = authenticationPassword;
            return this;
        }

        public Builder setCustomDiscoveryEnabled(final boolean isCustomDiscoveryEnabled) {
            this.mIsCustomDiscoveryEnabled = isCustomDiscoveryEnabled;
            return this;
        }

        public Builder setBaseCatalogPath(final String baseCatalogPath) {
            this.mBaseCatalogPath = baseCatalogPath;
            return this;
        }

        public Builder setBaseCatalogTtl(final long baseCatalogTtl) {
            this.mBaseCatalogTtl = baseCatalogTtl;
            return this;
        }

        public Builder setChatbotTtl(final long chatbotTtl) {
            this.mChatbotTtl = chatbotTtl;
            return this;
        }

        public Builder setGeneralCacheTtl(final long generalCacheTtl) {
            this.mGeneralCacheTtl = generalCacheTtl;
            return this;
        }

        public Builder setLanguage(final String language) {
            this.mLanguage = language;
            return this;
        }

        public Builder setChatbotVersion(final String chatbotVersion) {
            this.mChatbotVersion = chatbotVersion;
            return this;
        }

        public Builder setClientVendor(final String clientVendor) {
            this.mClientVendor = clientVendor;
            return this;
        }

        public Builder setClientVersion(final String clientVersion) {
            this.mClientVersion = clientVersion;
            return this;
        }

        public Builder setHomeOperator(final String homeOperator) {
            this.mHomeOperator = homeOperator;
            return this;
        }

        /**
         * A value of zero or below is kept here and only swapped for the default when the
         * configuration is constructed.
         */
        public Builder setRequestsTimeout(final long requestsTimeout) {
            this.mRequestsTimeout = requestsTimeout;
            return this;
        }
        public Builder setPreferencesFile(final String preferencesFile) {
            this.mPreferencesFile = preferencesFile;
            return this;
        }

        public Builder setUseCustomChatbotInfoUrl(final boolean useCustomChatbotInfoUrl) {
            this.mCustomChatbotInfoUrl = useCustomChatbotInfoUrl;
            return this;
        }

        /**
         * Performs no checks: a missing preferences file or a negative TTL shows up only when
         * isValid() is called on the result.
         */
        public ChatbotConfiguration build() {
            return new ChatbotConfiguration(mChatbotDirectoryUrl, mChatbotInfoUrl,
                    mAuthUsername, mAuthPassword, mIsCustomDiscoveryEnabled,
                    mBaseCatalogPath, mBaseCatalogTtl, mChatbotTtl, mGeneralCacheTtl,
                    mLanguage, mChatbotVersion, mClientVendor,
                    mClientVersion, mHomeOperator, mRequestsTimeout,
                    mPreferencesFile, mCustomChatbotInfoUrl);
        }
    }
}

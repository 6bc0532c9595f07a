/*
 * Stand-in (engine): see EngineStandIn. An account's URI configuration, holding what is set
 * (no country code, no default host and tel: for phone numbers until then).
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = URIConfig.class, isInAndroidSdk = false)
public class ShadowURIConfig {
    private String mCountryCode = "";
    private String mDefaultHost = "";
    private boolean mEnforceTelURIInternational;
    private URI.Schema mInternationalSchema = URI.Schema.SCHEMA_TEL;
    private URI.Schema mNationalSchema = URI.Schema.SCHEMA_TEL;

    @Implementation
    protected long jniCtor() {
        return EngineStandIn.newPeer();
    }

    @Implementation
    protected void jniDtor(long peer) {
    }

    @Implementation
    protected String getCountryCode() {
        return mCountryCode;
    }

    @Implementation
    protected void setCountryCode(String countryCode) {
        mCountryCode = countryCode != null ? countryCode : "";
    }

    @Implementation
    protected String getDefaultHost() {
        return mDefaultHost;
    }

    @Implementation
    protected void setDefaultHost(String host) {
        mDefaultHost = host != null ? host : "";
    }

    @Implementation
    protected boolean getEnforceTelURIInternational() {
        return mEnforceTelURIInternational;
    }

    @Implementation
    protected void setEnforceTelURIInternational(boolean enforce) {
        mEnforceTelURIInternational = enforce;
    }

    @Implementation
    protected URI.Schema getInternationalSchema() {
        return mInternationalSchema;
    }

    @Implementation
    protected void setInternationalSchema(URI.Schema scheme) {
        mInternationalSchema = scheme;
    }

    @Implementation
    protected URI.Schema getNationalSchema() {
        return mNationalSchema;
    }

    @Implementation
    protected void setNationalSchema(URI.Schema scheme) {
        mNationalSchema = scheme;
    }

    @Implementation
    protected boolean isValid() {
        return true;
    }
}

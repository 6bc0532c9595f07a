/*
 * Exposes URI defaults (country code, default host, tel enforcement flag, and the international
 * and national schemes) through native getters and setters, and overrides the jniCtor and jniDtor
 * hooks of its Native base class.
 */
package com.dortatra.wcl;

import com.dortatra.wcl.jni.Native;

public final class URIConfig extends Native
{
    URIConfig()
    {
        super();
    }

    /**
     * Takes an existing native handle and passes it straight to the Native base constructor.
     */
    private URIConfig(long nativeObj)
    {
        super(nativeObj);
    }

    public native String getCountryCode();

    public native String getDefaultHost();

    public native boolean getEnforceTelURIInternational();

    public native URI.Schema getInternationalSchema();

    public native URI.Schema getNationalSchema();

    public native void setCountryCode(String countryCode);

    public native void setDefaultHost(String host);

    public native void setEnforceTelURIInternational(boolean enforce);

    public native void setInternationalSchema(URI.Schema scheme);

    public native void setNationalSchema(URI.Schema scheme);

    public native boolean isValid();

    @Override
    protected native long jniCtor();

    @Override
    protected native void jniDtor(long nativeObj);
}

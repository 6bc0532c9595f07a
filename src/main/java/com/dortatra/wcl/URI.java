/*
 * Holds a URI split into scheme, username, password, host, port, alias and four string maps, along
 * with cached formatted forms, validity and phone-number flags. The nested Builder wraps a
 * URIBuilder, whose fields its setters write until build() hands the builder to makeFromBuilder.
 * The getters only read stored fields, and the map getters hand out copies. Equality goes through
 * URIUtils.compare, while hashCode and toString return cached values. The Schema enum maps scheme
 * strings to constants and falls back to SCHEMA_OTHER.
 */
package com.dortatra.wcl;

import android.text.TextUtils;

import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

/**
 * Set by the copy constructor or by native makeFromBuilder. Formatted strings, hash and validity
 * are cached at that point; setAlias and URIUtils.convertURI(URI, URIUtils.Schema) change a URI in
 * place.
 */
public final class URI implements Serializable
{
    /**
     * Mutable front end over one URIBuilder: its setters change that builder in place and return
     * this for chaining. Each build() makes a new URI from the builder's current contents, so it
     * can be called again after further changes.
     */
    public static class Builder
    {
        private URIBuilder uriBuilder;

        public Builder()
        {
            this.uriBuilder = new URIBuilder();
        }

        public Builder(URIConfig conf)
        {
            this.uriBuilder = new URIBuilder(conf);
        }

        /**
         * Starts from an existing URI's fields. The username taken is the clean form from
         * getUsername(), while the original username is copied separately.
         */
        public Builder(URIConfig conf, URI uri)
        {
            this.uriBuilder = new URIBuilder(conf, uri);
        }

        /**
         * Same as the three-argument form with an empty target scheme.
         */
        public Builder(URIConfig conf, String uriString)
        {
            this.uriBuilder = new URIBuilder(conf, uriString, "");
        }

        public Builder(URIConfig conf, String uriString, String targetScheme)
        {
            this.uriBuilder = new URIBuilder(conf, uriString, targetScheme);
        }

        /**
         * Wraps the given builder without copying it, so later changes through either object are
         * seen by both.
         */
        Builder(URIBuilder builder)
        {
            this.uriBuilder = builder;
        }

        URIBuilder getURIBuilder()
        {
            return this.uriBuilder;
        }

        public URI build()
        {
            return new URI(this.uriBuilder);
        }

        public boolean isValid()
        {
            return this.uriBuilder.isValid();
        }

        public Builder setAlias(String alias)
        {
            this.uriBuilder.alias = alias;
            return this;
        }

        public Builder setHost(String host)
        {
            this.uriBuilder.host = host;
            return this;
        }

        public Builder setScheme(String scheme)
        {
            this.uriBuilder.scheme = scheme;
            return this;
        }

        /**
         * Unlike the other setters, this goes through URIBuilder.setUsername, which keeps the raw
         * value as the original username and stores the unescaped form as the username.
         */
        public Builder setUsername(String username)
        {
            this.uriBuilder.setUsername(username);
            return this;
        }

        /**
         * Extra parameters live in their own map, apart from the URI parameters; putting a name
         * that is already present replaces its value.
         */
        public Builder setExtraParameter(String paramName, String paramVal)
        {
            this.uriBuilder.extraParameters.put(paramName, paramVal);
            return this;
        }

        public Builder removeExtraParameter(String paramName)
        {
            this.uriBuilder.extraParameters.remove(paramName);
            return this;
        }

        /**
         * Static helpers that pass straight to URIBuilder's native versions and return the URI
         * they produce; they read and write no Builder state.
         */
        public static URI setAlias(URI uri, String alias)
        {
            return URIBuilder.setAlias(uri, alias);
        }

        public static URI setSlotParameter(URI uri, int dataSlot)
        {
            return URIBuilder.setSlotParameter(uri, dataSlot);
        }

        public static URI removeSlotParameter(URI uri)
        {
            return URIBuilder.removeSlotParameter(uri);
        }
    }

    /**
     * Parses str with a fresh default URIConfig and returns the builder's username field. It
     * returns "" when the parsed result is not valid.
     */
    public static String getUsername(String str)
    {
        Builder builder = new Builder(new URIConfig(), str);
        return !builder.isValid() ? "" : builder.getURIBuilder().username;
    }

    /**
     * Reads the "slot" extra parameter. A missing or empty value gives -1; otherwise it is parsed
     * as a decimal int, so "2" gives 2, and a non-numeric value throws NumberFormatException.
     */
    public static int getSlotParameter(URI uri)
    {
        String slotParameter = uri.getExtraParameter("slot", null);
        return TextUtils.isEmpty(slotParameter) ? -1 : Integer.parseInt(slotParameter);
    }

    /**
     * Every string starts empty, every map empty and validity false, so an object made this way
     * reports invalid and toString() gives "".
     */
    public URI()
    {
        mPort = 0;
        mHost = "";
        mAlias = "";
        mScheme = "";
        mPassword = "";
        mUsername = "";
        mUsernameOriginal = "";
        mOriginalString = "";

        mHeaders = new HashMap<String, String>();
        mParameters = new HashMap<String, String>();
        mUsernameParams = new HashMap<String, String>();
        mExtraParameters = new HashMap<String, String>();

        mCachedIsValid = false;
        mCachedHashCode = 0;
        mCachedUsernameClean = "";
        mCachedFormatClean = "";
        mCachedFormatAbsolute = "";
        mCachedFormatComplete = "";
        mCachedFormatCompleteWithExtra = "";
        mCachePhoneNumberIsValid = false;
        mCachePhoneNumberIsInternational = false;
    }

    public URI(URI uri)
    {
        set(uri);
    }

    /**
     * Parses a URI string without an account's URI configuration; an empty string gives the
     * empty URI.
     */
    public URI(String uriString)
    {
        this(new URIBuilder(null, uriString, ""));
    }

    /**
     * this() runs first so every field holds a non-null default before makeFromBuilder writes to
     * it.
     */
    URI(URIBuilder builder)
    {
        this();
        this.makeFromBuilder(builder);
    }

    public boolean isPhoneNumberValid()
    {
        return mCachePhoneNumberIsValid;
    }

    public boolean isPhoneNumberInternational()
    {
        return mCachePhoneNumberIsInternational;
    }

    public boolean isValid()
    {
        return mCachedIsValid;
    }

    /**
     * Builds the copy through the copy constructor rather than Object.clone(); the class does not
     * implement Cloneable.
     */
    @Override
    public URI clone()
    {
        return new URI(this);
    }

    /**
     * Identity and null are checked first; any other URI is decided by URIUtils.compare, and
     * non-URI objects give false.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        else if (obj == null)
            return false;
        else if (obj instanceof URI)
            return URIUtils.compare(this, (URI) obj);
        else
            return false;
    }

    /**
     * Overload picked at compile time when the argument's static type is URI; it gives the same
     * answer as equals(Object).
     */
    public boolean equals(URI uri)
    {
        if (this == uri)
            return true;
        else if (uri == null)
            return false;
        else
            return URIUtils.compare(this, uri);
    }

    public String getAlias()
    {
        return mAlias;
    }

    /**
     * Returns a copy of the header map, so changes to the result leave this URI's headers
     * untouched; the other retrieve methods copy their maps the same way.
     */
    public HashMap<String, String> retrieveHeaders()
    {
        return new HashMap<String, String>(mHeaders);
    }

    public boolean hasHeader(String string)
    {
        return this.mHeaders.containsKey(string);
    }

    /**
     * Returns null both when the header is absent and when it is stored with a null value;
     * hasHeader tells the two cases apart. The parameter getters behave the same way.
     */
    public String getHeader(String string)
    {
        return (this.mHeaders.containsKey(string) ? this.mHeaders.get(string) : null);
    }

    public String getHeader(String string, String defaultValue)
    {
        return (this.mHeaders.containsKey(string) ? this.mHeaders.get(string) : defaultValue);
    }

    public String getHost()
    {
        return mHost;
    }

    public String getOriginalString()
    {
        return mOriginalString;
    }

    public HashMap<String, String> retrieveParameters()
    {
        return new HashMap<String, String>(mParameters);
    }

    public boolean hasParameter(String string)
    {
        return this.mParameters.containsKey(string);
    }

    public String getParameter(String string)
    {
        return (this.mParameters.containsKey(string) ? this.mParameters.get(string) : null);
    }

    public String getParameter(String string, String defaultValue)
    {
        return (this.mParameters.containsKey(string) ? this.mParameters.get(string) : defaultValue);
    }

    public HashMap<String, String> retrieveExtraParameters()
    {
        return new HashMap<String, String>(mExtraParameters);
    }

    public boolean hasExtraParameter(String string)
    {
        return this.mExtraParameters.containsKey(string);
    }

    public String getExtraParameter(String string)
    {
        return (this.mExtraParameters.containsKey(string) ? this.mExtraParameters.get(string) : null);
    }

    public String getExtraParameter(String string, String defaultValue)
    {
        return (this.mExtraParameters.containsKey(string) ? this.mExtraParameters.get(string) : defaultValue);
    }

    public String getPassword()
    {
        return mPassword;
    }

    public int getPort()
    {
        return mPort;
    }

    public String getScheme()
    {
        return mScheme;
    }

    /**
     * Defaults to the cached clean form; passing false returns the stored username instead.
     */
    public String getUsername()
    {
        return this.getUsername(true);
    }

    public String getUsername(boolean cleanFormat)
    {
        return ( cleanFormat ? mCachedUsernameClean : mUsername );
    }

    public String getUsernameOriginal()
    {
        return mUsernameOriginal;
    }

    public HashMap<String, String> retrieveUsernameParameters()
    {
        return new HashMap<String, String>(mUsernameParams);
    }

    public boolean hasUsernameParameter(String string)
    {
        return this.mUsernameParams.containsKey(string);
    }

    public String getUsernameParameter(String string)
    {
        return (this.mUsernameParams.containsKey(string) ? this.mUsernameParams.get(string) : null);
    }

    public String getUsernameParameter(String string, String defaultValue)
    {
        return (this.mUsernameParams.containsKey(string) ? this.mUsernameParams.get(string) : defaultValue);
    }

    /**
     * Narrows the cached long to int, keeping its low 32 bits. Nothing here recomputes it, so it
     * reflects the fields as they stood when the cache was filled.
     */
    @Override
    public int hashCode()
    {
        return (int) mCachedHashCode;
    }

    /**
     * An invalid URI prints as "", whereas toString(CONV_COMPLETE) returns the cached complete
     * form whether or not the URI is valid.
     */
    @Override
    public String toString()
    {
        return ( mCachedIsValid ? mCachedFormatComplete : "" );
    }

    /**
     * Picks one stored string by URIConversion code. CONV_ORIGINAL gives the input string as kept,
     * and an unknown code such as 7 falls back to the complete form.
     */
    public String toString(int conv)
    {
        String ret = null;
        switch (conv)
        {
            case URIConversion.CONV_ORIGINAL:
                ret = mOriginalString;
                break;
            case URIConversion.CONV_CLEAN:
                ret = mCachedFormatClean;
                break;
            case URIConversion.CONV_ABSOLUTE:
                ret = mCachedFormatAbsolute;
                break;
            case URIConversion.CONV_COMPLETE:
                ret = mCachedFormatComplete;
                break;
            case URIConversion.CONV_COMPLETE_WITH_EXTRA:
                ret = mCachedFormatCompleteWithExtra;
                break;

            default:
                ret = mCachedFormatComplete;
                break;
        }

        return ret;
    }

    /* URIConversion mode */
    @Retention(RetentionPolicy.SOURCE)
    public @interface URIConversion
    {
        int CONV_ORIGINAL = 0;
        int CONV_CLEAN = 1;
        int CONV_COMPLETE = 2;
        int CONV_COMPLETE_WITH_EXTRA = 3;
        int CONV_ABSOLUTE = 4;
    }

    /**
     * Each constant carries its scheme string, except SCHEMA_OTHER, which has null and serves as
     * the fallback in fromString.
     */
    public enum Schema
    {
        SCHEMA_SIP("sip"),
        SCHEMA_SIPS("sips"),
        SCHEMA_TEL("tel"),
        SCHEMA_SMS("sms"),
        SCHEMA_MMS("mms"),
        SCHEMA_NAMEK("namek"),
        SCHEMA_CALL("call"),
        SCHEMA_SMSPLUGIN("smsplugin"),
        SCHEMA_MAILTO("mailto"),
        SCHEMA_OTHER(null);

        /**
         * The static block fills this once with every constant except SCHEMA_OTHER. A lookup of
         * null or of any unlisted string therefore misses and yields SCHEMA_OTHER.
         */
        private static HashMap<String, Schema> sSchemeMap = new HashMap<String, Schema>();

        static
        {
            sSchemeMap.put(Schema.SCHEMA_SIP.asString(), SCHEMA_SIP);
            sSchemeMap.put(Schema.SCHEMA_SIPS.asString(), SCHEMA_SIPS);
            sSchemeMap.put(Schema.SCHEMA_TEL.asString(), SCHEMA_TEL);
            sSchemeMap.put(Schema.SCHEMA_SMS.asString(), SCHEMA_SMS);
            sSchemeMap.put(Schema.SCHEMA_MMS.asString(), SCHEMA_MMS);
            sSchemeMap.put(Schema.SCHEMA_NAMEK.asString(), SCHEMA_NAMEK);
            sSchemeMap.put(Schema.SCHEMA_CALL.asString(), SCHEMA_CALL);
            sSchemeMap.put(Schema.SCHEMA_SMSPLUGIN.asString(), SCHEMA_SMSPLUGIN);
            sSchemeMap.put(Schema.SCHEMA_MAILTO.asString(), SCHEMA_MAILTO);
        }

        final String mStr;

        Schema(String value)
        {
            mStr = value;
        }

        /**
         * Maps 0 to 9 onto the constants in declaration order; other values return null.
         */
        private static Schema fromInt(int i)
        {
            Schema e = null;
            switch (i)
            {
                case 0: e = SCHEMA_SIP; break;
                case 1: e = SCHEMA_SIPS; break;
                case 2: e = SCHEMA_TEL; break;
                case 3: e = SCHEMA_SMS; break;
                case 4: e = SCHEMA_MMS; break;
                case 5: e = SCHEMA_NAMEK; break;
                case 6: e = SCHEMA_CALL; break;
                case 7: e = SCHEMA_SMSPLUGIN; break;
                case 8: e = SCHEMA_MAILTO; break;
                case 9: e = SCHEMA_OTHER; break;
                default: break;
            }

            return e;
        }

        public String asString()
        {
            return this.mStr;
        }

        /**
         * Matching is exact and case-sensitive: "sip" gives SCHEMA_SIP, but "SIP" or "http" gives
         * SCHEMA_OTHER.
         */
        public static Schema fromString(String str)
        {
            return sSchemeMap.containsKey(str) ? sSchemeMap.get(str) : SCHEMA_OTHER;
        }
    }

    private int mPort;
    private String mHost;
    private String mAlias;
    private String mScheme;
    private String mPassword;
    private String mUsername;
    private String mUsernameOriginal;
    private String mOriginalString;

    private HashMap<String, String> mHeaders;
    private HashMap<String, String> mParameters;
    private HashMap<String, String> mUsernameParams;
    private HashMap<String, String> mExtraParameters;

    /**
     * Within Java, only the constructors and set write the fields below, and the getters only read
     * them.
     */
    private boolean mCachedIsValid;
    private long mCachedHashCode;
    private String mCachedUsernameClean;
    private String mCachedFormatClean;
    private String mCachedFormatAbsolute;
    private String mCachedFormatComplete;
    private String mCachedFormatCompleteWithExtra;
    private boolean mCachePhoneNumberIsValid;
    private boolean mCachePhoneNumberIsInternational;

    /**
     * Sets the display name (alias) kept with the URI; it takes no part in comparisons.
     */
    public void setAlias(String alias)
    {
        mAlias = alias;
    }

    /**
     * Takes over every field and cache of the given URI.
     */
    void set(URI uri)
    {
        // Strings are shared, which is fine since String is immutable, while each map is copied so
        // the two URIs never share a map.
        mAlias = uri.mAlias;
        mHost = uri.mHost;
        mOriginalString = uri.mOriginalString;
        mPassword = uri.mPassword;
        mPort = uri.mPort;
        mScheme = uri.mScheme;
        mUsername = uri.mUsername;
        mUsernameOriginal = uri.mUsernameOriginal;

        mHeaders = new HashMap<String, String>(uri.mHeaders);
        mParameters = new HashMap<String, String>(uri.mParameters);
        mUsernameParams = new HashMap<String, String>(uri.mUsernameParams);
        mExtraParameters = new HashMap<String, String>(uri.mExtraParameters);

        // Caches are copied rather than recomputed, so the copy answers isValid, hashCode and
        // toString exactly as the source does.
        mCachedIsValid = uri.mCachedIsValid;
        mCachedHashCode = uri.mCachedHashCode;
        mCachedUsernameClean = uri.mCachedUsernameClean;
        mCachedFormatClean = uri.mCachedFormatClean;
        mCachedFormatAbsolute = uri.mCachedFormatAbsolute;
        mCachedFormatComplete = uri.mCachedFormatComplete;
        mCachedFormatCompleteWithExtra = uri.mCachedFormatCompleteWithExtra;
        mCachePhoneNumberIsValid = uri.mCachePhoneNumberIsValid;
        mCachePhoneNumberIsInternational = uri.mCachePhoneNumberIsInternational;
    }

    /**
     * Fills every field and cache from the builder's current contents.
     */
    private native void makeFromBuilder(URIBuilder builder);
}

package com.dortatra.wcl.api;

import com.dortatra.wcl.EventSubscription;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.URIUtils;

/**
 * <p>Simple proxy class for URI helper method that will apply Account Configuration onto the result.
 *
 * <br>Example of function that will be bounded to instance would be
 * {@link URI.Builder}.
 *
 * <br>Note that you cannot use this if there is no associated Loaded Account.
 * </p>
 */
public class COMLibURICtx
{
    /**
     * Set once by COMLib's constructor. Every method reads the configuration through this account
     * at call time, so nothing here is cached.
     */
    private COMLib mComlib = null;

    COMLibURICtx(COMLib comlib)
    {
        mComlib = comlib;
    }

    /**
     * @brief Creates an empty URI Builder using this COMLib's Configuration.
     *
     * @return URI.Builder instance;
     */
    public URI.Builder builder()
    {
        return new URI.Builder(mComlib.getUriConfig());
    }

    /**
     * @brief Creates a URI Builder using this COMLib's Configuration, and from an existing URI.
     *
     * @return URI.Builder instance;
     */
    public URI.Builder builder(URI uri)
    {
        return new URI.Builder(mComlib.getUriConfig(), uri);
    }

    /**
     * @brief Creates a URI Builder using this COMLib's Configuration with an unprocessed URIstring.
     *
     * @return URI.Builder instance;
     */
    public URI.Builder builder(String uriString)
    {
        // Same as builder(uriString, "").
        return new URI.Builder(mComlib.getUriConfig(), uriString, "");
    }

    /**
     * @brief Creates a URI Builder using this COMLib's Configuration with an unprocessed URIstring,
     * and the scheme to be applied if it is missing from the URI.
     *
     * @return URI.Builder instance;
     */
    public URI.Builder builder(String uriString, String scheme)
    {
        return new URI.Builder(mComlib.getUriConfig(), uriString, scheme);
    }

    /**
     * @brief Get the country code of the client account associated with this comlib
     *
     * @return country code
     */
    public String getCountryCode()
    {
        return mComlib.getUriConfig().getCountryCode();
    }

    /**
     * @brief Checks if the current associated account has a valid URIConfiguration.
     *
     * @return true if the context is valid.
     */
    public boolean hasValidContext()
    {
        // Reports whether the URI configuration that the builders and getCountryCode read is valid
        // for this account.
        return hasValidContext(mComlib);
    }

    /**
     * @brief URIUtils with Configuration Proxy.
     *
     * @return URIUtils instance;
     */
    public URIUtils utils()
    {
        // A new URIUtils on each call, bound to this proxy rather than to a fixed configuration.
        return new URIUtils(this);
    }

    /**
     * @brief Only one event: Context's validity changed.
     *
     */
    public interface ContextValidationChangeEventCallback
    {
        void onCtxValidationChanged(boolean valid);
    }

    /**
     * @brief Native wrapper for event.
     *
     * @return EventSubscription's object;
     */
    public EventSubscription subscribeContextValidationChangeEvent(ContextValidationChangeEventCallback callback)
    {
        // Keep the returned handle and pass it to unsubscribe on this same object, which routes it
        // through the same account.
        return subscribeContextValidationChangeEvent(mComlib, callback);
    }

    /**
     * @brief Native unsubscribe.
     */
    public void unsubscribe(EventSubscription subscription)
    {
        unsubscribe(mComlib, subscription);
    }

    private native boolean hasValidContext(COMLib comlib);

    private native EventSubscription subscribeContextValidationChangeEvent(COMLib comlib, ContextValidationChangeEventCallback callbackHandler);

    private native void unsubscribe(COMLib comlib, EventSubscription eventSubscription);
}

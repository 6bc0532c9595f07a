/*
 * Mutable holder of a URI's parts plus a URIConfig that supplies defaults; URI.Builder fills it
 * and URI reads it when built. A string is trimmed and parsed into the fields, and makeValid then
 * fills gaps from the config before reporting validity. For phone-number usernames, makeValid also
 * picks the scheme, host and phone parameters. The copy constructor and set duplicate each map so
 * builders never share one, but they share the config object.
 */
package com.dortatra.wcl;

import android.text.TextUtils;

import java.util.HashMap;

final class URIBuilder
{
    /**
     * Can be null, because URI(String) passes none. The phone-number path of makeValid always
     * reads it.
     */
    public URIConfig config;

    public int port = 0;
    public String host = "";
    public String alias = "";
    public String scheme = "";
    public String password = "";
    public String username = "";
    public String usernameOriginal = "";
    public String originalString = "";

    public HashMap<String, String> headers = new HashMap<String, String>();
    public HashMap<String, String> parameters = new HashMap<String, String>();
    public HashMap<String, String> usernameParams = new HashMap<String, String>();
    public HashMap<String, String> extraParameters = new HashMap<String, String>();

    URIBuilder()
    {
    }

    public URIBuilder(URIBuilder uri)
    {
        alias = uri.alias;
        host = uri.host;
        originalString = uri.originalString;
        password = uri.password;
        port = uri.port;
        scheme = uri.scheme;
        username = uri.username;
        usernameOriginal = uri.usernameOriginal;

        headers = new HashMap<String, String>(uri.headers);
        parameters = new HashMap<String, String>(uri.parameters);
        usernameParams = new HashMap<String, String>(uri.usernameParams);
        extraParameters = new HashMap<String, String>(uri.extraParameters);

        config = uri.config;
    }

    public URIBuilder(URIConfig conf)
    {
        config = conf;
    }

    /**
     * Takes the URI's clean username as username and its original username separately, so the two
     * fields may differ.
     */
    public URIBuilder(URIConfig conf, URI uri)
    {
        port = uri.getPort();
        host = uri.getHost();
        alias = uri.getAlias();
        scheme = uri.getScheme();
        username = uri.getUsername();
        password = uri.getPassword();
        originalString = uri.getOriginalString();
        usernameOriginal = uri.getUsernameOriginal();

        headers = new HashMap<String, String>(uri.retrieveHeaders());
        parameters = new HashMap<String, String>(uri.retrieveParameters());
        usernameParams = new HashMap<String, String>(uri.retrieveUsernameParameters());
        extraParameters = new HashMap<String, String>(uri.retrieveExtraParameters());

        config = conf;
    }

    /**
     * uriString must be non-null because trim() is called on it. A blank string keeps the config,
     * leaves every other field at its default, and skips parsing.
     */
    public URIBuilder(URIConfig conf, String uriString, String targetScheme)
    {
        config = conf;
        originalString = uriString.trim();
        if (TextUtils.isEmpty(originalString))
            return;

        this.parse(config, originalString, targetScheme);
    }

    public boolean makeValid()
    {
        // Phone-number branch. When no scheme is set, the config chooses it: the international
        // schema for international numbers, the national one otherwise.
        if (PhoneNumberUtils.isValidNumber(this.username))
        {
            if (TextUtils.isEmpty(this.scheme))
            {
                if (PhoneNumberUtils.isInternationalNumber(this.username, true))
                    this.scheme = config.getInternationalSchema().asString();
                else
                    this.scheme = config.getNationalSchema().asString();
            }

            // Adds phone-context set to the default host only for non-international numbers, and
            // only when a default host exists and the parameter is not already present.
            if (!TextUtils.isEmpty(config.getDefaultHost()) && !usernameParams.containsKey("phone-context"))
            {
                if (!PhoneNumberUtils.isInternationalNumber(this.username, true))
                    usernameParams.put("phone-context", config.getDefaultHost());
            }

            // A tel scheme with an international number keeps tel only if every character is a
            // digit or '+'. For example "+15551234" stays tel, but a space or '-' anywhere
            // switches the scheme to sip.
            if (this.scheme.equals("tel"))
            {
                if (PhoneNumberUtils.isInternationalNumber(this.username, true))
                {
                    String arbitraryNumber = this.username;
                    boolean useTelScheme = true;

                    for (int i = 0; i < arbitraryNumber.length(); i++)
                    {
                        if (!Character.isDigit(arbitraryNumber.charAt(i)) && arbitraryNumber.charAt(i) != '+')
                        {
                            useTelScheme = false;
                            break;
                        }
                    }

                    if (!useTelScheme)
                        this.scheme = "sip";
                }
            }

            // Runs after the tel check, so a number just moved to sip also gets user=phone and, if
            // the host is empty, the default host.
            if (this.scheme.equals("sip") || this.scheme.equals("sips"))
            {
                parameters.put("user", "phone");

                if (TextUtils.isEmpty(host))
                    host = config.getDefaultHost();
            }
        }
        else
        {
            // Usernames that are not phone numbers default to sip, and sip or sips then takes the
            // config's default host when none is set.
            if (TextUtils.isEmpty(this.scheme))
                this.scheme = "sip";

            if (this.scheme.equals("sip") || this.scheme.equals("sips"))
            {
                if (TextUtils.isEmpty(host))
                    host = config.getDefaultHost();
            }
        }

        // Validity is checked only after every default is applied, so it reflects the filled-in
        // fields.
        return this.isValid();
    }

    /**
     * Same copying as the copy constructor, but it overwrites this builder in place.
     */
    public void set(URIBuilder uri)
    {
        alias = uri.alias;
        host = uri.host;
        originalString = uri.originalString;
        password = uri.password;
        port = uri.port;
        scheme = uri.scheme;
        username = uri.username;
        usernameOriginal = uri.usernameOriginal;

        headers = new HashMap<String, String>(uri.headers);
        parameters = new HashMap<String, String>(uri.parameters);
        usernameParams = new HashMap<String, String>(uri.usernameParams);
        extraParameters = new HashMap<String, String>(uri.extraParameters);

        config = uri.config;
    }

    /**
     * Keeps both username fields in step: usernameOriginal holds the value as given, and username
     * holds its URIUtils.UnescapeUri form.
     */
    public void setUsername(String username)
    {
        this.usernameOriginal = username;
        this.username = URIUtils.UnescapeUri(username);
    }

    /**
     * Called only from the string constructor, after trimming and only for non-blank input.
     */
    private native void parse(URIConfig conf, String uriString, String targetScheme);

    native boolean isValid();

    public static native URI setAlias(URI uri, String alias);

    public static native URI setSlotParameter(URI uri, int dataSlot);

    public static native URI removeSlotParameter(URI uri);
}

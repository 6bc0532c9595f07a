/*
 * Stand-in (engine): see standin.EngineStandIn. Makes a URI from a builder: its parts, and the
 * forms, validity and hash the engine works out.
 */
package com.dortatra.wcl;

import android.text.TextUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

@Implements(value = URI.class, isInAndroidSdk = false)
public class ShadowURI {
    @RealObject
    private URI mUri;

    @Implementation
    protected void makeFromBuilder(URIBuilder b) {
        set("mPort", b.port);
        set("mHost", b.host);
        set("mAlias", b.alias);
        set("mScheme", b.scheme);
        set("mPassword", b.password);
        set("mUsername", b.username);
        set("mUsernameOriginal", b.usernameOriginal);
        set("mOriginalString", b.originalString);
        set("mHeaders", new HashMap<String, String>(b.headers));
        set("mParameters", new HashMap<String, String>(b.parameters));
        set("mUsernameParams", new HashMap<String, String>(b.usernameParams));
        set("mExtraParameters", new HashMap<String, String>(b.extraParameters));

        boolean phone = PhoneNumberUtils.isValidNumber(b.username);
        String usernameClean = phone ? PhoneNumberUtils.toCleanFormat(b.username) : b.username;
        String hostPart = TextUtils.isEmpty(b.host) ? "" : "@" + b.host;
        String absolute = b.scheme + ":" + b.username + hostPart;
        String clean = b.scheme + ":" + usernameClean + hostPart;
        StringBuilder complete = new StringBuilder(b.scheme).append(':').append(b.usernameOriginal.isEmpty() ? b.username : b.usernameOriginal);
        appendParams(complete, b.usernameParams);
        complete.append(hostPart);
        if (b.port > 0) {
            complete.append(':').append(b.port);
        }
        appendParams(complete, b.parameters);
        if (!b.headers.isEmpty()) {
            String separator = "?";
            for (Map.Entry<String, String> header : b.headers.entrySet()) {
                complete.append(separator).append(header.getKey()).append('=').append(header.getValue());
                separator = "&";
            }
        }
        StringBuilder completeWithExtra = new StringBuilder(complete);
        appendParams(completeWithExtra, b.extraParameters);

        set("mCachedIsValid", !b.scheme.isEmpty() && !(b.username.isEmpty() && b.host.isEmpty()));
        set("mCachedHashCode", (long) clean.toLowerCase().hashCode());
        set("mCachedUsernameClean", usernameClean);
        set("mCachedFormatClean", clean);
        set("mCachedFormatAbsolute", absolute);
        set("mCachedFormatComplete", complete.toString());
        set("mCachedFormatCompleteWithExtra", completeWithExtra.toString());
        set("mCachePhoneNumberIsValid", phone);
        set("mCachePhoneNumberIsInternational", phone && PhoneNumberUtils.isInternationalNumber(b.username, true));
    }

    private static void appendParams(StringBuilder out, Map<String, String> params) {
        for (Map.Entry<String, String> param : params.entrySet()) {
            out.append(';').append(param.getKey());
            if (!param.getValue().isEmpty()) {
                out.append('=').append(param.getValue());
            }
        }
    }

    private void set(String field, Object value) {
        ReflectionHelpers.setField(mUri, field, value);
    }
}

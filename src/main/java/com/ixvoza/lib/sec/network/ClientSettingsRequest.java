/*
 * Builds a bodiless request whose content is a fixed set of tracing and identity headers, all
 * assembled once in the constructor. AbstractRequest.send takes the map from getHeaders, adds
 * Content-Type and the network-bearer header to it, and, since getPayload returns null, sends a
 * GET with no body or gzip step.
 */
package com.ixvoza.lib.sec.network;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.interfaces.UserAgent;
import com.ixvoza.lib.sec.service.Identifiers;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * This class represents client settings request.
 * 
 */
public class ClientSettingsRequest extends AbstractRequest {

    /**
     * Standard HTTP parameter for content-type.
     */
    private static final String CONTENT_TYPE = "application/json";

    private Map<String, String> mHeaders;

    /**
     * Arguments run userId, region, token, while ConfigRequest takes userId, token, region; all
     * are Strings, so a swapped call still compiles. A null configuration or identifiers throws
     * InvalidParameterException. A null token, userId or roaming value omits that header, but
     * region is stored even when null.
     */
    public ClientSettingsRequest(Configuration configuration, Identifiers identifiers, String userId, String region, String token) {
        this.mHeaders = new HashMap<String, String>();
        if (configuration == null) {
            throw new InvalidParameterException("configuration must not be NULL");
        }
        if (identifiers == null) {
            throw new InvalidParameterException("identifiers must not be NULL");
        }
        if (token != null) {
            mHeaders.put("Authorization", token);
        }
        mHeaders.put("x-vf-trace-source", configuration.getAppId());
        mHeaders.put("x-vf-trace-source-version", configuration.getClientVersion());
        if (userId != null) {
            mHeaders.put("x-vf-trace-subject-id", userId);
        }
        mHeaders.put("User-Agent", UserAgent.getUserAgent());
        mHeaders.put("x-vf-trace-device-id", identifiers.getDevice());
        mHeaders.put("seclib-client-version", "SecLib-0.0.01.0018.1a");
        mHeaders.put("Locale", Locale.getDefault().toString());
        mHeaders.put("install-id", identifiers.getInstall());
        mHeaders.put("x-vf-trace-sim-id", identifiers.getSim());
        if (identifiers.getRoaming() != null) {
            mHeaders.put("x-vf-trace-sim-roaming", identifiers.getRoaming());
        }
        mHeaders.put("x-vf-trace-subject-region", region);
    }

    @Override
    public final Map<String, String> getHeaders() {
        // The live map is returned, so the entries that send adds stay in this field and are
        // overwritten on each later send.
        return mHeaders;
    }

    @Override
    public final String getPayload() {
        // Null here makes send use GET and skip compression and fixed-length streaming.
        return null;
    }

    @Override
    public final String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public boolean appendEventCollectorHeaders() {
        // Event Collector Headers required
        return true;
    }

}

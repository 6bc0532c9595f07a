package com.ixvoza.lib.sec.network;

import com.ixvoza.lib.sec.Configuration;
import com.ixvoza.lib.sec.interfaces.UserAgent;
import com.ixvoza.lib.sec.persistence.datatypes.PersistedEvent;
import com.ixvoza.lib.sec.service.Identifiers;
import com.ixvoza.lib.sec.utils.JsonUtils;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;

/**
 * This class represents events request.
 * 
 */
public class SecEventRequest extends AbstractRequest {

    /**
     * Standard HTTP POST parameter for content-type.
     */
    private static final String CONTENT_TYPE = "application/json";

    private Map<String, String> mHeaders;

    private final String mPayload;

    /**
     * Interface constructor.
     * 
     * @param events List of {@link PersistedEvent}s.
     * @param configuration A valid configuration.
     * @param identifiers VF {@link Identifiers}.
     * @param userId The user id, or null.
     * @param token The token.
     * @param region The region.
     * @param component The component tag
     * @throws InvalidParameterException In case invalid parameters are given.
     */
    public SecEventRequest(PersistedEvent[] events, Configuration configuration, Identifiers identifiers,
            String userId, String token, String region, String component) {
        this.mHeaders = new HashMap<String, String>();
        if (events == null) {
            throw new InvalidParameterException("events must not be NULL");
        }
        if (configuration == null) {
            throw new InvalidParameterException("configuration must not be NULL");
        }
        if (identifiers == null) {
            throw new InvalidParameterException("identifiers must not be NULL");
        }
        // Each event becomes one JSON object, in array order. An empty events array gives "[]",
        // which is still non-null and so is still POSTed.
        JSONArray payload = new JSONArray();
        for (PersistedEvent event : events) {
            // Elements must be non-null, because reading payload from a null element throws
            // NullPointerException.
            appendEventPayload(event.payload, payload);
        }
        // The body is built once, here. Later changes to the events are not reflected in it.
        mPayload = payload.toString();
        // A null token or user id leaves its header out. The id, region and version headers are
        // put even when their value is null.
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
        // The component header is sent only when a component is given.
        if (component != null) {
            mHeaders.put("x-vf-trace-component", component);
        }
    }

    @Override
    public final Map<String, String> getHeaders() {
        // Returns the live map. AbstractRequest.send adds Content-Type and the network-bearer
        // header to it.
        return mHeaders;
    }

    @Override
    public final String getPayload() {
        // Never null, so send always POSTs. A body of 256 or more characters is gzipped.
        return mPayload;
    }

    @Override
    public final String getContentType() {
        return CONTENT_TYPE;
    }
    
    /**
     * Appends the event's payload as a JSON object to the given {@link JSONArray}.
     * 
     * @param payload The event's payload.
     * @param payloadDataEntries The array to append to.
     */
    private static void appendEventPayload(Map<String, String> payload, JSONArray payloadDataEntries) {
        // appending data payload
        payloadDataEntries.put(JsonUtils.mapToJsonObject(payload));
    }

    @Override
    public boolean appendEventCollectorHeaders() {
        // Event Collector Headers required
        return true;
    }

}

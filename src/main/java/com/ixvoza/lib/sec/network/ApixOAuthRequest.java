package com.ixvoza.lib.sec.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * OAuth 2.0 client credentials request for the access token that authorizes the uploads. The
 * server answers with a JSON object holding access_token, token_type and expires_in.
 */
public class ApixOAuthRequest extends AbstractRequest {

    private static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

    private final Map<String, String> mHeaders = new HashMap<String, String>();

    private final String mPayload;

    public ApixOAuthRequest(String clientId, String clientSecret) {
        mHeaders.put("Accept", "application/json");
        mPayload = "grant_type=client_credentials&client_id=" + encode(clientId) + "&client_secret=" + encode(clientSecret);
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean appendEventCollectorHeaders() {
        return false;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public String getContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public String getPayload() {
        return mPayload;
    }
}

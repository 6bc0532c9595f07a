/*
 * Stand-in for okhttp-digest's DigestAuthenticator (outside library not served): HTTP Digest
 * access authentication (RFC 7616, MD5 and MD5-sess, qop "auth" or none) as an OkHttp
 * authenticator that keeps the last challenge for pre-emptive signing.
 */
package com.burgstaller.okhttp.digest;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class DigestAuthenticator implements CachingAuthenticator {

    private static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^,\\s]*))");

    private final Credentials credentials;
    private final SecureRandom random = new SecureRandom();
    private Map<String, String> challenge;
    private int nonceCount;

    public DigestAuthenticator(Credentials credentials) {
        this.credentials = credentials;
    }

    @Override
    public synchronized Request authenticate(Route route, Response response) throws IOException {
        Map<String, String> params = null;
        List<String> headers = response.headers(response.code() == 407 ? "Proxy-Authenticate" : "WWW-Authenticate");
        for (String header : headers) {
            if (header.regionMatches(true, 0, "Digest", 0, 6)) {
                params = parse(header.substring(6));
                break;
            }
        }
        if (params == null || params.get("nonce") == null) {
            return null;
        }
        // The same nonce answered with 401 again means the credentials were refused: give up,
        // unless the server marks the nonce as stale.
        boolean sameNonce = challenge != null && params.get("nonce").equals(challenge.get("nonce"));
        if (sameNonce && !"true".equalsIgnoreCase(params.get("stale"))
                && response.request().header(authHeader(response.code())) != null) {
            return null;
        }
        if (!sameNonce) {
            nonceCount = 0;
        }
        challenge = params;
        return sign(response.request(), authHeader(response.code()));
    }

    @Override
    public synchronized Request authenticateWithState(Route route, Request request) throws IOException {
        if (challenge == null) {
            return null;
        }
        return sign(request, "Authorization");
    }

    private static String authHeader(int code) {
        return code == 407 ? "Proxy-Authorization" : "Authorization";
    }

    private Request sign(Request request, String headerName) {
        String realm = challenge.get("realm");
        String nonce = challenge.get("nonce");
        String algorithm = challenge.get("algorithm");
        String qop = selectQop(challenge.get("qop"));
        String uri = request.url().encodedPath()
                + (request.url().encodedQuery() == null ? "" : "?" + request.url().encodedQuery());
        String cnonce = Long.toHexString(random.nextLong());
        String nc = String.format(Locale.US, "%08x", ++nonceCount);

        String ha1 = md5(credentials.getUserName() + ":" + realm + ":" + credentials.getPassword());
        if ("MD5-sess".equalsIgnoreCase(algorithm)) {
            ha1 = md5(ha1 + ":" + nonce + ":" + cnonce);
        }
        String ha2 = md5(request.method() + ":" + uri);
        String digest = qop == null ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":" + nc + ":" + cnonce + ":" + qop + ":" + ha2);

        StringBuilder value = new StringBuilder("Digest ");
        value.append("username=\"").append(credentials.getUserName()).append("\", ");
        value.append("realm=\"").append(realm).append("\", ");
        value.append("nonce=\"").append(nonce).append("\", ");
        value.append("uri=\"").append(uri).append("\", ");
        value.append("response=\"").append(digest).append('"');
        if (algorithm != null) {
            value.append(", algorithm=").append(algorithm);
        }
        if (challenge.get("opaque") != null) {
            value.append(", opaque=\"").append(challenge.get("opaque")).append('"');
        }
        if (qop != null) {
            value.append(", qop=").append(qop).append(", nc=").append(nc).append(", cnonce=\"").append(cnonce).append('"');
        }
        return request.newBuilder().header(headerName, value.toString()).build();
    }

    private static String selectQop(String offered) {
        if (offered == null) {
            return null;
        }
        for (String option : offered.split(",")) {
            if ("auth".equalsIgnoreCase(option.trim())) {
                return "auth";
            }
        }
        return null;
    }

    private static Map<String, String> parse(String params) {
        Map<String, String> result = new HashMap<>();
        Matcher m = PARAM.matcher(params);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
            result.put(m.group(1).toLowerCase(Locale.US), value);
        }
        return result;
    }

    private static String md5(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Stand-in (engine): see standin.EngineStandIn. The engine's URI parsing: "scheme:user@host:port;
 * params?headers" (sip, sips, mailto), "scheme:number;params" (tel, sms, mms, ...; a "?" stays in the number), an optional
 * display name in front ("Name" <uri>), and a bare number or address without a scheme; then the
 * builder's makeValid fills in what is missing (tel for phone numbers, else sip).
 */
package com.dortatra.wcl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.HashMap;

@Implements(value = URIBuilder.class, isInAndroidSdk = false)
public class ShadowURIBuilder {
    @RealObject
    private URIBuilder mBuilder;

    @Implementation
    protected void parse(URIConfig conf, String uriString, String targetScheme) {
        URIBuilder b = mBuilder;
        String s = uriString.trim();
        int lt = s.indexOf('<');
        if (lt >= 0 && s.endsWith(">")) {
            b.alias = stripQuotes(s.substring(0, lt).trim());
            s = s.substring(lt + 1, s.length() - 1).trim();
        }
        String rest = s;
        int colon = s.indexOf(':');
        if (colon > 0 && s.substring(0, colon).matches("[A-Za-z][A-Za-z0-9+.-]*")) {
            b.scheme = s.substring(0, colon).toLowerCase();
            rest = s.substring(colon + 1);
        } else if (targetScheme != null) {
            b.scheme = targetScheme;
        }
        // Headers ("?name=value") belong to addresses with a host; in a number they stay in the user part
        int question = rest.indexOf('?');
        String address = question >= 0 ? rest.substring(0, question) : rest;
        boolean hasHost = address.lastIndexOf('@') >= 0 || "sip".equals(b.scheme) || "sips".equals(b.scheme);
        if (question >= 0 && hasHost) {
            parsePairs(rest.substring(question + 1), "&", b.headers);
            rest = address;
        }
        int at = rest.lastIndexOf('@');
        String userPart;
        if (hasHost) {
            userPart = at >= 0 ? rest.substring(0, at) : "";
            String hostPart = at >= 0 ? rest.substring(at + 1) : rest;
            int semicolon = hostPart.indexOf(';');
            if (semicolon >= 0) {
                parseParams(hostPart.substring(semicolon + 1), b);
                hostPart = hostPart.substring(0, semicolon);
            }
            int portColon = hostPart.lastIndexOf(':');
            if (portColon > 0 && hostPart.substring(portColon + 1).matches("\\d+")) {
                b.port = Integer.parseInt(hostPart.substring(portColon + 1));
                hostPart = hostPart.substring(0, portColon);
            }
            b.host = hostPart;
            int passwordColon = userPart.indexOf(':');
            if (passwordColon >= 0) {
                b.password = userPart.substring(passwordColon + 1);
                userPart = userPart.substring(0, passwordColon);
            }
        } else {
            userPart = rest;
        }
        int semicolon = userPart.indexOf(';');
        if (semicolon >= 0) {
            parsePairs(userPart.substring(semicolon + 1), ";", hasHost ? b.usernameParams : b.parameters);
            userPart = userPart.substring(0, semicolon);
        }
        b.setUsername(userPart);
        if (b.config == null) {
            b.config = new URIConfig(); // no account's configuration: the defaults
        }
        b.makeValid();
    }

    @Implementation
    protected boolean isValid() {
        return !mBuilder.scheme.isEmpty() && !(mBuilder.username.isEmpty() && mBuilder.host.isEmpty());
    }

    @Implementation
    protected static URI setAlias(URI uri, String alias) {
        URI result = new URI(uri);
        result.setAlias(alias);
        return result;
    }

    @Implementation
    protected static URI setSlotParameter(URI uri, int dataSlot) {
        URIBuilder builder = new URIBuilder(null, uri);
        builder.extraParameters.put("slot", String.valueOf(dataSlot));
        return new URI(builder);
    }

    @Implementation
    protected static URI removeSlotParameter(URI uri) {
        URIBuilder builder = new URIBuilder(null, uri);
        builder.extraParameters.remove("slot");
        return new URI(builder);
    }

    private static void parseParams(String text, URIBuilder b) {
        HashMap<String, String> params = new HashMap<String, String>();
        parsePairs(text, ";", params);
        for (java.util.Map.Entry<String, String> param : params.entrySet()) {
            ("slot".equals(param.getKey()) ? b.extraParameters : b.parameters).put(param.getKey(), param.getValue());
        }
    }

    private static void parsePairs(String text, String separator, HashMap<String, String> out) {
        for (String pair : text.split(separator)) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            out.put(equals >= 0 ? pair.substring(0, equals) : pair, equals >= 0 ? pair.substring(equals + 1) : "");
        }
    }

    private static String stripQuotes(String text) {
        return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }
}

/*
 * Small working replacement for the web access server (a server that can't be had): a WebSocket
 * server on loopback (AndroidAsync, subprotocol "http") that pairs the phone with a browser. The
 * phone connects with "?u=<md5 of its number>"; its "sreqgenerateCode" is answered with a fresh
 * six-digit code and session token (status 401 when the number is not the one it connected with).
 * A browser that connects with "?code=<that code>" logs in: the phone gets "sevtsigChannelCreated"
 * and "sevtloggedIn" (the browser's user agent, the session token); from then on the browser's
 * "d…" commands go to the phone and the phone's "d…" ones to the browser, and "sevtlogout" from
 * either side ends the session (the other side gets it); a browser that goes without it leaves the
 * phone "sevtsigChannelClosed". Pings are answered with "pong". The phone's cookie (header w_r,
 * made with a key the app hides) is ignored.
 */
package servers;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class WebAccessServer {

    /** A phone's session: its socket, its last code and the browser logged in with it. */
    private static class Session {
        final String user;
        WebSocket phone;
        WebSocket browser;
        String token;

        Session(String user) {
            this.user = user;
        }
    }

    private final AsyncServer loop = new AsyncServer("web access server");
    private final AsyncServerSocket socket;
    private final SecureRandom random = new SecureRandom();
    /** Sessions by the phone's "u", and by the code not yet entered. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Session> codes = new ConcurrentHashMap<>();

    public WebAccessServer() {
        AsyncHttpServer http = new AsyncHttpServer();
        http.websocket("/web", "http", this::connected);
        socket = loop.listen(InetAddress.getLoopbackAddress(), 0, http.getListenCallback());
    }

    /** The URL the account's configuration names (webextensionserverurl). */
    public String url() {
        return "ws://127.0.0.1:" + socket.getLocalPort() + "/web";
    }

    public void stop() {
        loop.stop();
    }

    private void connected(final WebSocket ws, AsyncHttpServerRequest request) {
        String user = request.getQuery().getString("u");
        final Session session = user != null ? sessions.computeIfAbsent(user, Session::new)
                : codes.remove(String.valueOf(request.getQuery().getString("code")));
        if (session == null) {
            ws.send("sevtauthFailed");
            ws.getServer().post(ws::close);
        } else if (user != null) {
            session.phone = ws;
            ws.setStringCallback(text -> fromPhone(session, text));
        } else {
            session.browser = ws;
            ws.setStringCallback(text -> fromBrowser(session, text));
            ws.setClosedCallback(ex -> {
                if (session.browser == ws) {
                    send(session.phone, "sevtsigChannelClosed");
                }
            });
            send(session.phone, "sevtsigChannelCreated:{\"protocol\":\"websocket\"}");
            send(session.phone, "sevtloggedIn:" + new JSONObject(Map.of("browserUserAgent",
                    String.valueOf(request.getHeaders().get("User-Agent")), "sessionToken", session.token)));
        }
    }

    private void fromPhone(Session session, String text) {
        if (text.equals("ping")) {
            send(session.phone, "pong");
        } else if (text.startsWith("sreqgenerateCode:")) {
            try {
                JSONObject request = new JSONObject(text.substring(text.indexOf(':') + 1));
                JSONObject response = new JSONObject().put("tid", request.getString("tid"));
                if (md5(request.optString("msisdn")).equals(session.user)) {
                    String code = String.format("%06d", random.nextInt(1000000));
                    session.token = UUID.randomUUID().toString();
                    codes.put(code, session);
                    response.put("status", 200).put("code", code).put("sessionToken", session.token);
                } else {
                    response.put("status", 401).put("info", "not the number connected");
                }
                send(session.phone, "sresgenerateCode:" + response);
            } catch (JSONException e) {
                send(session.phone, "sevtauthFailed");
            }
        } else if (text.startsWith("sevtlogout")) {
            end(session, session.browser);
        } else if (text.startsWith("d")) {
            send(session.browser, text);
        }
    }

    private void fromBrowser(Session session, String text) {
        if (text.equals("ping")) {
            send(session.browser, "pong");
        } else if (text.startsWith("sevtlogout")) {
            end(session, session.phone);
        } else if (text.startsWith("d")) {
            send(session.phone, text);
        }
    }

    /**
     * Ends the session: the other side is told; the browser's socket closes here when the browser
     * logged out (one that is told closes it itself, a close here could drop the message).
     */
    private void end(Session session, WebSocket other) {
        send(other, "sevtlogout");
        WebSocket browser = session.browser;
        session.browser = null;
        if (browser != null && browser != other) {
            browser.close();
        }
        sessions.remove(session.user);
    }

    private static void send(WebSocket ws, String text) {
        if (ws != null && ws.isOpen()) {
            ws.send(text);
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

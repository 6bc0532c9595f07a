/*
 * Stand-in (engine): see EngineStandIn. The engine's registration: once the account is started
 * (COMLib.start, at the end of the app's set-up and again when the app reloads its configuration)
 * the session registers with the server that the configuration file names (a provisioning
 * document: the P-CSCF's Address and Port, APPAUTH's UserName and UserPwd), by a SIP REGISTER over
 * UDP that answers the server's digest challenge: 200 registers it, a refusal leaves it idle with a
 * credentials error, no answer with a network error. A configuration that names no server (the
 * one that ships) is the operator's network, which the stand-in plays: the session registers. It
 * stays registered until it is unregistered; each change goes to the registration subscribers of
 * both session APIs on the engine's thread. It has no registration URIs.
 */
package com.dortatra.wcl.standin;

import com.dortatra.wcl.Session;
import com.dortatra.wcl.URI;
import com.dortatra.wcl.api.SessionAPI;
import com.dortatra.wcl.sdk.filestore.FileStore;
import com.dortatra.wcl.sdk.filestore.FileStorePath;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

@Implements(value = SessionAPI.class, isInAndroidSdk = false)
public class ShadowSessionAPI {
    private static Session.SessionState sState = Session.SessionState.REG_STATE_IDLE;
    /** The registration subscribers of both session APIs, by handle. */
    private static final Map<Long, Object> sSubscribers = new LinkedHashMap<>();

    /** The account's session state. */
    static synchronized Session.SessionState state() {
        return sState;
    }

    /** Moves the session to a state and tells every subscriber, on the engine's thread. */
    static void moveTo(final Session.SessionState state) {
        moveTo(state, Session.SessionRegistrationError.REG_ERROR_NONE, 200);
    }

    /** Registers with the server that the configuration file names, on the engine's thread. */
    static void register(final FileStorePath config) {
        ShadowGroupChatAPI.answer(new Runnable() {
            @Override
            public void run() {
                Map<String, String> parms = new HashMap<>();
                try {
                    NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new File(FileStore.fullpath(config))).getElementsByTagName("parm");
                    for (int i = 0; i < list.getLength(); i++) {
                        Element parm = (Element) list.item(i);
                        parms.put(parm.getAttribute("name"), parm.getAttribute("value"));
                    }
                } catch (Exception e) {
                    parms.clear();
                }
                if (!parms.containsKey("Address")) {
                    tell(Session.SessionState.REG_STATE_REGISTERED, Session.SessionRegistrationError.REG_ERROR_NONE, 200);
                    return;
                }
                tell(Session.SessionState.REG_STATE_REGISTERING, Session.SessionRegistrationError.REG_ERROR_NONE, 0);
                int status = 0;
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(10000);
                    socket.connect(new InetSocketAddress(parms.get("Address"), Integer.parseInt(parms.get("Port"))));
                    String user = parms.get("UserName");
                    String uri = "sip:" + parms.get("Home_network_domain_name");
                    String reply = exchange(socket, uri, user, null);
                    if (reply.startsWith("SIP/2.0 401")) {
                        String realm = quoted(reply, "realm");
                        String nonce = quoted(reply, "nonce");
                        String response = md5(md5(user + ":" + realm + ":" + parms.get("UserPwd")) + ":" + nonce + ":" + md5("REGISTER:" + uri));
                        reply = exchange(socket, uri, user, "Digest username=\"" + user + "\", realm=\"" + realm
                                + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\", response=\"" + response + "\"");
                    }
                    status = Integer.parseInt(reply.substring(8, 11));
                } catch (Exception e) {
                    status = 0;
                }
                if (status == 200) {
                    tell(Session.SessionState.REG_STATE_REGISTERED, Session.SessionRegistrationError.REG_ERROR_NONE, 200);
                } else {
                    tell(Session.SessionState.REG_STATE_IDLE, status == 0 ? Session.SessionRegistrationError.REG_ERROR_NETWORK
                            : status == 401 || status == 403 ? Session.SessionRegistrationError.REG_ERROR_CREDENTIALS
                            : Session.SessionRegistrationError.REG_ERROR_SERVER, status);
                }
            }
        });
    }

    /** Sends a REGISTER (with its authorization, if any) and returns the server's answer. */
    private static String exchange(DatagramSocket socket, String uri, String user, String authorization) throws IOException {
        String request = "REGISTER " + uri + " SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1;branch=z9hG4bK" + System.nanoTime()
                + "\r\nFrom: <" + uri.replace("sip:", "sip:" + user + "@") + ">\r\nTo: <" + uri.replace("sip:", "sip:" + user + "@")
                + ">\r\nCall-ID: " + user + "@standin\r\nCSeq: " + (authorization == null ? 1 : 2) + " REGISTER\r\n"
                + (authorization == null ? "" : "Authorization: " + authorization + "\r\n") + "Content-Length: 0\r\n\r\n";
        byte[] out = request.getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(out, out.length));
        DatagramPacket in = new DatagramPacket(new byte[8192], 8192);
        socket.receive(in);
        return new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
    }

    private static String quoted(String message, String name) {
        int start = message.indexOf(name + "=\"") + name.length() + 2;
        return message.substring(start, message.indexOf('"', start));
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** Moves the session to a state, with its error and SIP status, on the engine's thread. */
    static void moveTo(final Session.SessionState state, final Session.SessionRegistrationError error, final int status) {
        ShadowGroupChatAPI.answer(new Runnable() {
            @Override
            public void run() {
                tell(state, error, status);
            }
        });
    }

    /** Moves the session to a state and tells every subscriber (on the engine's thread). */
    private static void tell(Session.SessionState state, Session.SessionRegistrationError error, int status) {
        List<Object> subscribers;
        synchronized (ShadowSessionAPI.class) {
            sState = state;
            subscribers = new ArrayList<>(sSubscribers.values());
        }
        for (Object subscriber : subscribers) {
            if (subscriber instanceof SessionAPI.EventRegistrationCallback) {
                ((SessionAPI.EventRegistrationCallback) subscriber).onEventRegistration(state, error, 0, status);
            } else {
                ((com.dortatra.wcl.SessionAPI.EventRegistrationCallback) subscriber).onEventRegistration(state, error, 0);
            }
        }
    }

    static synchronized long subscribe(Object callback) {
        long handle = EngineStandIn.newPeer();
        sSubscribers.put(handle, callback);
        return handle;
    }

    static synchronized void unsubscribe(long handle) {
        sSubscribers.remove(handle);
    }

    @Implementation
    protected Session.SessionState getSessionState() {
        return state();
    }

    @Implementation
    protected HashSet<URI> getRegEventUris() {
        return new HashSet<>();
    }

    @Implementation
    protected void registerSession() {
        moveTo(Session.SessionState.REG_STATE_REGISTERED);
    }

    @Implementation
    protected void unregisterSession() {
        moveTo(Session.SessionState.REG_STATE_IDLE);
    }

    @Implementation
    protected long jniSubscribeRegistrationEvent(SessionAPI.EventRegistrationCallback callback) {
        return subscribe(callback);
    }

    @Implementation
    protected void jniUnsubscribeRegistrationEvent(long subscription) {
        unsubscribe(subscription);
    }
}

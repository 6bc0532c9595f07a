/*
 * Small working replacement for a SIP registrar (a server that can't be had), the server that a
 * manual login names: a local UDP server on loopback that answers REGISTER with a digest challenge
 * (401) and, once answered, 200 for a user of its accounts whose response matches the password,
 * 403 otherwise; any other request gets 405. It records the users it registered. Point the manual
 * login's server and port at this machine and port().
 */
package servers;

import java.io.Closeable;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegistrarServer implements Closeable {

    private static final String REALM = "registrar";

    private final DatagramSocket socket;
    private final Map<String, String> accounts;
    private final String nonce = Long.toHexString(System.nanoTime());
    private final List<String> registered = new ArrayList<>();

    /** Starts the registrar with its accounts (user name and password). */
    public RegistrarServer(Map<String, String> accounts) throws java.io.IOException {
        this.accounts = new HashMap<>(accounts);
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "registrar");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** The users registered so far, oldest first. */
    public synchronized List<String> registered() {
        return new ArrayList<>(registered);
    }

    @Override
    public void close() {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(new byte[8192], 8192);
                socket.receive(in);
                byte[] out = answer(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8))
                        .getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a request it can't read: no answer
            }
        }
    }

    private String answer(String request) throws Exception {
        String[] lines = request.split("\r\n");
        StringBuilder echo = new StringBuilder();
        String authorization = null;
        for (String line : lines) {
            String name = line.contains(":") ? line.substring(0, line.indexOf(':')) : "";
            if (name.equals("Via") || name.equals("From") || name.equals("To") || name.equals("Call-ID") || name.equals("CSeq")) {
                echo.append(line).append("\r\n");
            } else if (name.equals("Authorization")) {
                authorization = line.substring(line.indexOf(':') + 1).trim();
            }
        }
        String status;
        if (!lines[0].startsWith("REGISTER ")) {
            status = "405 Method Not Allowed";
        } else if (authorization == null) {
            status = "401 Unauthorized";
            echo.append("WWW-Authenticate: Digest realm=\"" + REALM + "\", nonce=\"" + nonce + "\", algorithm=MD5\r\n");
        } else {
            String user = param(authorization, "username");
            String password = accounts.get(user);
            String expected = password == null ? null : md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce
                    + ":" + md5("REGISTER:" + param(authorization, "uri")));
            if (expected != null && expected.equals(param(authorization, "response")) && nonce.equals(param(authorization, "nonce"))) {
                status = "200 OK";
                echo.append("Expires: 3600\r\n");
                synchronized (this) {
                    registered.add(user);
                }
            } else {
                status = "403 Forbidden";
            }
        }
        return "SIP/2.0 " + status + "\r\n" + echo + "Content-Length: 0\r\n\r\n";
    }

    private static String param(String authorization, String name) {
        int start = authorization.indexOf(name + "=\"");
        if (start < 0) {
            return null;
        }
        start += name.length() + 2;
        return authorization.substring(start, authorization.indexOf('"', start));
    }

    private static String md5(String text) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
    }
}

/*
 * Small working replacement for the logging library's backend (a server that can't be had): a
 * local HTTP server on loopback that answers the home document with submit URLs pointing at
 * itself, hands out OAuth tokens for client credentials, and receives the event uploads (gzip or
 * plain JSON), keeping each decoded body with its headers. It is reached where the library asks:
 * the hosts of its environment URLs (com.ixvoza.lib.sec.Configuration.Env) are routed, while the
 * server runs, through a tunnelling proxy on loopback that the JVM's proxy selector names for them,
 * to its HTTPS server, whose key is made for them and certified by the run's key
 * (ChatbotDirectoryServer.tls), as ChatbotDirectoryServer does for the bots' domains.
 */
package servers;

import com.ixvoza.lib.sec.Configuration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

public class LogUploadServer {

    /** One upload as received. */
    public static class Upload {
        public final String path;
        public final Map<String, List<String>> headers;
        public final String body;

        Upload(String path, Map<String, List<String>> headers, String body) {
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Upload> uploads = new ArrayList<>();
    private final Set<String> hosts = new HashSet<>();
    private HttpsServer https;
    private final ServerSocket tunnel;
    private final ProxySelector previous = ProxySelector.getDefault();

    public LogUploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        for (Configuration.Env env : Configuration.Env.values()) {
            for (boolean[] kind : new boolean[][]{{true, false}, {false, false}, {false, true}}) {
                hosts.add(URI.create(env.getUrl(kind[0], kind[1])).getHost());
            }
        }
        tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::tunnel, "log-upload-proxy");
        accept.setDaemon(true);
        accept.start();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, tunnel.getLocalSocketAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return "https".equals(uri.getScheme()) && hosts.contains(uri.getHost()) ? List.of(proxy) : previous.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** The HTTPS server, made at the first request (after the host has installed its TLS provider). */
    private synchronized HttpsServer https() throws IOException {
        if (https == null) {
            https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            try {
                https.setHttpsConfigurator(new HttpsConfigurator(ChatbotDirectoryServer.tls(hosts)));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            https.createContext("/", this::handle);
            https.start();
        }
        return https;
    }

    /** Each CONNECT to an environment's host is answered and tunnelled to the HTTPS server. */
    private void tunnel() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                Socket target = new Socket(InetAddress.getLoopbackAddress(), https().getAddress().getPort());
                InputStream in = client.getInputStream();
                for (int last = 0, b; last != 0x0d0a0d0a && (b = in.read()) >= 0; last = last << 8 | b) {
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                pipe(in, target.getOutputStream(), client, target);
                pipe(target.getInputStream(), client.getOutputStream(), client, target);
            } catch (IOException e) {
                // the server stopped
            }
        }
    }

    private static void pipe(InputStream from, OutputStream to, Socket... sockets) {
        Thread thread = new Thread(() -> {
            try {
                from.transferTo(to);
            } catch (IOException e) {
                // a side closed
            }
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }, "log-upload-tunnel");
        thread.setDaemon(true);
        thread.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The home document: where identified and anonymous events go, and the client settings. */
    private String homedoc() {
        return "{\"links\":{"
                + "\"http://a42.ixvoza.com/rels/sec/submit-events\":{\"href\":\"" + baseUrl() + "events\"},"
                + "\"http://a42.ixvoza.com/rels/sec/submit-events-anonymously\":{\"href\":\"" + baseUrl() + "events-anonymous\"},"
                + "\"http://a42.ixvoza.com/rels/sec/settings\":{\"href\":\"" + baseUrl() + "settings\"}}}";
    }

    /** Waits up to timeoutMs for at least count uploads, then returns those received. */
    public synchronized List<Upload> awaitUploads(int count, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (uploads.size() < count) {
            long left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime());
            if (left <= 0) break;
            wait(left);
        }
        return new ArrayList<>(uploads);
    }

    public void stop() {
        server.stop(0);
        if (https != null) {
            https.stop(0);
        }
        ProxySelector.setDefault(previous);
        try {
            tunnel.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = readBody(exchange);
        if (path.endsWith("/sec") || path.equals("/")) {
            exchange.getResponseHeaders().add("Cache-Control", "max-age");
            exchange.getResponseHeaders().add("Cache-Control", "3600");
            send(exchange, 200, homedoc());
        } else if (path.endsWith("/access-token")) {
            if (!body.contains("grant_type=client_credentials") || !body.contains("client_id=")) {
                send(exchange, 400, "{\"error\":\"invalid_request\"}");
            } else {
                send(exchange, 200, "{\"access_token\":\"" + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}");
            }
        } else if (path.endsWith("/settings")) {
            send(exchange, 200, "{}");
        } else if (path.endsWith("/events") || path.endsWith("/events-anonymous")) {
            synchronized (this) {
                uploads.add(new Upload(path, exchange.getRequestHeaders(), body));
                notifyAll();
            }
            send(exchange, 204, null);
        } else {
            send(exchange, 404, null);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

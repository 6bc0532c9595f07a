/*
 * Small working replacement for the logging library's backend (a server that can't be had): a
 * local HTTP server on loopback that answers the home document with submit URLs pointing at
 * itself, hands out OAuth tokens for client credentials, and receives the event uploads (gzip or
 * plain JSON), keeping each decoded body with its headers. It is reached where the library asks:
 * the hosts of its environment URLs (com.ixvoza.lib.sec.Configuration.Env) are routed, while the
 * server runs, through a tunnelling proxy on loopback that the JVM's proxy selector names for them,
 * to its HTTPS server, whose key is made for them and certified by the run's key
 * (HttpsRoute), as ChatbotDirectoryServer does for the bots' domains.
 */
package servers;

import com.ixvoza.lib.sec.Configuration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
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
    private final HttpsRoute route;

    public LogUploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        for (Configuration.Env env : Configuration.Env.values()) {
            for (boolean[] kind : new boolean[][]{{true, false}, {false, false}, {false, true}}) {
                hosts.add(URI.create(env.getUrl(kind[0], kind[1])).getHost());
            }
        }
        route = new HttpsRoute(hosts, this::handle, "log-upload");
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
        route.close();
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

/*
 * Small working replacement for the client settings server (a server that can't be had): a local
 * HTTP server on loopback that serves the client settings XML the app downloads from the URL its
 * configuration names (ClientSettingsManager.settingsUrl). The XML comes from a small data file;
 * the server answers GET and HEAD on /clientsettings.xml with it (Last-Modified, 304 on a matching
 * If-Modified-Since), 404 for any other path, and records each request. Point settingsUrl at url().
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ClientSettingsServer {

    /** Classpath location of the default data file. */
    public static final String DEFAULT_DATA = "/stubservers/client_settings.xml";

    private static final String PATH = "/clientsettings.xml";

    private final HttpServer server;
    private final List<String> requests = new ArrayList<>();
    private volatile byte[] xml;
    private volatile long lastModified;

    public ClientSettingsServer() throws IOException {
        this(ClientSettingsServer.class.getResourceAsStream(DEFAULT_DATA));
    }

    public ClientSettingsServer(InputStream data) throws IOException {
        setXml(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The URL of the settings XML. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Replaces the served XML (a new settings version published). */
    public void setXml(InputStream data) throws IOException {
        try (InputStream in = data) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            xml = out.toByteArray();
        }
        // HTTP dates have a one-second resolution.
        lastModified = System.currentTimeMillis() / 1000 * 1000;
    }

    /** Method and path of the requests received so far, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        synchronized (this) {
            requests.add(method + " " + exchange.getRequestURI());
        }
        try {
            if (!PATH.equals(path)) {
                send(exchange, 404, new byte[0], null);
            } else if (!"GET".equals(method) && !"HEAD".equals(method)) {
                send(exchange, 405, new byte[0], null);
            } else {
                SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                long sinceTime = -1;
                if (since != null) {
                    try {
                        sinceTime = format.parse(since).getTime();
                    } catch (java.text.ParseException e) {
                        sinceTime = -1;
                    }
                }
                exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(lastModified)));
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
                if (sinceTime >= lastModified) {
                    send(exchange, 304, new byte[0], null);
                } else {
                    send(exchange, 200, xml, method);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String method) throws IOException {
        boolean withBody = body.length > 0 && !"HEAD".equals(method);
        exchange.sendResponseHeaders(code, withBody ? body.length : -1);
        if (withBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}

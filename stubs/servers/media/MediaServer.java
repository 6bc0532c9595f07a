/*
 * Stand-in for the servers that the media part's jobs talk to and that can't be had here: the
 * app-update check (tasks.UpdateHttpClient), the sticker store (emoticons.StickerManager), the
 * plug-in catalogue (plugin.PluginsInfoManager), reverse geocoding (location.geocode
 * .GeocoderManager) and the tell-a-friend customer check (tellafriend.TellAFriendRequester). A
 * small working replacement: an HTTP server on loopback (127.0.0.1, a free port) that answers the
 * requests the code sends, computing its answers from what it is given and a small data file
 * (servers/media/media-server.properties in the test resources). Tests and runs point the URLs
 * that the code reads from its settings or configuration at baseUrl().
 *
 *   POST /update                 form appIdentifier, appVersion, mcc, mnc, imei
 *                                -> <direct_update_response> when the data file lists a newer
 *                                   version for that app (mandatory below its minimum), else 204
 *   GET  /stickers/libraries.xml -> <libraries> with one <sticker-library> per pack of the file
 *   GET  /stickers/{id}.xml      -> that pack's <library> with its <stickers>
 *   GET  /stickers/{id}/{name}.png -> a solid PNG for a sticker or thumb of the pack (colour from
 *                                   its name), else 404
 *   GET  /plugins/plugins.xml    -> the plug-in catalogue: one <plugin> (id, version, url) per
 *                                   plug-in of the file
 *   GET  /plugins/{id}.xml       -> that plug-in's description (mime type, titles, version)
 *   GET  /plugins/{id}/{name}.png -> a solid PNG for its logos
 *   GET  /geocode/json?latlng=LAT,LNG -> reverse geocoding: the nearest place of the data file
 *                                   (within 25 km) as {"status":"OK","results":[{formatted_address,
 *                                   address_components}]}, else {"status":"ZERO_RESULTS"}
 *   POST /taf/token              the tell-a-friend API's token endpoint (client_credentials):
 *                                   a plain stand-in, as for any sign-in service, that hands out a
 *                                   fresh bearer token
 *   GET  /taf/api                -> the API's links, with the customer check's URL template
 *   GET  /taf/customers?msisdn=tel:N -> {"customer-state": S}: the data file's customer state
 *                                   when N is one of the operator's customers there (by number
 *                                   prefix), else "other"; 403 without a token handed out here
 */
package servers.media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class MediaServer implements Closeable {

    private final HttpServer server;
    private final Properties data;
    private final List<String> requests = new ArrayList<>();
    private final List<String> tokens = new ArrayList<>();

    private MediaServer(Properties data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/update", this::update);
        server.createContext("/stickers/", this::stickers);
        server.createContext("/plugins/", this::plugins);
        server.createContext("/taf/", this::tellAFriend);
        server.createContext("/geocode/", this::geocode);
        server.start();
    }

    /** Starts a server on the data file servers/media/media-server.properties of the class path (test resources). */
    public static MediaServer start() throws IOException {
        Properties properties = new Properties();
        try (InputStream in = MediaServer.class.getResourceAsStream("/servers/media/media-server.properties")) {
            if (in == null) {
                throw new IOException("servers/media/media-server.properties is not on the class path");
            }
            properties.load(in);
        }
        return new MediaServer(properties);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The requests answered so far, as "METHOD path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void log(HttpExchange exchange) {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
    }

    // ---------------------------------------------------------------- update check

    private void update(HttpExchange exchange) throws IOException {
        log(exchange);
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        String app = form.get("appIdentifier");
        String latest = data.getProperty("update." + app + ".latest");
        String current = form.get("appVersion");
        if (latest == null || current == null || compareVersions(current, latest) >= 0) {
            send(exchange, 204, "text/xml", new byte[0]);
            return;
        }
        String minimum = data.getProperty("update." + app + ".minimum", "0");
        boolean mandatory = compareVersions(current, minimum) < 0;
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<direct_update_response>"
                + "<version>" + latest + "</version>"
                + "<url>" + escape(data.getProperty("update." + app + ".url", "")) + "</url>"
                + "<update_description>" + escape(data.getProperty("update." + app + ".description", "")) + "</update_description>"
                + "<mandatory_update>" + (mandatory ? "1" : "0") + "</mandatory_update>"
                + "</direct_update_response>";
        send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    /** Compares dotted numeric versions ("1.10.2" > "1.9"); missing parts count as 0. */
    static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseInt(x[i]) : 0;
            int q = i < y.length ? parseInt(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parseInt(String s) {
        String digits = s.replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    // ---------------------------------------------------------------- sticker store

    private List<String> packIds() {
        List<String> ids = new ArrayList<>();
        for (String id : data.getProperty("stickers.packs", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private void stickers(HttpExchange exchange) throws IOException {
        log(exchange);
        String path = exchange.getRequestURI().getPath().substring("/stickers/".length());
        if (path.equals("libraries.xml")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<libraries>");
            for (String id : packIds()) {
                xml.append("<sticker-library><id>").append(id).append("</id>")
                        .append("<name>").append(escape(pack(id, "name"))).append("</name>")
                        .append("<version>").append(pack(id, "version")).append("</version>")
                        .append("<url>").append(id).append(".xml</url></sticker-library>");
            }
            xml.append("</libraries>");
            send(exchange, 200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".xml") && packIds().contains(path.substring(0, path.length() - 4))) {
            String id = path.substring(0, path.length() - 4);
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<library>")
                    .append("<title><language code=\"en\">").append(escape(pack(id, "name"))).append("</language></title>")
                    .append("<description><language code=\"en\">").append(escape(pack(id, "author"))).append("</language></description>")
                    .append("<version>").append(pack(id, "version")).append("</version>")
                    .append("<url>").append(id).append(".xml</url>")
                    .append("<thumb_active>").append(id).append("/thumb_active.png</thumb_active>")
                    .append("<thumb_normal>").append(id).append("/thumb_normal.png</thumb_normal>")
                    .append("<thumb_store>").append(id).append("/thumb_store.png</thumb_store>")
                    .append("<stickers>");
            for (String name : pack(id, "stickers").split(",")) {
                name = name.trim();
                xml.append("<sticker><name>").append(name).append("</name>")
                        .append("<preview>").append(id).append('/').append(name).append(".png</preview>")
                        .append("<v0>").append(id).append('/').append(name).append(".png</v0></sticker>");
            }
            xml.append("</stickers></library>");
            send(exchange, 200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".png") && path.indexOf('/') > 0 && packIds().contains(path.substring(0, path.indexOf('/')))
                && packImages(path.substring(0, path.indexOf('/'))).contains(path.substring(path.indexOf('/') + 1, path.length() - 4))) {
            send(exchange, 200, "image/png", png(path.hashCode() | 0xff000000, 64));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private String pack(String id, String key) {
        return data.getProperty("stickers." + id + "." + key, "");
    }

    /** The images a pack's description names: its thumbs and its stickers. */
    private List<String> packImages(String id) {
        List<String> names = new ArrayList<>(Arrays.asList("thumb_active", "thumb_normal", "thumb_store"));
        for (String name : pack(id, "stickers").split(",")) {
            names.add(name.trim());
        }
        return names;
    }

    // ---------------------------------------------------------------- plug-in catalogue

    private List<String> pluginIds() {
        List<String> ids = new ArrayList<>();
        for (String id : data.getProperty("plugins.list", "").split(",")) {
            if (!id.trim().isEmpty()) {
                ids.add(id.trim());
            }
        }
        return ids;
    }

    private String plugin(String id, String key) {
        return data.getProperty("plugins." + id + "." + key, "");
    }

    private static String localized(String text) {
        return "<language code=\"en\">" + escape(text) + "</language>";
    }

    private void plugins(HttpExchange exchange) throws IOException {
        log(exchange);
        String path = exchange.getRequestURI().getPath().substring("/plugins/".length());
        if (path.equals("plugins.xml")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugins>");
            for (String id : pluginIds()) {
                xml.append("<plugin><id>").append(id).append("</id>")
                        .append("<version>").append(plugin(id, "version")).append("</version>")
                        .append("<url>").append(id).append(".xml</url></plugin>");
            }
            xml.append("</plugins>");
            send(exchange, 200, "text/xml", xml.toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".xml") && pluginIds().contains(path.substring(0, path.length() - 4))) {
            String id = path.substring(0, path.length() - 4);
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plugin>"
                    + "<version>" + plugin(id, "version") + "</version>"
                    + "<plugin-version-name>" + plugin(id, "version") + "</plugin-version-name>"
                    + "<plugin-version-number>" + plugin(id, "versionNumber") + "</plugin-version-number>"
                    + "<manager-version>" + plugin(id, "managerVersion") + "</manager-version>"
                    + "<mimetype>" + escape(plugin(id, "mimetype")) + "</mimetype>"
                    + "<store-title>" + localized(plugin(id, "title")) + "</store-title>"
                    + "<placeholder-title>" + localized(plugin(id, "title")) + "</placeholder-title>"
                    + "<store-logo>" + id + "/store_logo.png</store-logo>"
                    + "<placeholder-logo-v2>" + id + "/placeholder_logo.png</placeholder-logo-v2>"
                    + "<play-store-url>" + escape(plugin(id, "storeUrl")) + "</play-store-url>"
                    + "<short-description>" + localized(plugin(id, "summary")) + "</short-description>"
                    + "<description>" + localized(plugin(id, "summary")) + "</description>"
                    + "</plugin>";
            send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith(".png") && path.indexOf('/') > 0 && pluginIds().contains(path.substring(0, path.indexOf('/')))) {
            send(exchange, 200, "image/png", png(path.hashCode() | 0xff000000, 48));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    // ---------------------------------------------------------------- reverse geocoding

    private void geocode(HttpExchange exchange) throws IOException {
        log(exchange);
        String query = exchange.getRequestURI().getRawQuery();
        String latlng = query == null ? null : parseForm(query).get("latlng");
        String best = null;
        double bestKm = 25;
        if (latlng != null && latlng.contains(",")) {
            double lat = Double.parseDouble(latlng.substring(0, latlng.indexOf(',')));
            double lng = Double.parseDouble(latlng.substring(latlng.indexOf(',') + 1));
            for (String id : data.getProperty("geocode.places", "").split(",")) {
                id = id.trim();
                String[] at = data.getProperty("geocode." + id + ".at", "").split(",");
                if (at.length != 2) {
                    continue;
                }
                double km = distanceKm(lat, lng, Double.parseDouble(at[0]), Double.parseDouble(at[1]));
                if (km <= bestKm) {
                    bestKm = km;
                    best = id;
                }
            }
        }
        String json;
        if (best == null) {
            json = "{\"status\":\"ZERO_RESULTS\",\"results\":[]}";
        } else {
            String street = data.getProperty("geocode." + best + ".street", "");
            String number = data.getProperty("geocode." + best + ".number", "");
            String city = data.getProperty("geocode." + best + ".city", "");
            String country = data.getProperty("geocode." + best + ".country", "");
            json = "{\"status\":\"OK\",\"results\":[{\"formatted_address\":\"" + jsonEscape(street + " " + number + ", " + city + ", " + country)
                    + "\",\"address_components\":["
                    + component(number, "street_number") + "," + component(street, "route") + ","
                    + component(city, "locality\",\"political") + "," + component(country, "country\",\"political")
                    + "]}]}";
        }
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static String component(String name, String types) {
        return "{\"long_name\":\"" + jsonEscape(name) + "\",\"types\":[\"" + types + "\"]}";
    }

    private static String jsonEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /** Great-circle distance in kilometres. */
    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- tell-a-friend customer check

    private void tellAFriend(HttpExchange exchange) throws IOException {
        log(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/taf/token") && "POST".equals(exchange.getRequestMethod())) {
            Map<String, String> form = parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (!"client_credentials".equals(form.get("grant_type"))) {
                send(exchange, 400, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String token;
            synchronized (this) {
                token = "t" + (tokens.size() + 1) + "-" + Long.toHexString(System.nanoTime());
                tokens.add(token);
            }
            String json = "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            return;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean known;
        synchronized (this) {
            known = authorization != null && authorization.startsWith("Bearer ")
                    && tokens.contains(authorization.substring("Bearer ".length()));
        }
        if (!known) {
            send(exchange, 403, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/taf/api")) {
            String json = "{\"links\":[{\"title\":\"Customer information user check\",\"template\":\""
                    + baseUrl() + "/taf/customers{?msisdn}\"}]}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/taf/customers")) {
            String query = exchange.getRequestURI().getRawQuery();
            String msisdn = query == null ? null : parseForm(query).get("msisdn");
            String number = msisdn == null ? "" : msisdn.replaceFirst("^tel:", "");
            boolean customer = false;
            for (String prefix : data.getProperty("taf.customerPrefixes", "").split(",")) {
                if (!prefix.trim().isEmpty() && number.startsWith(prefix.trim())) {
                    customer = true;
                }
            }
            String json = "{\"customer-state\":\"" + (customer ? data.getProperty("taf.customerState") : "other") + "\"}";
            send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 404, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** A size x size PNG of one colour (ARGB). */
    static byte[] png(int argb, int size) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < size; y++) {
            raw.write(0);
            for (int x = 0; x < size; x++) {
                raw.write((argb >> 16) & 0xff);
                raw.write((argb >> 8) & 0xff);
                raw.write(argb & 0xff);
                raw.write((argb >>> 24) & 0xff);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw.toByteArray());
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            compressed.write(buffer, 0, deflater.deflate(buffer));
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        writeInt(header, size);
        writeInt(header, size);
        header.write(new byte[]{8, 6, 0, 0, 0});
        chunk(png, "IHDR", header.toByteArray());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        writeInt(out, data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }
}

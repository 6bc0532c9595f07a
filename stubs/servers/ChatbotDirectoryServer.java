/*
 * Small working replacement for the chatbot directory and chatbot information services (servers
 * that can't be had): a local HTTP server on loopback answering the requests that
 * com.calmetra.botmanagement.network.RequestsManager sends, from a small JSON data file of
 * categories and chatbots. It pages, filters, sorts and searches for real, answers the
 * information request with an Etag and Cache-Control max-age (304 on a matching if-none-match,
 * 404 for an unknown bot). Point ChatbotConfiguration's directory and info URLs at baseUrl().
 * The information is also served where the app asks each bot's own domain ("https://" + the domain
 * of its service id + "/"): over HTTPS, reached through a tunnelling proxy on loopback that the JVM's
 * proxy selector names for those domains while the server runs (HttpsRoute). Its key is made for the
 * domains of its data, certified by the run's key (javax.net.ssl.keyStore, which the run also trusts).
 */
package servers;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ChatbotDirectoryServer {

    /** Classpath location of the default data file. */
    public static final String DEFAULT_DATA = "/stubservers/chatbot_directory.json";

    private final HttpServer server;
    private final JsonArray categories;
    private final List<JsonObject> bots = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final Set<String> domains = new HashSet<>();
    private final HttpsRoute route;

    public ChatbotDirectoryServer() throws IOException {
        this(ChatbotDirectoryServer.class.getResourceAsStream(DEFAULT_DATA));
    }

    public ChatbotDirectoryServer(InputStream data) throws IOException {
        try (Reader reader = new InputStreamReader(data, StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            categories = root.getAsJsonArray("categories");
            for (JsonElement bot : root.getAsJsonArray("bots")) {
                bots.add(bot.getAsJsonObject());
                String id = str(bot.getAsJsonObject(), "id");
                domains.add(id.substring(id.lastIndexOf('@') + 1));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        route = new HttpsRoute(domains, this::handle, "chatbot-info");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Paths with query of the requests received so far, oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
        route.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        synchronized (this) {
            requests.add(exchange.getRequestURI().toString());
        }
        try {
            if (path.endsWith("/rcs/categories")) {
                send(exchange, 200, categories(query), null);
            } else if (path.endsWith("/rcs/overview")) {
                send(exchange, 200, overview(query), null);
            } else if (path.endsWith("/rcs/chatbots")) {
                send(exchange, 200, list(query), null);
            } else if (path.endsWith("/bot")) {
                info(exchange, query);
            } else {
                send(exchange, 404, null, null);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, null, null);
        }
    }

    private JsonObject categories(Map<String, String> query) {
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement element : categories) {
            JsonObject category = element.getAsJsonObject().deepCopy();
            int count = 0;
            for (JsonObject bot : bots) {
                if (inCategory(bot, category.get("id").getAsInt())) {
                    count++;
                }
            }
            category.addProperty("accountsNumber", count);
            all.add(category);
        }
        int start = intParam(query, "start", 0);
        List<JsonObject> page = page(all, start, intParam(query, "num", Integer.MAX_VALUE));
        JsonObject result = new JsonObject();
        result.add("items", new Gson().toJsonTree(page));
        result.addProperty("itemsReturned", page.size());
        result.addProperty("offset", start);
        result.addProperty("totalItems", all.size());
        return result;
    }

    private JsonObject overview(Map<String, String> query) {
        int num = intParam(query, "num", Integer.MAX_VALUE);
        JsonObject result = new JsonObject();
        result.add("featured", botsList(filter("featured"), 0, num));
        result.add("recommended", botsList(filter("recommended"), 0, num));
        List<JsonObject> top = new ArrayList<>(bots);
        top.sort(bySubscribers());
        result.add("top", botsList(top, 0, num));
        List<JsonObject> newest = filter("new");
        newest.sort(byCreation());
        result.add("new", botsList(newest, 0, num));
        return result;
    }

    private JsonObject list(Map<String, String> query) {
        List<JsonObject> found = new ArrayList<>();
        String keyword = query.get("q") == null ? null : query.get("q").toLowerCase(Locale.ROOT);
        for (JsonObject bot : bots) {
            if (query.containsKey("category") && !inCategory(bot, Integer.parseInt(query.get("category")))) continue;
            if ("true".equals(query.get("callABot")) && !flag(bot, "allowCallABot")) continue;
            if ("true".equals(query.get("new")) && !flag(bot, "new")) continue;
            if ("true".equals(query.get("recommended")) && !flag(bot, "recommended")) continue;
            if ("true".equals(query.get("featured")) && !flag(bot, "featured")) continue;
            if ("true".equals(query.get("subscribed")) && !flag(bot, "subscribed")) continue;
            if (keyword != null && !keyword.isEmpty() && !matches(bot, keyword)) continue;
            found.add(bot);
        }
        String sort = query.get("sort");
        if ("NUMBER_OF_SUBSCRIPTIONS_DESC".equals(sort)) {
            found.sort(bySubscribers());
        } else if ("CREATION_DATE".equals(sort) || "STARTED_DATE".equals(sort)) {
            found.sort(byCreation());
        }
        return botsList(found, intParam(query, "start", 0), intParam(query, "num", Integer.MAX_VALUE));
    }

    private void info(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonObject bot = null;
        for (JsonObject candidate : bots) {
            if ((query.get("id") != null && query.get("id").equals(str(candidate, "id")))
                    || (query.get("nickname") != null && query.get("nickname").equals(str(candidate, "nickname")))) {
                bot = candidate;
                break;
            }
        }
        if (bot == null) {
            send(exchange, 404, null, null);
            return;
        }
        JsonObject detailed = detailed(bot);
        String etag = "\"" + Integer.toHexString(detailed.toString().hashCode()) + "\"";
        Map<String, String> headers = new HashMap<>();
        headers.put("Etag", etag);
        headers.put("Cache-Control", "private, max-age=" + (bot.has("maxAge") ? bot.get("maxAge").getAsLong() : 3600));
        if (etag.equals(exchange.getRequestHeaders().getFirst("if-none-match"))) {
            send(exchange, 304, null, headers);
        } else {
            send(exchange, 200, detailed, headers);
        }
    }

    /** The bot in the information service's personal contact card form. */
    private static JsonObject detailed(JsonObject bot) {
        JsonObject org = new JsonObject();
        JsonObject nameEntry = new JsonObject();
        nameEntry.addProperty("display-name", str(bot, "name"));
        JsonObject name = new JsonObject();
        name.add("name-entry", nameEntry);
        org.add("name", name);

        JsonObject commAddr = new JsonObject();
        JsonArray uris = new JsonArray();
        // entries the data gives as they are, ahead of the built ones
        if (bot.has("uris")) uris.addAll(bot.getAsJsonArray("uris"));
        uris.add(uriEntry("ServiceID", str(bot, "id")));
        if (bot.has("sms")) uris.add(uriEntry("SMS", str(bot, "sms")));
        if (bot.has("email")) uris.add(uriEntry("Email", str(bot, "email")));
        commAddr.add("uri-entry", uris);
        if (bot.has("phone")) {
            JsonObject telNb = new JsonObject();
            telNb.addProperty("tel-str", str(bot, "phone"));
            JsonObject tel = new JsonObject();
            tel.add("tel-nb", telNb);
            commAddr.add("tel", tel);
        }
        org.add("comm-addr", commAddr);

        JsonArray media = new JsonArray();
        if (bot.has("icon")) media.add(mediaEntry("Icon", "media-url", str(bot, "icon")));
        if (bot.has("color")) media.add(mediaEntry("Colour", "content", str(bot, "color")));
        if (bot.has("background")) media.add(mediaEntry("Background Image", "media-url", str(bot, "background")));
        JsonObject mediaList = new JsonObject();
        mediaList.add("media-entry", media);
        org.add("media-list", mediaList);

        JsonArray web = new JsonArray();
        if (bot.has("website")) web.add(webEntry("Website", str(bot, "website")));
        if (bot.has("terms")) web.add(webEntry("TCPage", str(bot, "terms")));
        JsonObject webResources = new JsonObject();
        webResources.add("web-entry", web);
        org.add("web-resources", webResources);

        JsonObject external = new JsonObject();
        external.addProperty("nickname", str(bot, "nickname"));
        external.addProperty("featureImage", str(bot, "featureImage"));
        external.addProperty("verified", flag(bot, "verified"));
        external.addProperty("featured", flag(bot, "featured"));
        external.addProperty("subscribers", bot.has("subscribers") ? bot.get("subscribers").getAsInt() : 0);
        external.addProperty("isNew", flag(bot, "new"));
        external.addProperty("subscribed", flag(bot, "subscribed"));
        external.addProperty("allowCallABot", flag(bot, "allowCallABot"));
        external.addProperty("allowSubscribers", flag(bot, "allowSubscribers"));
        external.addProperty("allowOperatorMessaging", flag(bot, "allowOperatorMessaging"));
        external.addProperty("shortMessage", str(bot, "shortMessage"));
        external.addProperty("firstMessage", str(bot, "firstMessage"));
        external.addProperty("address", str(bot, "address"));
        if (bot.has("persistentMenu")) external.add("persistentMenu", bot.get("persistentMenu"));
        org.add("external-properties", external);
        org.addProperty("org-description", str(bot, "description"));

        JsonObject pcc = new JsonObject();
        pcc.addProperty("pcc-type", "ORG");
        pcc.add("org-details", org);
        JsonObject result = new JsonObject();
        result.add("pcc", pcc);
        return result;
    }

    private static JsonObject uriEntry(String label, String uri) {
        JsonObject entry = new JsonObject();
        entry.addProperty("label", label);
        entry.addProperty("addr-uri-type", "SIPURI");
        entry.addProperty("addr-uri", uri);
        return entry;
    }

    private static JsonObject mediaEntry(String label, String key, String value) {
        JsonObject inner = new JsonObject();
        inner.addProperty(key, value);
        JsonObject entry = new JsonObject();
        entry.addProperty("label", label);
        entry.add("media", inner);
        return entry;
    }

    private static JsonObject webEntry(String label, String url) {
        JsonObject entry = new JsonObject();
        entry.addProperty("label", label);
        entry.addProperty("url", url);
        return entry;
    }

    private JsonObject botsList(List<JsonObject> all, int start, int num) {
        List<JsonObject> page = page(all, start, num);
        JsonArray simple = new JsonArray();
        for (JsonObject bot : page) {
            JsonObject item = new JsonObject();
            for (String key : new String[]{"id", "name", "icon", "nickname", "featureImage", "shortMessage"}) {
                if (bot.has(key)) item.add(key, bot.get(key));
            }
            for (String key : new String[]{"verified", "featured", "new", "subscribed", "allowSubscribers", "allowOperatorMessaging"}) {
                item.addProperty(key, flag(bot, key));
            }
            simple.add(item);
        }
        JsonObject result = new JsonObject();
        result.add("bots", simple);
        result.addProperty("itemsReturned", page.size());
        result.addProperty("startIndex", start);
        result.addProperty("totalItems", all.size());
        return result;
    }

    private List<JsonObject> filter(String flagName) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject bot : bots) {
            if (flag(bot, flagName)) result.add(bot);
        }
        return result;
    }

    private static <T> List<T> page(List<T> all, int start, int num) {
        int from = Math.min(Math.max(start, 0), all.size());
        int to = (int) Math.min((long) from + Math.max(num, 0), all.size());
        return new ArrayList<>(all.subList(from, to));
    }

    private static boolean inCategory(JsonObject bot, int categoryId) {
        if (!bot.has("categories")) return false;
        for (JsonElement id : bot.getAsJsonArray("categories")) {
            if (id.getAsInt() == categoryId) return true;
        }
        return false;
    }

    private static boolean matches(JsonObject bot, String keyword) {
        for (String key : new String[]{"name", "nickname", "shortMessage", "description"}) {
            String value = str(bot, key);
            if (value != null && value.toLowerCase(Locale.ROOT).contains(keyword)) return true;
        }
        return false;
    }

    private static Comparator<JsonObject> bySubscribers() {
        return (a, b) -> Integer.compare(b.has("subscribers") ? b.get("subscribers").getAsInt() : 0,
                a.has("subscribers") ? a.get("subscribers").getAsInt() : 0);
    }

    private static Comparator<JsonObject> byCreation() {
        return (a, b) -> String.valueOf(str(b, "created")).compareTo(String.valueOf(str(a, "created")));
    }

    private static boolean flag(JsonObject bot, String key) {
        return bot.has(key) && bot.get(key).getAsBoolean();
    }

    private static String str(JsonObject bot, String key) {
        return bot.has(key) && !bot.get(key).isJsonNull() ? bot.get(key).getAsString() : null;
    }

    private static int intParam(Map<String, String> query, String key, int fallback) {
        String value = query.get(key);
        return value == null ? fallback : Integer.parseInt(value);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.put(key, value);
        }
        return result;
    }

    private static void send(HttpExchange exchange, int code, JsonObject body, Map<String, String> headers) throws IOException {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                exchange.getResponseHeaders().add(header.getKey(), header.getValue());
            }
        }
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        if (body != null) {
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

/**
 * Stands in for the SDK's two servers (management and vircarda), which can't be had. One process
 * serves both APIs, each on its own free port of 127.0.0.1, from a data folder of JSON files:
 * apps.json (apps with API key, versions, schemes, integrations), schemes/*.json (scheme config with
 * "renderData"), integrations/*.json, images.json (base render images and their delta token) and
 * cards/*.json (the cards that the servers know, see {@link CardDataRoutes}). Registered instances
 * live in memory. In the data, a secret is written as {"toDevice": base64}: it
 * goes out encrypted to the calling instance's public key (RSA/ECB/PKCS1, 245-byte chunks).
 * <p>
 * The API's calls are registered by route classes ({@link Routes}); a new area adds its class to
 * ROUTES.
 */
public final class StandInServer {

    /** One area of the API: registers its calls with {@link #on}. */
    public interface Routes {
        void register(StandInServer server);
    }

    private static final Routes[] ROUTES = {new ManagementRoutes(), new VircardaRoutes(), new CardDataRoutes(), new CardSyncRoutes()};

    /** How a call is authenticated: none, "App <instance id>" (management), "ApiKey <key>" (vircarda). */
    public enum Auth {NONE, APP, API_KEY}

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** What a handler gets: the path's groups, the query, the body, and the caller when authenticated. */
    public static final class Call {
        public final Matcher path;
        public final Map<String, String> query;
        public final String body;
        /** The registered instance (Auth.APP) or null. */
        public JsonObject instance;
        /** The calling app (Auth.APP and Auth.API_KEY) or null. */
        public JsonObject app;

        Call(Matcher path, Map<String, String> query, String body) {
            this.path = path;
            this.query = query;
            this.body = body;
        }

        public JsonObject json() {
            return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }
    }

    public static final class Reply {
        final int code;
        final String body;

        public Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public static Reply json(Object value) {
            return new Reply(200, GSON.toJson(value));
        }

        public static Reply status(int code, String text) {
            return new Reply(code, text);
        }
    }

    private static final class Route {
        final boolean vircarda;
        final String method;
        final Pattern path;
        final Auth auth;
        final Handler handler;

        Route(boolean vircarda, String method, Pattern path, Auth auth, Handler handler) {
            this.vircarda = vircarda;
            this.method = method;
            this.path = path;
            this.auth = auth;
            this.handler = handler;
        }
    }

    public static final Gson GSON = new Gson();

    public final Map<String, JsonObject> apps = new LinkedHashMap<>();
    public final Map<String, JsonObject> schemes = new LinkedHashMap<>();
    public final Map<String, JsonObject> integrations = new LinkedHashMap<>();
    public final JsonObject images;
    /** The cards (cards/*.json) by identifier. */
    public final Map<String, JsonObject> cards = new LinkedHashMap<>();
    /** What the servers keep and never serve (signing keys, issued read tokens), by name. */
    public final Map<String, Object> secrets = new java.util.concurrent.ConcurrentHashMap<>();
    /** Registered instances by appInstanceIdentifier. */
    public final Map<String, JsonObject> instances = new java.util.concurrent.ConcurrentHashMap<>();
    /** The calls served, "METHOD path", in order. */
    public final List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Calls, "METHOD path", that fail with a server error (500) instead. */
    public final java.util.Set<String> failing = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final List<Route> routes = new ArrayList<>();
    private final HttpServer management;
    private HttpServer vircarda;

    private StandInServer(Path data) throws IOException {
        for (JsonElement app : read(data.resolve("apps.json")).getAsJsonArray())
            apps.put(app.getAsJsonObject().get("identifier").getAsString(), app.getAsJsonObject());
        readAll(data.resolve("schemes"), schemes);
        readAll(data.resolve("integrations"), integrations);
        images = read(data.resolve("images.json")).getAsJsonObject();
        readAll(data.resolve("cards"), cards);
        for (Routes r : ROUTES)
            r.register(this);
        management = listen(false);
        vircarda = listen(true);
    }

    /** Starts both sides on free ports, serving the data folder (setting "standin.data", default stubs/server/data). */
    public static StandInServer start() throws IOException {
        return new StandInServer(Paths.get(System.getProperty("standin.data", "stubs/server/data")));
    }

    public String managementUrl() {
        return "http://127.0.0.1:" + management.getAddress().getPort();
    }

    public String vircardaUrl() {
        return "http://127.0.0.1:" + vircarda.getAddress().getPort();
    }

    /** Takes the vircarda side down; its port then refuses connections. */
    public void stopVircarda() {
        vircarda.stop(0);
    }

    public void stop() {
        management.stop(0);
        vircarda.stop(0);
    }

    /** Registers a call; the path is a regular expression over the whole path. */
    public void on(boolean vircarda, String method, String path, Auth auth, Handler handler) {
        routes.add(new Route(vircarda, method, Pattern.compile(path), auth, handler));
    }

    /** The time now as the servers write it: yyyy-MM-ddTHH:mm:ss[.SSS]Z. */
    public static String now() {
        return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
    }

    /** Lenient Base64 (the SDK writes line breaks). */
    public static byte[] base64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    /**
     * A copy of the value for the instance: each {"toDevice": base64} becomes the Base64 of its
     * bytes encrypted to the instance's public key.
     */
    public JsonElement forDevice(JsonElement value, JsonObject instance) throws Exception {
        if (value.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : value.getAsJsonArray())
                out.add(forDevice(e, instance));
            return out;
        }
        if (!value.isJsonObject())
            return value;
        JsonObject in = value.getAsJsonObject();
        if (in.has("toDevice"))
            return GSON.toJsonTree(encryptToDevice(base64(in.get("toDevice").getAsString()), instance));
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet())
            out.add(e.getKey(), forDevice(e.getValue(), instance));
        return out;
    }

    public static String encryptToDevice(byte[] plain, JsonObject instance) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(base64(instance.get("publicKey").getAsString())));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < plain.length; i += 245)
            out.write(cipher.doFinal(plain, i, Math.min(245, plain.length - i)));
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private HttpServer listen(boolean vircardaSide) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> serve(vircardaSide, exchange));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private void serve(boolean vircardaSide, HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(vircardaSide, exchange);
        } catch (Exception e) {
            reply = Reply.status(500, String.valueOf(e));
        }
        byte[] body = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply route(boolean vircardaSide, HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        calls.add(exchange.getRequestMethod() + " " + path);
        if (failing.contains(exchange.getRequestMethod() + " " + path))
            return Reply.status(500, "Server error.");
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (route.vircarda != vircardaSide || !route.method.equals(exchange.getRequestMethod()) || !m.matches())
                continue;
            Call call = new Call(m, query(exchange.getRequestURI().getRawQuery()),
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (route.auth == Auth.APP) {
                call.instance = auth == null || !auth.startsWith("App ") ? null : instances.get(auth.substring(4));
                if (call.instance == null)
                    return Reply.status(401, "Unknown app instance.");
                call.app = apps.get(call.instance.get("app").getAsString());
            } else if (route.auth == Auth.API_KEY) {
                for (JsonObject app : apps.values())
                    if (auth != null && auth.equals("ApiKey " + app.get("apiKey").getAsString()))
                        call.app = app;
                if (call.app == null)
                    return Reply.status(401, "Unknown API key.");
            }
            return route.handler.handle(call);
        }
        return Reply.status(404, "No such call.");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return query;
    }

    private static JsonElement read(Path file) throws IOException {
        return JsonParser.parseString(Files.readString(file));
    }

    private static void readAll(Path dir, Map<String, JsonObject> into) throws IOException {
        try (DirectoryStream<Path> files = Files.newDirectoryStream(dir, "*.json")) {
            for (Path f : files) {
                JsonObject o = read(f).getAsJsonObject();
                into.put(o.get("identifier").getAsString(), o);
            }
        }
    }
}

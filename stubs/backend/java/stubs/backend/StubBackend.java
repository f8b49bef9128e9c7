/*
 * Serves an HTTP API on the loopback address from in-memory state that reset() rebuilds from a
 * dated copy of the seed; the route tables are filled by BackendApi, StripeStub and PubNubStub in
 * the constructor before the server starts. Each request first passes the X-Super-Client version
 * check (426 on refusal). Its decoded path segments are then matched against the routes in the
 * order they were registered; a path that matches only under another method gets 405, and one that
 * matches no route gets 404. Routes with auth need a _super_token cookie found in the sessions
 * map. Locked handlers run under lock, and a handler's plain result becomes a 200 JSON body. An
 * ApiError becomes its error body, and a RuntimeException becomes a 500.
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the company's backend, for local runs and tests: one small HTTP server (JDK
 * com.sun.net.httpserver) serving every endpoint of the app's network/*WS interfaces with real
 * behaviour on in-memory state, seeded from stub-seed.json on the class path. It also holds the
 * stand-in for Stripe's token API (StripeStub) and for PubNub's subscribe API (PubNubStub).
 * Charges go through Billing, which declines unless a test sets another one.
 */
public class StubBackend {

    /**
     * Takes a charge. Answers true when paid; the default declines every charge.
     */
    public interface Billing {
        boolean charge(int amountCents, String cardOrToken);
    }

    static final String SEED = "stub-seed.json";
    static final String COOKIE_NAME = "_super_token";
    static final String CLIENT_HEADER = "X-Super-Client";
    private static final Billing DECLINE_ALL = (amountCents, cardOrToken) -> false;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * State lock: every backend call runs under it, so a write and the reads after it see one
     * consistent store.
     */
    final Object lock = new Object();

    private final HttpServer server;
    private final ExecutorService executor;
    private final boolean verbose;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, Object> seed;
    private final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    private volatile Billing billing = DECLINE_ALL;
    private volatile String minClientVersion;

    final BackendApi api;
    final StripeStub stripe;
    final PubNubStub pubnub;

    private StubBackend(int port) throws IOException {
        verbose = Boolean.getBoolean("stub.verbose");
        minClientVersion = System.getProperty("stub.minClientVersion");
        seed = loadSeed();
        api = new BackendApi(this);
        stripe = new StripeStub(this);
        pubnub = new PubNubStub(this);
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 64);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Starts a server on 127.0.0.1; port 0 takes a free port. Each start begins from the seed.
     */
    public static StubBackend start(int port) {
        try {
            return new StubBackend(port);
        } catch (IOException e) {
            throw new IllegalStateException("Stub backend could not start on port " + port, e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        pubnub.stop();
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Back to the seed's state: data, sessions, Stripe tokens, billing and minimum version.
     */
    public void reset() {
        synchronized (lock) {
            sessions.clear();
            api.load(Json.map(Json.copy(seed, System.currentTimeMillis())));
            stripe.clear();
            pubnub.clear();
            billing = DECLINE_ALL;
            minClientVersion = System.getProperty("stub.minClientVersion");
        }
    }

    public void setBilling(Billing billing) {
        this.billing = billing == null ? DECLINE_ALL : billing;
    }

    /**
     * Clients whose X-Super-Client version is below this get 426 on every call; null turns it off.
     */
    public void setMinClientVersion(String version) {
        this.minClientVersion = version;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubBackend backend = start(port);
        System.out.println(backend.url());
        System.out.flush();
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            backend.stop();
        }
    }

    // ---- for the API classes

    boolean charge(int amountCents, String cardOrToken) {
        return billing.charge(amountCents, cardOrToken);
    }

    String newSession(int subscriberId) {
        String token = randomHex(32);
        sessions.put(token, subscriberId);
        return token;
    }

    static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        }
        return sb.toString();
    }

    static String randomAlnum(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> loadSeed() throws IOException {
        try (InputStream in = StubBackend.class.getClassLoader().getResourceAsStream(SEED)) {
            if (in == null) {
                throw new IOException(SEED + " is not on the class path");
            }
            return (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    // ---- routing

    interface Handler {
        Object handle(Req req) throws ApiError;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final boolean auth;
        final boolean locked;
        final Handler handler;

        Route(String method, String pattern, boolean auth, boolean locked, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.auth = auth;
            this.locked = locked;
            this.handler = handler;
        }

        Map<String, String> match(String[] path) {
            if (path.length != parts.length) {
                return null;
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    params.put(parts[i].substring(1, parts[i].length() - 1), path[i]);
                } else if (!parts[i].equals(path[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    /**
     * Registers a handler for a path like "api/web/subscriber/dispatches/{confirmationNumber}".
     * With auth, the call needs a live _super_token cookie.
     */
    void route(String method, String pattern, boolean auth, Handler handler) {
        routes.add(new Route(method, pattern, auth, true, handler));
    }

    /**
     * A route that runs outside the state lock, for calls that wait (PubNub's long-poll).
     */
    void routeUnlocked(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, false, false, handler));
    }

    /**
     * One request: method, path parameters, query, headers and body, plus the signed-in subscriber.
     */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> params;
        final Map<String, String> query;
        final Map<String, String> headers;
        final byte[] body;
        Integer subscriberId;
        String token;

        Req(String method, String path, Map<String, String> params, Map<String, String> query,
            Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String param(String name) {
            return params.get(name);
        }

        int intParam(String name) throws ApiError {
            try {
                return Integer.parseInt(params.get(name));
            } catch (NumberFormatException e) {
                throw ApiError.notFound("Not found.");
            }
        }

        String query(String name) {
            return query.get(name);
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.US));
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * The JSON object body; an empty body is an empty object.
         */
        Map<String, Object> json() throws ApiError {
            try {
                Object parsed = Json.parse(text());
                if (parsed == null) {
                    return new LinkedHashMap<>();
                }
                Map<String, Object> m = Json.map(parsed);
                if (m == null) {
                    throw ApiError.invalid("bad_request", "The request body must be a JSON object.");
                }
                return m;
            } catch (IOException e) {
                throw ApiError.invalid("bad_request", "The request body is not valid JSON.");
            }
        }

        /**
         * The form-encoded body as a map.
         */
        Map<String, String> form() {
            return parseQuery(text());
        }
    }

    /**
     * A raw answer: status, headers and body bytes.
     */
    static final class Resp {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Resp(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            headers.put("Content-Type", contentType);
        }

        static Resp json(int status, Object value) {
            return new Resp(status, "application/json; charset=utf-8",
                    Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        Resp header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /**
     * An error answer in the shape the app reads as ResponseError.
     */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        static ApiError invalid(String code, String message) {
            return new ApiError(422, code, message);
        }

        static ApiError notFound(String message) {
            return new ApiError(404, "not_found", message);
        }

        static ApiError declined(String message) {
            return new ApiError(402, "card_declined", message);
        }

        Resp toResp() {
            return Resp.json(status, errorBody(code, getMessage()));
        }
    }

    static Map<String, Object> errorBody(String code, String message) {
        List<Object> messages = new ArrayList<>();
        messages.add(message);
        return Json.obj("errorCode", code, "errorMessage", message, "messages", messages);
    }

    // ---- HTTP

    private void handle(HttpExchange exchange) throws IOException {
        long started = System.currentTimeMillis();
        Resp resp;
        try {
            resp = answer(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp = Resp.json(500, errorBody("server_error", "Something went wrong on the server."));
        }
        try {
            for (Map.Entry<String, String> h : resp.headers.entrySet()) {
                exchange.getResponseHeaders().add(h.getKey(), h.getValue());
            }
            exchange.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(resp.body);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            exchange.close();
        }
        if (verbose) {
            System.err.println("[stub] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " -> " + resp.status + " (" + (System.currentTimeMillis() - started) + " ms)");
        }
    }

    private Resp answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.US);
        String rawPath = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        Map<String, String> headers = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
            headers.put(h.getKey().toLowerCase(Locale.US), String.join("; ", h.getValue()));
        }
        byte[] body = readAll(exchange.getRequestBody());

        String refusal = checkClientVersion(headers.get(CLIENT_HEADER.toLowerCase(Locale.US)));
        if (refusal != null) {
            return Resp.json(426, errorBody("force_update", refusal));
        }

        String path = rawPath.replaceAll("^/+", "").replaceAll("/+$", "");
        String[] segments = path.split("/");
        for (int i = 0; i < segments.length; i++) {
            segments[i] = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
        }
        boolean pathKnown = false;
        for (Route route : routes) {
            Map<String, String> params = route.match(segments);
            if (params == null) {
                continue;
            }
            pathKnown = true;
            if (!route.method.equals(method)) {
                continue;
            }
            Req req = new Req(method, path, params, query, headers, body);
            try {
                if (route.auth) {
                    req.token = cookieToken(req.header("Cookie"));
                    req.subscriberId = req.token == null ? null : sessions.get(req.token);
                    if (req.subscriberId == null) {
                        throw new ApiError(401, "unauthorized", "Your session has expired. Please log in again.");
                    }
                }
                Object result;
                if (route.locked) {
                    synchronized (lock) {
                        result = route.handler.handle(req);
                    }
                } else {
                    result = route.handler.handle(req);
                }
                if (result instanceof Resp) {
                    return (Resp) result;
                }
                return Resp.json(200, result == null ? Json.obj() : result);
            } catch (ApiError e) {
                return e.toResp();
            }
        }
        if (pathKnown) {
            return Resp.json(405, errorBody("method_not_allowed", "Method not allowed."));
        }
        return Resp.json(404, errorBody("not_found", "Not found."));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static final Pattern COOKIE = Pattern.compile("(?:^|[;,\\s])" + COOKIE_NAME + "=([^;,\\s]+)");

    /**
     * The app sends back the whole stored Set-Cookie value, attributes included, so the token is
     * found by name anywhere in the header.
     */
    static String cookieToken(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        Matcher m = COOKIE.matcher(cookieHeader);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Null when the client may go on, else the refusal message. A request without the header is
     * not refused, as only the app's own backend client names its version.
     */
    private String checkClientVersion(String clientHeader) {
        String minimum = minClientVersion;
        if (Json.blank(minimum) || Json.blank(clientHeader)) {
            return null;
        }
        String[] words = clientHeader.trim().split("\\s+");
        String version = words[words.length - 1];
        if (compareVersions(version, minimum.trim()) < 0) {
            return "This version of the app is no longer supported. Please update to version "
                    + minimum.trim() + " or newer.";
        }
        return null;
    }

    static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? leadingNumber(pa[i]) : 0;
            int y = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    private static int leadingNumber(String s) {
        Matcher m = Pattern.compile("^\\d+").matcher(s);
        return m.find() ? Integer.parseInt(m.group()) : 0;
    }
}

// Stand-in for the Elderel app's REST API (what data/ApiClient talks to), for development and tests:
// an in-memory server on the JDK's com.sun.net.httpserver with routes under /api/v1/ and generated
// PNG images under /images/. State lives in StubStore. One route outside the API, POST /stub/articles,
// publishes an article while the server runs, as a real backend would (nothing in the app calls it).
package org.elderel.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiStubServer implements AutoCloseable {
    private static final String API = "/api/v1/";
    private static final Pattern ID_ROUTE =
        Pattern.compile("panel/(category_follows|articles)/([^/]+)(?:/(replacement|reorder))?");

    private final StubStore store = new StubStore();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer http;
    private volatile boolean log;

    private ApiStubServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
    }

    /** Starts a server with fresh seeded state on 127.0.0.1:port (0 picks a free port). */
    public static ApiStubServer start(int port) throws IOException {
        ApiStubServer server = new ApiStubServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void close() {
        stop();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The API base URL to give the app, e.g. http://127.0.0.1:8080/api/v1. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/api/v1";
    }

    /** Live sessions that registered a push device token: session uuid to deviceToken. */
    public Map<String, String> sessionsWithDeviceToken() {
        return store.sessionsWithDeviceToken();
    }

    /** The requests received so far, e.g. "GET /images/author-anna-petrova.png", "GET /api/v1/panel/articles?filter[authorUUID]=…" (query decoded). */
    public List<String> requests() {
        return List.copyOf(requests);
    }

    /** Runs the server on 127.0.0.1:port (first argument, default 8080) until the process ends. */
    public static void main(String[] args) throws IOException {
        ApiStubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        server.log = true;
        System.out.println("Elderel API stub listening on " + server.baseUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        requests.add(method + " " + path + (query == null ? "" : "?" + query));
        String type = "application/json; charset=utf-8";
        int status = 200;
        byte[] bytes;
        try {
            if (path.startsWith("/images/") && method.equals("GET") && store.hasImage(path)) {
                bytes = images.computeIfAbsent(path, ApiStubServer::png);
                type = "image/png";
                exchange.getResponseHeaders().set("Cache-Control", "public, max-age=86400");
            } else if (path.equals("/stub/articles") && method.equals("POST")) {
                bytes = store.publish(body(exchange)).toString().getBytes(UTF_8);
            } else if (path.startsWith(API)) {
                JSONObject body = body(exchange);
                bytes = route(method, path.substring(API.length()), query(exchange.getRequestURI().getRawQuery()),
                    body, exchange.getRequestHeaders().getFirst("Authorization")).toString().getBytes(UTF_8);
            } else {
                throw new ApiError(404, "not found");
            }
        } catch (ApiError e) {
            status = e.status;
            bytes = error(status, e.getMessage());
        } catch (JSONException e) { // not a RuntimeException in Android's org.json, which the app's tests use
            status = 400;
            bytes = error(status, "bad request: " + e.getMessage());
        } catch (IllegalArgumentException e) {
            status = 400;
            bytes = error(status, "bad request: " + e.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            bytes = error(status, e.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        if (log) System.out.println(method + " " + exchange.getRequestURI() + " -> " + status);
    }

    private JSONObject route(String method, String path, Map<String, String> q, JSONObject body, String authorization) {
        if (path.startsWith("space/") && method.equals("GET")) {
            switch (path) {
                case "space/languages": return store.languages(q);
                case "space/authors": return store.authors(null, q);
                case "space/article_categories": return store.categories(null, q);
            }
        }
        if (path.equals("auth/google/sessions") && method.equals("POST")) return store.signIn(body);
        if (!path.startsWith("panel/")) throw new ApiError(404, "no route for " + method + " " + path);
        StubStore.Session s = store.session(authorization);
        switch (method + " " + path) {
            case "PATCH panel/sessions": return store.updateSession(s, body);
            case "DELETE panel/sessions": return store.endSession(s);
            case "GET panel/profile": return store.profile(s);
            case "PATCH panel/profile": return store.updateProfile(s, body);
            case "DELETE panel/profile": return store.deleteAccount(s);
            case "GET panel/article_categories": return store.categories(s, q);
            case "GET panel/category_follows": return store.categoryFollows(s, q);
            case "POST panel/category_follows": return store.follow(s, body);
            case "GET panel/authors": return store.authors(s, q);
            case "GET panel/author_follows": return store.authorFollows(s, q);
            case "GET panel/articles": return store.articles(q);
        }
        Matcher m = ID_ROUTE.matcher(path);
        if (m.matches()) {
            String id = m.group(2);
            switch (method + " " + m.group(1) + (m.group(3) == null ? "" : "/" + m.group(3))) {
                case "DELETE category_follows": return store.unfollow(s, id);
                case "POST category_follows/replacement": return store.replace(s, id, body);
                case "POST category_follows/reorder": return store.reorder(s, id, body);
                case "GET articles": return store.article(id);
            }
        }
        throw new ApiError(404, "no route for " + method + " " + path);
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
        return text.isBlank() ? new JSONObject() : new JSONObject(text);
    }

    /** Query names and values arrive form-encoded (pagination%5Bpage%5D=1). */
    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return query;
    }

    private static byte[] error(int status, String message) {
        return new JSONObject().put("error", new JSONObject().put("status", status).put("message", message))
            .toString().getBytes(UTF_8);
    }

    /** A 96x96 square in a colour taken from the image path. */
    private static byte[] png(String path) {
        int size = 96;
        int[] pixels = new int[size * size];
        Arrays.fill(pixels, Color.HSBtoRGB((path.hashCode() & 0xffff) / 65535f, 0.45f, 0.85f));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, size, size, pixels, 0, size);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}

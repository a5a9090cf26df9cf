package com.talrovan.magiceraser.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's servers (accounts, cutout, inpaint gateway, outpaint, imagegen and the asset hosts,
 * all https://*.example), on 127.0.0.1 only. The app reaches it through the system property
 * magiceraser.server.url (see services.ServerUrlRewriter): the host is dropped, the path is kept.
 * Start by hand: {@code java ... com.talrovan.magiceraser.standin.StandInServer [port]} (default 8080).
 * Every endpoint except /login and the static catalogues wants "Authorization: Bearer <access_token>" of a
 * live session from /login, else 401.
 */
public final class StandInServer {
    /** Live sessions: access token -> expiry (seconds since the epoch). */
    final Map<String, Long> sessions = new ConcurrentHashMap<>();
    /** Jobs done per session (for the quota). */
    final Map<String, Integer> jobs = new ConcurrentHashMap<>();
    /** Uploaded and produced images, by id. */
    final ImageStore images = new ImageStore();
    /** Lifetime of an access token, in seconds. */
    volatile long tokenTtlSeconds = 3600;

    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
    private final Set<String> open = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private ExecutorService executor;

    public StandInServer() {
        // The endpoints, in one place: one line per endpoint.
        open("/login", new LoginHandler(this));
        register("/upload_v1", new UploadHandler(this));
        register("/cutout_v1", new CutoutHandler(this));
        register("/inpaint_v7", new InpaintHandler(this, false));
        register("/inpaint_pro_v7", new InpaintHandler(this, true));
        register("/segment_v1", new SegmentHandler(this));
        register("/expand_v1", new ExpandHandler());
        register("/imagen_v1", new ImagenHandler());
        register("/quota_v1", new QuotaHandler(this));
    }

    /** An endpoint that wants a live session. Replaces any endpoint on the same path. */
    public void register(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
        open.remove(path);
    }

    /** An endpoint open to all callers. */
    public void open(String path, Endpoint endpoint) {
        endpoints.put(path, endpoint);
        open.add(path);
    }

    /** The endpoint on a path (e.g. to put it back after a test replaced it). */
    public Endpoint endpoint(String path) {
        return endpoints.get(path);
    }

    public void setTokenTtlSeconds(long seconds) {
        tokenTtlSeconds = seconds;
    }

    /** Starts on the given port of 127.0.0.1 (0: a free one); returns this. */
    public StandInServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        http.setExecutor(executor);
        http.createContext("/", this::serve);
        http.start();
        return this;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL to give the app, e.g. http://127.0.0.1:8080 */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Endpoint.Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Map<String, String> headers = new HashMap<>();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                reply = StaticFiles.get(path, getBaseUrl());
            } else if (open.contains(path)) {
                reply = endpoint.handle(new Endpoint.Call(exchange.getRequestMethod(), path, query, headers, body, null));
            } else {
                String session = liveSession(headers.get("authorization"));
                reply = session == null
                        ? Endpoint.Reply.error(401, "Missing or expired session")
                        : endpoint.handle(new Endpoint.Call(exchange.getRequestMethod(), path, query, headers, body, session));
                if (session != null && reply.status == 200) jobs.merge(session, 1, Integer::sum);
            }
        } catch (Exception e) {
            reply = Endpoint.Reply.error(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private String liveSession(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String token = authorization.substring(7);
        Long exp = sessions.get(token);
        return exp != null && System.currentTimeMillis() / 1000 < exp ? token : null;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        StandInServer server = new StandInServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Stand-in server on " + server.getBaseUrl());
    }
}

// Stand-in for the servers the app talks to (analytics SDK config, A/B tests, event logs,
// monitors): a small HTTP server on 127.0.0.1 that keeps what it is sent and serves the configs it
// is given. Other areas add their endpoints with handle(path, handler).
package com.meta.box.assist.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LocalServer {

    /** One request as the server got it. */
    public static final class Request {
        public final String method;
        public final String path;
        /** The raw query string, null without one. */
        public final String query;
        public final Map<String, String> headers;
        public final String body;
        public final long time;

        Request(String method, String path, String query, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
            this.time = System.currentTimeMillis();
        }
    }

    /** Answers one request: the HTTP code and the body. */
    public interface Handler {
        Object[] handle(Request request);
    }

    private final HttpServer server;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final Map<String, String> configs = new ConcurrentHashMap<>();
    private final Map<String, Integer> failures = new ConcurrentHashMap<>();

    private LocalServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        // The analytics SDK's configs: {code,message,data} with an ETag of the data.
        handle("/pandora/v1/getConfig", r -> config("sdk", r));
        handle("/pandora/abtest/v4/getConfig", r -> config("ab", r));
        handle("/pandora/abtest/v4/join", r -> ok());
        handle("/log/", r -> ok());
        handle("/rt/", r -> ok());
        // The API server's play-time sync (the seconds go in the query).
        handle("/player/v1/playtime/sync", r -> ok());
        server.start();
    }

    /** Starts a server on the port (0 picks a free one). */
    public static LocalServer start(int port) throws IOException {
        return new LocalServer(port);
    }

    /** Address for the "assist.server" setting. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The longest registered path prefix answers. */
    public void handle(String pathPrefix, Handler handler) {
        handlers.put(pathPrefix, handler);
    }

    /** Sets the data of the SDK config ("sdk") or the A/B config ("ab") as JSON text. */
    public void setConfig(String name, String dataJson) {
        configs.put(name, dataJson);
    }

    /** The next count requests under the prefix answer 500. */
    public void fail(String pathPrefix, int count) {
        failures.put(pathPrefix, count);
    }

    public List<Request> requests(String pathPrefix) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests) if (r.path.startsWith(pathPrefix)) list.add(r);
        return list;
    }

    private Object[] ok() {
        return new Object[]{200, "{\"code\":200,\"message\":\"\"}"};
    }

    private Object[] config(String name, Request request) {
        String data = configs.get(name);
        String body = "{\"code\":200,\"message\":\"\",\"data\":" + (data == null ? "null" : data) + "}";
        String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
        if (etag.equals(request.headers.get("if-none-match"))) return new Object[]{304, "", etag};
        return new Object[]{200, body, etag};
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            headers.put(e.getKey().toLowerCase(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
        }
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestURI().getRawQuery(), headers,
                read(exchange.getRequestBody()));
        requests.add(request);
        Object[] answer = null;
        for (Map.Entry<String, Integer> f : failures.entrySet()) {
            if (request.path.startsWith(f.getKey()) && f.getValue() > 0) {
                f.setValue(f.getValue() - 1);
                answer = new Object[]{500, "{\"code\":500,\"message\":\"failure\"}"};
            }
        }
        if (answer == null) {
            String best = null;
            for (String prefix : handlers.keySet()) {
                if (request.path.startsWith(prefix) && (best == null || prefix.length() > best.length())) best = prefix;
            }
            answer = best == null ? new Object[]{404, ""} : handlers.get(best).handle(request);
        }
        byte[] bytes = String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8);
        if (answer.length > 2) exchange.getResponseHeaders().set("ETag", String.valueOf(answer[2]));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        int code = (Integer) answer[0];
        exchange.sendResponseHeaders(code, code == 304 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes.length > 0 && code != 304) out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

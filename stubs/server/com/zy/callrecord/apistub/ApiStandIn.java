// Stands in for the app's API server (KYApi's URLs): an in-process HTTP server, reached through the JVM's HTTP proxy settings.
package com.zy.callrecord.apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Answers by path whatever host the app names. Every reply is the app's envelope
 * {"success", "code", "message", "errorMsg", "data"}; a request without a valid session cookie gets HTTP 401,
 * except the paths that come before a login, pages and the downloads of app packages (table "downloads").
 */
public class ApiStandIn {
    static final Logger LOG = Logger.getLogger("api-stand-in");
    static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    static final String COOKIE = "JSESSIONID";

    public final ApiState state;
    private final ApiRoutes routes;
    private final HttpServer server;

    private ApiStandIn(ApiState state) throws IOException {
        this.state = state;
        this.routes = new ApiRoutes(state);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on a free port with the seed data, and points the JVM's HTTP proxy at it. */
    public static ApiStandIn start() throws IOException {
        ApiStandIn api = new ApiStandIn(ApiState.load(new File("stubs/server/seed.json")));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(api.port()));
        LOG.info("API stand-in on 127.0.0.1:" + api.port());
        return api;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Req req = new Req(ex);
            String path = ex.getRequestURI().getPath();
            synchronized (state) {
                req.user = state.userOfSession(req.cookie());
                if (path.startsWith("/static/")) {
                    send(ex, 200, "text/html; charset=utf-8", routes.page(path, req));
                } else if (path.startsWith("/Download/")) {
                    Map<String, Object> file = state.find("downloads", "path", path);
                    send(ex, file == null ? 404 : 200, "application/vnd.android.package-archive", file == null ? "" : String.valueOf(file.get("content")));
                } else if (req.user == null && !ApiRoutes.OPEN.contains(path)) {
                    send(ex, 401, "application/json; charset=utf-8", GSON.toJson(ApiRoutes.fail(401, "请先登录")));
                } else {
                    Map<String, Object> reply = routes.answer(path, req);
                    if (req.setSession != null) {
                        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + req.setSession + "; Path=/");
                    }
                    send(ex, reply == null ? 404 : 200, "application/json; charset=utf-8",
                            GSON.toJson(reply == null ? ApiRoutes.fail(404, "没有这个接口: " + path) : reply));
                }
            }
        } catch (RuntimeException e) {
            LOG.warning("API stand-in: " + e);
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(ApiRoutes.fail(500, String.valueOf(e.getMessage()))));
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One request: its parameters from the query, a form, a JSON object or a multipart body, and its session. */
    static class Req {
        final Map<String, Object> params = new LinkedHashMap<>();
        final HttpExchange ex;
        JsonElement json;
        String fileName;
        byte[] file;
        Map<String, Object> user;
        String setSession;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            form(ex.getRequestURI().getRawQuery());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            byte[] body = readAll(ex.getRequestBody());
            if (type.startsWith("application/json")) {
                json = GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonElement.class);
                if (json != null && json.isJsonObject()) params.putAll(GSON.<Map<String, Object>>fromJson(json, Map.class));
            } else if (type.startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9));
            } else {
                form(new String(body, StandardCharsets.UTF_8));
            }
        }

        String cookie() {
            String header = ex.getRequestHeaders().getFirst("Cookie");
            if (header == null) return null;
            for (String c : header.split(";")) {
                String[] kv = c.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(COOKIE)) return kv[1];
            }
            return null;
        }

        /** A parameter as text, "" when missing. */
        String s(String key) {
            Object v = params.get(key);
            return v == null ? "" : v.toString().trim();
        }

        int i(String key, int otherwise) {
            try {
                return (int) Double.parseDouble(s(key));
            } catch (NumberFormatException e) {
                return otherwise;
            }
        }

        private void form(String text) throws IOException {
            if (text == null || text.isEmpty()) return;
            for (String pair : text.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }

        private void multipart(byte[] body, String boundary) {
            String text = new String(body, StandardCharsets.ISO_8859_1); // one char per byte, so offsets are byte offsets
            for (String part : text.split("--" + boundary)) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) continue;
                String head = part.substring(0, headEnd);
                String content = part.substring(headEnd + 4, part.length() - 2); // the CRLF before the next boundary
                String name = attr(head, "name");
                String filename = attr(head, "filename");
                if (filename != null) {
                    fileName = filename;
                    file = content.getBytes(StandardCharsets.ISO_8859_1);
                } else if (name != null) {
                    params.put(name, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        }

        private static String attr(String head, String key) {
            int at = head.indexOf(" " + key + "=\"");
            if (at < 0) return null;
            int start = at + key.length() + 3;
            return head.substring(start, head.indexOf('"', start));
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }
}

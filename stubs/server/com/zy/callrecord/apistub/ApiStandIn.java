// Stands in for the app's API server (KYApi's URLs): an in-process HTTP and HTTPS server, reached through the JVM's proxy settings.
package com.zy.callrecord.apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Logger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
    private final HttpsServer tls;
    private final ServerSocket tunnels;

    private ApiStandIn(ApiState state) throws IOException {
        this.state = state;
        this.routes = new ApiRoutes(state);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        tls.createContext("/", this::handle);
        tls.start();
        tunnels = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread proxy = new Thread(this::tunnel, "api-stand-in-https-proxy");
        proxy.setDaemon(true);
        proxy.start();
    }

    /** Starts on free ports with the seed data, and points the JVM's HTTP and HTTPS proxies at it. */
    public static ApiStandIn start() throws IOException {
        ApiStandIn api = new ApiStandIn(ApiState.load(new File("stubs/server/seed.json")));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(api.port()));
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(api.tunnels.getLocalPort()));
        LOG.info("API stand-in on 127.0.0.1:" + api.port() + ", https proxy on " + api.tunnels.getLocalPort());
        return api;
    }

    /**
     * The HTTPS server's key: the self-signed certificate for the API's hosts that the build makes
     * (target/api-stand-in.p12, see pom.xml) and that the test JVM trusts as its trust store.
     */
    private static SSLContext sslContext() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "target/api-stand-in.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The HTTPS proxy: answers each CONNECT and relays its bytes both ways to the HTTPS server. */
    private void tunnel() {
        while (!tunnels.isClosed()) {
            Socket client = null;
            try {
                client = tunnels.accept();
                InputStream in = client.getInputStream();
                for (int ends = 0, c; ends < 4 && (c = in.read()) >= 0; ) ends = c == '\r' || c == '\n' ? ends + 1 : 0; // the head, to its blank line
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                Socket target = new Socket("127.0.0.1", tls.getAddress().getPort());
                relay(in, target.getOutputStream(), target);
                relay(target.getInputStream(), client.getOutputStream(), client);
            } catch (IOException e) {
                close(client);
                if (!tunnels.isClosed()) LOG.warning("API stand-in https proxy: " + e);
            }
        }
    }

    private static void relay(InputStream in, OutputStream out, Socket closedAtEnd) {
        Thread pump = new Thread(() -> {
            byte[] buf = new byte[8192];
            try {
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            } catch (IOException ignored) {
                // the other side closed
            } finally {
                close(closedAtEnd);
            }
        }, "api-stand-in-relay");
        pump.setDaemon(true);
        pump.start();
    }

    private static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        close(tunnels);
        server.stop(0);
        tls.stop(0);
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

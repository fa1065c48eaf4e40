// Stand-in web server for the app's hosts (files.example, vnepg.site, github.com, api.github.com,
// license.hstivi.example), used by the tests and the start. It serves the files under
// stubs/www/<host>/<path> and a licence API that refuses every device.
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
    public static final String LICENSE_HOST = "license.hstivi.example";
    private static final Path ROOT = Path.of("stubs", "www").toAbsolutePath();
    private static final char[] PASSWORD = "hstivi".toCharArray();

    /** Headers of the last request per "host/path" (path without the query). */
    public static final Map<String, Headers> requests = new ConcurrentHashMap<>();

    private static HttpServer http;
    private static HttpsServer https;

    public static synchronized void start() {
        if (http != null) return;
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream("stubs/stubs.p12")) {
                ks.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            for (HttpServer s : new HttpServer[] {https, http}) {
                s.createContext("/", StubServer::handle);
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-server");
                    t.setDaemon(true);
                    return t;
                }));
                s.start();
            }
        } catch (Exception e) {
            throw new IllegalStateException("Stub server failed to start", e);
        }
    }

    public static synchronized void stop() {
        if (http == null) return;
        http.stop(0);
        https.stop(0);
        http = null;
        https = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getPath();
            requests.put(host + path, ex.getRequestHeaders());
            String method = ex.getRequestMethod();

            if (host.equals(LICENSE_HOST)) {
                // Every device is refused, always.
                ex.getRequestBody().readAllBytes();
                if (method.equals("GET") && path.equals("/api/status")) {
                    send(ex, 200, "application/json", "{\"status\":\"NOT_REGISTERED\"}");
                } else if (method.equals("POST") && path.equals("/api/register")) {
                    send(ex, 403, "application/json", "{\"success\":false}");
                } else {
                    send(ex, 404, "text/plain", "Not found");
                }
                return;
            }

            Path file = ROOT.resolve(host).resolve(path.substring(1)).normalize();
            Path moved = Path.of(file + ".moved");
            if (Files.isRegularFile(moved)) {
                // "<file>.moved" holds the address the file has moved to.
                ex.getResponseHeaders().set("Location", Files.readString(moved).trim());
                send(ex, 302, "text/plain", "Moved");
                return;
            }
            // A HEAD request gets 404 here even when the file exists, whereas a standard HTTP
            // server answers it with the file's headers.
            if (!method.equals("GET") || !Files.isRegularFile(file)) {
                send(ex, 404, "text/plain", "Not found");
                return;
            }
            // Any Range header is ignored and the whole file is sent with 200, where a host that
            // supports ranges would answer 206 with only the part asked for.
            byte[] body = Files.readAllBytes(file);
            ex.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        }
    }

    private static String contentType(String name) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
        switch (ext) {
            case "m3u": case "m3u8": return "application/vnd.apple.mpegurl";
            case "xml": return "application/xml; charset=utf-8";
            case "json": case "": return "application/json; charset=utf-8";
            case "png": return "image/png";
            case "apk": return "application/vnd.android.package-archive";
            case "mpd": return "application/dash+xml";
            case "ts": return "video/mp2t";
            case "mp4": return "video/mp4";
            default: return "application/octet-stream";
        }
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}

// Stand-in for the app's backend (its API hosts): a small HTTP server on loopback. It checks the API
// key and each request's HMAC-SHA256 signature with the shared secret, keeps the uploaded FCM tokens
// and answers the update check from its own settings, in JSON.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class BackendStub {
    /** Uploaded FCM tokens by user id. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final String apiKey;
    private final String apiSecret;
    private final int latestVersion;
    private final String apkUrl;

    public BackendStub(int port, String apiKey, String apiSecret, int latestVersion, String apkUrl)
            throws IOException {
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.latestVersion = latestVersion;
        this.apkUrl = apkUrl;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public BackendStub start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String key = exchange.getRequestHeaders().getFirst("X-Api-Key");
        String timestamp = exchange.getRequestHeaders().getFirst("X-Timestamp");
        String signature = exchange.getRequestHeaders().getFirst("X-Signature");
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);

        String signed;
        if (endpoint.equals("_captureUserAppVersion")) {
            signed = key + timestamp + form.get("userId") + form.get("fcm_token");
        } else if (endpoint.equals("_checkAppVersion")) {
            signed = key + timestamp + form.get("appVersion");
        } else {
            answer(exchange, 404, "{\"error\":\"unknown endpoint\"}");
            return;
        }
        if (!apiKey.equals(key)) {
            answer(exchange, 401, "{\"error\":\"bad api key\"}");
        } else if (!hmac(signed).equals(signature)) {
            answer(exchange, 403, "{\"error\":\"bad signature\"}");
        } else if (endpoint.equals("_captureUserAppVersion")) {
            tokens.put(form.get("userId"), form.get("fcm_token"));
            answer(exchange, 200, "{\"status\":\"ok\"}");
        } else {
            answer(exchange, 200, "{\"latestVersion\":" + latestVersion + ",\"apkUrl\":\"" + apkUrl + "\"}");
        }
    }

    private String hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Settings: DESAWAR_BACKEND_PORT, DESAWAR_API_KEY, DESAWAR_API_SECRET, DESAWAR_LATEST_VERSION, DESAWAR_APK_URL. */
    public static void main(String[] args) throws IOException {
        Map<String, String> env = System.getenv();
        int port = Integer.parseInt(env.getOrDefault("DESAWAR_BACKEND_PORT", "18035"));
        new BackendStub(port, env.get("DESAWAR_API_KEY"), env.get("DESAWAR_API_SECRET"),
                Integer.parseInt(env.getOrDefault("DESAWAR_LATEST_VERSION", "35")),
                env.getOrDefault("DESAWAR_APK_URL", "")).start();
        System.out.println("backend stand-in listening on 127.0.0.1:" + port);
    }
}

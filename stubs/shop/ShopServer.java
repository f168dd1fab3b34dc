/*
 * Stand-in for the shop server at https://shop.example, which cannot be had here: it offers one
 * release to the app and one to the manager, and keeps the push registrations it is sent.
 */
package shop;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class ShopServer {
    private final HttpServer server;
    private final Map<String, JSONObject> registrations = new ConcurrentHashMap<>();
    /** The path of every request, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ShopServer(int port, String appName, long appCode, String managerName, long managerCode) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String app = new JSONObject().put("versionName", appName).put("versionCode", appCode).toString();
        String manager = new JSONObject().put("versionName", managerName).put("versionCode", managerCode).toString();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            requests.add(path);
            if ("GET".equals(method) && "/app/update".equals(path)) answer(exchange, 200, app);
            else if ("GET".equals(method) && "/app/manager/update".equals(path)) answer(exchange, 200, manager);
            else if ("POST".equals(method) && "/app/push/register".equals(path)) register(exchange);
            else answer(exchange, 404, "{}");
        });
        server.start();
    }

    private void register(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (String field : new String[]{"deviceId", "secret", "token"}) {
                if (body.optString(field).isEmpty()) throw new IllegalArgumentException(field);
            }
            registrations.put(body.getString("deviceId"), body);
            answer(exchange, 200, "{}");
        } catch (Exception invalid) {
            answer(exchange, 400, "{}");
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    /** The latest registration from this device, or null. */
    public JSONObject registration(String device) { return registrations.get(device); }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /**
     * Sends the app's https://shop.example requests to this server, through the setting
     * shop.origin; any other https address is refused, as there is no network here. The handler
     * is installed once for the whole process.
     */
    public void route() {
        boolean installed = System.getProperty("shop.origin") != null;
        System.setProperty("shop.origin", "http://127.0.0.1:" + port());
        if (installed) return;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL url) throws IOException {
                if (!"shop.example".equals(url.getHost())) throw new IOException("No network here: " + url.getHost());
                return new URL(System.getProperty("shop.origin") + url.getFile()).openConnection();
            }
        });
    }

    /** Runs on its own: port, app versionName and versionCode, manager versionName and versionCode. */
    public static void main(String[] args) throws IOException, JSONException {
        ShopServer shop = new ShopServer(Integer.parseInt(args[0]), args[1], Long.parseLong(args[2]), args[3], Long.parseLong(args[4]));
        System.out.println("Shop stand-in on http://127.0.0.1:" + shop.port());
    }
}

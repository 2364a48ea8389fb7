/*
 * Stand-in for the servers the app calls at fixed addresses: the messaging server's
 * /fcm/register.php, the registry's /fcm/userdata.php and the cloud service's /fcm/send. It
 * registers users, lists them, and queues what is sent to a registered token until the host
 * delivers it to the app (poll). It listens on 127.0.0.1, and start() points the JVM's HTTP proxy
 * setting at it, so the app's own addresses reach it unchanged.
 */
package messaging;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagingServer {
    private final HttpServer server;
    private final Map<String, JSONObject> users = new ConcurrentHashMap<String, JSONObject>();
    private final Map<String, Queue<Map<String, String>>> queues = new ConcurrentHashMap<String, Queue<Map<String, String>>>();
    private final AtomicLong messageIds = new AtomicLong();

    private MessagingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/fcm/register.php", exchange -> reply(exchange, 200, register(form(exchange))));
        server.createContext("/fcm/userdata.php", exchange -> reply(exchange, 200, userData()));
        server.createContext("/fcm/send", exchange -> {
            // This stub only checks for the key= prefix and lets any value after it through,
            // unlike FCM's legacy HTTP endpoint, which answers 401 to a server key it does not
            // accept.
            String key = exchange.getRequestHeaders().getFirst("Authorization");
            if (key == null || !key.startsWith("key=")) {
                reply(exchange, 401, "Unauthorized");
                return;
            }
            try {
                reply(exchange, 200, send(new JSONObject(body(exchange))));
            } catch (JSONException e) {
                reply(exchange, 400, "Bad request: " + e.getMessage());
            }
        });
    }

    /** Starts the server on a free port of this machine and makes it the JVM's HTTP proxy. */
    public static MessagingServer start() throws IOException {
        MessagingServer messaging = new MessagingServer();
        messaging.server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(messaging.server.getAddress().getPort()));
        return messaging;
    }

    public void stop() {
        server.stop(0);
    }

    /** The next message queued for the token, as the cloud service delivers it, or null. */
    public Map<String, String> poll(String token) {
        Queue<Map<String, String>> queue = queues.get(token);
        return queue == null ? null : queue.poll();
    }

    private String register(Map<String, String> form) {
        String regId = form.get("regId");
        String name = form.get("name");
        if (regId == null || regId.isEmpty() || name == null || name.isEmpty()) {
            return "Registration failed: regId and name are needed";
        }
        try {
            users.put(regId, new JSONObject().put("imei", form.get("imei")).put("name", name).put("regid", regId));
        } catch (JSONException e) {
            return "Registration failed: " + e.getMessage();
        }
        return "Registered on server";
    }

    private String userData() {
        return "{\"Android\":" + new JSONArray(users.values()) + "}";
    }

    private String send(JSONObject request) throws JSONException {
        String to = request.getString("to");
        JSONObject result = new JSONObject();
        if (!users.containsKey(to)) {
            // These replies hold only success, failure and results, while FCM's legacy HTTP
            // responses also carry multicast_id and canonical_ids.
            return new JSONObject().put("success", 0).put("failure", 1)
                    .put("results", new JSONArray().put(result.put("error", "NotRegistered"))).toString();
        }
        JSONObject data = request.getJSONObject("data");
        Map<String, String> message = new HashMap<String, String>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            message.put(key, data.getString(key));
        }
        queues.computeIfAbsent(to, token -> new ConcurrentLinkedQueue<Map<String, String>>()).add(message);
        result.put("message_id", "0:" + messageIds.incrementAndGet());
        return new JSONObject().put("success", 1).put("failure", 0)
                .put("results", new JSONArray().put(result)).toString();
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body(exchange).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = (text + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}

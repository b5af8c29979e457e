package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push service's REST backend, not part of the library: a small HTTPS server that
 * keeps, in memory, installations (created with a new id, updated, deleted) with their user info,
 * tags and events, and verification codes, which it "sends" by writing them to its log.
 * Every request needs an Authorization header (the app's api key).
 * Start: mvn -q compile org.codehaus.mojo:exec-maven-plugin:3.5.0:java -Dexec.mainClass=backend.BackendServer -Dexec.classpathScope=compile
 * (after stubs/tls.sh target/tls has made the certificate); it listens on 127.0.0.1:443.
 */
public final class BackendServer {

    public final Map<String, JSONObject> installations = new ConcurrentHashMap<>();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer server;

    public BackendServer(String keyStore, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/", this::handle);
        server.start();
        log("listening on 127.0.0.1:" + port);
    }

    public static void main(String[] args) throws Exception {
        new BackendServer(args.length > 0 ? args[0] : "target/tls/server.p12", args.length > 1 ? Integer.parseInt(args[1]) : 443);
    }

    public void stop() {
        server.stop(0);
    }

    private static void log(String message) {
        System.out.println("[backend] " + message);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
                status = 401;
                answer = error("no access token");
            } else {
                String[] path = exchange.getRequestURI().getPath().substring("/api/".length()).split("/");
                answer = route(exchange.getRequestMethod(), path, body(exchange));
                if (answer == null) {
                    status = 404;
                    answer = error("not found: " + exchange.getRequestURI().getPath());
                }
            }
        } catch (IllegalArgumentException | JSONException e) {
            status = 400;
            answer = error(e.getMessage());
        }
        log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
        }
        String text = out.toString("UTF-8").trim();
        return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null where nothing matches.
     */
    private Object route(String method, String[] path, JSONObject body) throws JSONException {
        if (path[0].equals("verifications") && path.length == 2 && method.equals("POST"))
            return verification(path[1], body);
        if (!path[0].equals("installations"))
            return null;
        if (path.length == 1 && method.equals("POST"))
            return save(UUID.randomUUID().toString(), body);
        if (path.length == 2 && method.equals("PUT"))
            return save(path[1], body);
        JSONObject installation = path.length > 1 ? installations.get(path[1]) : null;
        if (installation == null)
            return null;
        if (path.length == 2 && method.equals("GET"))
            return installation;
        if (path.length == 2 && method.equals("DELETE")) {
            installations.remove(path[1]);
            return new JSONObject().put("count", 1);
        }
        if (path.length != 3 || !method.equals("POST"))
            return null;
        synchronized (installation) {
            switch (path[2]) {
                case "userInfo":
                    return installation.put("userInfo", body.getJSONObject("userInfo"));
                case "addTags":
                case "removeTags":
                    JSONArray tags = installation.optJSONArray("tags");
                    JSONArray changed = new JSONArray();
                    for (int i = 0; tags != null && i < tags.length(); i++)
                        if (!contains(body.getJSONArray("tags"), tags.getString(i)))
                            changed.put(tags.getString(i));
                    if (path[2].equals("addTags"))
                        for (int i = 0; i < body.getJSONArray("tags").length(); i++)
                            changed.put(body.getJSONArray("tags").getString(i));
                    return installation.put("tags", changed);
                case "events":
                    if (!installation.has("events"))
                        installation.put("events", new JSONArray());
                    installation.getJSONArray("events").put(body);
                    return installation;
                default:
                    return null;
            }
        }
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++)
            if (array.getString(i).equals(value))
                return true;
        return false;
    }

    /**
     * Creates the installation with that id or updates it with the body's fields.
     */
    private JSONObject save(String id, JSONObject body) throws JSONException {
        JSONObject installation = installations.computeIfAbsent(id, key -> new JSONObject());
        synchronized (installation) {
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                installation.put(key, body.get(key));
            }
            return installation.put("id", id);
        }
    }

    private Object verification(String method, JSONObject body) throws JSONException {
        String mobile = body.getString("userId");
        if (method.equals("requestCode")) {
            String code = String.format("%05d", random.nextInt(100000));
            codes.put(mobile, code);
            log("verification code for " + mobile + " by " + body.optString("media", "sms") + ": " + code);
            return new JSONObject().put("userId", mobile).put("sent", true);
        }
        if (method.equals("verifyCode")) {
            if (!body.getString("code").equals(codes.get(mobile)))
                throw new IllegalArgumentException("wrong verification code for " + mobile);
            codes.remove(mobile);
            return new JSONObject().put("userId", mobile).put("verified", true);
        }
        return null;
    }

    /**
     * The last code made for the mobile number, as its owner would read it from the message.
     */
    public String codeSentTo(String mobile) {
        return codes.get(mobile);
    }
}

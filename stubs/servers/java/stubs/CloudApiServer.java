/*
 * Stand-in for the cloud API that the geolocation plugin syncs with: an HTTPS server on loopback
 * with a self-signed certificate for localhost (made by the build in target/stub-certs, path in
 * the setting "stubs.keystore"). It keeps its accounts, tokens and groups, records what it is
 * sent, and answers as the plugin's Api expects. Run alone: CloudApiServer <port> <data.json>.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudApiServer {
    private static final Pattern GROUP_PATH = Pattern.compile("/api/v2/groups/([^/]+)/(geo_data|user_presence)");

    /** A request the server took in: the account it came from, its path and its JSON body (null for a GET). */
    public static final class Received {
        public final String account;
        public final String path;
        public final JSONObject body;

        Received(String account, String path, JSONObject body) {
            this.account = account;
            this.path = path;
            this.body = body;
        }
    }

    private final HttpsServer server;
    private final String clientAuth;
    private final JSONObject accounts;
    private final Map<String, String> accessTokens = new HashMap<>();
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());

    /**
     * data: {"client_auth": "...", "accounts": {"name": {"token": "...", "refresh_token": "...",
     * "groups": {"id": {"outdoor_range": 100, "longitude": 2.1, "latitude": 41.3}}}}}.
     */
    public CloudApiServer(int port, JSONObject data) throws Exception {
        clientAuth = data.getString("client_auth");
        accounts = data.getJSONObject("accounts");
        for (String account : accounts.keySet()) {
            accessTokens.put(accounts.getJSONObject(account).getString("token"), account);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stub-certs/keystore.p12"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** The host the app is configured with. */
    public String url() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The access token stops working, as an expired one does. */
    public synchronized void expire(String token) {
        accessTokens.remove(token);
    }

    /** A group's geo data changes, as when its home is moved. */
    public synchronized void setGeoData(String account, String group, double longitude, double latitude, double range) throws JSONException {
        accounts.getJSONObject(account).getJSONObject("groups").put(group, new JSONObject()
                .put("outdoor_range", range).put("longitude", longitude).put("latitude", latitude));
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (JSONException | RuntimeException e) {
            Http.send(exchange, 400, "{\"error\":" + JSONObject.quote(e.toString()) + "}");
        }
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/client/token") && exchange.getRequestMethod().equals("POST")) {
                refreshToken(exchange);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String account = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
            if (account == null) {
                Http.send(exchange, 401, "{\"error\":\"invalid_token\"}");
                return;
            }
            boolean post = exchange.getRequestMethod().equals("POST");
            received.add(new Received(account, path, post ? new JSONObject(Http.body(exchange)) : null));
            JSONObject groups = accounts.getJSONObject(account).getJSONObject("groups");
            Matcher group = GROUP_PATH.matcher(path);
            if (path.equals("/api/v2/grouped_devs") && exchange.getRequestMethod().equals("GET")) {
                JSONArray list = new JSONArray();
                for (String id : groups.keySet()) {
                    list.put(new JSONObject().put("id", id));
                }
                Http.send(exchange, 200, list.toString());
            } else if (group.matches() && groups.has(group.group(1)) && group.group(2).equals("geo_data")) {
                JSONObject geo = groups.getJSONObject(group.group(1));
                Http.send(exchange, 200, new JSONObject().put("outdoor_range", geo.getDouble("outdoor_range"))
                        .put("position", new JSONObject().put("longitude", geo.getDouble("longitude"))
                                .put("latitude", geo.getDouble("latitude"))).toString());
            } else if ((group.matches() && groups.has(group.group(1)) || path.equals("/api/v2/geolocation/failure_report")) && post) {
                Http.send(exchange, 201, "{}");
            } else {
                Http.send(exchange, 404, "{\"error\":\"not_found\"}");
            }
        }
    }

    private void refreshToken(HttpExchange exchange) throws IOException, JSONException {
        Map<String, String> form = new HashMap<>();
        for (String pair : Http.body(exchange).split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String account = null;
        for (String name : accounts.keySet()) {
            if (accounts.getJSONObject(name).getString("refresh_token").equals(form.get("refresh_token"))) {
                account = name;
            }
        }
        if (!("Basic " + clientAuth).equals(exchange.getRequestHeaders().getFirst("Authorization"))
                || !"refresh_token".equals(form.get("grant_type")) || account == null) {
            Http.send(exchange, 401, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        accessTokens.put(token, account);
        Http.send(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "bearer").toString());
    }

    public static void main(String[] args) throws Exception {
        CloudApiServer server = new CloudApiServer(Integer.parseInt(args[0]),
                new JSONObject(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)));
        System.out.println("Cloud API stand-in at " + server.url());
    }
}

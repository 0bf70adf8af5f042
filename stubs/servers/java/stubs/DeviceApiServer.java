/*
 * Stand-in for the device's local HTTP API that the Wi-Fi set-up plugin talks to over the device's
 * own network: an HTTP server on loopback that keeps the device's info, the networks it sees and
 * the credentials it is given. Run alone: DeviceApiServer <port> (the app reaches it through the
 * setting wifi.device.endpoint=http://127.0.0.1 and setAPIPort).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class DeviceApiServer {
    private final HttpServer server;
    private final JSONObject info;
    private final JSONArray networks = new JSONArray();
    private String essid = "";
    private String pass;
    private boolean started;

    public DeviceApiServer(int port, JSONObject info) throws IOException {
        this.info = info;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** A network the device sees in its scan. */
    public synchronized void addNetwork(String essid, int rssi) throws JSONException {
        networks.put(new JSONObject().put("essid", essid).put("rssi", rssi));
    }

    /** The credentials the device was given, or null. */
    public synchronized String[] credentials() {
        return pass == null ? null : new String[] {essid, pass};
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            switch (route) {
                case "GET /info":
                    Http.send(exchange, 200, info.toString());
                    break;
                case "GET /mgr/wifi/scan":
                    Http.send(exchange, 200, new JSONObject().put("wlan_list", networks).toString());
                    break;
                case "GET /mgr/wifi/network":
                    Http.send(exchange, 200, new JSONObject().put("essid", essid)
                            .put("state", started ? "started" : "stopped").toString());
                    break;
                case "POST /mgr/wifi/network":
                    JSONObject network = new JSONObject(Http.body(exchange));
                    essid = network.getString("essid");
                    pass = network.getString("pass");
                    started = false;
                    Http.send(exchange, 201, "");
                    break;
                case "POST /mgr/wifi/start":
                    Http.body(exchange);
                    started = true;
                    Http.send(exchange, 201, "");
                    break;
                default:
                    Http.send(exchange, 404, "{}");
            }
        } catch (JSONException | RuntimeException e) {
            Http.send(exchange, 400, "{\"error\":" + JSONObject.quote(e.toString()) + "}");
        }
    }

    public static void main(String[] args) throws IOException, JSONException {
        DeviceApiServer server = new DeviceApiServer(Integer.parseInt(args[0]),
                new JSONObject().put("devid", "A1B2C3").put("fw_version", "1.0"));
        server.addNetwork("Home", -48);
        server.addNetwork("Neighbour", -80);
        System.out.println("Device API stand-in at http://127.0.0.1:" + server.port());
    }
}

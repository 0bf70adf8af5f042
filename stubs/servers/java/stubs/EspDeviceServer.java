/*
 * Stand-in for an ESP device waiting for EspTouch provisioning: it listens on a UDP port of
 * loopback for the datagrams of the EspTouch replacement ([length][SSID][length][BSSID]
 * [length][password]), keeps the SSID and password it learns, and answers "<its BSSID>,<its IP>".
 * Run alone: EspDeviceServer <port> <bssid> (the app sends to it through -Desptouch.target).
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class EspDeviceServer {
    private final DatagramSocket socket;
    private final String bssid;
    private volatile String ssid;
    private volatile String password;
    private volatile byte[] routerBssid;
    private volatile int datagrams;

    public EspDeviceServer(int port, String bssid) throws IOException {
        this.bssid = bssid;
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread listener = new Thread(this::listen, "esp-device");
        listener.setDaemon(true);
        listener.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public String ssid() {
        return ssid;
    }

    public String password() {
        return password;
    }

    /** The BSSID bytes of the router the credentials are for. */
    public byte[] routerBssid() {
        return routerBssid;
    }

    public int datagrams() {
        return datagrams;
    }

    public void stop() {
        socket.close();
    }

    private void listen() {
        byte[] buffer = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
                byte[][] fields = new byte[3][];
                int offset = 0;
                for (int i = 0; i < 3; i++) {
                    int length = data[offset] & 0xff;
                    fields[i] = Arrays.copyOfRange(data, offset + 1, offset + 1 + length);
                    offset += 1 + length;
                }
                ssid = new String(fields[0], StandardCharsets.UTF_8);
                routerBssid = fields[1];
                password = new String(fields[2], StandardCharsets.UTF_8);
                datagrams++;
                byte[] answer = (bssid + "," + socket.getLocalAddress().getHostAddress()).getBytes(StandardCharsets.US_ASCII);
                socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
            } catch (IOException | RuntimeException e) {
                if (socket.isClosed()) {
                    return;
                }
            }
        }
    }

    public static void main(String[] args) throws Exception {
        EspDeviceServer device = new EspDeviceServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("ESP device stand-in on udp://127.0.0.1:" + device.port() + ", waiting for credentials");
        while (true) {
            Thread.sleep(1000);
            if (device.password() != null) {
                System.out.println("Received SSID " + device.ssid() + " and password " + device.password());
                return;
            }
        }
    }
}

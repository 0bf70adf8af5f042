/*
 * Replacement for the EspTouch library (not served by the registries here). The SSID, BSSID and
 * password go out as UDP datagrams to the address of the setting "esptouch.target" (host:port,
 * default 127.0.0.1:7001), and the devices answer "<bssid>,<ip>" to the sender. The run ends after
 * "esptouch.timeout" ms (default 58000), the expected count of answers, or interrupt().
 */
package com.espressif.iot.esptouch;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EsptouchTask implements IEsptouchTask {
    private static final int RESEND_INTERVAL = 200;

    private final byte[] payload;
    private volatile boolean interrupted;
    private boolean packageBroadcast;

    public EsptouchTask(byte[] apSsid, byte[] apBssid, byte[] apPassword, Context context) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] field : new byte[][] {apSsid, apBssid, apPassword}) {
            // Each field goes out as one length byte followed by its bytes, unlike the real
            // library, which codes the data in the lengths of its datagrams.
            out.write(field.length);
            out.write(field, 0, field.length);
        }
        payload = out.toByteArray();
    }

    /**
     * Kept as asked; the datagrams always go to the target of the setting.
     */
    public void setPackageBroadcast(boolean broadcast) {
        packageBroadcast = broadcast;
    }

    public void interrupt() {
        interrupted = true;
    }

    /**
     * Sends the credentials again every 200 ms until the run ends. One successful result per
     * device that answered; else one failed result, or one cancelled result after interrupt().
     */
    public List<IEsptouchResult> executeForResults(int expectTaskResultCount) {
        String[] target = System.getProperty("esptouch.target", "127.0.0.1:7001").split(":");
        long deadline = System.currentTimeMillis() + Long.getLong("esptouch.timeout", 58000L);
        Map<String, InetAddress> answers = new LinkedHashMap<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(50);
            DatagramPacket request = new DatagramPacket(payload, payload.length,
                    new InetSocketAddress(target[0], Integer.parseInt(target[1])));
            byte[] buffer = new byte[256];
            long nextSend = 0;
            while (!interrupted && System.currentTimeMillis() < deadline
                    && (expectTaskResultCount <= 0 || answers.size() < expectTaskResultCount)) {
                if (System.currentTimeMillis() >= nextSend) {
                    socket.send(request);
                    nextSend = System.currentTimeMillis() + RESEND_INTERVAL;
                }
                DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(answer);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                String[] device = new String(answer.getData(), 0, answer.getLength(), StandardCharsets.US_ASCII).split(",");
                if (device.length == 2) {
                    answers.putIfAbsent(device[0], InetAddress.getByName(device[1]));
                }
            }
        } catch (IOException e) {
            answers.clear();
        }
        if (interrupted) {
            return Collections.singletonList(new Result(false, true, null, null));
        }
        List<IEsptouchResult> results = new ArrayList<>();
        for (Map.Entry<String, InetAddress> answer : answers.entrySet()) {
            results.add(new Result(true, false, answer.getKey(), answer.getValue()));
        }
        if (results.isEmpty()) {
            results.add(new Result(false, false, null, null));
        }
        return results;
    }

    private static final class Result implements IEsptouchResult {
        private final boolean suc;
        private final boolean cancelled;
        private final String bssid;
        private final InetAddress inetAddress;

        Result(boolean suc, boolean cancelled, String bssid, InetAddress inetAddress) {
            this.suc = suc;
            this.cancelled = cancelled;
            this.bssid = bssid;
            this.inetAddress = inetAddress;
        }

        public boolean isSuc() {
            return suc;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public String getBssid() {
            return bssid;
        }

        public InetAddress getInetAddress() {
            return inetAddress;
        }
    }
}

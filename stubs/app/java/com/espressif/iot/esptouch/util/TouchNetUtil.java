/*
 * Replacement for the EspTouch library (not served by the registries here). The SSID, BSSID and
 * password go out as UDP datagrams to the address of the setting "esptouch.target" (host:port,
 * default 127.0.0.1:7001), and the devices answer "<bssid>,<ip>" to the sender. The run ends after
 * "esptouch.timeout" ms (default 58000), the expected count of answers, or interrupt().
 */
package com.espressif.iot.esptouch.util;

public final class TouchNetUtil {
    private TouchNetUtil() {
    }

    /**
     * The six bytes of a BSSID written as "aa:bb:cc:dd:ee:ff".
     */
    public static byte[] parseBssid2bytes(String bssid) {
        String[] parts = bssid.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }
}

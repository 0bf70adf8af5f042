/*
 * Replacement for the EspTouch library (not served by the registries here). The SSID, BSSID and
 * password go out as UDP datagrams to the address of the setting "esptouch.target" (host:port,
 * default 127.0.0.1:7001), and the devices answer "<bssid>,<ip>" to the sender. The run ends after
 * "esptouch.timeout" ms (default 58000), the expected count of answers, or interrupt().
 */
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setPackageBroadcast(boolean broadcast);

    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}

/*
 * Plain mutable holder for one network's essid, float rssi and error.
 */
package com.valvivo.wifi.app.model;

public class NetworkData {

    public String essid;
    public float rssi;

    public Err error;
}

/*
 * Groups three public static string fields that hold short error identifiers, readable without an
 * instance.
 */
package com.valvivo.wifi.app.lib;

public class ErrMsg {

    public static String NOT_CONNECTED = "NOT_CONNECTED";
    public static String INTERNAL_ERR = "INTERNAL";
    public static String WRONG_CREDENTIALS = "WRONG_CREDENTIALS";
}

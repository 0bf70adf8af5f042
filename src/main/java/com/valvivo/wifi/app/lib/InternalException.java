/*
 * Checked exception type with no fields, message or constructors of its own.
 */
package com.valvivo.wifi.app.lib;

public class InternalException extends Exception{}

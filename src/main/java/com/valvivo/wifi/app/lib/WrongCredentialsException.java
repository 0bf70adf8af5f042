package com.valvivo.wifi.app.lib;

public class WrongCredentialsException extends Exception {}

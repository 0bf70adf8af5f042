package com.valvivo.wifi.app.lib;

public class WrongResultCodeException extends Exception {}

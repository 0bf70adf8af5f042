package com.valvivo.geolocation.app.lib;

/**
 * Thrown when the server responds with HTTP 401 Unauthorized.
 */
public class UnauthorizedException extends Exception {
}

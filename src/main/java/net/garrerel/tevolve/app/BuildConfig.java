package net.garrerel.tevolve.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "net.garrerel.tevolve.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.40.1";
    public static final int VERSION_CODE = 109113;
}

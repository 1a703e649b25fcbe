package com.garvino.workerapp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garvino.workerapp";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 901110199;
    public static final String VERSION_NAME = "1.9.62";
}

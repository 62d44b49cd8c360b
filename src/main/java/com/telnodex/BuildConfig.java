package com.telnodex;

/**
 * Build configuration constants.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.shamcore.cleanit";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.0";
    public static final int VERSION_CODE = 20000;
    public static final String API_BASE_URL = "https://service.example/api/";
    public static final String UPDATE_BASE = "https://app.service.example/";
    public static final String CHANNEL_KEY = "";
    public static final String CHANNEL_KEY_ID = "";
}

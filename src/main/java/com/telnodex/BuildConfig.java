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
    public static final String API_BASE_URL = "${api.base.url}";
    public static final String UPDATE_BASE = "${update.base}";
    public static final String CHANNEL_KEY = "";
    public static final String CHANNEL_KEY_ID = "";
}

package com.elrinor.protectedgallery;

/**
 * Update check configuration.
 * Configure VERSION_CHECK_URL to your own version info JSON.
 */
public final class UpdateConfig {

    /**
     * Holds constants only and is never instantiated.
     */
    private UpdateConfig() {
    }

    /**
     * Version info JSON URL.
     * Example response:
     * <pre>
     * {
     *   "versionCode": 12,
     *   "versionName": "1.2.0",
     *   "updateLog": "1. Improve performance\n2. Fix known issues",
     *   "force": false,
     *   "updateType": "apk",
     *   "apkUrl": "https://example.com/app/app.apk",
     *   "marketUrl": "https://example.com/market",
     *   "apkSize": 12345678,
     *   "md5": "..."
     * }
     * </pre>
     */
    public static final String VERSION_CHECK_URL =
            "https://example.com/app/version.json";

    /** Connect and read timeout in milliseconds. */
    public static final int CONNECT_TIMEOUT = 8000;
    /**
     * Read timeout, also 8000 ms, which is 8 seconds.
     */
    public static final int READ_TIMEOUT = 8000;

    /** Auto check switch. */
    public static final boolean AUTO_CHECK_ENABLED = true;

    /** Auto check interval: 12 hours. */
    public static final long AUTO_CHECK_INTERVAL = 12L * 60L * 60L * 1000L;

    /** Huawei AppGallery PackageName, e.g. com.huawei.appmarket */
    public static final String HUAWEI_MARKET_PKG = "com.huawei.appmarket";
    public static final String MARKET_SCHEME = "market://details?id=";
    public static final String HUAWEI_MARKET_SCHEME = "appmarket://details?id=";
    public static final String HUAWEI_MARKET_WEB = "https://appgallery.huawei.com/app/detail?id=";
}

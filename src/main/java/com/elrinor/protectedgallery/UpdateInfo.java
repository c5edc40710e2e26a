/*
 * Holds a remote version description and builds it from a JSONObject, accepting several
 * alternative key names for most fields. fromJson reads each field through optInt or optString,
 * which try keys in order and take the first usable value. The type is routed through
 * setUpdateType, so after fromJson it is always one of the three TYPE constants in lowercase.
 * Missing fields end as 0, false or the empty string.
 */
package com.elrinor.protectedgallery;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Remote version information model.
 */
public class UpdateInfo {

    public static final String TYPE_MARKET = "market";
    public static final String TYPE_APK = "apk";
    public static final String TYPE_AUTO = "auto";

    public int versionCode;
    public String versionName;
    public String updateLog;
    public boolean force;
    /**
     * Defaults to TYPE_AUTO and is changed only through setUpdateType, which keeps it to the three
     * known values.
     */
    private String updateType = TYPE_AUTO;
    public String apkUrl;
    public String marketUrl;
    public long apkSize;
    public String md5;

    public String getUpdateType() {
        return updateType;
    }

    public void setUpdateType(String updateType) {
        // Compares without regard to case and stores the value in lowercase, so "APK" becomes
        // "apk". Null, empty or unknown strings become TYPE_AUTO.
        if (TYPE_MARKET.equalsIgnoreCase(updateType)
                || TYPE_APK.equalsIgnoreCase(updateType)
                || TYPE_AUTO.equalsIgnoreCase(updateType)) {
            this.updateType = updateType.toLowerCase();
        } else {
            this.updateType = TYPE_AUTO;
        }
    }

    public boolean hasApkUrl() {
        return !TextUtils.isEmpty(apkUrl);
    }

    public boolean hasMarketUrl() {
        return !TextUtils.isEmpty(marketUrl);
    }

    public static UpdateInfo fromJson(JSONObject json) {
        UpdateInfo info = new UpdateInfo();

        info.versionCode = optInt(json, "versionCode", "version_code", "code");
        info.versionName = optString(json, "versionName", "version_name", "name");
        info.updateLog = optString(json, "updateLog", "update_log", "changelog", "desc");
        // forceUpdate is consulted only when "force" is missing or not a boolean; if both are
        // missing the value is false. apkSize below falls back from "apkSize" to "size", then to
        // 0, in the same way.
        info.force = json.optBoolean("force", json.optBoolean("forceUpdate", false));

        info.apkUrl = optString(json, "apkUrl", "apk_url", "url", "downloadUrl");
        info.marketUrl = optString(json, "marketUrl", "market_url");

        info.apkSize = json.optLong("apkSize", json.optLong("size", 0));
        info.md5 = optString(json, "md5", "md5sum");

        String type = optString(json, "updateType", "update_type", "type");
        info.setUpdateType(type);

        return info;
    }

    /**
     * Returns the first nonzero value among the keys in order; a key holding 0 or text that does
     * not parse does not end the search. When optInt yields 0, the raw text is trimmed and parsed
     * as a second try. Example: {"versionCode":0,"code":12} skips versionCode and returns 12.
     */
    private static int optInt(JSONObject json, String... keys) {
        for (String key : keys) {
            if (!json.has(key)) {
                continue;
            }
            int value = json.optInt(key, 0);
            if (value != 0) {
                return value;
            }
            String text = json.optString(key, "");
            if (!TextUtils.isEmpty(text)) {
                try {
                    value = Integer.parseInt(text.trim());
                    if (value != 0) return value;
                } catch (NumberFormatException ignored) {
                    // Try the next key.
                }
            }
        }
        return 0;
    }

    /**
     * The first nonempty value wins. For example, {"apkUrl":"","url":"a"} gives "a" for apkUrl,
     * and "" is returned if every key is missing or empty.
     */
    private static String optString(JSONObject json, String... keys) {
        for (String key : keys) {
            String value = json.optString(key, "");
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return "";
    }
}

/*
 * Checks for a newer build of the running app and guides the user through getting it. Manual and
 * silent checks both go through doCheck. It first hands the whole job to the store update SDK if
 * that can be loaded by reflection. Otherwise it fetches a JSON version record on one background
 * thread and posts the verdict back to the main thread. A newer version opens a dialog whose
 * update button either opens a store page or downloads the package through DownloadManager, after
 * which a completion receiver checks the package name and starts the system installer. Shared
 * state lives in the private preferences file: the last silent check time and one ignored version
 * code.
 */
package com.elrinor.protectedgallery;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class UpdateManager {

    private static final String TAG = "UpdateManager";

    // 自建服务器版本文件地址（HTTPS）
    private static final String VERSION_URL = "https://example.com/app/version.json";

    // 本地配置：避免频繁检查、可永久忽略某个版本
    private static final String PREFS = "config";
    /**
     * Milliseconds since the epoch of the last silent check; a stored value of 0 means the first
     * silent check always passes the interval test.
     */
    private static final String KEY_LAST_CHECK = "update_last_check";
    /**
     * Only one version code is remembered, so ignoring a newer version replaces the earlier one,
     * and a forced version is never skipped because of it.
     */
    private static final String KEY_IGNORED_VERSION = "update_ignored_version";
    /**
     * 版本文件地址设置，缺省为 UpdateConfig.VERSION_CHECK_URL；运行时可指向本机的服务器。
     */
    static final String KEY_VERSION_URL = "update_version_url";

    // 静默检查的最小间隔（12 小时）
    private static final long MIN_INTERVAL_MS = 12L * 60 * 60 * 1000;

    /**
     * A single worker thread, so fetches run one at a time in submission order; nothing here shuts
     * it down, so it lives as long as the process.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the main looper, where the toasts and dialogs are created.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private UpdateManager() {
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns 0 if the package lookup fails, which makes any positive server version look newer.
     * From API 28 the long version code is cast to int, which keeps only its low 32 bits.
     */
    public static int currentVersionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) pi.getLongVersionCode();
            }
            return pi.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String currentVersionName(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionName != null ? pi.versionName : "1.0.0";
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0.0";
        }
    }

    /**
     * Any exception is reported as no network, so a failure here stops the check instead of
     * crashing it.
     */
    private static boolean isNetworkAvailable(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            NetworkInfo info = cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 手动检查：无视时间间隔，并在无更新时弹 Toast 提示。
     */
    public static void checkManually(Activity activity) {
        if (!isNetworkAvailable(activity)) {
            Toast.makeText(activity, R.string.update_network_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }
        Toast.makeText(activity, R.string.update_checking, Toast.LENGTH_SHORT).show();
        // manual = true makes doCheck report every outcome by toast and disregard the ignored
        // version.
        doCheck(activity, true);
    }

    /**
     * 静默检查：受最小间隔 & 已忽略版本限制，无更新不打扰用户。
     */
    public static void checkSilently(Activity activity) {
        if (!isNetworkAvailable(activity)) return;
        long now = System.currentTimeMillis();
        long last = prefs(activity).getLong(KEY_LAST_CHECK, 0L);
        // Example: last check at time T and now T + 11 h gives a gap under 12 h, so nothing
        // happens; at T + 12 h the check goes ahead.
        if (now - last < UpdateConfig.AUTO_CHECK_INTERVAL) return;
        // The timestamp is stored before the network call, so a failed or slow fetch still counts
        // as a check for the next 12 hours.
        prefs(activity).edit().putLong(KEY_LAST_CHECK, now).apply();
        doCheck(activity, false);
    }

    /**
     * When the store SDK accepts the request, its callbacks handle the result and nothing below
     * runs. Otherwise the fetch runs off the main thread, and every UI decision is made in the
     * block posted back to the main thread.
     */
    private static void doCheck(Activity activity, boolean manual) {
        if (tryHuaweiUpdate(activity, manual)) return;
        String versionUrl = prefs(activity).getString(KEY_VERSION_URL, UpdateConfig.VERSION_CHECK_URL);
        EXECUTOR.execute(() -> {
            UpdateInfo info = fetchFromServer(versionUrl);
            MAIN.post(() -> {
                // An activity left while the fetch ran gets no toast or dialog.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // A null result and a non-positive version code both count as a failed check; only
                // a manual check tells the user.
                if (info == null || info.versionCode <= 0) {
                    if (manual) {
                        Toast.makeText(activity, R.string.update_check_failed, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                int current = currentVersionCode(activity);
                // An equal code means the app is already current.
                if (info.versionCode <= current) {
                    if (manual) {
                        Toast.makeText(activity, R.string.update_latest, Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // Silent checks skip the version the user chose to ignore unless the server marks
                // it forced; manual checks always show the dialog for a newer version.
                if (!manual && info.versionCode == prefs(activity).getInt(KEY_IGNORED_VERSION, 0)
                        && !info.force) {
                    return;
                }
                showUpdateDialog(activity, info);
            });
        });
    }

    /**
     * 通过反射调用华为 HMS Update SDK。
     * - 运行时未集成 HMS 依赖：返回 false，走自建服务器兜底。
     */
    private static boolean tryHuaweiUpdate(Activity activity, boolean manual) {
        // Returns true once checkAppUpdate has been invoked, which leaves all result handling to
        // the callback proxy. A missing class or method, or any invocation error, returns false so
        // the JSON server is used instead.
        try {
            Class<?> josAppsCls = Class.forName("com.huawei.hms.jos.JosApps");
            Method getClient = josAppsCls.getMethod("getAppUpdateClient", Context.class);
            final Object client = getClient.invoke(null, activity);
            if (client == null) return false;

            Class<?> cbCls = Class.forName("com.huawei.updatesdk.service.otaupdate.CheckUpdateCallBack");
            // Dispatches on the method name, so one handler can back both proxies; errors inside a
            // callback are logged and swallowed so they do not propagate into the SDK.
            InvocationHandler handler = (proxy, method, args) -> {
                String name = method.getName();
                try {
                    if ("onUpdateInfo".equals(name) && args != null && args.length > 0) {
                        Intent intent = (Intent) args[0];
                        // A null extra means no update is available; only a manual check reports
                        // that.
                        Object info = intent.getSerializableExtra("updatesdk_update_info");
                        if (info == null) {
                            if (manual) {
                                activity.runOnUiThread(() -> Toast.makeText(activity,
                                        R.string.update_latest, Toast.LENGTH_SHORT).show());
                            }
                        } else {
                            // Moves to the UI thread before showing the SDK dialog. getMethod
                            // matches parameter types exactly, so the lookup succeeds only if the
                            // method is declared with the runtime class of info.
                            activity.runOnUiThread(() -> {
                                try {
                                    client.getClass()
                                            .getMethod("showUpdateDialog",
                                                    Context.class, info.getClass(), boolean.class)
                                            .invoke(client, activity, info, false);
                                } catch (Exception e) {
                                    Log.w(TAG, "showUpdateDialog failed", e);
                                }
                            });
                        }
                    } else if ("onMarketInstallInfo".equals(name) && args != null && args.length > 0) {
                        activity.startActivity((Intent) args[0]);
                    } else if (("onUpdateStoreError".equals(name) || "onMarketStoreError".equals(name))
                            && args != null && args.length > 0) {
                        Log.i(TAG, "huawei update store error: " + args[0]);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "huawei callback error: " + name, t);
                }
                return null;
            };
            // The proxy is built with the callback interface's own class loader, so it implements
            // the SDK's type as loaded at runtime.
            Object cb = Proxy.newProxyInstance(cbCls.getClassLoader(), new Class[]{cbCls}, handler);

            // init
            try {
                // Initialisation is optional: if the init callback type or method is absent, the
                // error is ignored and the update check still runs.
                Class<?> updateCbCls = Class.forName("com.huawei.updatesdk.service.otaupdate.UpdateCallBack");
                Object updateCb = Proxy.newProxyInstance(updateCbCls.getClassLoader(), new Class[]{updateCbCls}, handler);
                Method init = client.getClass().getMethod("init", updateCbCls);
                init.invoke(client, updateCb);
            } catch (Throwable ignored) {
            }
            // checkAppUpdate
            Method check = client.getClass().getMethod("checkAppUpdate", Context.class, cbCls);
            check.invoke(client, activity, cb);
            return true;
        } catch (ClassNotFoundException e) {
            // A missing class is the expected case when the SDK is not bundled, so it is logged at
            // info level instead of as a warning.
            Log.i(TAG, "Huawei update SDK not present, fallback to custom server");
            return false;
        } catch (Throwable t) {
            Log.w(TAG, "Huawei update SDK unavailable, fallback to custom server", t);
            return false;
        }
    }

    /**
     * Returns null on any non-200 status, I/O error or JSON error, which doCheck treats as a
     * failed check. Connecting and each read are each limited to 8 seconds.
     */
    private static UpdateInfo fetchFromServer(String versionUrl) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(versionUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(UpdateConfig.CONNECT_TIMEOUT);
            conn.setReadTimeout(UpdateConfig.READ_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setRequestProperty("Accept", "application/json");
            // Caching is turned off both on the connection and by request header, so a stale
            // version record is not reused.
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-cache");
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) return null;
            // Lines are joined without separators; for JSON that only drops whitespace between
            // tokens.
            StringBuilder sb = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
            }
            return UpdateInfo.fromJson(new JSONObject(sb.toString()));
        } catch (Exception e) {
            Log.w(TAG, "fetch version failed", e);
            return null;
        } finally {
            // Runs on every path, including the early return on a bad status.
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 弹出更新对话框，点击更新后按更新类型分发：
     * - apk：有下载地址时直接下载，否则跳应用市场。
     * - market：跳应用市场。
     * - 其他：先尝试商店，失败回退自建服务器下载。
     */
    public static void showUpdateDialog(Activity activity, UpdateInfo info) {
        // Prefers the version name; with an empty name, a version code of 42 shows as "v42".
        String verDisplay = TextUtils.isEmpty(info.versionName)
                ? "v" + info.versionCode : "v" + info.versionName;
        String title = activity.getString(R.string.update_found_title) + " " + verDisplay;

        StringBuilder message = new StringBuilder();
        if (!TextUtils.isEmpty(info.updateLog)) {
            message.append(info.updateLog);
        }
        // The size line appears only for a positive byte count, and a blank line separates it from
        // the log when both are present.
        if (info.apkSize > 0) {
            if (message.length() > 0) message.append("\n\n");
            message.append(activity.getString(R.string.update_apk_size,
                    formatSize(info.apkSize)));
        }
        // With neither log nor size, a generic description is used so the message is never empty.
        String messageText = message.length() > 0
                ? message.toString() : activity.getString(R.string.update_found_desc);

        AlertDialog.Builder b = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(messageText)
                .setCancelable(!info.force)
                .setPositiveButton(R.string.update_now, (d, w) -> performUpdate(activity, info));

        // A forced update cannot be dismissed by back or outside taps; the only choices are to
        // update or to finish this activity along with those below it in the task that share its
        // affinity.
        if (info.force) {
            b.setNegativeButton(R.string.update_exit_app,
                    (d, w) -> activity.finishAffinity());
        } else {
            // Ignoring stores this version code, which later silent checks skip; a later, higher
            // code is still offered.
            b.setNegativeButton(R.string.update_later, (d, w) -> d.dismiss())
                    .setNeutralButton(R.string.update_ignore_version,
                            (d, w) -> prefs(activity).edit()
                                    .putInt(KEY_IGNORED_VERSION, info.versionCode).apply());
        }
        AlertDialog dialog = b.create();
        dialog.show();
        // 强制更新：点更新后对话框不关，取消授权或下载失败后仍只能更新或退出
        if (info.force) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v -> performUpdate(activity, info));
        }
        FontCtl.apply(dialog);
    }

    /**
     * Dispatches on the update type. Example: type "apk" with no APK URL still goes to a store.
     * For any other type, a download is tried only when no store intent could be started.
     */
    private static void performUpdate(Activity activity, UpdateInfo info) {
        String type = info.getUpdateType();
        if (UpdateInfo.TYPE_APK.equals(type)) {
            if (info.hasApkUrl()) {
                startDownload(activity, info);
            } else {
                gotoMarket(activity, info);
            }
            return;
        }
        if (UpdateInfo.TYPE_MARKET.equals(type)) {
            gotoMarket(activity, info);
            return;
        }
        // 其他类型：先尝试商店
        if (!gotoMarket(activity, info) && info.hasApkUrl()) {
            startDownload(activity, info);
        }
    }

    /**
     * Tries, in order, the server's store URL, the appmarket scheme, the market scheme, and
     * finally a web page for this package. The first that starts wins, and false means none could
     * be started.
     */
    private static boolean gotoMarket(Context ctx, UpdateInfo info) {
        String pkg = ctx.getPackageName();
        if (info.hasMarketUrl() && tryStart(ctx, buildViewIntent(info.marketUrl))) {
            return true;
        }
        if (tryStart(ctx, buildViewIntent(UpdateConfig.HUAWEI_MARKET_SCHEME + pkg))) {
            return true;
        }
        if (tryStart(ctx, buildViewIntent(UpdateConfig.MARKET_SCHEME + pkg))) {
            return true;
        }
        return tryStart(ctx, buildViewIntent(
                UpdateConfig.HUAWEI_MARKET_WEB + pkg));
    }

    private static Intent buildViewIntent(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context. Any exception, such as
     * no app handling the URI, becomes false so the caller can try the next option.
     */
    private static boolean tryStart(Context ctx, Intent intent) {
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 检查安装权限，不足时引导打开系统设置；已就绪则直接下载。
     */
    private static void startDownload(Activity activity, UpdateInfo info) {
        // From API 26, installing needs the unknown-sources permission. Without it the user is
        // sent to settings and no download starts, so the user has to choose update again after
        // granting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.update_install_permission_title)
                        .setMessage(R.string.update_install_permission_msg)
                        .setPositiveButton(R.string.update_go_settings, (d, w) -> {
                            try {
                                Intent i = new Intent(
                                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                        Uri.parse("package:" + activity.getPackageName()));
                                activity.startActivityForResult(i, 9001);
                            } catch (Exception e) {
                                Toast.makeText(activity,
                                        R.string.update_open_settings_failed,
                                        Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create().show();
                return;
            }
        }
        doDownload(activity, info);
    }

    private static void doDownload(Context ctx, UpdateInfo info) {
        try {
            // Prefers app-specific external storage and falls back to internal files when external
            // storage is unavailable.
            File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) dir = ctx.getFilesDir();
            if (!dir.exists()) dir.mkdirs();
            // 清理旧文件
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile() && f.getName().startsWith("update_")
                            && f.getName().endsWith(".apk")) {
                        //noinspection ResultOfMethodCallIgnored
                        f.delete();
                    }
                }
            }
            // Example: version code 57 downloads to update_57.apk in that folder.
            File dest = new File(dir, "update_" + info.versionCode + ".apk");
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(info.apkUrl));
            req.setTitle(ctx.getString(R.string.app_name));
            req.setDescription(ctx.getString(R.string.update_downloading));
            req.setDestinationUri(Uri.fromFile(dest));
            req.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setMimeType("application/vnd.android.package-archive");

            DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
            if (dm == null) {
                Toast.makeText(ctx, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // The returned id is what the completion receiver matches against.
            long id = dm.enqueue(req);
            Toast.makeText(ctx, R.string.update_download_started, Toast.LENGTH_SHORT).show();

            // Download-complete broadcasts arrive for every download, so other ids are ignored; on
            // a match the receiver unregisters itself before installing, so it acts only once.
            BroadcastReceiver recv = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    long did = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (did != id) return;
                    try {
                        c.unregisterReceiver(this);
                    } catch (Exception ignored) {
                    }
                    // The local URI reported by DownloadManager takes priority, and dest is used
                    // when the query cannot give one.
                    File f = queryDownloadedFile(c, id, dest);
                    if (f != null && f.exists()) installApk(c, f);
                }
            };
            IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            // From API 33 a runtime receiver must declare whether it is exported; the completion
            // broadcast comes from the download provider's uid, so it must be EXPORTED. It is
            // registered on the application so that it outlives the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ctx.getApplicationContext().registerReceiver(recv, filter,
                        Context.RECEIVER_EXPORTED);
            } else {
                ctx.getApplicationContext().registerReceiver(recv, filter);
            }
        } catch (Exception e) {
            Log.w(TAG, "download failed", e);
            Toast.makeText(ctx, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns null only when the download ended with a status other than successful, after showing
     * a toast. In every other case it returns fallback: no manager, an empty cursor, a non-file
     * URI or a query error.
     */
    private static File queryDownloadedFile(Context ctx, long id, File fallback) {
        DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return fallback;
        try {
            try (Cursor c = dm.query(new DownloadManager.Query().setFilterById(id))) {
                if (c == null) return fallback;
                if (!c.moveToFirst()) return fallback;
                int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                if (status != DownloadManager.STATUS_SUCCESSFUL) {
                    Toast.makeText(ctx, R.string.update_download_failed, Toast.LENGTH_SHORT).show();
                    return null;
                }
                String uriStr = c.getString(c.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                // Only a file: URI can be turned into a File, so a content URI or an empty value
                // leaves the fallback in use.
                if (!TextUtils.isEmpty(uriStr) && "file".equals(Uri.parse(uriStr).getScheme())) {
                    String path = Uri.parse(uriStr).getPath();
                    if (!TextUtils.isEmpty(path)) return new File(path);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "query download failed", e);
        }
        return fallback;
    }

    /**
     * The package-name check comes first; a file that fails it is deleted and never passed to the
     * installer.
     */
    private static void installApk(Context ctx, File apk) {
        try {
            if (!isPackageOfThisApp(ctx, apk)) {
                Log.w(TAG, "downloaded apk does not belong to this app");
                //noinspection ResultOfMethodCallIgnored
                apk.delete();
                Toast.makeText(ctx, R.string.update_install_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The APK is shared as a FileProvider content URI with read permission granted. The
            // authority must match the provider declared for the app, or getUriForFile throws and
            // the failure toast is shown.
            Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "install failed", e);
            Toast.makeText(ctx, R.string.update_install_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 安装包必须与当前应用同包名，系统安装器会再校验签名是否一致。
     */
    private static boolean isPackageOfThisApp(Context ctx, File apk) {
        // A file that cannot be parsed as a package gives null and is rejected, so a corrupt or
        // partial download also fails.
        PackageInfo archive = ctx.getPackageManager()
                .getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        return archive != null && ctx.getPackageName().equals(archive.packageName);
    }

    /**
     * Divides by 1024 until the value is under 1024 or the unit reaches GB. Example: 1,572,864
     * bytes becomes 1.5 and prints "1.5 MB", while 900 bytes stays in B and prints "900 B" with no
     * decimals. The decimal separator follows the default locale.
     */
    private static String formatSize(long bytes) {
        if (bytes <= 0) return "0 B";
        String[] units = {"B", "KB", "MB", "GB"};
        int unit = 0;
        double size = bytes;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return unit == 0 ? (long) size + " " + units[unit] : String.format("%.1f %s", size, units[unit]);
    }
}

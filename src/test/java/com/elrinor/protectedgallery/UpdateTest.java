/*
 * Robolectric tests of update checking against a local UpdateServer. Each test publishes a
 * version.json into a temporary folder, stores that file's URL as the version address and fakes a
 * connected Wi-Fi network. It then starts a check from the mine tab's row or by pausing and
 * resuming the main activity. Results come back from background work, so await polls while calling
 * App.idle and fails after about five seconds. The tests cover the found-update dialog, an alias
 * version key, up-to-date, offline and error outcomes, the silent check's interval and ignore
 * rules, download and install, forced updates and the store variant.
 */
package com.elrinor.protectedgallery;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.DownloadManager;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** 检查更新：版本地址设置指向本机的替身服务器 UpdateServer，不连到本机以外 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Holds the files the server hands out. JUnit's rule deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File dir;
    private UpdateServer server;

    @Before
    public void serve() throws Exception {
        // Starts a server over a fresh folder and places the packaged app there as app.apk.
        // publish links to this file and the download test fetches it.
        dir = tmp.newFolder();
        server = new UpdateServer(dir);
        // 服务器上的安装包：aapt 打出的本应用的包
        Files.copy(new File("target/app.ap_").toPath(), new File(dir, "app.apk").toPath());
    }

    @After
    public void stop() {
        server.close();
    }

    /** 服务器发布一个版本 */
    private void publish(int code, boolean force, String type) throws Exception {
        // versionName comes from code, so publish(2, ...) serves 2.0.0, which the dialog title
        // shows as v2.0.0. apkSize is the real length of app.apk, which gives the dialog's size
        // line a number to format.
        JSONObject json = new JSONObject().put("versionCode", code).put("versionName", code + ".0.0")
                .put("updateLog", "修复已知问题").put("force", force).put("updateType", type)
                .put("apkUrl", server.url("app.apk")).put("apkSize", new File(dir, "app.apk").length());
        Files.write(new File(dir, "version.json").toPath(), json.toString().getBytes(UTF_8));
    }

    /** 解锁进入主页面；版本地址设置指向替身服务器，再接上网络 */
    private MainActivity online() {
        // The URL goes into the config preferences under UpdateManager.KEY_VERSION_URL. hoursPass
        // and the forced test edit other keys in the same file.
        MainActivity main = App.unlocked();
        main.getSharedPreferences("config", 0).edit()
                .putString(UpdateManager.KEY_VERSION_URL, server.url("version.json")).apply();
        connect();
        return main;
    }

    private static void connect() {
        // Sets an active, connected Wi-Fi NetworkInfo on the shadow ConnectivityManager.
        // offlineSaysNetworkUnavailable never calls this.
        shadowOf(App.app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** 「我的」页点「检查更新」 */
    private static void checkUpdate(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_mine);
        App.idle();
        App.click(main, R.id.rowCheckUpdate);
    }

    /** 等后台请求的结果回到主线程 */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds of a 10 ms sleep followed by App.idle, about 5 s in all, until
        // done holds. The final assertTrue fails the test on timeout.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            App.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static AlertDialog awaitDialog(int shown) throws InterruptedException {
        // Waits until at least shown dialogs have appeared, then requires exactly that many. An
        // extra dialog, such as one from a silent check that should not have fired, therefore
        // fails the test.
        await(() -> ShadowDialog.getShownDialogs().size() >= shown);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String awaitToast(MainActivity main) throws InterruptedException {
        // Waits until the latest toast is anything other than the checking message, then returns
        // it as the outcome.
        String checking = main.getString(R.string.update_checking);
        await(() -> !checking.equals(ShadowToast.getTextOfLatestToast()));
        return ShadowToast.getTextOfLatestToast();
    }

    /** 用户离开主页面又回来：onPause → onResume */
    private static void returnTo(MainActivity main) {
        // Calls onPause then onResume directly on the running activity. The silent-check tests use
        // this to trigger a check without a click.
        Instrumentation i = InstrumentationRegistry.getInstrumentation();
        i.callActivityOnPause(main);
        i.callActivityOnResume(main);
    }

    /** 过去 12 小时：上次检查的时间前移 */
    private static void hoursPass(MainActivity main) {
        // Moves update_last_check back by 12 hours (12 x 3,600,000 = 43,200,000 ms) so the next
        // silent check finds its interval has passed. A missing value defaults to 0 and becomes
        // negative.
        SharedPreferences p = main.getSharedPreferences("config", 0);
        p.edit().putLong("update_last_check", p.getLong("update_last_check", 0) - 12L * 3600_000).apply();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        App.idle();
    }

    @Test
    public void newerVersionOpensDialogWithVersionSizeAndLog() throws Exception {
        publish(2, false, "apk");
        MainActivity main = online();
        checkUpdate(main);
        AlertDialog d = awaitDialog(1);
        assertEquals(main.getString(R.string.update_found_title) + " v2.0.0", shadowOf(d).getTitle().toString());
        String msg = shadowOf(d).getMessage().toString();
        // The message must be the update log, a blank line, then a size line with a number and a
        // unit of B, KB or MB.
        assertTrue(msg, msg.matches("修复已知问题\n\n安装包大小：[\\d.,]+ (B|KB|MB)"));
    }

    /** 首个版本号键为 0 时取后面别名键的版本号 */
    @Test
    public void zeroVersionCodeFallsBackToAliasKey() throws Exception {
        // publish writes versionCode 0, and version_code 2 is then added to the same JSON. A
        // dialog appears only if 2 is read, since sameVersionIsUpToDate shows version 1 counts as
        // current.
        publish(0, false, "apk");
        File version = new File(dir, "version.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(version.toPath()), UTF_8));
        Files.write(version.toPath(), json.put("version_code", 2).toString().getBytes(UTF_8));
        checkUpdate(online());
        awaitDialog(1);
    }

    /** 检查时离开主页面，再从启动器进来：结果只在新的主页面上弹出 */
    @Test
    public void leavingDuringCheckShowsNothingOnTheOldPage() throws Exception {
        publish(2, false, "apk");
        MainActivity main = online();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_mine);
        App.idle();
        // The check is clicked without waiting and the activity is finished at once. The app is
        // then entered again through the PIN, and the dialog's base context must be the new
        // MainActivity returned by follow.
        main.findViewById(R.id.rowCheckUpdate).performClick();
        main.finish();
        Activity password = App.launch();
        connect();
        App.enterPin(password, App.PIN);
        assertSame(App.follow(password), ((ContextWrapper) awaitDialog(1).getContext()).getBaseContext());
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // Publishing version 1 must end in the up-to-date toast.
        publish(1, false, "apk");
        MainActivity main = online();
        checkUpdate(main);
        assertEquals(main.getString(R.string.update_latest), awaitToast(main));
    }

    @Test
    public void offlineSaysNetworkUnavailable() {
        MainActivity main = App.unlocked();
        checkUpdate(main);
        // No connect() call here. The toast is read right after the click without await, so the
        // network message must be shown synchronously.
        assertEquals(main.getString(R.string.update_network_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverErrorSaysCheckFailed() throws Exception {
        MainActivity main = online(); // 服务器上没有 version.json：404
        checkUpdate(main);
        assertEquals(main.getString(R.string.update_check_failed), awaitToast(main));
    }

    /** 静默检查在每次回到主页面时运行；手动检查随后排在同一后台线程，它的弹窗到来时静默结果已处理完 */
    @Test
    public void silentCheckKeepsIntervalAndIgnoredVersion() throws Exception {
        // Step by step: a resume runs a silent check and shows v2 as dialog 1, and the neutral
        // button ignores it. After 12 hours a resume shows nothing because 2 is ignored, while a
        // manual check still shows it as dialog 2. With 3 published, a resume inside the interval
        // shows nothing while a manual check shows dialog 3. After another 12 hours a resume shows
        // v3 as dialog 4.
        publish(2, false, "apk");
        MainActivity main = online();
        returnTo(main);
        press(awaitDialog(1), DialogInterface.BUTTON_NEUTRAL); // 忽略此版本
        hoursPass(main);
        returnTo(main); // 已忽略：不弹
        checkUpdate(main);
        press(awaitDialog(2), DialogInterface.BUTTON_NEGATIVE);
        publish(3, false, "apk");
        returnTo(main); // 间隔内：不检查
        checkUpdate(main);
        press(awaitDialog(3), DialogInterface.BUTTON_NEGATIVE);
        hoursPass(main);
        returnTo(main);
        assertTrue(shadowOf(awaitDialog(4)).getTitle().toString().endsWith("v3.0.0"));
    }

    @Test
    public void updateDownloadsThroughDownloadManagerAndInstalls() throws Exception {
        publish(2, false, "apk");
        MainActivity main = online();
        // With install permission granted, pressing update goes straight to a download request.
        // The forced-update test shows the no-permission case opens a prompt dialog instead.
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        checkUpdate(main);
        press(awaitDialog(1), DialogInterface.BUTTON_POSITIVE);
        // 系统下载：取请求的地址写入目标文件，再广播下载完成
        ShadowDownloadManager dm = shadowOf(main.getSystemService(DownloadManager.class));
        long id = dm.getRequestCount() - 1; // 影子的下载编号从 0 起
        ShadowDownloadManager.ShadowRequest req = shadowOf(dm.getRequest(id));
        // Stands in for the system download: copies the requested server file to the request's
        // destination, marks it successful and broadcasts completion with the same id.
        File dest = new File(req.getDestination().getPath());
        try (InputStream in = new URL(req.getUri().toString()).openStream()) {
            Files.copy(in, dest.toPath());
        }
        req.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        App.idle();
        // The install must be a VIEW intent of the package-archive type, served by the app's
        // fileprovider authority, with a file named update_2.apk to match published version 2.
        Intent install = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(main.getPackageName() + ".fileprovider", install.getData().getAuthority());
        assertEquals("update_2.apk", install.getData().getLastPathSegment());
    }

    @Test
    public void forcedUpdateCannotBeDismissed() throws Exception {
        publish(2, true, "apk");
        MainActivity main = online();
        // 用户曾忽略过 2，强制更新仍要弹出
        main.getSharedPreferences("config", 0).edit().putInt("update_ignored_version", 2).apply();
        returnTo(main);
        AlertDialog d = awaitDialog(1);
        // Back must not close a forced dialog. The ignore (neutral) button is hidden, and the
        // negative button reads as exit app.
        d.onBackPressed();
        assertTrue(d.isShowing());
        assertEquals(View.GONE, d.getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        assertEquals(main.getString(R.string.update_exit_app), d.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        // 没有安装权限时点更新，再取消权限提示：仍只能更新或退出
        shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(false);
        press(d, DialogInterface.BUTTON_POSITIVE);
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(d.isShowing());
        // Only the exit button leaves the forced dialog, and it finishes the main activity.
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void storeUpdateOpensViewIntent() throws Exception {
        // With updateType market, the positive button opens a VIEW intent whose data is the store
        // scheme constant followed by the package name. The main screen is not finished.
        publish(2, false, "market");
        MainActivity main = online();
        checkUpdate(main);
        press(awaitDialog(1), DialogInterface.BUTTON_POSITIVE);
        Intent view = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(UpdateConfig.HUAWEI_MARKET_SCHEME + main.getPackageName(), view.getDataString());
        assertFalse(main.isFinishing());
    }
}

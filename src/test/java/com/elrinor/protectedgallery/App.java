/*
 * Robolectric helpers that drive the app as the system and a user would. launch resolves the
 * launcher intent and start builds each Activity through setup, then drains the main looper.
 * follow chains through pages that finish themselves by taking the next intent queued on the
 * shadow application. type, click, register and enterPin compose into unlocked, which goes from a
 * fresh install to MainActivity. Both follow and next consume that shared started-activity queue,
 * so a caller reading the queue itself sees only what they left behind.
 */
package com.elrinor.protectedgallery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 测试辅助：像系统一样从启动器打开应用，跟随页面跳转，并像用户一样输入和点击。 */
final class App {
    /**
     * unlocked uses these values for registration and again on the keypad. PIN must therefore
     * contain only digits.
     */
    static final String USER_PWD = "login123";
    static final String PIN = "246810";

    private App() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** 无网络：MainActivity 恢复时的静默更新检查不会连到本机以外 */
    static void offline() {
        // With no active network info, a connectivity check through this manager sees no network.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /** 启动器图标：从清单解析启动 Activity 并启动，跟随它转去的页面 */
    static Activity launch() {
        offline();
        // FileProvider 按 authority 把根目录缓存在静态表里，而 Robolectric 每个测试的数据目录都是新的
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The manifest's launcher entry supplies the explicit component. The page returned is
        // wherever follow stops, which on a fresh install is what register is handed.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return follow(start(intent));
    }

    /** 按 Intent 启动一个 Activity（create → resume → visible） */
    static Activity start(Intent intent) {
        try {
            // The intent must name an explicit component, otherwise getComponent returns null.
            // asSubclass throws ClassCastException if that class is not an Activity.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup runs create, start, postCreate, resume and visible. idle then runs the tasks
            // those callbacks posted before the instance is returned.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 当前页已结束时，打开它启动的下一个页面 */
    static Activity follow(Activity from) {
        Activity current = from;
        // A page that finishes during its own lifecycle has handed off to another page. Each pass
        // removes one queued intent and starts it. The loop ends at a page that stays open, or
        // returns the finishing page when nothing was queued.
        while (current.isFinishing()) {
            Intent next = shadowOf(app()).getNextStartedActivity();
            if (next == null) break;
            current = start(next);
        }
        return current;
    }

    /** 打开 from 启动的下一个页面 */
    static Activity next(Activity from) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        // Returns null when from started nothing. Otherwise it follows any pages that finish on
        // start.
        return next == null ? null : follow(start(next));
    }

    /** 系统选择器的回答：选中的多个条目放在 ClipData 里 */
    static Intent picked(List<Uri> uris) {
        // uris must be non-empty, because get(0) throws on an empty list. The first URI creates
        // the ClipData and the rest are appended, so the clip holds uris.size() items in order.
        ClipData clip = ClipData.newRawUri(null, uris.get(0));
        for (Uri u : uris.subList(1, uris.size())) clip.addItem(new ClipData.Item(u));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    static Intent picked(File... files) {
        List<Uri> uris = new ArrayList<>();
        for (File f : files) uris.add(Uri.fromFile(f));
        return picked(uris);
    }

    static void idle() {
        // Runs every task already due on the main looper without advancing the fake clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the text directly without key events or idling. Listeners that post work run only at
     * the next idle.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        View v = a.findViewById(id);
        // Idling after the click lets handlers and page starts posted by it take effect before the
        // caller checks the UI.
        v.performClick();
        idle();
    }

    /** 注册页填写并提交，返回随后打开的页面 */
    static Activity register(Activity register, String name, String userPwd, String pin) {
        type(register, R.id.etUsername, name);
        type(register, R.id.etUserPassword, userPwd);
        type(register, R.id.etUserConfirm, userPwd);
        type(register, R.id.etAlbumPassword, pin);
        type(register, R.id.etAlbumConfirm, pin);
        click(register, R.id.btnRegister);
        // If registration did not finish the page, for example when validation rejects the input,
        // the register page itself comes back.
        return follow(register);
    }

    /** 在密码页的数字键盘上输入 */
    static void enterPin(Activity password, String pin) {
        int[] keys = {R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4,
                R.id.key5, R.id.key6, R.id.key7, R.id.key8, R.id.key9};
        // Each character is mapped to an index, so '0' through '9' become 0 through 9 into keys.
        // Any other character leads to an ArrayIndexOutOfBoundsException.
        for (char ch : pin.toCharArray()) click(password, keys[ch - '0']);
    }

    /** 新安装：注册并解锁，返回主页面 */
    static MainActivity unlocked() {
        // Expects launch to land on the register page and registration to lead to the password
        // page. The cast throws ClassCastException if the PIN does not lead to MainActivity.
        Activity password = register(launch(), "tester", USER_PWD, PIN);
        enterPin(password, PIN);
        return (MainActivity) follow(password);
    }

    /** 手机上装着一个能打开这类文件（如 "audio/*"）的应用 */
    static void addViewerApp(String mimeType) throws Exception {
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.Player");
        // Registers a fake activity under the package manager shadow. The ACTION_VIEW filter with
        // the DEFAULT category and this MIME type lets an implicit view or chooser intent for that
        // type resolve to it.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType(mimeType);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }
}

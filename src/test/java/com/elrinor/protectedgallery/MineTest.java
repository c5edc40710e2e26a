/*
 * Robolectric tests for the "Mine" tab, driving real activities, dialogs and widgets through the
 * App helper. They cover password and PIN changes, avatar cropping, appearance settings, import
 * and playback switches, VIP purchase and the about, guide and explore screens. Each test starts
 * from mine(), which unlocks the app and selects the tab. Many tests then call restart() to
 * relaunch through the PIN screen and check that state written to SettingsUtil, AuthUtil,
 * AvatarUtil or VipManager survives. Helpers at the bottom simulate finger drags on SeekBars,
 * click popup menu rows and search view trees by type and text.
 */
package com.elrinor.protectedgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.RelativeCornerSize;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/** 我的页：从底部栏打开，改密码、头像、设置、导入与播放开关、VIP、关于 / 指南 / 探索。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MineTest {

    @After
    public void resetNightMode() {
        // The settings test switches the process-wide default night mode to dark, and that value
        // is static, so it is put back to follow-system after every test to keep it from leaking
        // into later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    @Test
    public void mineTabOpensFromBottomBarAndComesBackAfterRestart() {
        MainActivity main = mine();
        // The Mine tab sits at pager index 4; the second check after a relaunch shows that both
        // the page and the selected bottom-bar item are restored, not reset to the first tab.
        assertEquals(4, ((ViewPager2) main.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("tester", text(main, R.id.tvMineUsername));

        MainActivity again = restart(App.PIN);
        assertEquals(4, ((ViewPager2) again.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals(R.id.nav_mine, ((BottomNavigationView) again.findViewById(R.id.bottomNav)).getSelectedItemId());
        assertEquals("tester", text(again, R.id.tvMineUsername));
    }

    @Test
    public void changingPasswordsChecksOldOneAndPinReEncryptsImages() throws Exception {
        MainActivity main = mine();
        // An encrypted image is imported before any password change, so the PIN change below has
        // an existing file whose re-encryption can be checked.
        File enc = importImage(main);
        // 主页菜单同样打开相册密码页
        shadowOf(main).clickMenuItem(R.id.menu_modify_password);
        Intent fromMenu = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(SetPasswordActivity.class.getName(), fromMenu.getComponent().getClassName());
        // The menu route must open SetPasswordActivity with mode 1, which the test treats as the
        // album-password screen.
        assertEquals(1, fromMenu.getIntExtra("mode", -1));

        Activity user = open(main, R.id.rowChangeUserPwd);
        // A wrong old login password must be rejected with a toast and must leave the stored
        // password unchanged; only the retry with the correct old password finishes the screen.
        save(user, "wrong12", "newlogin1", "newlogin1");
        assertEquals("旧密码错误", ShadowToast.getTextOfLatestToast());
        save(user, App.USER_PWD, "newlogin1", "newlogin1");
        assertTrue(user.isFinishing());
        assertEquals("newlogin1", AuthUtil.getUserPassword(main));

        Activity pin = open(main, R.id.rowChangeAlbumPwd);
        for (int id : new int[]{R.id.etNewPwd, R.id.etConfirmNewPwd}) {   // 数字键盘，输入仍隐藏
            assertTrue(((EditText) pin.findViewById(id)).getTransformationMethod() instanceof PasswordTransformationMethod);
        }
        save(pin, "111111", "135790", "135790");
        assertEquals("旧密码错误", ShadowToast.getTextOfLatestToast());
        // Confirmation differs from the new PIN in its last digit, so the screen must stay open.
        save(pin, App.PIN, "135790", "135791");
        assertFalse(pin.isFinishing());
        save(pin, App.PIN, "135790", "135790");
        assertTrue(pin.isFinishing());
        assertEquals(main.getString(R.string.album_password_changed), ShadowToast.getTextOfLatestToast());
        File plain = new File(main.getCacheDir(), "check.png");
        // After the PIN change, the old PIN can no longer decrypt the file imported earlier, so
        // existing files were re-encrypted rather than left under the old key.
        assertFalse(decrypts(enc, plain, App.PIN));

        // 重启：旧 PIN 不再解锁，新 PIN 解锁后图片页文件夹封面用新 PIN 解密显示
        Activity password = App.launch();
        // The old PIN must not get past the lock screen; only the new one leads on to
        // MainActivity.
        App.enterPin(password, App.PIN);
        assertFalse(password.isFinishing());
        App.enterPin(password, "135790");
        MainActivity again = (MainActivity) App.follow(password);
        ((BottomNavigationView) again.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_image);
        App.idle();
        RecyclerView rv = again.findViewById(R.id.rvContent);
        ImageView cover = rv.getChildAt(0).findViewById(R.id.ivCover);
        // Cover decryption finishes asynchronously, so the test polls up to 200 times with a 10 ms
        // sleep (about 2 s) and idles the main looper between tries.
        for (int i = 0; i < 200 && cover.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            App.idle();
        }
        assertEquals(View.VISIBLE, cover.getVisibility());
        assertNotNull(((BitmapDrawable) cover.getDrawable()).getBitmap());
    }

    @Test
    public void pickedAvatarIsCroppedRoundAndShownAfterRestart() throws Exception {
        MainActivity main = mine();
        App.click(main, R.id.flAvatar);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        App.idle();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker result is faked with a 400x300 PNG from the cache dir; handling it must start
        // the crop activity, whose intent is then launched for real.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(main))));
        App.idle();
        Intent cropIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity crop = App.start(cropIntent);
        App.click(crop, R.id.btnCropConfirm);
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop result is delivered to the main activity by hand, with no data, since
        // Robolectric does not route it automatically.
        shadowOf(main).receiveResult(cropIntent, Activity.RESULT_OK, null);
        App.idle();

        Bitmap saved = BitmapFactory.decodeFile(AvatarUtil.avatarFile(main).getPath());
        assertEquals(256, saved.getWidth());
        // The saved avatar is 256 px wide and its corner pixel is fully transparent, which shows
        // the crop was masked to a circle instead of saved as a square.
        assertEquals(0, Color.alpha(saved.getPixel(0, 0)));
        assertTrue(((ImageView) main.findViewById(R.id.ivAvatar)).getDrawable() instanceof BitmapDrawable);

        ShapeableImageView avatar = restart(App.PIN).findViewById(R.id.ivAvatar);
        assertEquals(256, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        // A relative corner size on the ShapeableImageView keeps the displayed avatar rounded at
        // any view size.
        assertTrue(avatar.getShapeAppearanceModel().getTopLeftCornerSize() instanceof RelativeCornerSize);
        // 正好 256 见方的图：裁剪不回收页面上的原图，连点两次确定也照常保存
        Activity square = App.start(new Intent(cropIntent)
                .putExtra(AvatarCropActivity.EXTRA_URI, Uri.fromFile(png(main, 256, 256))));
        // Confirm is clicked twice on an image that already measures 256x256; the second click
        // must still end with RESULT_OK, not crash on a bitmap freed by the first.
        App.click(square, R.id.btnCropConfirm);
        App.click(square, R.id.btnCropConfirm);
        assertEquals(Activity.RESULT_OK, shadowOf(square).getResultCode());
    }

    @Test
    public void settingsAreSavedAndReachOtherScreens() throws Exception {
        MainActivity main = mine();
        Activity s = open(main, R.id.rowSettings);

        // pickSwatch returns the color stored in the swatch's tag, so each assertion compares the
        // saved value with what that swatch carried.
        int bar = pickSwatch(s, R.id.statusColorGrid, 8);
        assertEquals(bar, SettingsUtil.getStatusBarColor(s));
        assertEquals(bar, s.getWindow().getStatusBarColor());
        int fab = pickSwatch(s, R.id.fabColorGrid, 2);
        assertEquals(fab, SettingsUtil.getFabColor(s));
        int codeBg = pickSwatch(s, R.id.codeBgColorGrid, 16);
        // Code-block colors are stored as hex strings of the low 24 bits only, so 0xFF336699 is
        // expected back as "#336699".
        assertEquals(String.format("#%06X", codeBg & 0xFFFFFF), SettingsUtil.getEditorCodeBlockBg(s));
        int border = pickSwatch(s, R.id.codeBorderColorGrid, 5);
        assertEquals(String.format("#%06X", border & 0xFFFFFF), SettingsUtil.getEditorCodeBlockBorder(s));
        drag(s.findViewById(R.id.editorFontSizeSeek), 20);
        assertEquals(20, SettingsUtil.getEditorFontSize(s));
        assertEquals("20", text(s, R.id.editorFontSizeValue));

        // 标题字号 150%：设置页标题即时预览，拖两次也不叠加
        TextView title = find(s.findViewById(R.id.settingsScroll), TextView.class);
        // The title-size SeekBar has no id; it is reached as the second child of the first row
        // inside fontSection.
        SeekBar titleSeek = (SeekBar) ((ViewGroup) ((ViewGroup) s.findViewById(R.id.fontSection)).getChildAt(0)).getChildAt(1);
        drag(titleSeek, 30);
        // Dragging to 30 and then to 20 must leave a 1.5 scale; a 17 sp title previewed at 1.5
        // gives 25.5 sp, which would come out larger if each drag multiplied the already-scaled
        // size.
        drag(titleSeek, 20);
        assertEquals(1.5f, SettingsUtil.getFontScale(s, "title"), 0.001f);
        assertEquals(25.5f, sp(title), 0.05f);

        drag(s.findViewById(R.id.seekPortraitCols), 2);
        drag(s.findViewById(R.id.seekSpacing), 8);
        // Portrait columns are read back as 4 after the seek bar is dragged to progress 2.
        assertEquals(4, SettingsUtil.getGridPortraitCols(s));
        assertEquals("8dp", text(s, R.id.tvSpacingValue));
        App.click(s, R.id.radioSortName);
        App.click(s, R.id.radioSortAsc);
        assertEquals("name", SettingsUtil.getSortField(s));
        assertEquals("asc", SettingsUtil.getSortOrder(s));
        boolean names = SettingsUtil.isShowNameInVideoGrid(s);
        App.click(s, R.id.swShowNameVideoGrid);
        assertEquals(!names, SettingsUtil.isShowNameInVideoGrid(s));
        App.click(s, R.id.radioNightDark);
        assertEquals(2, SettingsUtil.getNightMode(s));
        // Picking the dark radio both stores night mode 2 and applies MODE_NIGHT_YES globally at
        // once.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // 重启后：状态栏颜色、图片页网格列数、其他页面与对话框的字号
        MainActivity again = restart(App.PIN);
        assertEquals(bar, again.getWindow().getStatusBarColor());
        Activity about = open(again, R.id.rowAbout);
        // The about screen's app-name title must pick up the same 25.5 sp title size after a
        // relaunch, so the scale reaches screens other than Settings.
        assertEquals(25.5f, sp(find(about.findViewById(R.id.featuresContainer).getRootView(), TextView.class, R.string.about_app_name)), 0.05f);
        ((BottomNavigationView) again.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_image);
        App.idle();
        RecyclerView rv = again.findViewById(R.id.rvContent);
        assertEquals(4, ((GridLayoutManager) rv.getLayoutManager()).getSpanCount());
        // 文件页：选中一个文件，从“更多”菜单打开重命名对话框
        File files = new File(again.getFilesDir(), "hide_file");
        files.mkdirs();
        // A file is placed in hide_file so the file tab has a row to select and open the "more"
        // menu on.
        assertTrue(ImageUtil.copyToHideDirGeneric(again, Uri.fromFile(png(again)), files, "file"));
        ((BottomNavigationView) again.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_file);
        App.idle();
        rv = again.findViewById(R.id.rvContent);
        rv.getChildAt(0).performClick();
        App.idle();
        // A click then a long click puts the row into selection mode, which the "more" button
        // needs before its popup offers the rename dialog.
        rv.getChildAt(0).performLongClick();
        App.click(again, R.id.btnMore);
        clickPopupItem(0);
        Dialog rename = ShadowDialog.getLatestDialog();
        // The rename dialog's title must also use the scaled title size, so the setting reaches
        // dialogs as well.
        assertEquals(25.5f, sp(find(rename.getWindow().getDecorView(), TextView.class, R.string.rename)), 0.05f);
    }

    @Test
    public void importAndPlaySwitchesAndDialogsAreSaved() {
        MainActivity main = mine();
        // Deleting the source on import is on by default, and one click on its switch turns it
        // off.
        assertTrue(SettingsUtil.isDeleteSourceOnImport(main));
        App.click(main, R.id.swDeleteSource);
        assertFalse(SettingsUtil.isDeleteSourceOnImport(main));

        App.click(main, R.id.swResizeImage);
        assertTrue(SettingsUtil.isResizeImageOnImport(main));
        App.click(main, R.id.rowMaxSide);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        App.idle();
        assertEquals(1920, SettingsUtil.getImportMaxSide(main));
        assertEquals(main.getString(R.string.import_max_side_summary, 1920), text(main, R.id.tvMaxSideSummary));
        App.click(main, R.id.swCompressJpg);
        assertFalse(SettingsUtil.isCompressImageOnImport(main));
        // Turning JPG compression off disables the resize switch and the max-side row and swaps
        // the summary for the "off" text, so resizing depends on compression being on.
        assertFalse(main.findViewById(R.id.swResizeImage).isEnabled());
        assertFalse(main.findViewById(R.id.rowMaxSide).isClickable());
        assertEquals(main.getString(R.string.import_max_side_off), text(main, R.id.tvMaxSideSummary));

        boolean internal = SettingsUtil.isPlayInternal(main);
        App.click(main, R.id.swPlayMode);
        assertEquals(!internal, SettingsUtil.isPlayInternal(main));
        // The summary is checked against the mode after the toggle: if playback was internal
        // before the click, the external text must now show.
        assertEquals(main.getString(internal ? R.string.play_mode_external_sub : R.string.play_mode_internal_sub),
                text(main, R.id.tvPlayModeSummary));

        slideInterval(main, "11");
        // An interval of 11 is rejected with a toast; 5 is accepted and both stored and shown in
        // the summary.
        assertEquals(main.getString(R.string.image_slide_interval_invalid), ShadowToast.getTextOfLatestToast());
        slideInterval(main, "5");
        assertEquals(5, SettingsUtil.getImageSlideInterval(main));
        assertEquals(main.getString(R.string.image_slide_interval_summary, 5), text(main, R.id.tvSlideIntervalSummary));
    }

    @Test
    public void vipDialogShowsUsageAndOnlyPurchaseConfirmTurnsRowToVip() throws Exception {
        MainActivity main = mine();
        importImage(main);
        App.click(main, R.id.rowVip);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        // After one imported image the dialog shows "1 / " plus the image limit, while audio still
        // reads zero.
        assertEquals("1 / " + VipManager.LIMIT_IMAGE, ((TextView) upgrade.findViewById(R.id.tvVipImgUsage)).getText().toString());
        assertEquals("0 / " + VipManager.LIMIT_AUDIO, ((TextView) upgrade.findViewById(R.id.tvVipAudioUsage)).getText().toString());
        upgrade.findViewById(R.id.btnVipUpgrade).performClick();
        App.idle();
        AlertDialog pay = (AlertDialog) ShadowDialog.getLatestDialog();
        // Dismissing the payment dialog with the negative button must leave the user non-VIP; only
        // the positive button upgrades.
        pay.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        App.idle();
        assertFalse(VipManager.isVip(main));

        App.click(main, R.id.rowVip);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnVipUpgrade).performClick();
        App.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(VipManager.isVip(main));
        assertEquals(main.getString(R.string.vip_upgrade_success), ShadowToast.getTextOfLatestToast());
        // Once upgraded, the VIP row title on the Mine page switches to the VIP text.
        assertEquals(main.getString(R.string.vip_mine_title), text(main, R.id.tvVipTitle));
    }

    @Test
    public void aboutGuideAndExploreScreens() throws Exception {
        MainActivity main = mine();
        Activity about = open(main, R.id.rowAbout);
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        // The version line is the label, one space and the package versionName.
        assertEquals(main.getString(R.string.about_version_label) + " " + version, text(about, R.id.tvAboutVersion));
        assertEquals(main.getResources().getStringArray(R.array.about_features).length,
                ((ViewGroup) about.findViewById(R.id.featuresContainer)).getChildCount());
        assertEquals(main.getResources().getStringArray(R.array.about_usage).length,
                ((ViewGroup) about.findViewById(R.id.usageContainer)).getChildCount());

        Activity guide = open(main, R.id.rowGuide);
        String[] titles = main.getResources().getStringArray(R.array.guide_block_titles);
        // Guide titles and descriptions must have equal lengths, since each card pairs one of each
        // and the card count equals the title count.
        assertEquals(titles.length, main.getResources().getStringArray(R.array.guide_block_descs).length);
        LinearLayout cards = guide.findViewById(R.id.guideBlockContainer);
        assertEquals(titles.length, cards.getChildCount());
        View last = cards.getChildAt(titles.length - 1);
        // Card numbers are 1-based, so the last card shows the total count.
        assertEquals(String.valueOf(titles.length), ((TextView) last.findViewById(R.id.tvIndex)).getText().toString());
        assertEquals(titles[titles.length - 1], ((TextView) last.findViewById(R.id.tvTitle)).getText().toString());

        Activity explore = open(main, R.id.rowExploreApp);
        App.click(explore, R.id.btnVisitSite);
        Intent view = shadowOf(App.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The explore button must open an https link with ACTION_VIEW, handing it off to a
        // browser.
        assertEquals("https", view.getData().getScheme());
    }

    // ── helpers ──

    private static MainActivity mine() {
        // App.unlocked() supplies a MainActivity past the lock screen; selecting the Mine item
        // then idling lets the pager switch pages before any lookup.
        MainActivity main = App.unlocked();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_mine);
        App.idle();
        return main;
    }

    private static MainActivity restart(String pin) {
        // A full relaunch goes through the PIN screen, so the pin passed must be the current one
        // or follow() has no MainActivity to return.
        Activity password = App.launch();
        App.enterPin(password, pin);
        return (MainActivity) App.follow(password);
    }

    private static Activity open(Activity a, int rowId) {
        // The row click starts another screen, returned here as App.next produces it, so tests can
        // work on that activity directly.
        App.click(a, rowId);
        return App.next(a);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void save(Activity a, String old, String pwd, String confirm) {
        // Fills old, new and confirm fields in that order, then presses save; each call overwrites
        // what an earlier call typed.
        App.type(a, R.id.etOldPwd, old);
        App.type(a, R.id.etNewPwd, pwd);
        App.type(a, R.id.etConfirmNewPwd, confirm);
        App.click(a, R.id.btnSavePwd);
    }

    private static File png(Activity a) throws Exception {
        // A 400x300 default is neither square nor 256 px, so the crop has to actually scale and
        // cut the image.
        return png(a, 400, 300);
    }

    private static File png(Activity a, int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(200, 40, 40));
        // Every call writes the same pick.png, so a later call replaces the image an earlier call
        // produced.
        File f = new File(a.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** 与图片页导入相同：ImageUtil.copyImageToHideDir 按当前 PIN 加密进默认文件夹 */
    private static File importImage(Activity a) throws Exception {
        File dir = new File(a.getFilesDir(), "hide_images");
        assertTrue(ImageUtil.copyImageToHideDir(a, Uri.fromFile(png(a)), dir));
        // Only .enc files count; the first one returned is taken, so the directory must hold at
        // least one.
        return dir.listFiles((d, n) -> n.endsWith(".enc"))[0];
    }

    private static boolean decrypts(File enc, File out, String pwd) {
        try {
            // Any exception from decryption counts as failure, so a wrong key can be asserted with
            // assertFalse whether it throws or returns false.
            return AesFileUtil.decryptFile(enc, out, pwd);
        } catch (Exception e) {
            return false;
        }
    }

    private static int pickSwatch(Activity s, int gridId, int index) {
        // Swatch index is the child position in the color grid.
        View swatch = ((ViewGroup) s.findViewById(gridId)).getChildAt(index);
        swatch.performClick();
        App.idle();
        return (int) swatch.getTag();
    }

    private static void slideInterval(Activity a, String value) {
        App.click(a, R.id.rowSlideInterval);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's first EditText is filled and then confirmed through the positive button.
        find(d.getWindow().getDecorView(), EditText.class).setText(value);
        d.getButton(Dialog.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /** 像手指一样拖动 SeekBar 到指定进度 */
    private static void drag(SeekBar s, int progress) {
        // Worked example: width 200, padding 10 each side, min 0, max 40, progress 20 gives avail
        // 180 and x = 10 + 180 * 20 / 40 = 100.
        int avail = s.getWidth() - s.getPaddingLeft() - s.getPaddingRight();
        float x = s.getPaddingLeft() + avail * (progress - s.getMin()) / (float) (s.getMax() - s.getMin());
        float y = s.getHeight() / 2f;
        // The touch starts on the half opposite the target, so the move event really drags the
        // thumb across the bar rather than landing where it already is.
        float start = x > s.getWidth() / 2f ? 0 : s.getWidth();
        long t = SystemClock.uptimeMillis();
        s.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, start, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
        App.idle();
        // The drag must land exactly on the requested progress, so any error in the coordinate
        // math fails here instead of in a later assertion.
        assertEquals(progress, s.getProgress());
    }

    /** 最上层窗口（弹出菜单）里的列表项 */
    @SuppressWarnings("unchecked")
    private static void clickPopupItem(int position) throws Exception {
        // Window roots are read by reflection from WindowManagerGlobal's mViews list; the last
        // entry is the most recently added window, here the popup menu.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Field views = global.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> roots = (List<View>) views.get(global.getMethod("getInstance").invoke(null));
        ListView list = find(roots.get(roots.size() - 1), ListView.class);
        // Clicking through the ListView with the row's view and id fires the popup's item listener
        // as a real tap would.
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        App.idle();
    }

    private static float sp(TextView tv) {
        // Text size in pixels divided by scaledDensity gives sp, so the result matches sizes set
        // in sp.
        return tv.getTextSize() / tv.getResources().getDisplayMetrics().scaledDensity;
    }

    private static <T extends View> T find(View v, Class<T> type) {
        return find(v, type, 0);
    }

    /** 视图树中第一个该类型的视图；textRes 非 0 时还要求文字相同 */
    private static <T extends View> T find(View v, Class<T> type, int textRes) {
        // Depth-first search in child order; the parent is tested before its children. With a
        // non-zero textRes the match is cast to TextView, so type must be a TextView subclass.
        if (type.isInstance(v) && (textRes == 0
                || ((TextView) v).getText().toString().equals(v.getContext().getString(textRes)))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, textRes);
                if (found != null) return found;
            }
        }
        // Returns null when nothing in the subtree matches.
        return null;
    }
}

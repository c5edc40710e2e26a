package com.elrinor.protectedgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** 图片页：从解锁开始，像用户一样建文件夹、导入、浏览、幻灯片、多选操作、搜索排序、批量改名与文件夹菜单。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTabTest {
    private static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;
    private MainActivity main;
    private File root;

    @Before
    public void unlock() {
        main = App.unlocked();
        root = new File(main.getFilesDir(), "hide_images");
    }

    @Test
    public void createOpenAndLeaveFolder() {
        int toasts = ShadowToast.shownToastCount();
        App.click(main, R.id.fabAdd);
        positive();                                    // 空名：不建文件夹、无提示
        assertEquals(0, root.listFiles(File::isDirectory).length);
        assertEquals(toasts, ShadowToast.shownToastCount());
        newFolder("Trip");
        assertEquals(main.getString(R.string.folder_create_success, "Trip"), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "Trip").isDirectory());
        assertEquals(2, rv().getAdapter().getItemCount());

        openFolder("Trip");
        assertEquals("Trip", text(R.id.tvTitle));
        assertEquals(main.getString(R.string.dir_image_count, "Trip", 0), text(R.id.tvFolderInfo));
        assertEquals(main.getString(R.string.no_image_in_folder), text(R.id.tvEmptyContent));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnBack).getVisibility());
        App.click(main, R.id.btnBack);
        assertEquals(main.getString(R.string.title_image), text(R.id.tvTitle));
        assertEquals(View.GONE, main.findViewById(R.id.btnBack).getVisibility());
        assertTrue(rv().getAdapter() instanceof FolderListAdapter);
    }

    @Test
    public void importAsksPermissionStoresEncryptedDeletesSourcesAndKeepsQuota() throws Exception {
        File trip = newFolder("Trip");
        openFolder("Trip");
        pickRow();
        // 默认导入后删除原图：先申请写权限，本次不打开选择器
        assertEquals(PermissionUtil.REQUEST_WRITE_MEDIA_PERM, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        grantWriteImages();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;

        List<Uri> picked = Arrays.asList(Uri.fromFile(png("red", RED)), Uri.fromFile(png("blue", BLUE)),
                Uri.fromFile(new File(main.getCacheDir(), "gone.png")));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, pick(picked));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.pbImportBar));
        await(() -> !progress.isShowing());
        assertEquals(main.getString(R.string.import_done_count, 2, 1), ShadowToast.getTextOfLatestToast());
        assertColor(RED, decrypt(new File(trip, "red.enc")));
        assertColor(BLUE, decrypt(new File(trip, "blue.enc")));
        assertTrue(shadowOf(main.getContentResolver()).getDeletedUris().containsAll(picked.subList(0, 2)));
        assertEquals(2, rv().getAdapter().getItemCount());

        // 免费额度 200 张：已有 199 张时再选 2 张，只弹升级对话框，不导入
        for (int i = 0; i < 197; i++) new File(root, "old" + i + ".enc").createNewFile();
        pickRow();
        picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, pick(picked.subList(0, 2)));
        App.idle();
        View vip = ShadowDialog.getLatestDialog().findViewById(R.id.tvVipExceed);
        assertEquals(View.VISIBLE, vip.getVisibility());
        assertEquals(2, trip.list().length);
    }

    // ===== 帮助方法 =====

    private RecyclerView rv() {
        App.idle();
        return main.findViewById(R.id.rvContent);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** 根目录或文件夹内：按显示名找到卡片/图片项 */
    private View item(String name) {
        RecyclerView rv = rv();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            for (int id : new int[]{R.id.tvFolderName, R.id.tvRowName, R.id.tvFileName}) {
                TextView tv = c.findViewById(id);
                if (tv != null && name.contentEquals(tv.getText())) return c;
            }
        }
        throw new AssertionError("no item " + name);
    }

    private void openFolder(String name) {
        item(name).performClick();
        App.idle();
    }

    /** 根目录 FAB 新建文件夹 */
    private File newFolder(String name) {
        App.click(main, R.id.fabAdd);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etFolderName)).setText(name);
        positive();
        return new File(root, name);
    }

    private void pickRow() {
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        App.click(main, R.id.fabAdd);
        ShadowDialog.getLatestDialog().findViewById(R.id.rowButton).performClick();
        App.idle();
    }

    private void grantWriteImages() {
        String perm = "android.permission.WRITE_MEDIA_IMAGES";
        shadowOf(main.getApplication()).grantPermissions(perm);
        main.onRequestPermissionsResult(PermissionUtil.REQUEST_WRITE_MEDIA_PERM,
                new String[]{perm}, new int[]{PackageManager.PERMISSION_GRANTED});
        App.idle();
    }

    private static Intent pick(List<Uri> uris) {
        ClipData clip = ClipData.newRawUri(null, uris.get(0));
        for (Uri u : uris.subList(1, uris.size())) clip.addItem(new ClipData.Item(u));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    private File png(String name, int color) throws Exception {
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        File f = new File(main.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** 放入一张加密图片（如同已导入） */
    private File seed(File dir, String name, int color) throws Exception {
        File f = new File(dir, name + ".enc");
        assertTrue(AesFileUtil.encryptFile(png(name, color), f, AuthUtil.getPassword(main)));
        return f;
    }

    private Bitmap decrypt(File enc) throws Exception {
        File out = new File(main.getCacheDir(), "check.png");
        assertTrue(AesFileUtil.decryptFile(enc, out, AuthUtil.getPassword(main)));
        return BitmapFactory.decodeFile(out.getPath());
    }

    /** 中心像素接近给定颜色（JPEG 重压缩有微小偏差） */
    private static void assertColor(int expected, Bitmap b) {
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        int diff = Math.abs(Color.red(p) - Color.red(expected)) + Math.abs(Color.green(p) - Color.green(expected))
                + Math.abs(Color.blue(p) - Color.blue(expected));
        assertTrue(Integer.toHexString(p), diff < 30);
    }

    private static void await(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            App.idle();
            Thread.sleep(25);
        }
        App.idle();
        assertTrue(cond.getAsBoolean());
    }

    private static void positive() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        App.idle();
    }
}

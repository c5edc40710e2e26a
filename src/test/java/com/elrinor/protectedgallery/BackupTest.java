/*
 * Robolectric tests that open the backup screen from the Mine tab, make backups through its
 * dialogs and check the resulting .zbg zip files on disk. Before each test,
 * FolderDocumentsProvider is registered over a temporary "Backups" folder and a tree URI for it is
 * built; pickDir returns that URI whenever the screen asks for a directory. document() builds URIs
 * inside the same tree, so a test can swap one file's output stream for one that fails or blocks.
 * Results arrive through dialogs and list rows after background work, so helpers poll with waitFor
 * and read dialogs through ShadowDialog.
 */
package com.elrinor.protectedgallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** 备份与恢复：在“我的”页打开，选目录（存储提供者替身）、新建 / 列出 / 改名 / 删除备份，在新安装上恢复。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FolderDocumentsProvider.Resolver.class)
public class BackupTest {
    @Rule
    public final TemporaryFolder storage = new TemporaryFolder();
    /**
     * Plain directory served as the picked document tree; tests read, write and count backup files
     * in it directly.
     */
    private File folder;
    /**
     * Tree URI whose document id is the folder's absolute path, set up in
     * registerDocumentsProvider.
     */
    private Uri tree;

    /** 系统存储提供者的替身：本机一个普通文件夹，作为选择器选中的文档树 */
    @Before
    public void registerDocumentsProvider() throws Exception {
        folder = storage.newFolder("Backups");
        ProviderInfo info = new ProviderInfo();
        info.authority = FolderDocumentsProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create(info);
        // The document id is the absolute path, and document() uses the same scheme, so URIs it
        // builds name files inside this tree.
        tree = DocumentsContract.buildTreeDocumentUri(info.authority, folder.getAbsolutePath());
    }

    @Test
    public void backupIsCreatedListedRenamedAndDeleted() throws Exception {
        // Sets up content for each area the zip check below expects: two album images (one then
        // moved to trash) and a saved avatar.
        MainActivity main = App.unlocked();
        File album = new File(main.getFilesDir(), "hide_images/Album");
        album.mkdirs();
        assertTrue(ImageUtil.copyImageToHideDir(main, Uri.fromFile(png(main)), album));
        assertTrue(ImageUtil.copyImageToHideDir(main, Uri.fromFile(png(main)), album));
        ImageUtil.moveToTrash(main, album.listFiles()[0]);
        assertTrue(AvatarUtil.saveFromUri(main, Uri.fromFile(png(main))));

        Activity bm = openBackup(main);
        // With no directory chosen yet, the list shows backup_no_dir and Create only shows a
        // toast; pickDir then answers the directory request pending at this point.
        assertEquals(main.getString(R.string.backup_no_dir), text(bm, R.id.tvEmpty));
        App.click(bm, R.id.btnCreate);
        assertEquals(main.getString(R.string.backup_please_pick_dir), ShadowToast.getTextOfLatestToast());
        pickDir(bm);
        assertEquals(main.getString(R.string.backup_empty), text(bm, R.id.tvEmpty));
        // The label is backup_dir_label, a space, then the picked folder's name.
        assertEquals(main.getString(R.string.backup_dir_label) + " Backups", text(bm, R.id.tvBackupDir));

        createBackup(bm, "mine");
        // The success dialog must contain backup_create_ok_detail formatted with 3.
        assertTrue(dialogText().contains(main.getString(R.string.backup_create_ok_detail, 3)));
        List<String> entries = new ArrayList<>();
        // Reads the archive straight from the folder to check entry paths, not only the list row.
        try (ZipFile zip = new ZipFile(new File(folder, "mine.zbg"))) {
            for (ZipEntry e : Collections.list(zip.entries())) entries.add(e.getName());
        }
        assertTrue(entries.toString(), entries.contains("avatars/avatar.png") && entries.contains("__config__.pref")
                && entries.stream().anyMatch(n -> n.startsWith("hide_images/Album/"))
                && entries.stream().anyMatch(n -> n.startsWith("trash/")));
        RecyclerView rv = bm.findViewById(R.id.rvBackups);
        View row = rv.getChildAt(0);
        assertEquals("mine.zbg", ((TextView) row.findViewById(R.id.tvName)).getText().toString());
        // Meta line: size in KB with one decimal, two spaces, then year-month-day hour:minute.
        assertTrue(((TextView) row.findViewById(R.id.tvMeta)).getText().toString()
                .matches("\\d+\\.\\d KB  \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        // ⋮ → 重命名
        row.findViewById(R.id.btnMore).performClick();
        // Menu item 1 of the row's ⋮ menu renames; the next dialog takes the new base name, and
        // the .zbg extension is kept.
        item(1);
        editAndOk("renamed");
        // Rename finishes in the background, so poll until the new file exists and the list has
        // been reloaded with one row showing it.
        waitFor(() -> new File(folder, "renamed.zbg").exists() && rv.getChildCount() == 1
                && "renamed.zbg".equals(((TextView) rv.getChildAt(0).findViewById(R.id.tvName)).getText().toString()));
        assertFalse(new File(folder, "mine.zbg").exists());
        // ⋮ → 删除
        rv.getChildAt(0).findViewById(R.id.btnMore).performClick();
        // Item 2 deletes and asks for confirmation, which ok() gives.
        item(2);
        ok();
        waitFor(() -> main.getString(R.string.backup_empty).equals(text(bm, R.id.tvEmpty)));
        // After delete the folder holds nothing at all.
        assertEquals(0, folder.list().length);
    }

    @Test
    public void backupProgressNeverGoesBack() throws Exception {
        MainActivity main = App.unlocked();
        File images = new File(main.getFilesDir(), "hide_images");
        // Three images straight into hide_images, with no album.
        for (int i = 0; i < 3; i++) {
            assertTrue(ImageUtil.copyImageToHideDir(main, Uri.fromFile(png(main)), images));
        }
        List<Integer> shown = new ArrayList<>();
        // Calls backupZipped directly with the tree as a DocumentFile and a listener that records
        // each current value.
        BackupManager.backupZipped(main, DocumentFile.fromTreeUri(main, tree), "p",
                (current, total) -> shown.add(current));
        // Each reported value must be at least the one before, and the last must be exactly 100.
        for (int i = 1; i < shown.size(); i++) {
            assertTrue(shown.toString(), shown.get(i) >= shown.get(i - 1));
        }
        assertEquals(100, (int) shown.get(shown.size() - 1));
    }

    @Test
    public void failedBackupOrRestoreLeavesNoPartialFile() throws Exception {
        MainActivity main = App.unlocked();
        DocumentFile dir = DocumentFile.fromTreeUri(main, tree);
        // 存储已满：写备份失败，不留下空的备份文件
        shadowOf(main.getContentResolver()).registerOutputStream(document("full.zbg"), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                throw new IOException("No space left on device");
            }
        });
        // backupZipped returns null on failure, and the folder must be empty afterwards: no
        // zero-length backup document remains.
        assertNull(BackupManager.backupZipped(main, dir, "full", null));
        assertEquals(0, folder.list().length);
        // 只拷了一半的备份：恢复失败不留下截断的文件，之后从完整的备份仍能恢复它
        File doc = new File(main.getFilesDir(), "hide_files/doc.txt");
        doc.getParentFile().mkdirs();
        // 64 KiB of random bytes from fixed seed 1, so every run writes the same content.
        byte[] data = new byte[64 * 1024];
        new Random(1).nextBytes(data);
        Files.write(doc.toPath(), data);
        BackupManager.backupZipped(main, dir, "whole", null);
        byte[] zip = Files.readAllBytes(new File(folder, "whole.zbg").toPath());
        // half.zbg holds the first half of whole.zbg's bytes; a 10,000-byte zip gives a 5,000-byte
        // copy.
        Files.write(new File(folder, "half.zbg").toPath(), Arrays.copyOf(zip, zip.length / 2));
        // doc.txt is deleted so it exists afterwards only if a restore writes it again.
        doc.delete();
        // The truncated restore runs first, so the final byte-for-byte check shows the later full
        // restore still recreates the file whatever the first one did.
        BackupManager.restoreFromZip(main, dir.findFile("half.zbg"), null);
        BackupManager.restoreFromZip(main, dir.findFile("whole.zbg"), null);
        assertArrayEquals(data, Files.readAllBytes(doc.toPath()));
    }

    /** 备份还在写时界面被销毁（转屏、退出）：不在它上面弹结果，进度框关闭，工作线程随之结束 */
    @Test
    public void destroyDuringBackupShowsNoResultAndEndsTheWorker() throws Exception {
        Activity bm = openBackup(App.unlocked());
        App.click(bm, R.id.btnChangeDir);
        pickDir(bm);
        CountDownLatch writing = new CountDownLatch(1);
        CountDownLatch destroyed = new CountDownLatch(1);
        // Array slot so the stream's write method can record the thread doing the backup.
        Thread[] worker = new Thread[1];
        // The first write records the thread, releases writing and blocks until destroyed opens;
        // later writes pass straight through because the latch is already at zero.
        shadowOf(bm.getContentResolver()).registerOutputStream(document("slow.zbg"), new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                worker[0] = Thread.currentThread();
                writing.countDown();
                try {
                    destroyed.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
        });
        App.click(bm, R.id.btnCreate);
        editAndOk("slow");
        // Taken before the worker blocks, so it is the progress dialog shown for this backup.
        Dialog progress = ShadowDialog.getLatestDialog();
        writing.await();
        // Destroys the screen while the worker is stuck inside write.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(bm);
        destroyed.countDown();
        // Waits at most 5 seconds for the worker after unblocking it.
        worker[0].join(5000);
        App.idle();
        assertFalse(worker[0].isAlive());
        assertFalse(progress.isShowing());
        // The latest dialog is still the progress one, so no result dialog was opened on the
        // destroyed screen.
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void freshInstallRestoresWithOldPinFromListAndFromPickedFile() throws Exception {
        MainActivity main = App.unlocked();
        // One image, so the restore later reports one re-encrypted item.
        assertTrue(ImageUtil.copyImageToHideDir(main, Uri.fromFile(png(main)), new File(main.getFilesDir(), "hide_images")));
        Activity bm = openBackup(main);
        App.click(bm, R.id.btnChangeDir);
        pickDir(bm);
        createBackup(bm, "old");

        // 新安装、新账号、另一个 PIN：从列表恢复，输入旧 PIN
        main = freshInstall(main, "135790");
        bm = openBackup(main);
        App.click(bm, R.id.btnChangeDir);
        pickDir(bm);
        ((RecyclerView) bm.findViewById(R.id.rvBackups)).getChildAt(0).performClick();
        App.idle();
        restoreWithPin(App.PIN);
        // backup_reenc_ok with 1 means the one image was re-encrypted for the new PIN.
        assertTrue(dialogText().contains(main.getString(R.string.backup_reenc_ok, 1)));
        // 图片页用当前 PIN 解密显示恢复的图片
        bm.finish();
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_image);
        App.idle();
        // Cover of the first row on the image tab, loaded after the tab opens, hence the wait
        // below.
        ImageView cover = ((RecyclerView) main.findViewById(R.id.rvContent)).getChildAt(0).findViewById(R.id.ivCover);
        waitFor(() -> cover.getVisibility() == View.VISIBLE);
        assertTrue(((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() > 0);

        // 再一次新安装：从选择器选中的备份文件恢复，旧 PIN 输错会报告
        main = freshInstall(main, "135790");
        bm = openBackup(main);
        App.click(bm, R.id.btnRestoreFile);
        // Restoring from a file launches an OPEN_DOCUMENT picker instead of using the list.
        Intent pick = shadowOf(bm).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A plain document URI, not one inside the tree, for the old backup.
        Uri file = DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY,
                new File(folder, "old.zbg").getAbsolutePath());
        shadowOf(bm).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(file));
        App.idle();
        // A wrong old PIN still finishes the restore, and the result reports one item that failed
        // re-encryption.
        restoreWithPin("111111");
        assertTrue(dialogText().contains(main.getString(R.string.backup_reenc_failed, 1)));
    }

    // ── helpers ──

    /** 选中的文档树里名为 name 的文档 */
    private Uri document(String name) {
        // Matches the URI form the tree uses, so a stream registered for it is the one used when
        // the app creates that file.
        return DocumentsContract.buildDocumentUriUsingTree(tree, new File(folder, name).getAbsolutePath());
    }

    /**
     * Selects the Mine tab, taps the backup row and returns the activity that tap started.
     */
    private static Activity openBackup(MainActivity main) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(R.id.nav_mine);
        App.idle();
        App.click(main, R.id.rowBackup);
        return App.next(main);
    }

    /** 目录选择器（OPEN_DOCUMENT_TREE）选中替身的文件夹 */
    private void pickDir(Activity bm) throws Exception {
        // Takes the pending for-result request, checks it is a tree picker and answers it with
        // tree.
        Intent intent = shadowOf(bm).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, intent.getAction());
        shadowOf(bm).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(tree));
        // Waits for the screen to show the chosen directory label.
        waitFor(() -> bm.findViewById(R.id.tvBackupDir).getVisibility() == View.VISIBLE);
    }

    /**
     * Create, enter the name, then wait for the done dialog and at least one row in the list.
     */
    private void createBackup(Activity bm, String name) throws Exception {
        App.click(bm, R.id.btnCreate);
        editAndOk(name);
        waitFor(() -> dialogText().contains(bm.getString(R.string.backup_done_title))
                && ((RecyclerView) bm.findViewById(R.id.rvBackups)).getChildCount() > 0);
    }

    /** 确认恢复，在询问旧密码的对话框里输入 pin，等到结果对话框 */
    private static void restoreWithPin(String pin) throws Exception {
        // Confirms the restore, enters pin in the old-password dialog and waits for the done
        // dialog.
        ok();
        editAndOk(pin);
        waitFor(() -> dialogText().contains(App.app().getString(R.string.backup_done_title)));
    }

    /** 卸载后重装：清掉应用数据，注册新账号并用新 PIN 解锁 */
    private static MainActivity freshInstall(Activity old, String pin) {
        // Clears the "config" preferences and deletes every entry under files, then registers
        // another account with the given PIN and unlocks.
        old.getSharedPreferences("config", Context.MODE_PRIVATE).edit().clear().commit();
        for (File f : old.getFilesDir().listFiles()) deleteTree(f);
        Activity password = App.register(App.launch(), "another", "secret99", pin);
        App.enterPin(password, pin);
        return (MainActivity) App.follow(password);
    }

    /**
     * Children are deleted before the directory itself, since File.delete fails on a directory
     * that is not empty.
     */
    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        f.delete();
    }

    /**
     * Clicks list item which of the latest AlertDialog, idling first so the dialog is shown and
     * afterwards so its action runs.
     */
    private static void item(int which) {
        App.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        App.idle();
    }

    /**
     * Presses the positive button of the latest dialog.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    private static void editAndOk(String value) {
        // Fills the first EditText found in the latest dialog's view tree and confirms.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(d.getWindow().getDecorView(), EditText.class).get(0);
        input.setText(value);
        ok();
    }

    /** 最新对话框里的全部文字 */
    private static String dialogText() {
        // Empty string when there is no dialog or it has been dismissed, so waitFor on it passes
        // only while a matching dialog is showing.
        Dialog d = ShadowDialog.getLatestDialog();
        StringBuilder sb = new StringBuilder();
        if (d != null && d.isShowing()) {
            for (TextView t : find(d.getWindow().getDecorView(), TextView.class)) sb.append(t.getText()).append('\n');
        }
        return sb.toString();
    }

    /**
     * Depth-first, parent before children, including v itself, collecting every view of the given
     * type.
     */
    private static <T extends View> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        }
        return out;
    }

    /** 后台线程（备份、列表、恢复）结束并把结果交回主线程 */
    private static void waitFor(BooleanSupplier done) throws Exception {
        // Up to 1000 checks 20 ms apart, about 20 seconds, idling the main looper each time so
        // posted results get delivered; the final assert fails on timeout.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            App.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * 320×240 PNG written to the same cache file each call, so each caller copies it before the
     * next call overwrites it.
     */
    private static File png(Context c) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(30, 160, 90));
        File f = new File(c.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }
}

/*
 * Robolectric tests that drive the image tab of MainActivity the way a user would, through its
 * buttons, dialogs and popup menus, then check the results: files under the hide_images and trash
 * directories, MediaStore gallery rows, toast text and decoded pixels. Before each test, unlock()
 * supplies a fresh unlocked MainActivity. Tests build folders with the FAB dialog through
 * newFolder and place encrypted images with seed or seedLegacy, both using the password from
 * AuthUtil. The private helpers find list items by their shown name, act on the latest dialog or
 * popup, and poll with await until background decryption and decoding finish. Native graphics mode
 * lets real PNG bitmaps be encoded here and their centre pixels compared by assertColor.
 */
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

/** 图片页：从解锁开始，像用户一样建文件夹、导入、浏览、幻灯片、多选操作、搜索排序、批量改名与文件夹菜单。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageTabTest {
    /**
     * Solid fill colours for the test images; images are told apart by checking their centre
     * colour, not their names.
     */
    private static final int RED = Color.RED, GREEN = Color.GREEN, BLUE = Color.BLUE;
    private MainActivity main;
    /**
     * Storage root for hidden images: each folder is a subdirectory, and images stored directly in
     * it belong to the default album opened in viewerMovesOutOfDefaultAlbumAndLeavesNoPlainCopy.
     */
    private File root;

    @Before
    public void unlock() {
        // Runs before every test, so each test gets its own activity and its own root.
        main = App.unlocked();
        root = new File(main.getFilesDir(), "hide_images");
    }

    @Test
    public void createOpenAndLeaveFolder() {
        // The test compares toast counts rather than the latest text, because a toast shown
        // earlier may still be the latest one.
        int toasts = ShadowToast.shownToastCount();
        App.click(main, R.id.fabAdd);
        positive();                                    // 空名：不建文件夹、无提示
        assertEquals(0, root.listFiles(File::isDirectory).length);
        assertEquals(toasts, ShadowToast.shownToastCount());
        newFolder("Trip");
        assertEquals(main.getString(R.string.folder_create_success, "Trip"), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "Trip").isDirectory());
        // After one folder is created the root list holds two entries, so it shows one entry
        // besides Trip.
        assertEquals(2, rv().getAdapter().getItemCount());

        openFolder("Trip");
        assertEquals("Trip", text(R.id.tvTitle));
        assertEquals(main.getString(R.string.dir_image_count, "Trip", 0), text(R.id.tvFolderInfo));
        assertEquals(main.getString(R.string.no_image_in_folder), text(R.id.tvEmptyContent));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnBack).getVisibility());
        App.click(main, R.id.btnBack);
        assertEquals(main.getString(R.string.title_image), text(R.id.tvTitle));
        assertEquals(View.GONE, main.findViewById(R.id.btnBack).getVisibility());
        // Leaving the folder puts the folder-list adapter back on the same RecyclerView.
        assertTrue(rv().getAdapter() instanceof FolderListAdapter);
    }

    @Test
    public void importAsksPermissionStoresEncryptedDeletesSourcesAndKeepsQuota() throws Exception {
        File trip = newFolder("Trip");
        BottomNavigationView nav = main.findViewById(R.id.bottomNav);
        // Visits the video tab and returns, so a second tab exists when the image permission
        // result arrives.
        nav.setSelectedItemId(R.id.nav_video);         // 视频页也已创建：权限结果只交给当前页
        App.idle();
        nav.setSelectedItemId(R.id.nav_image);
        App.idle();
        openFolder("Trip");
        pickRow();
        // 默认导入后删除原图：先申请写权限，本次不打开选择器
        assertEquals(PermissionUtil.REQUEST_WRITE_MEDIA_PERM, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Once the grant is delivered, exactly one activity, the picker, is started.
        grantWriteImages();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(main).getNextStartedActivityForResult());

        // Two real PNGs plus a cache file that is never written, so the expected toast carries 2
        // imported and 1 failed.
        List<Uri> picked = Arrays.asList(Uri.fromFile(png("red", RED)), Uri.fromFile(png("blue", BLUE)),
                Uri.fromFile(new File(main.getCacheDir(), "gone.png")));
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, App.picked(picked));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.pbImportBar));
        // The progress dialog closes only when the background import ends, so the test polls
        // instead of asserting at once.
        await(() -> !progress.isShowing());
        assertEquals(main.getString(R.string.import_done_count, 2, 1), ShadowToast.getTextOfLatestToast());
        assertColor(RED, decrypt(new File(trip, "red.enc")));
        assertColor(BLUE, decrypt(new File(trip, "blue.enc")));
        // Only the two files that existed are expected among the deleted source URIs.
        assertTrue(shadowOf(main.getContentResolver()).getDeletedUris().containsAll(picked.subList(0, 2)));
        assertEquals(2, rv().getAdapter().getItemCount());

        // 免费额度 200 张：已有 199 张时再选 2 张，只弹升级对话框，不导入
        for (int i = 0; i < 197; i++) new File(root, "old" + i + ".enc").createNewFile();
        // The permission is already granted, so this pick goes straight to the picker.
        pickRow();
        picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, App.picked(picked.subList(0, 2)));
        App.idle();
        View vip = ShadowDialog.getLatestDialog().findViewById(R.id.tvVipExceed);
        assertEquals(View.VISIBLE, vip.getVisibility());
        // Trip still holds only red.enc and blue.enc, so nothing from the refused pick was
        // written.
        assertEquals(2, trip.list().length);
    }

    @Test
    public void viewerPagesTogglesBarAndMenuActs() throws Exception {
        File trip = newFolder("Trip");
        File other = newFolder("Other");
        seed(trip, "a", RED);
        seed(trip, "b", GREEN);
        seed(trip, "c", BLUE);
        openFolder("Trip");
        item("a").performClick();
        // Clicking an image starts ImageDetailActivity; App.next returns that started activity.
        Activity d = App.next(main);
        assertTrue(d instanceof ImageDetailActivity);
        assertColor(RED, page(d).getBitmap());
        // The title reads position / total, two spaces, then the name without its .enc suffix.
        assertEquals("1 / 3  a", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
        View bar = d.findViewById(R.id.topBar);
        // A single tap on the page hides the top bar, and a second tap shows it again.
        page(d).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        page(d).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        ZoomImageView iv = page(d);
        // Two taps 100 ms apart make a double tap that zooms in, so the pinch below starts on a
        // zoomed image; the 600 ms idle lets delayed work on the main looper run.
        tap(iv);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(iv);                                       // 双击放大
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Pan is measured as the X translation of the view's private matrix field, read by
        // reflection.
        pinchThenDrag(iv, () -> {
            float[] m = new float[9];
            ((Matrix) ReflectionHelpers.getField(iv, "matrix")).getValues(m);
            return m[Matrix.MTRANS_X];
        });
        ((ViewPager2) d.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        assertColor(GREEN, page(d).getBitmap());
        assertEquals("2 / 3  b", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
        ((ViewPager2) d.findViewById(R.id.viewPager)).setCurrentItem(0, false);

        menu(d, R.string.details);
        // The resolution shown in the details dialog comes from png's default 40 x 30 size.
        assertTrue(dialogText().contains(d.getString(R.string.detail_resolution, "40 x 30")));
        menu(d, R.string.set_as_cover);
        // The .cover file's first line names the cover image file inside the folder.
        assertEquals("a.enc", Files.readAllLines(new File(trip, ".cover").toPath()).get(0));
        menu(d, R.string.rename);
        editText(0).setText("sunset");
        positive();
        assertTrue(new File(trip, "sunset.enc").isFile());
        // Renaming the cover image rewrites .cover to the new name.
        assertEquals("sunset.enc", Files.readAllLines(new File(trip, ".cover").toPath()).get(0));
        // With names b, c and sunset, sunset now sorts last, so the viewer follows the renamed
        // file to 3 / 3 and still shows red.
        assertEquals("3 / 3  sunset", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
        assertColor(RED, page(d).getBitmap());

        menu(d, R.string.export_to_gallery);
        assertEquals(d.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
        // gallery matches by name prefix, so the exported row may carry an extension after
        // "sunset".
        assertColor(RED, gallery("sunset"));

        menu(d, R.string.move_to);
        choose("Other");
        assertTrue(new File(other, "sunset.enc").isFile());
        // Moving the cover image out of Trip also removes Trip's .cover file.
        assertFalse(new File(trip, ".cover").exists());
        // After the move, b and c remain, and the viewer shows c at position 2 of 2.
        assertEquals("2 / 2  c", ((TextView) d.findViewById(R.id.tvTitle)).getText().toString());
        menu(d, R.string.delete);
        positive();
        assertEquals(d.getString(R.string.trash_move_done_single), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("b.enc"), sorted(trip.list()));
        // A delete from the viewer moves the file into the trash directory under filesDir instead
        // of erasing it.
        assertTrue(new File(main.getFilesDir(), "trash/c.enc").isFile());
    }

    @Test
    public void viewerMovesOutOfDefaultAlbumAndLeavesNoPlainCopy() throws Exception {
        newFolder("Trip");
        seed(root, "r", RED);
        seed(root, "s", GREEN);
        // Opens the default album, which holds r and s because they were seeded directly into
        // root.
        openFolder(main.getString(R.string.folder_default_image));
        // 选择模式里移动：目标也只有 Trip
        longPress("r");
        App.click(main, R.id.btnSelMove);
        // The selection-mode move dialog is a framework AlertDialog, while the viewer uses the
        // androidx one; choose and positive handle both kinds.
        assertEquals(1, ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .getAdapter().getCount());
        // Closes the target list without choosing, then leaves selection mode before opening the
        // viewer.
        ShadowDialog.getLatestDialog().dismiss();
        App.click(main, R.id.btnSelCancel);
        item("r").performClick();
        Activity d = App.next(main);
        page(d);
        menu(d, R.string.move_to);
        // 目标只有 Trip：当前所在的默认相册不列出
        assertEquals(1, ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .getAdapter().getCount());
        choose("Trip");
        // After r moves out, the pager shows the remaining image s, which is green.
        assertColor(GREEN, page(d).getBitmap());
        menu(d, R.string.rename);
        editText(0).setText("t");
        positive();
        // Waits until the renamed image has been decrypted and shown again before the activity is
        // destroyed.
        page(d);
        // 移走、改名前解密出的明文副本，关闭页面时也一并删除
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(d);
        assertEquals(Arrays.asList(), sorted(AesFileUtil.getTempDecryptDir(d).list()));
    }

    @Test
    public void slideshowButtonPlaysTheFolder() throws Exception {
        File trip = newFolder("Trip");
        openFolder("Trip");
        App.click(main, R.id.btnSlideShow);
        // In an empty folder the slideshow button only shows a toast, and no activity is started.
        assertEquals(main.getString(R.string.no_image_in_folder), ShadowToast.getTextOfLatestToast());
        App.click(main, R.id.btnBack);
        seed(trip, "a", RED);
        // Mixes a current-format file with a legacy-format file in one folder, so both decoders
        // are exercised.
        seedLegacy(trip, "b", GREEN);                  // 旧版本加密的图片照样打开
        openFolder("Trip");
        App.click(main, R.id.btnSlideShow);
        Activity d = App.next(main);
        assertTrue(d.getIntent().getBooleanExtra(ImageDetailActivity.EXTRA_START_SLIDESHOW, false));
        assertEquals(d.getString(R.string.slideshow_on), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, d.findViewById(R.id.topBar).getVisibility());
        ViewPager2 vp = d.findViewById(R.id.viewPager);
        // The starting page is not assumed; the checks are relative to it.
        int first = vp.getCurrentItem();
        assertColor(first == 0 ? RED : GREEN, page(d).getBitmap());
        // Advancing the looper by one slide interval (in seconds) should move the pager by one
        // page, wrapping from 1 back to 0 in a two-image folder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(SettingsUtil.getImageSlideInterval(d)));
        assertEquals((first + 1) % 2, vp.getCurrentItem());
        assertColor(first == 0 ? GREEN : RED, page(d).getBitmap());
    }

    @Test
    public void selectionDeletesMovesAndPicksCover() throws Exception {
        File trip = newFolder("Trip");
        File other = newFolder("Other");
        seed(trip, "a", RED);
        seed(trip, "b", GREEN);
        seed(trip, "c", BLUE);
        seed(trip, "d", Color.YELLOW);
        openFolder("Trip");
        // A long press enters selection mode with that item selected, and the title shows the
        // selected count.
        longPress("a");
        assertEquals(main.getString(R.string.select_count, 1), text(R.id.tvTitle));
        App.click(main, R.id.btnSelSelectAll);
        assertEquals(main.getString(R.string.select_count, 4), text(R.id.tvTitle));
        App.click(main, R.id.btnSelCancel);
        assertEquals("Trip", text(R.id.tvTitle));

        longPress("a");
        App.click(main, R.id.btnSelDelete);
        positive();
        assertEquals(main.getString(R.string.delete_selected_done, 1), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(main.getFilesDir(), "trash/a.enc").isFile());
        longPress("b");
        App.click(main, R.id.btnSelMove);
        choose("Other");
        // The expected toast carries 1 moved and 0 failed.
        assertEquals(main.getString(R.string.move_selected_done, 1, 0), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(other, "b.enc").isFile());
        // Only c and d remain in Trip.
        assertEquals(2, rv().getAdapter().getItemCount());

        // 两轮设封面：总有一轮不是默认的“第一张”，卡片都要显示所选图片
        for (Object[] pick : new Object[][]{{"c", "d", Color.YELLOW}, {"d", "c", BLUE}}) {
            longPress((String) pick[0]);
            App.click(main, R.id.btnSelSetCover);
            assertEquals(View.VISIBLE, main.findViewById(R.id.btnSelConfirmCover).getVisibility());
            item((String) pick[1]).performClick();
            App.idle();
            // Tapping in cover mode picks the cover, and the long-pressed item's check mark is
            // cleared.
            assertEquals(View.GONE, item((String) pick[0]).findViewById(R.id.ivCheck).getVisibility());
            App.click(main, R.id.btnSelConfirmCover);
            assertEquals(main.getString(R.string.cover_set_done), ShadowToast.getTextOfLatestToast());
            App.click(main, R.id.btnBack);
            ImageView cover = item("Trip").findViewById(R.id.ivCover);
            await(() -> cover.getVisibility() == View.VISIBLE);
            assertColor((Integer) pick[2], ((BitmapDrawable) cover.getDrawable()).getBitmap());
            // Reopens Trip so the next round starts inside the folder.
            openFolder("Trip");
        }
    }

    @Test
    public void folderCoverThumbKeepsItsOwnSize() throws Exception {
        File trip = newFolder("Trip");
        // A 1200 x 900 source makes the decoded widths differ clearly from the original size.
        assertTrue(AesFileUtil.encryptFile(png("big", RED, 1200, 900), new File(trip, "big.enc"),
                AuthUtil.getPassword(main)));
        openFolder("Trip");
        ImageView thumb = item("big").findViewById(R.id.ivThumb);
        await(() -> ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null);
        // The grid thumbnail of the same file decodes to width 150, while the folder card cover
        // below decodes to width 300; each view keeps its own size.
        assertEquals(150, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
        App.click(main, R.id.btnBack);
        ImageView cover = item("Trip").findViewById(R.id.ivCover);
        await(() -> cover.getVisibility() == View.VISIBLE);
        assertEquals(300, ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void searchSortAndLayoutRememberedAcrossRestart() throws Exception {
        File trip = newFolder("Trip");
        seed(trip, "cat", RED);
        seed(trip, "dog", GREEN);
        App.click(main, R.id.btnSearch);
        // The search dialog fragment is found by its tag, "ImageSearch", and its content view is
        // taken from it.
        View search = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ImageSearch"))
                .requireView();
        RecyclerView results = search.findViewById(R.id.rvResults);
        // With an empty query the results list both seeded images once loading finishes.
        await(() -> results.getAdapter().getItemCount() == 2);
        ((EditText) search.findViewById(R.id.etSearch)).setText("do");
        App.idle();
        assertEquals(1, results.getAdapter().getItemCount());
        // Clicking a result opens the folder that holds it.
        results.getChildAt(0).performClick();
        App.idle();
        assertEquals("Trip", text(R.id.tvTitle));

        App.click(main, R.id.btnSort);
        choose(main.getString(R.string.sort_asc_name));
        // Ascending name order puts cat first, and descending order puts dog first.
        assertEquals("cat", ((TextView) rv().getChildAt(0).findViewById(R.id.tvFileName)).getText().toString());
        App.click(main, R.id.btnSort);
        choose(main.getString(R.string.sort_desc_name));
        assertEquals("dog", ((TextView) rv().getChildAt(0).findViewById(R.id.tvFileName)).getText().toString());

        // Switching the view mode turns the photo grid into a list whose rows also show file size.
        App.click(main, R.id.btnToggleView);
        assertTrue(rv().getAdapter() instanceof ListPhotoAdapter);
        assertNotNull(item("cat").findViewById(R.id.tvFileSize));
        // Finishes the activity and unlocks again with the PIN, so any layout choice seen next
        // must have been stored, not kept in memory.
        main.finish();
        Activity password = App.launch();
        App.enterPin(password, App.PIN);
        main = (MainActivity) App.follow(password);
        // After the restart, the root uses the linear folder adapter and the folder uses the list
        // adapter, so the choice covers both levels.
        assertTrue(rv().getAdapter() instanceof FolderListLinearAdapter);
        openFolder("Trip");
        assertTrue(rv().getAdapter() instanceof ListPhotoAdapter);
    }

    @Test
    public void batchRenameFromTabMenuAndMainMenu() throws Exception {
        File trip = newFolder("Trip");
        seed(trip, "a", RED);
        seed(trip, "b", GREEN);
        seed(trip, "c", BLUE);
        openFolder("Trip");
        shadowOf(main).clickMenuItem(R.id.menu_batch_rename);
        // Batch rename with nothing selected only shows a hint toast.
        assertEquals(main.getString(R.string.batch_rename_hint_select), ShadowToast.getTextOfLatestToast());

        longPress("a");
        item("b").performClick();
        menu(main, R.string.batch_rename);
        // The first field is the prefix and the second the start number: a and b become trip5 and
        // trip6.
        editText(0).setText("trip");
        editText(1).setText("5");
        positive();
        assertEquals(main.getString(R.string.batch_rename_done, 2), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("c.enc", "trip5.enc", "trip6.enc"), sorted(trip.list()));
        // The title returns to the folder name, so selection mode ends after the rename.
        assertEquals("Trip", text(R.id.tvTitle));

        longPress("c");
        shadowOf(main).clickMenuItem(R.id.menu_batch_rename);
        // Only the prefix is typed, and c becomes x1, so the start number defaults to 1.
        editText(0).setText("x");
        positive();
        assertEquals(Arrays.asList("trip5.enc", "trip6.enc", "x1.enc"), sorted(trip.list()));
    }

    @Test
    public void folderMenuRenamesUnhidesExportsAndDeletes() throws Exception {
        File trip = newFolder("Trip");
        File keep = newFolder("Keep");
        seed(trip, "a", RED);
        seed(keep, "k", BLUE);
        folderMenu("Trip", R.string.folder_rename);
        editText(0).setText("Holiday");
        positive();
        File holiday = new File(root, "Holiday");
        // Renaming moves the folder's contents to the new directory and leaves no old directory
        // behind.
        assertEquals(Arrays.asList("a.enc"), sorted(holiday.list()));
        assertFalse(trip.exists());

        // Label of the export target as listed in the choose dialog, and text expected in the
        // export toast.
        String pictures = "Pictures/隐身相册";
        folderMenu("Keep", R.string.folder_export);
        choose(pictures);
        assertEquals(main.getString(R.string.export_done, 1, pictures, 0), ShadowToast.getTextOfLatestToast());
        // Export writes JPEG copies to the gallery and keeps the hidden source file.
        assertColor(BLUE, gallery("k.jpg"));
        assertTrue(new File(keep, "k.enc").isFile());

        folderMenu("Holiday", R.string.folder_unhide);
        choose(pictures);
        assertEquals(main.getString(R.string.folder_unhide_done, 1), ShadowToast.getTextOfLatestToast());
        assertColor(RED, gallery("a.jpg"));
        // Unhide exports the images, removes the folder, and moves its encrypted files into the
        // trash.
        assertFalse(holiday.exists());
        assertTrue(new File(main.getFilesDir(), "trash/a.enc").isFile());

        folderMenu("Keep", R.string.folder_delete);
        positive();
        assertEquals(main.getString(R.string.folder_delete_done), ShadowToast.getTextOfLatestToast());
        assertFalse(keep.exists());
        assertTrue(new File(main.getFilesDir(), "trash/k.enc").isFile());
        // After Trip was renamed and then unhidden and Keep deleted, the root list holds only one
        // entry.
        assertEquals(1, rv().getAdapter().getItemCount());
    }

    // ===== 帮助方法 =====

    private RecyclerView rv() {
        // Idles first so pending adapter changes are laid out before the test reads children or
        // the adapter.
        App.idle();
        return main.findViewById(R.id.rvContent);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** 根目录或文件夹内：按显示名找到卡片/图片项 */
    private View item(String name) {
        // Only children attached to the RecyclerView are searched, so the item must be laid out on
        // screen.
        RecyclerView rv = rv();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            // Folder cards, list rows and grid cells show their name in different views; whichever
            // of these ids exists is checked.
            for (int id : new int[]{R.id.tvFolderName, R.id.tvRowName, R.id.tvFileName}) {
                TextView tv = c.findViewById(id);
                if (tv != null && name.contentEquals(tv.getText())) return c;
            }
        }
        throw new AssertionError("no item " + name);
    }

    private static List<String> sorted(String[] names) {
        // Sorts the array in place, because File.list returns names in no fixed order.
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private void folderMenu(String folder, int title) {
        item(folder).findViewById(R.id.btnFolderMenu).performClick();
        App.idle();
        // The menu is the ListView content of the newest popup window the application shadow
        // recorded.
        ListView lv = (ListView) shadowOf(App.app()).getLatestPopupWindow().getContentView();
        clickItem(lv, main.getString(title));
    }

    private void longPress(String name) {
        item(name).performLongClick();
        App.idle();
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
        // The FAB dialog inside a folder holds a row button that starts the import.
        ShadowDialog.getLatestDialog().findViewById(R.id.rowButton).performClick();
        App.idle();
    }

    private void grantWriteImages() {
        String perm = Manifest.permission.READ_MEDIA_IMAGES;
        shadowOf(main.getApplication()).grantPermissions(perm);
        // Grants the permission in the shadow application, then calls the activity's result
        // callback itself with the request code the import used.
        main.onRequestPermissionsResult(PermissionUtil.REQUEST_WRITE_MEDIA_PERM,
                new String[]{perm}, new int[]{PackageManager.PERMISSION_GRANTED});
        App.idle();
    }

    private File png(String name, int color) throws Exception {
        // Default size 40 x 30, the resolution the details dialog is expected to show.
        return png(name, color, 40, 30);
    }

    private File png(String name, int color, int w, int h) throws Exception {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // Written to the cache directory as name.png; a later call with the same name overwrites
        // it.
        File f = new File(main.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the quality argument has no effect; colours survive exactly
            // until the app recompresses.
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** 放入一张加密图片（如同已导入） */
    private File seed(File dir, String name, int color) throws Exception {
        File f = new File(dir, name + ".enc");
        // encryptFile reports success as a boolean, which must be true for the seeded file to
        // count.
        assertTrue(AesFileUtil.encryptFile(png(name, color), f, AuthUtil.getPassword(main)));
        return f;
    }

    /** 旧版本写下的加密图片：IV + 密文，密钥由固定盐派生 */
    private void seedLegacy(File dir, String name, int color) throws Exception {
        // Legacy layout: a 12-byte GCM IV, then the ciphertext with a 128-bit tag, with the key
        // taken from getSecretKeyFromPassword.
        byte[] iv = new byte[12];
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, AesFileUtil.getSecretKeyFromPassword(AuthUtil.getPassword(main)),
                new GCMParameterSpec(128, iv));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".enc"))) {
            out.write(iv);
            out.write(c.doFinal(Files.readAllBytes(png(name, color).toPath())));
        }
    }

    private Bitmap decrypt(File enc) throws Exception {
        // Decrypts to a fixed cache file, so each call overwrites the previous check image.
        File out = new File(main.getCacheDir(), "check.png");
        assertTrue(AesFileUtil.decryptFile(enc, out, AuthUtil.getPassword(main)));
        return BitmapFactory.decodeFile(out.getPath());
    }

    /** 中心像素接近给定颜色（JPEG 重压缩有微小偏差） */
    private static void assertColor(int expected, Bitmap b) {
        // Only the centre pixel is compared, and alpha is ignored.
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // The per-channel absolute differences are summed; for example, pixel (250, 3, 2) against
        // red gives 5 + 3 + 2 = 10, which passes the limit of 30.
        int diff = Math.abs(Color.red(p) - Color.red(expected)) + Math.abs(Color.green(p) - Color.green(expected))
                + Math.abs(Color.blue(p) - Color.blue(expected));
        assertTrue(Integer.toHexString(p), diff < 30);
    }

    /** 系统相册（Robolectric 的 MediaStore）里名字以 name 开头的图片 */
    private Bitmap gallery(String name) {
        // Queries the external images table for rows whose DISPLAY_NAME starts with name, then
        // decodes the file at the first row's DATA path.
        try (Cursor c = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.DATA}, MediaStore.MediaColumns.DISPLAY_NAME + " LIKE ?",
                new String[]{name + "%"}, null)) {
            assertTrue(c.moveToFirst());
            return BitmapFactory.decodeFile(c.getString(0));
        }
    }

    private static void await(BooleanSupplier cond) throws InterruptedException {
        // Up to 400 rounds of idling and a 25 ms sleep, about 10 seconds, so real background
        // threads get time to finish.
        for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
            App.idle();
            Thread.sleep(25);
        }
        // A final idle and a check, so the test fails instead of continuing when the condition
        // never held.
        App.idle();
        assertTrue(cond.getAsBoolean());
    }

    /** 大图页当前页的图片（等后台解密解码完成） */
    private static ZoomImageView page(Activity d) throws InterruptedException {
        ViewPager2 vp = d.findViewById(R.id.viewPager);
        // Child 0 of a ViewPager2 is its internal RecyclerView, which holds the page view holders.
        RecyclerView inner = (RecyclerView) vp.getChildAt(0);
        ZoomImageView[] iv = new ZoomImageView[1];
        await(() -> {
            // The current page may not be bound yet, so the holder is looked up again on each poll
            // until the bitmap is present.
            RecyclerView.ViewHolder h = inner.findViewHolderForAdapterPosition(vp.getCurrentItem());
            iv[0] = h == null ? null : h.itemView.findViewById(R.id.ivZoom);
            return iv[0] != null && iv[0].getBitmap() != null;
        });
        return iv[0];
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up with the same down time at the horizontal centre make one tap.
        fingers(v, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f);
        fingers(v, t, MotionEvent.ACTION_UP, v.getWidth() / 2f);
    }

    /** 放大后：双指拉开缩放，并拢到缩放结束（两指仍按着），抬起一指再单指拖，每步画面都随手指中点移动 */
    static void pinchThenDrag(View v, DoubleSupplier tx) {
        long t = SystemClock.uptimeMillis();
        // Shifts pointer index 1 into the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int finger2 = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;  // 第二根手指
        fingers(v, t, MotionEvent.ACTION_DOWN, 10);
        // Fingers at 10 and 210, then spread to 250 and 310: spacing grows from 200 to 300, a
        // pinch that zooms.
        fingers(v, t, MotionEvent.ACTION_POINTER_DOWN | finger2, 10, 210);
        fingers(v, t, MotionEvent.ACTION_MOVE, 10, 250);
        fingers(v, t, MotionEvent.ACTION_MOVE, 10, 310);
        double before = tx.getAsDouble();
        // Moving the second finger back to 110 moves the midpoint from 160 to 60, so the image
        // must pan by -100 within 1 px.
        fingers(v, t, MotionEvent.ACTION_MOVE, 10, 110);
        assertEquals(-100, tx.getAsDouble() - before, 1);
        fingers(v, t, MotionEvent.ACTION_POINTER_UP | finger2, 10, 110);
        before = tx.getAsDouble();
        // With one finger left, dragging from 10 to 40 must pan by +30.
        fingers(v, t, MotionEvent.ACTION_MOVE, 40);
        assertEquals(30, tx.getAsDouble() - before, 1);
        fingers(v, t, MotionEvent.ACTION_UP, 40);
    }

    /** 各手指在视图半高处、横坐标为 xs 的一次触摸事件 */
    private static void fingers(View v, long down, int action, float... xs) {
        // Pointer ids are 0 to n-1 in the order of xs, all at half the view's height.
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xs[i];
            pc[i].y = v.getHeight() / 2f;
        }
        // All events of one gesture share the down time, while the event time is the current
        // uptime.
        MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, xs.length, pp, pc, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled after dispatch, since it came from MotionEvent.obtain.
        e.recycle();
    }

    /** 点开弹出菜单中标题为 title 的一项 */
    private static void menu(Activity a, int title) {
        // The more button opens a popup whose ListView items are matched by their text.
        a.findViewById(R.id.btnMore).performClick();
        App.idle();
        ListView lv = (ListView) shadowOf(App.app()).getLatestPopupWindow().getContentView();
        clickItem(lv, a.getString(title));
    }

    private static void clickItem(ListView lv, String label) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Items are matched by String.valueOf of the adapter item, so menu adapters must hold
            // objects whose text is the label.
            if (label.equals(String.valueOf(lv.getAdapter().getItem(i)))) {
                // Passes a null view; only the position and id reach the item-click listener.
                lv.performItemClick(null, i, lv.getAdapter().getItemId(i));
                App.idle();
                return;
            }
        }
        throw new AssertionError("no menu item " + label);
    }

    /** 在最新列表对话框中选一项 */
    private static void choose(String label) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Takes the list from whichever AlertDialog class the latest dialog is; any other dialog
        // type fails the cast.
        clickItem(d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : ((androidx.appcompat.app.AlertDialog) d).getListView(), label);
    }

    /**
     * Collects the view and all its descendants depth-first, parent before children.
     */
    private static List<View> views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    private static String dialogText() {
        StringBuilder sb = new StringBuilder();
        for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        return sb.toString();
    }

    /** 最新对话框中第 n 个输入框 */
    private static EditText editText(int n) {
        for (View v : views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>()))
            if (v instanceof EditText && n-- == 0) return (EditText) v;
        throw new AssertionError("no field");
    }

    private static void positive() {
        Dialog d = ShadowDialog.getLatestDialog();
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE)).performClick();
        App.idle();
    }
}

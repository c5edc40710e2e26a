/*
 * Robolectric test of the trash screen, opened from the mine tab. It fills the trash with four
 * imported images and two videos that share a name but came from different video folders. It then
 * checks the listing, the remembered grid or list layout, restoring one item from its row menu,
 * multi-select restore, permanent delete, delete-selected and clearing. The single test runs every
 * step in order, so each assertion depends on the files left by the step before. Native graphics
 * mode makes the Bitmap encoding in png() run on real graphics code. The VideoTest.Extractor
 * shadow lets imported video copies parse.
 */
package com.elrinor.protectedgallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/** 回收站：图片页和视频页删掉的文件，从“我的”页打开回收站查看、恢复、彻底删除与清空。 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = VideoTest.Extractor.class)
public class TrashTest {

    /**
     * Registers one AVC video track and one AAC audio track for VideoTest.CAMERA. VideoTest.source
     * maps any non-empty file under a /cache/ path to CAMERA, so the temporary copies made while
     * importing parse as this two-track video.
     */
    @Before
    public void setUp() {
        // 缓存目录里的导入临时副本按一段 AVC+AAC 视频解析（见 VideoTest），导入时保留原文件
        DataSource cam = DataSource.toDataSource(VideoTest.CAMERA);
        ShadowMediaExtractor.addTrack(cam,
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48), new byte[0]);
        ShadowMediaExtractor.addTrack(cam,
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1), new byte[0]);
    }

    @Test
    public void deletedItemsAreListedRestoredToTheirTabAndDeleted() throws Exception {
        MainActivity main = App.unlocked();
        File images = new File(main.getFilesDir(), "hide_images");
        File videos = new File(main.getFilesDir(), "hide_video");
        // 各页删除时的做法（ImageFragment / VideoFragment.deleteSelected）：ImageUtil.moveToTrash
        for (int i = 0; i < 4; i++) {
            // Each call imports the same cache file pick.png. The later steps find rows named
            // pick, pick_1 and pick_2, so repeated imports of one name must come out with distinct
            // names.
            assertTrue(ImageUtil.copyImageToHideDir(main, Uri.fromFile(png(main)), images));
        }
        // Every image moved to the trash must return 1, which empties hide_images.
        for (File f : images.listFiles()) assertEquals(1, ImageUtil.moveToTrash(main, f));
        // 两个同名视频来自视频页的不同文件夹
        File trip = new File(videos, "Trip");
        trip.mkdirs();
        // Both imports start from the same cache file clip.mp4, so v1 and v2 get the same name and
        // differ only by folder.
        File v1 = importVideo(main, videos);
        File v2 = importVideo(main, trip);
        assertEquals(v1.getName(), v2.getName());
        assertEquals(1, ImageUtil.moveToTrash(main, v1));
        assertEquals(1, ImageUtil.moveToTrash(main, v2));

        TrashActivity trash = openTrash(main);
        RecyclerView rv = trash.findViewById(R.id.rvTrash);
        // Four images plus two videos give six entries. Grid is the layout before any toggle, and
        // the selection bar stays hidden until a long press.
        assertEquals(6, rv.getAdapter().getItemCount());
        assertTrue(rv.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(View.GONE, trash.findViewById(R.id.selectionBar).getVisibility());
        // 切换为列表：记住，重开后仍是列表，按钮图标是“切换为网格”
        App.click(trash, R.id.btnToggleView);
        assertTrue(rv.getLayoutManager() instanceof LinearLayoutManager
                && !(rv.getLayoutManager() instanceof GridLayoutManager));
        // Finishing and reopening proves the list choice is stored, not just held by the old
        // activity. The toggle icon now offers the grid.
        trash.finish();
        trash = openTrash(main);
        rv = trash.findViewById(R.id.rvTrash);
        assertTrue(!(rv.getLayoutManager() instanceof GridLayoutManager));
        assertEquals(R.drawable.ic_view_grid,
                shadowOf(((ImageView) trash.findViewById(R.id.btnToggleView)).getDrawable()).getCreatedFromResId());

        // 恢复一项：回到图片目录
        row(rv, "pick").performClick();
        App.idle();
        item(0);
        assertEquals(main.getString(R.string.trash_restore_done), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new String[]{"pick.enc"}, images.list());

        // 视频页又导入一个同名视频；多选恢复两个同名视频：都回到视频目录，类型标记完整
        importVideo(main, videos);
        // The long press starts selection with clip.mp4, so the following click on clip_1.mp4 adds
        // to the selection rather than opening the row menu. The trash shows the second same-named
        // clip as clip_1.mp4.
        row(rv, "clip.mp4").performLongClick();
        App.idle();
        row(rv, "clip_1.mp4").performClick();
        App.click(trash, R.id.btnSelRestore);
        assertEquals(main.getString(R.string.trash_restore_selected_done, 2), ShadowToast.getTextOfLatestToast());
        // Counting only .enc files: the extra clip imported above plus the two restored ones make
        // three. Each must keep the .mp4.vid marker even though the names collided, and the images
        // folder must still hold only the one restored picture.
        String[] restored = videos.list((d, n) -> n.endsWith(".enc"));
        assertEquals(3, restored.length);
        for (String n : restored) assertTrue(n, n.startsWith("clip") && n.endsWith(".mp4.vid.enc"));
        assertEquals(1, images.list().length);

        // 彻底删除一项、删除所选，再清空
        row(rv, "pick_1").performClick();
        App.idle();
        // Entry 1 of the row menu is permanent delete, and confirm() accepts its confirmation
        // dialog.
        item(1);
        confirm();
        assertEquals(main.getString(R.string.trash_delete_done), ShadowToast.getTextOfLatestToast());
        // A long press selects pick_2 alone, so delete-selected reports a count of 1 and leaves
        // one entry in the list.
        row(rv, "pick_2").performLongClick();
        App.click(trash, R.id.btnSelDelete);
        confirm();
        assertEquals(main.getString(R.string.trash_delete_selected_done, 1), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rv.getAdapter().getItemCount());
        // Clearing removes the last entry: listTrash returns an empty array and the empty-state
        // text becomes visible.
        App.click(trash, R.id.btnClear);
        confirm();
        assertEquals(main.getString(R.string.trash_clear_done, 1), ShadowToast.getTextOfLatestToast());
        assertEquals(0, ImageUtil.listTrash(main).length);
        assertEquals(View.VISIBLE, trash.findViewById(R.id.tvEmptyTrash).getVisibility());
    }

    // ── helpers ──

    private static void nav(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(item);
        App.idle();
    }

    /**
     * Switches to the mine tab, taps the trash row and returns the activity that App.next yields
     * after main, cast to TrashActivity.
     */
    private static TrashActivity openTrash(MainActivity main) {
        nav(main, R.id.nav_mine);
        App.click(main, R.id.rowTrash);
        return (TrashActivity) App.next(main);
    }

    /** 列表里显示名为 name 的一行 */
    private static View row(RecyclerView rv, String name) {
        // The list is measured and laid out at 1080 x 1920 so its visible rows exist as children
        // to search. List rows carry tvFileName and grid cells carry tvGridName, so both are
        // tried. Throws when no laid-out child shows name.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            TextView t = c.findViewById(R.id.tvFileName);
            if (t == null) t = c.findViewById(R.id.tvGridName);
            if (name.equals(t.getText().toString())) return c;
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Clicks entry which in the latest AlertDialog's list, the menu a row click opens in these
     * tests.
     */
    private static void item(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
        App.idle();
    }

    /**
     * Presses the positive button of the latest AlertDialog, the confirmation shown before a
     * delete or clear.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /**
     * Writes a 64 x 48 solid-color PNG to cache/pick.png. The fixed file name is what makes the
     * four imports collide.
     */
    private static File png(Context c) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.rgb(40, 120, 200));
        File f = new File(c.getCacheDir(), "pick.png");
        try (FileOutputStream out = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /**
     * 视频页的导入（ImageUtil.copyToHideDirGeneric "vid"）。Robolectric 的 MediaExtractor 只认登记过的
     * 路径：为导入临时文件接下来几秒可能用的名字登记 AVC + AAC 轨道。
     */
    static File importVideo(Context c, File dir) throws Exception {
        // Writes 2048 zero bytes to cache/clip.mp4. These bytes are never parsed as video, because
        // the Extractor shadow maps non-empty cache files to the registered CAMERA source.
        File src = new File(c.getCacheDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(src)) {
            out.write(new byte[2048]);
        }
        // The listing taken before the import lets the new encrypted file be told apart. The
        // method returns the first regular file that was not there before.
        String[] before = dir.list();
        assertTrue(ImageUtil.copyToHideDirGeneric(c, Uri.fromFile(src), dir, "vid"));
        for (File f : dir.listFiles()) {
            if (f.isFile() && !Arrays.asList(before).contains(f.getName())) return f;
        }
        throw new AssertionError("no video imported");
    }
}

/*
 * Robolectric tests of the video tab and the in-app player, all driven through the UI from an
 * unlocked main screen. Media parsing is faked: the Extractor and Retriever shadows pass each path
 * through source(), which maps non-empty files under a /cache/ path to CAMERA. setUp registers for
 * CAMERA an AVC and an AAC track, a 3000 ms duration, a 320 x 240 size, and green and red frames
 * at 0 s and 1 s. Helpers create small fake MP4s, import them through the add button and the
 * system picker, select items, open popup menus and dialogs, and poll background work with await.
 * The fields main, tab and player carry the current screen, video fragment and player controller
 * between helper calls.
 */
package com.elrinor.protectedgallery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

/** 视频页与播放页：从解锁进入视频页，导入自制的小 MP4，播放、封面、菜单与多选操作。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VideoTest.Extractor.class, VideoTest.Retriever.class})
public class VideoTest {
    /** 缓存目录里的非空临时副本（导入、抓帧、播放）都当作这段 AVC+AAC 视频来解析 */
    static final String CAMERA = "/camera/clip.mp4";

    // Returns CAMERA for a non-empty file whose path contains /cache/, and the path unchanged
    // otherwise. An empty copy therefore keeps its own path, which has no registered tracks or
    // metadata.
    static String source(String path) {
        return path.contains("/cache/") && new File(path).length() > 0 ? CAMERA : path;
    }

    // Shadow of MediaExtractor whose path setter resolves through source() before the normal
    // shadow lookup. TrashTest installs it as well.
    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            super.setDataSource(source(path));
        }
    }

    // Same remapping for MediaMetadataRetriever, so duration, size and frames are looked up under
    // CAMERA.
    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            super.setDataSource(source(path));
        }
    }

    // Frames registered at 0 and 1,000,000 microseconds. setUp colors them green and red, so a
    // cover's first pixel shows which frame was used.
    private final Bitmap frame0 = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    private final Bitmap frame1s = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    private MainActivity main;
    private Fragment tab;
    private ActivityController<VideoDetailActivity> player;

    @Before
    public void setUp() {
        DataSource cam = DataSource.toDataSource(CAMERA);
        ShadowMediaExtractor.addTrack(cam,
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240), new byte[64]);
        ShadowMediaExtractor.addTrack(cam,
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), new byte[64]);
        ShadowMediaMetadataRetriever.addMetadata(cam, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(cam, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(cam, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addFrame(cam, 0, frame0);
        ShadowMediaMetadataRetriever.addFrame(cam, 1_000_000, frame1s);

        frame0.eraseColor(Color.GREEN);
        frame1s.eraseColor(Color.RED);
        main = App.unlocked();
        // Selects the video tab and keeps its VideoFragment in tab, which every view lookup goes
        // through.
        App.click(main, R.id.nav_video);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoFragment) tab = f;
        }
        assertNotNull(tab);
    }

    @Test
    public void importsVideosIntoNewFolderWithProgressAndQuota() throws Exception {
        newFolder("旅行");
        openCard("旅行");
        File dir = new File(main.getFilesDir(), "hide_video/旅行");
        File a = mp4("a.mp4"), b = mp4("b.mp4");
        File empty = new File(a.getParentFile(), "broken.mp4");
        // broken.mp4 is created empty, so its import is expected to fail. The toast's count
        // arguments 2 and 1 match the two good files and this one.
        empty.createNewFile();

        Dialog progress = pick(a, b, empty);
        assertNotNull(progress.findViewById(R.id.pbImportBar));
        awaitImport(progress);
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.pbImportBar)).getProgress());
        assertEquals(main.getString(R.string.import_done_count, 2, 1), ShadowToast.getTextOfLatestToast());
        File encA = new File(dir, "a.mp4.vid.enc");
        assertTrue(encA.isFile());
        assertTrue(new File(dir, "b.mp4.vid.enc").isFile());
        // After import, the source's file Uri must be among the Uris deleted through the content
        // resolver.
        assertTrue(shadowOf(main.getContentResolver()).getDeletedUris().contains(Uri.fromFile(a)));
        File plain = new File(main.getCacheDir(), "check.mp4");
        // Decrypting with the stored password restores the fake MP4: 12 header bytes followed by
        // the file name, so substring(12) yields a.mp4.
        assertTrue(AesFileUtil.decryptFile(encA, plain, AuthUtil.getPassword(main)));
        assertEquals("a.mp4", new String(Files.readAllBytes(plain.toPath())).substring(12));
        assertEquals(main.getString(R.string.dir_video_count, "旅行", 2), text(R.id.tvFolderInfo));

        // 免费额度 20：再导入 18 个正好用满，第 21 个弹出升级对话框
        File[] more = new File[18];
        // Two already imported plus these 18 bring the folder to 20 encrypted videos.
        for (int i = 0; i < more.length; i++) more[i] = mp4("m" + i + ".mp4");
        awaitImport(pick(more));
        assertEquals(20, dir.list((d, n) -> n.endsWith(".vid.enc")).length);
        Dialog before = ShadowDialog.getLatestDialog();
        // The 21st pick shows a new dialog with the exceed text visible instead of importing, and
        // the file count stays at 20.
        pick(mp4("c.mp4"));
        Dialog vip = ShadowDialog.getLatestDialog();
        assertTrue(vip != before && vip.isShowing());
        assertEquals(View.VISIBLE, vip.findViewById(R.id.tvVipExceed).getVisibility());
        assertEquals(20, dir.list((d, n) -> n.endsWith(".vid.enc")).length);
    }

    @Test
    public void playerPagesThroughFolderWithControls() throws Exception {
        File[] src = folderWith("a.mp4", "b.mp4");
        VideoDetailActivity p = play("a.mp4");
        // The title is position / count, two spaces, then the stored name without its .enc ending.
        assertEquals("1 / 2  a.mp4.vid", ((TextView) p.findViewById(R.id.tvTitle)).getText().toString());
        View page = page(p, 0);
        VideoView vv = videoAt(p, 0);
        // The view plays a decrypted temporary copy named play_ plus the name without .enc. Its
        // bytes must equal the original source.
        File played = new File(shadowOf(vv).getVideoPath());
        assertEquals("play_a.mp4.vid", played.getName());
        assertArrayEquals(Files.readAllBytes(src[0].toPath()), Files.readAllBytes(played.toPath()));

        // 准备好后自动播放；暂停、继续
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(played.getPath());
        mp.prepare();
        shadowOf(vv).setDuration(3000);
        shadowOf(vv).getOnPreparedListener().onPrepared(mp);
        App.idle();
        assertEquals(View.GONE, page.findViewById(R.id.pbLoading).getVisibility());
        // A 3000 ms duration is shown as 0:03.
        assertEquals("0:03", ((TextView) page.findViewById(R.id.tvDurTime)).getText().toString());
        assertTrue(vv.isPlaying());
        page.findViewById(R.id.btnPlayPause).performClick();
        assertFalse(vv.isPlaying());
        page.findViewById(R.id.btnPlayPause).performClick();
        assertTrue(vv.isPlaying());

        // 拖动进度条：拖动时暂停，松手跳到该位置
        SeekBar seek = page.findViewById(R.id.seekBar);
        // Down at x = 5, then move and up at half the width, all sharing one downTime, form a
        // single drag. Afterwards playback stays paused and the video position equals the bar's
        // progress.
        long t = SystemClock.uptimeMillis();
        touch(seek, MotionEvent.ACTION_DOWN, 5, t);
        touch(seek, MotionEvent.ACTION_MOVE, seek.getWidth() / 2f, t);
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / 2f, t);
        assertFalse(vv.isPlaying());
        assertTrue(seek.getProgress() > 0);
        assertEquals(seek.getProgress(), vv.getCurrentPosition());

        // 循环默认开启：播完从头再播；关闭后播完停止
        shadowOf(vv).getOnCompletionListener().onCompletion(mp);
        assertTrue(mp.isPlaying());
        page.findViewById(R.id.btnLoop).performClick();
        // mp is playing again after the looped restart, so it is paused first. Only then does
        // isPlaying reveal whether completion restarted it.
        mp.pause();
        shadowOf(vv).getOnCompletionListener().onCompletion(mp);
        assertFalse(mp.isPlaying());

        // 单击切换控制条；双击放大后单击不再切换
        View zoom = page.findViewById(R.id.zoomContainer);
        View bar = page.findViewById(R.id.controlBar);
        // A single tap followed by 400 ms counts as one tap and toggles the bar. Two taps 100 ms
        // apart followed by 600 ms form a double tap, which zooms.
        tap(zoom);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, bar.getVisibility());
        tap(zoom);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, bar.getVisibility());
        tap(zoom);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        tap(zoom);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(((ZoomFrameLayout) zoom).isZoomed());
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) vv.getLayoutParams();
        // ImageTabTest.pinchThenDrag gets a supplier of the video view's left margin to read while
        // it pinches and drags.
        ImageTabTest.pinchThenDrag(zoom, () -> lp.leftMargin);
        tap(zoom);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, bar.getVisibility());

        // 全屏：隐藏顶栏与控制条，横屏视频锁横屏；再点退出并锁竖屏；旋转按钮切到横屏
        page.findViewById(R.id.btnFullscreen).performClick();
        assertEquals(View.GONE, p.findViewById(R.id.topBar).getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        // The fake video is 320 x 240, wider than tall, so fullscreen requests sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.getRequestedOrientation());
        page.findViewById(R.id.btnFullscreen).performClick();
        assertEquals(View.VISIBLE, p.findViewById(R.id.topBar).getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, p.getRequestedOrientation());
        page.findViewById(R.id.btnRotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, p.getRequestedOrientation());

        // 左右翻到同文件夹的下一个视频
        ((ViewPager2) p.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        // Paging is done without animation, and App.idle lets the title and the next page update.
        App.idle();
        assertEquals("2 / 2  b.mp4.vid", ((TextView) p.findViewById(R.id.tvTitle)).getText().toString());
        VideoView next = videoAt(p, 1);
        assertEquals("play_b.mp4.vid", new File(shadowOf(next).getVideoPath()).getName());
    }

    @Test
    public void folderCardShowsCoverPickedInTabAndSetInPlayer() throws Exception {
        folderWith("a.mp4", "b.mp4");
        File dir = new File(main.getFilesDir(), "hide_video/相册");
        // 视频页抓帧：选中 a，更多 → 设置封面，拖到某一帧后截取
        item("a.mp4").performLongClick();
        // The long press selects a. Menu entry 5 then opens the cover picker dialog.
        App.idle();
        click(R.id.btnMore);
        menu(5);
        Dialog picker = ShadowDialog.getLatestDialog();
        VideoView cv = picker.findViewById(R.id.coverVideo);
        shadowOf(cv).setDuration(3000);
        // The picker's VideoView gets a 3000 ms duration and a prepared callback with a null
        // player, which is enough for its seek bar to work.
        shadowOf(cv).getOnPreparedListener().onPrepared(null);
        SeekBar seek = picker.findViewById(R.id.seekCover);
        long t = SystemClock.uptimeMillis();
        // Touching at a third of the width moves the position past 0. A red frame is then
        // registered at that position, converted from ms to microseconds by multiplying by 1000,
        // so the captured cover must be red.
        touch(seek, MotionEvent.ACTION_DOWN, seek.getWidth() / 3f, t);
        touch(seek, MotionEvent.ACTION_UP, seek.getWidth() / 3f, t);
        assertTrue(cv.getCurrentPosition() > 0);
        ShadowMediaMetadataRetriever.addFrame(CAMERA, cv.getCurrentPosition() * 1000L, frame1s);
        picker.findViewById(R.id.btnCapture).performClick();
        // Capturing runs until the picker dialog closes.
        await(() -> !picker.isShowing());
        assertEquals(main.getString(R.string.cover_set_success), ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, ImageUtil.loadCachedCover(new File(dir, "a.mp4.vid.enc")).getPixel(0, 0));
        click(R.id.btnSelCancel);

        // 播放页菜单 → 设为封面：文件夹卡片显示该视频的封面
        setCoverInPlayer("b.mp4");
        // The folder's .cover file holds the encrypted name of the chosen video. b has no captured
        // cover, so its card shows the green 0 s frame, while a later shows the red frame captured
        // earlier.
        assertEquals("b.mp4.vid.enc", new String(Files.readAllBytes(new File(dir, ".cover").toPath())).trim());
        assertEquals(Color.GREEN, cardCover("相册").getPixel(0, 0));
        openCard("相册");
        setCoverInPlayer("a.mp4");
        assertEquals(Color.RED, cardCover("相册").getPixel(0, 0));
    }

    @Test
    public void playerMenuOpensRenamesExportsMovesTrashesAndShowsDetails() throws Exception {
        newFolder("其他");
        File[] src = folderWith("a.mp4", "b.mp4", "c.mp4");
        File root = new File(main.getFilesDir(), "hide_video");
        VideoDetailActivity p = play("a.mp4");
        // 关掉 a 的循环：a 改名移走后，换到第一页的 b 仍是默认的循环
        page(p, 0).findViewById(R.id.btnLoop).performClick();

        // 用其他应用打开：选择器里是解密后的临时副本
        App.addViewerApp("video/*");
        // Player menu positions in these tests: 0 open with, 1 rename, 2 export, 3 trash, 4 move,
        // 5 set cover (used by setCoverInPlayer), 6 details.
        playerMenu(p, 0);
        // The started activity is a chooser, and the wrapped VIEW intent points at the play_ copy.
        Intent view = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().endsWith("/play_a.mp4.vid"));

        // 重命名：改显示名，保留扩展名与类型标记
        playerMenu(p, 1);
        androidx.appcompat.app.AlertDialog rename = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("海边");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        File renamed = new File(root, "相册/海边.mp4.vid.enc");
        assertTrue(renamed.isFile());
        assertFalse(new File(root, "相册/a.mp4.vid.enc").exists());
        // The renamed 海边 sorts after b and c, so the title moves to 3 / 3.
        assertEquals("3 / 3  海边.mp4.vid", ((TextView) p.findViewById(R.id.tvTitle)).getText().toString());

        // 导出：作为视频写入系统媒体库（MediaStore.Video）
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // Robolectric 的媒体库给第一条记录编号 1
        shadowOf(p.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), exported);
        playerMenu(p, 2);
        assertEquals(main.getString(R.string.export_success), ShadowToast.getTextOfLatestToast());
        ShadowContentResolver.InsertStatement insert =
                shadowOf(main.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("video/mp4", insert.getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));
        assertEquals("海边.mp4", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        // The exported stream must hold the original bytes of a.mp4.
        assertArrayEquals(Files.readAllBytes(src[0].toPath()), exported.toByteArray());

        // 详细信息
        playerMenu(p, 6);
        TextView msg = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(msg.getText().toString().contains(renamed.getAbsolutePath()));
        ShadowDialog.getLatestDialog().dismiss();

        // 移到其他文件夹：笔记随视频移动
        new File(root, "相册/海边.md.file.enc").createNewFile();
        // An empty note file with the same base name goes along with the video.
        playerMenu(p, 4);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, 1, 1);
        App.idle();
        // Entry 1 of the folder list is the one the assertions expect to be 其他.
        assertTrue(new File(root, "其他/海边.mp4.vid.enc").isFile());
        assertTrue(new File(root, "其他/海边.md.file.enc").isFile());
        // With 海边 gone, the folder holds b and c, and the player now shows c at 2 / 2.
        assertEquals("2 / 2  c.mp4.vid", ((TextView) p.findViewById(R.id.tvTitle)).getText().toString());

        // 移入回收站
        playerMenu(p, 3);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(new File(main.getFilesDir(), "trash/c.mp4.vid.enc").isFile());
        // After c goes to the trash only b remains, and the title drops its counter.
        assertEquals("b.mp4.vid", ((TextView) p.findViewById(R.id.tvTitle)).getText().toString());
        // The page now at position 0 plays b, whose loop is on because only a's loop was switched
        // off.
        assertTrue(page(p, 0).findViewById(R.id.btnLoop).isSelected());

        // 关闭播放页：解密出的明文副本全部删除，含已改名、移走、移入回收站的视频的副本
        player.pause().stop().destroy();
        File temp = AesFileUtil.getTempDecryptDir(main);
        // Temporary copies are polled until no play_ file remains after the activity is destroyed.
        await(() -> temp.list((d, n) -> n.startsWith("play_")).length == 0);
    }

    @Test
    public void externalPlayerGetsDecryptedCopyWhenInAppPlayIsOff() throws Exception {
        // With in-app playback off, a tap sends an external VIEW intent with read permission. It
        // points at a decrypted copy named after the encrypted file plus _dec.bin, whose bytes
        // must equal the source.
        File[] src = folderWith("a.mp4");
        SettingsUtil.setPlayInternal(main, false);
        item("a.mp4").performClick();
        App.idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File temp = new File(AesFileUtil.getTempDecryptDir(main), "a.mp4.vid.enc_dec.bin");
        assertTrue(view.getData().getPath().endsWith("/" + temp.getName()));
        assertArrayEquals(Files.readAllBytes(src[0].toPath()), Files.readAllBytes(temp.toPath()));
    }

    @Test
    public void selectionSharesRenamesShowsDetailsMovesTrashesAndExports() throws Exception {
        newFolder("其他");
        File[] src = folderWith("a.mp4", "b.mp4", "c.mp4", "d.mp4");
        File root = new File(main.getFilesDir(), "hide_video");
        File dir = new File(root, "相册");

        // 全选 → 分享：一次分享四个解密副本
        click(R.id.btnSelSelectAll);
        assertEquals(main.getString(R.string.select_count, 4), text(R.id.tvTitle));
        click(R.id.btnMore);
        // Selection menu positions in these tests: 0 rename, 1 batch rename, 2 open with, 3 move,
        // 4 delete, 5 set cover, 6 restore to phone, 7 share, 8 details.
        menu(7);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(4, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // 批量重命名：前缀 + 起始序号，按文件名顺序
        click(R.id.btnMore);
        menu(1);
        android.app.AlertDialog batch = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Files are numbered in name order from 1, so a becomes 片段1 and c becomes 片段3. That is why
        // src[2] is compared with the 片段3 export further down.
        find(batch.getWindow().getDecorView(), EditText.class).setText("片段");
        batch.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertEquals(main.getString(R.string.batch_rename_done, 4), ShadowToast.getTextOfLatestToast());
        for (int i = 1; i <= 4; i++) assertTrue(new File(dir, "片段" + i + ".mp4.vid.enc").isFile());

        // 单个重命名
        selectAndMenu("片段1.mp4", 0);
        android.app.AlertDialog rename = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(rename.getWindow().getDecorView(), EditText.class).setText("海滩");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        File beach = new File(dir, "海滩.mp4.vid.enc");
        assertTrue(beach.isFile());

        // 详细信息
        selectAndMenu("海滩.mp4", 8);
        Dialog details = ShadowDialog.getLatestDialog();
        // The details text is the first child of the dialog's custom view and must contain the
        // file's absolute path.
        TextView info = (TextView) ((ViewGroup) details.findViewById(android.R.id.custom)).getChildAt(0);
        assertTrue(info.getText().toString().contains(beach.getAbsolutePath()));
        details.dismiss();
        click(R.id.btnSelCancel);

        // 移到其他文件夹：笔记随视频移动
        new File(dir, "海滩.md.file.enc").createNewFile();
        selectAndMenu("海滩.mp4", 3);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        App.idle();
        // The toast's arguments are 1 and 0 for this single moved video.
        assertEquals(main.getString(R.string.move_selected_done, 1, 0), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "其他/海滩.mp4.vid.enc").isFile());
        assertTrue(new File(root, "其他/海滩.md.file.enc").isFile());

        // 删除：移入回收站
        selectAndMenu("片段2.mp4", 4);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The delete confirmation moves 片段2 into the app's trash directory.
        App.idle();
        assertTrue(new File(main.getFilesDir(), "trash/片段2.mp4.vid.enc").isFile());

        // 还原到手机：按视频导出到所选目录，原加密文件移入回收站
        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        shadowOf(main.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Video.Media.EXTERNAL_CONTENT_URI + "/1"), exported);
        selectAndMenu("片段3.mp4", 6);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Entry 0 of the directory list is chosen. The restore runs in the background, so the done
        // toast is polled.
        await(() -> main.getString(R.string.unhide_done, 1).equals(ShadowToast.getTextOfLatestToast()));
        ShadowContentResolver.InsertStatement insert =
                shadowOf(main.getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("片段3.mp4", insert.getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertArrayEquals(Files.readAllBytes(src[2].toPath()), exported.toByteArray());
        assertTrue(new File(main.getFilesDir(), "trash/片段3.mp4.vid.enc").isFile());
        // Of the four files, 海滩 was moved and 片段2 and 片段3 were trashed, so only 片段4 is left.
        assertEquals(1, dir.list((d, n) -> n.endsWith(".vid.enc")).length);
    }

    @Test
    public void damagedVideoIsNotHandedOnAndFolderJobsRunOffMainThread() throws Exception {
        folderWith("a.mp4");
        File dir = new File(main.getFilesDir(), "hide_video/相册");
        // 只剩几个字节的损坏文件：解密不出内容
        Files.write(new File(dir, "bad.mp4.vid.enc").toPath(), new byte[5]);
        // Going back and reopening the folder makes the list include bad.mp4.
        click(R.id.btnBack);
        openCard("相册");
        App.addViewerApp("video/*");
        // Remembers the current head of the started-activity queue so assertSame can show that no
        // intent was added.
        Intent last = shadowOf(main).peekNextStartedActivity();

        // 用其他应用打开、设置封面：报失败，不交出也不播放不存在的副本
        selectAndMenu("bad.mp4", 2);
        assertEquals(main.getString(R.string.open_fail), ShadowToast.getTextOfLatestToast());
        assertSame(last, shadowOf(main).peekNextStartedActivity());
        Dialog before = ShadowDialog.getLatestDialog();
        click(R.id.btnMore);
        // Set cover on the damaged file must open no new dialog.
        menu(5);
        assertSame(before, ShadowDialog.getLatestDialog());

        // 全选分享：只分享能解密的 a
        click(R.id.btnSelSelectAll);
        click(R.id.btnMore);
        menu(7);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Only a decrypts, so sharing uses single ACTION_SEND rather than SEND_MULTIPLE.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        click(R.id.btnSelCancel);

        // 文件夹菜单 → 导出、还原到手机：在后台进行，点选目录后界面立即返回
        click(R.id.btnBack);
        // Folder menu entry 2 is export and entry 1 is restore to phone. After the restore, a sits
        // in the trash.
        folderMenuToFirstDir(2, main.getString(R.string.export_done, 1, "Movies/隐身视频", 1));
        folderMenuToFirstDir(1, main.getString(R.string.folder_unhide_done, 1));
        assertTrue(new File(main.getFilesDir(), "trash/a.mp4.vid.enc").isFile());
    }

    @Test
    public void searchOpensFolderSortReordersAndLayoutIsRemembered() throws Exception {
        folderWith("a.mp4", "b.mp4");
        click(R.id.btnBack);

        // 搜索：输入关键字，点结果进入所在文件夹
        click(R.id.btnSearch);
        SearchDialogFragment search = (SearchDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("VideoSearch");
        RecyclerView results = search.requireView().findViewById(R.id.rvResults);
        // Results load in the background. With no query typed, both videos are listed.
        await(() -> results.getAdapter().getItemCount() == 2);
        ((TextView) search.requireView().findViewById(R.id.etSearch)).setText("b");
        App.idle();
        assertEquals(1, results.getAdapter().getItemCount());
        results.findViewHolderForAdapterPosition(0).itemView.performClick();
        App.idle();
        assertEquals("相册", text(R.id.tvTitle));
        assertEquals(main.getString(R.string.dir_video_count, "相册", 2), text(R.id.tvFolderInfo));

        // 排序：按名称升序 / 降序
        sortBy(3);
        // Sort option 3 puts a first and option 2 puts b first, read from grid cells.
        assertEquals("a.mp4", shownAt(0));
        sortBy(2);
        assertEquals("b.mp4", shownAt(0));

        // 网格 / 列表：切到列表后重新打开应用仍是列表
        click(R.id.btnToggleView);
        assertTrue(((RecyclerView) view(R.id.rvContent)).getLayoutManager() instanceof LinearLayoutManager
                && !(((RecyclerView) view(R.id.rvContent)).getLayoutManager() instanceof GridLayoutManager));
        // Re-entering through the PIN creates a new MainActivity, so main and tab are reassigned
        // before the list layout is checked. tvRowName exists only in list rows.
        Activity password = App.launch();
        App.enterPin(password, App.PIN);
        main = (MainActivity) App.follow(password);
        App.click(main, R.id.nav_video);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof VideoFragment) tab = f;
        }
        assertTrue(!(((RecyclerView) view(R.id.rvContent)).getLayoutManager() instanceof GridLayoutManager));
        assertNotNull(((RecyclerView) view(R.id.rvContent)).getChildAt(0).findViewById(R.id.tvRowName));
    }

    // ===== 用户操作 =====

    private View view(int id) {
        // Looks views up inside the current tab, so tab must be reassigned after a relaunch.
        return tab.requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    // Clicks the view and then runs App.idle so posted work finishes before the next step.
    private void click(int id) {
        view(id).performClick();
        App.idle();
    }

    // The add button opens the folder-name dialog, and its positive button creates the folder.
    private void newFolder(String name) {
        click(R.id.fabAdd);
        android.app.AlertDialog d = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.etFolderName)).setText(name);
        d.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    /** 根目录里名为 name 的文件夹卡片 */
    private View card(String name) {
        // Only laid-out children are searched. Rows without tvFolderName, such as video items, are
        // skipped.
        RecyclerView rv = (RecyclerView) view(R.id.rvContent);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.tvFolderName);
            if (tv != null && name.contentEquals(tv.getText())) return rv.getChildAt(i);
        }
        throw new AssertionError("no folder card " + name);
    }

    private void openCard(String name) {
        card(name).performClick();
        App.idle();
    }

    /** 新建文件夹“相册”，进入并导入这些自制视频；返回原始文件 */
    private File[] folderWith(String... names) throws Exception {
        // Creates 相册, enters it, writes the fake files and waits until the import progress dialog
        // closes.
        newFolder("相册");
        openCard("相册");
        File[] files = new File[names.length];
        for (int i = 0; i < names.length; i++) files[i] = mp4(names[i]);
        awaitImport(pick(files));
        return files;
    }

    /** 文件夹“相册”的菜单第 item 项，导出目录选第一个；等到提示 done */
    private void folderMenuToFirstDir(int item, String done) throws InterruptedException {
        card("相册").findViewById(R.id.btnFolderMenu).performClick();
        App.idle();
        menu(item);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Checks the done toast has not appeared straight after the click, so the job finishes off
        // the main thread. await then waits for it.
        assertNotEquals(done, ShadowToast.getTextOfLatestToast());
        await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** 弹出菜单（androidx PopupMenu）里第 position 项 */
    private static void menu(int position) {
        // Finds the ListView inside the latest PopupWindow and clicks the given position.
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        find(w.getContentView(), ListView.class).performItemClick(null, position, 0);
        App.idle();
    }

    private static void playerMenu(Activity player, int position) {
        player.findViewById(R.id.btnMore).performClick();
        App.idle();
        menu(position);
    }

    /** 播放 shown，在菜单里设为封面，返回根目录 */
    private void setCoverInPlayer(String shown) {
        // Leaves through both back buttons, from the player and then from the folder, so the root
        // cards are showing.
        VideoDetailActivity p = play(shown);
        playerMenu(p, 5);
        assertEquals(main.getString(R.string.cover_set_done), ShadowToast.getTextOfLatestToast());
        p.findViewById(R.id.btnBack).performClick();
        click(R.id.btnBack);
    }

    /** 根目录里 name 卡片上显示的封面 */
    private Bitmap cardCover(String name) throws InterruptedException {
        ImageView iv = card(name).findViewById(R.id.ivCover);
        // The card's cover is polled until visible, then read as a bitmap.
        await(() -> iv.getVisibility() == View.VISIBLE);
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View v, Class<T> type) {
        // Depth-first search for the first view of the given type. Returns null when none is
        // found.
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 1000 rounds of 10 ms, about 10 s, calling App.idle each round.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            App.idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** 长按选中 shown，点更多，选菜单第 position 项 */
    private void selectAndMenu(String shown, int position) {
        // The long press enters selection with this item, then the More menu opens.
        item(shown).performLongClick();
        App.idle();
        click(R.id.btnMore);
        menu(position);
    }

    private void sortBy(int option) {
        click(R.id.btnSort);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, option, option);
        App.idle();
    }

    private String shownAt(int position) {
        // Reads tvGridName, so it works only while the grid layout is active.
        RecyclerView rv = (RecyclerView) view(R.id.rvContent);
        return ((TextView) rv.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.tvGridName)).getText().toString();
    }

    /** 内容区里显示名为 shown 的视频 */
    private View item(String shown) {
        // Tries the grid name first and then the list name, so items are found in either layout.
        RecyclerView rv = (RecyclerView) view(R.id.rvContent);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            TextView tv = c.findViewById(R.id.tvGridName);
            if (tv == null) tv = c.findViewById(R.id.tvFileName);
            if (tv != null && shown.contentEquals(tv.getText())) return c;
        }
        throw new AssertionError("no video " + shown);
    }

    private VideoDetailActivity play(String shown) {
        item(shown).performClick();
        App.idle();
        // The intent main started is used to build and set up VideoDetailActivity directly. The
        // controller stays in player so a test can pause, stop and destroy it.
        player = Robolectric.buildActivity(VideoDetailActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        App.idle();
        return player.get();
    }

    /** 第 position 页的播放器，等后台解密完、设好播放文件 */
    private static VideoView videoAt(Activity player, int position) throws InterruptedException {
        VideoView vv = page(player, position).findViewById(R.id.videoView);
        // Waits until the page's VideoView has a path, which happens only after decryption has
        // finished.
        await(() -> shadowOf(vv).getVideoPath() != null);
        return vv;
    }

    private static View page(Activity player, int position) {
        ViewPager2 vp = player.findViewById(R.id.viewPager);
        // ViewPager2's first child is its internal RecyclerView. The holder at the given position
        // supplies the page view.
        return ((RecyclerView) vp.getChildAt(0)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static void touch(View v, int action, float x, long downTime) {
        // Events are placed at half the view's height. Sharing downTime across calls makes the
        // events read as one gesture.
        MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, t);
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2f, t);
    }

    /** 手机相机里的一段小 MP4：ftyp 头后面跟文件名 */
    private File mp4(String name) throws Exception {
        // Writes a 12-byte ftyp box with brand isom, then the name's bytes, into an external DCIM
        // folder. Decryption checks read the name back from offset 12.
        File dir = new File(main.getExternalFilesDir(null), "DCIM");
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            os.write(new byte[]{0, 0, 0, 12, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm'});
            os.write(name.getBytes());
        }
        return f;
    }

    /** 加号 → 导入视频 → 在系统选择器里选中 files；返回随后显示的对话框 */
    private Dialog pick(File... files) {
        // Grants video read permission, opens the import row and answers the picker with the given
        // files. Returns the latest dialog: the progress dialog, or the upgrade dialog once the
        // quota is full.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_VIDEO);
        click(R.id.fabAdd);
        ShadowDialog.getLatestDialog().findViewById(R.id.rowButton).performClick();
        App.idle();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, App.picked(files));
        App.idle();
        return ShadowDialog.getLatestDialog();
    }

    private void awaitImport(Dialog progress) throws InterruptedException {
        // An import counts as finished when its progress dialog stops showing.
        await(() -> !progress.isShowing());
    }
}

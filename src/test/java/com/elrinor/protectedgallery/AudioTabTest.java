/*
 * End-to-end Robolectric checks of the audio tab, each starting from a fresh install through
 * App.unlocked. Tracks either come from seed, which encrypts a generated WAV straight into
 * files/hide_audio with the account password, or arrive through the picker and import flow.
 * Helpers find views inside the AudioFragment that has a view, and find rows in its RecyclerView
 * by displayed name. Media is faked: the WavExtractor shadow maps every RIFF-headed file to one
 * registered PCM track, and every player source reports 3000 ms. As a result, playback time,
 * completions and loops advance only as the looper clock is moved. tearDown resets the
 * process-wide playback manager, and await polls for work done on background threads.
 */
package com.elrinor.protectedgallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** 音频页：从解锁开始，打开标签、导入、播放、循环、外部打开、退到后台、多选操作。 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioTabTest.WavExtractor.class)
public class AudioTabTest {

    /** 测试用解析器：以 RIFF 开头的文件是一条 PCM 音轨（导入的临时文件名带时间戳，只能按内容识别） */
    @Implements(MediaExtractor.class)
    public static class WavExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            // read may fill fewer than four bytes, or nothing if the file cannot be opened. The
            // untouched zero bytes then never equal RIFF, and the real path is passed through
            // unchanged.
            byte[] head = new byte[4];
            try (InputStream in = new java.io.FileInputStream(path)) {
                in.read(head);
            } catch (IOException ignored) {
            }
            // The "wav" key matches the track registered in setUp. Every readable RIFF file
            // therefore resolves to that same track, whatever its name.
            super.setDataSource("RIFF".equals(new String(head)) ? "wav" : path);
        }
    }

    /**
     * Assigned at the start of each test, and reassigned after a relaunch. Every helper below
     * reads it.
     */
    private MainActivity main;
    /**
     * Holds the activities between onStart and onStop in start order, without duplicates. Going
     * home is then simulated by stopping exactly these.
     */
    private final Set<Activity> started = new LinkedHashSet<>();

    @Before
    public void setUp() {
        // One raw audio track: 8000 Hz, mono, with 1600 bytes of sample data. It is what every
        // RIFF file resolves to through WavExtractor.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("wav"),
                MediaFormat.createAudioFormat("audio/raw", 8000, 1), new byte[1600]);
        // MediaInfo(3000, 0) gives every source a 3000 ms duration and no preparation delay. This
        // is why the total time shows 00:03 and each idleFor(3100) covers exactly one completion.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        App.app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { started.add(a); }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivityStopped(Activity a) { started.remove(a); }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
    }

    @After
    public void tearDown() {
        // 播放管理器是进程内单例：每个测试从停止、默认无限循环开始
        AudioPlaybackManager.get().stop();
        AudioPlaybackManager.get().setLoopEnabled(true);
        AudioPlaybackManager.get().setReplayLimit(0);
    }

    // ---------- 任务 ----------

    @Test
    public void tabOpensFromBarAndBySwipeThenFolderIsCreatedAndOpened() {
        main = App.unlocked();
        ViewPager2 pager = main.findViewById(R.id.viewPager);
        // The bottom bar maps the audio tab to pager page 1 and the image tab to page 0.
        App.click(main, R.id.nav_audio);
        assertEquals(1, pager.getCurrentItem());
        App.click(main, R.id.nav_image);
        assertEquals(0, pager.getCurrentItem());
        pager.beginFakeDrag();
        // A negative drag of 70% of the width swipes toward the next page. idleFor then advances
        // the fake clock so the settle animation completes.
        pager.fakeDragBy(-pager.getWidth() * 0.7f);
        pager.endFakeDrag();
        idleFor(1000);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(main.getString(R.string.title_audio), text(R.id.tvTitle));

        // At the root of the tab, the add button opens the folder-name dialog. Confirming creates
        // files/hide_audio/Rock and shows the success toast.
        click(R.id.fabAdd);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dlg.findViewById(R.id.etFolderName)).setText("Rock");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(new File(main.getFilesDir(), "hide_audio/Rock").isDirectory());
        assertEquals(main.getString(R.string.folder_create_success, "Rock"), ShadowToast.getTextOfLatestToast());

        // Opening the new folder shows its name as the title, a count of 0 and the empty-folder
        // message. btnBack returns to the root title.
        tap("Rock");
        assertEquals("Rock", text(R.id.tvTitle));
        assertEquals(main.getString(R.string.dir_audio_count, "Rock", 0), text(R.id.tvFolderInfo));
        assertEquals(main.getString(R.string.no_audio_in_folder), text(R.id.tvEmptyContent));
        click(R.id.btnBack);
        assertEquals(main.getString(R.string.title_audio), text(R.id.tvTitle));
    }

    @Test
    public void importEncryptsPickedAudioAndStopsPastTheFreeQuota() throws Exception {
        main = App.unlocked();
        App.click(main, R.id.nav_audio);
        tap(main.getString(R.string.folder_default_audio));
        // 用户已允许“导入后删除源文件”所需的写权限
        shadowOf(App.app()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        File dir = main.getExternalFilesDir(null);
        File text = new File(dir, "notes.txt");
        Files.write(text.toPath(), "not audio".getBytes());
        // Two WAVs and a non-audio text file are picked. The done toast is expected to be
        // formatted with 2 and 1, so the text file is counted separately from the two imports.
        pick(wav(dir, "Rain.wav"), wav(dir, "Wind.wav"), text);
        // Captured before awaiting, because later dialogs would replace the latest-dialog
        // reference.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertNotNull(progress.findViewById(R.id.pbImportBar));
        String done = main.getString(R.string.import_done_count, 2, 1);
        await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(progress.isShowing());

        File hide = new File(main.getFilesDir(), "hide_audio");
        String[] names = hide.list((d, n) -> n.endsWith(".enc"));
        Arrays.sort(names);
        // The stored names carry a .m4a.aud.enc suffix rather than the source .wav extension.
        assertEquals("[Rain.m4a.aud.enc, Wind.m4a.aud.enc]", Arrays.toString(names));
        File plain = new File(main.getCacheDir(), "check");
        // Decrypting with AuthUtil.getPassword into a non-empty file shows that the import
        // encrypted the content under the account password.
        assertTrue(AesFileUtil.decryptFile(new File(hide, names[0]), plain, AuthUtil.getPassword(main)));
        assertTrue(plain.length() > 0);
        assertEquals(main.getString(R.string.dir_audio_count, main.getString(R.string.folder_default_audio), 2),
                text(R.id.tvFolderInfo));

        // 已有 20 首（免费上限）：再导入时弹出升级对话框，什么也不导入
        for (int i = 0; i < 18; i++) {
            // Two imported files plus 18 copies make 20, the count both numbers in the quota
            // message expect. The next pick is refused, and the count stays at 20.
            Files.copy(new File(hide, names[0]).toPath(), new File(hide, "Old" + i + ".m4a.aud.enc").toPath());
        }
        pick(wav(dir, "Extra.wav"));
        TextView exceed = ShadowDialog.getLatestDialog().findViewById(R.id.tvVipExceed);
        assertEquals(main.getString(R.string.vip_quota_exceed, main.getString(R.string.vip_quota_audio), 20, 20),
                exceed.getText().toString());
        assertEquals(20, hide.list((d, n) -> n.endsWith(".enc")).length);
    }

    @Test
    public void trackPlaysInAppPausesSeeksStopsAndPlaysAgainAfterPause() throws Exception {
        main = App.unlocked();
        // An empty folder seeds into hide_audio itself. Files there are listed under the default
        // folder that openDefaultFolder opens.
        seed("", "Song.wav");
        openDefaultFolder();
        tap("Song.wav");
        AudioPlaybackManager pm = AudioPlaybackManager.get();
        assertTrue(pm.isPlaying());
        assertEquals(View.VISIBLE, v(R.id.playbackBar).getVisibility());
        assertEquals("Song.wav", text(R.id.tvPlayingName));
        assertEquals("00:03", text(R.id.tvTotalTime));
        // Moving the clock 1.1 s lets the progress updater show one elapsed second.
        idleFor(1100);
        assertEquals("00:01", text(R.id.tvCurrentTime));

        click(R.id.btnPausePlay);
        assertTrue(pm.isPaused());
        assertEquals(main.getString(R.string.audio_play), v(R.id.btnPausePlay).getContentDescription());
        SeekBar seek = v(R.id.seekBarAudio);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seek).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seek);
        // fromUser is true, so releasing the bar seeks the paused player to 2000 ms. It stays
        // there because playback is paused.
        drag.onProgressChanged(seek, 2000, true);
        drag.onStopTrackingTouch(seek);
        // 松手后页面随即暂停（如翻到别的页）再回来：排队的进度通知不出错
        FragmentManager fm = main.getSupportFragmentManager();
        // commitNow applies each lifecycle cap synchronously, pausing and then resuming the
        // fragment around the queued seek callbacks.
        fm.beginTransaction().setMaxLifecycle(frag(), Lifecycle.State.STARTED).commitNow();
        App.idle();
        fm.beginTransaction().setMaxLifecycle(frag(), Lifecycle.State.RESUMED).commitNow();
        App.idle();
        assertEquals(2000, pm.getCurrentPosition());
        assertEquals("00:02", text(R.id.tvCurrentTime));
        click(R.id.btnPausePlay);
        assertTrue(pm.isPlaying());

        // 暂停后再点这一首：重新播放，解密出的临时文件还在
        click(R.id.btnPausePlay);
        tap("Song.wav");
        assertTrue(pm.isPlaying());
        File[] temps = tempDir().listFiles((d, n) -> n.startsWith("play_"));
        assertEquals(1, temps.length);
        assertTrue(temps[0].exists());

        // Stop ends both playing and paused states, hides the bar and deletes the decrypted copy.
        click(R.id.btnStopPlay);
        assertFalse(pm.isPlaying() || pm.isPaused());
        assertEquals(View.GONE, v(R.id.playbackBar).getVisibility());
        assertFalse(temps[0].exists());
    }

    @Test
    public void loopReplaysNTimesOrForeverAndShowsTheCount() throws Exception {
        main = App.unlocked();
        seed("", "Song.wav");
        openDefaultFolder();
        tap("Song.wav");
        click(R.id.btnLoopAudio);
        // Each idleFor(3100) passes one 3000 ms run. The counter reads ×1/2 after the first replay
        // and ×2/2 after the second. The next completion ends playback and hides the bar.
        choose("重播 2 次");
        idleFor(3100);
        assertEquals("×1/2", text(R.id.tvReplayCount));
        idleFor(3100);
        assertEquals("×2/2", text(R.id.tvReplayCount));
        idleFor(3100);
        assertFalse(AudioPlaybackManager.get().isPlaying());
        assertEquals(View.GONE, v(R.id.playbackBar).getVisibility());

        tap("Song.wav");
        click(R.id.btnLoopAudio);
        // With infinite looping, three completions leave it still playing, and the counter shows
        // ×3 with no limit part.
        choose("无限循环");
        for (int i = 0; i < 3; i++) idleFor(3100);
        assertTrue(AudioPlaybackManager.get().isPlaying());
        assertEquals(View.VISIBLE, v(R.id.tvReplayCount).getVisibility());
        assertEquals("×3", text(R.id.tvReplayCount));
    }

    @Test
    public void trackOpensWithAnotherAppThroughTheChooser() throws Exception {
        main = App.unlocked();
        byte[] plain = Files.readAllBytes(seed("", "Song.wav").toPath());
        // Four zero bytes stand in for a damaged file that is expected to fail decryption.
        Files.write(new File(main.getFilesDir(), "hide_audio/Bad.wav.aud.enc").toPath(), new byte[4]);
        openDefaultFolder();
        App.addViewerApp("audio/*");
        longPress("Song.wav");
        more(R.string.open_as);
        // The chooser wraps an ACTION_VIEW intent whose content URI comes from the app's
        // FileProvider with a read grant.
        Intent chooser = startedIntent();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(main.getPackageName() + ".fileprovider", view.getData().getAuthority());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The provider path's /cache/ prefix maps back to a file under the cache directory. That
        // file must sit in the temp decrypt folder and equal the plaintext byte for byte.
        File copy = new File(main.getCacheDir(), view.getData().getPath().replaceFirst("^/cache/", ""));
        assertEquals(tempDir(), copy.getParentFile());
        assertTrue(Arrays.equals(plain, Files.readAllBytes(copy.toPath())));

        // 损坏、解不出来的文件：打开与分享都提示失败，什么也不交出
        click(R.id.btnSelCancel);
        longPress("Bad.wav");
        more(R.string.open_as);
        assertEquals(main.getString(R.string.open_fail), ShadowToast.getTextOfLatestToast());
        more(R.string.share);
        assertEquals(main.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
        // The chooser was already consumed above, so any intent here would come from the failed
        // open or share.
        assertNull(startedIntent());
    }

    @Test
    public void leavingTheAppStopsPlaybackAndDeletesCopiesHandedToOtherApps() throws Exception {
        main = App.unlocked();
        seed("", "Song.wav");
        seed("", "Other.wav");
        openDefaultFolder();
        App.addViewerApp("audio/*");
        // 设置里选了“外部播放器”：交给别的应用播放
        SettingsUtil.setPlayInternal(main, false);
        tap("Other.wav");
        Intent view = startedIntent();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        File handed = tempDir().listFiles((d, n) -> n.startsWith("play_Other"))[0];
        SettingsUtil.setPlayInternal(main, true);
        tap("Song.wav");
        File playing = tempDir().listFiles((d, n) -> n.startsWith("play_Song"))[0];
        assertTrue(AudioPlaybackManager.get().isPlaying());
        idleFor(1000);
        // After a second of internal playback the handed copy still exists, so playing another
        // track does not remove it.
        assertTrue(handed.exists());

        // 回到桌面：每个页面都停止
        for (Activity a : started.toArray(new Activity[0])) {
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        }
        // Lets work posted or delayed by the stops run. Then playback must be over and both the
        // handed and the playing copies deleted.
        idleFor(700);
        assertFalse(AudioPlaybackManager.get().isPlaying());
        assertFalse(handed.exists());
        assertFalse(playing.exists());
    }

    @Test
    public void selectionTapsCountAndRenameDetailsShareBatchRenameWork() throws Exception {
        main = App.unlocked();
        for (String n : new String[]{"A.wav", "B.wav", "C.wav"}) seed("", n);
        openDefaultFolder();
        // A long press enters selection with one item, and further taps toggle membership. With
        // all three selected, the select-all icon takes the green tint; tapping B and C again
        // drops back to one.
        longPress("A.wav");
        assertEquals(selected(1), text(R.id.tvTitle));
        tap("B.wav");
        assertEquals(selected(2), text(R.id.tvTitle));
        tap("C.wav");
        assertEquals(selected(3), text(R.id.tvTitle));
        int green = main.getColor(R.color.cfg_green);
        assertEquals(green, ((android.widget.ImageView) v(R.id.btnSelSelectAll)).getImageTintList().getDefaultColor());
        tap("B.wav");
        tap("C.wav");
        assertEquals(selected(1), text(R.id.tvTitle));

        more(R.string.details);
        File hide = new File(main.getFilesDir(), "hide_audio");
        // The details dialog must show the absolute path of the encrypted file, found by joining
        // the text of every TextView in it.
        assertTrue(allText(ShadowDialog.getLatestDialog()).contains(new File(hide, "A.wav.aud.enc").getAbsolutePath()));
        ShadowDialog.getLatestDialog().dismiss();

        more(R.string.rename);
        AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in the dialog holds the new name. The stored file keeps its
        // .wav.aud.enc suffix after renaming.
        all(dlg.getWindow().getDecorView(), EditText.class).get(0).setText("Alpha");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(new File(hide, "Alpha.wav.aud.enc").exists());
        assertEquals(main.getString(R.string.rename_done), ShadowToast.getTextOfLatestToast());

        click(R.id.btnSelSelectAll);
        assertEquals(selected(3), text(R.id.tvTitle));
        more(R.string.share);
        Intent send = startedIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("audio/*", send.getType());
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        more(R.string.batch_rename);
        dlg = (AlertDialog) ShadowDialog.getLatestDialog();
        // Batch rename numbers the selected files from 1 under the new base name, keeping each
        // .wav.aud.enc suffix. hide.list() also returns folders, but here the folder holds only
        // these files.
        all(dlg.getWindow().getDecorView(), EditText.class).get(0).setText("Track");
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        String[] names = hide.list();
        Arrays.sort(names);
        assertEquals("[Track1.wav.aud.enc, Track2.wav.aud.enc, Track3.wav.aud.enc]", Arrays.toString(names));
        assertEquals(main.getString(R.string.batch_rename_done, 3), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionMovesExportsToMusicAndDeletesToTrash() throws Exception {
        main = App.unlocked();
        for (String n : new String[]{"A.m4a", "B.m4a", "C.m4a"}) seed("", n);
        // seed leaves the unencrypted WAV in the cache directory under the track's name. This
        // gives the bytes the export must reproduce.
        byte[] plainB = Files.readAllBytes(new File(main.getCacheDir(), "B.m4a").toPath());
        // Created on disk directly, so Rock is offered as a move target without going through the
        // dialog.
        new File(main.getFilesDir(), "hide_audio/Rock").mkdirs();
        openDefaultFolder();
        File hide = new File(main.getFilesDir(), "hide_audio");
        File trash = new File(main.getFilesDir(), "trash");

        longPress("A.m4a");
        more(R.string.move_selected);
        choose("Rock");
        assertTrue(new File(hide, "Rock/A.m4a.aud.enc").exists());
        // The move toast is expected to be formatted with 1 and 0 after one track lands in
        // hide_audio/Rock.
        assertEquals(main.getString(R.string.move_selected_done, 1, 0), ShadowToast.getTextOfLatestToast());

        ByteArrayOutputStream exported = new ByteArrayOutputStream();
        // The first insert into the audio collection is expected to return id 1. The export's
        // output stream then writes into exported, where its bytes can be compared.
        shadowOf(main.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/1"), exported);
        longPress("B.m4a");
        more(R.string.restore_to_phone);
        choose("Music/隐身音频");
        String done = main.getString(R.string.unhide_done, 1);
        await(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Arrays.equals(plainB, exported.toByteArray()));
        // The export records the chosen relative path and the display name without .aud.enc. The
        // encrypted original ends up in files/trash.
        ContentValues cv = shadowOf(main.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("Music/隐身音频", cv.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("B.m4a", cv.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertTrue(new File(trash, "B.m4a.aud.enc").exists());

        longPress("C.m4a");
        // Deleting after confirmation moves C to trash. The default folder is then empty, so the
        // empty message shows.
        more(R.string.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(new File(trash, "C.m4a.aud.enc").exists());
        assertEquals(main.getString(R.string.delete_selected_done, 1), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, v(R.id.tvEmptyContent).getVisibility());

        // 文件夹菜单“取消隐藏”：导出后移入回收站，空文件夹删除
        shadowOf(main.getContentResolver()).registerOutputStream(
                Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/2"), new ByteArrayOutputStream());
        click(R.id.btnBack);
        // Each folder card has its own menu button, which opens a popup window whose content is
        // the ListView of actions.
        item("Rock").findViewById(R.id.btnFolderMenu).performClick();
        App.idle();
        pickRow((ListView) shadowOf(App.app()).getLatestPopupWindow().getContentView(),
                main.getString(R.string.folder_unhide));
        choose("Music/隐身音频");
        String unhidden = main.getString(R.string.folder_unhide_done, 1);
        await(() -> unhidden.equals(ShadowToast.getTextOfLatestToast()));
        // A, moved into Rock earlier, is exported and trashed, and the emptied Rock folder is
        // removed.
        assertTrue(new File(trash, "A.m4a.aud.enc").exists());
        assertFalse(new File(hide, "Rock").exists());
    }

    @Test
    public void searchOpensTheFolderAndSortAndListModeAreRemembered() throws Exception {
        main = App.unlocked();
        // One track sits in Rock and two in the root, so the search list starts with three results
        // across folders.
        seed("Rock", "Drums.wav");
        seed("", "A.wav");
        seed("", "B.wav");
        App.click(main, R.id.nav_audio);
        click(R.id.btnSearch);
        Dialog search = ShadowDialog.getLatestDialog();
        RecyclerView results = search.findViewById(R.id.rvResults);
        // Results load in the background, so the test polls until all three are listed.
        await(() -> results.getAdapter().getItemCount() == 3);
        ((TextView) search.findViewById(R.id.etSearch)).setText("drum");
        App.idle();
        assertEquals(1, results.getAdapter().getItemCount());
        results.getChildAt(0).performClick();
        App.idle();
        assertEquals("Rock", text(R.id.tvTitle));
        click(R.id.btnBack);

        openDefaultFolder();
        click(R.id.btnSort);
        choose(main.getString(R.string.sort_asc_name));
        // Name sorting gives A then B ascending and B then A descending, read in display order
        // through names().
        assertEquals("[A.wav, B.wav]", names().toString());
        click(R.id.btnSort);
        choose(main.getString(R.string.sort_desc_name));
        assertEquals("[B.wav, A.wav]", names().toString());
        // Switching to list mode means rows expose tvFileName, which is the fallback names() uses.
        click(R.id.btnToggleView);
        assertNotNull(item("B.wav").findViewById(R.id.tvFileName));

        // 重新打开主页面：仍在音频页，列表样式与排序不变
        main = (MainActivity) App.start(new Intent(main, MainActivity.class));
        // The default folder appears as a row (tvRowName), which shows list mode survived the
        // relaunch.
        assertNotNull(item(main.getString(R.string.folder_default_audio)).findViewById(R.id.tvRowName));
        tap(main.getString(R.string.folder_default_audio));
        assertEquals("[B.wav, A.wav]", names().toString());
    }

    // ---------- 辅助 ----------

    private Fragment frag() {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Returns the first AudioFragment whose view exists. It throws if the tab has not
            // built its view yet.
            if (f instanceof AudioFragment && f.getView() != null) return f;
        }
        throw new AssertionError("audio tab not shown");
    }

    private <T extends View> T v(int id) {
        // The cast to T is unchecked, so asking for the wrong view type fails with
        // ClassCastException at the caller.
        return frag().requireView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private void click(int id) {
        v(id).performClick();
        App.idle();
    }

    /** 列表中显示名为 name 的一项（文件夹卡片、文件行或网格） */
    private View item(String name) {
        // Idling first lets pending adapter changes lay out. Only attached children are searched,
        // so an item scrolled off screen is reported missing.
        App.idle();
        RecyclerView rv = v(R.id.rvContent);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            for (int id : new int[]{R.id.tvFolderName, R.id.tvRowName, R.id.tvFileName, R.id.tvGridName}) {
                TextView tv = c.findViewById(id);
                if (tv != null && name.contentEquals(tv.getText())) return c;
            }
        }
        throw new AssertionError("no item " + name);
    }

    private void tap(String name) {
        item(name).performClick();
        App.idle();
    }

    private void openDefaultFolder() {
        App.click(main, R.id.nav_audio);
        tap(main.getString(R.string.folder_default_audio));
    }

    /** 以前导入过的曲目：自制的 WAV 加密放进 hide_audio/folder */
    private File seed(String folder, String name) throws Exception {
        // An empty folder resolves to hide_audio itself. The returned plaintext file stays in the
        // cache directory under name.
        File dir = new File(main.getFilesDir(), "hide_audio/" + folder);
        dir.mkdirs();
        File plain = wav(main.getCacheDir(), name);
        assertTrue(AesFileUtil.encryptFile(plain, new File(dir, name + ".aud.enc"), AuthUtil.getPassword(main)));
        return plain;
    }

    /** 页面刚启动的 Intent（由 Activity 或 Fragment 发出） */
    private Intent startedIntent() {
        Intent i = shadowOf(main).getNextStartedActivity();
        // Each call consumes the intent it returns. The activity's queue is checked before the
        // application's, because a fragment may launch through either.
        return i != null ? i : shadowOf(App.app()).getNextStartedActivity();
    }

    private File tempDir() {
        return AesFileUtil.getTempDecryptDir(main);
    }

    private String selected(int n) {
        return main.getString(R.string.select_count, n);
    }

    private List<String> names() {
        App.idle();
        List<String> out = new ArrayList<>();
        RecyclerView rv = v(R.id.rvContent);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.tvGridName);
            // Grid items carry tvGridName and list rows carry tvFileName. A child with neither
            // leads to a NullPointerException.
            if (tv == null) tv = rv.getChildAt(i).findViewById(R.id.tvFileName);
            out.add(tv.getText().toString());
        }
        return out;
    }

    private void longPress(String name) {
        item(name).performLongClick();
        App.idle();
    }

    /** 标题栏“更多”弹出菜单里点 title 这一项 */
    private void more(int title) {
        click(R.id.btnMore);
        // The popup's first ListView, found depth-first, holds the menu rows.
        ListView list = all(shadowOf(App.app()).getLatestPopupWindow().getContentView(), ListView.class).get(0);
        pickRow(list, main.getString(title));
    }

    /** 最近弹出的列表对话框里选中 label 这一行 */
    private void choose(String label) {
        pickRow(all(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0), label);
    }

    private static void pickRow(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            // Rows may be MenuItems, compared by title, or plain objects, compared by
            // String.valueOf. The first exact match is clicked with a null view and its position
            // as id; with no match the check fails.
            String t = row instanceof MenuItem ? ((MenuItem) row).getTitle().toString() : String.valueOf(row);
            if (label.equals(t)) {
                list.performItemClick(null, i, i);
                App.idle();
                return;
            }
        }
        fail("no row " + label);
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        // Collects matches depth-first in pre-order, with the root before its children.
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(all(g.getChildAt(i), type));
        }
        return out;
    }

    private static String allText(Dialog d) {
        StringBuilder sb = new StringBuilder();
        for (TextView tv : all(d.getWindow().getDecorView(), TextView.class)) sb.append(tv.getText()).append('\n');
        return sb.toString();
    }

    /** 添加按钮 → 底部菜单“添加音频” → 系统选择器里选中这些文件 */
    private void pick(File... files) {
        click(R.id.fabAdd);
        // The add button opens the bottom sheet at folder level, and rowButton is its add-audio
        // entry.
        ShadowDialog.getLatestDialog().findViewById(R.id.rowButton).performClick();
        App.idle();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // 系统文件选择器（照片选择器选不了音频）
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, App.picked(files));
        App.idle();
    }

    /** 0.2 秒 440 Hz 的 16 位单声道 WAV */
    private static File wav(File dir, String name) throws IOException {
        // 1600 samples at 8000 Hz last 0.2 s. The data is 3200 bytes, and with the 44-byte header
        // the file is 3244 bytes. The RIFF size 36 + 3200 = 3236 is the file length minus 8. The
        // fmt fields are PCM format 1, one channel, 8000 Hz, byte rate 16000 = 8000 × 2, block
        // align 2 and 16 bits.
        int n = 1600;
        ByteBuffer b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(n * 2);
        // Samples a 440 Hz sine at 8000 Hz with amplitude 8000, well inside the 16-bit range of
        // ±32767.
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000)));
        File f = new File(dir, name);
        Files.write(f.toPath(), b.array());
        return f;
    }

    private static void idleFor(long ms) {
        // Advances the main looper's fake clock by ms and runs every task that falls due,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** 后台线程（导入、导出）做完后才成立的条件 */
    private static void await(BooleanSupplier cond) {
        // Allows 30 s of real time, measured with nanoTime. Each round idles the main looper so
        // callbacks posted by worker threads run, then sleeps 20 ms to give those threads time. An
        // interrupt is rethrown as IllegalStateException.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!cond.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out");
            App.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

/*
 * Shows the videos of one folder as horizontally swiped pages, each with its own player, zoom
 * container, seek bar, loop switch and orientation and full-screen controls, plus a menu of file
 * actions for the video on screen. onCreate scans the folder into videoList, and the adapter,
 * title and every menu action read videoList and currentIndex; after a rename, trash or move the
 * list is rebuilt, then the adapter is notified, the pager repositioned and the title refreshed,
 * in that order. Each bind decrypts .enc sources into play_ copies and probes their dimensions on
 * a single background thread, then hands the result to the main thread. onDestroy stops that
 * thread and deletes every play copy recorded in playFiles.
 */
package com.elrinor.protectedgallery;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 视频详情：ViewPager2 多视频左右切换 + 缩放容器 + 播放控制 + 系统 PopupMenu。
 */
public class VideoDetailActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private TextView tvTitle;
    private ImageButton btnBack;
    private ImageButton btnMore;
    private View topBar;

    /**
     * Folder whose videos are paged; it is also the parent for renamed files and the .cover file,
     * and is excluded from the move targets.
     */
    private File currentDir;
    /**
     * Replaced by a new sorted list whenever collectVideos scans a folder, so code must read the
     * field each time rather than keep a reference; the adapter's item count and positions come
     * from it.
     */
    private List<File> videoList = new ArrayList<>();
    private String password;
    /**
     * Index of the visible page in videoList, kept in step by onPageSelected; getCurrentFile
     * returns null when it is out of range.
     */
    private int currentIndex = 0;

    /** 每个视频页面的独立循环播放开关，按视频文件的绝对路径存储（删除、移动、改名后不错位） */
    private final Map<String, Boolean> loopStates = new HashMap<>();
    /**
     * Keyed by the source file's absolute path; true means wider than tall. It is written from the
     * background probe and from onPrepared on the main thread, hence the concurrent map; a missing
     * key means not yet known.
     */
    private final Map<String, Boolean> landscapeCache = new ConcurrentHashMap<>();
    /**
     * Paths already queued for a dimension probe, shared with the background thread.
     */
    private final Set<String> probedFiles = ConcurrentHashMap.newKeySet();
    /** 本页解密出的全部明文副本（play_ 文件），含之后移出列表的视频的副本；onDestroy 全部删除 */
    private final Set<File> playFiles = ConcurrentHashMap.newKeySet();
    /**
     * A single thread runs the page decryptions and metadata probes one at a time, off the main
     * thread.
     */
    private final ExecutorService probeExecutor =
            Executors.newSingleThreadExecutor();

    /** 顶部栏可见性（进入默认 true，由全屏按钮切换） */
    private boolean barsVisible = true;

    /**
     * 播放控制条的可见性。
     * 单击页面切换，全屏按钮同步为顶部栏可见性；onBindViewHolder 读取此状态。
     */
    private boolean pageChromeVisible = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);

        viewPager = findViewById(R.id.viewPager);
        tvTitle = findViewById(R.id.tvTitle);
        btnBack = findViewById(R.id.btnBack);
        btnMore = findViewById(R.id.btnMore);
        topBar = findViewById(R.id.topBar);

        // path names the video to open first; dir, when given, names the folder whose videos are
        // paged.
        final String path = getIntent().getStringExtra("path");
        final String dir = getIntent().getStringExtra("dir");
        final File targetFile = new File(path);

        // 未传入 dir 时使用文件所在目录
        currentDir = TextUtils.isEmpty(dir) ? targetFile.getParentFile() : new File(dir);
        // The same password is used for every decryption done by resolvePlayFile.
        password = AuthUtil.getPassword(this);

        // Must run before the adapter is set, since the adapter's count and the starting page come
        // from videoList and currentIndex.
        collectVideos(targetFile);

        VideoPagerAdapter adapter = new VideoPagerAdapter();
        viewPager.setAdapter(adapter);
        // false jumps straight to the starting page without a scroll animation.
        viewPager.setCurrentItem(currentIndex, false);
        updateTitle();

        // The menu actions, the title and the single-tap check on a page all read currentIndex, so
        // it follows every page change.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                currentIndex = position;
                updateTitle();
            }
        });

        btnBack.setOnClickListener(v -> finish());
        btnMore.setOnClickListener(this::showFileMenu);

        // ── 沉浸式隐藏/显示 ──
        topBarOriginalPaddingTop = (topBar != null) ? topBar.getPaddingTop() : 0;
        statusBarHeight = getStatusBarHeight();
        setTopBarVisible(true);
    }

    /** 顶栏原始 padding-top */
    private int topBarOriginalPaddingTop = 0;
    /** 系统状态栏高度 */
    private int statusBarHeight = 0;

    /**
     * Looks up the platform dimension named status_bar_height; 0 when the resource id is not
     * found, in which case the top bar gets no extra padding.
     */
    private int getStatusBarHeight() {
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? getResources().getDimensionPixelSize(resId) : 0;
    }

    // ── 工具方法 ────────────────────────────────────────────────

    /** 全屏按钮点击时切换顶栏的隐藏/显示 */
    void toggleTopBar() {
        // barsVisible holds the current state, so each call shows a hidden bar or hides a shown
        // one.
        setTopBarVisible(!barsVisible);
    }

    /** 设置顶部栏可见性（设为不可见时用系统 IMMERSIVE_STICKY 隐藏状态栏） */
    private void setTopBarVisible(boolean visible) {
        barsVisible = visible;
        if (topBar != null) {
            topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            if (visible) {
                // padding-top = 原始值 + 状态栏高度
                topBar.setPadding(topBar.getPaddingLeft(),
                        topBarOriginalPaddingTop + statusBarHeight,
                        topBar.getPaddingRight(),
                        topBar.getPaddingBottom());
            } else {
                // 隐藏时恢复原始 padding（状态栏由 IMMERSIVE_STICKY 接管）
                topBar.setPadding(topBar.getPaddingLeft(),
                        topBarOriginalPaddingTop,
                        topBar.getPaddingRight(),
                        topBar.getPaddingBottom());
            }
        }
        // 底部控制条由 syncPageChrome() 独立控制
        setImmersiveMode(!visible);
    }

    /**
     * Hiding also hides the navigation bar; IMMERSIVE_STICKY lets a swipe show the system bars
     * briefly without clearing these flags. The visible case keeps LAYOUT_FULLSCREEN, so content
     * stays laid out under the status bar, which is why the top bar then adds the status bar
     * height to its padding.
     */
    private void setImmersiveMode(boolean immersive) {
        // 全隐藏模式：IMMERSIVE_STICKY + FULLSCREEN + HIDE_NAV；否则内容仍延伸到状态栏下
        int uiOptions = immersive
                ? (View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                : (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /** 扫描同目录下所有视频文件，按文件名排序 */
    private void collectVideos(File targetFile) {
        // With no usable folder the pager holds only the requested file.
        if (currentDir == null || !currentDir.isDirectory()) {
            videoList.add(targetFile);
            currentIndex = 0;
            return;
        }
        // listFiles returns null when the folder cannot be read; that case and an empty result
        // both fall back to the requested file alone.
        File[] files = currentDir.listFiles(f -> f.isFile() && isVideoFile(f));
        if (files == null || files.length == 0) {
            videoList.add(targetFile);
            currentIndex = 0;
            return;
        }
        // Plain String order is case-sensitive, so "B.mp4" sorts before "a.mp4".
        Arrays.sort(files, Comparator.comparing(File::getName));
        videoList = new ArrayList<>(Arrays.asList(files));
        // indexOf compares File paths; if the requested file is not found (-1), the pager starts
        // at the first video.
        currentIndex = Math.max(0, videoList.indexOf(targetFile));
    }

    private boolean isVideoFile(File f) {
        String name = f.getName().toLowerCase(Locale.ROOT);
        // Rich-text notes are rejected before the extension check, so a note is excluded even when
        // it ends in .enc.
        if (EncFileAdapter.isRichTextNote(f)) return false;
        // .enc 也算：resolvePlayFile() 会先解密到临时目录 play_<name>，再用 VideoView 播放
        return name.endsWith(".mp4") || name.endsWith(".3gp") || name.endsWith(".mkv")
                || name.endsWith(".mov") || name.endsWith(".avi") || name.endsWith(".webm")
                || name.endsWith(".m4v") || name.endsWith(".enc");
    }

    private File getCurrentFile() {
        if (currentIndex < 0 || currentIndex >= videoList.size()) return null;
        return videoList.get(currentIndex);
    }

    /** 顶部标题：多视频时显示"1 / 12  文件名"，单视频退化为纯文件名 */
    private void updateTitle() {
        File f = getCurrentFile();
        if (f == null) {
            tvTitle.setText("");
            return;
        }
        // Example: the third of twelve videos, stored as clip.mp4.enc, is titled "3 / 12
        // clip.mp4".
        String name = strippedFileName(f);
        if (videoList.size() > 1) {
            tvTitle.setText((currentIndex + 1) + " / " + videoList.size() + "  " + name);
        } else {
            tvTitle.setText(name);
        }
    }

    /** 返回实际播放用文件：.enc → 临时解密目录/play_<去.enc 后的文件名>，明文直接返回原文件 */
    private File resolvePlayFile(File src) {
        if (src == null) return null;
        if (src.getName().toLowerCase(Locale.ROOT).endsWith(".enc")) {
            File cacheDir = AesFileUtil.getTempDecryptDir(this);
            // mkdirs is attempted only when the folder is missing; its result is not checked, and
            // a failed decrypt then yields null.
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // The temp name is "play_" plus the name without .enc. It is recorded before
            // decrypting, so onDestroy deletes it even after the video leaves the list.
            File playFile = new File(cacheDir, "play_" + strippedFileName(src));
            // Two sources with the same stripped name, such as a.mp4 and a.mp4.enc, would map to
            // the same play_a.mp4 copy.
            playFiles.add(playFile);
            try {
                // Every bind of an encrypted page decrypts again into the same play file,
                // overwriting the previous copy. A false result (no IV) means no usable copy.
                return AesFileUtil.decryptFile(src, playFile, password) ? playFile : null;
            } catch (Exception e) {
                return null;
            }
        }
        return src;
    }

    /**
     * 去掉 .enc 后的原始文件名。
     */
    private String strippedFileName(File f) {
        String name = f.getName();
        // Drops the last four characters, so "clip.mp4.enc" becomes "clip.mp4"; a name that is
        // just ".enc" would strip to empty and the stored name is returned instead.
        if (name.toLowerCase().endsWith(".enc")) name = name.substring(0, name.length() - 4);
        return name.isEmpty() ? f.getName() : name;
    }

    /** 根据扩展名猜 MIME type，给"打开方式"使用 */
    private String guessMimeType(File f) {
        String name = strippedFileName(f);
        int dot = name.lastIndexOf('.');
        String ext = (dot >= 0) ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return TextUtils.isEmpty(mime) ? "video/*" : mime;
    }

    /**
     * 探测视频是否横屏（{@code width > height}，已考虑 {@code METADATA_KEY_VIDEO_ROTATION}）。
     * 失败或尺寸未知均返回 {@code null}。
     */
    private Boolean detectLandscape(File videoFile) {
        // Metadata is read from the decrypted play file, since the stored .enc file is not a
        // playable container.
        MediaMetadataRetriever r = new MediaMetadataRetriever();
        try {
            r.setDataSource(videoFile.getAbsolutePath());
            String wStr = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String hStr = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (wStr == null || hStr == null) return null;
            int w = Integer.parseInt(wStr);
            int h = Integer.parseInt(hStr);
            int rot = 0;
            String rotStr = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            if (rotStr != null) rot = Integer.parseInt(rotStr);
            // A stored 1920x1080 frame with rotation 90 is shown as 1080x1920, so after the swap
            // it counts as portrait and false is returned; a square frame also returns false.
            if (rot == 90 || rot == 270) {
                int tmp = w; w = h; h = tmp;
            }
            if (w <= 0 || h <= 0) return null;
            return w > h;
        } catch (Throwable ignored) {
            return null;
        } finally {
            // release runs on every path, including early returns, freeing the retriever's native
            // resources.
            try { r.release(); } catch (Throwable ignored) {}
        }
    }

    /** 使用缓存查询视频是否横屏；缓存未命中（异步探测未完成或失败）回退 false。 */
    private boolean isLandscapeVideoAt(int position) {
        if (position < 0 || position >= videoList.size()) return false;
        // Until a probe or onPrepared has stored a value, the video counts as portrait.
        Boolean cached = landscapeCache.get(videoList.get(position).getAbsolutePath());
        return cached != null && cached;
    }

    /**
     * 锁定详情页方向。
     * - landscape=true:  SCREEN_ORIENTATION_SENSOR_LANDSCAPE（横屏，可在两个横向间随传感器旋转）
     * - landscape=false: SCREEN_ORIENTATION_PORTRAIT（锁定竖屏）
     */
    private void lockOrientation(boolean landscape) {
        int target = landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Skipping a request equal to the current one avoids asking the system to re-apply an
        // orientation that is already set.
        if (getRequestedOrientation() == target) return;
        try {
            setRequestedOrientation(target);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 当前界面是横屏 → 锁定竖屏；竖屏 → 锁定横屏。
     */
    private void toggleScreenOrientation() {
        // Uses the orientation actually displayed, not the requested one: a landscape screen is
        // locked to portrait and any other state to sensor landscape.
        int current = getResources().getConfiguration().orientation;
        lockOrientation(current != Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Example: 125000 ms is 125 s, formatted "2:05"; minutes are not wrapped into hours, so
     * 3725000 ms gives "62:05".
     */
    private static String formatTime(int millis) {
        int totalSec = millis / 1000;
        int min = totalSec / 60;
        int sec = totalSec % 60;
        return min + ":" + String.format(Locale.US, "%02d", sec);
    }

    // ── 文件操作 ────────────────────────────────────────────────

    private void showFileMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        // Item ids 1 to 7 are matched by the click listener below; the fourth argument sets the
        // display order.
        popup.getMenu().add(0, 1, 0, R.string.open_as);
        popup.getMenu().add(0, 2, 1, R.string.rename);
        popup.getMenu().add(0, 3, 2, R.string.export_to_gallery);
        popup.getMenu().add(0, 4, 3, R.string.delete);
        popup.getMenu().add(0, 5, 4, R.string.move_to);
        popup.getMenu().add(0, 6, 5, R.string.set_as_cover);
        popup.getMenu().add(0, 7, 6, R.string.details);
        popup.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == 1) { openAs(); return true; }
            if (id == 2) { renameFile(); return true; }
            if (id == 3) { exportFile(); return true; }
            if (id == 4) { deleteFile(); return true; }
            if (id == 5) { moveFile(); return true; }
            if (id == 6) { setAsCover(); return true; }
            if (id == 7) { showDetails(); return true; }
            return false;
        });
        popup.show();
    }

    private void openAs() {
        File f = getCurrentFile();
        if (f == null) return;
        // For an .enc source this decrypts again, on the calling main thread, into the same play_
        // copy the page uses; that copy is then shared through a content URI with a read grant.
        File playFile = resolvePlayFile(f);
        if (playFile == null) {
            Toast.makeText(this, R.string.open_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // The FileProvider authority is the app's package name plus ".fileprovider".
        Uri uri = FileProvider.getUriForFile(this,
                getPackageName() + ".fileprovider", playFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, guessMimeType(f));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // resolveActivity returns null when no installed app handles the data and type, which is
        // reported as a failure instead of starting the chooser.
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, getString(R.string.open_as)));
        } else {
            Toast.makeText(this, R.string.open_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void renameFile() {
        File f = getCurrentFile();
        if (f == null) return;
        // 与视频页的重命名相同：只改显示名，存储名由 rebuildEncName 重建，笔记随之改名
        String encName = f.getName();
        // The dialog edits the name from ImageUtil.displayNameNoExt; the new stored name is built
        // from the typed text and the old stored name by ImageUtil.rebuildEncName.
        String pureName = ImageUtil.displayNameNoExt(encName);
        EditText et = new EditText(this);
        et.setText(pureName);
        et.setSelection(pureName.length());
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.rename).setView(et)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    String newPure = et.getText().toString().trim();
                    // An empty or unchanged name closes the dialog without doing anything.
                    if (TextUtils.isEmpty(newPure) || newPure.equals(pureName)) return;
                    File target = new File(currentDir, ImageUtil.rebuildEncName(newPure, encName));
                    // An existing file with the target name is never overwritten; that case and a
                    // failed rename both end with the failure toast.
                    if (target.exists() || !EncFileAdapter.renameFileWithCompanion(f, target)) {
                        Toast.makeText(this, R.string.rename_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 重新按名字排序，停在改名后的视频上
                    collectVideos(target);
                    viewPager.getAdapter().notifyDataSetChanged();
                    viewPager.setCurrentItem(currentIndex, false);
                    updateTitle();
                    Toast.makeText(this, R.string.rename_done, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null).create();
        dlg.show();
        FontCtl.apply(dlg);
    }

    private void exportFile() {
        File f = getCurrentFile();
        if (f == null) return;
        // 按视频导出（MediaStore.Video），与视频页的导出相同
        boolean ok = ImageUtil.exportEncFileToSystem(this, f, ImageUtil.TYPE_VIDEO, "Movies/隐身视频");
        Toast.makeText(this,
                ok ? R.string.export_success : R.string.export_fail,
                Toast.LENGTH_SHORT).show();
    }

    private void deleteFile() {
        File f = getCurrentFile();
        if (f == null) return;
        // 删除语义：移入回收站
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_to_trash_title)
                .setMessage(R.string.delete_to_trash_msg)
                .setPositiveButton(R.string.trash_move_in, (d, w) -> {
                    // moveToTrash reports how many files it moved; anything above zero counts as
                    // success.
                    boolean ok = ImageUtil.moveToTrash(this, f) > 0;
                    Toast.makeText(this,
                            ok ? R.string.trash_move_done_single : R.string.trash_move_fail,
                            Toast.LENGTH_SHORT).show();
                    // The page is removed only after a successful move, so a failure leaves the
                    // list and pager unchanged.
                    if (ok) removeFromList(f);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** 从列表移除（移入回收站或移到别的文件夹后）；列表为空时关闭页面。 */
    private void removeFromList(File f) {
        // remove matches by File path. Example: with three videos and the last one (index 2)
        // removed, the size is 2 and currentIndex is clamped to 1, the new last page; removing
        // index 0 keeps 0, now showing the former second video.
        videoList.remove(f);
        if (currentIndex >= videoList.size()) currentIndex = videoList.size() - 1;
        if (currentIndex < 0) currentIndex = 0;
        // With nothing left the screen closes before the adapter or title are touched.
        if (videoList.isEmpty()) {
            finish();
            return;
        }
        viewPager.getAdapter().notifyDataSetChanged();
        viewPager.setCurrentItem(Math.min(currentIndex, videoList.size() - 1), false);
        updateTitle();
    }

    /** 与视频页的移动相同：目标为除当前文件夹外的默认文件夹与各子文件夹，同名文件存在时失败。 */
    private void moveFile() {
        File f = getCurrentFile();
        if (f == null) return;
        // Targets are the default hide_video folder under the app's files directory and its direct
        // subfolders, excluding the current folder; if the current folder is the default one and
        // it has no subfolders, the dialog has no items.
        File hideDir = new File(getFilesDir(), "hide_video");
        List<File> targets = new ArrayList<>();
        if (!hideDir.equals(currentDir)) targets.add(hideDir);
        File[] dirs = hideDir.listFiles(d -> d.isDirectory() && !d.equals(currentDir));
        if (dirs != null) targets.addAll(Arrays.asList(dirs));
        String[] names = new String[targets.size()];
        for (int i = 0; i < names.length; i++) {
            // The default folder is labelled with a string resource, the others by their folder
            // name.
            names[i] = targets.get(i).equals(hideDir) ? getString(R.string.folder_default_video) : targets.get(i).getName();
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.move_to)
                .setItems(names, (d, which) -> {
                    // The file keeps its name in the destination; an existing file of that name
                    // makes the move fail instead of replacing it.
                    File dest = new File(targets.get(which), f.getName());
                    boolean ok = !dest.exists() && EncFileAdapter.renameFileWithCompanion(f, dest);
                    Toast.makeText(this, ok ? R.string.move_done_single : R.string.move_fail,
                            Toast.LENGTH_SHORT).show();
                    if (ok) removeFromList(f);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void setAsCover() {
        File f = getCurrentFile();
        if (f == null) return;
        // The folder's .cover file is created or truncated and holds the stored file name followed
        // by a newline.
        File cover = new File(currentDir, ".cover");
        FileOutputStream fos;
        try {
            // If the write throws, the stream is closed here and the error rethrown, so the outer
            // catch shows the failure toast; a close error is attached as suppressed.
            fos = new FileOutputStream(cover);
            try {
                // 写入相对文件名
                fos.write((f.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (Throwable t) {
                try {
                    fos.close();
                } catch (Throwable closeError) {
                    t.addSuppressed(closeError);
                }
                throw t;
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.cover_set_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // 写入成功后关闭失败不影响结果
        try {
            fos.close();
        } catch (Exception ignored) {
        }
        Toast.makeText(this, R.string.cover_set_done, Toast.LENGTH_SHORT).show();
    }

    private void showDetails() {
        File f = getCurrentFile();
        if (f == null) return;
        // lastModified is shown in the device's default locale and time zone.
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(f.lastModified()));
        // The name is shown without .enc, while the path is the stored file's full path.
        String info = getString(R.string.detail_name, strippedFileName(f))
                + "\n" + getString(R.string.detail_path, f.getAbsolutePath())
                + "\n" + getString(R.string.detail_date, date);
        new AlertDialog.Builder(this)
                .setTitle(R.string.details)
                .setMessage(info)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    // ── 销毁清理 ────────────────────────────────────────────────

    @Override
    protected void onDestroy() {
        // shutdownNow drops queued tasks and interrupts the running one; a decryption that still
        // completes afterwards is deleted by the isDestroyed check in onBindViewHolder. playFiles
        // also holds copies whose decryption never finished, and the exists check skips those.
        super.onDestroy();
        // Stops queued probes and decryptions first. Every temp copy this screen decrypted is
        // then deleted, including those of videos since trashed, moved or renamed.
        probeExecutor.shutdownNow();
        for (File p : playFiles) {
            if (p.exists()) p.delete();
        }
    }

    // ── RecyclerView Adapter ────────────────────────────────────
    private class VideoPagerAdapter extends RecyclerView.Adapter<VideoPagerAdapter.PageHolder> {

        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_video_player_page, parent, false);
            return new PageHolder(view);
        }

        /**
         * 应用 pageChromeVisible 到指定页面的视图。
         * 从 onBindViewHolder 调用，以及单击切换时调用。
         */
        private void syncPageChrome(PageHolder holder) {
            // The fullscreen icon is shown while the controls are visible and the exit icon while
            // they are hidden.
            boolean visible = pageChromeVisible;
            holder.controlBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            holder.overlayTop.setVisibility(visible ? View.VISIBLE : View.GONE);
            holder.btnFullscreen.setImageResource(visible
                    ? R.drawable.ic_fullscreen : R.drawable.ic_fullscreen_exit);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            // position and absPath are fixed for this bind; every listener below captures them,
            // and a later notifyDataSetChanged rebinds pages with fresh values.
            File videoFile = videoList.get(position);
            final String absPath = videoFile.getAbsolutePath();

            // ── 页面绑定时立即重置缩放（避免滑动时残留缩放状态） ──
            holder.zoomContainer.resetToInitial();

            // ── 状态同步到新页 ──
            syncPageChrome(holder);
            // The spinner stays until onPrepared, onError, or a failed decryption hides it.
            holder.pb.setVisibility(View.VISIBLE);

            // ── 读取该页面的循环状态 ──
            boolean loopOn = loopStates.getOrDefault(absPath, true);
            holder.btnLoop.setSelected(loopOn);
            holder.btnLoop.setAlpha(loopOn ? 1.0f : 0.5f);

            // Decryption runs on probeExecutor, off the main thread; the play file is set back on
            // the main thread.
            probeExecutor.execute(() -> {
                File playFile = resolvePlayFile(videoFile);
                runOnUiThread(() -> {
                    // onDestroy has already deleted the copies, so one finished since goes here.
                    if (isDestroyed()) {
                        // Plain videos are returned as themselves, so only a decrypted copy is
                        // deleted here, never the source file.
                        if (playFile != null && playFile != videoFile) playFile.delete();
                        return;
                    }
                    // A holder rebound to another page meanwhile is left to its new bind.
                    if (holder.getBindingAdapterPosition() != position) return;
                    // If decryption fails or the play file is missing, the spinner is hidden and
                    // no video is set for this bind.
                    if (playFile == null || !playFile.exists()) {
                        holder.pb.setVisibility(View.GONE);
                        return;
                    }
                    // Preparation is asynchronous; onPrepared below hides the spinner and starts
                    // playback.
                    holder.videoView.setVideoPath(playFile.getAbsolutePath());

                    // ── 异步探测横竖屏，每个文件只探测一次 ──
                    // add() returns false for a path already queued, so each source file is probed
                    // at most once per activity. A probe that yields null leaves no cache entry and
                    // is never retried; onPrepared fills that gap.
                    if (probedFiles.add(absPath)) {
                        // After onDestroy has shut the executor down, execute throws a rejection,
                        // which is ignored, so no probe runs.
                        try {
                            probeExecutor.execute(() -> {
                                Boolean isLand = detectLandscape(playFile);
                                if (isLand != null) {
                                    landscapeCache.put(absPath, isLand);
                                }
                            });
                        } catch (Throwable ignored) {
                        }
                    }
                });
            });

            // Runnables posted here run on the main thread, where the VideoView and seek bar may
            // be touched.
            final Handler handler = new Handler(Looper.getMainLooper());
            // A one-element array lets togglePlayback, defined first, post the updater assigned
            // just below.
            final Runnable[] updaterHolder = new Runnable[1];

            Runnable togglePlayback = () -> {
                if (holder.videoView.isPlaying()) {
                    holder.videoView.pause();
                    holder.btnPlayPause.setImageResource(R.drawable.ic_play);
                } else {
                    holder.videoView.start();
                    holder.btnPlayPause.setImageResource(R.drawable.ic_pause);
                    // Restarts the progress loop, which ends by itself on the first tick after
                    // playback pauses or stops.
                    handler.post(updaterHolder[0]);
                }
            };

            updaterHolder[0] = new Runnable() {
                @Override
                public void run() {
                    // Returning without re-posting ends the 200 ms loop until playback is started
                    // again.
                    if (!holder.videoView.isPlaying()) return;
                    int pos = holder.videoView.getCurrentPosition();
                    holder.seekBar.setProgress(pos);
                    holder.tvCurTime.setText(formatTime(pos));
                    handler.postDelayed(this, 200);
                }
            };

            Runnable updater = updaterHolder[0];

            // putIfAbsent keeps a value the background probe has already stored and only fills the
            // gap when the probe has not run or found no size.
            holder.videoView.setOnPreparedListener(mp -> {
                holder.pb.setVisibility(View.GONE);
                // ── 用 prepared 后的尺寸补充异步探测尚未写入的缓存 ──
                try {
                    int vw = mp.getVideoWidth();
                    int vh = mp.getVideoHeight();
                    if (vw > 0 && vh > 0) {
                        landscapeCache.putIfAbsent(absPath, vw > vh);
                    }
                } catch (Throwable ignored) {
                }
                int dur = holder.videoView.getDuration();
                // The seek bar works in milliseconds; an unknown duration (negative) gives a
                // maximum of 0.
                holder.seekBar.setMax(dur > 0 ? dur : 0);
                holder.tvDurTime.setText(formatTime(dur));
                holder.tvCurTime.setText(formatTime(0));

                holder.videoView.start();
                holder.btnPlayPause.setImageResource(R.drawable.ic_pause);
                handler.post(updater);
            });

            // Returning true marks the error as handled, so VideoView shows no default error
            // dialog of its own.
            holder.videoView.setOnErrorListener((mp, what, extra) -> {
                holder.pb.setVisibility(View.GONE);
                Toast.makeText(VideoDetailActivity.this,
                        R.string.video_preview_soon, Toast.LENGTH_SHORT).show();
                return true;
            });

            // ── 播放完成时按该页面的独立循环开关重新开始 ──
            holder.videoView.setOnCompletionListener(mp -> {
                holder.btnPlayPause.setImageResource(R.drawable.ic_play);
                // A video with no stored entry loops, so looping is on until the user turns it
                // off for that page.
                if (loopStates.getOrDefault(absPath, true)) {
                    // Rewinds and restarts the same player, and the progress loop is posted again
                    // because it stopped when playback ended.
                    mp.seekTo(0);
                    mp.start();
                    holder.btnPlayPause.setImageResource(R.drawable.ic_pause);
                    handler.post(updater);
                }
            });

            holder.btnPlayPause.setOnClickListener(v -> togglePlayback.run());

            // ── 循环切换：读取→取反→写入当前页面的视频 ──
            holder.btnLoop.setOnClickListener(v -> {
                // The button's selected state is the page's current loop value. It is flipped,
                // then stored under this page's video.
                boolean current = holder.btnLoop.isSelected();
                boolean newVal = !current;
                holder.btnLoop.setSelected(newVal);
                holder.btnLoop.setAlpha(newVal ? 1.0f : 0.5f);
                loopStates.put(absPath, newVal);
            });

            holder.btnRotate.setOnClickListener(v -> toggleScreenOrientation());
            holder.btnFullscreen.setOnClickListener(v -> {
                // Bars visible before the toggle means this click enters full screen.
                boolean wasBarsVisibleBefore = barsVisible;
                toggleTopBar();
                // The page controls follow the top bar; other pages pick up the shared flag when
                // they are next bound.
                pageChromeVisible = barsVisible;
                syncPageChrome(holder);

                // ── 进入全屏且为横屏视频时锁定横屏，否则锁定竖屏 ──
                if (wasBarsVisibleBefore && isLandscapeVideoAt(position)) {
                    lockOrientation(true);
                } else {
                    lockOrientation(false);
                }
            });

            // onProgressChanged updates the time label for both user drags and updater ticks.
            // Dragging pauses playback, which also ends the progress loop; releasing seeks to the
            // dragged position but does not resume, so the user restarts with play.
            holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar s, int p, boolean fromUser) {
                    holder.tvCurTime.setText(formatTime(p));
                }
                @Override
                public void onStartTrackingTouch(SeekBar s) {
                    if (holder.videoView.isPlaying()) {
                        holder.videoView.pause();
                        holder.btnPlayPause.setImageResource(R.drawable.ic_play);
                    }
                }
                @Override
                public void onStopTrackingTouch(SeekBar s) {
                    holder.videoView.seekTo(s.getProgress());
                    holder.tvCurTime.setText(formatTime(s.getProgress()));
                }
            });

            // ── 单击切换播放控制条（仅当前页面且未缩放） ──
            holder.zoomContainer.setOnSingleTapListener(() -> {
                // Taps toggle the controls only on the current page and only while unzoomed; the
                // shared flag changes, but other already bound pages keep their current controls
                // until rebound.
                if (position == currentIndex
                        && !holder.zoomContainer.isZoomed()) {
                    pageChromeVisible = !pageChromeVisible;
                    syncPageChrome(holder);
                }
            });
        }

        @Override
        public void onViewRecycled(@NonNull PageHolder holder) {
            super.onViewRecycled(holder);
            try {
                // Stopping the player when a page leaves the pager means no off-screen holder
                // keeps playing or holds the decoder.
                holder.videoView.stopPlayback();
            } catch (Exception ignored) {
            }
        }

        @Override
        public int getItemCount() {
            return videoList.size();
        }

        /**
         * Holds the views of one page, looked up once from the page layout when the holder is
         * created.
         */
        class PageHolder extends RecyclerView.ViewHolder {
            final ZoomFrameLayout zoomContainer;
            final VideoView videoView;
            final ImageButton btnPlayPause;
            final ImageButton btnLoop;
            final ImageButton btnRotate;
            final ImageButton btnFullscreen;
            final SeekBar seekBar;
            final TextView tvCurTime;
            final TextView tvDurTime;
            final ProgressBar pb;
            final View controlBar;
            final View overlayTop;

            PageHolder(@NonNull View itemView) {
                super(itemView);
                zoomContainer = itemView.findViewById(R.id.zoomContainer);
                videoView = itemView.findViewById(R.id.videoView);
                btnPlayPause = itemView.findViewById(R.id.btnPlayPause);
                btnLoop = itemView.findViewById(R.id.btnLoop);
                btnRotate = itemView.findViewById(R.id.btnRotate);
                btnFullscreen = itemView.findViewById(R.id.btnFullscreen);
                seekBar = itemView.findViewById(R.id.seekBar);
                tvCurTime = itemView.findViewById(R.id.tvCurTime);
                tvDurTime = itemView.findViewById(R.id.tvDurTime);
                pb = itemView.findViewById(R.id.pbLoading);
                controlBar = itemView.findViewById(R.id.controlBar);
                overlayTop = itemView.findViewById(R.id.overlayTop);
            }
        }
    }
}

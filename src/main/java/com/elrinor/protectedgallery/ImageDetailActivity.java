/*
 * Shows a folder's images full-screen in a swipeable pager, decrypting ".enc" files into temporary
 * plaintext copies before decoding them off the main thread. onCreate builds a name-sorted image
 * list from the intent's "path" and "dir" extras. The pager adapter, the title, the menu actions
 * and the slideshow all share that list and currentIndex. A main-thread Handler drives an optional
 * looping slideshow, which pauses on a tap, while the menu is open and in onPause. Menu actions
 * rename, trash, move, export, open externally or mark a cover by writing a ".cover" file, then
 * refresh the list; onDestroy stops loading and deletes the decrypted copies.
 */
package com.elrinor.protectedgallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;

/**
 * Expects an intent extra "path" naming the selected image and an optional "dir"; without "dir",
 * the selected file's parent folder supplies the sibling images.
 */
public class ImageDetailActivity extends AppCompatActivity {

    private ViewPager2 viewPager;
    private TextView tvTitle;
    private ImageButton btnBack;
    private ImageButton btnMore;
    private View topBar;

    /**
     * Ordered by file name and read live by the adapter, the title and the menu actions.
     * collectImages rebuilds it and removeFromListAndRefresh shrinks it, so the adapter must be
     * notified after each change.
     */
    private List<File> imagesList = new ArrayList<>();
    private File currentDir;
    private String password;
    /**
     * Index into imagesList of the page on screen, kept in step by the page-change callback;
     * getCurrentFile treats an out-of-range value as no file.
     */
    private int currentIndex = 0;
    /** 已离开列表（改名、删除、移走）的图片；onDestroy 也要删除它们的临时解密副本。 */
    private final List<File> leftImages = new ArrayList<>();

    private boolean topBarVisible = true;
    /** topBar 的原始 paddingTop。 */
    private int topBarOriginalPaddingTop = 0;
    /** 当前状态栏高度（px）。 */
    private int statusBarHeight = 0;
    /**
     * Up to three pages can decrypt and decode at the same time; onDestroy shuts the pool down.
     */
    private final ExecutorService loader = Executors.newFixedThreadPool(3);

    // ── 幻灯片 ──
    public static final String EXTRA_START_SLIDESHOW = "start_slideshow";
    /**
     * Posts to the main looper, so the slide runnable can drive the pager directly.
     */
    private final Handler slideHandler = new Handler(Looper.getMainLooper());
    /**
     * Only the latest scheduled step is kept here, so removing it cancels the one pending advance.
     */
    private Runnable slideRunnable;
    private boolean isSlideshow = false;
    private boolean slidePaused = false;

    /**
     * 用屏幕实际分辨率作为解码上限，避免 OOM + 保证清晰度。
     */
    private int screenMaxSide = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);

        viewPager = findViewById(R.id.viewPager);
        tvTitle = findViewById(R.id.tvTitle);
        btnBack = findViewById(R.id.btnBack);
        btnMore = findViewById(R.id.btnMore);
        topBar = findViewById(R.id.topBar);

        String filePath = getIntent().getStringExtra("path");
        String dirPath = getIntent().getStringExtra("dir");
        File selectedFile = new File(filePath);
        // An empty or missing "dir" extra falls back to the selected file's parent, which can
        // itself be null; collectImages handles that case.
        currentDir = TextUtils.isEmpty(dirPath) ? selectedFile.getParentFile() : new File(dirPath);
        // The same password decrypts every ".enc" file shown on this screen. It is read once here,
        // so a change only takes effect the next time the activity is created.
        password = getSharedPreferences("config", MODE_PRIVATE).getString("album_password", "123456");

        // The list and currentIndex must be ready before the adapter is attached, because
        // getItemCount and the first bind read them.
        collectImages(selectedFile);

        ImagePagerAdapter adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        // Passing false jumps straight to the selected image without animating through the pages
        // before it.
        viewPager.setCurrentItem(currentIndex, false);
        updateTitle();

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int pos) {
                currentIndex = pos;
                updateTitle();
                // 滑页时重置幻灯片定时器（若正在播放）
                if (isSlideshow && !slidePaused) {
                    scheduleNextSlide();
                }
            }
        });

        btnBack.setOnClickListener(v -> finish());
        btnMore.setOnClickListener(this::showFileMenu);
        // 保存原 paddingTop，后续切换显示/隐藏时在它基础上加/减状态栏高度
        topBarOriginalPaddingTop = topBar != null ? topBar.getPaddingTop() : 0;
        statusBarHeight = getStatusBarHeight();
        setTopBarVisible(true);

        // Intent 要求时直接启动幻灯片
        if (getIntent().getBooleanExtra(EXTRA_START_SLIDESHOW, false)) {
            startSlideshow();
        }
    }

    // ════════════════════════════════════════════
    //  幻灯片
    // ════════════════════════════════════════════

    private void startSlideshow() {
        // With zero or one image there is nothing to advance to. Only immersive mode is entered
        // and isSlideshow stays false, so taps keep toggling the top bar.
        if (imagesList.size() <= 1) {
            // 单张图不播放，直接进入沉浸
            setTopBarVisible(false);
            Toast.makeText(this, R.string.slideshow_off, Toast.LENGTH_SHORT).show();
            return;
        }
        isSlideshow = true;
        slidePaused = false;
        // 进入自动幻灯片 → 直接隐藏顶部栏
        setTopBarVisible(false);
        Toast.makeText(this, R.string.slideshow_on, Toast.LENGTH_SHORT).show();
        scheduleNextSlide();
    }

    private void scheduleNextSlide() {
        // Cancelling the previous runnable first keeps at most one advance pending. Repeated calls
        // from page changes, onResume and menu dismissal therefore never stack timers.
        if (slideRunnable != null) slideHandler.removeCallbacks(slideRunnable);
        slideRunnable = () -> {
            // Rechecks the flags when it fires, because a pause or stop may have happened after
            // the step was posted.
            if (!isSlideshow || slidePaused) return;
            int next = currentIndex + 1;
            int total = imagesList.size();
            if (total <= 1) return;
            // Example: with 5 images and currentIndex 4, next is 5 % 5 = 0, so the show wraps to
            // the first image.
            next = next % total; // 循环到首页
            viewPager.setCurrentItem(next, true);
            // Any schedule call made by onPageSelected for this change is replaced by this one,
            // since scheduleNextSlide always removes the pending runnable first.
            scheduleNextSlide();
        };
        // The interval is read on every step, so a changed setting applies from the next slide;
        // the value is in seconds, e.g. 3 gives a 3000 ms delay.
        int seconds = SettingsUtil.getImageSlideInterval(this);
        slideHandler.postDelayed(slideRunnable, seconds * 1000L);
    }

    private void toggleSlidePause() {
        // A tap on a page only reaches this while a slideshow runs, but the guard also keeps the
        // pause flag untouched otherwise.
        if (!isSlideshow) return;
        slidePaused = !slidePaused;
        if (slidePaused) {
            if (slideRunnable != null) slideHandler.removeCallbacks(slideRunnable);
            Toast.makeText(this, R.string.slideshow_off, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.slideshow_on, Toast.LENGTH_SHORT).show();
            scheduleNextSlide();
        }
    }

    // ════════════════════════════════════════════
    //  屏幕分辨率 / 解码采样
    // ════════════════════════════════════════════

    /**
     * 获取解码时的采样上限。取屏幕长边，但不小于 720 也不大于 2048。
     * 结果缓存，不重复计算。
     */
    private int getScreenMaxSide() {
        // Zero means not yet computed. Because the longer of the two dimensions is taken, rotation
        // gives the same value. Example: 1080 x 2400 gives min(2048, 2400) = 2048, 480 x 800 gives
        // 800, and 320 x 480 is raised to 720. Loader threads also call this; the worst a race can
        // do is compute the same number twice.
        if (screenMaxSide <= 0) {
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int side = Math.max(dm.widthPixels, dm.heightPixels);
            // 限制在 720~2048 之间，兼顾画质和内存
            screenMaxSide = Math.min(2048, Math.max(side, 720));
        }
        return screenMaxSide;
    }

    /** 获取状态栏高度（px）。 */
    private int getStatusBarHeight() {
        // Looks up the framework's own dimension by name. When it is absent, 0 is returned and the
        // top bar gets no extra padding.
        int resId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resId > 0) {
            return getResources().getDimensionPixelSize(resId);
        }
        return 0;
    }

    /**
     * Package-private so the page adapter's tap handler can call it.
     */
    void toggleTopBarVisibility() {
        setTopBarVisible(!topBarVisible);
    }

    private void setTopBarVisible(boolean visible) {
        // The flag is updated even when topBar is missing, so toggling keeps alternating.
        topBarVisible = visible;
        if (topBar != null) {
            topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            // Both system UI branches keep LAYOUT_FULLSCREEN, so content is laid out beneath the
            // status bar. The visible bar is therefore pushed down by the status bar height, while
            // the hidden state restores the saved base padding.
            if (visible) {
                topBar.setPadding(topBar.getPaddingLeft(),
                        topBarOriginalPaddingTop + statusBarHeight,
                        topBar.getPaddingRight(),
                        topBar.getPaddingBottom());
            } else {
                topBar.setPadding(topBar.getPaddingLeft(),
                        topBarOriginalPaddingTop,
                        topBar.getPaddingRight(),
                        topBar.getPaddingBottom());
            }
        }
        // Showing the bar leaves immersive mode and hiding it enters immersive mode, so the top
        // bar and the system bars appear and disappear together.
        setImmersiveMode(!visible);
    }

    /** 沉浸式模式：隐藏状态栏 + 导航栏，用户触边滑出时短暂显现。 */
    private void setImmersiveMode(boolean enter) {
        View decor = getWindow().getDecorView();
        // Sticky immersive hides both system bars until the user swipes in from an edge. The
        // non-immersive flags keep the stable full-screen layout, so the pager does not jump when
        // the bars return.
        decor.setSystemUiVisibility(enter
                ? (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
                : (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN));
    }

    /** 收集同目录下所有图片并排序，定位当前图片索引 */
    private void collectImages(File selectedFile) {
        // Without a readable folder, the pager shows only the selected file.
        if (currentDir == null || !currentDir.isDirectory()) {
            imagesList.add(selectedFile);
            currentIndex = 0;
            return;
        }
        // listFiles returns null on an I/O error; that case and an empty result both fall back to
        // the single selected file.
        File[] files = currentDir.listFiles(f -> f.isFile() && isImageFile(f));
        if (files == null || files.length == 0) {
            imagesList.add(selectedFile);
            currentIndex = 0;
            return;
        }
        // Sorting by name gives one fixed order, so page positions agree across the title, the
        // slideshow and the adapter.
        Arrays.sort(files, Comparator.comparing(File::getName));
        imagesList = new ArrayList<>(Arrays.asList(files));
        // indexOf relies on File.equals comparing paths, so the selected path must be formed like
        // the listed ones. A miss gives -1, which is clamped to the first image.
        currentIndex = Math.max(0, imagesList.indexOf(selectedFile));
    }

    private boolean isImageFile(File f) {
        String name = f.getName().toLowerCase(Locale.ROOT);
        // Files that EncFileAdapter.isRichTextNote accepts are excluded before the extension test,
        // so they never become pages even when their suffix would match.
        if (EncFileAdapter.isRichTextNote(f)) return false;
        // Any ".enc" file counts as an image without its contents being checked; lower-casing with
        // Locale.ROOT makes the suffix test case-insensitive.
        return name.endsWith(".jpg") || name.endsWith(".png") || name.endsWith(".jpeg")
                || name.endsWith(".enc");
    }

    private File getCurrentFile() {
        // Guards the empty list as well as an index left past the end after removals.
        if (currentIndex < 0 || currentIndex >= imagesList.size()) return null;
        return imagesList.get(currentIndex);
    }

    private void updateTitle() {
        File f = getCurrentFile();
        if (f == null) { tvTitle.setText(""); return; }
        String name = strippedFileName(f);
        // Example: the third of ten images shows "3 / 10  name" with two spaces before the name,
        // and a lone image shows only its name, with any ".enc" suffix stripped.
        if (imagesList.size() > 1) {
            tvTitle.setText((currentIndex + 1) + " / " + imagesList.size() + "  " + name);
        } else {
            tvTitle.setText(name);
        }
    }

    /** 解密 .enc 文件并返回一个可分享/打开的明文 File（缓存到临时解密目录） */
    private File resolveDisplayFile(File src) {
        // Runs on loader threads as well as the main thread, which is why the password error toast
        // is posted to the UI thread.
        if (src == null) return null;
        String lower = src.getName().toLowerCase(Locale.ROOT);
        if (lower.endsWith(".enc")) {
            File tmpDir = AesFileUtil.getTempDecryptDir(this);
            // The temporary name is the stripped name plus the source File's hashCode. onDestroy
            // rebuilds exactly this name to delete the copy, so the two must change together.
            File tmp = new File(tmpDir, strippedFileName(src) + "_" + src.hashCode());
            try {
                // A false return, and any exception other than BadPaddingException, both end in
                // null with no message; callers treat null as "cannot show or share".
                if (AesFileUtil.decryptFile(src, tmp, password)) return tmp;
            } catch (BadPaddingException e) {
                // 密码错误，无法解密
                runOnUiThread(() -> Toast.makeText(this, R.string.aes_err_password, Toast.LENGTH_SHORT).show());
            } catch (Exception ignored) {}
            return null;
        }
        // Unencrypted files are used in place without copying.
        return src;
    }

    // ════════════════════════════════════════════
    //  三点菜单功能
    // ════════════════════════════════════════════

    private void showFileMenu(View anchor) {
        // Item ids 1 to 7 map to the handlers in the click listener below; the order argument
        // fixes the display order.
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, 1, 0, R.string.open_as);
        popup.getMenu().add(0, 2, 1, R.string.rename);
        popup.getMenu().add(0, 3, 2, R.string.export_to_gallery);
        popup.getMenu().add(0, 4, 3, R.string.delete);
        popup.getMenu().add(0, 5, 4, R.string.move_to);
        popup.getMenu().add(0, 6, 5, R.string.set_as_cover);
        popup.getMenu().add(0, 7, 6, R.string.details);

        // 若正在播放幻灯片，弹出菜单时暂停；菜单消失后恢复
        boolean wasPlaying = isSlideshow && !slidePaused;
        if (wasPlaying) {
            slidePaused = true;
            if (slideRunnable != null) slideHandler.removeCallbacks(slideRunnable);
        }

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
        // Dismissal also follows each item click, so the slideshow resumes after an action.
        // isSlideshow is checked again in case the slideshow ended meanwhile.
        popup.setOnDismissListener(menu -> {
            if (wasPlaying && isSlideshow) {
                slidePaused = false;
                scheduleNextSlide();
            }
        });
        popup.show();
    }

    @Override protected void onPause() {
        super.onPause();
        // Stops advancing while the screen is hidden; onResume reposts the step if the slideshow
        // is still running and unpaused.
        if (slideRunnable != null) slideHandler.removeCallbacks(slideRunnable);
    }

    private File getDisplayFileForCurrent() {
        return resolveDisplayFile(getCurrentFile());
    }

    private void openAs() {
        // For ".enc" files this is the decrypted temporary copy, and that copy is what the other
        // app receives.
        File src = getDisplayFileForCurrent();
        File current = getCurrentFile();
        if (src == null || current == null) { Toast.makeText(this, R.string.open_fail, Toast.LENGTH_SHORT).show(); return; }
        // The type comes from the stored name, because the decrypted copy's name ends in a hash
        // suffix instead of the image extension.
        String mime = guessMimeType(current);
        // The authority must match a FileProvider the app declares, and the file must lie under
        // one of its configured paths; otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", src);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        // Grants the chosen app read access to this one content URI only.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, getString(R.string.open_as)));
        } else {
            Toast.makeText(this, R.string.open_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private void renameFile() {
        File src = getCurrentFile();
        if (src == null) return;
        // The full on-disk name, including any ".enc" suffix, is kept, so rebuildEncName can form
        // the new on-disk name from it and the entered base name.
        String enc = src.getName();
        String oldDisplayName = ImageUtil.displayNameNoExt(enc);
        EditText et = new EditText(this);
        et.setText(oldDisplayName);
        et.setTextSize(14f);
        et.setSelection(oldDisplayName.length());
        et.setHint(R.string.rename_hint);
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setTitle(R.string.rename).setView(et)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    String newName = et.getText().toString().trim();
                    // An empty or unchanged entry closes the dialog with nothing done.
                    if (TextUtils.isEmpty(newName) || newName.equals(oldDisplayName)) return;
                    String newEnc = ImageUtil.rebuildEncName(newName, enc);
                    File dst = new File(currentDir, newEnc);
                    // Refusing an existing name keeps another image from being overwritten.
                    if (dst.exists()) {
                        Toast.makeText(this, R.string.rename_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (EncFileAdapter.renameFileWithCompanion(src, dst)) {
                        // The cover marker stores a bare file name, so it must follow the rename
                        // or the folder would lose its cover.
                        updateCoverMetaAfterRename(enc, newEnc);
                        leftImages.add(src);
                        // Rebuilding the list sorts it by name again, so the renamed image may
                        // move to another position; collectImages points currentIndex at it.
                        collectImages(dst);
                        viewPager.getAdapter().notifyDataSetChanged();
                        viewPager.setCurrentItem(currentIndex, false);
                        updateTitle();
                        Toast.makeText(this, R.string.rename_done, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.rename_fail, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null).create();
        dlg.show();
        FontCtl.apply(dlg);
    }

    private void exportFile() {
        File src = getDisplayFileForCurrent();
        if (src == null) { Toast.makeText(this, R.string.export_fail, Toast.LENGTH_SHORT).show(); return; }
        // Encrypted images are exported from their plaintext copy, so the system gallery receives
        // a viewable file.
        boolean ok = ImageUtil.exportImageToSystemGallery(this, src);
        Toast.makeText(this, ok ? R.string.export_success : R.string.export_fail, Toast.LENGTH_SHORT).show();
    }

    private void deleteFile() {
        File src = getCurrentFile();
        if (src == null) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.delete_to_trash_title)
                .setMessage(R.string.delete_to_trash_msg)
                .setPositiveButton(R.string.trash_move_in, (d, w) -> {
                    // moveToTrash returns a count, and any positive count counts as success.
                    int moved = ImageUtil.moveToTrash(this, src);
                    boolean ok = moved > 0;
                    Toast.makeText(this,
                            ok ? R.string.trash_move_done_single : R.string.trash_move_fail,
                            Toast.LENGTH_SHORT).show();
                    if (ok) {
                        // Only a successful move removes the page, so on failure the list still
                        // matches the files on disk.
                        removeFromListAndRefresh(src);
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * 将指定文件从列表与 ViewPager 中移除并刷新展示；列表为空时关闭页面。
     */
    private void removeFromListAndRefresh(File file) {
        if (file == null) return;
        int idx = imagesList.indexOf(file);
        if (idx < 0) {
            // 按名字回退匹配
            for (int i = 0; i < imagesList.size(); i++) {
                if (imagesList.get(i).getName().equals(file.getName())) { idx = i; break; }
            }
        }
        if (idx < 0) return;
        leftImages.add(imagesList.remove(idx));
        // Example: with three images and the last one shown, removing index 2 leaves two, so
        // currentIndex drops from 2 to 1.
        if (currentIndex >= imagesList.size()) currentIndex = imagesList.size() - 1;
        if (currentIndex < 0) currentIndex = 0;
        RecyclerView.Adapter<?> adapter = viewPager.getAdapter();
        // A whole-data notify is needed because the adapter reads imagesList directly and no
        // per-item change call is made here.
        if (adapter != null) adapter.notifyDataSetChanged();
        if (imagesList.isEmpty()) {
            // No images remain, so the screen closes instead of showing an empty pager.
            finish();
        } else {
            viewPager.setCurrentItem(currentIndex, false);
            updateTitle();
        }
    }

    private void moveFile() {
        File src = getCurrentFile();
        if (src == null) return;
        // All destination folders live under this private base folder; without it there is nowhere
        // to move to.
        File baseDir = new File(getFilesDir(), "hide_images");
        if (!baseDir.isDirectory()) {
            Toast.makeText(this, R.string.move_no_target, Toast.LENGTH_SHORT).show();
            return;
        }

        // 构建目标列表：baseDir 本身 + 所有子目录，当前目录除外
        List<File> targets = new ArrayList<>();
        if (!baseDir.equals(currentDir)) targets.add(baseDir); // 首项是 baseDir 本身，显示时替换名字
        // The current folder is filtered out of the subfolders, as it is from the base folder
        // above.
        File[] subs = baseDir.listFiles(f -> f.isDirectory() && !f.equals(currentDir));
        if (subs != null) {
            for (File d : subs) targets.add(d);
        }

        // 没有可移动的目标目录
        if (targets.isEmpty()) {
            Toast.makeText(this, R.string.move_no_target, Toast.LENGTH_SHORT).show();
            return;
        }

        // baseDir 用资源字符串显示，子目录用目录名
        targets.sort(Comparator.comparing(File::getName));
        String[] names = new String[targets.size()];
        for (int i = 0; i < targets.size(); i++) {
            File t = targets.get(i);
            names[i] = t.equals(baseDir) ? getString(R.string.folder_default_image) : t.getName();
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.move_to)
                .setItems(names, (d, which) -> {
                    File target = targets.get(which);
                    // The file keeps its exact on-disk name, including ".enc", in the target
                    // folder.
                    File dst = new File(target, src.getName());
                    if (dst.exists()) {
                        Toast.makeText(this, R.string.move_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // renameTo reports failure with false instead of throwing; both folders here
                    // are under getFilesDir.
                    if (src.renameTo(dst)) {
                        // Runs with the old folder before the list is refreshed; it only clears
                        // the source folder's cover when the moved file was that cover.
                        updateCoverMetaMoveTo(currentDir, target, src.getName());
                        removeFromListAndRefresh(src);
                        Toast.makeText(this, R.string.move_done_single, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.move_fail, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void setAsCover() {
        File src = getCurrentFile();
        if (src == null) return;
        // The cover marker is a ".cover" file in the folder that holds one file name and a
        // newline; each call overwrites it.
        File coverFile = new File(currentDir, ".cover");
        java.io.FileOutputStream fos;
        try {
            fos = new java.io.FileOutputStream(coverFile);
            try {
                // A write failure closes the stream and rethrows into the outer catch, which shows
                // the failure toast.
                fos.write((src.getName() + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                try { fos.close(); } catch (Exception ignored) {}
                throw e;
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.cover_set_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // 关闭失败不影响结果
        try { fos.close(); } catch (Exception ignored) {}
        Toast.makeText(this, R.string.cover_set_done, Toast.LENGTH_SHORT).show();
    }

    // ════════════════════════════════════════════
    //  详情弹窗
    // ════════════════════════════════════════════

    private void showDetails() {
        File src = getCurrentFile();
        if (src == null) return;
        File display = getDisplayFileForCurrent();
        // Size and date below come from the stored source file, while the resolution is read from
        // the decrypted copy, since encrypted bytes do not decode as an image.
        File target = (display != null) ? display : src;

        // 获取分辨率
        String resolution = "";
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Bounds-only decoding reads just the header and allocates no pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(target.getAbsolutePath(), opts);
            // A failed decode leaves the sizes non-positive, and the resolution line is then
            // omitted.
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                resolution = opts.outWidth + " x " + opts.outHeight;
            }
        } catch (Exception ignored) {}

        // 拼接信息
        String path = src.getAbsolutePath();
        String size = Formatter.formatFileSize(this, src.length());
        String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                .format(new Date(src.lastModified()));

        String msg = getString(R.string.detail_name, strippedFileName(src)) + "\n"
                + getString(R.string.detail_path, path) + "\n"
                + getString(R.string.detail_size, size) + "\n"
                + getString(R.string.detail_date, date);
        if (!resolution.isEmpty()) {
            msg += "\n" + getString(R.string.detail_resolution, resolution);
        }

        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextSize(12f);
        tv.setTextColor(0xFF333333);
        tv.setLineSpacing(0, 1.3f);
        // 16 dp converted to pixels; e.g. a density of 2.0 gives 32 px at the sides and 16 px at
        // the top and bottom.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad / 2, pad, pad / 2);

        new AlertDialog.Builder(this)
                .setTitle(R.string.details)
                .setView(tv)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    // ════════════════════════════════════════════
    //  工具方法
    // ════════════════════════════════════════════

    private void updateCoverMetaAfterRename(String oldName, String newName) {
        File coverFile = new File(currentDir, ".cover");
        // Only the first line of the marker is compared, after trimming, with the old name;
        // without a marker there is nothing to update.
        if (!coverFile.exists()) return;
        try {
            String firstLine;
            try (java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(new java.io.FileInputStream(coverFile), java.nio.charset.StandardCharsets.UTF_8))) {
                firstLine = br.readLine();
            }
            if (oldName.equals(firstLine != null ? firstLine.trim() : null)) {
                // Rewrites the marker only when it pointed at the renamed image; I/O errors are
                // swallowed, so a successful rename is never reported as failed because of the
                // marker.
                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(coverFile)) {
                    fos.write((newName + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        } catch (Exception ignored) {}
    }

    /** 移动文件后更新 .cover 元数据。 */
    private void updateCoverMetaMoveTo(File fromDir, File toDir, String fileName) {
        // Only the source folder's marker is touched; the target folder keeps whatever cover it
        // had.
        File fromCover = new File(fromDir, ".cover");
        if (!fromCover.exists()) return;
        try {
            try (java.io.BufferedReader br = new java.io.BufferedReader(
                    new java.io.InputStreamReader(new java.io.FileInputStream(fromCover), java.nio.charset.StandardCharsets.UTF_8))) {
                String firstLine = br.readLine();
                if (fileName.equals(firstLine != null ? firstLine.trim() : null)) {
                    // 如果移走的是门面，从源目录清除 .cover
                    fromCover.delete();
                }
            }
        } catch (Exception ignored) {}
    }

    private String strippedFileName(File f) {
        String n = f.getName();
        // Example: "photo.jpg.enc" becomes "photo.jpg". A name that is exactly ".enc" would strip
        // to empty, so the full name is returned instead.
        if (n.toLowerCase().endsWith(".enc")) n = n.substring(0, n.length() - 4);
        if (n.isEmpty()) return f.getName();
        return n;
    }

    private String guessMimeType(File f) {
        String name = strippedFileName(f);
        String ext = "";
        int dot = name.lastIndexOf('.');
        // Example: "Beach.PNG.enc" strips to "Beach.PNG" and yields "png"; a name without a dot
        // passes an empty extension.
        if (dot >= 0) ext = name.substring(dot + 1).toLowerCase(Locale.ROOT);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        // Falls back to the generic image type when the map knows no type for the extension.
        return TextUtils.isEmpty(mime) ? "image/*" : mime;
    }

    @Override protected void onResume() {
        super.onResume();
        SettingsUtil.applyStatusBarColor(this);
        // Reposts the step that onPause cancelled; a slideshow the user paused stays paused.
        if (isSlideshow && !slidePaused) {
            scheduleNextSlide();
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (slideRunnable != null) slideHandler.removeCallbacks(slideRunnable);
        // Interrupts decodes still running and drops queued ones.
        loader.shutdownNow();
        // Deletes the copies for images still in the list and for those that left it, rebuilding
        // each name the same way resolveDisplayFile did.
        File tmpDir = AesFileUtil.getTempDecryptDir(this);
        if (tmpDir != null && tmpDir.isDirectory()) {
            leftImages.addAll(imagesList);
            for (File f : leftImages) {
                if (f.getName().toLowerCase(Locale.ROOT).endsWith(".enc")) {
                    File tmp = new File(tmpDir, strippedFileName(f) + "_" + f.hashCode());
                    if (tmp.exists()) tmp.delete();
                }
            }
        }
    }

    // ════════════════════════════════════════════
    //  ViewPager2 适配器
    // ════════════════════════════════════════════

    private class ImagePagerAdapter extends RecyclerView.Adapter<ImagePagerAdapter.PageHolder> {

        /**
         * Each page inflates item_image_page; the adapter keeps no data of its own and reads
         * imagesList directly.
         */
        @NonNull @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_image_page, parent, false);
            return new PageHolder(view);
        }

        @Override public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            File src = imagesList.get(position);
            // The spinner is shown and the old bitmap cleared first, so a reused holder does not
            // show the previous image until the new decode arrives.
            holder.pb.setVisibility(View.VISIBLE);
            holder.ivZoom.setVisibility(View.INVISIBLE);
            holder.ivZoom.setBitmap(null); // 清除旧图
            loader.execute(() -> {
                // Decryption and decoding both happen on the loader pool, keeping them off the
                // main thread.
                File display = resolveDisplayFile(src);
                if (display == null || !display.exists()) {
                    runOnUiThread(() -> {
                        // A holder rebound to another position while this task ran must not be
                        // changed by its result.
                        if (holder.getBindingAdapterPosition() == position) {
                            holder.pb.setVisibility(View.GONE);
                        }
                    });
                    return;
                }
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // Fills only outWidth and outHeight, which the sample size calculation needs.
                BitmapFactory.decodeFile(display.getAbsolutePath(), bounds);
                // 按屏幕分辨率采样
                int targetMaxSide = Math.min(getScreenMaxSide(),
                        Math.max(bounds.outWidth, bounds.outHeight));
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inSampleSize = computeSampleSize(bounds.outWidth, bounds.outHeight, targetMaxSide);
                // ARGB_8888 keeps full colour at four bytes per pixel.
                opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap bmp = BitmapFactory.decodeFile(display.getAbsolutePath(), opts);
                runOnUiThread(() -> {
                    if (holder.getBindingAdapterPosition() != position) {
                        // This bitmap was never given to a view, so it can be recycled here.
                        if (bmp != null) bmp.recycle(); // 已滑开，回收丢弃的 Bitmap
                        return; // 已滑开
                    }
                    if (bmp != null) holder.ivZoom.setBitmap(bmp);
                    holder.ivZoom.setVisibility(View.VISIBLE);
                    holder.pb.setVisibility(View.GONE);
                    // The tap handler is set only once a load result reaches this page. While a
                    // slideshow runs, one tap pauses or resumes it; otherwise the tap toggles the
                    // top bar.
                    holder.ivZoom.setOnClickListener(v -> {
                        if (ImageDetailActivity.this.isSlideshow) {
                            ImageDetailActivity.this.toggleSlidePause();
                        } else {
                            ImageDetailActivity.this.toggleTopBarVisibility();
                        }
                    });
                });
            });
        }

        @Override public void onViewRecycled(@NonNull PageHolder holder) {
            super.onViewRecycled(holder);
            try {
                // 释放旧图
                holder.ivZoom.setBitmap(null);
            } catch (Exception ignored) {}
        }

        @Override public int getItemCount() { return imagesList.size(); }

        /**
         * Holds the zoomable image view and the loading spinner of one page.
         */
        class PageHolder extends RecyclerView.ViewHolder {
            final ZoomImageView ivZoom;
            final ProgressBar pb;
            PageHolder(@NonNull View v) {
                super(v);
                ivZoom = v.findViewById(R.id.ivZoom);
                pb = v.findViewById(R.id.pbLoading);
            }
        }
    }

    /**
     * Doubles the sample while one more halving would still leave the long side at or above
     * maxSide. Example: long side 8000 and maxSide 2048: 8000/2 = 4000 passes, 8000/4 = 2000
     * fails, so 2 is returned. Unknown dimensions give 1.
     */
    private static int computeSampleSize(int srcW, int srcH, int maxSide) {
        if (srcW <= 0 || srcH <= 0) return 1;
        int sample = 1;
        int current = Math.max(srcW, srcH);
        while (current / (sample * 2) >= maxSide) sample *= 2;
        return sample;
    }

}

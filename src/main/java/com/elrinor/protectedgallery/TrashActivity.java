/*
 * Shows the trash contents as a grid or list of encrypted files, loads a cover for each cell, and
 * lets the user restore or permanently delete one item, a multi-selection or everything. onCreate
 * wires the views and the adapter, then refreshTrash rebuilds fileList from ImageUtil.listTrash
 * and hands it to the adapter. Every completed restore or delete action calls refreshTrash again,
 * which also leaves selection mode. Cover work runs on a two-thread pool and reaches the views
 * through a main-looper handler. Each result is dropped unless the activity is still alive and the
 * ImageView's tag still equals the file it was requested for.
 */
package com.elrinor.protectedgallery;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrashActivity extends AppCompatActivity {

    private TextView btnSelAll, btnSelRestore, btnSelDelete, btnSelCancel;

    /**
     * Visible only in selection mode; showSelectionBar hides btnClear and btnToggleView while it
     * is shown, so the two toolbars never appear together.
     */
    private View selectionBar;

    private ImageView btnToggleView;
    private RecyclerView rvTrash;
    private TextView tvEmpty, btnClear;
    private TextView tvTitle;

    private EncFileAdapter adapter;
    /**
     * Holds the listing from the last refreshTrash; onSelAllClick and confirmClearTrash read its
     * size and emptiness, so it must be reloaded after every change on disk.
     */
    private final List<File> fileList = new ArrayList<>();
    /**
     * Two worker threads shared by every cover decode, including those started through ImageUtil;
     * onDestroy shuts the pool down.
     */
    private final ExecutorService thumbExecutor = Executors.newFixedThreadPool(2);
    /**
     * Main-thread handler that cover results are posted to; onDestroy removes all of its pending
     * posts.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as grid, but onCreate overwrites it from the saved preference before the adapter or
     * layout manager are configured.
     */
    private int currentMode = EncFileAdapter.MODE_GRID;
    // 当前网格间距装饰，切换模式时移除
    private RecyclerView.ItemDecoration gridDecoration;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trash);

        ImageView btnBack = findViewById(R.id.btnBack);
        tvTitle = findViewById(R.id.tvTitle);
        btnClear = findViewById(R.id.btnClear);
        btnToggleView = findViewById(R.id.btnToggleView);
        rvTrash = findViewById(R.id.rvTrash);
        tvEmpty = findViewById(R.id.tvEmptyTrash);
        selectionBar = findViewById(R.id.selectionBar);
        btnSelAll = findViewById(R.id.btnSelAll);
        btnSelRestore = findViewById(R.id.btnSelRestore);
        btnSelDelete = findViewById(R.id.btnSelDelete);
        btnSelCancel = findViewById(R.id.btnSelCancel);
        btnSelAll.setOnClickListener(v -> onSelAllClick());
        btnSelRestore.setOnClickListener(v -> restoreSelected());
        btnSelDelete.setOnClickListener(v -> deleteSelected());
        btnSelCancel.setOnClickListener(v -> exitSelection());
        btnBack.setOnClickListener(v -> finish());
        btnClear.setOnClickListener(v -> confirmClearTrash());
        btnToggleView.setOnClickListener(v -> toggleViewMode());

        // Any saved value other than the list constant, including null, falls back to grid (see
        // modeStringToInt).
        currentMode = modeStringToInt(SettingsUtil.getLayoutModeTrash(this));

        // A tap either opens the restore/delete menu or, in selection mode, only refreshes the
        // count in the title; a long press starts selection with the pressed file.
        adapter = new EncFileAdapter(new EncFileAdapter.OnFileClickListener() {
            @Override
            public void onFileClick(File file) {
                onTrashFileClick(file);
            }

            @Override
            public void onFileLongClick(File file) {
                enterSelection(file);
            }
        });
        // Mode, cover loader and layout manager are all set before setAdapter, so the first bind
        // already uses the stored layout and can request covers.
        adapter.setMode(currentMode);
        adapter.setCoverLoader(this::loadCover);

        applyLayoutManager(currentMode);
        updateToggleIcon(currentMode);
        rvTrash.setAdapter(adapter);

        // Fills the list once at start; after that, refreshTrash runs only when a restore, delete
        // or clear action has changed the trash.
        refreshTrash();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts running decodes and discards queued ones.
        // removeCallbacksAndMessages(null) drops every pending UI post, so no queued result
        // touches the views after destruction.
        thumbExecutor.shutdownNow();
        uiHandler.removeCallbacksAndMessages(null);
    }

    // ---------- 显示模式 ----------
    private void toggleViewMode() {
        // Flips between the two modes and saves the choice at once, so the next onCreate starts in
        // the same mode.
        currentMode = (currentMode == EncFileAdapter.MODE_GRID)
                ? EncFileAdapter.MODE_LIST : EncFileAdapter.MODE_GRID;
        SettingsUtil.saveLayoutModeTrash(this, modeIntToString(currentMode));

        adapter.setMode(currentMode);
        applyLayoutManager(currentMode);
        updateToggleIcon(currentMode);
    }

    /**
     * Grid mode installs a new GridLayoutManager with UIUtil's span count and replaces any
     * previous spacing decoration. List mode removes that decoration and nulls the field.
     * RecyclerView keeps every decoration added to it, so removing the old one first stops the
     * spacing from stacking each time grid mode is re-entered.
     */
    private void applyLayoutManager(int mode) {
        if (mode == EncFileAdapter.MODE_GRID) {
            int spanCount = UIUtil.getSpanCount(this);
            rvTrash.setLayoutManager(new GridLayoutManager(this, spanCount));
            if (gridDecoration != null) {
                rvTrash.removeItemDecoration(gridDecoration);
            }
            gridDecoration = new GridSpacingItemDecoration(
                    spanCount,
                    UIUtil.getGridSpacingPx(this),
                    true
            );
            rvTrash.addItemDecoration(gridDecoration);
        } else {
            rvTrash.setLayoutManager(new LinearLayoutManager(this));
            if (gridDecoration != null) {
                rvTrash.removeItemDecoration(gridDecoration);
                gridDecoration = null;
            }
        }
    }

    private void updateToggleIcon(int mode) {
        // The icon shows the mode a tap would switch to: grid mode displays the list icon, and
        // list mode displays the grid icon.
        if (mode == EncFileAdapter.MODE_GRID) {
            btnToggleView.setImageResource(R.drawable.ic_view_list);
        } else {
            btnToggleView.setImageResource(R.drawable.ic_view_grid);
        }
    }

    private int modeStringToInt(String mode) {
        return SettingsUtil.MODE_LIST.equals(mode) ? EncFileAdapter.MODE_LIST : EncFileAdapter.MODE_GRID;
    }

    /**
     * Inverse of modeStringToInt: any int other than MODE_LIST is stored as the grid string.
     */
    private String modeIntToString(int mode) {
        return mode == EncFileAdapter.MODE_LIST ? SettingsUtil.MODE_LIST : SettingsUtil.MODE_GRID;
    }

    private int dp2px(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    // ---------- 封面加载 ----------
    private void loadCover(final File file, ImageView iv) {
        String originalName = file.getName();
        String nameLower = originalName.toLowerCase();

        // Names without the .enc suffix request no cover, so the ImageView is left as it was.
        if (!nameLower.endsWith(".enc")) return;

        String base = nameLower.substring(0, nameLower.length() - 4); // 去 .enc

        // 去掉类型标记
        if (base.endsWith(".vid")) {
            // Each substring length equals its marker's length: 4 for ".vid" and ".aud", 8 for
            // ".browser", 5 for ".file". At most one marker is removed.
            base = base.substring(0, base.length() - 4);
        } else if (base.endsWith(".aud")) {
            base = base.substring(0, base.length() - 4);
        } else if (base.endsWith(".browser")) {
            base = base.substring(0, base.length() - 8);
        } else if (base.endsWith(".file")) {
            base = base.substring(0, base.length() - 5);
        }

        String ext = "";
        // An extension is taken only when a dot exists and is not the last character. "scan" (from
        // "scan.enc") or "notes." therefore yields an empty ext.
        int dot = base.lastIndexOf('.');
        if (dot >= 0 && dot < base.length() - 1) {
            ext = base.substring(dot + 1);
        }

        android.util.Log.d("TrashCover", "loadCover: " + originalName
                + " ext=" + ext
                + " image=" + isImageExt(ext)
                + " video=" + isVideoExt(ext));

        if (isImageExt(ext)) {
            decodeImageCover(file, iv);
        } else if (isVideoExt(ext)) {
            decodeVideoCover(file, iv);
        } else if (isAudioExt(ext)) {
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // CENTER_CROP is set before the async request so a real cover fills the cell. The
            // fallback icon switches to CENTER_INSIDE so the drawable is not cropped. Clearing the
            // tint lets the bitmap or coloured icon show in its own colours.
            ImageUtil.ensureAudioCover(iv.getContext(), file, thumbExecutor, uiHandler, cover -> {
                if (isDestroyed() || !stillBound(iv, file)) return;
                if (cover != null && !cover.isRecycled()) {
                    iv.setImageTintList(null);
                    iv.setImageBitmap(cover);
                } else {
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iv.setImageTintList(null);
                    iv.setImageResource(R.drawable.ic_audio_colored);
                }
            });
        } else if (ext.isEmpty()) {
            decodeImageCover(file, iv);
        } else {
            // Any extension outside the image, video and audio lists goes straight to the generic
            // file cover.
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ImageUtil.ensureFileCover(iv.getContext(), thumbExecutor, uiHandler, cover -> {
                if (isDestroyed() || !stillBound(iv, file)) return;
                if (cover != null && !cover.isRecycled()) {
                    iv.setImageTintList(null);
                    iv.setImageBitmap(cover);
                } else {
                    iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    iv.setImageTintList(null);
                    iv.setImageResource(R.drawable.ic_file_colored);
                }
            });
        }
    }

    /**
     * Returns true only when the view's tag equals the file, comparing paths through File.equals.
     * A view now showing another file, or one with no tag, keeps its current content.
     */
    private static boolean stillBound(ImageView iv, File file) {
        Object tag = iv.getTag();
        return tag != null && tag.equals(file);
    }

    /**
     * Final fallback for the image and video paths, with the same crop and icon rules as the
     * generic branch of loadCover.
     */
    private void showFileCover(ImageView iv, File file) {
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ImageUtil.ensureFileCover(iv.getContext(), thumbExecutor, uiHandler, cover -> {
            if (isDestroyed() || !stillBound(iv, file)) return;
            if (cover != null && !cover.isRecycled()) {
                iv.setImageTintList(null);
                iv.setImageBitmap(cover);
            } else {
                iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                iv.setImageTintList(null);
                iv.setImageResource(R.drawable.ic_file_colored);
            }
        });
    }

    private static ColorStateList tintBlueGray(ImageView iv) {
        return ColorStateList.valueOf(
                ContextCompat.getColor(iv.getContext(), R.color.cfg_blue_gray));
    }

    // ---------- 图片封面 ----------
    private void decodeImageCover(File encFile, ImageView iv) {
        android.util.Log.d("TrashCover", "decodeImageCover start: " + encFile.getName());
        thumbExecutor.execute(() -> {
            // Skips the work when the activity finished between queuing the task and starting it.
            if (isDestroyed()) return;
            String pwd = AuthUtil.getPassword(TrashActivity.this);
            Bitmap small = null;

            try {
                small = MemoryThumbUtil.getThumbFromEncFile(encFile, pwd, 256);
                android.util.Log.d("TrashCover",
                        "getThumb success: " + encFile.getName() + " bmp=" + (small != null));
            } catch (MemoryThumbUtil.AesDecryptException e) {
                android.util.Log.w("TrashCover", "image thumb failed: "
                        + encFile.getName()
                        + " type=" + e.type
                        + " msg=" + e.getMessage());

                if (e.type == MemoryThumbUtil.AesDecryptException.Type.PASSWORD_WRONG) {
                    android.util.Log.d("TrashCover",
                            "password wrong, fallback to video: " + encFile.getName());
                    // Called on the worker thread; decodeVideoCover only hands the work to
                    // ImageUtil with the same executor and handler.
                    decodeVideoCover(encFile, iv);
                    return;
                } else {
                    android.util.Log.d("TrashCover",
                            "corrupt/unsupported, show file cover: " + encFile.getName());
                    // Posted because showFileCover touches the view. The bound check runs again on
                    // the main thread because the view may have been given another file while
                    // decryption ran.
                    uiHandler.post(() -> {
                        if (isDestroyed() || !stillBound(iv, encFile)) return;
                        showFileCover(iv, encFile);
                    });
                    return;
                }
            }

            if (small == null || small.isRecycled()) {
                android.util.Log.d("TrashCover",
                        "fallback to video: " + encFile.getName());
                decodeVideoCover(encFile, iv);
                return;
            }

            // Copied into a final local because small is assigned more than once, and a lambda may
            // capture only effectively final variables.
            final Bitmap finalBmp = small;
            uiHandler.post(() -> {
                if (isDestroyed() || !stillBound(iv, encFile)) {
                    android.util.Log.w("TrashCover",
                            "skip set bitmap (not bound/destroyed): "
                                    + encFile.getName());
                    return;
                }
                android.util.Log.d("TrashCover",
                        "set image bitmap: " + encFile.getName());
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                iv.setImageTintList(null);
                iv.setImageBitmap(finalBmp);
            });
        });
    }
    // ---------- 视频封面 ----------
    private void decodeVideoCover(File encFile, ImageView iv) {
        android.util.Log.d("TrashCover", "decodeVideoCover start: " + encFile.getName());
        // Frame extraction is delegated to ImageUtil. A null or recycled frame drops to the
        // generic file cover, after the same destroyed and bound checks used for images.
        ImageUtil.ensureVideoCover(
                this,
                encFile,
                thumbExecutor,
                uiHandler,
                bmp -> {
                    if (isDestroyed() || !stillBound(iv, encFile)) {
                        android.util.Log.w("TrashCover",
                                "video skip (not bound/destroyed): "
                                        + encFile.getName());
                        return;
                    }
                    if (bmp != null && !bmp.isRecycled()) {
                        android.util.Log.d("TrashCover",
                                "set video bitmap: " + encFile.getName());
                        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        iv.setImageTintList(null);
                        iv.setImageBitmap(bmp);
                    } else {
                        android.util.Log.d("TrashCover",
                                "video frame failed, fallback file cover: "
                                        + encFile.getName());
                        showFileCover(iv, encFile);
                    }
                }
        );
    }

    // 后缀判断
    private static boolean isImageExt(String ext) {
        // Matches lowercase extensions only; loadCover lowercases the whole name first, so "JPG"
        // still matches. The video and audio lists below follow the same rule.
        switch (ext) {
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "webp":
            case "bmp":
            case "heic":
            case "heif":
                return true;
            default:
                return false;
        }
    }

    private static boolean isVideoExt(String ext) {
        switch (ext) {
            case "mp4":
            case "mkv":
            case "avi":
            case "mov":
            case "wmv":
            case "flv":
            case "3gp":
            case "webm":
                return true;
            default:
                return false;
        }
    }

    private static boolean isAudioExt(String ext) {
        switch (ext) {
            case "mp3":
            case "m4a":
            case "wav":
            case "flac":
            case "aac":
            case "ogg":
            case "wma":
            case "amr":
                return true;
            default:
                return false;
        }
    }

    private void onTrashFileClick(File file) {
        // In selection mode the tap only refreshes the title count. Otherwise a two-item menu
        // opens, and its index order matches the items array: 0 restores, 1 asks for delete
        // confirmation.
        if (adapter.isSelectionMode()) {
            updateSelectionTitle();
            return;
        }
        String name = EncFileAdapter.displayName(file);
        new AlertDialog.Builder(this)
                .setTitle(name)
                .setItems(new CharSequence[]{
                        getString(R.string.trash_restore),
                        getString(R.string.trash_delete)
                }, (dialog, which) -> {
                    if (which == 0) {
                        restoreFile(file);
                    } else if (which == 1) {
                        confirmDeleteOne(file);
                    }
                })
                .show();
    }

    // ---------- 多选 ----------
    private void enterSelection(File first) {
        // The long-pressed file becomes the first selected item, and the selection bar replaces
        // the clear and toggle buttons until exitSelection.
        adapter.setSelectionMode(true);
        adapter.toggleSelected(first);
        showSelectionBar(true);
        updateSelectionTitle();
    }

    private void showSelectionBar(boolean show) {
        selectionBar.setVisibility(show ? View.VISIBLE : View.GONE);
        btnClear.setVisibility(show ? View.GONE : View.VISIBLE);
        btnToggleView.setVisibility(show ? View.GONE : View.VISIBLE);
    }
    private void updateSelectionTitle() {
        tvTitle.setText(getString(R.string.select_count, adapter.getSelectedCount()));
    }
    private void exitSelection() {
        adapter.clearSelection();
        showSelectionBar(false);
        // Puts back the normal title that updateSelectionTitle replaced with the selected count.
        tvTitle.setText(R.string.trash_title);
    }
    private void onSelAllClick() {
        // Works as a toggle. With 5 files and 5 selected it deselects all; with 3 of 5 selected it
        // selects all. The isEmpty check stops an empty list (0 == 0) from counting as fully
        // selected.
        if (adapter.getSelectedCount() == fileList.size() && !fileList.isEmpty()) {
            adapter.deselectAll();
        } else {
            adapter.selectAll();
        }
        updateSelectionTitle();
    }
    private void restoreSelected() {
        if (adapter.getSelectedCount() == 0) return;
        // Iterates over a snapshot, so the loop does not depend on later changes to the adapter's
        // selection. Restores run on the main thread.
        List<File> selected = new ArrayList<>(adapter.getSelected());
        int ok = 0;
        for (File f : selected) {
            File dst = ImageUtil.restoreFromTrash(this, f);
            // A null destination counts as a failure, so the toast reports only successful
            // restores, e.g. 2 when one of three fails.
            if (dst != null) ok++;
        }
        Toast.makeText(this,
                getString(R.string.trash_restore_selected_done, ok),
                Toast.LENGTH_SHORT).show();
        exitSelection();
        refreshTrash();
    }
    private void deleteSelected() {
        // The count is captured for the confirmation text, and the selection is read again inside
        // the confirm handler. These are permanent deletes: File.delete returns false instead of
        // throwing, so a failure only lowers the count in the toast.
        int count = adapter.getSelectedCount();
        if (count == 0) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.trash_delete)
                .setMessage(getString(R.string.trash_delete_confirm_multi, count))
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    List<File> selected = new ArrayList<>(adapter.getSelected());
                    int ok = 0;
                    for (File f : selected) {
                        if (f.delete()) ok++;
                    }
                    Toast.makeText(this,
                            getString(R.string.trash_delete_selected_done, ok),
                            Toast.LENGTH_SHORT).show();
                    exitSelection();
                    refreshTrash();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
    // ---------- 单文件操作 ----------
    private void restoreFile(File file) {
        // A null result from restoreFromTrash means the restore failed. The list reloads in either
        // case.
        boolean ok = ImageUtil.restoreFromTrash(this, file) != null;
        Toast.makeText(this,
                ok ? R.string.trash_restore_done : R.string.trash_restore_fail,
                Toast.LENGTH_SHORT).show();
        refreshTrash();
    }
    private void confirmDeleteOne(File file) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.trash_delete)
                .setMessage(getString(
                        R.string.trash_delete_confirm_one,
                        EncFileAdapter.displayName(file)))
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    // Only a successful delete shows a toast; the list reloads either way.
                    boolean success = file.delete();
                    if (success) {
                        Toast.makeText(this,
                                R.string.trash_delete_done,
                                Toast.LENGTH_SHORT).show();
                    }
                    refreshTrash();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
    private void confirmClearTrash() {
        // Does nothing when the last listing was empty. The number in the toast comes from
        // ImageUtil.clearTrash, not from fileList.
        if (fileList.isEmpty()) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.trash_clear)
                .setMessage(R.string.trash_clear_confirm)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    int count = ImageUtil.clearTrash(this);
                    Toast.makeText(this,
                            getString(R.string.trash_clear_done, count),
                            Toast.LENGTH_SHORT).show();
                    refreshTrash();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
    // ---------- 刷新列表 ----------
    private void refreshTrash() {
        // Rebuilds fileList from disk, passes it to the adapter and swaps the empty-state text
        // with the list. Selection mode is then left, so no selection carries over the reload.
        fileList.clear();
        File[] files = ImageUtil.listTrash(this);
        for (File f : files) fileList.add(f);
        adapter.setFiles(fileList);
        boolean empty = fileList.isEmpty();
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        rvTrash.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (adapter.isSelectionMode()) exitSelection();
    }
}

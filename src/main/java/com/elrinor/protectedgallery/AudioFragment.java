/*
 * Manages encrypted audio files kept under a private "hide_audio" directory inside the app's files
 * directory. The fragment has two modes that share one RecyclerView. Root mode shows that
 * directory and its subfolders as folder cards. Child mode lists the .enc audio files of one
 * folder. Tapping a file decrypts it to a temp file, which either plays through the singleton
 * AudioPlaybackManager and its draggable playback bar, or goes to an external player through a
 * FileProvider URI. Long-press starts multi-select, whose menu renames, moves, trashes, shares,
 * exports or unhides files, and folder cards have their own rename, unhide, export and delete
 * menu. Imports, exports, cover extraction and duration probing queue on one background executor
 * and post back through a main-thread Handler. The shared flags inChildMode, selectionMode and
 * currentDir decide what each UI refresh shows.
 */
package com.elrinor.protectedgallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.elrinor.protectedgallery.databinding.FragmentAudioBinding;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AudioFragment extends Fragment {

    // 状态
    private boolean inChildMode = false;
    /**
     * Folder whose files child mode lists. It is also the target of imports and renames.
     * onViewCreated sets it to pendingDir or hideDir, and enterChildMode replaces it.
     * onSaveInstanceState saves its path so the same folder can be reopened after recreation.
     */
    private File currentDir;
    /**
     * Holds the restored folder between onCreate and onViewCreated. It is set only when the saved
     * path still exists as a directory. If the saved folder was deleted meanwhile, it stays null
     * and the fragment falls back to root mode.
     */
    private File pendingDir;
    /**
     * Root of all hidden audio, created in onCreate if missing. In folder lists it also plays the
     * role of the "default folder", so folder-level code compares directories against it.
     */
    private File hideDir;
    private static final String STATE_IN_CHILD = "inChild";
    private static final String STATE_CURRENT_DIR = "currentDir";
    /**
     * Spacing decoration for the file grid in child mode. folderGridDecor is the root-mode
     * counterpart. refreshGridSpan updates both, so a change to spacing or column count in
     * settings reaches whichever grid is showing.
     */
    private GridSpacingItemDecoration gridDecor;
    private int gridSpacingPx;
    private GridSpacingItemDecoration folderGridDecor;
    private FragmentAudioBinding binding;
    private FolderListAdapter folderListAdapter;
    private FolderListLinearAdapter folderListLinearAdapter;

    // 多选状态
    private boolean selectionMode = false;

    /**
     * Recomputed from the stored layout setting every time a view mode is applied. It mirrors the
     * setting and is not the source of truth.
     */
    private boolean isListMode = false;


    /**
     * Folder cards for root mode: the default hideDir entry first, then the sorted subfolders.
     * submitFolderItems rebuilds it and hands it to both the grid and the linear folder adapter.
     */
    private final List<FolderListAdapter.FolderItem> folderItemList = new ArrayList<>();

    // 适配器与文件夹列表
    private EncFileAdapter contentAdapter;
    /**
     * Built by initFolderBar over folderList, where a null entry stands for the default folder.
     * loadFolders later marks currentDir as the selected entry.
     */
    private FolderAdapter folderAdapter;
    private final List<File> folderList = new ArrayList<>();

    // 文件夹内容
    private final List<File> encFileList = new ArrayList<>();

    // 搜索
    private String searchKeyword = "";
    /**
     * Unfiltered, sorted .enc files of the current folder. applyFilter derives the displayed list
     * from it. encFileList holds the same files and supplies the count shown in the folder info
     * line.
     */
    private final List<File> allChildFiles = new ArrayList<>();
    private boolean searchBarInit = false;

    /**
     * Single worker thread, so tasks run one at a time in submission order. Cover extraction,
     * duration probing, imports and exports all queue behind each other. onDestroy shuts it down.
     */
    private final ExecutorService exportExecutor = Executors.newSingleThreadExecutor();
    /**
     * Posts results from the worker back to the main thread, where views and toasts may be
     * touched.
     */
    private final Handler exportHandler = new Handler(Looper.getMainLooper());

    /**
     * Written on the main thread and read by the import worker through updateImportProgress.
     * volatile makes the worker see a cleared or replaced dialog.
     */
    private volatile ImportProgressDialog importProgressDialog;

    private final ActivityResultLauncher<String> pickAudioLauncher =
            registerForActivityResult(new ActivityResultContracts.GetMultipleContents(),
                    uris -> {
                        // The picker returns null or an empty list when the user backs out, and
                        // nothing is imported then.
                        if (uris == null || uris.isEmpty()) return;
                        importAudios(uris);
                    });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 恢复保存的子目录状态
        if (savedInstanceState != null) {
            inChildMode = savedInstanceState.getBoolean(STATE_IN_CHILD, false);
            String dirPath = savedInstanceState.getString(STATE_CURRENT_DIR);
            if (dirPath != null && !dirPath.isEmpty()) {
                File f = new File(dirPath);
                if (f.exists() && f.isDirectory()) pendingDir = f;
            }
        }
        // The directory is created eagerly so that the later listFiles calls on hideDir return an
        // array rather than null on first launch.
        hideDir = new File(requireContext().getFilesDir(), "hide_audio");
        if (!hideDir.exists()) hideDir.mkdirs();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IN_CHILD, inChildMode);
        // currentDir is still null when state is saved before onViewCreated has run, so the key is
        // then left out and restore falls back to root mode.
        if (currentDir != null) outState.putString(STATE_CURRENT_DIR, currentDir.getAbsolutePath());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        binding = FragmentAudioBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before initRootAdapters, because folderGridDecor is built from this spacing
        // value.
        gridSpacingPx = UIUtil.getGridSpacingPx(requireContext());

        // 根目录：文件夹列表
        initRootAdapters();

        // 子目录：音频文件列表
        initContentAdapter();
        // Builds folderList and folderAdapter from the subfolders of hideDir. folderAdapter's
        // click callback maps the null head entry to hideDir itself.
        initFolderBar();
        // 按钮引用
        final ImageView btnBack = binding.btnBack;
        final ImageView btnToggleView = binding.btnToggleView;
        final ImageView btnSelSelectAll = binding.btnSelSelectAll;
        final ImageView btnSelExport = binding.btnSelExport;
        final ImageView btnSelCancel = binding.btnSelCancel;

        // In selection mode the first press only ends selection, and a second press leaves the
        // folder (see backToRoot).
        btnBack.setOnClickListener(v -> backToRoot());
        btnToggleView.setOnClickListener(v -> toggleViewMode());
        binding.btnSearch.setOnClickListener(v -> openSearchDialog());

        // 底部多选栏按钮
        btnSelSelectAll.setOnClickListener(v -> selectAllItems());
        // exportSelected is also reached after the export permission is granted, through
        // onRequestPermissionsResult.
        btnSelExport.setOnClickListener(v -> exportSelected());
        btnSelCancel.setOnClickListener(v -> exitSelectionMode());
        binding.btnMore.setOnClickListener(this::onMoreClicked);
        // SortDialog calls refreshSort after the user picks an order, and refreshSort re-reads
        // whichever level is on screen.
        binding.btnSort.setOnClickListener(v ->
                SortDialog.show(requireContext(), this::refreshSort));

        binding.fabAdd.setOnClickListener(v -> showAddSheet());

        // 全局搜索：接收搜索对话框选中的目录并进入该目录
        getParentFragmentManager().setFragmentResultListener(
                getSearchResultKey(), this,
                (req, result) -> {
                    File dir = (File) result.getSerializable(SearchDialogFragment.KEY_DIR);
                    if (dir != null) enterChildMode(dir);
                });

        // 播放条：播放/暂停（停止）点击
        binding.btnPausePlay.setOnClickListener(v -> togglePauseResume());
        // Clearing currentPlayingFile means the next tap on the same file starts playback again
        // instead of being treated as "stop the playing file".
        binding.btnStopPlay.setOnClickListener(v -> {
            AudioPlaybackManager.get().stop();
            currentPlayingFile = null;
        });
        binding.btnLoopAudio.setOnClickListener(v -> showReplayLimitDialog());

        // 进度条拖动跳转
        binding.seekBarAudio.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            // Keeps the last position the user dragged to. The seek is sent once on release rather
            // than on every move event, so the player is not flooded with seek requests.
            private int userProgress;

            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) userProgress = progress;
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
                AudioPlaybackManager.get().seekTo(userProgress);
            }
        });

        // 播放条拖动
        enablePlaybackBarDrag();

        // Restore rule: child mode is re-entered only when the saved flag was set and the saved
        // folder still exists. Example: saved in child mode but the folder was deleted, so
        // pendingDir is null, currentDir becomes hideDir and root mode is shown.
        currentDir = pendingDir != null ? pendingDir : hideDir;
        if (inChildMode && pendingDir != null) {
            enterChildMode(currentDir);
        } else {
            enterRootMode();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are attached here and removed in onPause, so the shared manager calls back
        // into this fragment only while it is resumed.
        AudioPlaybackManager.get().setOnStateChangeListener(this::refreshPlaybackBar);
        AudioPlaybackManager.get().setOnProgressListener(this::updateProgress);
        AudioPlaybackManager.get().setOnReplayCountListener(this::refreshReplayCount);
        // Changes made while the fragment was paused were not delivered, so the bar is re-synced
        // from the manager's current state on every resume.
        refreshPlaybackBar(AudioPlaybackManager.get().getCurrentTitle(),
                AudioPlaybackManager.get().isPlaying());

        // 恢复进度和循环状态显示
        if (AudioPlaybackManager.get().isPlaying() || AudioPlaybackManager.get().isPaused()) {
            // Progress and loop badge are restored only when something is playing or paused.
            // Otherwise refreshPlaybackBar has already hidden the bar.
            updateProgress(AudioPlaybackManager.get().getCurrentPosition(),
                    AudioPlaybackManager.get().getDuration());
            refreshLoopButton();
            refreshReplayCount(AudioPlaybackManager.get().getReplayCount());
        }
        // Picks up column and spacing changes made in settings, then rebuilds the folder cards
        // and, in child mode, re-reads the file list, since files may have changed while away.
        refreshGridSpan();
        submitFolderItems();
        if (inChildMode) {
            refreshList();
        }
    }

    /** 设置变更后刷新网格列数和间距 */
    private void refreshGridSpan() {
        // Reads the column count and spacing again from settings, then pushes them into both
        // decorations and, in grid mode, into the layout manager.
        int span = UIUtil.getSpanCount(requireContext());
        gridSpacingPx = UIUtil.getGridSpacingPx(requireContext());
        if (gridDecor != null) {
            gridDecor.setSpanCount(span);
            gridDecor.setSpacing(gridSpacingPx);
        }
        if (folderGridDecor != null) {
            folderGridDecor.setSpanCount(span);
            folderGridDecor.setSpacing(gridSpacingPx);
        }
        // 同步更新 GridLayoutManager 的列数
        if (binding != null &&
                binding.rvContent.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) binding.rvContent.getLayoutManager())
                    .setSpanCount(span);
            // Span and spacing changes do not re-lay items by themselves, so a layout pass is
            // requested.
            binding.rvContent.requestLayout();
        }


    }


    @Override
    public void onPause() {
        super.onPause();
        // Playback keeps running after pause. Only the UI callbacks are removed, so no detached
        // views are updated.
        AudioPlaybackManager.get().setOnStateChangeListener(null);
        AudioPlaybackManager.get().setOnProgressListener(null);
        AudioPlaybackManager.get().setOnReplayCountListener(null);
        // 注意：此处不停止播放，切页后可继续播放
    }

    private void initRootAdapters() {
        // Folder taps are ignored during selection. The second lambda opens the per-folder popup
        // anchored to the tapped card.
        folderListAdapter = new FolderListAdapter(
                item -> { if (selectionMode) return; switchToFolder(item.dir); },
                (item, anchor) -> showFolderMenu(item, anchor));
        folderListLinearAdapter = new FolderListLinearAdapter(
                item -> { if (selectionMode) return; switchToFolder(item.dir); },
                (item, anchor) -> showFolderMenu(item, anchor));

        // Created once and reused across mode switches. The same instance can then be removed
        // before being re-added, which keeps the spacing from stacking.
        if (folderGridDecor == null) {
            folderGridDecor = new GridSpacingItemDecoration(
                    UIUtil.getSpanCount(requireContext()),
                    gridSpacingPx, true);
        }
    }

    private void enterRootMode() {
        // selectionMode is cleared before exitSelectionMode so that its UI update already sees the
        // final state. exitSelectionMode also resets the adapter's own selection mode.
        inChildMode = false;
        selectionMode = false;
        exitSelectionMode();

        // rvFolders stays hidden in both modes. rvContent hosts either the folder cards or the
        // file list by swapping adapters.
        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);
        binding.tvEmptyContent.setVisibility(View.GONE);
        binding.tvFolderInfo.setVisibility(View.GONE);
        // 根目录隐藏搜索框
        binding.searchBar.setVisibility(View.GONE);
        binding.btnSearch.setVisibility(View.VISIBLE);
        // Clearing the text fires the search TextWatcher if it has been attached. The watcher
        // returns early because inChildMode is already false.
        searchKeyword = "";
        binding.etSearch.setText("");
        binding.ivSearchClear.setVisibility(View.GONE);

        applyRootViewMode();
        submitFolderItems();

        binding.tvTitle.setText(R.string.title_audio);
        updateSelectionUI();

    }

    private void applyRootViewMode() {
        // Any stored value other than MODE_LIST is treated as grid, including an unset value.
        isListMode = SettingsUtil.MODE_LIST.equals(SettingsUtil.getLayoutModeAudio(requireContext()));

        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);
        // The folder decoration is removed first so list mode shows no grid spacing and grid mode
        // ends up with exactly one copy.
        binding.rvContent.removeItemDecoration(folderGridDecor);

        if (isListMode) {
            binding.rvContent.setLayoutManager(new LinearLayoutManager(requireContext()));
            binding.rvContent.setAdapter(folderListLinearAdapter);
            binding.btnToggleView.setImageResource(R.drawable.ic_view_grid);
            binding.btnToggleView.setContentDescription(getString(R.string.toggle_grid));
        } else {
            GridLayoutManager glm = new GridLayoutManager(requireContext(),
                    UIUtil.getSpanCount(requireContext()));
            binding.rvContent.setLayoutManager(glm);
            binding.rvContent.removeItemDecoration(folderGridDecor);
            binding.rvContent.addItemDecoration(folderGridDecor);
            binding.rvContent.setAdapter(folderListAdapter);
            binding.btnToggleView.setImageResource(R.drawable.ic_view_list);
            binding.btnToggleView.setContentDescription(getString(R.string.toggle_list));
        }

        // Re-submits folderItemList to both adapters, so whichever one was just attached shows
        // current data.
        syncRootDataToAdapters();
    }

    private void toggleViewMode() {
        // Both branches flip the same stored audio layout setting, so root and child levels share
        // one list/grid preference. Example: stored LIST is saved as GRID, and the apply method
        // for the current level switches to grid.
        if (inChildMode) {
            String current = SettingsUtil.getLayoutModeAudio(requireContext());
            SettingsUtil.saveLayoutModeAudio(requireContext(),
                    SettingsUtil.MODE_LIST.equals(current) ? SettingsUtil.MODE_GRID : SettingsUtil.MODE_LIST);
            applyContentViewMode();
        } else {
            String current = SettingsUtil.getLayoutModeAudio(requireContext());
            SettingsUtil.saveLayoutModeAudio(requireContext(),
                    SettingsUtil.MODE_LIST.equals(current) ? SettingsUtil.MODE_GRID : SettingsUtil.MODE_LIST);
            applyRootViewMode();
        }
    }

    private void syncRootDataToAdapters() {
        // Both folder adapters get the same list object, so they stay in step whether or not they
        // are currently attached.
        if (folderListAdapter != null) {
            folderListAdapter.submit(folderItemList);
        }
        if (folderListLinearAdapter != null) {
            folderListLinearAdapter.submit(folderItemList);
        }
    }

    private void enterChildMode(File dir) {
        inChildMode = true;
        // currentDir must be set before refreshList and updateForDirectory, because both read it.
        currentDir = dir;
        exitSelectionMode();

        // 切入子目录时清空搜索状态
        searchKeyword = "";
        binding.etSearch.setText("");
        binding.ivSearchClear.setVisibility(View.GONE);

        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);

        binding.btnSearch.setVisibility(View.VISIBLE);
        // 设置搜索框
        binding.searchBar.setVisibility(View.GONE);
        // Attaches the search listeners once per fragment instance. Later calls return
        // immediately.
        setupSearchBar();

        // Order matters. The adapter mode and layout manager are set first, refreshList fills the
        // adapter, and updateForDirectory then writes the title and count from the freshly read
        // encFileList.
        applyContentViewMode();
        refreshList();
        updateSelectionUI();

        updateForDirectory();
    }

    private void switchToFolder(File dir) {
        // enterChildMode also calls exitSelectionMode, so this earlier exit only adds an extra
        // reset when a selection is active.
        if (selectionMode) {
            exitSelectionMode();
        }
        enterChildMode(dir);
    }

    private void backToRoot() {
        // Back during selection only cancels the selection. Back in root mode does nothing.
        if (selectionMode) {
            exitSelectionMode();
            return;
        }
        if (inChildMode) {
            enterRootMode();
        }
    }

    /**
     * Rebuilds the root folder cards. Each direct subdirectory of hideDir becomes a card,
     * including names that start with a dot (unlike initFolderBar). Each card's count comes from
     * listing that directory. The default card is kept out of the sort and added first, so it
     * stays at the top whatever sort order is chosen.
     */
    private void submitFolderItems() {
        folderItemList.clear();
        FolderListAdapter.FolderItem defaultItem = makeFolderItem(
                getString(R.string.folder_default_audio), hideDir, true);
        List<FolderListAdapter.FolderItem> subItems = new ArrayList<>();
        File[] subDirs = hideDir.listFiles();
        if (subDirs != null) {
            for (File d : subDirs) {
                if (!d.isDirectory() || d.equals(hideDir)) continue;
                subItems.add(makeFolderItem(d.getName(), d, false));
            }
        }
        // The subfolders are sorted with SortUtil, which is given the folder name and the
        // last-modified time as sort keys. A card without a directory uses 0 as its time.
        SortUtil.sortItemsKeepFirst(requireContext(), subItems, null,
                item -> item.name,
                item -> item.dir != null ? item.dir.lastModified() : 0);
        folderItemList.add(defaultItem);
        folderItemList.addAll(subItems);

        syncRootDataToAdapters();
    }

    private FolderListAdapter.FolderItem makeFolderItem(String name, File dir, boolean isDefault) {
        FolderListAdapter.FolderItem item = new FolderListAdapter.FolderItem(name, dir, isDefault);
        // imageCount holds the number of audio files here. A count of 0 selects the "empty" label,
        // and a count such as 4 fills the audio count format with 4.
        item.imageCount = countEnc(dir);
        item.countText = item.imageCount > 0
                ? getString(R.string.folder_count_audio, item.imageCount)
                : getString(R.string.folder_empty);
        return item;
    }

    /**
     * Counts regular files whose name ends in ".enc" in any letter case, skipping rich-text notes.
     * A directory that cannot be listed counts as 0.
     */
    private int countEnc(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return 0;
        int count = 0;
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".enc") && !EncFileAdapter.isRichTextNote(f)) count++;
        }
        return count;
    }

    private void initContentAdapter() {
        // While selecting, a tap does not open the file. Selection itself changes only through
        // long-press and the select-all button here.
        contentAdapter = new EncFileAdapter(new EncFileAdapter.OnFileClickListener() {
            @Override
            public void onFileClick(File file) {
                if (selectionMode) {
                    return;
                }
                openDetail(file);
            }
            @Override
            public void onFileLongClick(File file) {
                // Long-press both starts selection and toggles the pressed file. The full notify
                // redraws the selection marks on every row, and updateForDirectory switches the
                // title to the selected count.
                enterSelectionMode();
                contentAdapter.toggleSelected(file);
                contentAdapter.notifyDataSetChanged();
                updateSelectionUI();
                updateForDirectory();
            }
        });
        contentAdapter.setCoverLoader(new EncFileAdapter.CoverLoader() {
            @Override
            public void loadCover(File file, ImageView ivCover) {
                // The tag records which file this recycled view is currently bound to. An
                // asynchronous result for an older file finds a different tag and is dropped
                // rather than drawing the wrong cover.
                ivCover.setTag(R.id.cover_file_tag, file.getAbsolutePath());
                ivCover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Clears any tint left over from a placeholder icon drawn into this recycled view.
                ivCover.setImageTintList(null);
                // 命中缓存直接显示
                Bitmap cached = ImageUtil.loadCachedCover(file);
                if (cached != null) {
                    ivCover.setImageBitmap(cached);
                    return;
                }
                // 未命中：按需抽封面并写入缓存
                ImageUtil.ensureAudioCover(requireContext(), file,
                        exportExecutor, exportHandler, bmp -> {
                            Object t = ivCover.getTag(R.id.cover_file_tag);
                            if (t == null || !t.equals(file.getAbsolutePath())) return;
                            if (bmp != null) ivCover.setImageBitmap(bmp);
                        });
            }

            @Override
            public void loadDuration(File file, TextView tvDuration) {
                // Reuses the cover tag key on the duration view for the same stale-callback check.
                tvDuration.setTag(R.id.cover_file_tag, file.getAbsolutePath());
                // 优先走缓存
                long cachedMs = ImageUtil.getVideoDuration(file);
                if (cachedMs >= 0) {
                    tvDuration.setText(ImageUtil.formatDurationMs(cachedMs));
                    tvDuration.setVisibility(View.VISIBLE);
                    return;
                }
                tvDuration.setVisibility(View.GONE);
                // The context is captured on the main thread. The worker must not call
                // requireContext, which throws once the fragment is detached.
                Context ctx = getContext();
                if (ctx == null) return;
                // 缓存未命中时解密获取
                exportExecutor.execute(() -> {
                    String password = AuthUtil.getPassword(ctx);
                    File tmpDir = AesFileUtil.getTempDecryptDir(ctx);
                    if (!tmpDir.exists()) tmpDir.mkdirs();
                    // The millisecond timestamp keeps probe files from overwriting each other's
                    // temp copies.
                    File dest = new File(tmpDir, "dur_src_" + System.currentTimeMillis() + ".mp3");
                    android.media.MediaMetadataRetriever retriever = null;
                    try {
                        boolean ok = AesFileUtil.decryptFile(file, dest, password);
                        if (!ok) return;
                        retriever = new android.media.MediaMetadataRetriever();
                        retriever.setDataSource(dest.getAbsolutePath());
                        String ds = retriever.extractMetadata(
                                android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (ds != null) {
                            // A non-numeric metadata string makes parseLong throw. The exception
                            // is caught below, and the label then stays hidden.
                            long durationMs = Long.parseLong(ds);
                            // 写入缓存
                            ImageUtil.saveVideoDuration(file, durationMs);
                            exportHandler.post(() -> {
                                // Skips the update if the view has been rebound to another file
                                // while decryption ran.
                                if (tvDuration.getTag(R.id.cover_file_tag) == null
                                        || !tvDuration.getTag(R.id.cover_file_tag).equals(file.getAbsolutePath())) return;
                                tvDuration.setText(ImageUtil.formatDurationMs(durationMs));
                                tvDuration.setVisibility(View.VISIBLE);
                            });
                        }
                    } catch (Exception ignored) {
                    } finally {
                        // Runs on every path, so the retriever is released and the decrypted
                        // plaintext copy is removed even after an exception.
                        if (retriever != null) try { retriever.release(); } catch (Exception ignored) {}
                        if (dest.exists()) dest.delete();
                    }
                });
            }
        });
        // The note icon on a row opens or creates the companion text note for that audio file.
        contentAdapter.setOnNoteClickListener(this::openCompanionNote);
    }

    private void applyContentViewMode() {
        isListMode = SettingsUtil.MODE_LIST.equals(SettingsUtil.getLayoutModeAudio(requireContext()));

        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);
        binding.rvContent.removeItemDecoration(folderGridDecor);

        // 列表模式或网格封面模式
        contentAdapter.setMode(isListMode ? EncFileAdapter.MODE_LIST : EncFileAdapter.MODE_GRID);

        // A new layout manager is created on each call, with the column count read again from
        // settings.
        binding.rvContent.setLayoutManager(isListMode
                ? new LinearLayoutManager(requireContext())
                : new GridLayoutManager(requireContext(),
                UIUtil.getSpanCount(requireContext())));

        // Removed unconditionally, so list mode has no spacing and grid mode ends up with a single
        // copy after the add below.
        binding.rvContent.removeItemDecoration(gridDecor);
        if (!isListMode) {
            if (gridDecor == null) {
                gridDecor = new GridSpacingItemDecoration(
                        UIUtil.getSpanCount(requireContext()),
                        gridSpacingPx, true);
            } else {
                gridDecor.setSpanCount(UIUtil.getSpanCount(requireContext()));
                gridDecor.setSpacing(gridSpacingPx);
            }
            binding.rvContent.addItemDecoration(gridDecor);
        }

        // 这里更新适配器
        if (binding.rvContent.getAdapter() != contentAdapter) {
            binding.rvContent.setAdapter(contentAdapter);
        } else {
            contentAdapter.notifyDataSetChanged();
        }

        binding.btnToggleView.setImageResource(
                isListMode ? R.drawable.ic_view_grid : R.drawable.ic_view_list);
        binding.btnToggleView.setContentDescription(getString(
                isListMode ? R.string.toggle_grid : R.string.toggle_list));
    }

    /**
     * Rebuilds the folder's file lists from disk. It keeps regular .enc files, drops rich-text
     * notes and then companion notes, sorts both lists by the user's sort setting, and shows the
     * result of applying the current keyword.
     */
    private void refreshList() {
        encFileList.clear();
        allChildFiles.clear();

        File[] files = currentDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isFile() || !f.getName().toLowerCase().endsWith(".enc")) continue;
                if (EncFileAdapter.isRichTextNote(f)) continue;
                encFileList.add(f);
                allChildFiles.add(f);
            }
        }
        // Both lists are replaced with the note-free result, so they hold the same files.
        List<File> filtered = EncFileAdapter.withoutCompanionNotes(allChildFiles);
        encFileList.clear();
        encFileList.addAll(filtered);
        allChildFiles.clear();
        allChildFiles.addAll(filtered);

        // Both lists are sorted with the same settings, so their orders match.
        SortUtil.sortFiles(requireContext(), encFileList);
        SortUtil.sortFiles(requireContext(), allChildFiles);

        List<File> display = applyFilter();
        // The adapter gets the base names of companion notes in this folder, so it can mark audio
        // files that have a note. Outside child mode it gets null.
        contentAdapter.setNoteBaseNames(inChildMode ? EncFileAdapter.companionNoteBaseNames(currentDir) : null);
        contentAdapter.setFiles(display);
        // The folder info count comes from encFileList, not from the filtered display list.
        // Example: 10 files with a keyword matching 2 still reads 10.
        updateForDirectory();

        if (display.isEmpty()) {
            binding.tvEmptyContent.setVisibility(View.VISIBLE);
            // The empty text depends on whether a keyword is active: the folder-has-no-audio
            // message without one, the no-search-results message with one.
            binding.tvEmptyContent.setText(TextUtils.isEmpty(searchKeyword)
                    ? R.string.no_audio_in_folder
                    : R.string.search_empty);
        } else {
            binding.tvEmptyContent.setVisibility(View.GONE);
        }
    }

    /**
     * An existing companion note is opened by path. Otherwise the editor receives the folder plus
     * a title and a companion name, both set to the audio's display name without extension.
     */
    private void openCompanionNote(File audioFile) {
        File note = EncFileAdapter.findCompanionNote(audioFile);
        Intent intent = new Intent(requireContext(), TextEditorActivity.class);
        if (note != null) {
            intent.putExtra(TextEditorActivity.EXTRA_FILE_PATH, note.getAbsolutePath());
        } else {
            File dir = audioFile.getParentFile();
            String title = ImageUtil.displayNameNoExt(audioFile.getName());
            intent.putExtra(TextEditorActivity.EXTRA_PARENT_DIR, dir.getAbsolutePath());
            intent.putExtra(TextEditorActivity.EXTRA_TITLE, title);
            intent.putExtra(TextEditorActivity.EXTRA_COMPANION_NAME, title);
        }
        startActivity(intent);
    }

    // 按搜索框关键字过滤当前目录音频列表，返回新列表，不修改原始列表
    private List<File> applyFilter() {
        // Case-insensitive substring match on each file's display name without extension. Example:
        // if that name is "Morning Rain", the keyword "rain" matches and "snow" does not.
        if (TextUtils.isEmpty(searchKeyword)) {
            return new ArrayList<>(allChildFiles);
        }
        String key = searchKeyword.toLowerCase();
        List<File> filtered = new ArrayList<>();
        for (File f : allChildFiles) {
            String name = ImageUtil.displayNameNoExt(f.getName());
            if (name.toLowerCase().contains(key)) filtered.add(f);
        }
        return filtered;
    }

    // 主界面搜索框

    private void setupSearchBar() {
        // searchBarInit keeps a second TextWatcher and duplicate listeners from being attached
        // when child mode is entered again.
        if (searchBarInit) return;
        searchBarInit = true;

        binding.etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed keyword is stored even in root mode, but filtering and the clear
                // icon update happen only in child mode.
                searchKeyword = s.toString().trim();
                if (!inChildMode) return;
                binding.ivSearchClear.setVisibility(
                        TextUtils.isEmpty(searchKeyword) ? View.GONE : View.VISIBLE);
                // Filtering works on the in-memory allChildFiles and does not re-read the
                // directory.
                List<File> filtered = applyFilter();
                contentAdapter.setFiles(filtered);
                if (filtered.isEmpty()) {
                    binding.tvEmptyContent.setVisibility(View.VISIBLE);
                    binding.tvEmptyContent.setText(R.string.search_empty);
                } else {
                    binding.tvEmptyContent.setVisibility(View.GONE);
                }
            }
        });

        binding.ivSearchClear.setOnClickListener(v -> {
            // setText("") already fires the watcher, which clears the keyword and re-filters. The
            // steps below repeat that result directly.
            binding.etSearch.setText("");
            searchKeyword = "";
            binding.ivSearchClear.setVisibility(View.GONE);
            List<File> filtered = applyFilter();
            contentAdapter.setFiles(filtered);
        });

        // The search key only hides the keyboard, because the list is already filtered on every
        // keystroke. Returning true consumes the action.
        binding.etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm =
                        (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
            return false;
        });
    }

    /** 外部搜索框点击打开全局搜索对话框 */
    private void openSearchDialog() {
        // Opens the global search dialog over every folder under hideDir, restricted to audio. The
        // chosen directory comes back through the fragment-result listener registered in
        // onViewCreated.
        SearchDialogFragment.newInstance(hideDir, ImageUtil.TYPE_AUDIO,
                        getSearchResultKey())
                .show(getParentFragmentManager(), "AudioSearch");
    }

    /** 搜索结果回调 key */
    private String getSearchResultKey() { return "search_result_audio"; }

    /**
     * After a sort change, only the level currently on screen is re-read and re-sorted.
     */
    private void refreshSort() {
        if (inChildMode) {
            refreshList();
        } else {
            submitFolderItems();
        }
    }

    /**
     * The encrypted file last handed to the internal player. A tap on it while it plays stops
     * playback, and it is cleared whenever playback stops or the bar hides.
     */
    private File currentPlayingFile;   // 当前播放的文件

    private void openDetail(File file) {
        // A stored setting chooses between the in-app playback bar and an external player app.
        if (SettingsUtil.isPlayInternal(requireContext())) {
            playInternal(file);
        } else {
            openWithExternalPlayer(file);
        }
    }

    // 内部播放：通过播放条，不跳转全屏页
    private void playInternal(File file) {
        // 点击当前正在播放的音频 -> 停止
        if (AudioPlaybackManager.get().isPlaying() && file.equals(currentPlayingFile)) {
            AudioPlaybackManager.get().stop();
            currentPlayingFile = null;
            return;
        }

        // decryptToTempFile shows its own error toast before returning null, and the play-failed
        // toast follows it.
        File tempFile = decryptToTempFile(file);
        if (tempFile == null) {
            Toast.makeText(requireContext(), R.string.audio_play_failed,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        currentPlayingFile = file;
        AudioPlaybackManager.get().play(tempFile, EncFileAdapter.displayName(file));
    }

    // 外部播放：跳转到系统播放器
    private void openWithExternalPlayer(File file) {
        // Internal playback is stopped first, so the two players do not run at the same time.
        AudioPlaybackManager.get().stop();
        currentPlayingFile = null;

        File tempFile = decryptToTempFile(file);
        if (tempFile == null) {
            Toast.makeText(requireContext(), R.string.audio_play_failed,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The authority must match the FileProvider declared by the app, and the temp
            // directory must be one of its configured paths, or getUriForFile throws and the catch
            // below handles it.
            Uri uri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider",
                    tempFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "audio/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // No app can play the URI, so the plaintext copy is deleted at once because nothing
            // will read it.
            if (intent.resolveActivity(requireContext().getPackageManager()) == null) {
                safeDeletePlain(tempFile);
                Toast.makeText(requireContext(),
                        R.string.audio_preview_soon, Toast.LENGTH_SHORT).show();
                return;
            }
            // 外部播放的临时文件注册到清理登记
            AudioPlaybackManager.get().registerExternalTempFile(tempFile);
            startActivity(intent);
        } catch (Exception e) {
            // Any failure while building or launching the intent also deletes the plaintext copy
            // before the toast is shown.
            safeDeletePlain(tempFile);
            Toast.makeText(requireContext(),
                    R.string.audio_preview_soon, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletion errors are swallowed, so cleanup after a failed launch does not replace the
     * original error toast.
     */
    private void safeDeletePlain(File f) {
        try {
            if (f != null && f.exists()) f.delete();
        } catch (Exception ignored) {}
    }

    // 播放条刷新
    private void refreshPlaybackBar(String title, boolean playing) {
        // Playback callbacks can outlive the view, and binding is null after onDestroyView.
        if (binding == null) return;
        // A paused track still counts as content, so the bar stays up with a play icon instead of
        // pause.
        boolean hasContent = playing || AudioPlaybackManager.get().isPaused();
        if (hasContent) {
            binding.playbackBar.setVisibility(View.VISIBLE);
            binding.tvPlayingName.setText(title != null ? title :
                    getString(R.string.audio_playing));
            binding.btnPausePlay.setImageResource(playing ? R.drawable.ic_pause : R.drawable.ic_play);
            binding.btnPausePlay.setContentDescription(getString(
                    playing ? R.string.audio_pause : R.string.audio_play));
            // 播放条刷新时也更新循环按钮颜色
            refreshLoopButton();
            refreshReplayCount(AudioPlaybackManager.get().getReplayCount());

            // A bar whose translation is 0,0 on both axes is treated as not yet placed. Placement
            // is posted because its height is 0 until the bar has been laid out.
            if (binding.playbackBar.getTranslationX() == 0
                    && binding.playbackBar.getTranslationY() == 0) {
                binding.playbackBar.post(this::positionPlaybackBarAtBottom);
            }

            // The folder info line and the bar share screen space. The info line is hidden while
            // the bar shows and comes back only in child mode outside selection.
            binding.tvFolderInfo.setVisibility(View.GONE);
        } else {
            binding.playbackBar.setVisibility(View.GONE);
            binding.tvPlayingName.setText("");
            binding.tvCurrentTime.setText(R.string.audio_time_default);
            binding.tvTotalTime.setText(R.string.audio_time_default);
            binding.seekBarAudio.setProgress(0);
            binding.seekBarAudio.setMax(0);
            binding.tvReplayCount.setVisibility(View.GONE);
            // With nothing playing or paused, the next tap on any file starts playback.
            currentPlayingFile = null;

            if (inChildMode && !selectionMode) {
                binding.tvFolderInfo.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Places the bar 16 dp above the parent's bottom edge. Example: parent 2000 px, bar 200 px,
     * density 3 gives a margin of 48 px and a translationY of 1752. If either view is not measured
     * yet, nothing is moved.
     */
    private void positionPlaybackBarAtBottom() {
        View bar = binding.playbackBar;
        ViewGroup parent = (ViewGroup) bar.getParent();
        if (parent == null) return;
        int parentH = parent.getHeight();
        int barH = bar.getHeight();
        int marginPx = (int) (16 * requireContext().getResources().getDisplayMetrics().density);
        if (parentH <= 0 || barH <= 0) return;
        bar.setTranslationX(0);
        bar.setTranslationY(parentH - barH - marginPx);
    }

    private void refreshLoopButton() {
        if (binding == null) return;
        // Green tint marks loop mode on, and the normal icon tint marks it off.
        boolean loopOn = AudioPlaybackManager.get().isLoopEnabled();
        int color = ContextCompat.getColor(requireContext(),
                loopOn ? R.color.cfg_green : R.color.icon_tint);
        binding.btnLoopAudio.setImageTintList(android.content.res.ColorStateList.valueOf(color));
    }

    /** 刷新播放条上的重放次数标签 */
    private void refreshReplayCount(int count) {
        if (binding == null) return;
        AudioPlaybackManager mgr = AudioPlaybackManager.get();
        boolean loopOn = mgr.isLoopEnabled();
        int limit = mgr.getReplayLimit();
        if (!loopOn || count <= 0) {
            binding.tvReplayCount.setVisibility(View.GONE);
            return;
        }
        binding.tvReplayCount.setVisibility(View.VISIBLE);
        if (limit == 0) {
            binding.tvReplayCount.setText(String.format(Locale.getDefault(), "×%d", count));
        } else {
            binding.tvReplayCount.setText(String.format(Locale.getDefault(), "×%d/%d", count, limit));
        }
    }

    /** 弹出选择框设置循环策略 */
    private void showReplayLimitDialog() {
        // Three parallel arrays describe the choices and must keep the same length and order. Each
        // index gives a label, a loop flag and a replay limit. "No loop" and "endless loop" both
        // have limit 0 and differ only in the loop flag.
        AudioPlaybackManager mgr = AudioPlaybackManager.get();
        boolean currentLoop = mgr.isLoopEnabled();
        int currentLimit = mgr.getReplayLimit();

        String[] items = {"不循环", "无限循环", "重播 1 次", "重播 2 次",
                "重播 3 次", "重播 5 次", "重播 7 次", "重播 10 次"};
        boolean[] loopActions = {false, true, true, true, true, true, true, true};
        int[] limitValues = {0, 0, 1, 2, 3, 5, 7, 10};

        // The pre-selected row is the first one whose flag and limit both match the manager.
        // Example: loop on with limit 3 selects index 4. A combination not in the table falls back
        // to row 0.
        int selectedIndex = 0;
        for (int i = 0; i < loopActions.length; i++) {
            if (loopActions[i] == currentLoop && limitValues[i] == currentLimit) {
                selectedIndex = i;
                break;
            }
        }

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("循环播放")
                .setSingleChoiceItems(items, selectedIndex, (dlg, which) -> {
                    // Both the flag and the limit are applied before the badge is redrawn, so the
                    // badge reads the new limit.
                    mgr.setLoopEnabled(loopActions[which]);
                    mgr.setReplayLimit(limitValues[which]);
                    refreshLoopButton();
                    refreshReplayCount(mgr.getReplayCount());
                    dlg.dismiss();
                })
                .create();
        dialog.show();

        // 缩小标题字号
        int titleId = dialog.getContext().getResources().getIdentifier(
                "alertTitle", "id", "android");
        if (titleId != 0) {
            View titleView = dialog.findViewById(titleId);
            if (titleView instanceof TextView) {
                ((TextView) titleView).setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            }
        }

        // 缩小列表项字号
        ListView listView = dialog.getListView();
        if (listView != null) {
            // List rows exist only after layout, hence the post. Only rows created at that moment
            // are resized.
            listView.post(() -> {
                for (int i = 0; i < listView.getChildCount(); i++) {
                    View child = listView.getChildAt(i);
                    if (child instanceof TextView) {
                        ((TextView) child).setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    }
                }
            });
        }
    }

    // 播放/暂停切换
    private void togglePauseResume() {
        // When nothing is playing or paused, the button does nothing.
        if (AudioPlaybackManager.get().isPlaying()) {
            AudioPlaybackManager.get().pause();
        } else if (AudioPlaybackManager.get().isPaused()) {
            AudioPlaybackManager.get().resume();
        }
    }

    // 播放条拖动
    private void enablePlaybackBarDrag() {
        // Dragging the handle moves the whole bar through its translation, kept inside the parent.
        // A drag starts only after at least 6 raw pixels of movement on either axis. On release
        // the bar snaps to the nearer left or right edge over 160 ms, and its vertical position
        // stays where it was dropped.
        binding.playbackHandle.setOnTouchListener(new View.OnTouchListener() {
            private float lastRawX, lastRawY;
            private float startTx, startTy;
            private boolean beingDragged;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                View bar = binding.playbackBar;
                ViewGroup parent = (ViewGroup) bar.getParent();
                if (parent == null) return false;
                int slop = 6;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // lastRawX and lastRawY are not updated during moves, so dx and dy are the
                        // total offset since the finger went down, and startTx + dx is the bar's
                        // absolute target.
                        lastRawX = event.getRawX();
                        lastRawY = event.getRawY();
                        startTx = bar.getTranslationX();
                        startTy = bar.getTranslationY();
                        beingDragged = false;
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - lastRawX;
                        float dy = event.getRawY() - lastRawY;
                        if (!beingDragged && (Math.abs(dx) >= slop || Math.abs(dy) >= slop)) {
                            beingDragged = true;
                        }
                        if (beingDragged) {
                            int pw = parent.getWidth();
                            int ph = parent.getHeight();
                            int bw = bar.getWidth();
                            int bh = bar.getHeight();
                            float nx = startTx + dx;
                            float ny = startTy + dy;
                            // Clamping keeps the whole bar inside the parent. Example: parent 1080
                            // px wide and bar 900 px wide limit nx to the range 0 to 180.
                            if (nx < 0) nx = 0;
                            if (nx > pw - bw) nx = pw - bw;
                            if (ny < 0) ny = 0;
                            if (ny > ph - bh) ny = ph - bh;
                            bar.setTranslationX(nx);
                            bar.setTranslationY(ny);
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (beingDragged) {
                            int pw = parent.getWidth();
                            int bw = bar.getWidth();
                            float curX = bar.getTranslationX();
                            float leftTarget = 0;
                            float rightTarget = pw - bw;
                            // Ties go to the right edge. Example: with a right target of 180, curX
                            // 100 is 100 from the left and 80 from the right, so it snaps to 180.
                            float target = (Math.abs(curX - leftTarget) < Math.abs(curX - rightTarget))
                                    ? leftTarget : rightTarget;
                            bar.animate().translationX(target).setDuration(160).start();
                        }
                        // A tap without drag is also consumed, so touches on the handle do not
                        // fall through to views below.
                        return true;
                }
                return false;
            }
        });
    }

    // 播放进度更新

    private void updateProgress(int currentMs, int totalMs) {
        // The maximum changes only for a positive total that differs from the current one. A 0
        // total from a source that is not ready keeps the previous range.
        if (binding == null) return;
        if (totalMs > 0 && binding.seekBarAudio.getMax() != totalMs) {
            binding.seekBarAudio.setMax(totalMs);
        }
        binding.seekBarAudio.setProgress(currentMs);
        binding.tvCurrentTime.setText(formatTime(currentMs));
        binding.tvTotalTime.setText(formatTime(totalMs));
    }

    /**
     * Formats minutes:seconds without an hour field. Example: 3725000 ms is 3725 s, shown as
     * "62:05". Zero or negative values show the default placeholder.
     */
    private String formatTime(int ms) {
        if (ms <= 0) return getString(R.string.audio_time_default);
        int s = ms / 1000;
        int m = s / 60;
        s = s % 60;
        return String.format(Locale.getDefault(), "%02d:%02d", m, s);
    }

    // 文件夹管理

    private void initFolderBar() {
        // The null head entry stands for the default folder. Subfolders whose names start with a
        // dot are left out, and the rest follow in the user's sort order.
        folderList.clear();
        List<File> subDirs = new ArrayList<>();
        File[] subs = hideDir.listFiles();
        if (subs != null) {
            for (File f : subs) {
                if (f.isDirectory() && !f.getName().startsWith(".")) {
                    subDirs.add(f);
                }
            }
        }
        SortUtil.sortFiles(requireContext(), subDirs);
        folderList.add(null);
        folderList.addAll(subDirs);

        folderAdapter = new FolderAdapter(folderList, R.string.folder_default_audio, folder -> {
            if (folder == null) {
                switchToFolder(hideDir);
            } else {
                switchToFolder(folder);
            }
        });
    }

    /**
     * Rebuilds folderList in place with the same rules and marks currentDir as the selected entry.
     * folderAdapter itself is not recreated.
     */
    private void loadFolders() {
        folderList.clear();
        List<File> subDirs = new ArrayList<>();
        File[] subs = hideDir.listFiles();
        if (subs != null) {
            for (File f : subs) {
                if (f.isDirectory() && !f.getName().startsWith(".")) {
                    subDirs.add(f);
                }
            }
        }
        SortUtil.sortFiles(requireContext(), subDirs);
        folderList.add(null);
        folderList.addAll(subDirs);
        if (folderAdapter != null) folderAdapter.setSelected(currentDir);
    }

    // 多选逻辑
    private void enterSelectionMode() {
        // The flag is set before the UI update, so updateSelectionUI and updateForDirectory see
        // selection mode.
        selectionMode = true;
        updateSelectionUI();
        contentAdapter.setSelectionMode(true);
        updateForDirectory();
    }

    private void exitSelectionMode() {
        selectionMode = false;
        updateSelectionUI();
        // The null check keeps this call working if it runs before the content adapter exists.
        if (contentAdapter != null) contentAdapter.setSelectionMode(false);
        updateForDirectory();
    }

    /** 统一管理按钮可见性和交互状态 */
    private void updateSelectionUI() {
        // Title rule: shown at root when not selecting, and in a folder when selecting, where it
        // holds the count. In a folder outside selection it is hidden here, but
        // updateForDirectory, which usually runs next, shows it again with the folder name.
        boolean isRoot = !inChildMode;

        // 标题
        binding.tvTitle.setVisibility((isRoot && !selectionMode) || (inChildMode && selectionMode)
                ? View.VISIBLE : View.GONE);
        // 切换按钮：选择模式下隐藏
        binding.btnToggleView.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        binding.btnSearch.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        // 返回按钮：仅子目录
        binding.btnBack.setVisibility(inChildMode ? View.VISIBLE : View.GONE);
        // 选择模式按钮：仅子目录（根目录隐藏）
        binding.btnSelSelectAll.setVisibility(inChildMode ? View.VISIBLE : View.GONE);
        binding.btnMore.setVisibility(inChildMode ? View.VISIBLE : View.GONE);
        // 取消：仅选择模式
        binding.btnSelCancel.setVisibility(selectionMode && inChildMode ? View.VISIBLE : View.GONE);
        // 导出按钮彻底隐藏，不做任何渲染或特效
        binding.btnSelExport.setVisibility(View.GONE);

        // 按钮状态
        int selectedCount = getSelectedCount();
        // The total is the adapter's item count, which is the filtered list. Under a search, "all
        // selected" means all visible matches.
        int totalCount = contentAdapter != null ? contentAdapter.getItemCount() : 0;
        int greenColor = ContextCompat.getColor(requireContext(), R.color.cfg_green);
        int grayColor = ContextCompat.getColor(requireContext(), R.color.cfg_blue_gray);

        // Example: 3 items with 3 selected tints select-all green. With 2 selected it stays gray,
        // while "more" turns green once at least 1 is selected.
        boolean allSelected = totalCount > 0 && selectedCount >= totalCount;
        binding.btnSelSelectAll.setAlpha(1f);
        binding.btnSelSelectAll.setImageTintList(android.content.res.ColorStateList.valueOf(
                allSelected ? greenColor : grayColor));
        binding.btnMore.setAlpha(1f);
        binding.btnMore.setImageTintList(android.content.res.ColorStateList.valueOf(
                selectedCount > 0 ? greenColor : grayColor));
        if (binding.btnSelCancel.getVisibility() == View.VISIBLE) {
            binding.btnSelCancel.setAlpha(1f);
            binding.btnSelCancel.setImageTintList(android.content.res.ColorStateList.valueOf(grayColor));
        }
    }

    /** 一键选择/取消全选 */
    private void selectAllItems() {
        // Acts as a toggle. If every item is already selected, the selection is cleared and
        // selection mode ends. Otherwise every item is selected. Example: 5 of 5 selected clears
        // the selection, and 2 of 5 selects all five.
        if (!selectionMode) enterSelectionMode();
        int total = contentAdapter != null ? contentAdapter.getItemCount() : 0;
        if (total > 0 && getSelectedCount() >= total) {
            if (contentAdapter != null) contentAdapter.clearSelection();
            exitSelectionMode();
        } else {
            if (contentAdapter != null) contentAdapter.selectAll();
        }
        updateSelectionUI();
        updateForDirectory();
    }

    /** 更多：激活选择模式 + 弹出菜单 */
    private void onMoreClicked(View anchor) {
        // In a folder the button first switches on selection mode. The menu is shown either way,
        // and with nothing selected all of its entries are disabled.
        if (!selectionMode && inChildMode) {
            enterSelectionMode();
            updateSelectionUI();
            updateForDirectory();
        }
        showSelectedFileMenu(anchor);
    }

    private Set<File> getSelectedFiles() {
        // The returned set belongs to the adapter. Callers that act later, after a dialog, take
        // their own copy.
        if (contentAdapter != null) return contentAdapter.getSelected();
        return java.util.Collections.emptySet();
    }

    private void showSelectedFileMenu(View anchor) {
        int count = getSelectedCount();
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(requireContext(), anchor);

        // The second argument is the id used by the switch below, and the third is the display
        // position. They differ, so "restore to phone" has id 4 but appears sixth, and a new entry
        // needs a matching case.
        MenuItem renameItem = menu.getMenu().add(0, 3, 0, R.string.rename);
        MenuItem batchRenameItem = menu.getMenu().add(0, 8, 1, R.string.batch_rename);
        MenuItem openAsItem = menu.getMenu().add(0, 1, 2, R.string.open_as);
        MenuItem moveItem = menu.getMenu().add(0, 2, 3, R.string.move_selected);
        MenuItem deleteItem = menu.getMenu().add(0, 5, 4, R.string.delete);
        MenuItem exportItem = menu.getMenu().add(0, 4, 5, R.string.restore_to_phone);
        MenuItem shareItem = menu.getMenu().add(0, 6, 6, R.string.share);
        MenuItem detailsItem = menu.getMenu().add(0, 7, 7, R.string.details);
        boolean enable = count > 0;
        renameItem.setEnabled(enable);
        batchRenameItem.setEnabled(enable);
        openAsItem.setEnabled(enable);
        moveItem.setEnabled(enable);
        deleteItem.setEnabled(enable);
        exportItem.setEnabled(enable);
        shareItem.setEnabled(enable);
        detailsItem.setEnabled(enable);

        menu.setOnMenuItemClickListener(item -> {
            // Disabled entries normally cannot be clicked, so this branch is a fallback that shows
            // the "nothing selected" toast.
            if (!enable) {
                Toast.makeText(requireContext(), R.string.export_no_selected,
                        Toast.LENGTH_SHORT).show();
                return true;
            }
            switch (item.getItemId()) {
                case 1: openSelectedAs(); return true;
                case 2: moveSelected(); return true;
                case 3: renameSelectedFile(); return true;
                case 4: unhideSelected(); return true;
                case 5: deleteSelected(); return true;
                case 6: shareSelected(); return true;
                case 7: showSelectedDetails(); return true;
                case 8: batchRenameSelected(); return true;
            }
            return false;
        });
        menu.show();
    }

    /** 批量重命名：输入前缀和起始序号 */
    private void batchRenameSelected() {
        // Files are numbered in order of their encrypted names, sorted by String.compareTo.
        // Example: prefix "Track" with start 1 over three files gives "Track1", "Track2" and
        // "Track3", each passed through rebuildEncName with the file's old name. A start value
        // that does not parse falls back to 1.
        Set<File> selected = getSelectedFiles();
        if (selected.isEmpty()) return;

        List<File> files = new ArrayList<>(selected);
        files.sort((a, b) -> a.getName().compareTo(b.getName()));

        EditText etPrefix = new EditText(requireContext());
        etPrefix.setHint(R.string.batch_rename_prefix);
        EditText etStart = new EditText(requireContext());
        etStart.setHint(R.string.batch_rename_start);
        etStart.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        etStart.setText("1");

        android.widget.LinearLayout layout = new android.widget.LinearLayout(requireContext());
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        // The edit fields get 8 dp of vertical margin and 20 dp of horizontal margin.
        int pad = (int) (getResources().getDisplayMetrics().density * 8);
        lp.setMargins((int) (20 * getResources().getDisplayMetrics().density), pad,
                (int) (20 * getResources().getDisplayMetrics().density), pad);
        etPrefix.setLayoutParams(lp);
        etStart.setLayoutParams(lp);
        layout.addView(etPrefix);
        layout.addView(etStart);

        AlertDialog dlg = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.batch_rename_title)
                .setMessage(R.string.batch_rename_hint)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (di, which) -> {
                    String prefix = etPrefix.getText().toString().trim();
                    int startNum = 1;
                    try { startNum = Integer.parseInt(etStart.getText().toString().trim()); }
                    catch (NumberFormatException ignored) {}

                    int success = 0, fail = 0;
                    for (int i = 0; i < files.size(); i++) {
                        File src = files.get(i);
                        String newName = ImageUtil.rebuildEncName(prefix + (startNum + i), src.getName());
                        // Renamed files stay in the current folder.
                        File dst = new File(currentDir, newName);
                        // An existing target, or a new name equal to the old one, counts as a
                        // failure rather than overwriting or renaming in place.
                        if (dst.exists() || newName.equals(src.getName())) { fail++; continue; }
                        // The companion note is renamed together with the audio file.
                        if (EncFileAdapter.renameFileWithCompanion(src, dst)) success++;
                        else fail++;
                    }
                    // Lists refresh and selection ends only if at least one file was renamed. When
                    // every rename failed, the selection is kept for another try.
                    if (success > 0) {
                        refreshList(); submitFolderItems(); loadFolders();
                        exitSelectionMode();
                    }
                    // Full success shows a short toast. Any failure appends the failure message
                    // and shows it longer.
                    if (fail == 0)
                        Toast.makeText(requireContext(), getString(R.string.batch_rename_done, success),
                                Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(requireContext(),
                                getString(R.string.batch_rename_done, success) + "，" + getString(R.string.batch_rename_fail_exist),
                                Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dlg.show();
        FontCtl.apply(dlg);
    }

    private void openSelectedAs() {
        Set<File> selected = getSelectedFiles();
        if (selected.isEmpty()) return;
        // Only one file is opened: whichever the selected set's iterator yields first.
        File file = selected.iterator().next();
        decryptToTempAndAct(file, (tmpFile, mimeType) -> {
            Uri uri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider", tmpFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // NEW_TASK lets the target activity start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(requireContext().getPackageManager()) != null) {
                startActivity(Intent.createChooser(intent, getString(R.string.open_as)));
            } else {
                Toast.makeText(requireContext(), R.string.open_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void shareSelected() {
        Set<File> selected = getSelectedFiles();
        if (selected.isEmpty()) return;
        // Plaintext copies are written to the temp decrypt directory under each file's stripped
        // name. The temp files are collected in tempFiles as they are written.
        List<File> tempFiles = new ArrayList<>();
        ArrayList<Uri> uris = new ArrayList<>();
        // Decryption runs on the main thread, one file after another. A file that throws or does
        // not decrypt is skipped; the share goes ahead as long as at least one file decrypted.
        String password = AuthUtil.getPassword(requireContext());
        File tmpDir = AesFileUtil.getTempDecryptDir(requireContext());
        if (!tmpDir.exists()) tmpDir.mkdirs();
        for (File file : selected) {
            String base = strippedFileName(file);
            File tmpFile = new File(tmpDir, base);
            try {
                if (!AesFileUtil.decryptFile(file, tmpFile, password)) continue;
                tempFiles.add(tmpFile);
                Uri uri = FileProvider.getUriForFile(requireContext(),
                        requireContext().getPackageName() + ".fileprovider",
                        tmpFile);
                uris.add(uri);
            } catch (Exception e) {
                // 跳过无法解密的文件（不删除）
            }
        }
        if (uris.isEmpty()) {
            Toast.makeText(requireContext(), R.string.share_fail,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = uris.size() == 1
                ? new Intent(Intent.ACTION_SEND)
                : new Intent(Intent.ACTION_SEND_MULTIPLE);
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.setType("audio/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.share_fail,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void unhideSelected() {
        // Without write permission the request is made and this call ends. The user has to choose
        // the action again after granting.
        if (!PermissionUtil.hasExportWritePermission(requireActivity())) {
            PermissionUtil.requestExportPermission(requireActivity());
            return;
        }
        if (getSelectedCount() == 0) return;
        // The four destination folders are paths relative to shared storage. The second one is
        // passed below as the pre-selected choice.
        String[] dirs = {"Music/隐身音频", "Music/我的音频", "Ringtones/铃声", "Download/下载"};
        ImageUtil.showExportDirDialog(requireContext(),
                getString(R.string.folder_unhide), dirs, "Music/我的音频", exportDir -> {
            // The selection is read again when a folder is chosen, since it may have changed while
            // the dialog was open.
            Set<File> selected = getSelectedFiles();
            if (selected.isEmpty()) return;
            List<File> filesToMove = new ArrayList<>(selected);
            Toast.makeText(requireContext(), R.string.exporting, Toast.LENGTH_SHORT).show();
            Context ctx = getContext();
            if (ctx == null) return;
            // Files are exported one by one on the worker. A file is moved to the trash only after
            // its export succeeded, so a failed export leaves it in the hidden folder.
            exportExecutor.execute(() -> {
                int moved = 0;
                for (File encFile : filesToMove) {
                    boolean ok = ImageUtil.exportEncFileToSystem(
                            ctx, encFile, ImageUtil.TYPE_AUDIO, exportDir);
                    if (ok) {
                        // 将隐藏目录内的原文件移到回收站
                        ImageUtil.moveToTrash(ctx, encFile);
                        moved++;
                    }
                }
                final int finalMoved = moved;
                exportHandler.post(() -> {
                    // The fragment may have been detached while the worker ran. Without this
                    // check, requireContext would throw.
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(),
                            getString(R.string.unhide_done, finalMoved), Toast.LENGTH_SHORT).show();
                    exitSelectionMode();
                    refreshList();
                    submitFolderItems();
                    loadFolders();
                });
            });
        });
    }

    private void deleteSelected() {
        if (!inChildMode) return;
        int count = getSelectedCount();
        if (count == 0) return;
        // The selection is copied now because the confirm dialog's callback runs later, and
        // moveToTrash is called for each file in this copy.
        Set<File> snapshot = new HashSet<>(getSelectedFiles());
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_selected)
                .setMessage(getString(R.string.delete_selected_confirm, count))
                .setPositiveButton(R.string.confirm, (dialog, which) -> {
                    int deleted = 0;
                    for (File f : snapshot) {
                        int c = ImageUtil.moveToTrash(requireContext(), f);
                        // moveToTrash returns a count, and any positive value counts as one file
                        // deleted.
                        if (c > 0) deleted++;
                    }
                    Toast.makeText(requireContext(),
                            getString(R.string.delete_selected_done, deleted),
                            Toast.LENGTH_SHORT).show();
                    exitSelectionMode();
                    refreshList();
                    submitFolderItems();
                    loadFolders();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void moveSelected() {
        if (!inChildMode) return;
        if (getSelectedCount() == 0) return;
        Set<File> snapshot = new HashSet<>(getSelectedFiles());
        // Targets are hideDir first, then every subfolder except the current one. When currentDir
        // is hideDir it still appears, and moving there finds each target already existing, so
        // every file counts as failed.
        List<File> options = new ArrayList<>();
        options.add(hideDir);
        File[] subs = hideDir.listFiles();
        if (subs != null) {
            for (File d : subs) {
                if (d.isDirectory() && !d.equals(currentDir)) options.add(d);
            }
        }
        String[] names = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            File d = options.get(i);
            names[i] = d.equals(hideDir)
                    ? getString(R.string.folder_default_audio)
                    : d.getName();
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.move_selected)
                .setItems(names, (d, which) -> {
                    File target = options.get(which);
                    int success = 0, fail = 0;
                    for (File f : snapshot) {
                        File dst = new File(target, f.getName());
                        // An existing file with the same name in the target counts as a failure
                        // and is not overwritten. The move itself is a plain File.renameTo on the
                        // audio file.
                        if (dst.exists() || !f.renameTo(dst)) fail++;
                        else success++;
                    }
                    Toast.makeText(requireContext(),
                            getString(R.string.move_selected_done, success, fail),
                            Toast.LENGTH_SHORT).show();
                    exitSelectionMode();
                    refreshList();
                    submitFolderItems();
                    loadFolders();
                    // If the move emptied the folder, the view returns to root mode.
                    if (inChildMode && encFileList.isEmpty()) {
                        enterRootMode();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void renameSelectedFile() {
        // Renaming needs exactly one selected file.
        if (getSelectedCount() != 1) {
            Toast.makeText(requireContext(), R.string.rename_only_one,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        File file = getSelectedFiles().iterator().next();
        String encName = file.getName();
        // The dialog works on the display name without extension, and the cursor is placed at its
        // end.
        String currentName = ImageUtil.displayNameNoExt(encName);
        EditText et = new EditText(requireContext());
        et.setText(currentName);
        et.setTextSize(14);
        et.setSelection(currentName.length());
        AlertDialog d = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rename)
                .setView(et)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String newName = et.getText().toString().trim();
                    // Blank or unchanged names close the dialog without doing anything.
                    if (TextUtils.isEmpty(newName) || newName.equals(currentName)) return;
                    // 剥离加密后缀，重新构建文件名
                    String newEncName = ImageUtil.rebuildEncName(newName, encName);
                    File dst = new File(currentDir, newEncName);
                    if (dst.exists()) {
                        Toast.makeText(requireContext(), R.string.rename_fail,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (EncFileAdapter.renameFileWithCompanion(file, dst)) {
                        refreshList();
                        submitFolderItems();
                        loadFolders();
                        exitSelectionMode();
                        Toast.makeText(requireContext(), R.string.rename_done,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(requireContext(), R.string.rename_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        d.show();
        FontCtl.apply(d);
    }

    private void showSelectedDetails() {
        if (getSelectedCount() != 1) {
            Toast.makeText(requireContext(), R.string.details_only_one,
                    Toast.LENGTH_SHORT).show();
            return;
        }
        File file = getSelectedFiles().iterator().next();
        // The details are shown only if decryption succeeds. They describe the encrypted file's
        // own size, path and modification time, and the plaintext copy is deleted right after the
        // dialog is shown.
        decryptToTempAndAct(file, (tmp, mime) -> {
            String size = android.text.format.Formatter.formatFileSize(
                    requireContext(), file.length());
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                    Locale.getDefault()).format(new java.util.Date(file.lastModified()));
            String path = file.getAbsolutePath();
            // The shown name has the ".enc" suffix stripped.
            String displayName = strippedFileName(file);
            String msg = getString(R.string.detail_name, displayName) + "\n" +
                    getString(R.string.detail_path, path) + "\n" +
                    getString(R.string.detail_size, size) + "\n" +
                    getString(R.string.detail_date, date);
            TextView tv = new TextView(requireContext());
            tv.setText(msg);
            tv.setTextSize(12);
            tv.setTextColor(0xFF333333);
            tv.setLineSpacing(0, 1.3f);
            int pad = (int) (16 * getResources().getDisplayMetrics().density);
            tv.setPadding(pad, pad / 2, pad, pad / 2);
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.details)
                    .setView(tv)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            tmp.delete();
        });
    }

    /**
     * Decryption runs synchronously on the calling thread. Any exception or a failed decryption
     * shows the open-failed toast and skips the action. The temp file is named after the stripped
     * original name, so opening the same file again reuses that path.
     */
    private void decryptToTempAndAct(File file, DecryptAction action) {
        String password = AuthUtil.getPassword(requireContext());
        File tmpDir = AesFileUtil.getTempDecryptDir(requireContext());
        if (!tmpDir.exists()) tmpDir.mkdirs();
        String base = strippedFileName(file);
        File tmpFile = new File(tmpDir, base);
        // The MIME type comes from the stripped name, so the action receives a type matching the
        // decrypted content's extension.
        String mimeType = guessMimeType(file);
        try {
            if (AesFileUtil.decryptFile(file, tmpFile, password)) action.run(tmpFile, mimeType);
            else Toast.makeText(requireContext(), R.string.open_fail, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.open_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the plaintext temp copy and the MIME type guessed for it.
     */
    private interface DecryptAction {
        void run(File tmpFile, String mimeType);
    }

    /**
     * Strips a trailing ".enc" in any letter case. Example: "song.mp3.ENC" becomes "song.mp3", and
     * ".enc" alone becomes empty, so "temp" is used instead.
     */
    private String strippedFileName(File file) {
        String name = file.getName();
        if (name.toLowerCase().endsWith(".enc")) {
            name = name.substring(0, name.length() - 4);
        }
        return name.isEmpty() ? "temp" : name;
    }

    private String guessMimeType(File file) {
        String name = strippedFileName(file);
        String ext = "";
        int idx = name.lastIndexOf('.');
        if (idx >= 0) {
            ext = name.substring(idx + 1).toLowerCase(Locale.ROOT);
        }
        String mime = android.webkit.MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(ext);
        return TextUtils.isEmpty(mime) ? "audio/*" : mime;
    }

    private int getSelectedCount() {
        return contentAdapter != null ? contentAdapter.getSelectedCount() : 0;
    }

    private void exportSelected() {
        if (!inChildMode) return;
        // Checks run in order: child mode, a non-empty selection, then write permission, and only
        // then the destination dialog.
        if (getSelectedCount() == 0) {
            Toast.makeText(requireContext(), R.string.export_no_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!PermissionUtil.hasExportWritePermission(requireActivity())) {
            PermissionUtil.requestExportPermission(requireActivity());
            return;
        }
        String[] dirs = {
                "Music/隐身音频",
                "Music/我的音频",
                "Ringtones/铃声",
                "Download/下载"
        };
        ImageUtil.showExportDirDialog(requireContext(),
                getString(R.string.export_dir_title),
                dirs, "Music/我的音频", exportDir -> startExport(exportDir));
    }

    /**
     * Unlike unhiding, exporting leaves the encrypted originals in place. The selection is copied,
     * exported on the worker, and success and failure are counted for the final toast.
     */
    private void startExport(String subDir) {
        Set<File> selected = contentAdapter.getSelected();
        if (selected == null || selected.isEmpty()) return;
        List<File> files = new ArrayList<>(selected);
        Toast.makeText(requireContext(), R.string.exporting, Toast.LENGTH_SHORT).show();
        final Context ctx = getContext();
        if (ctx == null) return;
        exportExecutor.execute(() -> {
            int success = 0, fail = 0;
            for (File encFile : files) {
                boolean ok = ImageUtil.exportEncFileToSystem(
                        ctx, encFile,
                        ImageUtil.TYPE_AUDIO, subDir);
                if (ok) success++;
                else fail++;
            }
            final int exportSuccess = success;
            final int exportFail = fail;
            exportHandler.post(() -> {
                // The fragment may be gone when the worker finishes, and the result is then
                // dropped.
                if (!isAdded()) return;
                Toast.makeText(requireContext(),
                        getString(R.string.export_done, exportSuccess, subDir, exportFail),
                        Toast.LENGTH_LONG).show();
                exitSelectionMode();
            });
        });
    }

    private void updateForDirectory() {
        // 根目录：隐藏所有信息
        if (!inChildMode) {
            // At root the title and buttons are managed by enterRootMode and updateSelectionUI.
            binding.tvFolderInfo.setVisibility(View.GONE);
            return;
        }
        binding.rvFolders.setVisibility(View.GONE);
        binding.btnBack.setVisibility(View.VISIBLE);
        if (selectionMode) {
            // In selection mode the title becomes the selected count, and the folder info line is
            // hidden.
            binding.tvTitle.setText(getString(R.string.select_count, getSelectedCount()));
            binding.tvTitle.setVisibility(View.VISIBLE);
            binding.tvFolderInfo.setVisibility(View.GONE);
            return;
        }
        // hideDir is shown under the default folder label instead of its directory name.
        String name = currentDir.equals(hideDir)
                ? getString(R.string.folder_default_audio) : currentDir.getName();
        binding.tvTitle.setText(name);
        binding.tvTitle.setVisibility(View.VISIBLE);
        binding.tvSelectCount.setVisibility(View.GONE);
        // The info line shows the folder name and the size of encFileList, the unfiltered file
        // count.
        binding.tvFolderInfo.setText(getString(R.string.dir_audio_count, name, encFileList.size()));
        binding.tvFolderInfo.setVisibility(View.VISIBLE);
    }

    private void showAddSheet() {
        // At root the add button creates a folder. Inside a folder it opens a sheet with a single
        // "add audio" action.
        if (!inChildMode) {
            promptCreateFolder();
            return;
        }
        AddActionSheet.show(requireContext(),
                new AddActionSheet.Action(getString(R.string.menu_add_audio),
                        R.drawable.ic_audio_white,
                        SettingsUtil.getFabColor(requireContext()),
                        v -> ensureAudioPermAndOpen()));
    }

    private void ensureAudioPermAndOpen() {
        // Source deletion after import needs write-media permission. If it is missing, the picker
        // is not opened now, and onRequestPermissionsResult opens it once the request returns.
        if (SettingsUtil.isDeleteSourceOnImport(requireContext())
                && !PermissionUtil.hasWriteMediaPermission(requireActivity(), PermissionUtil.MEDIA_TYPE_AUDIO)) {
            PermissionUtil.requestWriteMediaPermission(requireActivity(), PermissionUtil.MEDIA_TYPE_AUDIO);
            return;
        }
        pickAudioLauncher.launch("audio/*");
    }

    private void importAudios(List<Uri> uris) {
        // 免费额度：超出时弹出升级对话框，不导入（VipManager 的音频类型，不是 ImageUtil.TYPE_AUDIO）
        if (!VipManager.canImport(requireContext(), VipManager.TYPE_AUDIO, uris.size())) {
            VipManager.showUpgradeDialog(requireContext(), VipManager.TYPE_AUDIO);
            return;
        }
        if (currentDir == null) currentDir = hideDir;
        final boolean doDelete = SettingsUtil.isDeleteSourceOnImport(requireContext());
        // The permission is requested but the import goes on. Until it is granted, deleting the
        // source files may fail and is then counted in delFail.
        if (doDelete && !PermissionUtil.hasWriteMediaPermission(requireActivity(), PermissionUtil.MEDIA_TYPE_AUDIO)) {
            PermissionUtil.requestWriteMediaPermission(requireActivity(), PermissionUtil.MEDIA_TYPE_AUDIO);
        }
        Context ctx = getContext();
        if (ctx == null) return;
        // The target is fixed at call time, so switching folders during the import does not change
        // where the files go.
        final File targetDir = currentDir;
        int total = uris.size();
        // Strings are resolved here on the main thread, because the worker cannot rely on the
        // fragment still being attached.
        final String progressReading = getString(R.string.import_progress_read);
        final String progressAudioTranscode = getString(R.string.import_progress_transcode_audio);
        final String progressSave = getString(R.string.import_progress_save);
        startImportProgress(total);
        exportExecutor.execute(() -> {
            int ok = 0, fail = 0, delFail = 0;
            for (int i = 0; i < uris.size(); i++) {
                Uri uri = uris.get(i);
                final int index = i + 1;
                String name = ImageUtil.getDisplayName(ctx, uri);
                boolean copied = false;
                // Each file starts at 10 % in the reading phase. The phase callback moves it
                // forward, and it ends at 100 % whether the copy worked or not.
                updateImportProgress(index, name, progressReading, 0.10f);
                try {
                    copied = ImageUtil.copyToHideDirGeneric(ctx, uri, targetDir, "aud",
                            phase -> updateImportProgress(index, null,
                                    importPhaseText(phase, progressReading, progressAudioTranscode, progressSave),
                                    ImportProgressDialog.phaseProgress(phase)));
                } catch (Throwable t) {
                    Log.w("AudioFragment", "importAudio failed: " + t.getMessage());
                }
                if (copied) ok++; else fail++;
                // The source is deleted only after a successful copy, so a failed import never
                // removes the user's original.
                if (copied && doDelete) {
                    try {
                        if (!ImageUtil.deleteSourceMedia(ctx, uri)) delFail++;
                    } catch (Throwable ignored) {
                        delFail++;
                    }
                }
                updateImportProgress(index, null, null, 1.0f);
            }
            final int okF = ok, failF = fail, delFailF = delFail;
            // The result runs after the dialog is dismissed. Lists are refreshed only when
            // something was imported and the view still exists.
            finishImportProgress(() -> {
                if (!isAdded()) return;
                // 视图已销毁时不刷新列表，重建视图时会重新加载
                if (okF > 0 && binding != null) {
                    refreshList();
                    loadFolders();
                    submitFolderItems();
                }
                // Toast precedence: all failed, then some failed with counts, then only source
                // deletions failed. A clean import shows no toast.
                if (okF == 0 && failF > 0) {
                    Toast.makeText(requireContext(),
                            R.string.import_failed, Toast.LENGTH_LONG).show();
                } else if (failF > 0) {
                    Toast.makeText(requireContext(),
                            getString(R.string.import_done_count, okF, failF),
                            Toast.LENGTH_LONG).show();
                } else if (delFailF > 0) {
                    Toast.makeText(requireContext(),
                            R.string.delete_source_fail, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    private void startImportProgress(int total) {
        importProgressDialog = new ImportProgressDialog(requireContext(), total);
        importProgressDialog.show();
    }

    /**
     * Called from the worker thread. The volatile field is read once into a local, so a dialog
     * cleared between the check and the call is not used as null.
     */
    private void updateImportProgress(int index, String name, String phase, float progress) {
        ImportProgressDialog dialog = importProgressDialog;
        if (dialog != null) dialog.update(index, name, phase, progress);
    }

    /**
     * The field is cleared before dismissing so later updates are ignored. If the dialog is
     * already gone (view destroyed), the callback is still posted to the main thread, where its
     * isAdded check decides whether anything happens.
     */
    private void finishImportProgress(Runnable afterDismiss) {
        ImportProgressDialog dialog = importProgressDialog;
        importProgressDialog = null;
        if (dialog != null) dialog.dismiss(afterDismiss);
        else exportHandler.post(() -> {
            if (afterDismiss != null) afterDismiss.run();
        });
    }

    private File decryptToTempFile(File encFile) {
        try {
            File tmpDir = AesFileUtil.getTempDecryptDir(requireContext());
            // The name is built from the file name and its hashCode, so the same encrypted file
            // always maps to the same temp path and a replay overwrites the earlier copy.
            File dstMedia = new File(tmpDir, "play_" + encFile.getName()
                    + "_" + encFile.hashCode() + ".bin");
            String password = AuthUtil.getPassword(requireContext());
            boolean ok = AesFileUtil.decryptFile(encFile, dstMedia, password);
            if (!ok || !dstMedia.exists()) {
                Toast.makeText(requireContext(), R.string.aes_err_corrupt,
                        Toast.LENGTH_SHORT).show();
                return null;
            }
            return dstMedia;
        } catch (javax.crypto.BadPaddingException e) {
            Toast.makeText(requireContext(), R.string.aes_err_password,
                    Toast.LENGTH_SHORT).show();
            return null;
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.aes_err_other,
                    Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    private void promptCreateFolder() {
        View v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_create_folder, null);
        EditText et = v.findViewById(R.id.etFolderName);
        new AlertDialog.Builder(requireContext())
                .setView(v)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    String name = et.getText().toString().trim();
                    // On success both folder views are rebuilt. A blank name shows no toast,
                    // whether or not creation succeeded.
                    boolean ok = ImageUtil.createFolder(hideDir, name);
                    if (ok) { loadFolders(); submitFolderItems(); }
                    if (!TextUtils.isEmpty(name)) {
                        Toast.makeText(requireContext(),
                                ok ? getString(R.string.folder_create_success, name)
                                        : getString(R.string.folder_create_fail, name),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void showFolderMenu(FolderListAdapter.FolderItem item, View anchor) {
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(requireContext(), anchor);
        // The ids here are dispatched by the switch below. The default folder refuses rename and
        // delete inside those handlers.
        menu.getMenu().add(0, 1, 0, R.string.folder_rename);
        menu.getMenu().add(0, 2, 1, R.string.folder_unhide);
        menu.getMenu().add(0, 3, 2, R.string.folder_export);
        menu.getMenu().add(0, 4, 3, R.string.folder_delete);
        menu.setOnMenuItemClickListener(mi -> {
            switch (mi.getItemId()) {
                case 1: renameFolder(item); return true;
                case 2: unhideFolder(item); return true;
                case 3: exportFolder(item); return true;
                case 4: deleteFolderConfirm(item); return true;
            }
            return false;
        });
        menu.show();
    }

    private void renameFolder(FolderListAdapter.FolderItem item) {
        if (item.isDefault) {
            Toast.makeText(requireContext(), "默认文件夹不能重命名", Toast.LENGTH_SHORT).show();
            return;
        }
        EditText et = new EditText(requireContext());
        et.setText(item.name);
        et.setSelection(item.name.length());
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.folder_rename)
                .setView(et)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String newName = et.getText().toString().trim();
                    if (TextUtils.isEmpty(newName) || newName.equals(item.name)) return;
                    // The renamed folder stays under the same parent. An existing name is refused
                    // before renameTo is tried.
                    File target = new File(item.dir.getParentFile(), newName);
                    if (target.exists()) {
                        Toast.makeText(requireContext(), "目标名称已存在", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (item.dir.renameTo(target)) {
                        loadFolders();
                        submitFolderItems();
                    } else {
                        Toast.makeText(requireContext(), R.string.folder_rename_fail, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void unhideFolder(FolderListAdapter.FolderItem item) {
        // The files to restore are collected when the menu action runs: regular .enc files,
        // skipping rich-text notes. The destination dialog comes after that.
        File[] files = item.dir.listFiles();
        if (files == null) return;
        List<File> toUnhide = new ArrayList<>();
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".enc")
                    && !EncFileAdapter.isRichTextNote(f)) toUnhide.add(f);
        }
        if (toUnhide.isEmpty()) {
            Toast.makeText(requireContext(), "此文件夹内没有可还原的文件", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        String[] dirs = {
                "Music/隐身音频",
                "Music/我的音频",
                "Ringtones/铃声",
                "Download/下载"
        };
        ImageUtil.showExportDirDialog(requireContext(), item.name, dirs,
                "Music/我的音频", exportDir -> {
            // 导出与移入回收站在后台线程逐个进行，结果回到主线程
            Context ctx = requireContext();
            // Each file is exported and moved to the trash only if its export succeeded. The count
            // covers files that got through both steps.
            exportExecutor.execute(() -> {
                int count = 0;
                for (File ef : toUnhide) {
                    boolean ok = ImageUtil.exportEncFileToSystem(
                            ctx, ef,
                            ImageUtil.TYPE_AUDIO, exportDir);
                    if (ok) {
                        ImageUtil.moveToTrash(ctx, ef);
                        count++;
                    }
                }
                final int success = count;
                exportHandler.post(() -> {
                    if (!isAdded()) return;
                    if (success > 0) {
                        // A non-default folder is removed only if every file was restored and
                        // nothing is left in it. File.delete on a directory succeeds only when it
                        // is empty, so leftover notes keep it.
                        if (toUnhide.size() == success && !item.isDefault) {
                            File[] remaining = item.dir.listFiles();
                            if (remaining == null || remaining.length == 0) {
                                item.dir.delete();
                            }
                        }
                        loadFolders();
                        submitFolderItems();
                        Toast.makeText(requireContext(),
                                getString(R.string.folder_unhide_done, success),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(requireContext(), R.string.folder_unhide_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                });
            });
        });
    }

    private void exportFolder(FolderListAdapter.FolderItem item) {
        File[] files = item.dir.listFiles();
        if (files == null) return;
        List<File> toExport = new ArrayList<>();
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".enc")
                    && !EncFileAdapter.isRichTextNote(f)) toExport.add(f);
        }
        if (toExport.isEmpty()) {
            Toast.makeText(requireContext(), "此文件夹内没有可导出的文件", Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        String[] dirs = {
                "Music/隐身音频",
                "Music/我的音频",
                "Ringtones/铃声",
                "Download/下载"
        };
        ImageUtil.showExportDirDialog(requireContext(), item.name, dirs,
                "Music/我的音频", exportDir -> {
            // 导出在后台线程逐个进行，结果回到主线程
            Context ctx = requireContext();
            // Exports run one after another on the worker. The originals stay hidden, and the
            // failure count in the toast is the total minus the successes.
            exportExecutor.execute(() -> {
                int count = 0;
                for (File ef : toExport) {
                    boolean ok = ImageUtil.exportEncFileToSystem(
                            ctx, ef,
                            ImageUtil.TYPE_AUDIO, exportDir);
                    if (ok) count++;
                }
                final int success = count;
                exportHandler.post(() -> {
                    if (!isAdded()) return;
                    Toast.makeText(requireContext(),
                            getString(R.string.export_done, success, exportDir,
                                    toExport.size() - success),
                            Toast.LENGTH_LONG).show();
                    loadFolders();
                    submitFolderItems();
                });
            });
        });
    }

    private void deleteFolderConfirm(FolderListAdapter.FolderItem item) {
        // The default folder is the root of all hidden audio and cannot be removed.
        if (item.isDefault) {
            Toast.makeText(requireContext(), "默认文件夹不能删除", Toast.LENGTH_SHORT).show();
            return;
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.folder_delete)
                .setMessage(getString(R.string.folder_delete_confirm, item.name))
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // 直接整夹送回收站，不逐个文件删除
                    int deleted = ImageUtil.moveToTrash(requireContext(), item.dir);
                    // A count of 0 still counts as success when the directory no longer exists
                    // afterwards.
                    if (deleted > 0 || !item.dir.exists()) {
                        loadFolders();
                        submitFolderItems();
                        Toast.makeText(requireContext(), R.string.folder_delete_done,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(requireContext(), R.string.folder_delete_fail,
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The write-media request relaunches the picker whatever the grant result. The export
        // request retries the export only when the permission was granted.
        if (requestCode == PermissionUtil.REQUEST_WRITE_MEDIA_PERM) {
            pickAudioLauncher.launch("audio/*");
        } else if (requestCode == PermissionUtil.REQUEST_EXPORT_PERM) {
            // An interrupted permission request delivers an empty result array, which is handled
            // as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportSelected();
            } else {
                Toast.makeText(requireContext(), R.string.export_need_permission,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The progress dialog is dismissed at once because it is tied to the view's window.
        // finishImportProgress then takes its no-dialog branch and only posts the callback.
        ImportProgressDialog dialog = importProgressDialog;
        importProgressDialog = null;
        if (dialog != null) dialog.dismissNow();
        // Clearing binding lets late callbacks detect the destroyed view through their null
        // checks.
        binding = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 已提交的任务仍会做完，之后工作线程退出
        exportExecutor.shutdown();
    }

    // 导入阶段：转码阶段为音频转码，加密阶段为保存，其余为读取
    private String importPhaseText(int phase, String reading, String audioTranscode, String save) {
        // Phases other than transcode and encrypt, including unknown values, show the reading
        // text.
        if (phase == ImageUtil.IMPORT_PHASE_TRANSCODE) return audioTranscode;
        if (phase == ImageUtil.IMPORT_PHASE_ENCRYPT) return save;
        return reading;
    }
}

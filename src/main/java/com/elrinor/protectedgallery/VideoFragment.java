/*
 * Keeps encrypted videos in a private "hide_video" directory and shows them in one RecyclerView.
 * In root mode the view lists folders: the base directory as a default entry, then its subfolders.
 * In child mode it lists one folder's ".enc" files through EncFileAdapter, with a keyword filter,
 * multi-select and a popup menu of file actions. The flags inChildMode and selectionMode decide
 * what updateSelectionUI and updateForDirectory show, and most actions finish by rebuilding both
 * views from disk. Decryption, cover extraction, imports and exports run on one background
 * executor, and their results are posted back to the main thread.
 */
package com.elrinor.protectedgallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.elrinor.protectedgallery.databinding.FragmentVideoBinding;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * 视频文件夹页：根目录展示文件夹；进入文件夹后长按进入多选，“更多”菜单提供对选中文件的操作。
 */
public class VideoFragment extends Fragment {

    /**
     * View binding inflated in onCreateView and set to null in onDestroyView. Every method that
     * touches views reads it directly, so it must only run while the view exists.
     */
    private FragmentVideoBinding binding;
    /**
     * True while one folder's files are shown, and false on the folder overview. It is saved in
     * onSaveInstanceState, so recreation can return to the same folder.
     */
    private boolean inChildMode = false;
    /**
     * True while the content list is in multi-select. updateSelectionUI and updateForDirectory
     * read it to switch the toolbar between the folder title and the selected count.
     */
    private boolean selectionMode = false;
    /**
     * Cached copy of the persisted video layout setting. applyRootViewMode and
     * applyContentViewMode read it again each time they run, so SettingsUtil stays the source of
     * truth.
     */
    private boolean isListMode = false;

    /**
     * hideDir is the root of all hidden videos and the target of the default folder entry.
     * currentDir is the folder shown in child mode. pendingDir holds a folder restored from saved
     * state until onViewCreated uses it.
     */
    private File hideDir;
    private File currentDir;
    private File pendingDir;
    /**
     * Bundle keys used by onSaveInstanceState and read back in onCreate.
     */
    private static final String STATE_IN_CHILD = "inChild";
    private static final String STATE_CURRENT_DIR = "currentDir";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Reads back the saved mode and folder before any view exists. hideDir is resolved and
        // created here so that onViewCreated and the first folder listing can rely on it.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            inChildMode = savedInstanceState.getBoolean(STATE_IN_CHILD, false);
            String p = savedInstanceState.getString(STATE_CURRENT_DIR);
            // A missing or empty saved path, or a folder deleted in the meantime, leaves
            // pendingDir null. onViewCreated then falls back to root mode even when the saved flag
            // said child mode.
            if (p != null && !p.isEmpty()) {
                File d = new File(p);
                if (d.exists() && d.isDirectory()) pendingDir = d;
            }
        }
        hideDir = new File(requireContext().getFilesDir(), "hide_video");
        if (!hideDir.exists()) hideDir.mkdirs();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Stores the mode flag and the absolute path of the folder being shown. While currentDir
        // is still null, only the flag is written.
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IN_CHILD, inChildMode);
        if (currentDir != null) {
            outState.putString(STATE_CURRENT_DIR, currentDir.getAbsolutePath());
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentVideoBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Order matters here. gridSpacingPx must be read before initRootAdapters, because the
        // folder grid decoration is built from it. Both adapters must exist before enterRootMode
        // or enterChildMode attach them to rvContent.
        super.onViewCreated(view, savedInstanceState);

        gridSpacingPx = UIUtil.getGridSpacingPx(requireContext());
        initRootAdapters();
        initContentAdapter();
        initFolderBar();

        // 顶部与选择栏按钮
        ImageView topBack = binding.btnBack;
        ImageView btnToggle = binding.btnToggleView;
        ImageView btnSelectAll = binding.btnSelSelectAll;
        ImageView btnExport = binding.btnSelExport;
        ImageView btnCancel = binding.btnSelCancel;

        // 事件绑定
        topBack.setOnClickListener(v -> backToRoot());
        btnToggle.setOnClickListener(v -> toggleViewMode());
        binding.btnSearch.setOnClickListener(v -> openSearchDialog());
        // btnSelExport 在 updateSelectionUI 中始终隐藏

        btnSelectAll.setOnClickListener(v -> selectAllItems());
        btnExport.setOnClickListener(v -> exportSelected());
        btnCancel.setOnClickListener(v -> exitSelectionMode());
        binding.btnMore.setOnClickListener(v -> onMoreClicked(v));
        // The sort dialog calls refreshSort after a change, which re-sorts whichever list is on
        // screen: the folder list or the folder's files.
        binding.btnSort.setOnClickListener(v -> SortDialog.show(requireContext(), this::refreshSort));
        binding.fabAdd.setOnClickListener(v -> showAddSheet());

        // 监听搜索结果
        getParentFragmentManager().setFragmentResultListener(
                getSearchResultKey(), this,
                (key, result) -> {
                    // The search dialog returns a directory under KEY_DIR, and a null result is
                    // ignored.
                    File dir = (File) result.getSerializable(SearchDialogFragment.KEY_DIR);
                    if (dir != null) enterChildMode(dir);
                });

        // currentDir is assigned before either branch, so it is never null once the view is set
        // up. Child mode resumes only when the saved flag was true and a still-existing folder
        // came back.
        File target = pendingDir != null ? pendingDir : hideDir;
        currentDir = target;
        if (inChildMode && pendingDir != null) {
            enterChildMode(target);
        } else {
            enterRootMode();
        }
    }

    // ===== 初始化 =====

    private int gridSpacingPx;

    private void initRootAdapters() {
        // Two adapters, one grid and one linear, share folderItemList so that switching layouts
        // needs no rebuild. Taps are ignored during selection, and the second callback opens the
        // per-folder menu. The decoration is created only once per fragment instance, so
        // removeItemDecoration can later find the same object.
        folderListAdapter = new FolderListAdapter(
                item -> { if (!selectionMode) switchToFolder(item.dir); },
                this::showFolderMenu);
        folderListLinearAdapter = new FolderListLinearAdapter(
                item -> { if (!selectionMode) switchToFolder(item.dir); },
                this::showFolderMenu);
        // 文件夹根目录用自己的 decorator，不与内容区共享
        if (folderGridDecor == null) {
            folderGridDecor = new GridSpacingItemDecoration(
                    UIUtil.getSpanCount(requireContext()), gridSpacingPx, true);
        }
    }

    // ===== 模式切换 =====

    private void enterRootMode() {
        // inChildMode is cleared before the search text is reset. The TextWatcher fired by
        // setText("") therefore returns early and does not refilter the content adapter that is
        // about to be replaced. The keyword is cleared so a filter never carries over into the
        // next folder opened.
        inChildMode = false;
        selectionMode = false;
        exitSelectionMode();

        // The folder overview and folder contents both render in rvContent by swapping layout
        // managers and adapters. rvFolders stays hidden in both modes.
        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);
        binding.tvEmptyContent.setVisibility(View.GONE);
        binding.tvFolderInfo.setVisibility(View.GONE);
        binding.searchBar.setVisibility(View.GONE);
        binding.btnSearch.setVisibility(View.VISIBLE);
        searchKeyword = "";
        binding.etSearch.setText("");
        binding.ivSearchClear.setVisibility(View.GONE);

        applyRootViewMode();
        submitFolderItems();
        binding.tvTitle.setText(R.string.title_video);
        updateSelectionUI();
    }

    private void applyRootViewMode() {
        // Removing folderGridDecor first means repeated toggles never stack it. RecyclerView
        // ignores the removal of a decoration that is not attached, so this is safe on the first
        // call.
        isListMode = SettingsUtil.MODE_LIST.equals(SettingsUtil.getLayoutModeVideo(requireContext()));
        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);
        binding.rvContent.removeItemDecoration(folderGridDecor);
        if (isListMode) {
            binding.rvContent.setLayoutManager(new LinearLayoutManager(requireContext()));
            binding.rvContent.setAdapter(folderListLinearAdapter);
            // The toggle icon shows the layout a tap would switch to: list mode shows the grid
            // icon, and grid mode shows the list icon.
            binding.btnToggleView.setImageResource(R.drawable.ic_view_grid);
            binding.btnToggleView.setContentDescription(getString(R.string.toggle_grid));
        } else {
            GridLayoutManager glm = new GridLayoutManager(requireContext(), UIUtil.getSpanCount(requireContext()));
            binding.rvContent.setLayoutManager(glm);
            binding.rvContent.removeItemDecoration(folderGridDecor);
            binding.rvContent.addItemDecoration(folderGridDecor);
            binding.rvContent.setAdapter(folderListAdapter);
            binding.btnToggleView.setImageResource(R.drawable.ic_view_list);
            binding.btnToggleView.setContentDescription(getString(R.string.toggle_list));
        }
        syncRootDataToAdapters();
    }

    private void toggleViewMode() {
        // Both branches flip one persisted setting that root and child modes share, for example a
        // stored list value becomes grid. They differ only in which apply method re-lays out
        // rvContent, so the choice carries over when moving between modes.
        if (inChildMode) {
            String cur = SettingsUtil.getLayoutModeVideo(requireContext());
            String next = SettingsUtil.MODE_LIST.equals(cur) ? SettingsUtil.MODE_GRID : SettingsUtil.MODE_LIST;
            SettingsUtil.saveLayoutModeVideo(requireContext(), next);
            applyContentViewMode();
        } else {
            String cur = SettingsUtil.getLayoutModeVideo(requireContext());
            String next = SettingsUtil.MODE_LIST.equals(cur) ? SettingsUtil.MODE_GRID : SettingsUtil.MODE_LIST;
            SettingsUtil.saveLayoutModeVideo(requireContext(), next);
            applyRootViewMode();
        }
    }

    private void syncRootDataToAdapters() {
        // Both root adapters are fed the same list, so whichever one is attached next already has
        // current data. The null checks allow calls before initRootAdapters has run.
        if (folderListAdapter != null) folderListAdapter.submit(folderItemList);
        if (folderListLinearAdapter != null) folderListLinearAdapter.submit(folderItemList);
    }

    // 根目录持久引用
    private FolderListAdapter folderListAdapter;
    private FolderListLinearAdapter folderListLinearAdapter;
    private GridSpacingItemDecoration folderGridDecor;

    private void enterChildMode(File dir) {
        // currentDir is set before refreshList, which lists it. Clearing etSearch fires the
        // TextWatcher with inChildMode already true, so it briefly shows the previous folder's
        // files unfiltered. refreshList below then replaces that with this folder's contents.
        // setupSearchBar only installs its listeners on the first call.
        inChildMode = true;
        currentDir = dir;
        exitSelectionMode();
        searchKeyword = "";
        binding.etSearch.setText("");
        binding.ivSearchClear.setVisibility(View.GONE);

        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);
        binding.btnSearch.setVisibility(View.VISIBLE);
        binding.searchBar.setVisibility(View.GONE);

        setupSearchBar();
        applyContentViewMode();
        refreshList();
        updateSelectionUI();
        updateForDirectory();
    }

    private void switchToFolder(File dir) {
        // The selection is dropped before switching so that selected files from one folder never
        // stay selected after another opens.
        if (selectionMode) exitSelectionMode();
        enterChildMode(dir);
    }

    private void backToRoot() {
        // Back works in two steps. In selection mode it only leaves selection, and a second press
        // returns from child mode to the folder overview. In root mode outside selection it does
        // nothing.
        if (selectionMode) { exitSelectionMode(); return; }
        if (inChildMode) enterRootMode();
    }

    // ===== 文件夹列表（根目录） =====

    private final List<FolderListAdapter.FolderItem> folderItemList = new ArrayList<>();

    private void submitFolderItems() {
        // Rebuilds the overview from disk. The default entry for hideDir always comes first.
        // Direct subdirectories follow, sorted by SortUtil with name and last-modified time as
        // keys. Each entry lists its folder to find a cover and a count, so the cost grows with
        // the number of folders; onResume calls this on every resume.
        folderItemList.clear();
        FolderListAdapter.FolderItem defItem = makeFolderItem(getString(R.string.folder_default_video), hideDir, true);
        List<FolderListAdapter.FolderItem> items = new ArrayList<>();
        File[] subs = hideDir.listFiles();
        if (subs != null) {
            for (File d : subs) {
                if (!d.isDirectory() || d.equals(hideDir)) continue;
                items.add(makeFolderItem(d.getName(), d, false));
            }
        }
        SortUtil.sortItemsKeepFirst(
                requireContext(), items, null,
                item -> item.name,
                item -> item.dir == null ? 0L : item.dir.lastModified());
        folderItemList.add(defItem);
        folderItemList.addAll(items);
        syncRootDataToAdapters();
    }

    private FolderListAdapter.FolderItem makeFolderItem(String name, File dir, boolean isDefault) {
        // The count covers only the folder's own .enc files, while the cover search also descends
        // into subfolders. For example, 3 direct videos give the folder_count_video text with 3,
        // and 0 gives the folder_empty text even when a nested video supplies the cover.
        FolderListAdapter.FolderItem item = new FolderListAdapter.FolderItem(name, dir, isDefault);
        // 封面：优先 .cover 指定的视频，否则递归找到第一个可用视频
        item.coverFile = findCoverFile(dir);
        item.coverIsVideo = item.coverFile != null;
        int c = countEnc(dir);
        item.imageCount = c;
        item.countText = c > 0 ? getString(R.string.folder_count_video, c) : getString(R.string.folder_empty);
        return item;
    }

    /** .cover 首行指定的文件仍存在时用它，否则取第一个视频。 */
    private File findCoverFile(File dir) {
        // The name read from the .cover file is resolved inside dir. An empty name, or a name
        // whose file has since been moved or deleted, falls back to the recursive search. The
        // result is null when no video exists anywhere below dir.
        String name = ImageUtil.readCoverName(dir);
        File f = TextUtils.isEmpty(name) ? null : new File(dir, name);
        return f != null && f.isFile() ? f : findFirstVideoRecursively(dir);
    }

    private File findFirstVideoRecursively(File dir) {
        // Searches depth first, checking a directory's own .enc files before its subdirectories.
        // Within one level it takes the first match in the order listFiles returns. An unreadable
        // directory yields null, and the search then moves on to the next sibling.
        File[] files = dir.listFiles();
        if (files == null) return null;
        // 先扫当前目录的 .enc 视频（排除图文笔记）
        for (File f : files) {
            if (!f.isFile()) continue;
            String n = f.getName().toLowerCase();
            if (!n.endsWith(".enc")) continue;
            if (EncFileAdapter.isRichTextNote(f)) continue;
            return f;
        }
        // 再递归子目录
        for (File f : files) {
            if (f.isDirectory()) {
                File child = findFirstVideoRecursively(f);
                if (child != null) return child;
            }
        }
        return null;
    }

    private int countEnc(File dir) {
        // Not recursive. The suffix test ignores case, so "A.ENC" counts, while files that
        // isRichTextNote reports are skipped. An unreadable folder counts as 0.
        File[] fs = dir.listFiles();
        if (fs == null) return 0;
        int c = 0;
        for (File f : fs) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".enc")
                    && !EncFileAdapter.isRichTextNote(f)) {
                c++;
            }
        }
        return c;
    }

    // ===== 内容区适配器 =====

    private EncFileAdapter contentAdapter;
    private GridSpacingItemDecoration gridDecor;

    private void initContentAdapter() {
        // A tap opens the video only outside selection. A long press always enters selection mode
        // and toggles the pressed file, so a long press on a file that is already selected
        // deselects it. The full notifyDataSetChanged redraws the selection marks on every row.
        contentAdapter = new EncFileAdapter(
                new EncFileAdapter.OnFileClickListener() {
                    @Override
                    public void onFileClick(File file) {
                        if (!selectionMode) openDetail(file);
                    }

                    @Override
                    public void onFileLongClick(File file) {
                        enterSelectionMode();
                        contentAdapter.toggleSelected(file);
                        // 刷新所有 item 的选择状态
                        contentAdapter.notifyDataSetChanged();
                        updateSelectionUI();
                        updateForDirectory();
                    }
                }
        );
        contentAdapter.setCoverLoader(new EncFileAdapter.CoverLoader() {
            @Override
            public void loadCover(File file, ImageView view) {
                // The path is stored as a tag on the ImageView before anything asynchronous
                // starts. If the row is recycled for another file before the cover arrives, the
                // tag no longer matches and the late bitmap is dropped. A cached cover is applied
                // at once; otherwise ensureVideoCover is given the executor for the work and the
                // main-thread handler for the callback.
                view.setTag(R.id.cover_file_tag, file.getAbsolutePath());
                Bitmap cached = ImageUtil.loadCachedCover(file);
                if (cached != null) {
                    view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    view.setImageTintList(null);
                    view.setImageBitmap(cached);
                    return;
                }
                ImageUtil.ensureVideoCover(
                        requireContext(), file, exportExecutor, exportHandler,
                        bmp -> {
                            Object tag = view.getTag(R.id.cover_file_tag);
                            if (tag == null || !tag.equals(file.getAbsolutePath())) return;
                            if (bmp != null) {
                                view.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                view.setImageTintList(null);
                                view.setImageBitmap(bmp);
                            }
                        }
                );
            }

            @Override
            public void loadDuration(File file, TextView tvDuration) {
                // A negative cached value means the duration is not known yet. In that case the
                // label is hidden, and a background task decrypts the whole video to a temp file
                // and reads its duration in milliseconds. For example, "65000" is stored and
                // formatted. The finally block releases the retriever and deletes the temp file on
                // success, failure or early return.
                tvDuration.setTag(R.id.cover_file_tag, file.getAbsolutePath());
                long cached = ImageUtil.getVideoDuration(file);
                if (cached >= 0) {
                    tvDuration.setText(ImageUtil.formatDurationMs(cached));
                    tvDuration.setVisibility(View.VISIBLE);
                    return;
                }
                tvDuration.setVisibility(View.GONE);
                // getContext is used instead of requireContext, so a fragment that is no longer
                // attached skips the work instead of throwing. The captured context is then used
                // on the background thread.
                final Context ctx = getContext();
                if (ctx == null) return;
                exportExecutor.execute(() -> {
                    String pwd = AuthUtil.getPassword(ctx);
                    File tmpDir = AesFileUtil.getTempDecryptDir(ctx);
                    if (!tmpDir.exists()) tmpDir.mkdirs();
                    // The timestamp makes this temp name differ from the name-based temp files
                    // that other actions write into the same decrypt directory.
                    File tmp = new File(tmpDir, "dur_src_" + System.currentTimeMillis() + ".mp4");
                    MediaMetadataRetriever mmr = null;
                    try {
                        if (!AesFileUtil.decryptFile(file, tmp, pwd)) return;
                        mmr = new MediaMetadataRetriever();
                        mmr.setDataSource(tmp.getAbsolutePath());
                        String ms = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        if (ms != null) {
                            long dur = Long.parseLong(ms);
                            ImageUtil.saveVideoDuration(file, dur);
                            exportHandler.post(() -> {
                                // The same tag check as for covers: a duration that arrives after
                                // the TextView has been rebound to another file is discarded.
                                if (tvDuration.getTag(R.id.cover_file_tag) == null
                                        || !tvDuration.getTag(R.id.cover_file_tag)
                                        .equals(file.getAbsolutePath())) return;
                                tvDuration.setText(ImageUtil.formatDurationMs(dur));
                                tvDuration.setVisibility(View.VISIBLE);
                            });
                        }
                    } catch (Exception ignored) {
                    } finally {
                        try { if (mmr != null) mmr.release(); } catch (Exception ignored) {}
                        if (tmp.exists()) tmp.delete();
                    }
                });
            }
        });
        // Lets video cards open or create their companion rich-text note. The adapter learns which
        // videos have notes through setNoteBaseNames in refreshList.
        contentAdapter.setOnNoteClickListener(this::openCompanionNote);
    }

    private void applyContentViewMode() {
        // Both decorations are removed before the content's gridDecor is re-added in grid mode, so
        // a leftover folder decoration never doubles the spacing. The existing gridDecor is reused
        // and its span and spacing are updated in case the screen width or settings changed.
        isListMode = SettingsUtil.MODE_LIST.equals(SettingsUtil.getLayoutModeVideo(requireContext()));
        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);
        binding.rvContent.removeItemDecoration(folderGridDecor);

        // 列表或网格
        contentAdapter.setMode(isListMode ? EncFileAdapter.MODE_LIST : EncFileAdapter.MODE_GRID);
        binding.rvContent.setLayoutManager(isListMode
                ? new LinearLayoutManager(requireContext())
                : new GridLayoutManager(requireContext(), UIUtil.getSpanCount(requireContext())));
        binding.rvContent.removeItemDecoration(gridDecor);
        if (!isListMode) {
            if (gridDecor == null) {
                gridDecor = new GridSpacingItemDecoration(UIUtil.getSpanCount(requireContext()), gridSpacingPx, true);
            } else {
                gridDecor.setSpanCount(UIUtil.getSpanCount(requireContext()));
                gridDecor.setSpacing(gridSpacingPx);
            }
            binding.rvContent.addItemDecoration(gridDecor);
        }

        // The adapter is swapped only when a root adapter is still attached. Otherwise rebinding
        // every row is enough, because the adapter was just switched between list and grid item
        // layouts.
        if (binding.rvContent.getAdapter() != contentAdapter) {
            binding.rvContent.setAdapter(contentAdapter);
        } else {
            contentAdapter.notifyDataSetChanged();
        }
        binding.btnToggleView.setImageResource(isListMode ? R.drawable.ic_view_grid : R.drawable.ic_view_list);
        binding.btnToggleView.setContentDescription(getString(isListMode ? R.string.toggle_grid : R.string.toggle_list));
    }

    private void refreshSort() {
        // Re-sorting reads everything from disk again, so new, moved or renamed files also appear.
        if (inChildMode) refreshList(); else submitFolderItems();
    }

    private void refreshList() {
        // Keeps two lists with the same sorted contents. allChildFiles is the base that
        // applyFilter narrows. encFileList is the unfiltered set that updateForDirectory counts
        // and that moveSelected checks for emptiness. Companion notes are removed before sorting,
        // so they never show as cards. The empty text tells a folder with no videos apart from a
        // search with no matches.
        encFileList.clear();
        allChildFiles.clear();
        File[] files = currentDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".enc")
                        && !EncFileAdapter.isRichTextNote(f)) {
                    encFileList.add(f);
                    allChildFiles.add(f);
                }
            }
        }
        // 过滤 companion 笔记
        List<File> filtered = EncFileAdapter.withoutCompanionNotes(allChildFiles);
        encFileList.clear();
        encFileList.addAll(filtered);
        allChildFiles.clear();
        allChildFiles.addAll(filtered);
        SortUtil.sortFiles(requireContext(), encFileList);
        SortUtil.sortFiles(requireContext(), allChildFiles);
        List<File> show = applyFilter();
        // companion note 集合，让视频卡片挂笔记按钮
        contentAdapter.setNoteBaseNames(inChildMode
                ? EncFileAdapter.companionNoteBaseNames(currentDir) : null);
        contentAdapter.setFiles(show);
        updateForDirectory();
        if (show.isEmpty()) {
            binding.tvEmptyContent.setVisibility(View.VISIBLE);
            binding.tvEmptyContent.setText(TextUtils.isEmpty(searchKeyword)
                    ? R.string.no_video_in_folder : R.string.search_empty);
        } else {
            binding.tvEmptyContent.setVisibility(View.GONE);
        }
    }

    /** 用内置富文本编辑器打开视频的 companion 富文本笔记（若已存在则打开，否则新建）。 */
    private void openCompanionNote(File videoFile) {
        // An existing note is opened by path. Otherwise the editor gets the video's folder and its
        // display name without extension, both as title and as companion name. For example, a
        // video displayed as "trip" gets a new note named "trip" beside it.
        File note = EncFileAdapter.findCompanionNote(videoFile);
        Intent intent = new Intent(requireContext(), TextEditorActivity.class);
        if (note != null) {
            intent.putExtra(TextEditorActivity.EXTRA_FILE_PATH, note.getAbsolutePath());
        } else {
            File parent = videoFile.getParentFile();
            String base = ImageUtil.displayNameNoExt(videoFile.getName());
            intent.putExtra(TextEditorActivity.EXTRA_PARENT_DIR, parent.getAbsolutePath());
            intent.putExtra(TextEditorActivity.EXTRA_TITLE, base);
            intent.putExtra(TextEditorActivity.EXTRA_COMPANION_NAME, base);
        }
        startActivity(intent);
    }

    private final List<File> encFileList = new ArrayList<>();
    private final List<File> allChildFiles = new ArrayList<>();
    /**
     * Trimmed text from etSearch. An empty keyword means no filtering.
     */
    private String searchKeyword = "";

    private List<File> applyFilter() {
        // Always returns a new list, so the adapter never holds allChildFiles itself. Matching is
        // a case-insensitive substring test on the display name without extension; for example,
        // "TRIP" matches "summer trip 01" and does not match "beach".
        if (TextUtils.isEmpty(searchKeyword)) return new ArrayList<>(allChildFiles);
        String kw = searchKeyword.toLowerCase();
        List<File> f = new ArrayList<>();
        for (File file : allChildFiles) {
            if (ImageUtil.displayNameNoExt(file.getName()).toLowerCase().contains(kw))
                f.add(file);
        }
        return f;
    }

    private boolean searchBarInit = false;
    private void setupSearchBar() {
        // The flag makes the listeners install once. enterChildMode calls this on every folder
        // change, and without the flag a second TextWatcher would filter twice per keystroke.
        if (searchBarInit) return;
        searchBarInit = true;
        binding.etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // The keyword is stored even in root mode, but the list is refiltered only in
                // child mode. Filtering works on the in-memory allChildFiles and does not read the
                // disk.
                searchKeyword = s.toString().trim();
                if (!inChildMode) return;
                binding.ivSearchClear.setVisibility(
                        TextUtils.isEmpty(searchKeyword) ? View.GONE : View.VISIBLE);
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
            // setText("") already runs the TextWatcher; the explicit reset and refilter produce
            // the same unfiltered list.
            binding.etSearch.setText("");
            searchKeyword = "";
            binding.ivSearchClear.setVisibility(View.GONE);
            contentAdapter.setFiles(applyFilter());
        });
        binding.etSearch.setOnEditorActionListener((tv, actionId, ev) -> {
            // Results are already live as the user types, so the search key only hides the
            // keyboard and consumes the event.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager)
                        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);
                return true;
            }
            return false;
        });
    }

    private void openSearchDialog() {
        // Searches the whole hidden tree from hideDir for videos. The chosen folder comes back
        // through the fragment result registered in onViewCreated under the same key.
        SearchDialogFragment dlg = SearchDialogFragment.newInstance(
                hideDir, ImageUtil.TYPE_VIDEO, getSearchResultKey());
        dlg.show(getParentFragmentManager(), "VideoSearch");
    }

    /**
     * Shared by openSearchDialog and the result listener; both sides must use the same key for
     * results to be delivered.
     */
    private String getSearchResultKey() { return "search_result_video"; }

    private void openDetail(File file) {
        // The user setting decides between the app's own player and an external app reached
        // through a decrypted temp copy.
        if (SettingsUtil.isPlayInternal(requireContext())) playInternal(file);
        else openWithExternalPlayer(file);
    }

    private void playInternal(File file) {
        // The folder is passed as well as the path. When currentDir is null, the file's own parent
        // folder is used instead.
        Intent intent = new Intent(requireContext(), VideoDetailActivity.class);
        intent.putExtra("path", file.getAbsolutePath());
        intent.putExtra("dir", currentDir != null ? currentDir.getAbsolutePath() : file.getParent());
        startActivity(intent);
    }

    private void openWithExternalPlayer(File file) {
        // decryptAndOpen shows its own error toast and returns null on failure. Read permission on
        // the FileProvider URI is granted to the receiving app. An exception from startActivity,
        // such as no player being installed, shows the video_preview_soon toast.
        String mime = "video/*";
        Uri uri = decryptAndOpen(file, mime);
        if (uri == null) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivity(intent); } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.video_preview_soon, Toast.LENGTH_SHORT).show();
        }
    }

    // ===== 文件夹列表 =====

    private final List<File> folderList = new ArrayList<>();
    /**
     * folderList starts with a null element that stands for the default folder. The click callback
     * maps that null to hideDir.
     */
    private FolderAdapter folderAdapter;

    private void initFolderBar() {
        // Lists direct subfolders of hideDir and skips names that begin with a dot. Unlike
        // submitFolderItems, it sorts with sortFiles and places a null default entry first.
        folderList.clear();
        List<File> subs = new ArrayList<>();
        File[] files = hideDir.listFiles();
        if (files != null) for (File f : files)
            if (f.isDirectory() && !f.getName().startsWith(".")) subs.add(f);
        SortUtil.sortFiles(requireContext(), subs);
        folderList.add(null);
        folderList.addAll(subs);
        folderAdapter = new FolderAdapter(
                folderList, R.string.folder_default_video,
                dir -> { if (dir == null) switchToFolder(hideDir); else switchToFolder(dir); });
    }

    private void loadFolders() {
        // Rebuilds folderList in place with the same rules as initFolderBar, then marks currentDir
        // as selected in the adapter.
        folderList.clear();
        List<File> subs = new ArrayList<>();
        File[] files = hideDir.listFiles();
        if (files != null) for (File f : files)
            if (f.isDirectory() && !f.getName().startsWith(".")) subs.add(f);
        SortUtil.sortFiles(requireContext(), subs);
        folderList.add(null);
        folderList.addAll(subs);
        if (folderAdapter != null) folderAdapter.setSelected(currentDir);
    }

    // ===== 选择模式 =====

    private void enterSelectionMode() {
        // The flag is set before updateSelectionUI so the toolbar switches to its selection
        // buttons. updateForDirectory then replaces the folder title with the selected count.
        selectionMode = true;
        updateSelectionUI();
        contentAdapter.setSelectionMode(true);
        updateForDirectory();
    }

    private void exitSelectionMode() {
        // The null check lets enterRootMode and enterChildMode call this even before
        // initContentAdapter has created the adapter.
        selectionMode = false;
        updateSelectionUI();
        if (contentAdapter != null) contentAdapter.setSelectionMode(false);
        updateForDirectory();
    }

    private void updateSelectionUI() {
        // The title shows in root mode outside selection and in child mode during selection.
        // Outside selection in child mode it is hidden here, but updateForDirectory shows it again
        // with the folder name right after.
        boolean child = inChildMode;

        binding.tvTitle.setVisibility((!child && !selectionMode) || (child && selectionMode) ? View.VISIBLE : View.GONE);
        binding.btnToggleView.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        binding.btnSearch.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        binding.btnBack.setVisibility(child ? View.VISIBLE : View.GONE);

        // 选择栏按钮：统一透明度和颜色
        binding.btnSelSelectAll.setVisibility(child ? View.VISIBLE : View.GONE);
        binding.btnMore.setVisibility(child ? View.VISIBLE : View.GONE);
        binding.btnSelCancel.setVisibility(selectionMode && child ? View.VISIBLE : View.GONE);
        binding.btnSelExport.setVisibility(View.GONE);

        int selected = getSelectedCount();
        int total = contentAdapter != null ? contentAdapter.getItemCount() : 0;
        // Select-all turns green only when every displayed row is selected. For example, 5 rows
        // with 5 selected is green, 4 of 5 is gray, and an empty list is never green. The total is
        // the adapter's item count, which is the filtered list.
        boolean allSelected = total > 0 && selected >= total;
        int activeColor = ContextCompat.getColor(requireContext(), R.color.cfg_green);
        int disabledColor = ContextCompat.getColor(requireContext(), R.color.cfg_blue_gray);

        // 全选按钮 → 已全选绿色，未全选灰色
        binding.btnSelSelectAll.setAlpha(1f);
        binding.btnSelSelectAll.setImageTintList(android.content.res.ColorStateList.valueOf(allSelected ? activeColor : disabledColor));

        // 更多按钮 → 勾选了文件绿色，未选灰色
        binding.btnMore.setAlpha(1f);
        binding.btnMore.setImageTintList(android.content.res.ColorStateList.valueOf(
                selected > 0 ? activeColor : disabledColor));

        if (binding.btnSelCancel.getVisibility() == View.VISIBLE) {
            binding.btnSelCancel.setAlpha(1f);
            binding.btnSelCancel.setImageTintList(android.content.res.ColorStateList.valueOf(disabledColor));
        }
    }

    private void selectAllItems() {
        // Works as a toggle. If every displayed file is already selected, a tap clears the
        // selection and leaves selection mode; otherwise it selects all. For example, a filter
        // showing 3 files with all 3 selected clears them.
        if (!selectionMode) { enterSelectionMode(); }
        final int total = contentAdapter != null ? contentAdapter.getItemCount() : 0;
        if (total > 0 && getSelectedCount() >= total) {
            // 已全选 → 全部取消（退出选择模式）
            if (contentAdapter != null) contentAdapter.clearSelection();
            exitSelectionMode();
        } else {
            if (contentAdapter != null) contentAdapter.selectAll();
        }
        updateSelectionUI();
        updateForDirectory();
    }

    /** "更多"按钮：进入选择模式并弹出操作菜单。 */
    private void onMoreClicked(View anchor) {
        // In child mode a first tap also enters selection mode before the menu opens. With nothing
        // selected, every menu entry is disabled.
        if (!selectionMode && inChildMode) {
            enterSelectionMode();
            updateSelectionUI();
            updateForDirectory();
        }
        showSelectedFileMenu(anchor);
    }

    /** 获取当前选中的文件列表（只读）。 */
    private java.util.Set<File> getSelectedFiles() {
        // Callers that act later, after a dialog or on another thread, take their own copy first,
        // as deleteSelected, moveSelected and unhideSelected do. Outside selection this set is
        // normally empty.
        if (contentAdapter != null) return contentAdapter.getSelected();
        return java.util.Collections.emptySet();
    }

    /** 弹出针对选中文件的操作菜单。 */
    private void showSelectedFileMenu(View anchor) {
        // Item IDs are fixed numbers that the click listener maps to actions, and the order
        // argument sets the display order. hasSel is fixed when the menu opens, so every entry
        // shares the same enabled state.
        int n = getSelectedCount();
        androidx.appcompat.widget.PopupMenu menu =
                new androidx.appcompat.widget.PopupMenu(requireContext(), anchor);
        menu.getMenu().add(0, 3, 0, R.string.rename);
        menu.getMenu().add(0, 9, 1, R.string.batch_rename);
        menu.getMenu().add(0, 1, 2, R.string.open_as);
        menu.getMenu().add(0, 2, 3, R.string.move_selected);
        menu.getMenu().add(0, 5, 4, R.string.delete);
        menu.getMenu().add(0, 8, 5, R.string.video_set_preview);
        menu.getMenu().add(0, 4, 6, R.string.restore_to_phone);
        menu.getMenu().add(0, 6, 7, R.string.share);
        menu.getMenu().add(0, 7, 8, R.string.details);
        boolean hasSel = n > 0;
        menu.getMenu().findItem(3).setEnabled(hasSel);
        menu.getMenu().findItem(9).setEnabled(hasSel);
        menu.getMenu().findItem(1).setEnabled(hasSel);
        menu.getMenu().findItem(2).setEnabled(hasSel);
        menu.getMenu().findItem(5).setEnabled(hasSel);
        menu.getMenu().findItem(8).setEnabled(hasSel);
        menu.getMenu().findItem(4).setEnabled(hasSel);
        menu.getMenu().findItem(6).setEnabled(hasSel);
        menu.getMenu().findItem(7).setEnabled(hasSel);
        menu.setOnMenuItemClickListener(item -> {
            if (!hasSel) { Toast.makeText(requireContext(), R.string.export_no_selected, Toast.LENGTH_SHORT).show(); return true; }
            int id = item.getItemId();
            if (id == 3) { renameSelectedFile(); return true; }
            else if (id == 9) { batchRenameSelected(); return true; }
            else if (id == 1) { openSelectedAs(); return true; }
            else if (id == 2) { moveSelected(); return true; }
            else if (id == 5) { deleteSelected(); return true; }
            else if (id == 8) { setCoverForSelected(); return true; }
            else if (id == 4) { unhideSelected(); return true; }
            else if (id == 6) { shareSelected(); return true; }
            else if (id == 7) { showSelectedDetails(); return true; }
            return false;
        });
        menu.show();
    }

    // ===== 脱密 / 解除隐藏 =====

    /** 将选中文件导出到系统相册作为无加密的原始文件，并将已隐藏的源移入回收站 */
    private void unhideSelected() {
        // Without write permission the request is made and the action stops. The grant result
        // arrives in onRequestPermissionsResult. Choosing a destination is asynchronous, so the
        // selection is read again inside the callback.
        if (!PermissionUtil.hasExportWritePermission(requireActivity())) {
            PermissionUtil.requestExportPermission(requireActivity()); return;
        }
        if (getSelectedCount() == 0) return;
        String[] dirs = new String[]{"Movies/隐身视频", "Movies/我的视频", "DCIM/相机", "Download/下载"};
        ImageUtil.showExportDirDialog(
                requireContext(), getString(R.string.folder_unhide), dirs,
                "Movies/我的视频",
                exportSubDir -> {
                    java.util.Set<File> selected = getSelectedFiles();
                    if (selected.isEmpty()) return;
                // A snapshot is copied before the work moves to the background, so later changes
                // to the selection do not affect the files being processed.
                List<File> snapshot = new ArrayList<>(selected);
                Toast.makeText(requireContext(), R.string.exporting, Toast.LENGTH_SHORT).show();
                Context appCtx = getContext(); if (appCtx == null) return;
                // A file is moved to the trash only after its export succeeds, so a failed export
                // leaves the hidden copy in place. The count covers files that were exported and
                // then trashed.
                exportExecutor.execute(() -> {
                    int count = 0;
                    for (File f : snapshot) {
                        if (ImageUtil.exportEncFileToSystem(
                                appCtx, f, ImageUtil.TYPE_VIDEO, exportSubDir)) {
                            ImageUtil.moveToTrash(appCtx, f);
                            count++;
                        }
                    }
                    final int fCount = count;
                    // Runs on the main thread and only while the fragment is attached. All three
                    // views are rebuilt because file counts and folder covers may have changed.
                    exportHandler.post(() -> {
                        if (!isAdded()) return;
                        Toast.makeText(requireContext(), getString(R.string.unhide_done, fCount),
                                Toast.LENGTH_SHORT).show();
                        exitSelectionMode();
                        refreshList();
                        submitFolderItems();
                        loadFolders();
                    });
                });
                }
        );
    }

    // ===== 删除 =====

    private void deleteSelected() {
        // The selection is copied before the dialog opens, so the files trashed are the ones
        // counted in the confirmation message. A moveToTrash result above zero counts as success.
        // The work runs on the main thread when the user confirms.
        if (!inChildMode) return;
        int n = getSelectedCount();
        if (n == 0) return;
        java.util.Set<File> selected = new java.util.HashSet<>(getSelectedFiles());
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_selected)
                .setMessage(getString(R.string.delete_selected_confirm, n))
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    int done = 0;
                    for (File f : selected) {
                        if (ImageUtil.moveToTrash(requireContext(), f) > 0) done++;
                    }
                    Toast.makeText(requireContext(), getString(R.string.delete_selected_done, done),
                            Toast.LENGTH_SHORT).show();
                    exitSelectionMode();
                    refreshList();
                    submitFolderItems();
                    loadFolders();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ===== 移动到文件夹 =====

    private void moveSelected() {
        // The targets are built so that the folder being viewed is never offered. For example,
        // viewing subfolder A next to folders A and B gives the default folder and B. Viewing
        // hideDir gives only its subfolders, and dot-prefixed folders are included here.
        if (!inChildMode) return;
        int n = getSelectedCount();
        if (n == 0) return;
        java.util.Set<File> selected = new java.util.HashSet<>(getSelectedFiles());
        List<File> targets = new ArrayList<>();
        if (!hideDir.equals(currentDir)) targets.add(hideDir);
        // The targets are hideDir plus its direct subfolders, minus the folder being viewed.
        File[] dirs = hideDir.listFiles();
        if (dirs != null)
            for (File d : dirs)
                if (d.isDirectory() && !d.equals(currentDir)) targets.add(d);
        String[] names = new String[targets.size()];
        for (int i = 0; i < targets.size(); i++) {
            File t = targets.get(i);
            names[i] = t.equals(hideDir) ? getString(R.string.folder_default_video) : t.getName();
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.move_selected)
                .setItems(names, (d, which) -> {
                    File target = targets.get(which);
                    int ok = 0, fail = 0;
                    for (File f : selected) {
                        File dest = new File(target, f.getName());
                        // A file whose name already exists in the target counts as a failure
                        // instead of being overwritten. Its companion note moves with it.
                        if (dest.exists() || !EncFileAdapter.renameFileWithCompanion(f, dest)) fail++;
                        else ok++;
                    }
                    Toast.makeText(requireContext(),
                            getString(R.string.move_selected_done, ok, fail), Toast.LENGTH_SHORT).show();
                    exitSelectionMode();
                    refreshList();
                    submitFolderItems();
                    loadFolders();
                    // encFileList is the unfiltered list refreshList just rebuilt. When it is
                    // empty, the now-empty folder is left for the overview.
                    if (inChildMode && encFileList.isEmpty()) enterRootMode();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ===== 重命名 / 详细信息 =====

    private void renameSelectedFile() {
        // Exactly one selected file is required. The user edits the display name without
        // extension, and rebuildEncName attaches the old name's remaining suffix to the new name.
        // An empty or unchanged name does nothing. An existing target name fails instead of
        // overwriting, and the companion note is renamed along with the video.
        if (getSelectedCount() != 1) {
            Toast.makeText(requireContext(), R.string.rename_only_one, Toast.LENGTH_SHORT).show();
            return;
        }
        File file = getSelectedFiles().iterator().next();
        String encName = file.getName();
        String pureName = ImageUtil.displayNameNoExt(encName);
        EditText et = new EditText(requireContext());
        et.setText(pureName);
        et.setTextSize(14f);
        et.setSelection(pureName.length());
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rename)
                .setView(et)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String newPure = et.getText().toString().trim();
                    if (TextUtils.isEmpty(newPure) || newPure.equals(pureName)) return;
                    String newEncName = ImageUtil.rebuildEncName(newPure, encName);
                    File target = new File(currentDir, newEncName);
                    if (target.exists()) {
                        Toast.makeText(requireContext(), R.string.rename_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (EncFileAdapter.renameFileWithCompanion(file, target)) {
                        refreshList();
                        submitFolderItems();
                        loadFolders();
                        exitSelectionMode();
                        Toast.makeText(requireContext(), R.string.rename_done, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(requireContext(), R.string.rename_fail, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        FontCtl.apply(dialog);
    }

    private void showSelectedDetails() {
        // The file is decrypted first, so a file that cannot be decrypted shows the open_fail
        // toast and no dialog. The size and date shown are those of the stored .enc file. The
        // decrypted copy is deleted as soon as the dialog is shown.
        if (getSelectedCount() != 1) {
            Toast.makeText(requireContext(), R.string.details_only_one, Toast.LENGTH_SHORT).show();
            return;
        }
        File file = getSelectedFiles().iterator().next();
        decryptToTempAndAct(file, (tmp, mime) -> {
            String size = Formatter.formatFileSize(requireContext(), file.length());
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(new Date(file.lastModified()));
            String msg = getString(R.string.detail_name, strippedFileName(file)) + "\n"
                    + getString(R.string.detail_path, file.getAbsolutePath()) + "\n"
                    + getString(R.string.detail_size, size) + "\n"
                    + getString(R.string.detail_date, date);
            TextView tv = new TextView(requireContext());
            tv.setText(msg);
            tv.setTextSize(12f);
            tv.setTextColor(0xFF333333); tv.setLineSpacing(0, 1.3f);
            int p = (int) (16 * getResources().getDisplayMetrics().density);
            tv.setPadding(p, p / 2, p, p / 2);
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.details)
                    .setView(tv)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            tmp.delete();
        });
    }

    // ===== 用其他应用打开 / 分享 =====

    private void openSelectedAs() {
        // Only one file is opened: with several selected, it takes whichever one the set returns
        // first. The decrypted copy is shared through the app's FileProvider authority, and the
        // chooser opens only when at least one app can view that MIME type.
        java.util.Set<File> selected = getSelectedFiles();
        if (selected.isEmpty()) return;
        File file = selected.iterator().next();
        decryptToTempAndAct(file, (tmp, mime) -> {
                Uri tmpUri = FileProvider.getUriForFile(requireContext(),
                        requireContext().getPackageName() + ".fileprovider", tmp);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(tmpUri, mime);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                if (intent.resolveActivity(requireContext().getPackageManager()) != null)
                    startActivity(Intent.createChooser(intent, getString(R.string.open_as)));
                else
                    Toast.makeText(requireContext(), R.string.open_fail, Toast.LENGTH_SHORT).show();
        });
    }

    private void shareSelected() {
        java.util.Set<File> selected = getSelectedFiles();
        if (selected.isEmpty()) return;
        List<File> tmpFiles = new ArrayList<>();
        List<Uri> uris = new ArrayList<>();
        String pwd = AuthUtil.getPassword(requireContext());
        File tmpDir = AesFileUtil.getTempDecryptDir(requireContext());
        if (!tmpDir.exists()) tmpDir.mkdirs();
        for (File f : selected) {
            File tmp = new File(tmpDir, strippedFileName(f));
            try {
                if (!AesFileUtil.decryptFile(f, tmp, pwd)) continue;
                tmpFiles.add(tmp);
                uris.add(FileProvider.getUriForFile(requireContext(),
                        requireContext().getPackageName() + ".fileprovider", tmp));
            } catch (Exception ignored) {}
        }
        // Only files whose decryption fails or whose URI step throws are skipped. Sharing goes on
        // with the rest, and it stops only when no URI is left.
        if (uris.isEmpty()) { Toast.makeText(requireContext(), R.string.share_fail, Toast.LENGTH_SHORT).show(); return; }
        Intent intent = uris.size() == 1
                ? new Intent(Intent.ACTION_SEND) : new Intent(Intent.ACTION_SEND_MULTIPLE);
        if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
        intent.setType("video/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivity(Intent.createChooser(intent, getString(R.string.share))); }
        catch (Exception e) { Toast.makeText(requireContext(), R.string.share_fail, Toast.LENGTH_SHORT).show(); }
    }

    // ===== 解密临时工具 =====

    private interface DecryptAction {
        /**
         * Callback for decryptToTempAndAct, called with the decrypted temp file and the MIME type
         * guessed from the file name.
         */
        void run(File tmpFile, String mime);
    }

    private void decryptToTempAndAct(File file, DecryptAction action) {
        // The action runs only after decryption succeeds. Because the action also runs inside the
        // try block, an exception it throws shows the same open_fail toast as a decryption
        // failure.
        String pwd = AuthUtil.getPassword(requireContext());
        File tmpDir = AesFileUtil.getTempDecryptDir(requireContext());
        if (!tmpDir.exists()) tmpDir.mkdirs();
        File tmp = new File(tmpDir, strippedFileName(file));
        String mime = guessMimeType(file);
        try {
            if (AesFileUtil.decryptFile(file, tmp, pwd)) action.run(tmp, mime);
            else Toast.makeText(requireContext(), R.string.open_fail, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.open_fail, Toast.LENGTH_SHORT).show();
        }
    }

    private String strippedFileName(File file) {
        // Removes a trailing ".enc" in any letter case. For example, "clip.mp4.enc" becomes
        // "clip.mp4", and a name that is only ".enc" becomes "temp" so the temp file name is never
        // empty.
        String n = file.getName();
        if (n.toLowerCase().endsWith(".enc")) n = n.substring(0, n.length() - 4);
        return n.isEmpty() ? "temp" : n;
    }

    private String guessMimeType(File file) {
        String n = strippedFileName(file);
        int dot = n.lastIndexOf('.');
        String ext = dot >= 0 ? n.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return TextUtils.isEmpty(mime) ? "video/*" : mime;
    }

    // ===== 导出 =====

    private final ExecutorService exportExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * exportExecutor has a single thread, so imports, exports, duration reads and cover captures
     * run one at a time in the order they were submitted. This handler posts their results back to
     * the main thread.
     */
    private final Handler exportHandler = new Handler(Looper.getMainLooper());

    private void exportSelected() {
        // Checks run in a fixed order: child mode, at least one selected file, then write
        // permission. After a permission grant, onRequestPermissionsResult calls this method
        // again, so every check repeats.
        if (!inChildMode) return;
        if (getSelectedCount() == 0) {
            Toast.makeText(requireContext(), R.string.export_no_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!PermissionUtil.hasExportWritePermission(requireActivity())) {
            PermissionUtil.requestExportPermission(requireActivity());
            return;
        }
        // 通过自定义目录选择对话框选择导出目标
        String[] dirs = new String[]{"Movies/隐身视频", "Movies/我的视频", "DCIM/相机", "Download/下载"};
        String defaultDir = "Movies/我的视频";
        ImageUtil.showExportDirDialog(requireContext(), getString(R.string.export_dir_title),
                dirs, defaultDir, this::startExport);
    }

    private void startExport(String customDir) {
        // Works like unhideSelected, but the hidden originals stay in place. Each file either
        // exports or counts as a failure, and the summary toast shows both counts and the
        // destination folder.
        java.util.Set<File> selected = contentAdapter.getSelected();
        if (selected == null || selected.isEmpty()) return;
        List<File> snapshot = new ArrayList<>(selected);
        Toast.makeText(requireContext(), R.string.exporting, Toast.LENGTH_SHORT).show();
        Context appCtx = getContext(); if (appCtx == null) return;
        exportExecutor.execute(() -> {
            int ok = 0, fail = 0;
            for (File f : snapshot) {
                if (ImageUtil.exportEncFileToSystem(
                        appCtx, f, ImageUtil.TYPE_VIDEO, customDir)) ok++; else fail++;
            }
            final int fOk = ok, fFail = fail;
            exportHandler.post(() -> {
                if (!isAdded()) return;
                Toast.makeText(requireContext(),
                        getString(R.string.export_done, fOk, customDir, fFail),
                        Toast.LENGTH_LONG).show();
                exitSelectionMode();
            });
        });
    }

    // ===== 标题 =====

    private void updateForDirectory() {
        // In selection mode the title shows the selected count. Otherwise it shows the folder
        // label, with the default name for hideDir, and an info line counting encFileList. That
        // list is unfiltered, so 12 videos with a filter showing 2 still reads 12.
        if (!inChildMode) {
            binding.tvFolderInfo.setVisibility(View.GONE);
            return;
        }
        binding.rvFolders.setVisibility(View.GONE);
        binding.btnBack.setVisibility(View.VISIBLE);
        if (selectionMode) {
            binding.tvTitle.setText(getString(R.string.select_count, getSelectedCount()));
            binding.tvTitle.setVisibility(View.VISIBLE);
            binding.tvFolderInfo.setVisibility(View.GONE);
        } else {
            String label = currentDir.equals(hideDir)
                    ? getString(R.string.folder_default_video) : currentDir.getName();
            binding.tvTitle.setText(label);
            binding.tvTitle.setVisibility(View.VISIBLE);
            binding.tvSelectCount.setVisibility(View.GONE);
            binding.tvFolderInfo.setText(getString(R.string.dir_video_count, label, encFileList.size()));
            binding.tvFolderInfo.setVisibility(View.VISIBLE);
        }
    }

    private int getSelectedCount() {
        // Returns 0 before the content adapter exists, so toolbar code can call it during setup.
        return contentAdapter != null ? contentAdapter.getSelectedCount() : 0;
    }

    // ===== 导入 =====

    private void showAddSheet() {
        // The add button has two jobs. In the folder overview it creates a folder; inside a folder
        // it offers one action, adding videos.
        if (!inChildMode) { promptCreateFolder(); return; }
        int accent = SettingsUtil.getFabColor(requireContext());
        AddActionSheet.show(requireContext(), new AddActionSheet.Action(
                getString(R.string.menu_add_video), R.drawable.ic_video_white, accent,
                v -> ensureVideoPermAndOpen()));
    }

    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the fragment is created. Any exception thrown while importing from the callback is caught
     * and logged.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickVideoLauncher =
            registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), uris -> {
                try {
                    if (uris == null || uris.isEmpty()) return;
                    importVideos(uris);
                } catch (Throwable e) {
                    android.util.Log.w("VideoFragment", "pickVideo failed: " + e.getMessage());
                }
            });

    private void ensureVideoPermAndOpen() {
        // Deleting sources after import needs write-media permission. When it is missing, the
        // request is made and the picker is not opened here; onRequestPermissionsResult opens it
        // after the request.
        boolean needDelete = SettingsUtil.isDeleteSourceOnImport(requireContext());
        if (needDelete && !PermissionUtil.hasWriteMediaPermission(requireActivity(), PermissionUtil.MEDIA_TYPE_VIDEO)) {
            PermissionUtil.requestWriteMediaPermission(requireActivity(), PermissionUtil.MEDIA_TYPE_VIDEO); return;
        }
        pickVideoLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(new ActivityResultContracts.PickVisualMedia.SingleMimeType("video/*"))
                .build());
    }

    private void importVideos(List<Uri> uris) {
        // 免费额度：超出限额时弹出升级对话框，不导入
        if (!VipManager.canImport(requireContext(), VipManager.TYPE_VIDEO, uris.size())) {
            VipManager.showUpgradeDialog(requireContext(), VipManager.TYPE_VIDEO);
            return;
        }
        if (currentDir == null) currentDir = hideDir;
        final boolean needDelete = SettingsUtil.isDeleteSourceOnImport(requireContext());
        // The permission request here does not stop the import. Deletion attempts made without the
        // permission count as failures in deleteFail.
        if (needDelete && !PermissionUtil.hasWriteMediaPermission(requireActivity(), PermissionUtil.MEDIA_TYPE_VIDEO))
            PermissionUtil.requestWriteMediaPermission(requireActivity(), PermissionUtil.MEDIA_TYPE_VIDEO);
        Context appCtx = getContext(); if (appCtx == null) return;
        File targetDir = currentDir;
        int total = uris.size();
        final String stepRead = getString(R.string.import_progress_read);
        final String stepTranscode = getString(R.string.import_progress_transcode_video);
        final String stepSave = getString(R.string.import_progress_save);
        final String msgUnsupported = getString(R.string.import_video_unsupported);
        startImportProgress(total);
        exportExecutor.execute(() -> {
            int ok = 0, fail = 0, deleteFail = 0;
            for (int i = 0; i < uris.size(); i++) {
                Uri uri = uris.get(i);
                final int idx = i + 1;
                updateImportProgress(idx, ImageUtil.getDisplayName(appCtx, uri), stepRead, 0.10f);
                boolean success;
                try {
                    success = ImageUtil.copyToHideDirGeneric(appCtx, uri, targetDir, "vid",
                            phase -> updateImportProgress(idx, null,
                                    phaseText(phase, stepRead, stepTranscode, stepSave),
                                    ImportProgressDialog.phaseProgress(phase)));
                } catch (Throwable t) {
                    android.util.Log.w("VideoFragment", "importVideo failed: " + t.getMessage());
                    success = false;
                }
                if (success) {
                    ok++;
                    // The new file is found as the most recently modified ".vid.enc" in the target
                    // folder, matching the "vid" tag passed to the copy. Its first frame is cached
                    // as the cover so the list does not have to decode it later.
                    File newFile = findImportedFile(targetDir);
                    if (newFile != null) {
                        try {
                            Bitmap bmp = ImageUtil.extractVideoCoverBitmap(appCtx, newFile, 0);
                            ImageUtil.putCoverCache(newFile, bmp);
                        } catch (Throwable ignored) {}
                    }
                } else {
                    fail++;
                }
                if (success && needDelete) {
                    try {
                        if (!ImageUtil.deleteSourceMedia(appCtx, uri)) deleteFail++;
                    } catch (Throwable e) { deleteFail++; }
                }
                updateImportProgress(idx, null, null, 1f);
            }
            final int fOk = ok, fFail = fail, fDeleteFail = deleteFail;
            // Only one toast appears. It says "unsupported" if every file failed, shows both
            // counts if some failed, and reports source-deletion failures only when all imports
            // succeeded. For example, 3 ok and 1 failed gives import_done_count with 3 and 1.
            finishImportProgress(() -> {
                if (!isAdded()) return;
                if (fOk > 0) { refreshList(); loadFolders(); submitFolderItems(); }
                if (fOk == 0 && fFail > 0) {
                    Toast.makeText(requireContext(), msgUnsupported, Toast.LENGTH_LONG).show();
                } else if (fFail > 0) {
                    Toast.makeText(requireContext(),
                            getString(R.string.import_done_count, fOk, fFail),
                            Toast.LENGTH_LONG).show();
                } else if (fDeleteFail > 0) {
                    Toast.makeText(requireContext(), R.string.delete_source_fail,
                            Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Volatile because the background import reads it through updateImportProgress while the main
     * thread sets and clears it.
     */
    private volatile ImportProgressDialog importProgressDialog;

    private void startImportProgress(int total) {
        importProgressDialog = new ImportProgressDialog(requireContext(), total);
        importProgressDialog.show();
    }

    private void updateImportProgress(int current, String fileName, String step, float fileProgress) {
        // Called from the import thread. The field is read once into a local, so a concurrent
        // clear by finishImportProgress or onDestroyView cannot cause a null dereference; updates
        // after that are dropped.
        ImportProgressDialog d = importProgressDialog;
        if (d != null) d.update(current, fileName, step, fileProgress);
    }

    private void finishImportProgress(Runnable afterDismiss) {
        // The field is cleared first so later progress updates are ignored. When the dialog is
        // already gone, for example after onDestroyView, the completion callback is still posted
        // to the main thread.
        ImportProgressDialog d = importProgressDialog;
        importProgressDialog = null;
        if (d != null) d.dismiss(afterDismiss);
        else exportHandler.post(() -> { if (afterDismiss != null) afterDismiss.run(); });
    }

    private String getStringSafely(@androidx.annotation.StringRes int resId) {
        // Tries the current context first, then getString, and returns an empty string if both
        // throw. The caller always gets a value.
        try {
            Context c = getContext();
            if (c != null) return c.getString(resId);
        } catch (Throwable ignored) {}
        try { return getString(resId); } catch (Throwable ignored) { return ""; }
    }

    /** 导入阶段：转码阶段为转码，加密阶段为保存，其余为读取。 */
    private String phaseText(int phase, String stepRead, String stepTranscode, String stepSave) {
        // Any phase other than transcode or encrypt, including unknown values, is reported as
        // reading.
        if (phase == ImageUtil.IMPORT_PHASE_TRANSCODE) return stepTranscode;
        if (phase == ImageUtil.IMPORT_PHASE_ENCRYPT) return stepSave;
        return stepRead;
    }

    private File findImportedFile(File dir) {
        // Keeps the newest file by last-modified time; on a tie, the one earlier in listing order
        // stays. The result is null when the folder has no ".vid.enc" file or cannot be listed.
        File[] fs = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".vid.enc"));
        if (fs == null || fs.length == 0) return null;
        File best = fs[0];
        for (File f : fs) {
            if (f.lastModified() > best.lastModified()) best = f;
        }
        return best;
    }

    private Uri decryptAndOpen(File encFile, String mimeType) {
        // The temp name adds "_dec.bin" to the encrypted name. A BadPaddingException is reported
        // as a wrong password. A false result or a missing output file is reported as corruption,
        // and any other exception gets the generic error. Every failure returns null after its
        // toast.
        try {
            File tempDir = AesFileUtil.getTempDecryptDir(requireContext());
            File tempFile = new File(tempDir, encFile.getName() + "_dec.bin");
            String password = AuthUtil.getPassword(requireContext());
            if (!AesFileUtil.decryptFile(encFile, tempFile, password) || !tempFile.exists()) {
                Toast.makeText(requireContext(), R.string.aes_err_corrupt, Toast.LENGTH_SHORT).show();
                return null;
            }
            return FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider", tempFile);
        } catch (javax.crypto.BadPaddingException e) {
            Toast.makeText(requireContext(), R.string.aes_err_password, Toast.LENGTH_SHORT).show(); return null;
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.aes_err_other, Toast.LENGTH_SHORT).show(); return null;
        }
    }

    // ===== 给选中视频设置封面（从时间轴抓帧） =====

    /** 弹出带播放条 + 截图按钮的对话框，供用户选择任意时间帧作为封面。 */
    private void setCoverForSelected() {
        // The first selected file is decrypted to a temp copy only so the VideoView can play it.
        // The captured frame is still extracted from the encrypted original, at the current
        // position converted to microseconds, and cached as that file's cover. The dismiss
        // listener stops playback and deletes the temp copy.
        java.util.Set<File> selected = getSelectedFiles();
        if (selected.isEmpty()) return;
        File encFile = selected.iterator().next();
        // 解密源文件到临时目录，供 VideoView 播放
        String pwd = AuthUtil.getPassword(requireContext());
        File tmpDir = AesFileUtil.getTempDecryptDir(requireContext());
        if (!tmpDir.exists()) tmpDir.mkdirs();
        File tmp = new File(tmpDir, strippedFileName(encFile));
        try {
            if (!AesFileUtil.decryptFile(encFile, tmp, pwd)) {
                Toast.makeText(requireContext(), R.string.open_fail, Toast.LENGTH_SHORT).show();
                return;
            }
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.open_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        View v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_video_cover, null);
        VideoView vv = v.findViewById(R.id.coverVideo);
        SeekBar seek = v.findViewById(R.id.seekCover);
        TextView tvCur = v.findViewById(R.id.tvCurTime);
        TextView tvDur = v.findViewById(R.id.tvDurTime);
        ImageButton btnPlay = v.findViewById(R.id.btnPlayPause);
        android.widget.Button btnCap = v.findViewById(R.id.btnCapture);

        Handler ui = new Handler(Looper.getMainLooper());
        // A one-element array lets the lambdas read a value assigned later. togglePlay refers to
        // tick before tick is assigned.
        Runnable[] tick = new Runnable[1];

        AlertDialog dlg = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.video_set_preview)
                .setView(v)
                .setNegativeButton(android.R.string.cancel, (d, w) -> {
                    if (tmp.exists()) tmp.delete();
                })
                .setOnDismissListener(d -> {
                    // Removing every callback ends the progress loop, so tick stops posting itself
                    // to a view that is gone.
                    ui.removeCallbacksAndMessages(null);
                    vv.stopPlayback();
                    if (tmp.exists()) tmp.delete();
                })
                .create();

        // Starting playback also restarts the tick loop, which ended when playback paused.
        Runnable togglePlay = () -> {
            if (vv.isPlaying()) {
                vv.pause();
                btnPlay.setImageResource(R.drawable.ic_play);
            } else {
                vv.start();
                btnPlay.setImageResource(R.drawable.ic_pause);
                ui.post(tick[0]);
            }
        };

        // Moves the seek bar to the playback position every 200 ms while the video plays, and
        // stops posting once playback pauses or ends.
        tick[0] = new Runnable() {
            @Override public void run() {
                if (!vv.isPlaying()) return;
                int pos = vv.getCurrentPosition();
                seek.setProgress(pos);
                tvCur.setText(formatTime(pos));
                ui.postDelayed(this, 200);
            }
        };

        vv.setVideoPath(tmp.getAbsolutePath());
        vv.setOnPreparedListener(mp -> {
            // The seek bar's maximum is the duration in milliseconds, so progress values are
            // playback positions in milliseconds. Playback starts on its own once the video is
            // ready.
            int dur = vv.getDuration();
            seek.setMax(dur > 0 ? dur : 0);
            tvDur.setText(formatTime(dur));
            tvCur.setText(formatTime(0));
            btnPlay.setImageResource(R.drawable.ic_pause);
            vv.start();
            ui.post(tick[0]);
        });
        vv.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so the completion listener is not called
            // after the toast.
            Toast.makeText(requireContext(), R.string.video_preview_soon, Toast.LENGTH_SHORT).show();
            return true;
        });
        vv.setOnCompletionListener(mp -> {
            btnPlay.setImageResource(R.drawable.ic_play);
        });
        btnPlay.setOnClickListener(x -> togglePlay.run());

        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar sb, int p, boolean fromUser) {
                tvCur.setText(formatTime(p));
            }
            @Override public void onStartTrackingTouch(SeekBar sb) {
                if (vv.isPlaying()) { vv.pause(); btnPlay.setImageResource(R.drawable.ic_play); }
            }
            // The video seeks only when the user lets go of the thumb; while dragging, only the
            // time label follows.
            @Override public void onStopTrackingTouch(SeekBar sb) {
                vv.seekTo(sb.getProgress());
                tvCur.setText(formatTime(sb.getProgress()));
            }
        });

        btnCap.setOnClickListener(x -> {
            // The position is read in milliseconds and multiplied by 1000, because frame
            // extraction takes microseconds. For example, 12,345 ms becomes 12,345,000 µs.
            if (vv.isPlaying()) { vv.pause(); btnPlay.setImageResource(R.drawable.ic_play); }
            long usec = (long) vv.getCurrentPosition() * 1000L;
            Context ctx = getContext(); if (ctx == null) return;
            exportExecutor.execute(() -> {
                Bitmap bmp = null;
                try {
                    bmp = ImageUtil.extractVideoCoverBitmap(ctx, encFile, usec);
                } catch (Exception ignored) {}
                if (bmp != null) ImageUtil.putCoverCache(encFile, bmp);
                final Bitmap fBmp = bmp;
                // On success, refreshList rebinds the rows so the new cached cover shows. The
                // dialog closes in both outcomes, which also deletes the temp copy.
                exportHandler.post(() -> {
                    try {
                        if (!isAdded()) return;
                        if (fBmp != null) {
                            Toast.makeText(ctx, R.string.cover_set_success, Toast.LENGTH_SHORT).show();
                            refreshList();
                        } else {
                            Toast.makeText(ctx, R.string.cover_set_fail, Toast.LENGTH_SHORT).show();
                        }
                        if (dlg != null && dlg.isShowing()) dlg.dismiss();
                    } catch (Exception ignored) {}
                });
            });
        });

        dlg.show();
    }

    private String formatTime(int ms) {
        // Whole seconds are split into minutes and zero-padded seconds. For example, 125,000 ms
        // gives "2:05" and 4,000,000 ms gives "66:40"; minutes are not wrapped into hours.
        int totalSec = ms / 1000;
        int m = totalSec / 60;
        int s = totalSec % 60;
        return m + ":" + (s < 10 ? "0" + s : s);
    }

    /** 批量重命名：文件名前缀 + 起始序号，按文件名排序后依次命名。 */
    private void batchRenameSelected() {
        // Files are sorted by full name, then numbered. For example, prefix "trip" with start 5
        // over three files gives trip5, trip6 and trip7, each keeping its suffix through
        // rebuildEncName. An unparsable start falls back to 1, and an empty prefix leaves numbers
        // only. An existing target or an unchanged name counts as a failure and is skipped.
        java.util.Set<File> sel = getSelectedFiles();
        if (sel.isEmpty()) return;
        List<File> files = new ArrayList<>(sel);
        files.sort(java.util.Comparator.comparing(File::getName));

        EditText etPrefix = new EditText(requireContext());
        etPrefix.setHint(R.string.batch_rename_prefix);
        EditText etStart = new EditText(requireContext());
        etStart.setHint(R.string.batch_rename_start);
        etStart.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        etStart.setText("1");

        LinearLayout ll = new LinearLayout(requireContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        float density = getResources().getDisplayMetrics().density;
        int m = (int) (20 * density); int m2 = (int) (8 * density);
        lp.setMargins(m, m2, m, m2);
        etPrefix.setLayoutParams(lp); etStart.setLayoutParams(lp);
        ll.addView(etPrefix); ll.addView(etStart);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.batch_rename_title)
                .setMessage(R.string.batch_rename_hint)
                .setView(ll)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String prefix = etPrefix.getText().toString().trim();
                    int start = 1;
                    try { start = Integer.parseInt(etStart.getText().toString().trim()); }
                    catch (NumberFormatException ignored) {}
                    int ok = 0, fail = 0;
                    for (int i = 0; i < files.size(); i++) {
                        File f = files.get(i);
                        int seq = start + i;
                        String newName = ImageUtil.rebuildEncName(prefix + seq, f.getName());
                        File target = new File(currentDir, newName);
                        if (target.exists() || newName.equals(f.getName())) { fail++; continue; }
                        if (EncFileAdapter.renameFileWithCompanion(f, target)) ok++;
                        else fail++;
                    }
                    // Views are rebuilt, and selection ends, only when at least one rename
                    // succeeded; if every rename failed, the selection stays for another try.
                    if (ok > 0) {
                        refreshList(); submitFolderItems(); loadFolders();
                        exitSelectionMode();
                    }
                    if (fail == 0)
                        Toast.makeText(requireContext(), getString(R.string.batch_rename_done, ok), Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(requireContext(), getString(R.string.batch_rename_done, ok) + "，"
                                + getString(R.string.batch_rename_fail_exist), Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show(); FontCtl.apply(dialog);
    }

    // ===== 文件夹管理 =====

    private void promptCreateFolder() {
        // The folder is created directly under hideDir. An empty name produces no toast, and the
        // lists are rebuilt only on success.
        View v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_create_folder, null);
        EditText et = v.findViewById(R.id.etFolderName);
        new AlertDialog.Builder(requireContext()).setView(v)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    String name = et.getText().toString().trim();
                    boolean ok = ImageUtil.createFolder(hideDir, name);
                    if (ok) { loadFolders(); submitFolderItems(); }
                    if (!TextUtils.isEmpty(name)) Toast.makeText(requireContext(),
                            ok ? getString(R.string.folder_create_success, name)
                                    : getString(R.string.folder_create_fail, name), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void showFolderMenu(FolderListAdapter.FolderItem item, View anchor) {
        // Each item ID maps to one folder action in the listener. The default entry gets the same
        // menu, and rename and delete refuse it.
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(requireContext(), anchor);
        menu.getMenu().add(0, 1, 0, R.string.folder_rename);
        menu.getMenu().add(0, 2, 1, R.string.folder_unhide);
        menu.getMenu().add(0, 3, 2, R.string.folder_export);
        menu.getMenu().add(0, 4, 3, R.string.folder_delete);
        menu.setOnMenuItemClickListener(menuItem -> {
            int id = menuItem.getItemId();
            if (id == 1) { renameFolder(item); return true; }
            else if (id == 2) { unhideFolder(item); return true; }
            else if (id == 3) { exportFolder(item); return true; }
            else if (id == 4) { deleteFolderConfirm(item); return true; }
            return false;
        });
        menu.show();
    }

    private void renameFolder(FolderListAdapter.FolderItem item) {
        // The default folder cannot be renamed. The new name must differ from the old one and must
        // not exist in the same parent; renameTo reports failure as false.
        if (item.isDefault) { Toast.makeText(requireContext(), "默认文件夹不能重命名", Toast.LENGTH_SHORT).show(); return; }
        EditText et = new EditText(requireContext()); et.setText(item.name); et.setSelection(item.name.length());
        new AlertDialog.Builder(requireContext()).setTitle(R.string.folder_rename).setView(et)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String newName = et.getText().toString().trim();
                    if (TextUtils.isEmpty(newName) || newName.equals(item.name)) return;
                    File newDir = new File(item.dir.getParentFile(), newName);
                    if (newDir.exists()) { Toast.makeText(requireContext(), "目标名称已存在", Toast.LENGTH_SHORT).show(); return; }
                    if (item.dir.renameTo(newDir)) { loadFolders(); submitFolderItems(); }
                    else Toast.makeText(requireContext(), R.string.folder_rename_fail, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    private void unhideFolder(FolderListAdapter.FolderItem item) {
        // Only the folder's own .enc files, excluding notes, are exported; subfolders are not
        // touched. A file goes to the trash only after its export succeeds. A non-default folder
        // is deleted only when every file was exported and nothing is left in it, so a remaining
        // note or subfolder keeps it.
        File[] files = item.dir.listFiles(); if (files == null) return;
        List<File> encFiles = new ArrayList<>();
        for (File f : files)
            if (f.isFile() && f.getName().toLowerCase().endsWith(".enc")
                    && !EncFileAdapter.isRichTextNote(f)) encFiles.add(f);
        if (encFiles.isEmpty()) { Toast.makeText(requireContext(), "此文件夹内没有可还原的文件", Toast.LENGTH_SHORT).show(); return; }
        String[] dirs = new String[]{"Movies/隐身视频", "Movies/我的视频", "DCIM/相机", "Download/下载"};
        ImageUtil.showExportDirDialog(requireContext(), item.name, dirs, "Movies/我的视频",
                customDir -> {
                    // Export and trash run on exportExecutor, off the main thread, like
                    // unhideSelected; the result is posted back.
                    Context appCtx = getContext(); if (appCtx == null) return;
                    exportExecutor.execute(() -> {
                        int count = 0;
                        for (File f : encFiles)
                            if (ImageUtil.exportEncFileToSystem(appCtx, f, ImageUtil.TYPE_VIDEO, customDir)) { ImageUtil.moveToTrash(appCtx, f); count++; }
                        final int ok = count;
                        exportHandler.post(() -> {
                            if (!isAdded()) return;
                            if (ok > 0) {
                                if (encFiles.size() == ok && !item.isDefault) { File[] rem = item.dir.listFiles(); if (rem == null || rem.length == 0) item.dir.delete(); }
                                loadFolders(); submitFolderItems();
                                Toast.makeText(requireContext(), getString(R.string.folder_unhide_done, ok), Toast.LENGTH_SHORT).show();
                            } else { Toast.makeText(requireContext(), R.string.folder_unhide_fail, Toast.LENGTH_SHORT).show(); }
                        });
                    });
                });
    }

    private void exportFolder(FolderListAdapter.FolderItem item) {
        // Same file selection and destination dialog as unhideFolder, but the hidden files stay in
        // place. The failure count in the toast is the number of files minus those exported.
        File[] files = item.dir.listFiles(); if (files == null) return;
        List<File> encFiles = new ArrayList<>();
        for (File f : files)
            if (f.isFile() && f.getName().toLowerCase().endsWith(".enc")
                    && !EncFileAdapter.isRichTextNote(f)) encFiles.add(f);
        if (encFiles.isEmpty()) { Toast.makeText(requireContext(), "此文件夹内没有可导出的文件", Toast.LENGTH_SHORT).show(); return; }
        String[] dirs = new String[]{"Movies/隐身视频", "Movies/我的视频", "DCIM/相机", "Download/下载"};
        ImageUtil.showExportDirDialog(requireContext(), item.name, dirs, "Movies/我的视频",
                customDir -> {
                    // Runs on exportExecutor like unhideFolder; the result is posted back.
                    Context appCtx = getContext(); if (appCtx == null) return;
                    exportExecutor.execute(() -> {
                        int count = 0;
                        for (File f : encFiles)
                            if (ImageUtil.exportEncFileToSystem(appCtx, f, ImageUtil.TYPE_VIDEO, customDir)) count++;
                        final int ok = count;
                        exportHandler.post(() -> {
                            if (!isAdded()) return;
                            Toast.makeText(requireContext(), getString(R.string.export_done, ok, customDir, encFiles.size() - ok), Toast.LENGTH_LONG).show();
                            loadFolders(); submitFolderItems();
                        });
                    });
                });
    }

    private void deleteFolderConfirm(FolderListAdapter.FolderItem item) {
        // The default folder cannot be deleted. The whole folder goes to the trash, and the action
        // counts as done when moveToTrash reports a moved count above zero or the folder no longer
        // exists.
        if (item.isDefault) { Toast.makeText(requireContext(), "默认文件夹不能删除", Toast.LENGTH_SHORT).show(); return; }
        new AlertDialog.Builder(requireContext()).setTitle(R.string.folder_delete)
                .setMessage(getString(R.string.folder_delete_confirm, item.name))
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    int moved = ImageUtil.moveToTrash(requireContext(), item.dir);
                    if (moved <= 0 && item.dir.exists()) {
                        Toast.makeText(requireContext(), R.string.folder_delete_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    loadFolders(); submitFolderItems();
                    Toast.makeText(requireContext(), R.string.folder_delete_done, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                            @NonNull int[] grantResults) {
        // An export grant calls exportSelected again, which repeats its checks before the
        // destination dialog opens; a denial only shows a toast.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The write-media request relaunches the picker whatever the grant result.
        if (requestCode == PermissionUtil.REQUEST_WRITE_MEDIA_PERM) {
            pickVideoLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(new ActivityResultContracts.PickVisualMedia.SingleMimeType("video/*"))
                    .build());
        } else if (requestCode == PermissionUtil.REQUEST_EXPORT_PERM) {
            // 导出权限授予后继续导出
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportSelected();
            } else {
                Toast.makeText(requireContext(), R.string.export_need_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshGridSpan();
        submitFolderItems();
        if (inChildMode) refreshList();
    }

    /**
     * Updates both grid decorations and the current GridLayoutManager in place, then requests
     * layout and rebinds rows so the new span takes effect without replacing the adapter.
     */
    private void refreshGridSpan() {
        int span = UIUtil.getSpanCount(requireContext()); gridSpacingPx = UIUtil.getGridSpacingPx(requireContext());
        if (gridDecor != null) { gridDecor.setSpanCount(span); gridDecor.setSpacing(gridSpacingPx); }
        if (folderGridDecor != null) { folderGridDecor.setSpanCount(span); folderGridDecor.setSpacing(gridSpacingPx); }
        if (binding != null && binding.rvContent.getLayoutManager() instanceof GridLayoutManager)
        { ((GridLayoutManager) binding.rvContent.getLayoutManager()).setSpanCount(span); binding.rvContent.requestLayout(); }
        if (contentAdapter != null) contentAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued work (imports, exports, covers) still finishes after shutdown; the posts back
        // guard with isAdded or the view tag.
        exportExecutor.shutdown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ImportProgressDialog dlg = importProgressDialog;
        importProgressDialog = null;
        if (dlg != null) dlg.dismissNow();
        binding = null;
    }
}

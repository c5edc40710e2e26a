/*
 * Shows the private hide_images directory as a list of folders and, once a folder is opened, as a
 * grid or list of its image files, with multi-select, per-image actions, folder management, import
 * and export. submitFolderItems builds the root folder items for two folder adapters. refreshList
 * fills encFileList and allChildFiles from disk and copies a filtered view into shownFiles, the
 * single list both photo adapters hold. The flags inChildMode, selectionMode, coverPickMode and
 * isListMode decide what updateSelectionUI and updateForDirectory show. Operations such as delete,
 * move and rename end by rebuilding state from disk, while imports and exports run on a
 * single-thread executor that posts results back through a main-looper Handler.
 */
package com.elrinor.protectedgallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import com.elrinor.protectedgallery.databinding.FragmentImageBinding;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

/**
 * 图片文件夹页：根目录展示文件夹（封面取自 .cover 或第一张图片）；进入文件夹后网格/列表展示图片，
 * 长按进入多选，“更多”菜单与选择栏按钮提供对选中图片的操作，另有设封面与幻灯片播放。
 */
public class ImageFragment extends Fragment {

    /**
     * Set in onCreateView and cleared in onDestroyView; batchRenameSelected checks it for null
     * because MainActivity can call it while the view is gone.
     */
    private FragmentImageBinding binding;
    /**
     * True while one folder's images are shown; it is saved across recreation together with
     * currentDir.
     */
    private boolean inChildMode = false;
    private boolean selectionMode = false;
    private boolean isListMode = false;
    /** 正在挑选文件夹封面（单选） */
    private boolean coverPickMode = false;

    /**
     * Root of all hidden images. It also serves as the default folder, so loose images directly in
     * it belong to that folder.
     */
    private File hideDir;
    private File currentDir;
    /**
     * Directory restored from saved state. It is kept only if the path still exists as a
     * directory, and onViewCreated uses it to decide where to reopen.
     */
    private File pendingDir;
    private static final String STATE_IN_CHILD = "inChild";
    private static final String STATE_CURRENT_DIR = "currentDir";
    /** 文件夹封面标记文件：首行为封面图片的文件名 */
    private static final String COVER_META = ".cover";

    /**
     * hideDir is created here, before any view exists, because every listing below calls listFiles
     * on it.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation there is no bundle, so the flags keep their defaults and the fragment
        // opens at the root.
        if (savedInstanceState != null) {
            inChildMode = savedInstanceState.getBoolean(STATE_IN_CHILD, false);
            String p = savedInstanceState.getString(STATE_CURRENT_DIR);
            if (p != null && !p.isEmpty()) {
                File d = new File(p);
                // A stale path leaves pendingDir null, so onViewCreated falls back to the root
                // even if the saved inChild flag was true.
                if (d.exists() && d.isDirectory()) pendingDir = d;
            }
        }
        // 私有目录下的隐藏图片根目录，先建好供后续 listFiles 使用
        hideDir = new File(requireContext().getFilesDir(), "hide_images");
        if (!hideDir.exists()) hideDir.mkdirs();
    }

    /**
     * In root mode currentDir is hideDir, so a path is saved there too; on restore the inChild
     * flag alone decides whether that folder is reopened.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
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
        binding = FragmentImageBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    /**
     * Order matters here. initRootAdapters must run before enterRootMode, which attaches
     * folderListAdapter and folderGridDecor. initContentAdapter must run before enterChildMode,
     * because refreshList calls into photoAdapter and listPhotoAdapter.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // 先读间距，initRootAdapters 用它构建根目录的间距装饰
        gridSpacingPx = UIUtil.getGridSpacingPx(requireContext());
        initRootAdapters();
        initContentAdapter();
        initFolderBar();

        // 顶部与选择栏按钮的事件绑定
        binding.btnBack.setOnClickListener(v -> backToRoot());
        binding.btnToggleView.setOnClickListener(v -> toggleViewMode());
        binding.btnSearch.setOnClickListener(v -> openSearchDialog());
        // btnSelExport 在 updateSelectionUI 中始终隐藏

        binding.btnSelSelectAll.setOnClickListener(v -> selectAllItems());
        binding.btnSelExport.setOnClickListener(v -> exportSelected());
        binding.btnSelCancel.setOnClickListener(v -> exitSelectionMode());
        binding.btnMore.setOnClickListener(v -> onMoreClicked(v));
        // SortDialog calls refreshSort after a change, which re-sorts whichever view is active.
        binding.btnSort.setOnClickListener(v -> SortDialog.show(requireContext(), this::refreshSort));
        binding.fabAdd.setOnClickListener(v -> showAddSheet());
        // 图片页独有：删除、移动、设封面、确认封面、幻灯片
        binding.btnSelDelete.setOnClickListener(v -> deleteSelected());
        binding.btnSelMove.setOnClickListener(v -> moveSelected());
        binding.btnSelSetCover.setOnClickListener(v -> startCoverPick());
        binding.btnSelConfirmCover.setOnClickListener(v -> confirmCover());
        binding.btnSlideShow.setOnClickListener(v -> startSlideshow());

        // 监听搜索结果
        getParentFragmentManager().setFragmentResultListener(
                getSearchResultKey(), this,
                (key, result) -> {
                    File dir = (File) result.getSerializable(SearchDialogFragment.KEY_DIR);
                    if (dir != null) enterChildMode(dir);
                });

        // 保存的目录仍存在时恢复进入，否则回到根目录
        File target = pendingDir != null ? pendingDir : hideDir;
        currentDir = target;
        // Example: saved with inChild true but the folder was deleted since, so pendingDir is null
        // and the root is shown.
        if (inChildMode && pendingDir != null) {
            enterChildMode(target);
        } else {
            enterRootMode();
        }
    }

    // ===== 初始化 =====

    private int gridSpacingPx;

    /** 两个根目录适配器在选择模式下都忽略文件夹点击。 */
    private void initRootAdapters() {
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
        inChildMode = false;
        selectionMode = false;
        // exitSelectionMode also clears coverPickMode and the adapters' single-selection and
        // selection flags.
        exitSelectionMode();

        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);
        binding.tvEmptyContent.setVisibility(View.GONE);
        binding.tvFolderInfo.setVisibility(View.GONE);
        binding.searchBar.setVisibility(View.GONE);
        binding.btnSearch.setVisibility(View.VISIBLE);
        searchKeyword = "";
        // If the search watcher is already attached, this setText fires it. The watcher returns
        // early because inChildMode was set to false above.
        binding.etSearch.setText("");
        binding.ivSearchClear.setVisibility(View.GONE);

        applyRootViewMode();
        submitFolderItems();
        binding.tvTitle.setText(R.string.title_image);
        updateSelectionUI();
    }

    /**
     * The layout setting is read on every call, so a toggle made inside a folder also applies when
     * returning to the root.
     */
    private void applyRootViewMode() {
        // 文件夹列表与文件夹内容共用同一个布局设置
        isListMode = "list".equals(SettingsUtil.getLayoutModeImage(requireContext()));
        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);
        // 先移除再添加，避免重复切换时装饰叠加
        binding.rvContent.removeItemDecoration(folderGridDecor);
        if (isListMode) {
            binding.rvContent.setLayoutManager(new LinearLayoutManager(requireContext()));
            binding.rvContent.setAdapter(folderListLinearAdapter);
            binding.btnToggleView.setImageResource(R.drawable.ic_view_grid);
            binding.btnToggleView.setContentDescription(getString(R.string.toggle_grid));
        } else {
            // GridLayoutManager takes its column count from UIUtil, the same count folderGridDecor
            // was built with.
            GridLayoutManager glm = new GridLayoutManager(requireContext(), UIUtil.getSpanCount(requireContext()));
            binding.rvContent.setLayoutManager(glm);
            binding.rvContent.addItemDecoration(folderGridDecor);
            binding.rvContent.setAdapter(folderListAdapter);
            binding.btnToggleView.setImageResource(R.drawable.ic_view_list);
            binding.btnToggleView.setContentDescription(getString(R.string.toggle_list));
        }
        // Resubmits folderItemList so the newly attached adapter shows the current folders.
        syncRootDataToAdapters();
    }

    /** 两个分支切换同一个设置，只是重建的视图不同。 */
    private void toggleViewMode() {
        // Any value other than "list", including an unset one, counts as grid. So from an unset
        // setting the first toggle saves "list".
        String cur = SettingsUtil.getLayoutModeImage(requireContext());
        String next = "list".equals(cur) ? "grid" : "list";
        SettingsUtil.saveLayoutModeImage(requireContext(), next);
        if (inChildMode) applyContentViewMode(); else applyRootViewMode();
    }

    private void syncRootDataToAdapters() {
        // Both adapters receive the same list, so the one not attached is already current when the
        // view mode is switched.
        if (folderListAdapter != null) folderListAdapter.submit(folderItemList);
        if (folderListLinearAdapter != null) folderListLinearAdapter.submit(folderItemList);
    }

    // 根目录持久引用
    private FolderListAdapter folderListAdapter;
    private FolderListLinearAdapter folderListLinearAdapter;
    private GridSpacingItemDecoration folderGridDecor;

    /**
     * The order matters. The search bar listeners are attached first, then the adapter and layout
     * manager are set. refreshList then fills shownFiles and, through updateForDirectory, sets the
     * title.
     */
    private void enterChildMode(File dir) {
        inChildMode = true;
        currentDir = dir;
        exitSelectionMode();
        searchKeyword = "";
        // This may fire the watcher while allChildFiles still holds the previous folder.
        // refreshList below replaces that result.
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
        if (selectionMode) exitSelectionMode();
        enterChildMode(dir);
    }

    private void backToRoot() {
        // While selecting, the back button only leaves selection mode; a second press returns to
        // the root.
        if (selectionMode) { exitSelectionMode(); return; }
        if (inChildMode) enterRootMode();
    }

    // ===== 文件夹列表（根目录） =====

    private final List<FolderListAdapter.FolderItem> folderItemList = new ArrayList<>();

    /**
     * The default item stands for hideDir itself and counts only images lying directly in it.
     * Every subdirectory becomes its own item, including ones whose names start with a dot.
     */
    private void submitFolderItems() {
        folderItemList.clear();
        FolderListAdapter.FolderItem defItem = makeFolderItem(getString(R.string.folder_default_image), hideDir, true);
        List<FolderListAdapter.FolderItem> items = new ArrayList<>();
        File[] subs = hideDir.listFiles();
        if (subs != null) {
            for (File d : subs) {
                // 只有 hideDir 的子目录算独立文件夹，散落在 hideDir 的图片归默认文件夹
                if (!d.isDirectory() || d.equals(hideDir)) continue;
                items.add(makeFolderItem(d.getName(), d, false));
            }
        }
        // 默认文件夹排序后放在最前
        SortUtil.sortItemsKeepFirst(
                requireContext(), items, null,
                item -> item.name,
                item -> item.dir == null ? 0L : item.dir.lastModified());
        folderItemList.add(defItem);
        folderItemList.addAll(items);
        syncRootDataToAdapters();
    }

    /**
     * Cover and count are computed from disk each time the root list is rebuilt. coverIsVideo is
     * always false on this page.
     */
    private FolderListAdapter.FolderItem makeFolderItem(String name, File dir, boolean isDefault) {
        FolderListAdapter.FolderItem item = new FolderListAdapter.FolderItem(name, dir, isDefault);
        // 封面：优先 .cover 指定的图片，否则递归找到第一张图片
        item.coverFile = findCoverFile(dir);
        item.coverIsVideo = false;
        // countText 留空，适配器按 imageCount 显示“N 张”或“空”
        item.imageCount = countImages(dir);
        return item;
    }

    /** .cover 首行指定的文件仍存在时用它，否则取第一张图片。 */
    private File findCoverFile(File dir) {
        // Example: the .cover file names an image that was later deleted, so f.isFile() is false
        // and the first image found is used instead.
        String name = ImageUtil.readCoverName(dir);
        if (!TextUtils.isEmpty(name)) {
            File f = new File(dir, name);
            if (f.isFile()) return f;
        }
        return findFirstImageRecursively(dir);
    }

    /** 深度优先：本目录的图片优先于子目录。 */
    private File findFirstImageRecursively(File dir) {
        File[] files = dir.listFiles();
        // listFiles returns null for an unreadable or missing directory; that branch yields no
        // cover. Which image counts as first follows listFiles order, which is unspecified.
        if (files == null) return null;
        // 先扫当前目录的图片（排除图文笔记）
        for (File f : files) {
            if (isImageFile(f)) return f;
        }
        // 再递归子目录
        for (File f : files) {
            if (f.isDirectory()) {
                File child = findFirstImageRecursively(f);
                if (child != null) return child;
            }
        }
        return null;
    }

    /** 只统计本目录，不含子目录。 */
    private int countImages(File dir) {
        File[] fs = dir.listFiles();
        if (fs == null) return 0;
        int c = 0;
        for (File f : fs) {
            if (isImageFile(f)) c++;
        }
        return c;
    }

    /** 图片：.enc 或明文 .jpg/.jpeg/.png，排除图文笔记。 */
    private boolean isImageFile(File f) {
        if (!f.isFile() || EncFileAdapter.isRichTextNote(f)) return false;
        // Locale.ROOT keeps the lowercase conversion independent of the device language, so
        // "IMG.JPG" matches. Any name ending in .enc counts, whatever precedes that suffix.
        String n = f.getName().toLowerCase(Locale.ROOT);
        return n.endsWith(".enc") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png");
    }

    // ===== 封面元数据 .cover =====

    /** 写入 .cover：文件名 + 换行，覆盖旧内容。 */
    private boolean writeCoverName(File dir, String name) {
        // The stream truncates the file, so the old name is replaced. Any I/O failure is reported
        // as false, and confirmCover shows the failure message for it.
        try (java.io.FileOutputStream fos = new java.io.FileOutputStream(new File(dir, COVER_META))) {
            fos.write((name + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** 重命名后：若 .cover 指向旧名则改为新名，否则封面会丢失。 */
    private void updateCoverMetaAfterRename(String oldName, String newName) {
        // Only currentDir is checked. Both rename paths build their target inside currentDir, so
        // this matches where the file was renamed.
        if (oldName.equals(ImageUtil.readCoverName(currentDir))) writeCoverName(currentDir, newName);
    }

    /** 移动后：若移走的是源目录的封面，则删除源目录的 .cover。 */
    private void updateCoverMetaMoveTo(File fromDir, String fileName) {
        // Removing the marker makes findCoverFile fall back to the first remaining image. The
        // destination folder's .cover is not touched.
        if (fileName.equals(ImageUtil.readCoverName(fromDir))) new File(fromDir, COVER_META).delete();
    }

    // ===== 内容区适配器 =====

    /** 网格与列表两个适配器共用同一份展示列表 */
    private final List<File> shownFiles = new ArrayList<>();
    private PhotoAdapter photoAdapter;
    private ListPhotoAdapter listPhotoAdapter;
    private GridSpacingItemDecoration gridDecor;

    /**
     * Outside selection mode a tap opens the image viewer. Inside it the adapters handle the tap
     * themselves and report through the selection listener.
     */
    private void initContentAdapter() {
        PhotoAdapter.OnItemClickListener gridListener = new PhotoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(File file) {
                if (!selectionMode) openDetail(file);
            }

            @Override
            public void onItemLongClick(File file) {
                onContentLongClick(file);
            }
        };
        ListPhotoAdapter.OnItemClickListener listListener = new ListPhotoAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(File file) {
                if (!selectionMode) openDetail(file);
            }

            @Override
            public void onItemLongClick(File file) {
                onContentLongClick(file);
            }
        };
        photoAdapter = new PhotoAdapter(shownFiles, gridListener);
        listPhotoAdapter = new ListPhotoAdapter(shownFiles, listListener);
        // 选择模式下的点击留在适配器内部，选中数量变化时刷新标题与按钮
        photoAdapter.setOnSelectionChangeListener(count -> onContentSelectionChanged());
        listPhotoAdapter.setOnSelectionChangeListener(count -> onContentSelectionChanged());
        photoAdapter.setOnNoteClickListener(this::openCompanionNote);
        listPhotoAdapter.setOnNoteClickListener(this::openCompanionNote);
    }

    /** 长按：进入选择模式并勾选该图片，整体刷新勾选状态。 */
    private void onContentLongClick(File file) {
        enterSelectionMode();
        if (isListMode) listPhotoAdapter.toggleSelected(file); else photoAdapter.toggleSelected(file);
        notifyContentChanged();
        updateSelectionUI();
        updateForDirectory();
    }

    private void onContentSelectionChanged() {
        // 单选挑封面时适配器只刷新被点的一项，整体刷新以清掉上一项的勾选
        if (coverPickMode) notifyContentChanged();
        updateSelectionUI();
        updateForDirectory();
    }

    /**
     * Both adapters are notified because both hold shownFiles, including the one not currently
     * attached.
     */
    private void notifyContentChanged() {
        if (photoAdapter != null) photoAdapter.notifyDataSetChanged();
        if (listPhotoAdapter != null) listPhotoAdapter.notifyDataSetChanged();
    }

    /** 替换展示列表（适配器持有同一个 List） */
    private void setShownFiles(List<File> files) {
        shownFiles.clear();
        shownFiles.addAll(files);
        notifyContentChanged();
    }

    /**
     * A new layout manager is created on every call, so the column count always follows the
     * current UIUtil value.
     */
    private void applyContentViewMode() {
        isListMode = "list".equals(SettingsUtil.getLayoutModeImage(requireContext()));
        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);
        // 先移除根目录装饰，避免与内容网格叠加
        binding.rvContent.removeItemDecoration(folderGridDecor);

        binding.rvContent.setLayoutManager(isListMode
                ? new LinearLayoutManager(requireContext())
                : new GridLayoutManager(requireContext(), UIUtil.getSpanCount(requireContext())));
        // 内容装饰总是先移除，仅网格模式重新添加
        binding.rvContent.removeItemDecoration(gridDecor);
        if (!isListMode) {
            // Created lazily on the first grid display. Afterwards the same instance is updated
            // with the current span and spacing, so only one copy is ever attached.
            if (gridDecor == null) {
                gridDecor = new GridSpacingItemDecoration(UIUtil.getSpanCount(requireContext()), gridSpacingPx, true);
            } else {
                gridDecor.setSpanCount(UIUtil.getSpanCount(requireContext()));
                gridDecor.setSpacing(gridSpacingPx);
            }
            binding.rvContent.addItemDecoration(gridDecor);
        }

        // 列表用 ListPhotoAdapter，网格用 PhotoAdapter；已挂着同一个时只整体刷新
        androidx.recyclerview.widget.RecyclerView.Adapter<?> target = isListMode ? listPhotoAdapter : photoAdapter;
        if (binding.rvContent.getAdapter() != target) {
            binding.rvContent.setAdapter(target);
        } else {
            target.notifyDataSetChanged();
        }
        binding.btnToggleView.setImageResource(isListMode ? R.drawable.ic_view_grid : R.drawable.ic_view_list);
        binding.btnToggleView.setContentDescription(getString(isListMode ? R.string.toggle_grid : R.string.toggle_list));
    }

    /**
     * Re-sorts whichever view is active: the image list inside a folder, or the folder items at
     * the root.
     */
    private void refreshSort() {
        if (inChildMode) refreshList(); else submitFolderItems();
    }

    /**
     * encFileList 用于标题计数，allChildFiles 是未过滤的来源，applyFilter 按关键字从中筛选。
     */
    private void refreshList() {
        // Both lists are built from the same images. After companion notes are removed and both
        // are sorted, they start identical. encFileList stays unfiltered for the count in
        // tvFolderInfo. Example: 10 images with keyword "cat" matching 2 show 2 cards, while the
        // folder info still counts 10.
        encFileList.clear();
        allChildFiles.clear();
        File[] files = currentDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (isImageFile(f)) {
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
        // companion note 集合，让图片卡片挂笔记按钮
        java.util.Set<String> noteBases = inChildMode
                ? EncFileAdapter.companionNoteBaseNames(currentDir) : null;
        photoAdapter.setNoteBaseNames(noteBases);
        listPhotoAdapter.setNoteBaseNames(noteBases);
        setShownFiles(show);
        updateForDirectory();
        if (show.isEmpty()) {
            binding.tvEmptyContent.setVisibility(View.VISIBLE);
            // The empty message depends on whether a keyword is active: "no images" for a truly
            // empty folder, "no results" when the filter removed everything.
            binding.tvEmptyContent.setText(TextUtils.isEmpty(searchKeyword)
                    ? R.string.no_image_in_folder : R.string.search_empty);
        } else {
            binding.tvEmptyContent.setVisibility(View.GONE);
        }
    }

    /** 用内置富文本编辑器打开图片的 companion 富文本笔记（若已存在则打开，否则新建）。 */
    private void openCompanionNote(File imageFile) {
        // An existing note is opened by path. Otherwise the editor gets the image's folder and its
        // name without extension as both title and companion name, and creates the note there.
        File note = EncFileAdapter.findCompanionNote(imageFile);
        Intent intent = new Intent(requireContext(), TextEditorActivity.class);
        if (note != null) {
            intent.putExtra(TextEditorActivity.EXTRA_FILE_PATH, note.getAbsolutePath());
        } else {
            File parent = imageFile.getParentFile();
            String base = ImageUtil.displayNameNoExt(imageFile.getName());
            intent.putExtra(TextEditorActivity.EXTRA_PARENT_DIR, parent.getAbsolutePath());
            intent.putExtra(TextEditorActivity.EXTRA_TITLE, base);
            intent.putExtra(TextEditorActivity.EXTRA_COMPANION_NAME, base);
        }
        startActivity(intent);
    }

    private final List<File> encFileList = new ArrayList<>();
    private final List<File> allChildFiles = new ArrayList<>();
    private String searchKeyword = "";

    /** 每次返回新列表；按去扩展名后的名称做不区分大小写的子串匹配。 */
    private List<File> applyFilter() {
        // Both sides are lowercased, so the match ignores case; an empty keyword returns a copy of
        // the whole list. Callers may keep the result, because it is never the backing list
        // itself.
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
        // 监听器每个 Fragment 实例只挂一次
        if (searchBarInit) return;
        searchBarInit = true;
        binding.etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                searchKeyword = s.toString().trim();
                // At the root the keyword is still stored but nothing is filtered, since
                // shownFiles then isn't displayed.
                if (!inChildMode) return;
                binding.ivSearchClear.setVisibility(
                        TextUtils.isEmpty(searchKeyword) ? View.GONE : View.VISIBLE);
                List<File> filtered = applyFilter();
                setShownFiles(filtered);
                if (filtered.isEmpty()) {
                    binding.tvEmptyContent.setVisibility(View.VISIBLE);
                    binding.tvEmptyContent.setText(R.string.search_empty);
                } else {
                    binding.tvEmptyContent.setVisibility(View.GONE);
                }
            }
        });
        binding.ivSearchClear.setOnClickListener(v -> {
            binding.etSearch.setText("");
            searchKeyword = "";
            binding.ivSearchClear.setVisibility(View.GONE);
            setShownFiles(applyFilter());
        });
        binding.etSearch.setOnEditorActionListener((tv, actionId, ev) -> {
            // Filtering already happens on every keystroke, so the search key only hides the
            // keyboard and returns true to consume the action.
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
        // The dialog searches from hideDir with the image type. Its result comes back through the
        // listener registered in onViewCreated.
        SearchDialogFragment dlg = SearchDialogFragment.newInstance(
                hideDir, ImageUtil.TYPE_IMAGE, getSearchResultKey());
        dlg.show(getParentFragmentManager(), "ImageSearch");
    }

    private String getSearchResultKey() { return "search_result_image"; }

    /** 打开大图浏览，按文件名顺序翻页 */
    private void openDetail(File file) {
        Intent intent = new Intent(requireContext(), ImageDetailActivity.class);
        intent.putExtra("path", file.getAbsolutePath());
        // currentDir lets the viewer page through the folder. The file's parent is used if
        // currentDir is null.
        intent.putExtra("dir", currentDir != null ? currentDir.getAbsolutePath() : file.getParent());
        startActivity(intent);
    }

    // ===== 幻灯片 =====

    /** 从当前展示的第一张开始幻灯片播放 */
    private void startSlideshow() {
        // shownFiles reflects any search filter, so with a keyword active the slideshow starts at
        // the first matching image.
        if (shownFiles.isEmpty()) {
            Toast.makeText(requireContext(), R.string.no_image_in_folder, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(requireContext(), ImageDetailActivity.class);
        intent.putExtra("path", shownFiles.get(0).getAbsolutePath());
        intent.putExtra("dir", currentDir.getAbsolutePath());
        intent.putExtra(ImageDetailActivity.EXTRA_START_SLIDESHOW, true);
        startActivity(intent);
    }

    // ===== 文件夹列表 =====

    private final List<File> folderList = new ArrayList<>();
    private FolderAdapter folderAdapter;

    private void initFolderBar() {
        // Index 0 is null and stands for the default folder; the click handler maps it back to
        // hideDir. Dot-prefixed directories are left out here.
        folderList.clear();
        List<File> subs = new ArrayList<>();
        File[] fc = hideDir.listFiles();
        if (fc != null) for (File f : fc)
            if (f.isDirectory() && !f.getName().startsWith(".")) subs.add(f);
        SortUtil.sortFiles(requireContext(), subs);
        // null 代表默认文件夹，点击时映射回 hideDir
        folderList.add(null);
        folderList.addAll(subs);
        folderAdapter = new FolderAdapter(
                folderList, R.string.folder_default_image,
                dir -> { if (dir == null) switchToFolder(hideDir); else switchToFolder(dir); });
    }

    /**
     * Rebuilds folderList in place, keeping the null default entry first, so folderAdapter sees
     * the change. It then marks currentDir as selected.
     */
    private void loadFolders() {
        folderList.clear();
        List<File> subs = new ArrayList<>();
        File[] fc = hideDir.listFiles();
        if (fc != null) for (File f : fc)
            if (f.isDirectory() && !f.getName().startsWith(".")) subs.add(f);
        SortUtil.sortFiles(requireContext(), subs);
        folderList.add(null);
        folderList.addAll(subs);
        if (folderAdapter != null) folderAdapter.setSelected(currentDir);
    }

    // ===== 选择模式 =====

    private void enterSelectionMode() {
        selectionMode = true;
        updateSelectionUI();
        // The adapters are null-checked because this can run before initContentAdapter has created
        // them.
        if (photoAdapter != null) photoAdapter.setSelectionMode(true);
        if (listPhotoAdapter != null) listPhotoAdapter.setSelectionMode(true);
        updateForDirectory();
    }

    private void exitSelectionMode() {
        selectionMode = false;
        // 退出选择时同时结束封面挑选，恢复多选
        coverPickMode = false;
        // Single selection is turned off before leaving selection mode, so the next long press
        // selects several images again.
        if (photoAdapter != null) { photoAdapter.setSingleSelection(false); photoAdapter.setSelectionMode(false); }
        if (listPhotoAdapter != null) { listPhotoAdapter.setSingleSelection(false); listPhotoAdapter.setSelectionMode(false); }
        updateSelectionUI();
        updateForDirectory();
    }

    /**
     * Visibility follows the mode flags. For example, inside a folder while selecting, delete,
     * move and set-cover show. In cover-pick mode those three hide and only confirm-cover shows.
     * The export button is always hidden.
     */
    private void updateSelectionUI() {
        boolean child = inChildMode;

        // 根目录非选择时、文件夹内选择时显示标题；updateForDirectory 之后可能再显示
        binding.tvTitle.setVisibility((!child && !selectionMode) || (child && selectionMode) ? View.VISIBLE : View.GONE);
        binding.btnToggleView.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        binding.btnSearch.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        binding.btnBack.setVisibility(child ? View.VISIBLE : View.GONE);

        // 选择栏按钮：统一透明度和颜色
        binding.btnSelSelectAll.setVisibility(child ? View.VISIBLE : View.GONE);
        binding.btnMore.setVisibility(child ? View.VISIBLE : View.GONE);
        binding.btnSelCancel.setVisibility(selectionMode && child ? View.VISIBLE : View.GONE);
        binding.btnSelExport.setVisibility(View.GONE);
        boolean selBar = selectionMode && child && !coverPickMode;
        binding.btnSelDelete.setVisibility(selBar ? View.VISIBLE : View.GONE);
        binding.btnSelMove.setVisibility(selBar ? View.VISIBLE : View.GONE);
        binding.btnSelSetCover.setVisibility(selBar ? View.VISIBLE : View.GONE);
        binding.btnSelConfirmCover.setVisibility(child && coverPickMode ? View.VISIBLE : View.GONE);
        binding.btnSlideShow.setVisibility(child && !selectionMode ? View.VISIBLE : View.GONE);

        int selected = getSelectedCount();
        int total = shownFiles.size();
        // Example: 5 shown and 5 selected gives true; with 0 shown it is false, so select-all
        // stays gray in an empty folder.
        boolean allSelected = total > 0 && selected >= total;
        int activeColor = ContextCompat.getColor(requireContext(), R.color.cfg_green);
        int disabledColor = ContextCompat.getColor(requireContext(), R.color.cfg_blue_gray);
        android.content.res.ColorStateList selTint = android.content.res.ColorStateList.valueOf(
                selected > 0 ? activeColor : disabledColor);

        // 全选按钮 → 已全选绿色，未全选灰色
        binding.btnSelSelectAll.setAlpha(1f);
        binding.btnSelSelectAll.setImageTintList(android.content.res.ColorStateList.valueOf(allSelected ? activeColor : disabledColor));

        // 更多 / 删除 / 移动 / 设封面 → 勾选了文件绿色，未选灰色
        binding.btnMore.setAlpha(1f);
        binding.btnMore.setImageTintList(selTint);
        binding.btnSelDelete.setImageTintList(selTint);
        binding.btnSelMove.setImageTintList(selTint);
        binding.btnSelSetCover.setImageTintList(selTint);
        // 确认封面 → 恰好选中一张时绿色
        binding.btnSelConfirmCover.setImageTintList(android.content.res.ColorStateList.valueOf(
                selected == 1 ? activeColor : disabledColor));

        if (binding.btnSelCancel.getVisibility() == View.VISIBLE) {
            binding.btnSelCancel.setAlpha(1f);
            binding.btnSelCancel.setImageTintList(android.content.res.ColorStateList.valueOf(disabledColor));
        }
    }

    private void selectAllItems() {
        if (!selectionMode) { enterSelectionMode(); }
        final int total = shownFiles.size();
        // 已全选时再点一次：全部取消并退出选择模式
        if (total > 0 && getSelectedCount() >= total) {
            if (isListMode) listPhotoAdapter.clearSelection(); else photoAdapter.clearSelection();
            exitSelectionMode();
        } else {
            if (isListMode) listPhotoAdapter.selectAll(); else photoAdapter.selectAll();
        }
        updateSelectionUI();
        updateForDirectory();
    }

    /** "更多"按钮：进入选择模式并弹出操作菜单。 */
    private void onMoreClicked(View anchor) {
        // At the root no selection mode is entered. The menu still opens, with every item disabled
        // because nothing can be selected.
        if (!selectionMode && inChildMode) {
            enterSelectionMode();
            updateSelectionUI();
            updateForDirectory();
        }
        showSelectedFileMenu(anchor);
    }

    /** 获取当前视图模式下选中的文件列表（只读）。 */
    private java.util.Set<File> getSelectedFiles() {
        // The result depends on isListMode, so it always reflects the adapter currently on screen.
        // With no adapter it returns an empty set.
        if (isListMode && listPhotoAdapter != null) return listPhotoAdapter.getSelected();
        if (!isListMode && photoAdapter != null) return photoAdapter.getSelected();
        return java.util.Collections.emptySet();
    }

    /** MainActivity 批量重命名前询问：文件夹内选择模式且至少选中一张。 */
    boolean isSelectionActive() {
        return inChildMode && selectionMode && getSelectedCount() > 0;
    }

    /** 弹出针对选中文件的操作菜单。 */
    private void showSelectedFileMenu(View anchor) {
        // Item ids map to actions: 3 rename, 8 batch rename, 1 open with, 2 move, 5 delete, 4
        // restore to phone, 6 share, 7 details. The third argument of add sets the display order.
        int n = getSelectedCount();
        androidx.appcompat.widget.PopupMenu menu =
                new androidx.appcompat.widget.PopupMenu(requireContext(), anchor);
        menu.getMenu().add(0, 3, 0, R.string.rename);
        menu.getMenu().add(0, 8, 1, R.string.batch_rename);
        menu.getMenu().add(0, 1, 2, R.string.open_as);
        menu.getMenu().add(0, 2, 3, R.string.move_selected);
        menu.getMenu().add(0, 5, 4, R.string.delete);
        menu.getMenu().add(0, 4, 5, R.string.restore_to_phone);
        menu.getMenu().add(0, 6, 6, R.string.share);
        menu.getMenu().add(0, 7, 7, R.string.details);
        boolean hasSel = n > 0;
        menu.getMenu().findItem(3).setEnabled(hasSel);
        menu.getMenu().findItem(8).setEnabled(hasSel);
        menu.getMenu().findItem(1).setEnabled(hasSel);
        menu.getMenu().findItem(2).setEnabled(hasSel);
        menu.getMenu().findItem(5).setEnabled(hasSel);
        menu.getMenu().findItem(4).setEnabled(hasSel);
        menu.getMenu().findItem(6).setEnabled(hasSel);
        menu.getMenu().findItem(7).setEnabled(hasSel);
        menu.setOnMenuItemClickListener(item -> {
            // The items are already disabled without a selection, so this guard only shows a hint
            // if one is tapped anyway.
            if (!hasSel) { Toast.makeText(requireContext(), R.string.export_no_selected, Toast.LENGTH_SHORT).show(); return true; }
            int id = item.getItemId();
            if (id == 3) { renameSelectedFile(); return true; }
            else if (id == 8) { batchRenameSelected(); return true; }
            else if (id == 1) { openSelectedAs(); return true; }
            else if (id == 2) { moveSelected(); return true; }
            else if (id == 5) { deleteSelected(); return true; }
            else if (id == 4) { unhideSelected(); return true; }
            else if (id == 6) { shareSelected(); return true; }
            else if (id == 7) { showSelectedDetails(); return true; }
            return false;
        });
        menu.show();
    }

    // ===== 设封面 =====

    /** 进入单选挑封面：选中一张后点“确认封面”。 */
    private void startCoverPick() {
        // Outside a folder there is no .cover to write, so cover picking is refused there.
        if (!inChildMode) return;
        coverPickMode = true;
        if (!selectionMode) enterSelectionMode();
        // Both adapters are switched, so the single-choice rule holds whichever view mode is
        // active.
        photoAdapter.setSingleSelection(true);
        listPhotoAdapter.setSingleSelection(true);
        updateSelectionUI();
        updateForDirectory();
    }

    /** 把唯一选中的图片写入当前文件夹的 .cover。 */
    private void confirmCover() {
        java.util.Set<File> selected = getSelectedFiles();
        // The toast asks the user to pick first. Since single selection is on, any count other
        // than one means nothing is picked yet.
        if (selected.size() != 1) {
            Toast.makeText(requireContext(), R.string.cover_pick_first, Toast.LENGTH_SHORT).show();
            return;
        }
        File file = selected.iterator().next();
        boolean ok = writeCoverName(currentDir, file.getName());
        Toast.makeText(requireContext(), ok ? R.string.cover_set_done : R.string.cover_set_fail,
                Toast.LENGTH_SHORT).show();
        exitSelectionMode();
        // The root folder items are rebuilt so the new cover shows when the user goes back.
        submitFolderItems();
    }

    // ===== 脱密 / 解除隐藏 =====

    /** 将选中图片导出到系统相册作为无加密的原始文件，并将已隐藏的源移入回收站 */
    private void unhideSelected() {
        // Without write permission, this only requests it and returns. A grant then resumes
        // through onRequestPermissionsResult, which continues with exportSelected.
        if (!PermissionUtil.hasExportWritePermission(requireActivity())) {
            PermissionUtil.requestExportPermission(requireActivity()); return;
        }
        if (getSelectedCount() == 0) return;
        String[] dirs = new String[]{"Pictures/隐身相册", "Pictures/我的相册", "DCIM/相机"};
        ImageUtil.showExportDirDialog(
                requireContext(), getString(R.string.folder_unhide), dirs,
                "Pictures/隐身相册",
                exportSubDir -> {
                    // 选择目录时才读取选中项，并复制一份供后台循环使用
                    java.util.Set<File> selected = getSelectedFiles();
                    if (selected.isEmpty()) return;
                    List<File> snapshot = new ArrayList<>(selected);
                    Toast.makeText(requireContext(), R.string.exporting, Toast.LENGTH_SHORT).show();
                    // The context is captured on the main thread so the background loop never
                    // calls getContext after the fragment is detached.
                    Context appCtx = getContext(); if (appCtx == null) return;
                    exportExecutor.execute(() -> {
                        int count = 0;
                        for (File f : snapshot) {
                            // The source goes to the trash only after its export succeeded, so a
                            // failed export keeps the hidden copy. count therefore counts restored
                            // images only.
                            if (ImageUtil.exportEncFileToSystem(
                                    appCtx, f, ImageUtil.TYPE_IMAGE, exportSubDir)) {
                                // 导出成功后才移入回收站
                                ImageUtil.moveToTrash(appCtx, f);
                                count++;
                            }
                        }
                        final int fc = count;
                        exportHandler.post(() -> {
                            // The fragment may have been detached while the loop ran; then the UI
                            // refresh is skipped.
                            if (!isAdded()) return;
                            Toast.makeText(requireContext(), getString(R.string.unhide_done, fc),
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
        if (!inChildMode) return;
        // n is captured for the confirmation message, and the copied set keeps the deletion tied
        // to that count even if the selection changes behind the dialog.
        int n = getSelectedCount();
        if (n == 0) return;
        // 弹窗前复制一份，确认时处理的就是提示中计数的文件
        java.util.Set<File> selected = new java.util.HashSet<>(getSelectedFiles());
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_selected)
                .setMessage(getString(R.string.delete_selected_confirm, n))
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    int done = 0;
                    for (File f : selected) {
                        // moveToTrash returns a count, and only a positive result counts as
                        // deleted.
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
        if (!inChildMode) return;
        int n = getSelectedCount();
        if (n == 0) return;
        // The selection is copied before the dialog opens, so the move uses exactly what was
        // selected when the dialog appeared.
        java.util.Set<File> selected = new java.util.HashSet<>(getSelectedFiles());
        List<File> targets = new ArrayList<>();
        // Example: in folder A, with subfolders A and B under hideDir, the targets are [hideDir,
        // B]. hideDir is labeled as the default folder.
        if (!hideDir.equals(currentDir)) targets.add(hideDir);
        // 目标：hideDir 加上除当前目录外的子目录（当前目录本身不作目标）
        File[] dirs = hideDir.listFiles();
        if (dirs != null)
            for (File d : dirs)
                if (d.isDirectory() && !d.equals(currentDir)) targets.add(d);
        String[] names = new String[targets.size()];
        for (int i = 0; i < targets.size(); i++) {
            File t = targets.get(i);
            names[i] = t.equals(hideDir) ? getString(R.string.folder_default_image) : t.getName();
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.move_selected)
                .setItems(names, (d, which) -> {
                    File target = targets.get(which);
                    int ok = 0, fail = 0;
                    for (File f : selected) {
                        File dest = new File(target, f.getName());
                        // 目标已有同名文件算失败，不覆盖
                        if (dest.exists() || !f.renameTo(dest)) fail++;
                        else {
                            ok++;
                            // Cover metadata is updated per moved file, so a moved cover image no
                            // longer leaves currentDir's .cover pointing at a missing file.
                            updateCoverMetaMoveTo(currentDir, f.getName());
                        }
                    }
                    Toast.makeText(requireContext(),
                            getString(R.string.move_selected_done, ok, fail), Toast.LENGTH_SHORT).show();
                    exitSelectionMode();
                    refreshList();
                    submitFolderItems();
                    loadFolders();
                    // 文件夹中最后一张移走后回到文件夹列表
                    if (inChildMode && encFileList.isEmpty()) enterRootMode();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // ===== 重命名 / 详细信息 =====

    private void renameSelectedFile() {
        // Rename works on exactly one image. Any other count shows the one-only hint.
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
                    // An empty or unchanged name closes the dialog without doing anything.
                    if (TextUtils.isEmpty(newPure) || newPure.equals(pureName)) return;
                    // 只编辑显示名，存储名由新名与旧加密名重建
                    String newEncName = ImageUtil.rebuildEncName(newPure, encName);
                    File target = new File(currentDir, newEncName);
                    if (target.exists()) {
                        Toast.makeText(requireContext(), R.string.rename_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The rename goes through EncFileAdapter.renameFileWithCompanion. Only after
                    // it succeeds is .cover updated and the lists rebuilt.
                    if (EncFileAdapter.renameFileWithCompanion(file, target)) {
                        updateCoverMetaAfterRename(encName, newEncName);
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
        // FontCtl.apply runs after show() because AlertDialog creates its views only when shown.
        FontCtl.apply(dialog);
    }

    private void showSelectedDetails() {
        if (getSelectedCount() != 1) {
            Toast.makeText(requireContext(), R.string.details_only_one, Toast.LENGTH_SHORT).show();
            return;
        }
        File file = getSelectedFiles().iterator().next();
        // 大小与日期取自加密文件本身
        decryptToTempAndAct(file, (tmp, mime) -> {
            // Size and date come from the stored encrypted file, not from the decrypted temporary
            // copy.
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
            // Padding is 16dp horizontally and half that vertically. For example, at density 2.0
            // that is 32px and 16px.
            int p = (int) (16 * getResources().getDisplayMetrics().density);
            tv.setPadding(p, p / 2, p, p / 2);
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.details)
                    .setView(tv)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            // The temporary plaintext copy is deleted once the dialog has been built; the dialog
            // only keeps the text.
            tmp.delete();
        });
    }

    // ===== 用其他应用打开 / 分享 =====

    private void openSelectedAs() {
        java.util.Set<File> selected = getSelectedFiles();
        if (selected.isEmpty()) return;
        // Only one image is opened: the first element the selection set yields.
        File file = selected.iterator().next();
        decryptToTempAndAct(file, (tmp, mime) -> {
                Uri tmpUri = FileProvider.getUriForFile(requireContext(),
                        requireContext().getPackageName() + ".fileprovider", tmp);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(tmpUri, mime);
                // The read grant lets the chosen app open the FileProvider URI of the decrypted
                // temporary file.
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
        // Each selected file is decrypted into the temp directory under its name without .enc.
        // Files that fail to decrypt are skipped without a message.
        String pwd = AuthUtil.getPassword(requireContext());
        File td = AesFileUtil.getTempDecryptDir(requireContext());
        if (!td.exists()) td.mkdirs();
        for (File f : selected) {
            File tmp = new File(td, strippedFileName(f));
            try {
                AesFileUtil.decryptFile(f, tmp, pwd);
                tmpFiles.add(tmp);
                uris.add(FileProvider.getUriForFile(requireContext(),
                        requireContext().getPackageName() + ".fileprovider", tmp));
            } catch (Exception ignored) {}
        }
        // The share failure message is shown only when not a single file could be decrypted.
        if (uris.isEmpty()) { Toast.makeText(requireContext(), R.string.share_fail, Toast.LENGTH_SHORT).show(); return; }
        // 单个用 ACTION_SEND，多个用 ACTION_SEND_MULTIPLE
        Intent intent = uris.size() == 1
                ? new Intent(Intent.ACTION_SEND) : new Intent(Intent.ACTION_SEND_MULTIPLE);
        // ACTION_SEND takes one URI in EXTRA_STREAM, while ACTION_SEND_MULTIPLE takes an ArrayList
        // under the same key.
        if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
        intent.setType("image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try { startActivity(Intent.createChooser(intent, getString(R.string.share))); }
        catch (Exception e) { Toast.makeText(requireContext(), R.string.share_fail, Toast.LENGTH_SHORT).show(); }
    }

    // ===== 解密临时工具 =====

    private interface DecryptAction {
        /**
         * Receives the decrypted temporary file and the MIME type guessed from the stored name.
         */
        void run(File tmpFile, String mime);
    }

    private void decryptToTempAndAct(File file, DecryptAction action) {
        String pwd = AuthUtil.getPassword(requireContext());
        File td = AesFileUtil.getTempDecryptDir(requireContext());
        if (!td.exists()) td.mkdirs();
        File tmp = new File(td, strippedFileName(file));
        String mime = guessMimeType(file);
        // An exception from decryption or from the action itself ends in the same open-failed
        // message.
        try {
            AesFileUtil.decryptFile(file, tmp, pwd);
            action.run(tmp, mime);
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.open_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /** 去掉末尾 .enc（不区分大小写）；只剩空串时用 "temp"。 */
    private String strippedFileName(File file) {
        String n = file.getName();
        // Example: "photo.JPG.ENC" becomes "photo.JPG", and a file named just ".enc" becomes
        // "temp".
        if (n.toLowerCase().endsWith(".enc")) n = n.substring(0, n.length() - 4);
        return n.isEmpty() ? "temp" : n;
    }

    private String guessMimeType(File file) {
        String n = strippedFileName(file);
        int dot = n.lastIndexOf('.');
        String ext = dot >= 0 ? n.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return TextUtils.isEmpty(mime) ? "image/*" : mime;
    }

    // ===== 导出 =====

    private final ExecutorService exportExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();
    /** 后台结果都经此 Handler 回到主线程 */
    private final Handler exportHandler = new Handler(Looper.getMainLooper());

    /**
     * This is reachable from the always-hidden export button and from a granted export permission.
     * The checks run in order: folder open, selection present, then permission.
     */
    private void exportSelected() {
        if (!inChildMode) return;
        if (getSelectedCount() == 0) {
            Toast.makeText(requireContext(), R.string.export_no_selected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!PermissionUtil.hasExportWritePermission(requireActivity())) {
            PermissionUtil.requestExportPermission(requireActivity());
            return;
        }
        // 通过自定义目录选择对话框选择导出目标（图片集合只接受 Pictures / DCIM）
        String[] dirs = new String[]{"Pictures/隐身相册", "Pictures/我的相册", "DCIM/相机"};
        String defaultDir = "Pictures/隐身相册";
        ImageUtil.showExportDirDialog(requireContext(), getString(R.string.export_dir_title),
                dirs, defaultDir, this::startExport);
    }

    private void startExport(String customDir) {
        java.util.Set<File> selected = getSelectedFiles();
        if (selected == null || selected.isEmpty()) return;
        // The selection is copied on the main thread; the background loop iterates only this copy.
        List<File> snapshot = new ArrayList<>(selected);
        Toast.makeText(requireContext(), R.string.exporting, Toast.LENGTH_SHORT).show();
        Context appCtx = getContext(); if (appCtx == null) return;
        exportExecutor.execute(() -> {
            int ok = 0, fail = 0;
            for (File f : snapshot) {
                if (ImageUtil.exportEncFileToSystem(
                        appCtx, f, ImageUtil.TYPE_IMAGE, customDir)) ok++; else fail++;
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
        // At the root only the folder info line is hidden. The title there is set by
        // enterRootMode.
        if (!inChildMode) {
            binding.tvFolderInfo.setVisibility(View.GONE);
            return;
        }
        binding.rvFolders.setVisibility(View.GONE);
        binding.btnBack.setVisibility(View.VISIBLE);
        if (selectionMode) {
            // While selecting, the title shows the selected count in place of the folder name.
            binding.tvTitle.setText(getString(R.string.select_count, getSelectedCount()));
            binding.tvTitle.setVisibility(View.VISIBLE);
            binding.tvFolderInfo.setVisibility(View.GONE);
        } else {
            // hideDir 显示为默认相册名
            String label = currentDir.equals(hideDir)
                    ? getString(R.string.folder_default_image) : currentDir.getName();
            binding.tvTitle.setText(label);
            binding.tvTitle.setVisibility(View.VISIBLE);
            binding.tvSelectCount.setVisibility(View.GONE);
            // 计数来自 encFileList，不受搜索过滤影响
            binding.tvFolderInfo.setText(getString(R.string.dir_image_count, label, encFileList.size()));
            binding.tvFolderInfo.setVisibility(View.VISIBLE);
        }
    }

    private int getSelectedCount() {
        return getSelectedFiles().size();
    }

    // ===== 导入 =====

    private void showAddSheet() {
        // 根目录下新建文件夹，文件夹内导入图片
        if (!inChildMode) { promptCreateFolder(); return; }
        int accent = SettingsUtil.getFabColor(requireContext());
        AddActionSheet.show(requireContext(), new AddActionSheet.Action(
                getString(R.string.menu_add_image), R.drawable.ic_image_white, accent,
                v -> ensureImagePermAndOpen()));
    }

    /** ActivityResult 启动器须在 Fragment 启动前注册，用字段初始化保证这一点。 */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickImageLauncher =
            registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(), uris -> {
                try {
                    // A null or empty list means the picker was cancelled.
                    if (uris == null || uris.isEmpty()) return;
                    importImages(uris);
                } catch (Throwable e) {
                    android.util.Log.w("ImageFragment", "pickImage failed: " + e.getMessage());
                }
            });

    private void ensureImagePermAndOpen() {
        boolean needDelete = SettingsUtil.isDeleteSourceOnImport(requireContext());
        // 导入后需删除原图时，先申请写权限，本次不打开选择器
        if (needDelete && !PermissionUtil.hasWriteMediaPermission(requireActivity(), PermissionUtil.MEDIA_TYPE_IMAGE)) {
            PermissionUtil.requestWriteMediaPermission(requireActivity(), PermissionUtil.MEDIA_TYPE_IMAGE); return;
        }
        pickImageLauncher.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(new ActivityResultContracts.PickVisualMedia.SingleMimeType("image/*"))
                .build());
    }

    private void importImages(List<Uri> uris) {
        Context ctx = getContext(); if (ctx == null) return;
        // 免费额度：超出限额时弹出升级对话框，不导入
        if (!VipManager.canImport(ctx, VipManager.TYPE_IMAGE, uris.size())) {
            VipManager.showUpgradeDialog(ctx, VipManager.TYPE_IMAGE);
            return;
        }
        // 导入到当前打开的文件夹，未设置时用默认文件夹
        if (currentDir == null) currentDir = hideDir;
        final boolean needDelete = SettingsUtil.isDeleteSourceOnImport(requireContext());
        // 这里只申请权限不等待，删不掉的原图计入 deleteFail
        if (needDelete && !PermissionUtil.hasWriteMediaPermission(requireActivity(), PermissionUtil.MEDIA_TYPE_IMAGE))
            PermissionUtil.requestWriteMediaPermission(requireActivity(), PermissionUtil.MEDIA_TYPE_IMAGE);
        // The destination is captured now, so navigating elsewhere during the import does not
        // change where files land.
        File targetDir = currentDir;
        int total = uris.size();
        // 字符串在主线程取好再交给后台线程
        final String stepRead = getString(R.string.import_progress_read);
        startImportProgress(total);
        exportExecutor.execute(() -> {
            int ok = 0, fail = 0, deleteFail = 0;
            for (int i = 0; i < uris.size(); i++) {
                Uri uri = uris.get(i);
                final int idx = i + 1;
                // Each file reports 10% when reading starts and 100% when it is done. idx is
                // 1-based, so 3 files report 1, 2 and 3.
                updateImportProgress(idx, ImageUtil.getDisplayName(ctx, uri), stepRead, 0.10f);
                boolean success;
                try {
                    // 按设置压缩/缩放后加密为 <原名>.enc
                    success = ImageUtil.copyImageToHideDir(ctx, uri, targetDir);
                } catch (Throwable t) {
                    android.util.Log.w("ImageFragment", "importImage failed: " + t.getMessage());
                    success = false;
                }
                if (success) ok++;
                else fail++;
                // 仅在导入成功后才尝试删除原图
                if (success && needDelete) {
                    try {
                        if (!ImageUtil.deleteSourceMedia(ctx, uri)) deleteFail++;
                    } catch (Throwable e) { deleteFail++; }
                }
                updateImportProgress(idx, null, null, 1f);
            }
            final int fOk = ok, fFail = fail, fDF = deleteFail;
            finishImportProgress(() -> {
                if (!isAdded()) return;
                if (fOk > 0) { refreshList(); loadFolders(); submitFolderItems(); }
                // 只提示一条：全部失败 > 部分失败 > 原图删除失败
                if (fOk == 0 && fFail > 0) {
                    Toast.makeText(requireContext(), R.string.import_failed, Toast.LENGTH_LONG).show();
                } else if (fFail > 0) {
                    Toast.makeText(requireContext(),
                            getString(R.string.import_done_count, fOk, fFail),
                            Toast.LENGTH_LONG).show();
                } else if (fDF > 0) {
                    Toast.makeText(requireContext(), R.string.delete_source_fail,
                            Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /** 后台线程经 updateImportProgress 读取，主线程设置与清空，故为 volatile */
    private volatile ImportProgressDialog importProgressDialog;

    private void startImportProgress(int total) {
        // Runs on the main thread before the job is queued, so the first progress update already
        // finds the dialog.
        importProgressDialog = new ImportProgressDialog(requireContext(), total);
        importProgressDialog.show();
    }

    private void updateImportProgress(int current, String fileName, String step, float fileProgress) {
        // The volatile field is read once into a local, so a concurrent clear cannot null it
        // between the check and the call.
        ImportProgressDialog d = importProgressDialog;
        if (d != null) d.update(current, fileName, step, fileProgress);
    }

    /** 先清空字段再关闭；没有对话框时回调仍投递到主线程执行 */
    private void finishImportProgress(Runnable afterDismiss) {
        // Clearing the field first stops any later progress update from reaching the dialog being
        // closed.
        ImportProgressDialog d = importProgressDialog;
        importProgressDialog = null;
        if (d != null) d.dismiss(afterDismiss);
        else exportHandler.post(() -> { if (afterDismiss != null) afterDismiss.run(); });
    }

    /** 批量重命名：文件名前缀 + 起始序号，按文件名排序后依次命名。MainActivity 菜单也会调用。 */
    void batchRenameSelected() {
        // MainActivity 可能在其他页签显示时调用，此时视图已销毁
        if (binding == null) return;
        java.util.Set<File> sel = getSelectedFiles();
        if (sel.isEmpty()) return;
        List<File> files = new ArrayList<>(sel);
        // 按存储名排序编号，与勾选顺序无关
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
        // Margins are 20dp at the sides and 8dp above and below, converted with the display
        // density.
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
                    // A blank or non-numeric start keeps the default of 1.
                    try { start = Integer.parseInt(etStart.getText().toString().trim()); }
                    catch (NumberFormatException ignored) {}
                    int ok = 0, fail = 0;
                    for (int i = 0; i < files.size(); i++) {
                        File f = files.get(i);
                        int seq = start + i;
                        String newName = ImageUtil.rebuildEncName(prefix + seq, f.getName());
                        File target = new File(currentDir, newName);
                        // 重名或名称未变算失败并跳过，序号照常递增
                        if (target.exists() || newName.equals(f.getName())) { fail++; continue; }
                        if (EncFileAdapter.renameFileWithCompanion(f, target)) {
                            ok++;
                            updateCoverMetaAfterRename(f.getName(), newName);
                        }
                        else fail++;
                    }
                    // The lists are rebuilt and selection mode is left only if something was
                    // renamed; otherwise the selection stays for another try.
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
        View v = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_create_folder, null);
        EditText et = v.findViewById(R.id.etFolderName);
        new AlertDialog.Builder(requireContext()).setView(v)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    String name = et.getText().toString().trim();
                    // Name checking is up to ImageUtil.createFolder. No message is shown for an
                    // empty name.
                    boolean ok = ImageUtil.createFolder(hideDir, name);
                    if (ok) { loadFolders(); submitFolderItems(); }
                    if (!TextUtils.isEmpty(name)) Toast.makeText(requireContext(),
                            ok ? getString(R.string.folder_create_success, name)
                                    : getString(R.string.folder_create_fail, name), Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    private void showFolderMenu(FolderListAdapter.FolderItem item, View anchor) {
        androidx.appcompat.widget.PopupMenu menu = new androidx.appcompat.widget.PopupMenu(requireContext(), anchor);
        // Item ids map to actions: 1 rename, 2 unhide, 3 export, 4 delete.
        menu.getMenu().add(0, 1, 0, R.string.folder_rename);
        menu.getMenu().add(0, 2, 1, R.string.folder_unhide);
        menu.getMenu().add(0, 3, 2, R.string.folder_export);
        menu.getMenu().add(0, 4, 3, R.string.folder_delete);
        menu.setOnMenuItemClickListener(item2 -> {
            int id = item2.getItemId();
            if (id == 1) { renameFolder(item); return true; }
            else if (id == 2) { unhideFolder(item); return true; }
            else if (id == 3) { exportFolder(item); return true; }
            else if (id == 4) { deleteFolderConfirm(item); return true; }
            return false;
        });
        menu.show();
    }

    private void renameFolder(FolderListAdapter.FolderItem item) {
        // 默认文件夹就是 hideDir 本身，不能重命名
        if (item.isDefault) { Toast.makeText(requireContext(), "默认文件夹不能重命名", Toast.LENGTH_SHORT).show(); return; }
        EditText et = new EditText(requireContext()); et.setText(item.name); et.setSelection(item.name.length());
        new AlertDialog.Builder(requireContext()).setTitle(R.string.folder_rename).setView(et)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String newName = et.getText().toString().trim();
                    if (TextUtils.isEmpty(newName) || newName.equals(item.name)) return;
                    // The new folder is created next to the old one, under the same parent.
                    File newDir = new File(item.dir.getParentFile(), newName);
                    if (newDir.exists()) { Toast.makeText(requireContext(), "目标名称已存在", Toast.LENGTH_SHORT).show(); return; }
                    if (item.dir.renameTo(newDir)) { loadFolders(); submitFolderItems(); }
                    else Toast.makeText(requireContext(), R.string.folder_rename_fail, Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton(android.R.string.cancel, null).show();
    }

    /** 文件夹内可还原/导出的图片 */
    private List<File> listFolderImages(File dir) {
        // Only images directly in the folder are listed, not those in its subfolders.
        List<File> out = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files == null) return out;
        for (File f : files) if (isImageFile(f)) out.add(f);
        return out;
    }

    private void unhideFolder(FolderListAdapter.FolderItem item) {
        List<File> encFiles = listFolderImages(item.dir);
        if (encFiles.isEmpty()) { Toast.makeText(requireContext(), "此文件夹内没有可还原的文件", Toast.LENGTH_SHORT).show(); return; }
        String[] dirs = new String[]{"Pictures/隐身相册", "Pictures/我的相册", "DCIM/相机"};
        ImageUtil.showExportDirDialog(requireContext(), item.name, dirs, "Pictures/隐身相册",
                customDir -> {
                    int ok = 0;
                    for (File f : encFiles)
                        if (ImageUtil.exportEncFileToSystem(requireContext(), f, ImageUtil.TYPE_IMAGE, customDir)) { ImageUtil.moveToTrash(requireContext(), f); ok++; }
                    if (ok > 0) {
                        // 全部还原、非默认文件夹且已空时删除文件夹
                        if (encFiles.size() == ok && !item.isDefault) { File[] rem = item.dir.listFiles(); if (rem == null || rem.length == 0) item.dir.delete(); }
                        loadFolders(); submitFolderItems();
                        Toast.makeText(requireContext(), getString(R.string.folder_unhide_done, ok), Toast.LENGTH_SHORT).show();
                    } else { Toast.makeText(requireContext(), R.string.folder_unhide_fail, Toast.LENGTH_SHORT).show(); }
                });
    }

    private void exportFolder(FolderListAdapter.FolderItem item) {
        List<File> encFiles = listFolderImages(item.dir);
        if (encFiles.isEmpty()) { Toast.makeText(requireContext(), "此文件夹内没有可导出的文件", Toast.LENGTH_SHORT).show(); return; }
        String[] dirs = new String[]{"Pictures/隐身相册", "Pictures/我的相册", "DCIM/相机"};
        ImageUtil.showExportDirDialog(requireContext(), item.name, dirs, "Pictures/隐身相册",
                customDir -> {
                    int ok = 0;
                    for (File f : encFiles)
                        if (ImageUtil.exportEncFileToSystem(requireContext(), f, ImageUtil.TYPE_IMAGE, customDir)) ok++;
                    // Images are copied out without being trashed. The failure count is the listed
                    // total minus the successes.
                    Toast.makeText(requireContext(), getString(R.string.export_done, ok, customDir, encFiles.size() - ok), Toast.LENGTH_LONG).show();
                    loadFolders(); submitFolderItems();
                });
    }

    private void deleteFolderConfirm(FolderListAdapter.FolderItem item) {
        // 默认文件夹就是 hideDir 本身，不能删除
        if (item.isDefault) { Toast.makeText(requireContext(), "默认文件夹不能删除", Toast.LENGTH_SHORT).show(); return; }
        new AlertDialog.Builder(requireContext()).setTitle(R.string.folder_delete)
                .setMessage(getString(R.string.folder_delete_confirm, item.name))
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // The whole directory goes to the trash. It counts as failed only if nothing
                    // was moved and the folder still exists.
                    int moved = ImageUtil.moveToTrash(requireContext(), item.dir);
                    // 一个也没移走且文件夹仍在才算失败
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
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 写媒体权限：无论是否授权都重新打开选择器
        if (requestCode == PermissionUtil.REQUEST_WRITE_MEDIA_PERM) {
            pickImageLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(new ActivityResultContracts.PickVisualMedia.SingleMimeType("image/*"))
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
        // 每次回到前台重建列数、间距与两份列表，反映设置页或大图页的改动
        refreshGridSpan();
        submitFolderItems();
        if (inChildMode) refreshList();
    }

    private void refreshGridSpan() {
        int span = UIUtil.getSpanCount(requireContext()); gridSpacingPx = UIUtil.getGridSpacingPx(requireContext());
        if (gridDecor != null) { gridDecor.setSpanCount(span); gridDecor.setSpacing(gridSpacingPx); }
        if (folderGridDecor != null) { folderGridDecor.setSpanCount(span); folderGridDecor.setSpacing(gridSpacingPx); }
        // Only a grid layout needs its span updated; requestLayout makes the change take effect.
        if (binding != null && binding.rvContent.getLayoutManager() instanceof GridLayoutManager)
        { ((GridLayoutManager) binding.rvContent.getLayoutManager()).setSpanCount(span); binding.rvContent.requestLayout(); }
        notifyContentChanged();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ImportProgressDialog dlg = importProgressDialog;
        importProgressDialog = null;
        // 对话框随视图销毁；进行中的导入之后的进度更新被丢弃，完成回调直接投递
        if (dlg != null) dlg.dismissNow();
        binding = null;
    }
}

/*
 * Shows the encrypted files kept under the app's private hide_file directory, either as a root
 * page listing the default folder and its subfolders or, in child mode, as the .enc files of one
 * folder with search, selection and file actions. enterRootMode and enterChildMode switch between
 * the two pages by rewiring the single rvContent RecyclerView to the folder adapters or to
 * EncFileAdapter, and refreshList and submitFolderItems rebuild those lists from disk after each
 * change. The shared fields inChildMode, selectionMode and currentDir drive updateSelectionUI and
 * updateForDirectory, which callers rerun after every mode or selection change. Cover loading,
 * unhide, export and import run on one background executor and post back through a main-thread
 * handler, checking isAdded and binding because the view may be gone by then. Opening, sharing and
 * details decrypt into a temp directory with the stored password and hand the result out as a
 * FileProvider URI.
 */
package com.elrinor.protectedgallery;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.elrinor.protectedgallery.databinding.FragmentFileBinding;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.BadPaddingException;

/**
 * File management page: a folder list at the root, and the encrypted files of one folder
 * in child mode, with selection, export and import actions.
 */
public class FileFragment extends Fragment {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate to restore child mode
     * and the folder that was open.
     */
    private static final String STATE_IN_CHILD = "inChild";
    private static final String STATE_CURRENT_DIR = "currentDir";

    // ===== State =====
    private boolean inChildMode = false;
    /**
     * True while the user is multi-selecting files; the folder tap handlers and the file tap
     * handler ignore plain taps while it is set.
     */
    private boolean selectionMode = false;
    /**
     * Folder whose files are listed in child mode; it equals hideDir for the default folder. It is
     * set in onViewCreated, enterChildMode and, when still null, importFiles.
     */
    private File currentDir;
    /**
     * Root of the private storage; every folder shown on the root page is either this directory or
     * one of its direct subdirectories.
     */
    private File hideDir;

    /**
     * Set to null in onDestroyView, so background callbacks test it before touching views.
     */
    private FragmentFileBinding binding;
    private EncFileAdapter contentAdapter;
    /**
     * Restored folder from saved state, kept only if the saved path still names an existing
     * directory; onViewCreated reads it to pick currentDir.
     */
    private File pendingDir;
    /**
     * Built over folderList, where a null entry stands for the default folder; loadFolders updates
     * its selected folder.
     */
    private FolderAdapter folderAdapter;
    // Root-page adapters
    private FolderListAdapter folderListAdapter;
    private FolderListLinearAdapter folderListLinearAdapter;
    /**
     * Recomputed from the stored layout setting each time a page applies its view mode, so it
     * always reflects the last applied layout.
     */
    private boolean isListMode = false;    // current view mode
    /**
     * Spacing decoration for the child-mode file grid, created lazily and reused so it is never
     * added twice.
     */
    private GridSpacingItemDecoration gridDecor;
    /**
     * Read in onViewCreated and refreshed in onResume; both grid decorations take their spacing
     * from it.
     */
    private int gridSpacingPx;
    /**
     * Shared by both root adapters; the default folder is always its first entry.
     */
    private final List<FolderListAdapter.FolderItem> folderItemList = new ArrayList<>();
    /**
     * Folder bar data: a null first entry for the default folder followed by the sorted visible
     * subdirectories.
     */
    private final List<File> folderList = new ArrayList<>();
    /**
     * The current folder's files after companion notes are removed and the list is sorted; search
     * does not filter it, so its size is the folder's total shown in tvFolderInfo and checked
     * after a move.
     */
    private final List<File> encFileList = new ArrayList<>();
    /**
     * Spacing decoration for the root folder grid, created once in initRootAdapters and re-added
     * whenever the grid layout is applied.
     */
    private GridSpacingItemDecoration folderGridDecor;
    /**
     * Trimmed search-bar text; an empty value means no filter is applied.
     */
    private String searchKeyword = "";
    /**
     * Same contents as encFileList; the source that applyFilter and applyFilterAsync search over.
     */
    private final List<File> allChildFiles = new ArrayList<>();
    /**
     * Makes setupSearchBar attach its listeners only on its first call.
     */
    private boolean searchBarInit = false;
    /**
     * Generation number for content searches: starting or cancelling a search bumps it, and a
     * worker whose captured value no longer matches drops its result. It is volatile so the worker
     * thread sees the main thread's increments.
     */
    private volatile int searchJobToken = 0;

    /**
     * One single-thread executor runs cover loading, unhide, export and import. These jobs run one
     * at a time in the order they are submitted, so a long import holds back cover thumbnails
     * until it is done. It is shut down in onDestroy; jobs already queued still finish.
     */
    private final ExecutorService exportExecutor = Executors.newSingleThreadExecutor();
    /**
     * Posts background results back onto the main thread, where views may be touched.
     */
    private final Handler exportHandler = new Handler(Looper.getMainLooper());

    // ===== Activity Result Launchers =====
    private final ActivityResultLauncher<String> pickFileLauncher =
            registerForActivityResult(new ActivityResultContracts.GetMultipleContents(), uris -> {
                // A cancelled picker delivers an empty or null list, which is ignored.
                if (uris != null && !uris.isEmpty()) importFiles(uris);
            });

    /**
     * Runs whatever result code the editor returns, because the editor may have created or saved a
     * file; it reloads the file list, the folder bar and the root folder items.
     */
    private final ActivityResultLauncher<Intent> textEditorLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                refreshList();
                loadFolders();
                submitFolderItems();
            });

    // ===== Lifecycle =====
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a saved path that still exists as a directory becomes pendingDir; otherwise
        // onViewCreated falls back to hideDir.
        if (savedInstanceState != null) {
            inChildMode = savedInstanceState.getBoolean(STATE_IN_CHILD, false);
            String savedDirPath = savedInstanceState.getString(STATE_CURRENT_DIR);
            if (!TextUtils.isEmpty(savedDirPath)) {
                File savedDir = new File(savedDirPath);
                if (savedDir.exists() && savedDir.isDirectory()) {
                    pendingDir = savedDir;
                }
            }
        }
        // Created here so later listFiles calls on hideDir get a directory to read.
        hideDir = new File(requireContext().getFilesDir(), "hide_file");
        if (!hideDir.exists()) hideDir.mkdirs();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_IN_CHILD, inChildMode);
        // currentDir is saved in root mode too; restoring it then only affects which folder later
        // actions default to, because inChildMode comes back false.
        if (currentDir != null) outState.putString(STATE_CURRENT_DIR, currentDir.getAbsolutePath());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The binding lives from here until onDestroyView; every method that touches views assumes
        // it is set.
        binding = FragmentFileBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before the adapters are built, because initRootAdapters creates folderGridDecor
        // with this spacing.
        gridSpacingPx = UIUtil.getGridSpacingPx(requireContext());

        // The adapters must exist before enterRootMode or enterChildMode below attach them and
        // before updateSelectionUI reads the content adapter's counts.
        initRootAdapters();
        initContentAdapter();
        initFolderBar();

        binding.btnBack.setOnClickListener(v -> backToRoot());
        binding.btnToggleView.setOnClickListener(v -> toggleViewMode());
        binding.btnSearch.setOnClickListener(v -> openSearchDialog());
        binding.btnSelSelectAll.setOnClickListener(v -> selectAllItems());
        binding.btnSelExport.setOnClickListener(v -> exportSelected());
        binding.btnSelCancel.setOnClickListener(v -> exitSelectionMode());
        binding.btnMore.setOnClickListener(this::onMoreClicked);
        binding.btnSort.setOnClickListener(v -> SortDialog.show(requireContext(), this::refreshSort));
        binding.fabAdd.setOnClickListener(v -> showAddSheet());
        // The key must match the one passed to SearchDialogFragment. The result carries the chosen
        // folder as a Serializable under KEY_DIR.
        getParentFragmentManager().setFragmentResultListener(getSearchResultKey(), this, (requestKey, result) -> {
            // A result without a folder is ignored; a folder opens in child mode just as a tap on
            // it would.
            File dir = (File) result.getSerializable(SearchDialogFragment.KEY_DIR);
            if (dir != null) {
                enterChildMode(dir);
            }
        });

        // Falls back to hideDir when nothing valid was restored, so currentDir is non-null from
        // here on.
        currentDir = pendingDir != null ? pendingDir : hideDir;
        // Child mode is restored only when both the flag and a valid folder were saved; for
        // example, a saved child page whose folder was deleted meanwhile reopens as the root page.
        if (inChildMode && pendingDir != null) {
            enterChildMode(currentDir);
        } else {
            enterRootMode();
        }
    }

    // ===== Root page (FolderListAdapter-based) =====

    private void initRootAdapters() {
        // Both root adapters get the same handlers: a tap opens the folder unless selection mode
        // is on, and the second callback opens the folder context menu at the tapped view.
        folderListAdapter = new FolderListAdapter(item -> {
            if (!selectionMode) switchToFolder(item.dir);
        }, (item, anchor) -> showFolderMenu(item, anchor));

        folderListLinearAdapter = new FolderListLinearAdapter(item -> {
            if (!selectionMode) switchToFolder(item.dir);
        }, (item, anchor) -> showFolderMenu(item, anchor));

        // Created once and reused by every later applyRootViewMode call; refreshGridSpan keeps its
        // span and spacing current.
        if (folderGridDecor == null) {
            folderGridDecor = new GridSpacingItemDecoration(
                    UIUtil.getSpanCount(requireContext()), gridSpacingPx, true);
        }
    }

    /**
     * Resets to the folder list: leaves selection mode, hides child-only views and clears the
     * search so the next folder opens unfiltered.
     */
    private void enterRootMode() {
        inChildMode = false;
        selectionMode = false;
        // exitSelectionMode also turns selection off in the content adapter, so no stale
        // checkboxes remain when a folder is opened again.
        exitSelectionMode();

        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);
        binding.tvEmptyContent.setVisibility(View.GONE);
        binding.tvFolderInfo.setVisibility(View.GONE);
        binding.searchBar.setVisibility(View.GONE);
        binding.btnSearch.setVisibility(View.VISIBLE);
        searchKeyword = "";
        // Once setupSearchBar has attached its TextWatcher, clearing the text fires it; with an
        // empty keyword that only resets the content adapter to all files.
        binding.etSearch.setText("");
        binding.ivSearchClear.setVisibility(View.GONE);

        applyRootViewMode();
        submitFolderItems();
        binding.tvTitle.setText(R.string.title_file);

        updateSelectionUI();
    }

    /**
     * Reads the same layout setting that child mode uses, so toggling the view on either page
     * changes both pages.
     */
    private void applyRootViewMode() {
        isListMode = SettingsUtil.MODE_LIST.equals(SettingsUtil.getLayoutModeFile(requireContext()));
        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);
        // Removes the folder decoration first so switching between list and grid never stacks a
        // second copy.
        binding.rvContent.removeItemDecoration(folderGridDecor);
        if (isListMode) {
            binding.rvContent.setLayoutManager(new LinearLayoutManager(requireContext()));
            binding.rvContent.setAdapter(folderListLinearAdapter);
            binding.btnToggleView.setImageResource(R.drawable.ic_view_grid);
            binding.btnToggleView.setContentDescription(getString(R.string.toggle_grid));
        } else {
            GridLayoutManager lm = new GridLayoutManager(requireContext(), UIUtil.getSpanCount(requireContext()));
            binding.rvContent.setLayoutManager(lm);
            binding.rvContent.removeItemDecoration(folderGridDecor);
            binding.rvContent.addItemDecoration(folderGridDecor);
            binding.rvContent.setAdapter(folderListAdapter);
            binding.btnToggleView.setImageResource(R.drawable.ic_view_list);
            binding.btnToggleView.setContentDescription(getString(R.string.toggle_list));
        }
        // The adapter was just swapped, so the current folder items are resubmitted to both
        // adapters.
        syncRootDataToAdapters();
    }

    /**
     * Flips the stored layout between list and grid, then reapplies the layout of whichever page
     * is showing; both branches write the same setting.
     */
    private void toggleViewMode() {
        if (inChildMode) {
            String newMode = SettingsUtil.MODE_LIST.equals(SettingsUtil.getLayoutModeFile(requireContext()))
                    ? SettingsUtil.MODE_GRID
                    : SettingsUtil.MODE_LIST;
            SettingsUtil.saveLayoutModeFile(requireContext(), newMode);
            applyContentViewMode();
        } else {
            String newMode = SettingsUtil.MODE_LIST.equals(SettingsUtil.getLayoutModeFile(requireContext()))
                    ? SettingsUtil.MODE_GRID
                    : SettingsUtil.MODE_LIST;
            SettingsUtil.saveLayoutModeFile(requireContext(), newMode);
            applyRootViewMode();
        }
    }

    /**
     * Both adapters receive the same list, so switching between list and grid needs no reload from
     * disk.
     */
    private void syncRootDataToAdapters() {
        if (folderListAdapter != null) folderListAdapter.submit(folderItemList);
        if (folderListLinearAdapter != null) folderListLinearAdapter.submit(folderItemList);
    }

    /**
     * Opens one folder as the child page. The order matters: the search text is cleared before
     * setupSearchBar first attaches its watcher, the content adapter is attached before
     * refreshList fills it, and updateForDirectory runs last because it reads encFileList's size.
     */
    private void enterChildMode(File dir) {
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

    /**
     * Also reached from the folder bar, which maps its null entry to hideDir before calling here.
     */
    private void switchToFolder(File dir) {
        if (selectionMode) exitSelectionMode();
        enterChildMode(dir);
    }

    /**
     * The first back press only leaves selection mode and stays in the folder; the next press
     * returns to the root page, and on the root page the button does nothing.
     */
    private void backToRoot() {
        if (selectionMode) { exitSelectionMode(); return; }
        if (!inChildMode) return;
        enterRootMode();
    }

    // ===== Folder item list (for FolderListAdapter) =====
    private void submitFolderItems() {
        folderItemList.clear();
        FolderListAdapter.FolderItem defaultItem = makeFolderItem(getString(R.string.folder_default_file), hideDir, true);
        List<FolderListAdapter.FolderItem> subs = new ArrayList<>();
        File[] dirs = hideDir.listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                // Plain files are skipped; unlike loadFolders, names starting with a dot are not.
                if (!dir.isDirectory() || dir.equals(hideDir)) continue;
                subs.add(makeFolderItem(dir.getName(), dir, false));
            }
        }
        SortUtil.sortItemsKeepFirst(requireContext(), subs, null,
                fi -> fi.name, fi -> fi.dir == null ? 0 : fi.dir.lastModified());
        folderItemList.add(defaultItem);
        folderItemList.addAll(subs);
        syncRootDataToAdapters();
    }

    /**
     * The count text switches on the number of files: 3 files gives folder_count_file with 3, and
     * 0 gives folder_empty.
     */
    private FolderListAdapter.FolderItem makeFolderItem(String name, File dir, boolean isDefault) {
        FolderListAdapter.FolderItem fi = new FolderListAdapter.FolderItem(name, dir, isDefault);
        int count = countEnc(dir);
        fi.imageCount = count;
        fi.countText = count > 0 ? getString(R.string.folder_count_file, count) : getString(R.string.folder_empty);
        return fi;
    }

    /**
     * Counts only files directly inside the folder whose name ends in .enc in any letter case,
     * after companion notes are removed; a folder that cannot be listed counts as 0.
     */
    private int countEnc(File dir) {
        File[] f = dir.listFiles();
        if (f == null) return 0;
        List<File> encFiles = new ArrayList<>();
        for (File file : f) {
            if (file.isFile() && file.getName().toLowerCase().endsWith(".enc")) encFiles.add(file);
        }
        return EncFileAdapter.withoutCompanionNotes(encFiles).size();
    }

    // ===== Content RecyclerView (EncFileAdapter) =====
    private void initContentAdapter() {
        contentAdapter = new EncFileAdapter(new EncFileAdapter.OnFileClickListener() {
            @Override
            public void onFileClick(File file) {
                // In selection mode a tap does nothing here; the adapter's own selection handling
                // applies.
                if (!selectionMode) openDetail(file);
            }

            @Override
            public void onFileLongClick(File file) {
                // The file is toggled before selection mode starts, so the title's count already
                // includes it.
                contentAdapter.toggleSelected(file);
                enterSelectionMode();
                updateSelectionUI();
                updateForDirectory();
            }
        });
        contentAdapter.setSystemFileIconMode(true);
        contentAdapter.setCoverLoader(new EncFileAdapter.CoverLoader() {
            @Override
            public void loadCover(File enc, ImageView iv) {
                // The tag records which file this ImageView was asked to show. Rows are recycled,
                // so the callback sets the bitmap only if the tag still names the same file and a
                // thumbnail arrived; a late result for a reused row is dropped.
                iv.setTag(R.id.cover_file_tag, enc.getAbsolutePath());
                iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Clears any icon tint so the thumbnail shows in its own colors.
                iv.setImageTintList(null);
                ImageUtil.ensureFileCover(requireContext(), exportExecutor, exportHandler,
                        (thumb) -> {
                            Object tag = iv.getTag(R.id.cover_file_tag);
                            if (tag != null && tag.equals(enc.getAbsolutePath()) && thumb != null) {
                                iv.setImageBitmap(thumb);
                            }
                        });
            }
        });
    }

    /**
     * Puts the file adapter into rvContent in the stored layout. The root page's folder decoration
     * is removed, and the file-grid decoration is removed and re-added only in grid mode, so
     * neither is ever stacked twice.
     */
    private void applyContentViewMode() {
        isListMode = SettingsUtil.MODE_LIST.equals(SettingsUtil.getLayoutModeFile(requireContext()));
        binding.rvFolders.setVisibility(View.GONE);
        binding.rvContent.setVisibility(View.VISIBLE);
        binding.rvContent.removeItemDecoration(folderGridDecor);
        contentAdapter.setMode(isListMode ? EncFileAdapter.MODE_LIST : EncFileAdapter.MODE_GRID);

        binding.rvContent.setLayoutManager(isListMode
                ? new LinearLayoutManager(requireContext())
                : new GridLayoutManager(requireContext(), UIUtil.getSpanCount(requireContext())));
        binding.rvContent.removeItemDecoration(gridDecor);
        if (!isListMode) {
            if (gridDecor == null) {
                gridDecor = new GridSpacingItemDecoration(UIUtil.getSpanCount(requireContext()), gridSpacingPx, true);
            } else {
                // On reuse the span count and spacing are refreshed, so a changed column setting
                // takes effect without a new decoration.
                gridDecor.setSpanCount(UIUtil.getSpanCount(requireContext()));
                gridDecor.setSpacing(gridSpacingPx);
            }
            binding.rvContent.addItemDecoration(gridDecor);
        }
        // The adapter is attached only when another one is in place; otherwise
        // notifyDataSetChanged rebinds every row in the new list or grid mode.
        if (binding.rvContent.getAdapter() != contentAdapter) {
            binding.rvContent.setAdapter(contentAdapter);
        } else {
            contentAdapter.notifyDataSetChanged();
        }

        // The button shows the mode it would switch to: list mode shows the grid icon and the grid
        // label.
        binding.btnToggleView.setImageResource(isListMode ? R.drawable.ic_view_grid : R.drawable.ic_view_list);
        binding.btnToggleView.setContentDescription(getString(isListMode ? R.string.toggle_grid : R.string.toggle_list));
    }

    /**
     * Reloads currentDir from disk into both file lists, drops companion notes, sorts, and then
     * shows the files matching the current keyword by name only; the content search in
     * applyFilterAsync is not rerun here.
     */
    private void refreshList() {
        encFileList.clear();
        allChildFiles.clear();
        File[] list = currentDir.listFiles();
        if (list != null) {
            for (File f : list) {
                if (f.isFile() && f.getName().toLowerCase().endsWith(".enc")) {
                    encFileList.add(f);
                    allChildFiles.add(f);
                }
            }
        }
        // The loop collected every .enc file; both lists are then replaced with the note-free set
        // so they stay identical.
        List<File> filtered = EncFileAdapter.withoutCompanionNotes(allChildFiles);
        encFileList.clear();
        encFileList.addAll(filtered);
        allChildFiles.clear();
        allChildFiles.addAll(filtered);
        SortUtil.sortFiles(requireContext(), encFileList);
        SortUtil.sortFiles(requireContext(), allChildFiles);

        List<File> displayed = applyFilter();
        contentAdapter.setFiles(displayed);
        updateForDirectory();
        // The empty message tells an empty folder apart from a search with no match.
        if (displayed.isEmpty()) {
            binding.tvEmptyContent.setVisibility(View.VISIBLE);
            binding.tvEmptyContent.setText(TextUtils.isEmpty(searchKeyword) ? R.string.no_file_in_folder : R.string.search_empty);
        } else {
            binding.tvEmptyContent.setVisibility(View.GONE);
        }
    }

    /**
     * Matches the lowercased keyword as a substring of the lowercased display name from
     * ImageUtil.displayNameNoExt; for example, keyword "Rep" matches a file whose display name is
     * "Report". The result is always a new list, so later clears of allChildFiles do not change
     * what was handed to the adapter.
     */
    private List<File> applyFilter() {
        if (TextUtils.isEmpty(searchKeyword)) return new ArrayList<>(allChildFiles);
        String kw = searchKeyword.toLowerCase();
        List<File> result = new ArrayList<>();
        for (File f : allChildFiles) {
            String name = ImageUtil.displayNameNoExt(f.getName()).toLowerCase();
            if (name.contains(kw)) result.add(f);
        }
        return result;
    }

    /**
     * Searches names and, for text-like files, decrypted contents on a separate thread rather than
     * the shared executor, so a search does not wait behind imports or exports. An empty keyword
     * shows every file at once without a thread.
     */
    private void applyFilterAsync() {
        if (TextUtils.isEmpty(searchKeyword)) {
            contentAdapter.setFiles(applyFilter());
            binding.tvEmptyContent.setVisibility(View.GONE);
            return;
        }
        String kw = searchKeyword.toLowerCase();
        // Incremented before it is captured, so any older worker sees a mismatch and stops.
        final int token = ++searchJobToken;
        // The worker reads its own copy, because refreshList clears and refills allChildFiles on
        // the main thread while the search may still run.
        final List<File> files = new ArrayList<>(allChildFiles);
        new Thread(() -> {
            List<File> result = new ArrayList<>();
            for (File f : files) {
                // Checked before each file, so a search replaced by newer typing stops early
                // instead of decrypting the rest.
                if (token != searchJobToken) return;
                String name = ImageUtil.displayNameNoExt(f.getName()).toLowerCase();
                if (name.contains(kw)) {
                    result.add(f);
                    continue;
                }
                // A name match is enough; only files that fail it are decrypted for a content
                // match.
                if (isTextFile(f)) {
                    String content = readPlainText(f);
                    if (content != null && content.toLowerCase().contains(kw)) result.add(f);
                }
            }
            if (token != searchJobToken) return;
            // Rechecked on the main thread because the keyword may have changed, or the view been
            // destroyed, between the worker finishing and this callback running.
            exportHandler.post(() -> {
                if (token != searchJobToken || binding == null) return;
                contentAdapter.setFiles(result);
                if (result.isEmpty()) {
                    binding.tvEmptyContent.setVisibility(View.VISIBLE);
                    binding.tvEmptyContent.setText(R.string.search_empty);
                } else {
                    binding.tvEmptyContent.setVisibility(View.GONE);
                }
            });
        }).start();
    }

    /**
     * 2 * 1024 * 1024 = 2,097,152. readPlainText uses it both as the largest encrypted file it
     * will decrypt and as the number of characters after which it stops reading.
     */
    private static final long CONTENT_SEARCH_MAX_BYTES = 2L * 1024L * 1024L;
    /**
     * Extensions compared after lowercasing, so a name ending ".TXT" counts as text.
     */
    private static final Set<String> TEXT_EXTS = Set.of(
            "txt", "log", "md", "markdown", "csv", "json", "xml", "html", "htm",
            "ini", "cfg", "conf", "yaml", "yml", "prop", "properties",
            "java", "kt", "py", "js", "ts", "css", "sql", "sh", "bat");

    /**
     * Decides from the stored name alone whether a file is worth a content search. For
     * "notes.md.file.enc" the ".enc" goes, then the ".file" suffix, leaving "notes.md" with
     * extension "md", which is in the set. "readme.enc" has no extension left and is skipped.
     */
    private boolean isTextFile(File enc) {
        String name = enc.getName();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".enc")) return false;
        String base = name.substring(0, name.length() - 4);
        for (String s : new String[]{".aud", ".vid", ".file"}) {
            if (base.toLowerCase(Locale.ROOT).endsWith(s)) {
                base = base.substring(0, base.length() - s.length());
                break;
            }
        }
        int dot = base.lastIndexOf('.');
        // Requires a dot that is neither first nor last, so a base like ".txt" or "draft." yields
        // no extension.
        if (dot > 0 && dot < base.length() - 1) {
            String ext = base.substring(dot + 1);
            return TEXT_EXTS.contains(ext.toLowerCase());
        }
        return false;
    }

    /**
     * Runs on the search worker thread. It returns null when the fragment is detached, the file
     * exceeds the size limit, no password is stored, decryption reports failure or anything
     * throws; the search then treats the file as a non-match.
     */
    private String readPlainText(File enc) {
        try {
            Context ctx = getContext();
            if (ctx == null) return null;
            if (enc.length() > CONTENT_SEARCH_MAX_BYTES) return null;
            // The temp name is prefixed and keeps the encrypted file's full name, so it does not
            // collide with the stripped names used when opening or sharing.
            File tmp = new File(AesFileUtil.getTempDecryptDir(ctx), "content_search_" + enc.getName());
            String pwd = AuthUtil.getPassword(ctx);
            if (pwd == null) return null;
            if (!AesFileUtil.decryptFile(enc, tmp, pwd)) return null;
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new FileInputStream(tmp), StandardCharsets.UTF_8))) {
                char[] buf = new char[8192];
                int n;
                while ((n = br.read(buf)) != -1) {
                    sb.append(buf, 0, n);
                    // Reading stops once the text passes the limit, so a very long file is
                    // searched only in its first part.
                    if (sb.length() > CONTENT_SEARCH_MAX_BYTES) break;
                }
            }
            // The plaintext copy is removed once its text is in memory.
            tmp.delete();
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Attaches the search-bar listeners on the first child-mode entry. Each edit trims the text,
     * shows the clear icon only for a non-empty keyword and starts a new async search.
     */
    private void setupSearchBar() {
        if (searchBarInit) return;
        searchBarInit = true;
        binding.etSearch.addTextChangedListener(new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchKeyword = s.toString().trim();
                binding.ivSearchClear.setVisibility(TextUtils.isEmpty(searchKeyword) ? View.GONE : View.VISIBLE);
                applyFilterAsync();
            }
        });
        // Clearing also bumps the token so a search still running cannot overwrite the full list
        // that is shown right away.
        binding.ivSearchClear.setOnClickListener(v -> {
            binding.etSearch.setText("");
            searchKeyword = "";
            binding.ivSearchClear.setVisibility(View.GONE);
            searchJobToken++;
            contentAdapter.setFiles(applyFilter());
        });
        // The search key only hides the keyboard; filtering has already happened while typing.
        // Returning true marks the action as handled.
        binding.etSearch.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager)
                        requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
            return false;
        });
    }

    /**
     * The dialog searches the whole hideDir tree for file entries and returns a chosen folder
     * through the result listener registered in onViewCreated under the same key.
     */
    private void openSearchDialog() {
        SearchDialogFragment.newInstance(hideDir, ImageUtil.TYPE_FILE, getSearchResultKey())
                .show(getParentFragmentManager(), "FileSearch");
    }

    private String getSearchResultKey() {
        return "search_result_file";
    }

    /**
     * Called after the sort dialog changes the order; re-sorts only the page that is showing.
     */
    private void refreshSort() {
        if (inChildMode) {
            refreshList();
        } else {
            submitFolderItems();
        }
    }

    /**
     * Text-like files get the internal editor as the first choice, so position 0 means the editor
     * only when textLike; for other files the single entry opens with the system.
     */
    private void openDetail(File file) {
        boolean textLike = EncFileAdapter.canOpenInEditor(file);
        CharSequence[] options = textLike
                ? new CharSequence[]{getString(R.string.open_with_internal_editor), getString(R.string.open_with_system)}
                : new CharSequence[]{getString(R.string.open_with_system)};
        // Screen density converts dp to pixels; at density 2.75, the 16dp padding becomes 44px.
        float d = getResources().getDisplayMetrics().density;
        android.widget.ArrayAdapter<CharSequence> adapter = new android.widget.ArrayAdapter<>(
                requireContext(), R.layout.dialog_item_small, android.R.id.text1, options);
        TextView titleView = new TextView(requireContext());
        titleView.setText(R.string.open_with_title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int pad = (int)(16 * d);
        titleView.setPadding(pad, (int)(14 * d), pad, (int)(8 * d));
        titleView.setTextColor(ContextCompat.getColor(requireContext(), R.color.text_primary));

        new AlertDialog.Builder(requireContext())
                .setCustomTitle(titleView)
                .setAdapter(adapter, (dialog, which) -> {
                    if (textLike && which == 0) {
                        openWithInternalEditor(file);
                    } else {
                        openWithSystem(file);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The editor receives the encrypted file's path; textEditorLauncher reloads the lists when it
     * returns.
     */
    private void openWithInternalEditor(File file) {
        Intent intent = new Intent(requireContext(), TextEditorActivity.class);
        intent.putExtra(TextEditorActivity.EXTRA_FILE_PATH, file.getAbsolutePath());
        textEditorLauncher.launch(intent);
    }

    private void openWithSystem(File file) {
        // decryptAndOpen has already shown its own error toast when it returns null.
        Uri uri = decryptAndOpen(file);
        if (uri == null) return;
        String mime = guessMimeType(file);
        Intent viewIntent = new Intent(Intent.ACTION_VIEW);
        viewIntent.setDataAndType(uri, mime);
        // The URI is set both as data and as clip data together with the read grant, so the app
        // picked in the chooser can read the FileProvider content.
        viewIntent.setClipData(ClipData.newRawUri(null, uri));
        viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(Intent.createChooser(viewIntent, getString(R.string.open_with_system)));
        } catch (Exception e) {
            // Any failure to start the chooser ends in a toast instead of a crash.
            Toast.makeText(requireContext(), R.string.file_preview_soon, Toast.LENGTH_SHORT).show();
        }
    }

    // ===== Folder bar =====
    private void initFolderBar() {
        folderList.clear();
        List<File> dirs = new ArrayList<>();
        File[] list = hideDir.listFiles();
        if (list != null) {
            for (File f : list)
                if (f.isDirectory() && !f.getName().startsWith(".")) dirs.add(f);
        }
        SortUtil.sortFiles(requireContext(), dirs);
        folderList.add(null);
        folderList.addAll(dirs);
        folderAdapter = new FolderAdapter(folderList, R.string.folder_default_file, dir -> {
            if (dir == null) switchToFolder(hideDir);
            else switchToFolder(dir);
        });
    }

    /**
     * Rebuilds folderList in place the same way as initFolderBar and marks currentDir as the
     * selected folder in the existing adapter.
     */
    private void loadFolders() {
        folderList.clear();
        List<File> dirs = new ArrayList<>();
        File[] list = hideDir.listFiles();
        if (list != null) {
            for (File f : list)
                if (f.isDirectory() && !f.getName().startsWith(".")) dirs.add(f);
        }
        SortUtil.sortFiles(requireContext(), dirs);
        folderList.add(null);
        folderList.addAll(dirs);
        if (folderAdapter != null) folderAdapter.setSelected(currentDir);
    }

    // ===== Selection mode =====
    private void enterSelectionMode() {
        // The flag is set before the UI update so updateSelectionUI already shows the selection
        // controls.
        selectionMode = true;
        updateSelectionUI();
        contentAdapter.setSelectionMode(true);
        updateForDirectory();
    }

    private void exitSelectionMode() {
        selectionMode = false;
        updateSelectionUI();
        // Tolerates a missing adapter so it can run before the content adapter exists.
        if (contentAdapter != null) contentAdapter.setSelectionMode(false);
        updateForDirectory();
    }

    private void updateSelectionUI() {
        // The title shows on the root page outside selection and in a folder during selection (the
        // count); in a folder outside selection it is hidden here, but the child-mode callers
        // follow with updateForDirectory, which shows the folder name.
        binding.tvTitle.setVisibility((!inChildMode && !selectionMode) || (inChildMode && selectionMode) ? View.VISIBLE : View.GONE);
        binding.btnToggleView.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        binding.btnSearch.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        binding.btnBack.setVisibility(inChildMode ? View.VISIBLE : View.GONE);
        binding.btnSelSelectAll.setVisibility(inChildMode ? View.VISIBLE : View.GONE);
        binding.btnMore.setVisibility(inChildMode ? View.VISIBLE : View.GONE);
        binding.btnSelCancel.setVisibility(selectionMode && inChildMode ? View.VISIBLE : View.GONE);
        binding.btnSelExport.setVisibility(View.GONE);
        int selCount = getSelectedCount();
        int total = contentAdapter != null ? contentAdapter.getItemCount() : 0;
        int cfgGreen = ContextCompat.getColor(requireContext(), R.color.cfg_green);
        int cfgGray = ContextCompat.getColor(requireContext(), R.color.cfg_blue_gray);
        // Select-all turns green only when every row is selected, for example 5 of 5; the more
        // button turns green once anything is selected.
        boolean allSelected = total > 0 && selCount >= total;
        binding.btnSelSelectAll.setAlpha(1f);
        binding.btnSelSelectAll.setImageTintList(ColorStateList.valueOf(allSelected ? cfgGreen : cfgGray));
        binding.btnMore.setAlpha(1f);
        binding.btnMore.setImageTintList(ColorStateList.valueOf(selCount > 0 ? cfgGreen : cfgGray));
        if (binding.btnSelCancel.getVisibility() == View.VISIBLE) {
            binding.btnSelCancel.setAlpha(1f);
            binding.btnSelCancel.setImageTintList(ColorStateList.valueOf(cfgGray));
        }
    }

    /**
     * Works as a toggle: when every row is already selected it clears the selection and leaves
     * selection mode; otherwise it selects all rows. For example, with 4 files and 4 selected, a
     * press clears them.
     */
    private void selectAllItems() {
        if (!selectionMode) enterSelectionMode();
        int total = contentAdapter != null ? contentAdapter.getItemCount() : 0;
        if (total > 0 && getSelectedCount() >= total) {
            if (contentAdapter != null) contentAdapter.clearSelection();
            exitSelectionMode();
        } else if (contentAdapter != null) {
            contentAdapter.selectAll();
        }
        updateSelectionUI();
        updateForDirectory();
    }

    private void onMoreClicked(View v) {
        // A first press in a folder starts selection mode; the menu then opens with every item
        // disabled until a file is selected.
        if (!selectionMode && inChildMode) { enterSelectionMode(); updateSelectionUI(); updateForDirectory(); }
        showSelectedFileMenu(v);
    }

    /**
     * An empty set stands in when there is no adapter, so callers can test isEmpty without a null
     * check.
     */
    private Set<File> getSelectedFiles() {
        return contentAdapter != null ? contentAdapter.getSelected() : Collections.emptySet();
    }

    /**
     * Item ids drive the switch below, while the order argument sets the display order: rename,
     * batch rename, open as, move, delete, restore, share, details.
     */
    private void showSelectedFileMenu(View anchor) {
        int selCount = getSelectedCount();
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        MenuItem miRename = popup.getMenu().add(0, 3, 0, R.string.rename);
        MenuItem miBatchRename = popup.getMenu().add(0, 8, 1, R.string.batch_rename);
        MenuItem miOpenAs = popup.getMenu().add(0, 1, 2, R.string.open_as);
        MenuItem miMove = popup.getMenu().add(0, 2, 3, R.string.move_selected);
        MenuItem miDelete = popup.getMenu().add(0, 5, 4, R.string.delete);
        MenuItem miUnhide = popup.getMenu().add(0, 4, 5, R.string.restore_to_phone);
        MenuItem miShare = popup.getMenu().add(0, 6, 6, R.string.share);
        MenuItem miDetails = popup.getMenu().add(0, 7, 7, R.string.details);

        boolean hasSelection = selCount > 0;
        miRename.setEnabled(hasSelection);
        miBatchRename.setEnabled(hasSelection);
        miOpenAs.setEnabled(hasSelection);
        miMove.setEnabled(hasSelection);
        miDelete.setEnabled(hasSelection);
        miUnhide.setEnabled(hasSelection);
        miShare.setEnabled(hasSelection);
        miDetails.setEnabled(hasSelection);

        popup.setOnMenuItemClickListener((MenuItem item) -> {
            // hasSelection was captured when the menu was built; if nothing was selected then, any
            // click only shows a toast.
            if (!hasSelection) {
                Toast.makeText(requireContext(), R.string.export_no_selected, Toast.LENGTH_SHORT).show();
                return true;
            }
            switch (item.getItemId()) {
                case 1: { // open as
                    openSelectedAs();
                    return true;
                }
                case 2: { // move selected
                    moveSelected();
                    return true;
                }
                case 3: { // rename single
                    renameSelectedFile();
                    return true;
                }
                case 4: { // unhide (restore to phone)
                    unhideSelected();
                    return true;
                }
                case 5: { // delete
                    deleteSelected();
                    return true;
                }
                case 6: { // share
                    shareSelected();
                    return true;
                }
                case 7: { // details
                    showSelectedDetails();
                    return true;
                }
                case 8: { // batch rename
                    batchRenameSelected();
                    return true;
                }
            }
            return false;
        });
        popup.show();
    }

    // Open selected file with external app choice
    private void openSelectedAs() {
        Set<File> sel = getSelectedFiles();
        if (sel.isEmpty()) return;
        File file = sel.iterator().next();
        decryptToTempAndAct(file, (tempFile, mimeType) -> {
            Uri uri = FileProvider.getUriForFile(requireContext(),
                    requireContext().getPackageName() + ".fileprovider", tempFile);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (intent.resolveActivity(requireContext().getPackageManager()) != null)
                startActivity(Intent.createChooser(intent, getString(R.string.open_as)));
            else Toast.makeText(requireContext(), R.string.open_fail, Toast.LENGTH_SHORT).show();
        });
    }

    // Share selected file(s)
    private void shareSelected() {
        Set<File> sel = getSelectedFiles();
        if (sel.isEmpty()) return;
        ArrayList<Uri> uris = new ArrayList<>();
        String masterPwd = AuthUtil.getPassword(requireContext());
        File shareDir = AesFileUtil.getTempDecryptDir(requireContext());
        if (!shareDir.exists()) shareDir.mkdirs();
        // Files whose decryption fails or throws are left out. The share fails only when none
        // succeeded.
        for (File f : sel) {
            File tmp = new File(shareDir, strippedFileName(f));
            try {
                if (AesFileUtil.decryptFile(f, tmp, masterPwd)) {
                    uris.add(FileProvider.getUriForFile(requireContext(),
                            requireContext().getPackageName() + ".fileprovider", tmp));
                }
            } catch (Exception ignored) {
            }
        }
        if (uris.isEmpty()) {
            Toast.makeText(requireContext(), R.string.share_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = uris.size() == 1
                ? new Intent(Intent.ACTION_SEND)
                : new Intent(Intent.ACTION_SEND_MULTIPLE);
        if (uris.size() == 1) intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        else intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.share_fail, Toast.LENGTH_SHORT).show();
        }
    }

    // Unhide selected files: export to phone + move originals to trash
    private void unhideSelected() {
        if (!PermissionUtil.hasExportWritePermission(requireActivity())) {
            PermissionUtil.requestExportPermission(requireActivity());
            return;
        }
        int count = getSelectedCount();
        if (count == 0) return;
        String folderName = getString(R.string.folder_unhide);
        ImageUtil.showExportDirDialog(requireContext(), folderName,
                new String[]{"Documents/隐身文件", "Documents/我的文件", "Download/下载"},
                "Documents/我的文件",
                targetDirName -> {
                    // The selection is read again when the target folder is chosen and copied, so
                    // later selection changes cannot alter the running job.
                    Set<File> sel = getSelectedFiles();
                    if (sel.isEmpty()) return;
                    List<File> toUnhide = new ArrayList<>(sel);
                    Toast.makeText(requireContext(), R.string.exporting, Toast.LENGTH_SHORT).show();
                    // The context is captured on the main thread because the worker must not call
                    // requireContext after the fragment may have been detached.
                    Context ctx = getContext();
                    if (ctx == null) return;
                    exportExecutor.execute(() -> {
                        int ok = 0;
                        for (File f : toUnhide) {
                            if (ImageUtil.exportEncFileToSystem(ctx, f, ImageUtil.TYPE_FILE, targetDirName)) {
                                ImageUtil.moveToTrash(ctx, f);
                                ok++;
                            }
                        }
                        final int finalOk = ok;
                        exportHandler.post(() -> {
                            // Drops the result if the fragment was removed while the work ran. A
                            // destroyed view gets only the toast; a new view lists the folder again.
                            if (!isAdded()) return;
                            Toast.makeText(requireContext(), getString(R.string.unhide_done, finalOk), Toast.LENGTH_SHORT).show();
                            if (binding == null) return;
                            exitSelectionMode();
                            refreshList();
                            submitFolderItems();
                            loadFolders();
                        });
                    });
                });
    }

    // Batch delete: move to trash
    private void deleteSelected() {
        if (!inChildMode) return;
        int count = getSelectedCount();
        if (count == 0) return;
        // Copied before the dialog, so the confirmed set is the one whose count the message shows.
        Set<File> toDelete = new HashSet<>(getSelectedFiles());
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete_selected)
                .setMessage(getString(R.string.delete_selected_confirm, count))
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    // Move all to trash
                    int ok = 0;
                    for (File f : toDelete) {
                        if (ImageUtil.moveToTrash(requireContext(), f) > 0) ok++;
                    }
                    Toast.makeText(requireContext(),
                            getString(R.string.delete_selected_done, ok), Toast.LENGTH_SHORT).show();
                    exitSelectionMode();
                    refreshList();
                    submitFolderItems();
                    loadFolders();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    // Move selected files to another internal folder
    private void moveSelected() {
        if (!inChildMode) return;
        int selCount = getSelectedCount();
        if (selCount == 0) return;
        Set<File> toMove = new HashSet<>(getSelectedFiles());
        // Build list of target folders (include default folder + all subdirs, exclude current)
        List<File> targets = new ArrayList<>();
        if (!hideDir.equals(currentDir)) targets.add(hideDir);
        File[] subDirs = hideDir.listFiles();
        if (subDirs != null) {
            for (File d : subDirs) {
                if (d.isDirectory() && !d.equals(currentDir)) targets.add(d);
            }
        }
        String[] names = new String[targets.size()];
        for (int i = 0; i < targets.size(); i++) {
            File t = targets.get(i);
            // The default folder is listed under its display label rather than the directory name.
            names[i] = t.equals(hideDir) ? getString(R.string.folder_default_file) : t.getName();
        }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.move_selected)
                .setItems(names, (d, which) -> {
                    File dest = targets.get(which);
                    int ok = 0, fail = 0;
                    for (File f : toMove) {
                        // A file whose name already exists in the destination is counted as failed
                        // and left in place; for example, 3 files with one name clash give ok 2
                        // and fail 1.
                        File dst = new File(dest, f.getName());
                        if (!dst.exists() && EncFileAdapter.renameFileWithCompanion(f, dst)) ok++;
                        else fail++;
                    }
                    Toast.makeText(requireContext(),
                            getString(R.string.move_selected_done, ok, fail), Toast.LENGTH_SHORT).show();
                    exitSelectionMode();
                    refreshList();
                    submitFolderItems();
                    loadFolders();
                    // If current dir is now empty, go back to root
                    if (inChildMode && encFileList.isEmpty()) {
                        enterRootMode();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Renames exactly one file. The user edits only the display name without extension, and
     * ImageUtil.rebuildEncName builds the new stored name from it and the old full name.
     */
    private void renameSelectedFile() {
        if (getSelectedCount() != 1) {
            Toast.makeText(requireContext(), R.string.rename_only_one, Toast.LENGTH_SHORT).show();
            return;
        }
        File file = getSelectedFiles().iterator().next();
        String fullName = file.getName();
        String oldDisplay = ImageUtil.displayNameNoExt(fullName);

        EditText et = new EditText(requireContext());
        et.setText(oldDisplay);
        et.setTextSize(14);
        et.setSelection(oldDisplay.length());

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.rename)
                .setView(et)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String newDisplay = et.getText().toString().trim();
                    // An empty or unchanged name closes the dialog without doing anything.
                    if (TextUtils.isEmpty(newDisplay) || newDisplay.equals(oldDisplay)) return;
                    String newFileName = ImageUtil.rebuildEncName(newDisplay, fullName);
                    File dst = new File(currentDir, newFileName);
                    // An existing target is refused, so a rename never replaces another file.
                    if (dst.exists()) {
                        Toast.makeText(requireContext(), R.string.rename_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (EncFileAdapter.renameFileWithCompanion(file, dst)) {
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

    // Batch rename selected: prefix + sequential number
    private void batchRenameSelected() {
        Set<File> sel = getSelectedFiles();
        if (sel.isEmpty()) return;
        List<File> files = new ArrayList<>(sel);
        files.sort(Comparator.comparing(File::getName));

        EditText etPrefix = new EditText(requireContext());
        etPrefix.setHint(R.string.batch_rename_prefix);
        EditText etStart = new EditText(requireContext());
        etStart.setHint(R.string.batch_rename_start);
        etStart.setInputType(InputType.TYPE_CLASS_NUMBER);
        etStart.setText("1");

        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        float d = getResources().getDisplayMetrics().density;
        int margin = (int)(20 * d);
        lp.setMargins(margin, (int)(8 * d), margin, (int)(8 * d));
        etPrefix.setLayoutParams(lp);
        etStart.setLayoutParams(lp);
        layout.addView(etPrefix);
        layout.addView(etStart);

        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.batch_rename_title)
                .setMessage(R.string.batch_rename_hint)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (dlg, w) -> {
                    String prefix = etPrefix.getText().toString().trim();
                    int start = 1;
                    // An empty or unparsable start, including one too large for an int, leaves the
                    // start at 1.
                    try { start = Integer.parseInt(etStart.getText().toString().trim()); }
                    catch (NumberFormatException ignored) { }
                    int ok = 0, fail = 0;
                    for (int i = 0; i < files.size(); i++) {
                        File f = files.get(i);
                        String newDisplay = prefix + (start + i);
                        String newFileName = ImageUtil.rebuildEncName(newDisplay, f.getName());
                        File dst = new File(currentDir, newFileName);
                        // A file counts as failed when its target exists, when the new name equals
                        // the old one, or when the rename itself fails.
                        if (!dst.exists() && !newFileName.equals(f.getName())
                                && EncFileAdapter.renameFileWithCompanion(f, dst)) {
                            ok++;
                        } else {
                            fail++;
                        }
                    }
                    // The lists reload and selection ends only when at least one file was renamed;
                    // with all failures the selection stays.
                    if (ok > 0) {
                        refreshList();
                        submitFolderItems();
                        loadFolders();
                        exitSelectionMode();
                    }
                    // Any failure adds the existing-name text to the count toast and shows it
                    // longer.
                    if (fail == 0) {
                        Toast.makeText(requireContext(),
                                getString(R.string.batch_rename_done, ok), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(requireContext(),
                                getString(R.string.batch_rename_done, ok) + "，"
                                + getString(R.string.batch_rename_fail_exist), Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.show();
        FontCtl.apply(dialog);
    }

    /**
     * Shows name, path, size and date for exactly one file. The file is first decrypted to make
     * sure it opens, but the size and date shown are those of the encrypted file on disk.
     */
    private void showSelectedDetails() {
        if (getSelectedCount() != 1) {
            Toast.makeText(requireContext(), R.string.details_only_one, Toast.LENGTH_SHORT).show();
            return;
        }
        File file = getSelectedFiles().iterator().next();
        decryptToTempAndAct(file, (tempFile, mimeType) -> {
            String size = android.text.format.Formatter.formatFileSize(requireContext(), file.length());
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(new Date(file.lastModified()));
            String strippedName = strippedFileName(file);
            String info = getString(R.string.detail_name, strippedName) + "\n"
                    + getString(R.string.detail_path, file.getAbsolutePath()) + "\n"
                    + getString(R.string.detail_size, size) + "\n"
                    + getString(R.string.detail_date, date);
            TextView tv = new TextView(requireContext());
            tv.setText(info);
            tv.setTextSize(12);
            tv.setTextColor(0xFF333333);
            tv.setLineSpacing(0, 1.3f);
            int pad = (int)(16 * getResources().getDisplayMetrics().density);
            tv.setPadding(pad, pad / 2, pad, pad / 2);
            new AlertDialog.Builder(requireContext())
                    .setTitle(R.string.details)
                    .setView(tv)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            // The decrypted copy was needed only for that check and is deleted once the dialog is
            // up.
            tempFile.delete();
        });
    }

    /**
     * Decrypts an enc file to a temp file, then calls the action with (tempFile, mimeType).
     */
    private void decryptToTempAndAct(File file, DecryptAction action) {
        String masterPwd = AuthUtil.getPassword(requireContext());
        File decryptDir = AesFileUtil.getTempDecryptDir(requireContext());
        if (!decryptDir.exists()) decryptDir.mkdirs();
        // The temp copy carries the stripped name so receiving apps see the real file name and
        // extension.
        String strippedName = strippedFileName(file);
        File tempFile = new File(decryptDir, strippedName);
        String mimeType = guessMimeType(file);
        try {
            if (AesFileUtil.decryptFile(file, tempFile, masterPwd)) action.run(tempFile, mimeType);
            else Toast.makeText(requireContext(), R.string.open_fail, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.open_fail, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes ".enc" and then at most one of ".aud", ".vid" or ".file", all case-insensitively.
     * "photo.jpg.file.enc" gives "photo.jpg"; ".enc" alone leaves an empty name, which becomes
     * "temp".
     */
    private String strippedFileName(File file) {
        String encName = file.getName();
        if (encName.toLowerCase().endsWith(".enc")) {
            encName = encName.substring(0, encName.length() - 4);
        }
        String lower = encName.toLowerCase(Locale.ROOT);
        for (String s : new String[]{".aud", ".vid", ".file"}) {
            if (lower.endsWith(s)) {
                encName = encName.substring(0, encName.length() - s.length());
                break;
            }
        }
        return encName.isEmpty() ? "temp" : encName;
    }

    /**
     * Maps the stripped name's last extension through MimeTypeMap; "report.pdf" gives "pdf" and
     * its MIME type, while a name without an extension or with an unknown one falls back to any
     * type.
     */
    private String guessMimeType(File file) {
        String strippedName = strippedFileName(file);
        int dot = strippedName.lastIndexOf('.');
        String ext = dot >= 0 ? strippedName.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return TextUtils.isEmpty(mime) ? "*/*" : mime;
    }

    @FunctionalInterface
    private interface DecryptAction {
        /**
         * Receives the decrypted copy and the MIME type guessed from the stripped name.
         */
        void run(File tempFile, String mimeType);
    }

    // ===== Export (child mode) =====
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
        // The export dialog offers preset public folders with a preselected default and passes the
        // chosen one to startExport.
        ImageUtil.showExportDirDialog(requireContext(), getString(R.string.export_dir_title),
                new String[]{"Download/隐藏文件", "Download/我的文件", "Documents/文档", "Download/下载"}, "Download/我的文件", this::startExport);
    }

    /**
     * Exports copies of the selected files on the executor and keeps the originals hidden, unlike
     * unhide; the toast reports the success count, the target folder and the failure count.
     */
    private void startExport(String targetDirName) {
        Set<File> sel = contentAdapter.getSelected();
        if (sel == null || sel.isEmpty()) return;
        List<File> toExport = new ArrayList<>(sel);
        Toast.makeText(requireContext(), R.string.exporting, Toast.LENGTH_SHORT).show();
        Context ctx = getContext();
        if (ctx == null) return;
        exportExecutor.execute(() -> {
            int ok = 0, fail = 0;
            for (File f : toExport) {
                if (ImageUtil.exportEncFileToSystem(ctx, f, ImageUtil.TYPE_FILE, targetDirName)) ok++;
                else fail++;
            }
            final int finalOk = ok, finalFail = fail;
            exportHandler.post(() -> {
                // Drops the result if the fragment was removed while the export ran; a destroyed
                // view gets only the toast.
                if (!isAdded()) return;
                Toast.makeText(requireContext(), getString(R.string.export_done, finalOk, targetDirName, finalFail), Toast.LENGTH_LONG).show();
                if (binding != null) exitSelectionMode();
            });
        });
    }

    /**
     * In a folder outside selection, the title shows the folder name (the default label for
     * hideDir) and tvFolderInfo shows that name with the unfiltered file count, for example "Work"
     * with 7 files; during selection the title shows the selected count instead.
     */
    private void updateForDirectory() {
        if (!inChildMode) { binding.tvFolderInfo.setVisibility(View.GONE); return; }
        binding.rvFolders.setVisibility(View.GONE);
        binding.btnBack.setVisibility(View.VISIBLE);
        if (selectionMode) {
            binding.tvTitle.setText(getString(R.string.select_count, getSelectedCount()));
            binding.tvTitle.setVisibility(View.VISIBLE);
            binding.tvFolderInfo.setVisibility(View.GONE);
        } else {
            String title = currentDir.equals(hideDir) ? getString(R.string.folder_default_file) : currentDir.getName();
            binding.tvTitle.setText(title);
            binding.tvTitle.setVisibility(View.VISIBLE);
            binding.tvSelectCount.setVisibility(View.GONE);
            binding.tvFolderInfo.setText(getString(R.string.dir_file_count, title, encFileList.size()));
            binding.tvFolderInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zero when the adapter does not exist yet.
     */
    private int getSelectedCount() {
        return contentAdapter != null ? contentAdapter.getSelectedCount() : 0;
    }

    // ===== FAB handling =====
    private void showAddSheet() {
        if (!inChildMode) { promptCreateFolder(); return; }
        AddActionSheet.show(requireContext(),
                new AddActionSheet.Action(getString(R.string.menu_new_text_file), R.drawable.ic_text_file, SettingsUtil.getFabColor(requireContext()), v -> newTextFile()),
                new AddActionSheet.Action(getString(R.string.menu_add_file), R.drawable.ic_file_white, SettingsUtil.getFabColor(requireContext()), v -> ensureFilePermAndOpen()));
    }

    /**
     * Asks only for a title, using a preset default when it is left blank; the editor receives the
     * target folder and the title.
     */
    private void newTextFile() {
        File dir = (currentDir != null) ? currentDir : hideDir;
        AlertDialog.Builder b = new AlertDialog.Builder(requireContext());
        b.setTitle(R.string.menu_new_text_file);
        b.setMessage("请输入文件名称");
        EditText etName = new EditText(requireContext());
        etName.setHint("新建笔记");
        etName.setSingleLine(true);
        LinearLayout ll = new LinearLayout(requireContext());
        ll.setOrientation(LinearLayout.VERTICAL);
        int pad = (int)(16 * requireContext().getResources().getDisplayMetrics().density);
        ll.setPadding(pad, 0, pad, 0);
        ll.addView(etName);
        b.setView(ll);
        b.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            String name = etName.getText().toString().trim();
            if (TextUtils.isEmpty(name)) name = "新建笔记";
            Intent intent = new Intent(requireContext(), TextEditorActivity.class);
            intent.putExtra(TextEditorActivity.EXTRA_PARENT_DIR, dir.getAbsolutePath());
            intent.putExtra(TextEditorActivity.EXTRA_TITLE, name);
            textEditorLauncher.launch(intent);
        });
        b.setNegativeButton(android.R.string.cancel, null);
        b.show();
    }

    /**
     * File permission is needed only when import deletes the source; a permission result reopens
     * the picker through onRequestPermissionsResult.
     */
    private void ensureFilePermAndOpen() {
        if (SettingsUtil.isDeleteSourceOnImport(requireContext())
                && !PermissionUtil.hasFilePermission(requireActivity())) {
            PermissionUtil.requestFilePermission(requireActivity());
            return;
        }
        pickFileLauncher.launch("*/*");
    }

    /**
     * Copies and encrypts each picked URI into the current folder on the executor while a progress
     * dialog tracks each step. The import quota is checked first, and the destination is captured
     * so changing folders during the import does not change where files go.
     */
    private void importFiles(List<Uri> uris) {
        if (!VipManager.canImport(requireContext(), VipManager.TYPE_FILE, uris.size())) {
            VipManager.showUpgradeDialog(requireContext(), VipManager.TYPE_FILE);
            return;
        }
        if (currentDir == null) currentDir = hideDir;
        boolean deleteSource = SettingsUtil.isDeleteSourceOnImport(requireContext());
        Context ctx = getContext();
        if (ctx == null) return;
        File dest = currentDir;
        int total = uris.size();
        String reading = getString(R.string.import_progress_read);
        String saving = getString(R.string.import_progress_save);
        startImportProgress(total);
        exportExecutor.execute(() -> {
            int ok = 0, fail = 0, deleteFail = 0;
            for (int i = 0; i < uris.size(); i++) {
                Uri uri = uris.get(i);
                final int step = i + 1;
                // Each step starts in the reading phase at 0.1; the copy's phase callback switches
                // to the saving text during encryption, and the step ends at 1.
                updateImportProgress(step, ImageUtil.getDisplayName(ctx, uri), reading, 0.1f);
                boolean success;
                try {
                    success = ImageUtil.copyToHideDirGeneric(ctx, uri, dest,
                            "file",
                            phase -> updateImportProgress(step, null,
                                    phase == ImageUtil.IMPORT_PHASE_ENCRYPT ? saving : reading,
                                    ImportProgressDialog.phaseProgress(phase)));
                } catch (Throwable t) {
                    // A throw from one URI counts as a failure and the loop moves on to the next.
                    Log.w("FileFragment", "importFile failed: " + t.getMessage());
                    success = false;
                }
                if (success) ok++;
                else fail++;
                // The source is deleted only after its own import succeeded; a failed delete is
                // counted but does not count against the import.
                if (success && deleteSource) {
                    try {
                        if (!ImageUtil.deleteSourceMedia(ctx, uri)) deleteFail++;
                    } catch (Throwable t) {
                        deleteFail++;
                    }
                }
                updateImportProgress(step, null, null, 1f);
            }
            final int finalOk = ok, finalFail = fail, finalDeleteFail = deleteFail;
            finishImportProgress(() -> {
                if (!isAdded()) return;
                if (finalOk > 0 && binding != null) {
                    refreshList();
                    loadFolders();
                    submitFolderItems();
                }
                // Only one toast shows: all failed, some failed with both counts (for example 3
                // and 2 out of 5), or, when none failed, a source-deletion problem; a full success
                // shows none.
                if (finalOk == 0 && finalFail > 0) {
                    Toast.makeText(requireContext(), R.string.import_failed, Toast.LENGTH_LONG).show();
                } else if (finalFail > 0) {
                    Toast.makeText(requireContext(), getString(R.string.import_done_count, finalOk, finalFail), Toast.LENGTH_LONG).show();
                } else if (finalDeleteFail > 0) {
                    Toast.makeText(requireContext(), R.string.delete_source_fail, Toast.LENGTH_SHORT).show();
                }
            });
        });
    }

    /**
     * Created on the main thread before the job is queued, so the worker's first update already
     * finds the dialog.
     */
    private void startImportProgress(int total) {
        importProgressDialog = new ImportProgressDialog(requireContext(), total);
        importProgressDialog.show();
    }

    /**
     * Called from the worker thread. The volatile field is read once into a local, so a concurrent
     * null-out by finishImportProgress or onDestroyView cannot strike between the check and the
     * call.
     */
    private void updateImportProgress(int current, String name, String phase, float stepProgress) {
        ImportProgressDialog dlg = importProgressDialog;
        if (dlg == null) return;
        dlg.update(current, name, phase, stepProgress);
    }

    /**
     * The field is cleared before dismissing, so any late update becomes a no-op. Without a
     * dialog, for example after onDestroyView dismissed it, the callback is still posted to the
     * main thread.
     */
    private void finishImportProgress(Runnable afterDismiss) {
        ImportProgressDialog dlg = importProgressDialog;
        importProgressDialog = null;
        if (dlg != null) {
            dlg.dismiss(afterDismiss);
        } else {
            exportHandler.post(() -> { if (afterDismiss != null) afterDismiss.run(); });
        }
    }

    /**
     * Volatile because the worker thread reads it while the main thread sets and clears it.
     */
    private volatile ImportProgressDialog importProgressDialog;

    /**
     * Decrypts a file for viewing and returns its FileProvider URI, or null after a toast: a
     * BadPaddingException from the cipher gets the password message, a failed or missing result
     * gets the corrupt message, and any other exception gets the generic one.
     */
    private Uri decryptAndOpen(File file) {
        try {
            File decryptDir = AesFileUtil.getTempDecryptDir(requireContext());
            if (!decryptDir.exists()) decryptDir.mkdirs();
            String strippedName = strippedFileName(file);
            File outFile = new File(decryptDir, strippedName);
            boolean success = AesFileUtil.decryptFile(file, outFile, AuthUtil.getPassword(requireContext()));
            if (success && outFile.exists()) {
                return FileProvider.getUriForFile(requireContext(),
                        requireContext().getPackageName() + ".fileprovider", outFile);
            } else {
                Toast.makeText(requireContext(), R.string.aes_err_corrupt, Toast.LENGTH_SHORT).show();
                return null;
            }
        } catch (BadPaddingException e) {
            Toast.makeText(requireContext(), R.string.aes_err_password, Toast.LENGTH_SHORT).show();
            return null;
        } catch (Exception e) {
            Toast.makeText(requireContext(), R.string.aes_err_other, Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Creates a subfolder of hideDir. Both lists reload only on success, and no toast shows for an
     * empty name.
     */
    private void promptCreateFolder() {
        View view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_create_folder, null);
        EditText etName = view.findViewById(R.id.etFolderName);
        new AlertDialog.Builder(requireContext())
                .setView(view)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    String name = etName.getText().toString().trim();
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

    // ===== Folder context menu =====
    private void showFolderMenu(FolderListAdapter.FolderItem item, View anchor) {
        PopupMenu popup = new PopupMenu(requireContext(), anchor);
        popup.getMenu().add(0, 1, 0, R.string.folder_rename);
        popup.getMenu().add(0, 2, 1, R.string.folder_unhide);
        popup.getMenu().add(0, 3, 2, R.string.folder_export);
        popup.getMenu().add(0, 4, 3, R.string.folder_delete);
        popup.setOnMenuItemClickListener((MenuItem mi) -> {
            switch (mi.getItemId()) {
                case 1: renameFolder(item); return true;
                case 2: unhideFolder(item); return true;
                case 3: exportFolder(item); return true;
                case 4: deleteFolderConfirm(item); return true;
            }
            return false;
        });
        popup.show();
    }

    /**
     * Renames a subfolder within its own parent. The default folder is refused, and an empty,
     * unchanged or already existing name does nothing apart from a toast for the last case.
     */
    private void renameFolder(FolderListAdapter.FolderItem item) {
        if (item.isDefault) { Toast.makeText(requireContext(), "默认文件夹不能重命名", Toast.LENGTH_SHORT).show(); return; }
        EditText et = new EditText(requireContext());
        et.setText(item.name);
        et.setSelection(item.name.length());
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.folder_rename)
                .setView(et)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String newName = et.getText().toString().trim();
                    if (TextUtils.isEmpty(newName) || newName.equals(item.name)) return;
                    File dst = new File(item.dir.getParentFile(), newName);
                    if (dst.exists()) { Toast.makeText(requireContext(), "目标名称已存在", Toast.LENGTH_SHORT).show(); return; }
                    if (item.dir.renameTo(dst)) {
                        loadFolders();
                        submitFolderItems();
                    } else {
                        Toast.makeText(requireContext(), R.string.folder_rename_fail, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Unhide all files in this folder: export to phone + move originals to trash */
    private void unhideFolder(FolderListAdapter.FolderItem item) {
        File[] files = item.dir.listFiles();
        if (files == null) return;
        List<File> encFiles = new ArrayList<>();
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".enc")) encFiles.add(f);
        }
        List<File> toUnhide = EncFileAdapter.withoutCompanionNotes(encFiles);
        if (toUnhide.isEmpty()) {
            Toast.makeText(requireContext(), "此文件夹内没有可还原的文件", Toast.LENGTH_SHORT).show();
            return;
        }
        ImageUtil.showExportDirDialog(requireContext(), item.name,
                new String[]{"Download/隐藏文件", "Download/我的文件", "Documents/文档", "Download/下载"},
                "Download/我的文件", targetDir -> {
                    int ok = 0;
                    for (File f : toUnhide) {
                        if (ImageUtil.exportEncFileToSystem(requireContext(), f, ImageUtil.TYPE_FILE, targetDir)) {
                            ImageUtil.moveToTrash(requireContext(), f);
                            ok++;
                        }
                    }
                    if (ok > 0) {
                        // If all files moved out of a non-default folder, also remove the folder
                        if (toUnhide.size() == ok && !item.isDefault) {
                            File[] remaining = item.dir.listFiles();
                            if (remaining == null || remaining.length == 0) item.dir.delete();
                        }
                        loadFolders();
                        submitFolderItems();
                        Toast.makeText(requireContext(), getString(R.string.folder_unhide_done, ok), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(requireContext(), R.string.folder_unhide_fail, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Exports copies of a folder's files on the main thread and keeps the originals; the failure
     * count is the file count minus the successes.
     */
    private void exportFolder(FolderListAdapter.FolderItem item) {
        File[] files = item.dir.listFiles();
        if (files == null) return;
        List<File> encFiles = new ArrayList<>();
        for (File f : files) {
            if (f.isFile() && f.getName().toLowerCase().endsWith(".enc")) encFiles.add(f);
        }
        List<File> toExport = EncFileAdapter.withoutCompanionNotes(encFiles);
        if (toExport.isEmpty()) {
            Toast.makeText(requireContext(), "此文件夹内没有可导出的文件", Toast.LENGTH_SHORT).show();
            return;
        }
        ImageUtil.showExportDirDialog(requireContext(), item.name,
                new String[]{"Download/隐藏文件", "Download/我的文件", "Documents/文档", "Download/下载"},
                "Download/我的文件", targetDir -> {
                    int ok = 0;
                    for (File f : toExport) {
                        if (ImageUtil.exportEncFileToSystem(requireContext(), f, ImageUtil.TYPE_FILE, targetDir)) ok++;
                    }
                    Toast.makeText(requireContext(), getString(R.string.export_done, ok, targetDir, toExport.size() - ok), Toast.LENGTH_LONG).show();
                    loadFolders();
                    submitFolderItems();
                });
    }

    /**
     * Moves a whole subfolder to trash after confirmation; it counts as done when moveToTrash
     * reports items moved or when the folder no longer exists afterwards. The default folder is
     * refused.
     */
    private void deleteFolderConfirm(FolderListAdapter.FolderItem item) {
        if (item.isDefault) { Toast.makeText(requireContext(), "默认文件夹不能删除", Toast.LENGTH_SHORT).show(); return; }
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.folder_delete)
                .setMessage(getString(R.string.folder_delete_confirm, item.name))
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    int moved = ImageUtil.moveToTrash(requireContext(), item.dir);
                    if (moved > 0 || !item.dir.exists()) {
                        loadFolders();
                        submitFolderItems();
                        Toast.makeText(requireContext(), R.string.folder_delete_done, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(requireContext(), R.string.folder_delete_fail, Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The file permission reopens the picker. The export permission retries export only when
        // it was granted.
        if (requestCode == PermissionUtil.REQUEST_FILE_PERM) {
            pickFileLauncher.launch("*/*");
        } else if (requestCode == PermissionUtil.REQUEST_EXPORT_PERM) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                exportSelected();
            } else {
                Toast.makeText(requireContext(), R.string.export_need_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Settings may have changed while away, so the grid span is reapplied, the root items are
     * reloaded, and in a folder the file list is reloaded too.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshGridSpan();
        submitFolderItems();
        if (inChildMode) refreshList();
    }

    /**
     * Updates both grid decorations and, if a grid is currently showing, its span count; a list
     * layout is left alone.
     */
    private void refreshGridSpan() {
        int spanCount = UIUtil.getSpanCount(requireContext());
        gridSpacingPx = UIUtil.getGridSpacingPx(requireContext());
        if (gridDecor != null) { gridDecor.setSpanCount(spanCount); gridDecor.setSpacing(gridSpacingPx); }
        if (folderGridDecor != null) { folderGridDecor.setSpanCount(spanCount); folderGridDecor.setSpacing(gridSpacingPx); }
        if (binding != null && binding.rvContent.getLayoutManager() instanceof GridLayoutManager) {
            ((GridLayoutManager) binding.rvContent.getLayoutManager()).setSpanCount(spanCount);
            binding.rvContent.requestLayout();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the executor from taking new jobs; the single-thread executor's own comment covers
        // what happens to queued ones.
        exportExecutor.shutdown();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismisses the import dialog immediately so it does not outlive the view, and clears the
        // field so the worker's remaining updates are ignored.
        ImportProgressDialog dlg = importProgressDialog;
        importProgressDialog = null;
        if (dlg != null) dlg.dismissNow();
        // From here on, background callbacks see a null binding and skip their view updates.
        binding = null;
    }
}

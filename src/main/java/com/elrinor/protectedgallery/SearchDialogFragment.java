/*
 * Shows a full-screen dialog that recursively scans a hidden directory for files of one media
 * type, then filters them by display name as the user types. The scan runs on a four-thread pool
 * owned by the dialog, and its sorted result is posted to the main thread into allFiles. Each text
 * change rebuilds shownFiles from allFiles and hands it to the adapter. Covers load on the same
 * pool and are applied only if the ImageView still carries the file's path tag. Tapping a result
 * publishes the file and its parent directory under the caller's result key, then dismisses the
 * dialog.
 */
package com.elrinor.protectedgallery;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SearchDialogFragment extends DialogFragment {

    /**
     * Bundle keys of the fragment result delivered under resultKey.
     */
    public static final String KEY_FILE = "file";
    public static final String KEY_DIR = "dir";

    private static final String ARG_HIDE_DIR = "hide_dir";
    private static final String ARG_MEDIA_TYPE = "media_type";
    private static final String ARG_RESULT_KEY = "result_key";

    private EditText etSearch;
    private ImageView ivSearchClear;
    private RecyclerView rvResults;
    private TextView tvEmpty;

    private EncFileAdapter adapter;

    private File hideDir;
    private int mediaType;
    private String resultKey;

    private ExecutorService executor;
    private Handler uiHandler;

    private final List<File> allFiles = new ArrayList<>();
    private final List<File> shownFiles = new ArrayList<>();

    /**
     * Arguments are stored in the Bundle so they survive the system recreating the fragment.
     */
    public static SearchDialogFragment newInstance(File hideDir, int mediaType, String resultKey) {
        SearchDialogFragment f = new SearchDialogFragment();
        Bundle b = new Bundle();
        b.putSerializable(ARG_HIDE_DIR, hideDir);
        b.putInt(ARG_MEDIA_TYPE, mediaType);
        b.putString(ARG_RESULT_KEY, resultKey);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);

        Bundle b = getArguments();
        if (b != null) {
            hideDir = (File) b.getSerializable(ARG_HIDE_DIR);
            // Defaults to the image type when the argument is absent.
            mediaType = b.getInt(ARG_MEDIA_TYPE, ImageUtil.TYPE_IMAGE);
            resultKey = b.getString(ARG_RESULT_KEY);
        }

        // Created per dialog and shut down in onDestroy. Tasks already queued still finish, which
        // is why their posted callbacks check attachment or view tags.
        executor = Executors.newFixedThreadPool(4);
        uiHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (executor != null) executor.shutdown();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_search, container, false);

        etSearch = v.findViewById(R.id.etSearch);
        ivSearchClear = v.findViewById(R.id.ivSearchClear);
        rvResults = v.findViewById(R.id.rvResults);
        tvEmpty = v.findViewById(R.id.tvEmpty);

        v.findViewById(R.id.btnBack).setOnClickListener(x -> dismiss());

        setupRecyclerView();
        setupSearch();

        // The whole directory is rescanned each time the view is built.
        loadAllFiles();

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog d = getDialog();
        if (d != null) {
            Window w = d.getWindow();
            if (w != null) {
                w.setLayout(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );

                // 对话框打开时弹出键盘
                w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }

        // 进入时聚焦输入框
        etSearch.requestFocus();
    }

    private void setupRecyclerView() {
        rvResults.setLayoutManager(new LinearLayoutManager(requireContext()));

        adapter = new EncFileAdapter(new EncFileAdapter.OnFileClickListener() {
            @Override
            public void onFileClick(File file) {
                // 搜索页仅用于选择目标，不支持长按预览
                if (resultKey == null) return;

                // For a nested file such as hideDir/a/b.enc, KEY_DIR holds hideDir/a rather than
                // hideDir.
                File targetDir = file.getParentFile();
                Bundle b = new Bundle();
                b.putSerializable(KEY_FILE, file);
                b.putSerializable(KEY_DIR, targetDir);

                // Delivered through the parent fragment manager, so the receiver must listen there
                // under the same key.
                getParentFragmentManager().setFragmentResult(resultKey, b);
                dismiss();
            }

            @Override
            public void onFileLongClick(File file) {
                // ignore
            }
        });

        // 按媒体类型加载封面：0 图片，1 视频，2 音频，其他为普通文件
        adapter.setCoverLoader(new EncFileAdapter.CoverLoader() {
            @Override
            public void loadCover(File file, ImageView imageView) {
                // Tags the view with the file path before any async load starts, so sameTag drops
                // a callback for a file no longer bound to this recycled view.
                imageView.setTag(R.id.cover_file_tag, file.getAbsolutePath());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Removes any tint the view carries so that bitmaps show unaltered.
                imageView.setImageTintList(null);

                switch (mediaType) {
                    case ImageUtil.TYPE_IMAGE:
                        loadImageThumb(file, imageView);
                        break;
                    case ImageUtil.TYPE_VIDEO:
                        ImageUtil.ensureVideoCover(
                                requireContext(),
                                file,
                                executor,
                                uiHandler,
                                bmp -> {
                                    if (!sameTag(imageView, file)) return;
                                    if (bmp != null) imageView.setImageBitmap(bmp);
                                    else imageView.setImageResource(R.drawable.ic_file);
                                }
                        );
                        break;
                    case ImageUtil.TYPE_AUDIO:
                        ImageUtil.ensureAudioCover(
                                requireContext(),
                                file,
                                executor,
                                uiHandler,
                                bmp -> {
                                    if (!sameTag(imageView, file)) return;
                                    if (bmp != null) imageView.setImageBitmap(bmp);
                                    else imageView.setImageResource(R.drawable.ic_file);
                                }
                        );
                        break;
                    default:
                        // ensureFileCover takes no file, so the generic cover is the same for
                        // every file; the tag check still guards the recycled view.
                        ImageUtil.ensureFileCover(
                                requireContext(),
                                executor,
                                uiHandler,
                                bmp -> {
                                    if (!sameTag(imageView, file)) return;
                                    if (bmp != null) imageView.setImageBitmap(bmp);
                                    else imageView.setImageResource(R.drawable.ic_file);
                                }
                        );
                        break;
                }
            }
        });

        rvResults.setAdapter(adapter);
    }

    private void loadImageThumb(File encFile, ImageView imageView) {
        String path = encFile.getAbsolutePath();
        // Taken on the main thread while attached: the task may run after the dialog is closed.
        Context ctx = requireContext();

        executor.execute(() -> {
            // Read per thumbnail on the worker thread.
            String pwd = AuthUtil.getPassword(ctx);
            Bitmap bmp;
            try {
                // A decrypt failure falls back to the generic file icon rather than leaving the
                // view empty.
                bmp = MemoryThumbUtil.getThumbFromEncFile(encFile, pwd, 256);
            } catch (MemoryThumbUtil.AesDecryptException e) {
                bmp = null;
            }
            final Bitmap out = bmp;

            uiHandler.post(() -> {
                if (!sameTag(imageView, encFile)) return;
                if (out != null) imageView.setImageBitmap(out);
                else imageView.setImageResource(R.drawable.ic_file);
            });
        });
    }

    private boolean sameTag(ImageView iv, File file) {
        // Compares against the tag set in loadCover; a view that was never tagged returns false,
        // so nothing is drawn into it.
        Object t = iv.getTag(R.id.cover_file_tag);
        return t != null && t.equals(file.getAbsolutePath());
    }

    private void setupSearch() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Trimming makes whitespace-only input count as empty, which restores the full
                // list and hides the clear button.
                String key = s.toString().trim();
                ivSearchClear.setVisibility(TextUtils.isEmpty(key) ? View.GONE : View.VISIBLE);
                filter(key);
            }
        });

        // Setting empty text fires afterTextChanged, which resets the list through filter.
        ivSearchClear.setOnClickListener(v -> etSearch.setText(""));

        // 点击“搜索”键时收起键盘
        etSearch.setOnEditorActionListener((v, actionId, event) -> {
            // Consumes only the search action; other actions return false and keep their default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) requireContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                return true;
            }
            return false;
        });
    }

    private void loadAllFiles() {
        // Both views stay hidden until the scan posts its result, so neither the empty message nor
        // an outdated list shows in the meantime.
        tvEmpty.setVisibility(View.GONE);
        rvResults.setVisibility(View.GONE);
        // Taken on the main thread while attached: the scan may end after the dialog is closed.
        Context ctx = requireContext();

        executor.execute(() -> {
            List<File> files = new ArrayList<>();
            collectRec(files, hideDir);
            SortUtil.sortFiles(ctx, files);
            // The worker fills its own list and the main thread copies it into allFiles, so the
            // shared lists are only touched on the main thread.
            List<File> snapshot = new ArrayList<>(files);

            uiHandler.post(() -> {
                // The scan can finish after the dialog is gone; this check stops the views and
                // adapter of a closed dialog from being updated.
                if (!isAdded()) return;
                allFiles.clear();
                allFiles.addAll(snapshot);
                shownFiles.clear();
                shownFiles.addAll(allFiles);
                adapter.setFiles(shownFiles);
                updateEmpty();
            });
        });
    }

    private void collectRec(List<File> out, File dir) {
        // A null or missing directory adds nothing. listFiles returns null for a non-directory or
        // on an I/O error, which is also skipped.
        if (dir == null || !dir.exists()) return;

        File[] list = dir.listFiles();
        if (list == null) return;

        for (File f : list) {
            // Depth-first: files in subfolders are added as they are found, and SortUtil sets the
            // final order afterwards.
            if (f.isDirectory()) collectRec(out, f);
            else {
                if (matchesType(f)) {
                    out.add(f);
                }
            }
        }
    }

    private boolean matchesType(File f) {
        // 富文本笔记不出现在搜索结果中
        if (EncFileAdapter.isRichTextNote(f)) return false;
        // Lowercased so that ".JPG" matches the same as ".jpg".
        String n = f.getName().toLowerCase();
        // For images, "photo.PNG" is accepted. For video or audio, only names ending in ".enc"
        // pass, so "photo.png" is dropped.
        if (mediaType == ImageUtil.TYPE_IMAGE) {
            return n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png") || n.endsWith(".enc");
        }
        // 其他类型只显示 .enc 文件
        return n.endsWith(".enc");
    }

    /**
     * Case-insensitive substring match on the display name: the key "Cat" matches "my_cat_01". An
     * empty key shows every scanned file.
     */
    private void filter(String key) {
        shownFiles.clear();
        if (TextUtils.isEmpty(key)) {
            shownFiles.addAll(allFiles);
        } else {
            String k = key.toLowerCase();
            for (File f : allFiles) {
                String display = EncFileAdapter.displayName(f).toLowerCase();
                if (display.contains(k)) shownFiles.add(f);
            }
        }
        // The same shownFiles list is handed to the adapter on every call.
        adapter.setFiles(shownFiles);
        updateEmpty();
    }

    private void updateEmpty() {
        // The empty message and the list are shown in turn, never both.
        boolean empty = shownFiles.isEmpty();
        tvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        rvResults.setVisibility(empty ? View.GONE : View.VISIBLE);
    }
}

/*
 * Hosts a rich-text note editor whose page runs in a WebView loaded from app assets. The activity
 * drives the page by evaluating RichEditor JavaScript calls and receives the page's requests
 * through the EditorJsBridge callbacks it implements. On start it reads the intent to choose
 * between editing an existing encrypted file and creating a new one in a group directory or the
 * hide_file fallback. When the page finishes loading it applies code-block colors and font size,
 * then decrypts any existing file into the page. Saving waits for both onReady and the end of
 * loading, then encrypts the page's HTML through a temporary cache file and returns the path to
 * the caller.
 */
package com.elrinor.protectedgallery;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * WYSIWYG 富文本编辑器：底层为本地 WebView + 内置编辑器(editor.html)，支持所见即所得，
 * 可插入图片/音频/链接/颜色等。保存时将编辑结果导出的 HTML 加密保存到所在目录（默认 hide_file）。
 */
public class TextEditorActivity extends AppCompatActivity implements EditorJsBridge.Callback {

    /**
     * A non-empty file path selects edit mode. The parent directory and title extras are used only
     * when creating a new note. RESULT_FILE_PATH carries the absolute path of the written file
     * back with RESULT_OK.
     */
    public static final String EXTRA_FILE_PATH = "extra_file_path";
    public static final String EXTRA_PARENT_DIR = "extra_parent_dir";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String RESULT_FILE_PATH = "result_file_path";

    /**
     * onActivityResult uses these request codes to route a picked item to image or audio
     * insertion.
     */
    private static final int REQ_PICK_IMAGE = 1001;
    private static final int REQ_PICK_AUDIO = 1003;
    /**
     * The editor page is served from the app's assets, and every call in this class targets its
     * global RichEditor object.
     */
    private static final String EDITOR_URL = "file:///android_asset/texteditor/editor.html";
    /** 伴生编辑模式：文件名固定为 "{companionName 小写}.md.file.enc"，标题不可编辑 */
    public static final String EXTRA_COMPANION_NAME = "extra_companion_name";

    private WebView webView;
    private EditText etTitle;
    private ImageButton btnDone, btnClose;
    /**
     * When non-null, this value replaces the title, locks the title field, and fixes the file name
     * used for a new note.
     */
    private String companionName;
    /**
     * Only the bridge's onReady callback sets this flag. Saving and the export menu both refuse to
     * run until it is true.
     */
    private boolean editorReady = false;
    /** 打开已有笔记时为 true，直到其内容送入页面；此前保存会用空白覆盖原文件 */
    private boolean contentLoading;
    /**
     * True when the intent carried a path. In that case targetFile is set from the start;
     * otherwise targetFile stays null until a save succeeds.
     */
    private boolean editMode;
    /**
     * Directory that receives a new note's file. In edit mode it is simply the existing file's
     * parent.
     */
    private File parentDir;
    /**
     * Once set, this file is overwritten in place by each save, so editing the title never renames
     * it.
     */
    private File targetFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_editor);

        webView = findViewById(R.id.editorWebView);
        etTitle = findViewById(R.id.etEditorTitle);
        btnDone = findViewById(R.id.btnEditorDone);
        btnClose = findViewById(R.id.btnEditorClose);
        ImageButton btnShare = findViewById(R.id.btnEditorShare);

        String path = getIntent().getStringExtra(EXTRA_FILE_PATH);
        String groupDir = getIntent().getStringExtra(EXTRA_PARENT_DIR);
        // An empty or missing path counts as a new note.
        editMode = !TextUtils.isEmpty(path);
        companionName = getIntent().getStringExtra(EXTRA_COMPANION_NAME);

        if (editMode) {
            targetFile = new File(path);
            parentDir = targetFile.getParentFile();
            // Only an existing file blocks saving until its content arrives. A path to a missing
            // file opens blank and can be saved at once to that path.
            contentLoading = targetFile.exists();
            // Suffixes are stripped in this order: "Trip.md.file.enc" becomes "Trip.md" after the
            // first pattern, the second pattern does not match, and the third yields "Trip".
            // Likewise "a.txt.enc" becomes "a.txt" and then "a".
            String name = targetFile.getName()
                    .replaceAll("\\.file\\.enc$", "")
                    .replaceAll("\\.enc$", "")
                    .replaceAll("\\.(txt|md)$", "");
            etTitle.setText(name);
        } else {
            // If no group directory is given, or it does not exist, the note falls back to
            // hide_file under the app's internal files directory.
            parentDir = TextUtils.isEmpty(groupDir) ? null : new File(groupDir);
            if (parentDir == null || !parentDir.exists()) {
                parentDir = new File(getFilesDir(), "hide_file");
                if (!parentDir.exists()) parentDir.mkdirs();
            }
            String title = getIntent().getStringExtra(EXTRA_TITLE);
            etTitle.setText(TextUtils.isEmpty(title) ? "新建笔记" : title);
        }

        // The companion name overrides the title in both modes. In edit mode the target file stays
        // the same, so the name only changes what is displayed.
        if (companionName != null) {
            etTitle.setText(companionName);
            etTitle.setEnabled(false);
            etTitle.setFocusable(false);
            etTitle.setCursorVisible(false);
        }

        btnDone.setOnClickListener(v -> saveDocument());
        btnShare.setOnClickListener(v -> showExportMenu());
        // Closing never saves and reports RESULT_CANCELED.
        btnClose.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // The page loads asynchronously; existing content is pushed later from onPageFinished, not
        // here.
        setupWebView();
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void setupWebView() {
        // JavaScript must be on for the editor to run. Access from file URLs to other file URLs,
        // and universal access from them, is switched off, while plain file access stays on.
        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(true);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        // The page reaches the callbacks through the name "AndroidBridge", so renaming it here
        // disconnects every callback.
        webView.addJavascriptInterface(new EditorJsBridge(this), "AndroidBridge");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                applyCodeBlockColors();
                // Existence is checked again here because the file may be gone by the time the
                // page has loaded.
                if (editMode && targetFile != null && targetFile.exists()) {
                    loadExisting();
                }
            }
        });
        webView.loadUrl(EDITOR_URL);
    }

    private void applyCodeBlockColors() {
        String bg = SettingsUtil.getEditorCodeBlockBg(this);
        String border = SettingsUtil.getEditorCodeBlockBorder(this);
        // JSONObject.quote escapes the setting strings into JavaScript string literals, so a quote
        // inside a value cannot break the call.
        String js = "RichEditor.setCodeBlockColors(" + JSONObject.quote(bg) + "," 
                + JSONObject.quote(border) + ")";
        webView.evaluateJavascript(js, null);
        int sizePx = SettingsUtil.getEditorFontSize(this);
        // The size is sent as a bare number, so it is not quoted.
        webView.evaluateJavascript("RichEditor.setFontSize(" + sizePx + ")", null);
    }

    @Override
    public void onReady() { editorReady = true; }

    @Override
    public void onPickColor() {
        // 桥接调用来自 JavaBridge 线程，对话框须在 UI 线程创建
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(this::onPickColor); return; }
        // The list items are the hex strings themselves, and the chosen string is passed to
        // setColor unchanged.
        final String[] colors = new String[]{
                "#000000", "#e11d48", "#ea580c", "#ca8a04", "#16a34a",
                "#2563eb", "#7c3aed", "#0891b2", "#6b7280"
        };
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("选择文字颜色");
        b.setItems(colors, (d, which) -> {
            String c = colors[which];
            webView.evaluateJavascript("RichEditor.setColor(" + JSONObject.quote(c) + ")", null);
        });
        b.show();
    }

    @Override
    public void onPickImage() {
        // The picked image comes back through onActivityResult with REQ_PICK_IMAGE.
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, REQ_PICK_IMAGE);
    }

    @Override
    public void onInsertLink() {
        // Like onPickColor, this re-posts itself to the UI thread before building the dialog.
        if (Looper.myLooper() != Looper.getMainLooper()) { runOnUiThread(this::onInsertLink); return; }
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("插入链接");
        final EditText input = new EditText(this);
        input.setHint("https://");
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        b.setView(input);
        b.setPositiveButton("确定", (d, w) -> {
            String url = input.getText().toString().trim();
            if (!TextUtils.isEmpty(url)) {
                if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("mailto:")) {
                    url = "https://" + url;
                }
                // The same URL serves as both the link target and its visible text.
                webView.evaluateJavascript(
                        "RichEditor.insertLink(" + JSONObject.quote(url) + "," + JSONObject.quote(url) + ")",
                        null);
            }
        });
        b.setNegativeButton("取消", null);
        b.show();
    }

    @Override
    public void onExportImage(final String dataUrl) {
        // An empty data URL is rejected before any background work starts.
        if (TextUtils.isEmpty(dataUrl)) {
            Toast.makeText(this, "图片数据为空", Toast.LENGTH_SHORT).show();
            return;
        }
        // Decoding and writing run on a worker thread; results reach the user through
        // runOnUiThread toasts.
        new Thread(() -> {
            try {
                // 解析 data:image/xxx;base64,XXXX
                String mimeType = "image/png";
                String base64Data = dataUrl;
                int commaIdx = dataUrl.indexOf(',');
                // For "data:image/jpeg;base64,AAAA" the header is "image/jpeg;base64", which gives
                // image/jpeg and the payload "AAAA". A string without the data: prefix is decoded
                // whole and assumed to be PNG.
                if (dataUrl.startsWith("data:") && commaIdx > 0) {
                    String header = dataUrl.substring(5, commaIdx).toLowerCase();
                    if (header.contains("jpeg")) mimeType = "image/jpeg";
                    else if (header.contains("png")) mimeType = "image/png";
                    else if (header.contains("gif")) mimeType = "image/gif";
                    else if (header.contains("webp")) mimeType = "image/webp";
                    base64Data = dataUrl.substring(commaIdx + 1);
                }

                // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which the
                // catch turns into an export-failed toast.
                byte[] bytes = Base64.decode(base64Data, Base64.DEFAULT);

                String ext = "png";
                if (mimeType.equals("image/jpeg")) ext = "jpg";
                else if (mimeType.equals("image/png")) ext = "png";
                else if (mimeType.equals("image/gif")) ext = "gif";
                else if (mimeType.equals("image/webp")) ext = "webp";

                // The name has one-second resolution, so two exports in the same second share a
                // file name.
                String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                String filename = "image_" + timestamp + "." + ext;

                // On Android 10 and later the image goes through MediaStore into
                // Pictures/ProtectedGallery. Older versions write straight into the public
                // Pictures directory, without the subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                    values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/ProtectedGallery");

                    Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    if (uri != null) {
                        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                            out.write(bytes);
                        }
                    } else {
                        throw new Exception("无法创建图片文件");
                    }
                } else {
                    File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                    if (!picturesDir.exists()) picturesDir.mkdirs();
                    File imgFile = new File(picturesDir, filename);
                    try (FileOutputStream fos = new FileOutputStream(imgFile)) {
                        fos.write(bytes);
                    }
                }

                runOnUiThread(() -> {
                    Toast.makeText(this, "已导出图片到图库：" + filename, Toast.LENGTH_LONG).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "导出失败：" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    @Override
    public void onPickAudio() {
        // If the chooser cannot be started, the exception is shown as a toast instead of crashing
        // the activity.
        try {
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("audio/*");
            i.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(i, "选择音频文件"), REQ_PICK_AUDIO);
        } catch (Exception e) {
            Toast.makeText(this, "未找到可用的音频选择器", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both branches need RESULT_OK and a non-null data URI, so a cancelled pick does nothing.
        if (requestCode == REQ_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            insertImageFromUri(data.getData());
        } else if (requestCode == REQ_PICK_AUDIO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            insertAudioFromUri(data.getData());
        }
    }

    private void insertAudioFromUri(Uri uri) {
        try {
            // The extension is taken from the display name, so "song.mp3" gives ".mp3". A name
            // with no dot, or whose only dot is at index 0, falls back to ".m4a".
            String display = queryDisplayName(uri);
            String ext = "";
            if (!TextUtils.isEmpty(display) && display.indexOf('.') > 0) {
                ext = display.substring(display.lastIndexOf('.'));
            }
            if (TextUtils.isEmpty(ext)) {
                ext = ".m4a";
            }
            // The audio is copied into the private editor_audio directory, so the page points at a
            // local file rather than at the picker's content URI.
            File dir = new File(getFilesDir(), "editor_audio");
            if (!dir.exists()) dir.mkdirs();
            String name = "audio_" + System.currentTimeMillis() + ext;
            File out = new File(dir, name);
            try (InputStream in = getContentResolver().openInputStream(uri);
                 OutputStream os = new FileOutputStream(out)) {
                // A null stream is turned into an exception, which the outer catch reports as an
                // insertion failure.
                if (in == null) throw new Exception("无法读取音频");
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    os.write(buf, 0, len);
                }
            }
            String url = "file://" + out.getAbsolutePath();
            String label = TextUtils.isEmpty(display) ? name : display;
            webView.evaluateJavascript(
                    "RichEditor.insertAudio(" + JSONObject.quote(url) + "," + JSONObject.quote(label) + ")",
                    null);
        } catch (Exception e) {
            Toast.makeText(this, "插入音频失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private String queryDisplayName(Uri uri) {
        String result = null;
        // The images DISPLAY_NAME constant names the shared MediaColumns display-name column, so
        // the same query also works for audio URIs.
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                if (idx >= 0) result = cursor.getString(idx);
            }
        } catch (Exception ignored) { }
        // When the query fails or returns no row, the last path segment of the URI is used
        // instead, and that segment may be null.
        return result != null ? result : uri.getLastPathSegment();
    }

    private void insertImageFromUri(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            // The full-size bitmap is decoded first; a null result means the stream was not a
            // decodable image.
            Bitmap bmp = BitmapFactory.decodeStream(in);
            if (in != null) in.close();
            if (bmp == null) {
                Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
                return;
            }
            // 适当缩放，避免过大
            final int maxDim = 720;
            // The longer side is capped at 720 pixels: 1920x1080 gives 720/1920 = 0.375, so
            // 720x405. A 600x400 image gives min(1, 1.2) = 1 and is left as it is.
            float scale = Math.min(1f, (float) maxDim / Math.max(bmp.getWidth(), bmp.getHeight()));
            Bitmap target = bmp;
            if (scale < 1f) {
                int nw = Math.round(bmp.getWidth() * scale);
                int nh = Math.round(bmp.getHeight() * scale);
                Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
                // The original is recycled only when createScaledBitmap returned a new object, so
                // the bitmap still in use is never freed.
                if (scaled != bmp) bmp.recycle();
                target = scaled;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Every image is re-encoded as JPEG at quality 80, so any transparency is lost and the
            // image is embedded as a JPEG data URL.
            target.compress(Bitmap.CompressFormat.JPEG, 80, bos);
            if (target != bmp) target.recycle();
            // NO_WRAP keeps line breaks out of the Base64 text, so the data URL stays on one line.
            String dataUrl = "data:image/jpeg;base64,"
                    + Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
            webView.evaluateJavascript(
                    "RichEditor.insertImage(" + JSONObject.quote(dataUrl) + ",'')", null);
        } catch (Exception e) {
            Toast.makeText(this, "插入图片失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Decryption goes through a temporary plaintext file in the cache directory. Any failure
     * shows a message and closes the editor, so a save cannot overwrite the unread note.
     */
    private void loadExisting() {
        new Thread(() -> {
            // The millisecond timestamp gives each load its own plaintext file in the cache
            // directory.
            File tmp = new File(getCacheDir(), "editor_src_" + System.currentTimeMillis() + ".html");
            String password = AuthUtil.getPassword(this);
            try {
                boolean ok = AesFileUtil.decryptFile(targetFile, tmp, password);
                // Success needs both a true result from decryptFile and the presence of the output
                // file.
                if (ok && tmp.exists()) {
                    String html = readFileText(tmp);
                    tmp.delete();
                    // readFileText returns null on any read error, and that case falls through to
                    // the failure path below.
                    if (html != null) {
                        // Content that was stored as a quoted JSON string is unwrapped before it
                        // reaches the page.
                        final String fixed = repairStoredHtml(html);
                        runOnUiThread(() -> {
                            webView.evaluateJavascript(
                                    "RichEditor.setHtml(" + JSONObject.quote(fixed) + ")", null);
                            // The flag is cleared only after setHtml has been sent on the UI
                            // thread, which is the moment saving becomes allowed.
                            contentLoading = false;
                        });
                        // Returning here skips the failure toast and the finish call below.
                        return;
                    }
                }
            } catch (Exception e) {
                if (tmp.exists()) tmp.delete();
            }
            // Reached when decryption returns false, the plaintext file is missing, the text
            // cannot be read, or an exception occurs.
            runOnUiThread(() -> {
                Toast.makeText(this, R.string.open_fail, Toast.LENGTH_SHORT).show();
                finish();
            });
        }).start();
    }

    private void saveDocument() {
        // Saving is refused before onReady arrives and while existing content is still loading, so
        // a half-loaded page is never written.
        if (!editorReady || contentLoading) {
            Toast.makeText(this, "编辑器尚未就绪，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        // The callback runs on the UI thread with the result encoded as JSON text, which has to be
        // unwrapped before saving.
        webView.evaluateJavascript("RichEditor.getHtml()", value -> {
            String html = unescapeJsonString(value);
            doSave(html);
        });
    }

    private void doSave(final String html) {
        new Thread(() -> {
            try {
                String title = etTitle.getText().toString().trim();
                // An empty title falls back to the default name used in onCreate.
                if (TextUtils.isEmpty(title)) title = "新建笔记";

                String password = AuthUtil.getPassword(this);

                // An existing target is always overwritten; a new file name is chosen only when no
                // target exists yet.
                File output = targetFile;
                if (output == null) {
                    if (companionName != null) {
                        // The companion name is lowercased with Locale.ROOT, so "Photo_01" gives
                        // "photo_01.md.file.enc" under every device locale.
                        output = new File(parentDir, companionName.toLowerCase(Locale.ROOT) + ".md.file.enc");
                    } else {
                        // Characters that are not allowed in file names become underscores, so
                        // "a/b:c" becomes "a_b_c".
                        String safe = title.replaceAll("[\\\\/:*?\"<>|]", "_");
                        output = new File(parentDir, safe + ".md.file.enc");
                        // On a clash a timestamp is appended, so an existing "Trip.md.file.enc"
                        // leads to "Trip_<yyyyMMdd_HHmmss>.md.file.enc".
                        if (output.exists()) {
                            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
                                    .format(new Date());
                            output = new File(parentDir, safe + "_" + timestamp + ".md.file.enc");
                        }
                    }
                }

                // The plaintext is written to a cache file only so that encryptFile can read it;
                // the finally block deletes it whether or not encryption succeeds.
                File tmp = new File(getCacheDir(), "editor_plain_" + System.currentTimeMillis() + ".html");
                boolean ok;
                try {
                    try (FileOutputStream fos = new FileOutputStream(tmp)) {
                        fos.write(html.getBytes("UTF-8"));
                    }
                    ok = AesFileUtil.encryptFile(tmp, output, password);
                } finally {
                    tmp.delete();
                }
                // On failure the editor stays open, so the unsaved content remains in the page.
                if (!ok) {
                    runOnUiThread(() -> Toast.makeText(this, "保存失败", Toast.LENGTH_SHORT).show());
                    return;
                }
                // Remembering the output makes any further save overwrite this same file rather
                // than create a new one.
                targetFile = output;
                final File savedFile = output;
                runOnUiThread(() -> {
                    Toast.makeText(this, "已保存", Toast.LENGTH_SHORT).show();
                    Intent result = new Intent();
                    result.putExtra(RESULT_FILE_PATH, savedFile.getAbsolutePath());
                    setResult(RESULT_OK, result);
                    finish();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "保存失败：" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    // ==================== 导出 / 分享 ====================

    private void showExportMenu() {
        if (!editorReady) {
            Toast.makeText(this, "编辑器尚未就绪，请稍候", Toast.LENGTH_SHORT).show();
            return;
        }
        final String[] items = new String[]{
                "分享富文本(HTML)",
                "分享纯文本",
                "导出到下载目录"
        };
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle("导出 / 分享");
        // The switch cases follow the positions in the items array: 0 shares HTML, 1 shares plain
        // text, and 2 writes to Downloads.
        b.setItems(items, (d, which) -> {
            switch (which) {
                case 0:
                    fetchHtmlThen(html -> shareFile(html, "text/html", "html"));
                    break;
                case 1:
                    fetchPlainThen(txt -> shareFile(txt, "text/plain", "txt"));
                    break;
                case 2:
                    fetchHtmlThen(html -> exportToDownload(html));
                    break;
            }
        });
        b.show();
    }

    private void fetchHtmlThen(ValueCallback<String> cb) {
        // Both fetch helpers unwrap the JSON-encoded result before handing it to the callback,
        // which runs on the UI thread.
        webView.evaluateJavascript("RichEditor.getHtml()", raw -> cb.onReceiveValue(unescapeJsonString(raw)));
    }

    private void fetchPlainThen(ValueCallback<String> cb) {
        webView.evaluateJavascript("RichEditor.getPlainText()", raw -> cb.onReceiveValue(unescapeJsonString(raw)));
    }

    private void shareFile(String content, String mimeType, String ext) {
        try {
            // Null content is shared as an empty file rather than failing.
            if (content == null) content = "";
            String title = etTitle.getText().toString().trim();
            if (TextUtils.isEmpty(title)) title = "笔记";
            // The sanitized title is used for both the HTML title element and the share subject.
            String safeTitle = title.replaceAll("[\\\\/:*?\"<>|]", "_");

            File cacheDir = getCacheDir();
            File out = new File(cacheDir, "share_" + System.currentTimeMillis() + "." + ext);
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // HTML content is wrapped in a complete UTF-8 document, while plain text is
                // written as it is.
                if ("text/html".equals(mimeType)) {
                    String htmlContent = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                            + "<title>" + safeTitle + "</title></head>"
                            + "<body>" + content + "</body></html>";
                    fos.write(htmlContent.getBytes("UTF-8"));
                } else {
                    fos.write(content.getBytes("UTF-8"));
                }
            }

            // The authority must match a FileProvider declared under that name, and its paths must
            // cover the cache directory; otherwise getUriForFile throws, which ends up in the
            // share-failed toast.
            Uri uri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", out);

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType(mimeType);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.putExtra(Intent.EXTRA_SUBJECT, safeTitle);
            // Without this read grant, the receiving app could not open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Intent chooser = Intent.createChooser(intent, "分享到");
            startActivity(chooser);
        } catch (Exception e) {
            Toast.makeText(this, "分享失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    private void exportToDownload(String html) {
        // Null HTML is exported as an empty body.
        final String content = html == null ? "" : html;
        new Thread(() -> {
            try {
                String title = etTitle.getText().toString().trim();
                if (TextUtils.isEmpty(title)) title = "笔记";
                String safeTitle = title.replaceAll("[\\\\/:*?\"<>|]", "_");

                byte[] bytes = ("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                        + "<title>" + safeTitle + "</title></head><body>" + content + "</body></html>")
                        .getBytes("UTF-8");
                // On Android 10 and later a Downloads entry is created through MediaStore. A null
                // URI stops the export with a toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Downloads.DISPLAY_NAME, safeTitle + ".html");
                    values.put(MediaStore.Downloads.MIME_TYPE, "text/html");
                    values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    Uri uri = getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                    if (uri == null) {
                        runOnUiThread(() -> Toast.makeText(this, "导出失败：无法创建文件", Toast.LENGTH_SHORT).show());
                        return;
                    }
                    try (OutputStream os = getContentResolver().openOutputStream(uri)) {
                        os.write(bytes);
                    }
                } else {
                    // Older versions write the file directly, and FileOutputStream truncates and
                    // replaces any existing file with the same name.
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    if (!dir.exists()) dir.mkdirs();
                    File file = new File(dir, safeTitle + ".html");
                    try (FileOutputStream fos = new FileOutputStream(file)) {
                        fos.write(bytes);
                    }
                }
                runOnUiThread(() -> Toast.makeText(this, "已导出到下载目录：" + safeTitle + ".html",
                        Toast.LENGTH_LONG).show());
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, "导出失败：" + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private static String readFileText(File f) {
        try (FileInputStream fis = new FileInputStream(f)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int len;
            while ((len = fis.read(buf)) != -1) bos.write(buf, 0, len);
            // The whole file is buffered and decoded as UTF-8. Any exception yields null, which
            // loadExisting treats as a failed open.
            return new String(bos.toByteArray(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    /** 若存储内容是包含 HTML 的 JSON 字符串字面量，则还原为原始 HTML */
    private static String repairStoredHtml(String stored) {
        // For stored text "\"<p>hi</p>\"" the wrapped object {"k":"<p>hi</p>"} yields "<p>hi</p>".
        // A quoted value with no '<', or one that fails to parse, is returned unchanged, quotes
        // included.
        if (stored == null) return "";
        String t = stored.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            try {
                JSONObject wrap = new JSONObject("{\"k\":" + t + "}");
                String s = wrap.getString("k");
                if (s != null && s.contains("<")) return s;
            } catch (Exception ignored) { }
        }
        return stored;
    }

    /** WebView 返回的是 JSON 字符串（已转义），还原为原文 */
    private static String unescapeJsonString(String raw) {
        // A raw value of "\"a\\nb\"" decodes to a, a newline, and b. Unquoted input, such as the
        // text null, is returned trimmed and not decoded.
        if (raw == null) return "";
        String t = raw.trim();
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) {
            try {
                JSONObject wrap = new JSONObject("{\"k\":" + t + "}");
                return wrap.getString("k");
            } catch (Exception e) {
                // If parsing fails, only the outer quotes are removed and escape sequences stay as
                // they are.
                return t.substring(1, t.length() - 1);
            }
        }
        return t;
    }
}

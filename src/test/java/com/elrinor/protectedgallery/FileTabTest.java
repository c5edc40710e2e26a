/*
 * Robolectric tests that unlock the app, go to the file tab through the bottom bar and act as a
 * user would: tapping views, answering pickers through the shadow activity, and checking the
 * .file.enc files on disk by decrypting them with the current password. The rich-text editor runs
 * without a real page: tests fake page load, call the EditorJsBridge registered as "AndroidBridge"
 * directly and answer scripts through ShadowWebView callbacks. The launched field links both
 * sides: nextForResult records the intent the file tab launched, and save hands the editor's
 * result back to main only when one was recorded. Background work is awaited by polling with
 * App.idle.
 */
package com.elrinor.protectedgallery;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** 文件页与笔记编辑器：从解锁开始，经底部栏进入文件页，像用户一样导入、写笔记、打开和批量操作。 */
@RunWith(RobolectricTestRunner.class)
public class FileTabTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private MainActivity main;
    /** 文件页最近一次为结果启动的 Intent（选择器或编辑器） */
    private Intent launched;

    @Before
    public void unlock() throws Exception {
        // Each test starts from an unlocked MainActivity and the default tabs.
        main = App.unlocked();
    }

    @Test
    public void importsFilesOfDifferentKindsAndStopsAtFreeQuota() throws Exception {
        File dir = openNewFolder("工作");
        importFiles(3, file("report.pdf", "%PDF-1.4 报告"), file("photo.png", "PNG 图"), file("notes.txt", "清单"));
        // Imported files keep their full name and gain the .file.enc suffix.
        assertEquals("%PDF-1.4 报告", decrypt(new File(dir, "report.pdf.file.enc")));
        assertEquals("PNG 图", decrypt(new File(dir, "photo.png.file.enc")));
        assertEquals("清单", decrypt(new File(dir, "notes.txt.file.enc")));

        // 导入的 .txt 算笔记、不占额度：2 + 99 超过免费额度 100，弹出升级对话框，不导入
        File[] many = new File[99];
        // 99 one-byte files with extensions that are not notes, all counted against the quota.
        for (int i = 0; i < many.length; i++) many[i] = file("m" + i + ".bin", "x");
        // Only picks, no wait: nothing is expected to be imported.
        pick(many);
        TextView exceed = ShadowDialog.getLatestDialog().findViewById(R.id.tvVipExceed);
        assertEquals(View.VISIBLE, exceed.getVisibility());
        assertEquals(main.getString(R.string.vip_quota_exceed, main.getString(R.string.vip_quota_file), 100, 2),
                exceed.getText().toString());
        // Still only the three files from the first import.
        assertEquals(3, dir.list().length);
    }

    @Test
    public void newNoteSavesReopensAndSavesAgain() throws Exception {
        File dir = openNewFolder("笔记");
        save(newNote("日记"), "<p>第一天</p>");
        // A new note is stored as its title plus .md.file.enc.
        File note = new File(dir, "日记.md.file.enc");
        assertEquals("<p>第一天</p>", decrypt(note));
        assertEquals(1, list().getAdapter().getItemCount());

        // 从列表重新打开：选「内置编辑器」，页面收到保存的内容
        click(rowNamed("日记.md"));
        // Item 0 of the open-with list is the built-in editor.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // 内容还没送进页面时点保存：不保存（否则空白覆盖原笔记）
        Intent open = nextForResult();
        // Built from the same intent but given only onReady, skipping the onPageFinished step
        // editor() performs; Done must then refuse with the toast.
        TextEditorActivity early = Robolectric.buildActivity(TextEditorActivity.class, open).setup().get();
        bridge(early).onReady();
        click(early.findViewById(R.id.btnEditorDone));
        assertEquals("编辑器尚未就绪，请稍候", ShadowToast.getTextOfLatestToast());
        // A second editor from the same intent, opened the full way.
        TextEditorActivity ed = editor(open);
        assertEquals("日记", ((EditText) ed.findViewById(R.id.etEditorTitle)).getText().toString());
        // The saved note reaches the page later, so poll until setHtml is the latest script.
        waitFor(() -> web(ed).getLastEvaluatedJavascript().startsWith("RichEditor.setHtml"));
        // The HTML is passed as a JSON-quoted string literal.
        assertEquals("RichEditor.setHtml(" + JSONObject.quote("<p>第一天</p>") + ")", web(ed).getLastEvaluatedJavascript());
        save(ed, "<p>第一天</p><p>第二天</p>");
        // Saving again rewrites the same file instead of adding a new one.
        assertEquals(1, dir.list().length);
        assertEquals("<p>第一天</p><p>第二天</p>", decrypt(note));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editorInsertsImageAudioLinkColourSharesAndExportsImage() throws Exception {
        openNewFolder("素材");
        TextEditorActivity ed = newNote("游记");
        EditorJsBridge page = bridge(ed);
        ShadowActivity sed = shadowOf(ed);

        // 图片：选图后缩到最长边 720 的 JPEG data URL
        page.onPickImage();
        Intent pickImage = sed.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pickImage.getAction());
        sed.receiveResult(pickImage, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(1440, 720))));
        // The script is RichEditor.insertImage( then a JSON string then ,'').
        String js = web(ed).getLastEvaluatedJavascript();
        assertTrue(js.startsWith("RichEditor.insertImage(") && js.endsWith(",'')"));
        // 23 is the length of "RichEditor.insertImage(" and 4 of ",'')", leaving the JSON string,
        // parsed through a one-item array.
        String src = new JSONArray("[" + js.substring(23, js.length() - 4) + "]").getString(0);
        assertTrue(src.startsWith("data:image/jpeg;base64,"));
        // 23 again, the length of "data:image/jpeg;base64,", leaves the Base64 payload.
        byte[] jpeg = Base64.decode(src.substring(23), Base64.DEFAULT);
        Bitmap inserted = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // 1440×720 scaled so its longest side is 720 gives 720×360.
        assertEquals(720, inserted.getWidth());
        assertEquals(360, inserted.getHeight());

        // 音频：复制到 files/editor_audio，插入 file:// 地址和显示名
        page.onPickAudio();
        Intent pickAudio = sed.getNextStartedActivityForResult().intent;
        File wav = wav("鸟鸣.wav");
        sed.receiveResult(pickAudio, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(wav)));
        // Exactly one copy, byte-for-byte equal to the picked file.
        File[] copies = new File(ed.getFilesDir(), "editor_audio").listFiles();
        assertEquals(1, copies.length);
        assertArrayEquals(Files.readAllBytes(wav.toPath()), Files.readAllBytes(copies[0].toPath()));
        assertEquals("RichEditor.insertAudio(" + JSONObject.quote("file://" + copies[0].getAbsolutePath())
                + "," + JSONObject.quote("鸟鸣.wav") + ")", web(ed).getLastEvaluatedJavascript());

        // 链接与颜色：页面的调用来自 JavaBridge 线程，对话框在 UI 线程弹出
        fromBridgeThread(page::onInsertLink);
        AlertDialog link = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(link).getView()).setText("example.com");
        click(link.getButton(AlertDialog.BUTTON_POSITIVE));
        String url = JSONObject.quote("https://example.com");
        assertEquals("RichEditor.insertLink(" + url + "," + url + ")", web(ed).getLastEvaluatedJavascript());
        fromBridgeThread(page::onPickColor);
        // Item 1 of the colour list sends setColor with this hex string.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("RichEditor.setColor(\"#e11d48\")", web(ed).getLastEvaluatedJavascript());

        // 分享富文本：SEND text/html，FileProvider 给出完整 HTML 文档
        click(ed.findViewById(R.id.btnEditorShare));
        // Item 0 shares as rich text; the page's HTML is then supplied through the callback of the
        // last evaluated script.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        web(ed).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("<p>海边</p>"));
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        // Reads the shared stream as a receiving app would.
        String shared = read(send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(shared, shared.startsWith("<!DOCTYPE html>") && shared.contains("<title>游记</title>")
                && shared.contains("<body><p>海边</p></body>"));

        // 从页面导出图片：写入图库 Pictures/ProtectedGallery
        byte[] pngBytes = Files.readAllBytes(png(40, 30).toPath());
        // Hands the page a PNG data URL; the export reports by toast later, hence the wait.
        page.onExportImage("data:image/png;base64," + Base64.encodeToString(pngBytes, Base64.NO_WRAP));
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已导出图片"));
        // The image lands in the media store unchanged, under Pictures/ProtectedGallery.
        assertArrayEquals(pngBytes, media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/ProtectedGallery"));
    }

    @Test
    public void mediaNoteBadgeOpensSavesAndReopensForThatFile() throws Exception {
        // 图片、音频、视频页各有一个已导入的文件（名称带大写）
        noteRoundTrip("hide_images", "Sea.enc", R.id.nav_image, ImageFragment.class, "Sea");
        noteRoundTrip("hide_audio", "Song.mp3.aud.enc", R.id.nav_audio, AudioFragment.class, "Song");
        noteRoundTrip("hide_video", "Clip.mp4.vid.enc", R.id.nav_video, VideoFragment.class, "Clip");
    }

    private void noteRoundTrip(String root, String encName, int nav, Class<? extends Fragment> type,
                               String base) throws Exception {
        // Puts one encrypted file holding "x" under the tab's root directory with the current
        // password.
        File dir = new File(main.getFilesDir(), root);
        dir.mkdirs();
        assertTrue(AesFileUtil.encryptFile(file(base, "x"), new File(dir, encName), AuthUtil.getPassword(main)));
        go(nav);
        // Clicks the first row of the tab, then uses the note badge on the first row that is then
        // shown.
        click(rowAt(tab(type), 0));

        click(rowAt(tab(type), 0).findViewById(R.id.ivNoteBadge));
        // The badge starts the editor directly, not for a result, so launched stays null in this
        // test and save does not forward the result.
        Intent first = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(base, first.getStringExtra(TextEditorActivity.EXTRA_COMPANION_NAME));
        save(editor(first), "<p>" + base + " 有彩蛋</p>");

        // 再点笔记徽标：打开刚才那份笔记，而不是新的空白笔记
        click(rowAt(tab(type), 0).findViewById(R.id.ivNoteBadge));
        Intent again = shadowOf(main.getApplication()).getNextStartedActivity();
        // Reopening passes no companion name, only the path of the existing note.
        assertNull(again.getStringExtra(TextEditorActivity.EXTRA_COMPANION_NAME));
        File note = new File(again.getStringExtra(TextEditorActivity.EXTRA_FILE_PATH));
        TextEditorActivity ed = editor(again);
        waitFor(() -> web(ed).getLastEvaluatedJavascript().startsWith("RichEditor.setHtml"));
        assertTrue(web(ed).getLastEvaluatedJavascript().contains(base + " 有彩蛋"));
        save(ed, "<p>" + base + " 有两个彩蛋</p>");
        assertEquals("<p>" + base + " 有两个彩蛋</p>", decrypt(note));
        // The tab's directory ends with two .enc files: the media file and its note.
        assertEquals(2, dir.list((d, n) -> n.endsWith(".enc")).length);
    }

    @Test
    public void importedFileAndNoteOpenInAnotherApp() throws Exception {
        openNewFolder("打开");
        // The .txt file is listed under its full name, shown below as 清单.txt.
        importFiles(2, file("report.pdf", "%PDF-1.4 报告"), file("清单.txt", "牛奶"));

        click(rowNamed("report.pdf"));
        ShadowAlertDialog choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // A PDF offers only one way to open it.
        assertEquals(1, choice.getAdapter().getCount());
        choice.clickOnItem(0);
        Intent view = chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The other app gets a readable, decrypted copy with the PDF MIME type.
        assertEquals("%PDF-1.4 报告", read(view.getData()));

        // 笔记可选内置编辑器或其他应用
        click(rowNamed("清单.txt"));
        choice = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // A note offers the built-in editor first; item 1 opens it in another app as text/plain.
        assertEquals(main.getString(R.string.open_with_internal_editor), choice.getAdapter().getItem(0));
        choice.clickOnItem(1);
        view = chosen();
        assertEquals("text/plain", view.getType());
        assertEquals("牛奶", read(view.getData()));
    }

    @Test
    public void selectionActionsOnFiles() throws Exception {
        // Created at the root first so it can be chosen as a move target.
        createFolder("归档");
        File dir = openNewFolder("资料");
        importFiles(3, file("a.pdf", "甲"), file("b.csv", "乙"), file("c.log", "丙"));

        // 全选 → 分享：SEND_MULTIPLE 带三份解密副本
        click(view(R.id.btnSelSelectAll));
        // The title shows the selection count after select-all.
        assertEquals(main.getString(R.string.select_count, 3), ((TextView) view(R.id.tvTitle)).getText().toString());
        more(6);
        Intent send = chosen();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Three stream URIs, one per selected file.
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // 批量改名：前缀 + 序号
        more(1);
        LinearLayout fields = (LinearLayout) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        ((EditText) fields.getChildAt(0)).setText("doc");
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        // Numbering follows list order and keeps each extension: a.pdf becomes doc1.pdf, b.csv
        // doc2.csv, c.log doc3.log.
        assertTrue(new File(dir, "doc1.pdf.file.enc").exists() && new File(dir, "doc2.csv.file.enc").exists()
                && new File(dir, "doc3.log.file.enc").exists());

        // 单个改名与详情
        select("doc1.pdf");
        // Item 0 renames the one selected file; the typed name replaces only the base, so .pdf is
        // kept.
        more(0);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("合同");
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("甲", decrypt(new File(dir, "合同.pdf.file.enc")));
        select("合同.pdf");
        // Item 7 shows details, checked to include the file's name.
        more(7);
        String details = ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
        assertTrue(details, details.contains(main.getString(R.string.detail_name, "合同.pdf")));
        click(view(R.id.btnSelCancel));

        // 移动到另一个文件夹：伴生笔记随文件一起走
        assertTrue(AesFileUtil.encryptFile(file("合同", "注"), new File(dir, "合同.md.file.enc"), AuthUtil.getPassword(main)));
        select("合同.pdf");
        more(3);
        ShadowAlertDialog targets = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The target list's item 1 is 归档.
        assertEquals("归档", targets.getItems()[1].toString());
        targets.clickOnItem(1);
        assertEquals("甲", decrypt(new File(main.getFilesDir(), "hide_file/归档/合同.pdf.file.enc")));
        assertEquals("注", decrypt(new File(main.getFilesDir(), "hide_file/归档/合同.md.file.enc")));

        // 还原到手机：导出到系统下载目录，原件进回收站
        select("doc2.csv");
        more(5);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        File trash = new File(main.getFilesDir(), "trash");
        // The restore runs in the background; the original ends up in trash.
        waitFor(() -> new File(trash, "doc2.csv.file.enc").exists());
        // The decrypted copy is the only row in Downloads, under Download/下载.
        assertEquals("乙", new String(media(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "Download/下载"), UTF_8));

        // 删除到回收站
        select("doc3.log");
        more(4);
        // Delete asks for confirmation before moving the file to trash.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(new File(trash, "doc3.log.file.enc").exists());
        // Folder is empty: three files moved, renamed, restored or deleted, and the note moved
        // with its file.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void damagedFilesAreReportedNotSharedOrOverwritten() throws Exception {
        // Two files whose bytes are "bad" and cannot be decrypted, placed in hide_file.
        File dir = new File(main.getFilesDir(), "hide_file");
        File bad = new File(dir, "坏.pdf.file.enc");
        File note = new File(dir, "坏笔记.md.file.enc");
        dir.mkdirs();
        Files.write(bad.toPath(), "bad".getBytes(UTF_8));
        Files.write(note.toPath(), "bad".getBytes(UTF_8));
        go(R.id.nav_file);
        click(rowAt(tab(FileFragment.class), 0));

        // 解密失败：分享与详情都报失败
        select("坏.pdf");
        // Item 6 shares: no activity is started, only the share_fail toast.
        more(6);
        assertNull(shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(main.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
        // Item 7 shows details, which also needs decryption and reports open_fail.
        more(7);
        assertEquals(main.getString(R.string.open_fail), ShadowToast.getTextOfLatestToast());
        click(view(R.id.btnSelCancel));

        // 读不出的笔记：编辑器报错并关闭，不会用空白内容覆盖原文件
        click(rowNamed("坏笔记.md"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The editor for the unreadable note finishes by itself; the file keeps its original
        // bytes.
        waitFor(editor(nextForResult())::isFinishing);
        assertEquals("bad", new String(Files.readAllBytes(note.toPath()), UTF_8));

        // 内容搜索还在进行时离开页面（界面重建）
        ((EditText) view(R.id.etSearch)).setText("zzz");
        main.recreate();
        Thread.sleep(1000);
        App.idle();
    }

    @Test
    public void searchSortAndGridListToggle() throws Exception {
        openNewFolder("资料");
        importFiles(3, file("b.pdf", "乙"), file("c.pdf", "丙"), file("a.pdf", "甲"));

        // 网格 ↔ 列表
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        click(view(R.id.btnToggleView));
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        assertEquals("list", SettingsUtil.getLayoutModeFile(main));

        // 按名称 A-Z 排序
        click(view(R.id.btnSort));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        App.idle();
        assertEquals(List.of("a.pdf", "b.pdf", "c.pdf"), names());

        // 根目录搜索 "c" → 点结果进入它所在的文件夹
        click(view(R.id.btnBack));
        click(view(R.id.btnSearch));
        // The search dialog is a DialogFragment found by its "FileSearch" tag.
        Dialog search = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("FileSearch")).requireDialog();
        RecyclerView results = search.findViewById(R.id.rvResults);
        // With an empty query the results list every file once loading ends.
        waitFor(() -> results.getAdapter().getItemCount() == 3);
        ((EditText) search.findViewById(R.id.etSearch)).setText("c");
        // Filtering to "c" happens at once, with no wait.
        assertEquals(1, results.getAdapter().getItemCount());
        App.idle();
        click(results.getChildAt(0));
        // Clicking a result opens its folder, still sorted by name.
        assertEquals("资料", ((TextView) view(R.id.tvTitle)).getText().toString());
        assertEquals(List.of("a.pdf", "b.pdf", "c.pdf"), names());
    }

    // ===== 操作：像用户一样 =====

    private void go(int navItem) {
        ((BottomNavigationView) main.findViewById(R.id.bottomNav)).setSelectedItemId(navItem);
        App.idle();
    }

    /**
     * Asserts that a click listener ran, then idles so its effects apply.
     */
    private static void click(View v) {
        assertTrue(v.performClick());
        App.idle();
    }

    /** 文件页根目录的加号：新建文件夹 */
    private void createFolder(String name) {
        // Goes to the file tab root and creates a folder through the plus button's dialog.
        go(R.id.nav_file);
        click(view(R.id.fabAdd));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.etFolderName)).setText(name);
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** 新建文件夹并点开它（新文件夹排在默认文件夹之后的第一位） */
    private File openNewFolder(String name) {
        createFolder(name);
        // Opens row 1 and checks the title, returning where its files are stored.
        click(rowAt(tab(FileFragment.class), 1));
        assertEquals(name, ((TextView) view(R.id.tvTitle)).getText().toString());
        return new File(main.getFilesDir(), "hide_file/" + name);
    }

    /** 文件夹内的加号菜单：0 新建笔记，1 导入文件 */
    private void sheet(int row) {
        // Opens the plus sheet and presses the button in row number row.
        click(view(R.id.fabAdd));
        ViewGroup rows = ShadowDialog.getLatestDialog().findViewById(R.id.sheetRowsContainer);
        click(rows.getChildAt(row).findViewById(R.id.rowButton));
    }

    /** 导入文件：用户已授予代码检查的权限，在系统选择器里选中这些文件 */
    private void pick(File... files) {
        // Grants the permission the import path checks, then answers the GET_CONTENT picker with
        // these files.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        sheet(1);
        Intent picker = nextForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, App.picked(files));
        App.idle();
    }

    private void importFiles(int expected, File... files) {
        // Waits until the list shows expected rows; notes and files both count.
        pick(files);
        waitFor(() -> list().getAdapter().getItemCount() == expected);
    }

    private TextEditorActivity newNote(String title) {
        // Plus sheet row 0, title typed into the dialog's first field, then the editor opened for
        // the launched intent.
        sheet(0);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((ViewGroup) shadowOf(d).getView()).getChildAt(0)).setText(title);
        click(d.getButton(AlertDialog.BUTTON_POSITIVE));
        return editor(nextForResult());
    }

    /** 系统选择器里包着的 Intent（打开方式 / 分享） */
    private Intent chosen() {
        // The message shows the latest toast, to explain why nothing was started.
        Intent chooser = shadowOf(main.getApplication()).getNextStartedActivity();
        assertTrue("toast: " + ShadowToast.getTextOfLatestToast(), chooser != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Returns the intent wrapped by the chooser.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private Intent nextForResult() {
        // Also takes the same launch off the plain started-activity queue, so a later chosen() or
        // next-started check does not see it again.
        launched = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(launched, shadowOf(main).getNextStartedActivity());
        return launched;
    }

    /** 打开编辑器：页面加载完成，页面脚本最后调用 AndroidBridge.onReady() */
    private static TextEditorActivity editor(Intent intent) {
        // Checks the asset page was loaded, fakes onPageFinished, expects the font size script it
        // triggers, then reports onReady as the page would.
        TextEditorActivity ed = Robolectric.buildActivity(TextEditorActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/texteditor/editor.html", web(ed).getLastLoadedUrl());
        WebView page = ed.findViewById(R.id.editorWebView);
        web(ed).getWebViewClient().onPageFinished(page, page.getUrl());
        assertEquals("RichEditor.setFontSize(14)", web(ed).getLastEvaluatedJavascript());
        bridge(ed).onReady();
        App.idle();
        return ed;
    }

    /** 点保存，页面的 getHtml() 回答 html；结果交回文件页 */
    private void save(TextEditorActivity ed, String html) {
        // Done asks the page for getHtml(); the reply is JSON-quoted as evaluateJavascript returns
        // values.
        click(ed.findViewById(R.id.btnEditorDone));
        assertEquals("RichEditor.getHtml()", web(ed).getLastEvaluatedJavascript());
        web(ed).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(html));
        // Waits for the editor to finish, then forwards its result code and data to main if a
        // for-result launch was recorded.
        waitFor(ed::isFinishing);
        if (launched != null) {
            shadowOf(main).receiveResult(launched, shadowOf(ed).getResultCode(), shadowOf(ed).getResultIntent());
            App.idle();
        }
    }

    private static ShadowWebView web(Activity ed) {
        return shadowOf((WebView) ed.findViewById(R.id.editorWebView));
    }

    private static EditorJsBridge bridge(Activity ed) {
        // The object the activity registered under the name AndroidBridge.
        return (EditorJsBridge) web(ed).getJavascriptInterface("AndroidBridge");
    }

    /** WebView 在自己的 JavaBridge 线程上调用桥对象 */
    private static void fromBridgeThread(Runnable call) throws Exception {
        // Runs call on a thread named JavaBridge, rethrows any failure as an AssertionError, then
        // idles so work posted to the UI thread runs.
        Throwable[] failed = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                call.run();
            } catch (Throwable e) {
                failed[0] = e;
            }
        }, "JavaBridge");
        t.start();
        t.join();
        if (failed[0] != null) throw new AssertionError(failed[0]);
        App.idle();
    }

    /** 长按选中一行（进入选择模式） */
    private void select(String name) {
        // A long press enters selection mode with that row selected.
        assertTrue(rowNamed(name).performLongClick());
        App.idle();
    }

    /** 右上角「更多」弹出菜单中的第 pos 项 */
    private void more(int pos) {
        // Opens the More popup and clicks item pos in its list.
        click(view(R.id.btnMore));
        ListView menu = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, pos, pos);
        App.idle();
    }

    // ===== 读界面与文件 =====

    private View tab(Class<? extends Fragment> type) {
        // First fragment of the given type with a view; fails with the type's name if none.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return f.getView();
        }
        throw new AssertionError(type.getSimpleName());
    }

    private View view(int id) {
        return tab(FileFragment.class).findViewById(id);
    }

    private RecyclerView list() {
        return (RecyclerView) view(R.id.rvContent);
    }

    /**
     * Idles so the list is laid out and the view holder for position exists.
     */
    private static View rowAt(View tab, int position) {
        RecyclerView rv = tab.findViewById(R.id.rvContent);
        App.idle();
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> names() {
        List<String> out = new ArrayList<>();
        RecyclerView rv = list();
        App.idle();
        // Reads each row's name from tvFileName in list mode or tvGridName in grid mode.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = rv.findViewHolderForAdapterPosition(i).itemView;
            TextView name = row.findViewById(R.id.tvFileName);
            out.add((name != null ? name : (TextView) row.findViewById(R.id.tvGridName)).getText().toString());
        }
        return out;
    }

    private View rowNamed(String name) {
        // Fails with the current names if name is not shown.
        int i = names().indexOf(name);
        assertTrue(name + " in " + names(), i >= 0);
        return rowAt(tab(FileFragment.class), i);
    }

    /**
     * UTF-8 text file in the temporary folder, named as given so the app sees that name.
     */
    private File file(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(UTF_8));
        return f;
    }

    /**
     * Solid-colour PNG of the given size in a new temporary file.
     */
    private File png(int w, int h) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xFF2E7D32);
        File f = tmp.newFile();
        try (java.io.OutputStream os = Files.newOutputStream(f.toPath())) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return f;
    }

    /** 0.1 秒 8 kHz 单声道 16 位静音 */
    private File wav(String name) throws Exception {
        // 1600 data bytes = 8000 samples per second × 2 bytes × 0.1 seconds; the zero-filled
        // buffer makes it silent.
        int data = 1600;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // RIFF size is the total length minus 8, i.e. 36 + data; then a 16-byte fmt chunk: PCM
        // format 1, one channel, 8000 Hz, byte rate 16000 = 8000 × 2, block align 2, 16 bits.
        b.put("RIFF".getBytes(UTF_8)).putInt(36 + data).put("WAVEfmt ".getBytes(UTF_8)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes(UTF_8)).putInt(data);
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), b.array());
        return f;
    }

    private String decrypt(File enc) throws Exception {
        File out = tmp.newFile();
        // Decrypts into a new temporary file with the current password and fails with the file's
        // name if decryption fails.
        assertTrue(enc.getName(), AesFileUtil.decryptFile(enc, out, AuthUtil.getPassword(main)));
        return new String(Files.readAllBytes(out.toPath()), UTF_8);
    }

    /** 像接收方应用一样经 ContentResolver 读取（不关闭：Java 17 上 Robolectric 关闭 ParcelFileDescriptor 需 java.io 开放） */
    /** 媒体库集合里唯一一项：检查它的相对目录，返回其内容 */
    private byte[] media(Uri collection, String relativePath) throws Exception {
        // Queries the whole collection and expects exactly one row.
        try (Cursor c = main.getContentResolver().query(collection, null, null, null, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals(relativePath, c.getString(c.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
            Uri item = ContentUris.withAppendedId(collection, c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)));
            try (InputStream in = main.getContentResolver().openInputStream(item)) {
                return in.readAllBytes();
            }
        }
    }

    private String read(Uri uri) throws Exception {
        // Reads the whole content as UTF-8.
        InputStream in = main.getContentResolver().openInputStream(uri);
        return new String(in.readAllBytes(), UTF_8);
    }

    private static void waitFor(BooleanSupplier done) {
        // Polls every 20 ms with App.idle until done holds, failing with "timed out" after 20
        // seconds.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            App.idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}

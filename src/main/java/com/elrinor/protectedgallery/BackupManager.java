/*
 * Packs the app's private data folders and a text form of the "config" shared preferences into one
 * zip archive written through the Storage Access Framework, and restores such archives.
 * backupZipped walks the folders in BACKUP_DIRS with collectFilesRecursive, picks a free file
 * name, streams each file into its own entry and appends the config entry last. restoreFromZip
 * reads the archive twice: first to count entries for progress, then to extract files that do not
 * exist yet and merge config keys that are missing locally. serializeConfigPrefs and
 * mergeConfigPrefs share a line format whose keys and values pass through b64 and unb64.
 * listBackups, deleteBackup and renameBackup manage archives in a chosen directory, and
 * sanitizeName shapes names for both creating and renaming.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class BackupManager {

    private static final String TAG = "BackupManager";
    /**
     * Used to name new archives and, compared case-insensitively, to recognise them in listBackups
     * and after createFile.
     */
    public static final String BACKUP_EXT = ".zbg";
    /**
     * Folder names under getFilesDir that backup walks; each becomes the first path segment of its
     * entries, while restore recreates whatever top folder an entry names as long as it stays
     * inside the private folder.
     */
    public static final String[] BACKUP_DIRS = {
            "hide_images", "hide_image", "hide_audios", "hide_audio",
            "hide_videos", "hide_video", "hide_files", "hide_file",
            "trash", "avatars"
    };
    /**
     * Has no slash, so it cannot match any file entry, which always has the form "folder/…".
     */
    private static final String CONFIG_ENTRY = "__config__.pref";
    /**
     * Never written into an archive and never merged back from one.
     */
    private static final String CONFIG_EXCLUDE_KEY = "album_password";
    private static final int BUFFER = 8 * 1024;

    private BackupManager() {
    }

    /**
     * Backup reports a percentage against a total of 100; restore reports the current entry index
     * against the entry count.
     */
    public interface ProgressListener {
        void onProgress(int done, int total);
    }

    /**
     * Backup sets file, fileCount and subDirs; restore sets fileCount, subDirs, restoredEnc and
     * configRestored.
     */
    public static class BackupResult {
        public DocumentFile file;
        public int fileCount;
        public final List<File> restoredEnc = new ArrayList<>();
        public List<String> subDirs = new ArrayList<>();
        public boolean configRestored = false;
    }

    /**
     * 备份应用私有文件夹下 BACKUP_DIRS 中的目录和 config 到 dir 下的压缩文件
     */
    public static BackupResult backupZipped(Context context, DocumentFile dir, String baseName,
                                            ProgressListener listener) {
        // A null result tells the caller nothing was written.
        if (dir == null || !dir.canWrite()) return null;
        File root = context.getFilesDir();
        List<File> files = new ArrayList<>();
        List<String> relPaths = new ArrayList<>();
        long totalSize = 0;
        for (String d : BACKUP_DIRS) {
            File folder = new File(root, d);
            if (folder.exists() && folder.isDirectory()) {
                // A one-element array lets the recursive walk add to a running byte total.
                long[] sizeBox = {0};
                collectFilesRecursive(folder, d, files, relPaths, sizeBox);
                totalSize += sizeBox[0];
            }
        }
        // Collects the first two segments of every path that has at least three, e.g.
        // "hide_images/album1/a.jpg" gives "hide_images/album1", while "hide_images/a.jpg" gives
        // nothing.
        List<String> subDirs = new ArrayList<>();
        for (String rel : relPaths) {
            int slash = rel.indexOf('/');
            if (slash < 0) continue;
            String rest = rel.substring(slash + 1);
            int slash2 = rest.indexOf('/');
            if (slash2 > 0) {
                String sub = rel.substring(0, slash + 1) + rest.substring(0, slash2);
                if (!subDirs.contains(sub)) subDirs.add(sub);
            }
        }

        // When "name.zbg" is taken, tries "name_1.zbg", "name_2.zbg" and so on; the loop stops
        // after "name_999.zbg" and that last name is used.
        String safeName = sanitizeName(baseName) + BACKUP_EXT;
        DocumentFile target = dir.findFile(safeName);
        if (target != null) {
            String alt = sanitizeName(baseName);
            int idx = 1;
            do {
                safeName = alt + "_" + idx + BACKUP_EXT;
                target = dir.findFile(safeName);
                idx++;
            } while (target != null && idx < 1000);
        }
        target = dir.createFile("application/octet-stream", safeName);
        if (target == null) return null;
        String actualName = target.getName();
        // If the name the provider assigned does not end in .zbg, the requested name is set again
        // so that listBackups can find the archive.
        if (actualName == null || !actualName.toLowerCase().endsWith(BACKUP_EXT)) {
            target.renameTo(safeName);
        }

        BackupResult result = new BackupResult();
        result.file = target;
        // Taken from the collected list before any file is written.
        result.fileCount = files.size();
        result.subDirs = subDirs;

        try (OutputStream out = context.getContentResolver().openOutputStream(target.getUri());
             ZipOutputStream zos = new ZipOutputStream(out)) {
            if (out == null) return null;
            long copied = 0;
            // Progress is reported in percent of the bytes collected above.
            if (listener != null) listener.onProgress(0, 100);
            for (int i = 0; i < files.size(); i++) {
                File f = files.get(i);
                String entryName = relPaths.get(i);
                try (FileInputStream fis = new FileInputStream(f)) {
                    zos.putNextEntry(new ZipEntry(entryName));
                    byte[] buf = new byte[BUFFER];
                    int n;
                    while ((n = fis.read(buf)) > 0) {
                        zos.write(buf, 0, n);
                        copied += n;
                        if (listener != null && totalSize > 0) {
                            // The product is computed in long, so large sizes do not overflow;
                            // e.g. 4 MB copied of 16 MB total gives 25.
                            listener.onProgress((int) (copied * 100 / totalSize), 100);
                        }
                    }
                    zos.closeEntry();
                } catch (Exception e) {
                    // One unreadable file is logged and skipped, and the rest of the archive is
                    // still written.
                    Log.w(TAG, "add to zip failed: " + f.getName(), e);
                }
            }
            // The config entry goes after all file entries; a failure here is logged and the
            // backup still counts as done.
            try {
                List<String> lines = serializeConfigPrefs(context);
                if (!lines.isEmpty()) {
                    zos.putNextEntry(new ZipEntry(CONFIG_ENTRY));
                    StringBuilder sb = new StringBuilder();
                    for (String line : lines) sb.append(line).append('\n');
                    zos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                    zos.closeEntry();
                }
            } catch (Exception e) {
                Log.w(TAG, "write config entry failed", e);
            }
            if (listener != null) listener.onProgress(100, 100);
            return result;
        } catch (Exception e) {
            Log.e(TAG, "backup zipped failed", e);
            // The empty or truncated archive is removed, so it is not listed as a backup.
            target.delete();
            return null;
        }
    }

    /**
     * Walks depth-first and builds entry paths with "/" whatever the platform separator is; files
     * ending in ".cover.jpg", in any case, are left out. A folder that cannot be listed adds
     * nothing.
     */
    private static void collectFilesRecursive(File dir, String relDir, List<File> files,
                                              List<String> relPaths, long[] sizeBox) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                String subName = child.getName();
                if (subName.isEmpty()) continue;
                collectFilesRecursive(child, relDir + "/" + subName, files, relPaths, sizeBox);
            } else if (child.isFile() && !child.getName().toLowerCase().endsWith(".cover.jpg")) {
                files.add(child);
                relPaths.add(relDir + "/" + child.getName());
                sizeBox[0] += child.length();
            }
        }
    }

    /**
     * 恢复压缩包内容到应用私有文件夹
     */
    public static BackupResult restoreFromZip(Context context, DocumentFile zipFile,
                                               ProgressListener listener) {
        if (zipFile == null || !zipFile.canRead()) return null;
        File root = context.getFilesDir();
        BackupResult result = new BackupResult();
        List<String> subDirs = new ArrayList<>();

        // This pass only counts entries for progress; if it fails, the count stays 0 and
        // extraction is still tried.
        int totalEntries = 0;
        try (InputStream in = context.getContentResolver().openInputStream(zipFile.getUri());
             ZipInputStream zis = new ZipInputStream(in)) {
            if (in == null) return null;
            while (zis.getNextEntry() != null) totalEntries++;
        } catch (Exception e) {
            Log.w(TAG, "count zip entries failed", e);
        }
        // Keeps the progress total at least 1, so a listener never divides by zero.
        if (totalEntries == 0) totalEntries = 1;
        if (listener != null) listener.onProgress(0, totalEntries);

        // A ZipInputStream only reads forward, so the document is opened again for the extraction
        // pass.
        try (InputStream in = context.getContentResolver().openInputStream(zipFile.getUri());
             ZipInputStream zis = new ZipInputStream(in)) {
            if (in == null) return null;
            ZipEntry entry;
            int idx = 0;
            while ((entry = zis.getNextEntry()) != null) {
                idx++;
                if (entry.isDirectory()) {
                    if (listener != null) listener.onProgress(idx, totalEntries);
                    continue;
                }
                String name = entry.getName();
                // The config entry is handled before path parsing, because the slash check below
                // would skip it.
                if (CONFIG_ENTRY.equals(name)) {
                    try {
                        byte[] raw = readEntryBytes(zis);
                        if (mergeConfigPrefs(context, new String(raw, StandardCharsets.UTF_8))) {
                            result.configRestored = true;
                        }
                    } catch (Exception e) {
                        Log.w(TAG, "restore config entry failed", e);
                    } finally {
                        // Closing in finally moves the stream to the next entry even when the
                        // merge throws.
                        zis.closeEntry();
                    }
                    if (listener != null) listener.onProgress(idx, totalEntries);
                    continue;
                }
                int slash = name.indexOf('/');
                // Entries at the archive root, or names starting with "/", are skipped.
                if (slash <= 0) {
                    zis.closeEntry();
                    if (listener != null) listener.onProgress(idx, totalEntries);
                    continue;
                }
                String topDir = name.substring(0, slash);
                String innerPath = name.substring(slash + 1);
                // A name such as "hide_images/" has no file part and is skipped.
                if (innerPath.isEmpty()) {
                    zis.closeEntry();
                    if (listener != null) listener.onProgress(idx, totalEntries);
                    continue;
                }
                // 跳过会写到私有文件夹之外的条目（如含 ".."）
                if (!isInsideDir(root, new File(new File(root, topDir), innerPath))) {
                    zis.closeEntry();
                    if (listener != null) listener.onProgress(idx, totalEntries);
                    continue;
                }
                File topFile = new File(root, topDir);
                if (!topFile.exists()) topFile.mkdirs();
                File file = new File(topFile, innerPath);
                File parent = file.getParentFile();
                if (parent != null && !parent.exists()) parent.mkdirs();

                // Existing files are never overwritten, but they still count in fileCount; they
                // are not added to subDirs or restoredEnc.
                if (file.exists()) {
                    result.fileCount++;
                    zis.closeEntry();
                    if (listener != null) listener.onProgress(idx, totalEntries);
                    continue;
                }
                try (FileOutputStream out = new FileOutputStream(file)) {
                    byte[] buf = new byte[BUFFER];
                    int n;
                    while ((n = zis.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    result.fileCount++;
                    // Same two-segment rule as in backup, applied only to files written in this
                    // restore.
                    int slash2 = innerPath.indexOf('/');
                    if (slash2 > 0) {
                        String subDir = topDir + "/" + innerPath.substring(0, slash2);
                        if (!subDirs.contains(subDir)) subDirs.add(subDir);
                    }
                    // The ".enc" suffix is matched case-sensitively here.
                    if (file.getName().endsWith(".enc")) {
                        result.restoredEnc.add(file);
                    }
                } catch (Exception e) {
                    Log.w(TAG, "restore entry failed: " + name, e);
                    // A partly written file is removed, so a later restore writes it again.
                    file.delete();
                }
                zis.closeEntry();
                if (listener != null) listener.onProgress(idx, totalEntries);
            }
            // Ends at the full total even when the counting pass failed and the total was forced
            // to 1.
            if (listener != null) listener.onProgress(totalEntries, totalEntries);
        } catch (Exception e) {
            Log.e(TAG, "restore from zip failed", e);
            return null;
        }
        result.subDirs = subDirs;
        return result;
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the added separator keeps "/data/files2/x"
     * from passing as inside "/data/files". A path equal to the folder itself fails the test, and
     * an IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 序列化 config SharedPreferences（排除相册密码），返回可写入 zip entry 的字符串列表。
     * 每行格式为 "TYPE|KEY_B64|VALUE_B64"，其中 TYPE: S=String, B=Boolean, I=Int, L=Long, F=Float
     */
    private static List<String> serializeConfigPrefs(Context context) {
        List<String> lines = new ArrayList<>();
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        Map<String, ?> all = sp.getAll();
        // Values of other types, such as string sets, produce no line and are not backed up.
        for (Map.Entry<String, ?> e : all.entrySet()) {
            String key = e.getKey();
            if (CONFIG_EXCLUDE_KEY.equals(key)) continue;
            Object v = e.getValue();
            if (v instanceof String) {
                // Encoding key and value keeps any "|" or newline inside them from breaking the
                // line format.
                lines.add("S|" + b64(key) + "|" + b64((String) v));
            } else if (v instanceof Boolean) {
                lines.add("B|" + b64(key) + "|" + b64(String.valueOf(v)));
            } else if (v instanceof Integer) {
                lines.add("I|" + b64(key) + "|" + b64(String.valueOf(v)));
            } else if (v instanceof Long) {
                lines.add("L|" + b64(key) + "|" + b64(String.valueOf(v)));
            } else if (v instanceof Float) {
                lines.add("F|" + b64(key) + "|" + b64(String.valueOf(v)));
            }
        }
        return lines;
    }

    /**
     * 将恢复数据合并写入 config SharedPreferences：
     * - 跳过 {@link #CONFIG_EXCLUDE_KEY}
     * - 若本地已存在同名 key 则跳过
     */
    private static boolean mergeConfigPrefs(Context context, String content) {
        SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        boolean changed = false;
        // The same line format is expected that serializeConfigPrefs writes; blank lines are
        // ignored after trimming.
        String[] lines = content.split("\n");
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty()) continue;
            int sep1 = line.indexOf('|');
            int sep2 = line.indexOf('|', sep1 + 1);
            // A line needs two separators; the type is its first character, and the value is
            // everything after the second separator, which works because Base64 output never
            // contains "|".
            if (sep1 < 0 || sep2 < 0) continue;
            char type = line.charAt(0);
            String key = unb64(line.substring(sep1 + 1, sep2));
            String value = unb64(line.substring(sep2 + 1));
            if (CONFIG_EXCLUDE_KEY.equals(key)) continue;
            // Local settings win: a key that already exists is never replaced by the archive's
            // value.
            if (sp.contains(key)) continue;
            try {
                switch (type) {
                    case 'S':
                        editor.putString(key, value);
                        changed = true;
                        break;
                    case 'B':
                        editor.putBoolean(key, Boolean.parseBoolean(value));
                        changed = true;
                        break;
                    case 'I':
                        editor.putInt(key, Integer.parseInt(value));
                        changed = true;
                        break;
                    case 'L':
                        editor.putLong(key, Long.parseLong(value));
                        changed = true;
                        break;
                    case 'F':
                        editor.putFloat(key, Float.parseFloat(value));
                        changed = true;
                        break;
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }
        }
        // All merged keys are committed together in one asynchronous write, and only when at least
        // one was staged.
        if (changed) editor.apply();
        return changed;
    }

    private static String b64(String s) {
        // NO_WRAP keeps the encoded text on one line, which the line-based format needs.
        return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    private static String unb64(String enc) {
        return new String(Base64.decode(enc, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    /**
     * Reads the current entry to its end and holds it wholly in memory.
     */
    private static byte[] readEntryBytes(ZipInputStream zis) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[BUFFER];
        int n;
        while ((n = zis.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /**
     * 列出备份目录下所有 .zbg 文件
     */
    public static List<DocumentFile> listBackups(DocumentFile dir) {
        // Returns an empty list, never null, when the directory is missing, unreadable or cannot
        // be listed.
        List<DocumentFile> list = new ArrayList<>();
        if (dir == null || !dir.canRead()) return list;
        DocumentFile[] children = dir.listFiles();
        if (children == null) return list;
        for (DocumentFile c : children) {
            if (c != null && c.isFile()) {
                String name = c.getName();
                if (name != null && name.toLowerCase().endsWith(BACKUP_EXT)) {
                    list.add(c);
                }
            }
        }
        // Sorted by name ignoring case, with a null name treated as empty.
        list.sort((a, b) -> {
            String na = a.getName() != null ? a.getName() : "";
            String nb = b.getName() != null ? b.getName() : "";
            return na.compareToIgnoreCase(nb);
        });
        return list;
    }

    /**
     * 删除备份文件
     */
    public static boolean deleteBackup(DocumentFile file) {
        // Null gives false instead of throwing.
        return file != null && file.delete();
    }

    /**
     * The new name gets the same cleaning and extension as a fresh backup.
     */
    public static boolean renameBackup(DocumentFile file, String newBaseName) {
        if (file == null) return false;
        String safe = sanitizeName(newBaseName);
        if (safe.isEmpty()) return false;
        return file.renameTo(safe + BACKUP_EXT);
    }

    /**
     * Trims the name and, when it is null or blank, uses "backup_" plus the current time in
     * milliseconds. Each of / \ : * ? " < > | becomes "_", e.g. "a/b:c" becomes "a_b_c".
     */
    private static String sanitizeName(String baseName) {
        String name = baseName == null ? "" : baseName.trim();
        if (name.isEmpty()) name = "backup_" + System.currentTimeMillis();
        return name.replaceAll("[/\\\\:*?\"<>|]", "_");
    }
}

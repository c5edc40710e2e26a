/*
 * Imports picked media into the app's private folders as encrypted .enc files, and supports the
 * gallery built on them: stored names, covers, durations, trash, password-change re-encryption and
 * export. Images may be decoded, downscaled and re-encoded as JPEG before encryption. Other media
 * are copied to the cache, checked and sometimes transcoded, then stored with a .aud, .vid or
 * .file marker in the name; later steps read that marker to pick display names, the restore folder
 * and the export MIME type. A password change re-encrypts every .enc under the hide and trash
 * folders and keeps .bak copies in one shared list, so the whole batch is either committed or
 * rolled back together. Covers are built on a background Executor, delivered through a main-thread
 * Handler, and kept in two static maps that are only touched inside synchronized blocks. Export
 * decrypts to a cache file and then writes it through MediaStore on Android Q and later, or into a
 * public directory on older releases.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

/**
 * All members are static, so the two cover maps are process-wide and shared by every caller and
 * thread.
 */
public class ImageUtil {
    private static final String TAG = "ImageUtil";
    // JPEG 压缩质量
    private static final int JPEG_QUALITY = 90;

    // 文件类型
    public static final int TYPE_IMAGE = 0;
    /**
     * Codes 0–3 select the naming branch in exportEncFileToSystem and the MediaStore collection in
     * writeViaMediaStore; both switches treat any other value as an image.
     */
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_FILE = 3;

    // 导出目录偏好 key（SharedPreferences）
    public static final String KEY_EXPORT_DIR = "export_dir";

    // 类型标记后缀（用于列表显示与重命名）
    private static final String[] TYPE_EXTS = new String[]{".aud", ".vid", ".file"};

    // 视频/音频封面内存缓存（封面通常很小，全量缓存即可）
    private static final Map<String, Bitmap> MEM_COVER_CACHE = new HashMap<>();

    // 默认封面（读取assets的file.png/music.ico等）的内存缓存
    private static final Map<String, Bitmap> DEFAULT_COVER_CACHE = new HashMap<>();

    /**
     * 从 content:// Uri 复制图片到私有隐藏目录，并以 AES 加密存储
     * @param context 上下文
     * @param sourceUri 原图 Uri（由文件选择器返回）
     * @param destDir 内部存储目标目录（已存在即可写）
     * @return 是否成功
     */
    public static boolean copyImageToHideDir(Context context, Uri sourceUri, File destDir) {
        // The album password is read from the same preference key that copyToHideDirGeneric and
        // exportEncFileToSystem use, so imports and exports agree on the key.
        String alPwd = context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString("album_password", "123456");
        boolean shouldCompress = SettingsUtil.isCompressImageOnImport(context);
        File plainTmp = null;
        InputStream rawIn = null;
        try {
            // One timestamp names both possible temp files; their prefixes differ, so the
            // compressed and raw temps get different paths within a call.
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
            // A null decode result leaves plainTmp null, and the raw stream copy below runs
            // instead.
            if (shouldCompress) {
                boolean shouldResize = SettingsUtil.isResizeImageOnImport(context);
                int maxSide = SettingsUtil.getImportMaxSide(context);
                // With resizing on, the long edge is capped at maxSide; otherwise the full bitmap
                // is decoded and only re-encoded at JPEG_QUALITY.
                Bitmap decoded = shouldResize
                        ? decodeBitmapScaledToMaxSide(context, sourceUri, maxSide)
                        : decodeFullBitmap(context, sourceUri);
                if (decoded != null) {
                    // flattenTransparency hands back the same object when there is no alpha, so
                    // the finally below frees that bitmap once through decoded and recycles a
                    // distinct flattened copy separately.
                    Bitmap flattened = flattenTransparency(decoded);
                    plainTmp = new File(context.getCacheDir(), "import_compress_" + timestamp + ".jpg");
                    try (FileOutputStream fos = new FileOutputStream(plainTmp)) {
                        flattened.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, fos);
                    } finally {
                        if (flattened != decoded) {
                            flattened.recycle();
                        }
                        decoded.recycle();
                    }
                }
            }
            // 兜底：未开启压缩或解码失败，直接流拷贝到临时文件（不在内存解码）
            if (plainTmp == null) {
                // This path copies the bytes unchanged, so the stored plaintext keeps whatever
                // format the source had.
                rawIn = context.getContentResolver().openInputStream(sourceUri);
                plainTmp = new File(context.getCacheDir(), "import_temp_" + timestamp + ".jpg");
                try (java.io.OutputStream out = new FileOutputStream(plainTmp)) {
                    byte[] buf = new byte[4096];
                    int n;
                    while ((n = rawIn.read(buf)) > 0) out.write(buf, 0, n);
                }
            }
            // 生成唯一的存储文件名（保留原始文件名），后缀为 .enc
            String originalBase = getOriginalBaseName(context, sourceUri, "image");
            String uniqueName = buildUniqueName(destDir, originalBase + ".enc");
            File dest = new File(destDir, uniqueName);

            // 加密输出
            return AesFileUtil.encryptFile(plainTmp, dest, alPwd);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Cleanup runs on every exit, including the return of encryptFile's result and any
            // exception, so deleting the plaintext temp is always attempted.
            if (rawIn != null) try { rawIn.close(); } catch (Exception ignored) {}
            if (plainTmp != null && plainTmp.exists()) plainTmp.delete();
        }
    }

    /** 整图解码（用于高质量重压缩，避免纯缩放导致的画质损失） */
    private static Bitmap decodeFullBitmap(Context context, Uri uri) {
        // OutOfMemoryError is caught separately because it is an Error, not an Exception. Either
        // failure yields null, and the caller then falls back to the raw stream copy.
        try (InputStream is = context.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(is, null, null);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 解码时下采样并缩放到长边不超过 maxSide 像素，防 OOM */
    private static Bitmap decodeBitmapScaledToMaxSide(Context context, Uri uri, int maxSide) {
        // A non-positive maxSide turns the cap off and decodes at full size.
        if (maxSide <= 0) return decodeFullBitmap(context, uri);
        // Bounds come from a header-only pass. A null result here gives up on decoding, and the
        // caller uses the raw copy instead of trying a full decode.
        int[] size = readImageBounds(context, uri);
        if (size == null) return null;
        // 计算inSampleSize：保证最终长边 >= maxSide 但尽量小
        int sample = 1;
        int longSide = Math.max(size[0], size[1]);
        while (longSide / (sample * 2) >= maxSide) sample *= 2;
        Bitmap bmp;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(is, null, opts);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        if (bmp == null) return null;
        // 精确缩放到maxSide（采样后长边仍可能略大）
        int w = bmp.getWidth(), h = bmp.getHeight();
        int longEdge = Math.max(w, h);
        // If sampling alone brought the long edge to maxSide or below, the sampled bitmap is
        // returned without another scaling pass.
        if (longEdge <= maxSide) return bmp;
        // Continuing the example, 2000x1500 gives ratio 0.54 and a 1080x810 result. Math.max keeps
        // at least one pixel per side, e.g. 5000x2 at 1080 becomes 1080x1 instead of height 0.
        float ratio = maxSide / (float) longEdge;
        int nw = Math.max(1, Math.round(w * ratio));
        int nh = Math.max(1, Math.round(h * ratio));
        try {
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
            // createScaledBitmap may return the source itself when the sizes match, so the source
            // is recycled only when a new bitmap was made.
            if (scaled != bmp) bmp.recycle();
            return scaled;
        } catch (OutOfMemoryError oom) {
            oom.printStackTrace();
            // On OOM the larger sampled bitmap is returned unscaled, so the import goes on without
            // the exact cap.
            return bmp;
        }
    }

    /** 读取图片的原始宽高 */
    private static int[] readImageBounds(Context context, Uri uri) {
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inJustDecodeBounds fills outWidth and outHeight without allocating pixels, and
            // decodeStream returns null in this mode, so the size is read from opts.
            opts.inJustDecodeBounds = true;
            try (InputStream is = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(is, null, opts);
            }
            // A stream that cannot be parsed leaves non-positive dimensions, so the method returns
            // null.
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                return new int[]{opts.outWidth, opts.outHeight};
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 若图片含透明通道，铺白底防止透明区域在 JPEG 中变黑。无则原样返回 */
    private static Bitmap flattenTransparency(Bitmap src) {
        // A null, recycled or opaque input is returned unchanged, and callers detect that by
        // comparing identity.
        if (src == null || src.isRecycled() || !src.hasAlpha()) return src;
        try {
            // White is painted first and the source drawn over it, so partly transparent pixels
            // blend toward white. Both full-size bitmaps stay in memory until the caller recycles
            // them.
            Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(src, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
            return out;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            // On OOM the source, alpha included, is returned, and its transparent areas go to the
            // JPEG encoder as they are.
            return src;
        }
    }

    /** 删除相册中的源图/视频/音频（需相册权限；可能因OEM限制返回false） */
    public static boolean deleteSourceMedia(Context context, Uri uri) {
        if (uri == null) return false;
        try {
            // Storage Access Framework document URIs are deleted through DocumentsContract. Other
            // URIs, such as MediaStore ones, go through ContentResolver.delete, where any deleted
            // row counts as success.
            if (android.provider.DocumentsContract.isDocumentUri(context, uri)) {
                return android.provider.DocumentsContract.deleteDocument(context.getContentResolver(), uri);
            }
            return context.getContentResolver().delete(uri, null, null) > 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 将已解密的临时图片导出到系统相册（/Pictures/隐身相册） */
    public static boolean exportImageToSystemGallery(Context context, File decryptedTemp) {
        try {
            android.content.ContentValues cv = new android.content.ContentValues();
            // The file's own name becomes the display name and the MIME type is always image/jpeg,
            // so callers pass a temp already named as it should appear.
            cv.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, decryptedTemp.getName());
            cv.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            cv.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures/隐身相册");
            Uri dst = context.getContentResolver().insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
            // A null from insert means no MediaStore row was created, so nothing is written.
            if (dst == null) return false;
            InputStream in = new java.io.FileInputStream(decryptedTemp);
            java.io.OutputStream os = context.getContentResolver().openOutputStream(dst);
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            os.close();
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /** 用新密码重加密目录下全部 .enc（兼容旧调用） */
    public static boolean reEncryptAllFiles(Context context, File dir, String oldPwd, String newPwd) {
        // Collected backups go into a new list that is not handed back to the caller.
        return reEncryptAllFiles(context, dir, oldPwd, newPwd, new ArrayList<File>());
    }

    /**
     * 事务式重加密（不删除备份），可被统一回滚：
     * - 先解密到临时文件；然后把原文件重命名为 .bak；
     * - 对临时文件用新密码验证并以原名写出新加密文件；
     * - 成功：将 .bak 收集到 backups 列表（由调用方统一决定是否删除）；
     * - 失败：回滚该文件（将 .bak 重命名回原名），随后由调用方统一回滚其他文件。
     */
    public static boolean reEncryptAllFiles(Context context, File dir, String oldPwd, String newPwd, List<File> backups) {
        // A missing path or a non-directory counts as success, so callers can pass folders that
        // may not exist yet.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return true;
        return reEncryptInternal(context, dir, oldPwd, newPwd, backups);
    }

    /** 提交：删除所有备份 .bak */
    public static void commitReEncrypt(List<File> backups) {
        // Deleting the backups makes the new-password files final. reEncryptAllMedia calls this
        // only after every folder reported success.
        for (File b : backups) {
            if (b != null && b.exists()) b.delete();
        }
    }

    /** 回滚：对所有 .bak 重命名回原名（覆盖已替换的新文件） */
    public static void rollbackReEncrypt(List<File> backups) {
        for (File b : backups) {
            if (b != null && b.exists()) {
                // Only a trailing .bak is stripped, e.g. "a.jpg.enc.bak" becomes "a.jpg.enc",
                // which matches the name reEncryptInternal built.
                File orig = new File(b.getAbsolutePath().replaceAll("\\.bak$", ""));
                if (!b.renameTo(orig)) {
                    // 回退失败保留 .bak 以便人工恢复
                    android.util.Log.e(TAG, "rollback failed, keep backup: " + b);
                }
            }
        }
    }

    /** 统一遍历并收集备份的具体实现 */
    private static boolean reEncryptInternal(Context context, File dir, String oldPwd, String newPwd, List<File> backups) {
        // Walks subfolders recursively and adds to the same backups list. A failure anywhere makes
        // the result false, but the remaining files are still processed.
        File[] files = dir.listFiles();
        if (files == null) return true;
        File tmpDir = AesFileUtil.getTempDecryptDir(context);
        boolean allOk = true;
        for (File f : files) {
            if (f.isDirectory()) {
                boolean ok = reEncryptInternal(context, f, oldPwd, newPwd, backups);
                if (!ok) allOk = false;
                continue;
            }
            if (!f.getName().endsWith(".enc")) continue;
            // The temp path depends only on the file name, so files with the same name in
            // different folders reuse it. This works because every path through the loop body
            // deletes the temp before the next file starts.
            File tmp = new File(tmpDir, f.getName() + ".tmp");
            boolean okDec = false;
            // Decryption with the old password runs before the original is touched, so a wrong
            // password leaves the file as it was and only marks failure.
            try { okDec = AesFileUtil.decryptFile(f, tmp, oldPwd); } catch (Exception ignored) {}
            if (!okDec) {
                if (tmp.exists()) tmp.delete();
                allOk = false;
                continue;
            }
            // 原文件重命名为 .bak
            File bak = new File(f.getAbsolutePath() + ".bak");
            // A stale .bak from an earlier run is deleted so that the rename below can succeed.
            if (bak.exists()) bak.delete();
            if (!f.renameTo(bak)) {
                tmp.delete();
                allOk = false;
                continue;
            }
            boolean encOk = false;
            // The new ciphertext is written under the original name while the .bak still holds the
            // old one.
            try { encOk = AesFileUtil.encryptFile(tmp, f, newPwd); } catch (Exception ignored) {}
            if (encOk) {
                // Only successes enter backups, so rollbackReEncrypt restores just those. A
                // failure in this file has already been undone just below.
                backups.add(bak);
            } else {
                // 回滚：将 .bak 还原覆盖写入的新文件（若失败会留下 .bak）
                if (!bak.renameTo(f)) {
                    android.util.Log.e(TAG, "restore single file failed: " + bak);
                }
                allOk = false;
            }
            tmp.delete();
        }
        return allOk;
    }

    /**
     * 修改密码联动：全部媒体文件（图片、音频、视频、文件）统一事务式重加密
     * 覆盖目录：files/hide_images、files/hide_audios、files/hide_videos、files/hide_files 与兼容旧目录名，以及 files/trash
     */
    public static boolean reEncryptAllMedia(Context context, String oldPwd, String newPwd) {
        File base = context.getFilesDir();
        // Both spellings of each hide folder are scanned because restoreFromTrash can place files
        // in either. trash is included so that trashed files also switch to the new password.
        String[] dirs = new String[]{
                "hide_images", "hide_image",
                "hide_audios", "hide_audio",
                "hide_videos", "hide_video",
                "hide_files", "hide_file",
                "trash"
        };
        // One list spans every folder, so a failure in a later folder also rolls back files
        // already re-encrypted in earlier ones.
        List<File> backups = new ArrayList<>();
        boolean allOk = true;
        for (String name : dirs) {
            File d = new File(base, name);
            if (!d.exists()) continue;
            boolean ok = reEncryptAllFiles(context, d, oldPwd, newPwd, backups);
            if (!ok) allOk = false;
        }
        // The batch is committed only when every file in every folder succeeded. Otherwise all
        // collected .bak files are renamed back over their new versions.
        if (allOk) {
            commitReEncrypt(backups);
        } else {
            rollbackReEncrypt(backups);
        }
        return allOk;
    }

    /** 恢复备份后的密码联动：对恢复出来的文件列表（.enc）使用旧密码解密并用新密码重加密 */
    public static ReEncResult reEncryptForRestore(Context context, List<File> files, String oldPwd, String newPwd) {
        ReEncResult result = new ReEncResult();
        // A null or empty list returns a result with ok 0 and no failures.
        if (files == null || files.isEmpty()) return result;
        // Null passwords are treated as empty strings instead of causing a failure.
        if (oldPwd == null) oldPwd = "";
        if (newPwd == null) newPwd = "";
        File tmpDir = AesFileUtil.getTempDecryptDir(context);
        for (File f : files) {
            // Null, missing and non-.enc entries are skipped and are not counted as failures.
            if (f == null || !f.exists() || !f.getName().endsWith(".enc")) continue;
            File tmp = new File(tmpDir, f.getName() + ".tmp");
            boolean okDec = false;
            try { okDec = AesFileUtil.decryptFile(f, tmp, oldPwd); } catch (Exception ignored) {}
            if (!okDec) {
                if (tmp.exists()) tmp.delete();
                result.failed.add(f);
                continue;
            }
            // 备份原文件
            File bak = new File(f.getAbsolutePath() + ".bak");
            if (bak.exists()) bak.delete();
            if (!f.renameTo(bak)) {
                tmp.delete();
                result.failed.add(f);
                continue;
            }
            boolean encOk = false;
            try { encOk = AesFileUtil.encryptFile(tmp, f, newPwd); } catch (Exception ignored) {}
            tmp.delete();
            // Unlike reEncryptInternal, each success deletes its backup at once and there is no
            // batch rollback. Earlier files keep the new password even if later ones fail, and
            // result.failed lists only the files that were not converted.
            if (encOk) {
                if (bak.exists()) bak.delete();
                result.ok++;
            } else {
                if (!bak.renameTo(f)) android.util.Log.e(TAG, "reEncrypt restore single failed: " + bak);
                result.failed.add(f);
            }
        }
        return result;
    }

    /** 在指定目录下创建新文件夹，返回是否成功创建（若已存在返回false） */
    public static boolean createFolder(File parentDir, String rawName) {
        // Blank names are rejected before sanitizing. Sanitizing then turns each forbidden
        // character into an underscore, so "a/b" becomes a single folder "a_b" rather than nested
        // folders.
        if (rawName == null || rawName.trim().isEmpty()) return false;
        String name = sanitizeFolderName(rawName.trim());
        if (name.isEmpty()) return false;
        File dir = new File(parentDir, name);
        // An existing file or folder with that name makes this return false; mkdirs also creates a
        // missing parent.
        if (dir.exists()) return false;
        return dir.mkdirs();
    }

    /** 清洗文件夹名，替换非法字符 */
    private static String sanitizeFolderName(String name) {
        if (name == null) return "";
        // Backslash, slash, colon, asterisk, question mark, double quote, angle brackets, pipe and
        // control characters 0x00–0x1F each become '_'.
        String cleaned = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        cleaned = cleaned.trim();
        if (cleaned.isEmpty()) return "";
        return cleaned;
    }

    /**
     * 统一的“无后缀显示/编辑名”处理（去扩展与类型标签，去掉 .enc）
     */
    public static String displayNameNoExt(String name) {
        // Strips, in order, .enc, then at most one type marker, then the last extension:
        // "song.mp3.aud.enc" → "song.mp3.aud" → "song.mp3" → "song", and "cat.enc" → "cat". A name
        // whose only dot is at index 0, such as ".x", is kept whole.
        String s = name == null ? "" : name;
        if (s.toLowerCase().endsWith(".enc")) s = s.substring(0, s.length() - ".enc".length());
        String lower = s.toLowerCase(Locale.ROOT);
        for (String t : TYPE_EXTS) {
            if (lower.endsWith(t)) {
                s = s.substring(0, s.length() - t.length());
                lower = s.toLowerCase(Locale.ROOT);
                break;
            }
        }
        int dot = s.lastIndexOf('.');
        if (dot > 0) return s.substring(0, dot);
        return s;
    }
    /**
     * 根据用户编辑后的新名与旧的隐藏文件名重建完整文件名。
     * 规则：
     * - 保留旧名中的类型标记与 .enc 后缀；
     * - 若新名不含扩展名，则沿用旧名的扩展名（例如旧名 photo.jpg.enc、新名 abc -> abc.jpg.enc）；
     * - 若新名已含扩展名，则使用新名的扩展名。
     */
    public static String rebuildEncName(String newName, String oldHiddenName) {
        // E.g. newName "abc" with old "song.mp3.aud.enc": .enc is kept, then .aud is moved in
        // front of it, leaving "song.mp3". "abc" has no extension, so ".mp3" is added, giving
        // "abc.mp3.aud.enc". A newName of "abc.m4a" gives "abc.m4a.aud.enc".
        String base = newName == null ? "" : newName.trim();
        String old = oldHiddenName == null ? "" : oldHiddenName;
        String ext = "";

        // 先保留 .enc
        if (old.toLowerCase(Locale.ROOT).endsWith(".enc")) {
            ext = ".enc";
            old = old.substring(0, old.length() - 4);
        }
        // 再识别类型后缀
        String lower = old.toLowerCase(Locale.ROOT);
        for (String t : TYPE_EXTS) {
            if (lower.endsWith(t)) { ext = t + ext; old = old.substring(0, old.length() - t.length()); break; }
        }
        // 新名没有扩展名时，补入旧名中的扩展（若有）
        if (base.lastIndexOf('.') <= 0 || base.lastIndexOf('.') >= base.length() - 1) {
            int d = old.lastIndexOf('.');
            if (d > 0) {
                ext = old.substring(d) + ext;
            }
        }
        return base + ext;
    }

    /** 获取原始文件名主体（不含扩展名） */
    private static String getOriginalBaseName(Context context, Uri sourceUri, String defaultPrefix) {
        // E.g. display name "IMG 1.png" gives "IMG 1". A leading-dot name such as ".nomedia" is
        // kept whole, because only a dot past index 0 counts.
        String orig = queryDisplayName(context, sourceUri, defaultPrefix);
        int dot = orig.lastIndexOf('.');
        String body = dot > 0 ? orig.substring(0, dot) : orig;
        return sanitizeFileName(body);
    }

    /** 获取系统元信息中的原始扩展名（不带点，小写），若无则返回空串 */
    private static String getOriginalExtension(Context context, Uri sourceUri) {
        // The null prefix makes a missing display name come back as a generated name with no dot,
        // so the result is then "".
        String orig = queryDisplayName(context, sourceUri, null);
        String ext = "";
        int dot = orig != null ? orig.lastIndexOf('.') : -1;
        if (dot > 0 && dot < orig.length() - 1) {
            ext = orig.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        return ext;
    }

    /** 查询系统保留的原始显示名（无处理） */
    public static String getDisplayName(Context context, Uri sourceUri) {
        // Same lookup as queryDisplayName, but this returns "" instead of generating a name when
        // nothing is found.
        String orig = null;
        try {
            Cursor c = context.getContentResolver().query(sourceUri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (idx >= 0) orig = c.getString(idx);
                    }
                } finally { c.close(); }
            }
        } catch (Exception ignored) {}
        if (orig == null && "file".equals(sourceUri.getScheme())) {
            orig = sourceUri.getLastPathSegment();
        }
        return orig != null ? orig : "";
    }

    /** 查询系统显示名（优先使用），若缺失则生成时间戳兜底 */
    private static String queryDisplayName(Context context, Uri sourceUri, String prefix) {
        String orig = null;
        try {
            Cursor c = context.getContentResolver().query(sourceUri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        int idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        if (idx >= 0) orig = c.getString(idx);
                    }
                } finally { c.close(); }
            }
        } catch (Exception ignored) {}
        if (orig == null && "file".equals(sourceUri.getScheme())) {
            orig = sourceUri.getLastPathSegment();
        }
        // A blank or missing name becomes prefix + "_" + timestamp, e.g. prefix "vid" gives "vid_"
        // followed by the time down to milliseconds.
        if (orig == null || orig.trim().isEmpty()) {
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
            orig = prefix + "_" + ts;
        }
        return orig != null ? orig : "";
    }

    /** 清洗文件名，替换非法与控制字符 */
    private static String sanitizeFileName(String name) {
        // Unlike sanitizeFolderName, an empty result becomes "file", so a stored name always has a
        // non-empty body.
        if (name == null) return "file";
        String cleaned = name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
        cleaned = cleaned.trim();
        if (cleaned.isEmpty()) cleaned = "file";
        return cleaned;
    }

    /** 生成目录内唯一文件名（基于期望名，若已存在则追加数字后缀） */
    private static String buildUniqueName(File destDir, String desired) {
        File f = new File(destDir, desired);
        // A free name is used as given. On a collision a counter goes before .enc, e.g. with
        // "cat.enc" taken the result is "cat_1.enc", then "cat_2.enc", and so on.
        if (!f.exists()) return desired;
        String base = desired;
        String suffix = ".enc";
        if (base.toLowerCase(Locale.ROOT).endsWith(".enc")) {
            base = base.substring(0, base.length() - 4);
        } else {
            // Names without .enc get the counter at the very end, e.g. "notes" becomes "notes_1".
            suffix = "";
        }
        int idx = 1;
        while (true) {
            String cand = base + "_" + idx + suffix;
            File f2 = new File(destDir, cand);
            if (!f2.exists()) return f2.getName();
            idx++;
        }
    }

    /**
     * 通用隐藏：根据类型将输入 Uri 加密到目标目录
     * type: 类型标记，如 "vid"、"aud"、"file"
     */
    public static boolean copyToHideDirGeneric(Context context, Uri sourceUri, File destDir, String type) {
        // The null listener is accepted because notifyImportPhase ignores null.
        return copyToHideDirGeneric(context, sourceUri, destDir, type, null);
    }

    public static boolean copyToHideDirGeneric(Context context, Uri sourceUri, File destDir, String type,
                                               ImportPhaseListener phaseListener) {
        // Phases are reported in order: COPY, then TRANSCODE for "aud" and "vid" only, then
        // ENCRYPT. Early returns skip the later phases.
        notifyImportPhase(phaseListener, IMPORT_PHASE_COPY);
        String alPwd = context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString("album_password", "123456");
        File tmp = null;
        File converted = null;
        InputStream is = null;
        try {
            is = context.getContentResolver().openInputStream(sourceUri);
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.getDefault()).format(new Date());
            tmp = new File(context.getCacheDir(), "import_temp_" + ts + ".bin");
            try (java.io.OutputStream os = new FileOutputStream(tmp)) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = is.read(buf)) > 0) {
                    os.write(buf, 0, n);
                }
            } finally {
                // The stream is closed here and set to null so that the outer finally does not
                // close it a second time.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ignored) {
                    }
                    is = null;
                }
            }
            // encSource starts as the raw copy and switches to the transcoded file only after a
            // transcode succeeds.
            File encSource = tmp;
            String typeExt = "";
            if ("aud".equals(type)) {
                // A file with no audio track is rejected; the finally block still deletes the temp
                // copy.
                if (!MediaTranscoder.hasAudioTrack(tmp)) {
                    android.util.Log.w(TAG, "import audio skipped: no audio track in " + sourceUri);
                    return false;
                }
                notifyImportPhase(phaseListener, IMPORT_PHASE_TRANSCODE);
                // The extension comes from the display name and, failing that, from
                // MediaTranscoder's guess based on the content.
                String srcExt = getOriginalExtension(context, sourceUri);
                if (srcExt.length() == 0) {
                    srcExt = MediaTranscoder.guessExtension(tmp, false);
                }
                File convTarget = new File(context.getCacheDir(), "import_conv_" + ts + ".m4a");
                // Checks run in order. Over 500 MiB (524,288,000 bytes), the copy is kept under
                // its own extension. AAC already in an m4a/mp4 name is kept and labelled m4a.
                // Anything else is transcoded to .m4a, and if that fails the original is stored
                // under its source extension.
                if (tmp.length() > MAX_AUDIO_TRANSCODE_BYTES) {
                    android.util.Log.w(TAG, "audio too large, skip transcode: " + tmp.length() + " bytes");
                    typeExt = srcExt;
                } else if (MediaTranscoder.isAacAudio(tmp)
                        && ("m4a".equals(srcExt) || "mp4".equals(srcExt))) {
                    typeExt = "m4a";
                } else if (MediaTranscoder.transcodeToCompressed(tmp, convTarget, false)) {
                    // 仅转码成功时记录转码输出，结束后统一删除
                    converted = convTarget;
                    encSource = converted;
                    typeExt = "m4a";
                } else {
                    typeExt = srcExt.length() > 0 ? srcExt : "";
                }
            } else if ("vid".equals(type)) {
                if (!MediaTranscoder.hasVideoTrack(tmp)) {
                    android.util.Log.w(TAG, "import video skipped: no video track in " + sourceUri);
                    return false;
                }
                notifyImportPhase(phaseListener, IMPORT_PHASE_TRANSCODE);
                String srcExt = getOriginalExtension(context, sourceUri);
                if (srcExt.length() == 0) {
                    srcExt = MediaTranscoder.guessExtension(tmp, true);
                }
                File convTarget = new File(context.getCacheDir(), "import_conv_" + ts + ".mp4");
                // Same order as for audio: over 2 GiB (2,147,483,648 bytes) the copy is kept as
                // is. AVC/AAC already in an mp4, mov or m4v name is kept and labelled mp4.
                // Otherwise it is transcoded to .mp4, with the original as the fallback.
                if (tmp.length() > MAX_VIDEO_TRANSCODE_BYTES) {
                    android.util.Log.w(TAG, "video too large, skip transcode: " + tmp.length() + " bytes");
                    typeExt = srcExt;
                } else if (MediaTranscoder.isAvcAacVideo(tmp)
                        && ("mp4".equals(srcExt) || "mov".equals(srcExt) || "m4v".equals(srcExt))) {
                    typeExt = "mp4";
                } else if (MediaTranscoder.transcodeToCompressed(tmp, convTarget, true)) {
                    // 仅转码成功时记录转码输出，结束后统一删除
                    converted = convTarget;
                    encSource = converted;
                    typeExt = "mp4";
                } else {
                    typeExt = srcExt.length() > 0 ? srcExt : "";
                }
            }
            // For type "file" the extension always comes from the display name, e.g. "report.pdf"
            // gives "report.pdf.file.enc". A transcoded song gives "song.m4a.aud.enc", and with no
            // known extension the name is "song.aud.enc".
            String baseName = getOriginalBaseName(context, sourceUri, type);
            String ext = "";
            if ("file".equals(type)) {
                ext = getOriginalExtension(context, sourceUri);
            } else if (typeExt.length() > 0) {
                ext = typeExt;
            }
            String finalName;
            if ("file".equals(type) && ext.length() > 0) {
                finalName = baseName + "." + ext + "." + type + ".enc";
            } else if (typeExt.length() > 0) {
                finalName = baseName + "." + typeExt + "." + type + ".enc";
            } else {
                finalName = baseName + "." + type + ".enc";
            }
            String uniqueName = buildUniqueName(destDir, finalName);
            File dest = new File(destDir, uniqueName);
            notifyImportPhase(phaseListener, IMPORT_PHASE_ENCRYPT);
            // Encrypts whichever of tmp or converted was chosen. The finally block deletes both
            // temps whatever the result.
            return AesFileUtil.encryptFile(encSource, dest, alPwd);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }
            if (tmp != null && tmp.exists()) {
                tmp.delete();
            }
            if (converted != null && converted.exists()) {
                converted.delete();
            }
        }
    }

    /**
     * Phase codes passed to ImportPhaseListener, listed in the order in which they are reported.
     */
    public static final int IMPORT_PHASE_COPY = 0;
    public static final int IMPORT_PHASE_TRANSCODE = 1;
    public static final int IMPORT_PHASE_ENCRYPT = 2;

    /** 导入阶段回调 */
    public interface ImportPhaseListener {
        /**
         * Runs on the importing thread; notifyImportPhase calls it directly rather than posting it
         * to a Handler.
         */
        void onImportPhase(int phase);
    }

    private static void notifyImportPhase(ImportPhaseListener listener, int phase) {
        // Anything the listener throws is swallowed, so a failing callback cannot abort the
        // import.
        if (listener == null) return;
        try {
            listener.onImportPhase(phase);
        } catch (Throwable ignored) {
        }
    }

    // 音频大于 500MB、视频大于 2GB 时跳过转码
    private static final long MAX_AUDIO_TRANSCODE_BYTES = 500L * 1024L * 1024L;
    private static final long MAX_VIDEO_TRANSCODE_BYTES = 2L * 1024L * 1024L * 1024L;

    /** 文件夹封面标记 .cover 的首行，即封面文件名；没有标记或读取失败时返回 null */
    public static String readCoverName(File dir) {
        // The .cover marker is a UTF-8 text file inside the folder. Only its first line is read
        // and trimmed, and an empty file gives null because readLine returns null.
        File coverFile = new File(dir, ".cover");
        if (!coverFile.isFile()) return null;
        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(
                new java.io.FileInputStream(coverFile), java.nio.charset.StandardCharsets.UTF_8))) {
            String line = br.readLine();
            return line != null ? line.trim() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** 为加密文件生成同名封面文件路径： xxx.xxx.enc -> xxx.xxx.cover.jpg */
    public static File coverFileOf(File encFile) {
        String name = encFile.getName();
        // E.g. "clip.mp4.vid.enc" maps to "clip.mp4.vid.cover.jpg" in the same folder. The .enc
        // check ignores case.
        String base = name.toLowerCase().endsWith(".enc") ? name.substring(0, name.length() - 4) : name;
        return new File(encFile.getParentFile(), base + ".cover.jpg");
    }

    /** 为加密文件生成同名时长文件路径： xxx.xxx.enc -> xxx.xxx.duration */
    public static File durationFileOf(File encFile) {
        String name = encFile.getName();
        // E.g. "clip.mp4.vid.enc" maps to "clip.mp4.vid.duration", next to the encrypted file.
        String base = name.toLowerCase().endsWith(".enc") ? name.substring(0, name.length() - 4) : name;
        return new File(encFile.getParentFile(), base + ".duration");
    }

    /** 保存视频时长（毫秒） */
    public static void saveVideoDuration(File encFile, long durationMs) {
        try {
            File df = durationFileOf(encFile);
            try (java.io.FileWriter fw = new java.io.FileWriter(df)) {
                // Stored as the decimal millisecond value with no newline. Write failures are only
                // logged.
                fw.write(String.valueOf(durationMs));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 读取视频时长（毫秒），不存在返回 -1 */
    public static long getVideoDuration(File encFile) {
        File df = durationFileOf(encFile);
        // A missing, empty or unparseable file gives -1, which formatDurationMs turns into "".
        if (!df.exists()) return -1;
        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.FileReader(df))) {
            String line = br.readLine();
            if (line != null && !line.isEmpty()) {
                return Long.parseLong(line.trim());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /** 格式化毫秒为 mm:ss */
    public static String formatDurationMs(long ms) {
        if (ms < 0) return "";
        // E.g. 125000 ms gives 125 s, so m = 2 and s = 5, printed as "02:05". Minutes are never
        // folded into hours, so 3,725,000 ms prints as "62:05".
        long sec = ms / 1000;
        long m = sec / 60;
        long s = sec % 60;
        return (m < 10 ? "0" + m : String.valueOf(m)) + ":" + (s < 10 ? "0" + s : String.valueOf(s));
    }

    /**
     * 从加密的视频文件生成缩略图（返回 Bitmap，不写封面文件），并顺带保存视频时长。
     * @param encFile 加密视频文件
     * @param targetTimeUs 截取时间（微秒），0=第一帧
     */
    public static Bitmap extractVideoCoverBitmap(Context context, File encFile, long targetTimeUs) {
        String pwd = AuthUtil.getPassword(context);
        // The whole video is decrypted to a timestamped temp file, since the retriever below is
        // given a file path.
        File tmpDir = AesFileUtil.getTempDecryptDir(context);
        if (!tmpDir.exists()) tmpDir.mkdirs();
        File tmpMp4 = new File(tmpDir, "cover_src_" + System.currentTimeMillis() + ".mp4");
        android.media.MediaMetadataRetriever r = null;
        try {
            if (!AesFileUtil.decryptFile(encFile, tmpMp4, pwd)) return null;
            r = new android.media.MediaMetadataRetriever();
            r.setDataSource(tmpMp4.getAbsolutePath());
            Bitmap bmp = null;
            long duration = 0;
            try {
                String d = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                // Metadata duration is in milliseconds; multiplying by 1000 gives the microseconds
                // that getFrameAtTime expects.
                if (d != null) duration = Long.parseLong(d) * 1000;
            } catch (Exception ignored) {}
            // Fallback order: the requested time through tryGetFrameAt, then the MINI_KIND
            // thumbnail, the sync frame at 0, the sync frame at mid-duration, and finally any
            // frame at 0.
            if (targetTimeUs > 0) {
                bmp = tryGetFrameAt(r, targetTimeUs, duration);
            }
            if (bmp == null) {
                try {
                    bmp = android.media.ThumbnailUtils.createVideoThumbnail(tmpMp4.getAbsolutePath(),
                            android.provider.MediaStore.Images.Thumbnails.MINI_KIND);
                } catch (Exception ignored) {}
            }
            if (bmp == null) bmp = r.getFrameAtTime(0, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bmp == null && duration > 0) bmp = r.getFrameAtTime(duration / 2, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bmp == null) bmp = r.getFrameAtTime(0);
            if (bmp == null) return null;
            // Caps the longer side at 512 and keeps the aspect ratio, e.g. 1920x1080 gives scale ≈
            // 0.267 and a 512x288 cover.
            if (bmp.getWidth() > 512 || bmp.getHeight() > 512) {
                float scale = 512f / Math.max(bmp.getWidth(), bmp.getHeight());
                Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                        Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
                if (scaled != bmp) bmp = scaled;
            }
            // The duration is saved, in milliseconds, only when a bitmap was obtained.
            try {
                String dur = r.extractMetadata(android.media.MediaMetadataRetriever.METADATA_KEY_DURATION);
                if (dur != null) saveVideoDuration(encFile, Long.parseLong(dur));
            } catch (Exception ignored) {}
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            // Release and temp deletion run on every exit, including a failed decryption.
            try { if (r != null) r.release(); } catch (Exception ignored) {}
            if (tmpMp4.exists()) tmpMp4.delete();
        }
    }

    private static Bitmap tryGetFrameAt(android.media.MediaMetadataRetriever r, long timeUs, long duration) {
        // Tries the exact frame, then the nearest sync frame, then sync frames 0.2 s (200,000 µs)
        // earlier and later. The later probe needs a known duration and must stay inside it; e.g.
        // timeUs 100,000 skips the earlier probe because it is not above 200,000.
        Bitmap bmp = r.getFrameAtTime(timeUs, android.media.MediaMetadataRetriever.OPTION_CLOSEST);
        if (bmp != null) return bmp;
        bmp = r.getFrameAtTime(timeUs, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
        if (bmp != null) return bmp;
        if (timeUs > 200_000) {
            bmp = r.getFrameAtTime(timeUs - 200_000, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bmp != null) return bmp;
        }
        if (duration > 0 && timeUs + 200_000 < duration) {
            bmp = r.getFrameAtTime(timeUs + 200_000, android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (bmp != null) return bmp;
        }
        return null;
    }

    /** 从内存缓存获取封面 */
    public static Bitmap loadCachedCover(File encFile) {
        synchronized (MEM_COVER_CACHE) {
            // Keyed by absolute path. Recycled entries are removed, so a caller never receives a
            // recycled bitmap from here.
            Bitmap mem = MEM_COVER_CACHE.get(encFile.getAbsolutePath());
            if (mem != null && !mem.isRecycled()) return mem;
            MEM_COVER_CACHE.remove(encFile.getAbsolutePath());
            return null;
        }
    }

    /** 将封面放入内存缓存 */
    public static void putCoverCache(File encFile, Bitmap bmp) {
        // Null is ignored, so a failed extraction is not cached and is retried on the next
        // request.
        if (bmp == null) return;
        synchronized (MEM_COVER_CACHE) {
            MEM_COVER_CACHE.put(encFile.getAbsolutePath(), bmp);
        }
    }

    /**
     * 确保封面存在，异步读取，结果通过 mainHandler 回调
     */
    public static void ensureVideoCover(Context context, File encFile, Executor bgExec,
                                         Handler mainHandler, Consumer<Bitmap> callback) {
        // A cache hit is still delivered through post, so the callback always runs on the
        // handler's thread and never synchronously inside this call.
        Bitmap cached = loadCachedCover(encFile);
        if (cached != null) {
            mainHandler.post(() -> callback.accept(cached));
            return;
        }
        bgExec.execute(() -> {
            // The callback receives null when decryption or frame extraction fails.
            Bitmap bmp = extractVideoCoverBitmap(context, encFile, 0);
            putCoverCache(encFile, bmp);
            mainHandler.post(() -> callback.accept(bmp));
        });
    }

    /** 从 assets 加载默认封面位图（带内存缓存） */
    public static Bitmap loadDefaultCover(Context context, String assetName) {
        // The decode happens outside the lock; if two threads miss on the same asset at once, both
        // decode it and the later put wins. The same map serves loadIcoCover and loadAssetCover,
        // keyed by asset name.
        synchronized (DEFAULT_COVER_CACHE) {
            Bitmap mem = DEFAULT_COVER_CACHE.get(assetName);
            if (mem != null && !mem.isRecycled()) return mem;
        }
        try (InputStream is = context.getAssets().open(assetName)) {
            Bitmap bmp = BitmapFactory.decodeStream(is);
            if (bmp != null) {
                synchronized (DEFAULT_COVER_CACHE) {
                    DEFAULT_COVER_CACHE.put(assetName, bmp);
                }
            }
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 从 assets 的 .ico 文件提取封面：先交给 BitmapFactory，
     * 失败时手动解析 ICO 目录取数据最大的一项。
     */
    public static Bitmap loadIcoCover(Context context, String assetName) {
        synchronized (DEFAULT_COVER_CACHE) {
            Bitmap mem = DEFAULT_COVER_CACHE.get(assetName);
            if (mem != null && !mem.isRecycled()) return mem;
        }
        try (InputStream is = context.getAssets().open(assetName)) {
            // The asset is read fully into memory because both decoders below need the bytes more
            // than once.
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            byte[] data = bos.toByteArray();

            // 尝试1: 直接用 BitmapFactory 解码
            Bitmap bmp = null;
            try {
                // BitmapFactory decodes some ICO files directly; only a null result falls back to
                // parsing the icon directory by hand.
                bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (Exception ignored) {}
            // 尝试2: BitmapFactory 失败 → 手动解析 ICO 目录提取图像数据
            if (bmp == null) {
                bmp = decodeIco(data);
            }
            if (bmp != null) {
                synchronized (DEFAULT_COVER_CACHE) {
                    DEFAULT_COVER_CACHE.put(assetName, bmp);
                }
            }
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** 手动解析 ICO 文件，返回数据量最大的嵌入位图 */
    private static Bitmap decodeIco(byte[] data) {
        // An ICO header is 6 bytes with the image count as little-endian in bytes 4–5. 16-byte
        // directory entries follow from offset 6, e.g. count 2 puts entries at 6 and 22.
        if (data == null || data.length < 6) return null;
        int count = (data[4] & 0xFF) | ((data[5] & 0xFF) << 8);
        if (count <= 0) return null;
        int bestSize = -1;
        int bestOffset = -1;
        for (int i = 0; i < count; i++) {
            int entry = 6 + i * 16;
            if (entry + 16 > data.length) break;
            // bytes 8-11: uint32 LE image data size, bytes 12-15: uint32 LE data offset
            int sizeInfo = readInt32LE(data, entry + 8);
            int offsetInfo = readInt32LE(data, entry + 12);
            // Keeps the largest entry whose data lies wholly inside the array. A size with the
            // high bit set reads as negative and never beats the starting -1.
            if (sizeInfo > bestSize && offsetInfo >= 0 && offsetInfo + sizeInfo <= data.length) {
                bestSize = sizeInfo;
                bestOffset = offsetInfo;
            }
        }
        if (bestOffset < 0) return null;
        // Returns null when no entry fit or BitmapFactory cannot decode the chosen entry's bytes.
        return BitmapFactory.decodeByteArray(data, bestOffset, bestSize);
    }

    private static int readInt32LE(byte[] d, int off) {
        // Little-endian: bytes {0x10,0,0,0} read as 16, and {0,0x01,0,0} as 256.
        return (d[off] & 0xFF) | ((d[off + 1] & 0xFF) << 8)
                | ((d[off + 2] & 0xFF) << 16) | ((d[off + 3] & 0xFF) << 24);
    }

    /** 读取加密音频文件内嵌封面 */
    public static Bitmap getEmbeddedAudioCover(Context context, File encFile) {
        // The whole audio file is decrypted to a timestamped temp file before its embedded picture
        // is read; the finally block deletes it.
        String pwd = AuthUtil.getPassword(context);
        File tmpDir = AesFileUtil.getTempDecryptDir(context);
        if (!tmpDir.exists()) tmpDir.mkdirs();
        File tmpAud = new File(tmpDir, "audio_cover_" + System.currentTimeMillis() + ".mp3");
        android.media.MediaMetadataRetriever r = null;
        try {
            if (!AesFileUtil.decryptFile(encFile, tmpAud, pwd)) return null;
            r = new android.media.MediaMetadataRetriever();
            r.setDataSource(tmpAud.getAbsolutePath());
            // getEmbeddedPicture returns null when the audio has no artwork, and the method then
            // returns null.
            byte[] picData = r.getEmbeddedPicture();
            if (picData != null && picData.length > 0) {
                return BitmapFactory.decodeByteArray(picData, 0, picData.length);
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try { if (r != null) r.release(); } catch (Exception ignored) {}
            if (tmpAud.exists()) tmpAud.delete();
        }
    }

    /**
     * 确保音频封面，异步读取嵌入封面，回退 music.ico
     *
     * @param context 上下文
     * @param encFile 加密音频文件
     * @param bgExec  后台线程
     * @param mainHandler 主线程 Handler
     * @param callback 回调，参数为嵌入封面位图，或默认 music.ico 位图
     */
    public static void ensureAudioCover(Context context, File encFile, Executor bgExec,
                                         Handler mainHandler, Consumer<Bitmap> callback) {
        Bitmap cached = loadCachedCover(encFile);
        if (cached != null) {
            mainHandler.post(() -> callback.accept(cached));
            return;
        }
        bgExec.execute(() -> {
            Bitmap bmp = getEmbeddedAudioCover(context, encFile);
            // Only embedded art is cached per file. The music.ico fallback is kept in
            // DEFAULT_COVER_CACHE instead, so an audio file without artwork is decrypted again on
            // every call.
            if (bmp != null) {
                // Same 512-pixel cap as for video covers, e.g. 1000x1000 artwork becomes 512x512.
                if (bmp.getWidth() > 512 || bmp.getHeight() > 512) {
                    float scale = 512f / Math.max(bmp.getWidth(), bmp.getHeight());
                    Bitmap scaled = Bitmap.createScaledBitmap(bmp,
                            Math.round(bmp.getWidth() * scale), Math.round(bmp.getHeight() * scale), true);
                    if (scaled != bmp) bmp = scaled;
                }
                putCoverCache(encFile, bmp);
            } else {
                bmp = loadIcoCover(context, "music.ico");
            }
            // Copied into an effectively final local so that the lambda can capture it.
            Bitmap finalBmp = bmp;
            mainHandler.post(() -> callback.accept(finalBmp));
        });
    }

    /** 从 assets 加载位图（带内存缓存） */
    public static Bitmap loadAssetCover(Context context, String assetName) {
        // Same lookup and shared cache as loadDefaultCover; a repeat call returns the same bitmap
        // instance unless it was recycled.
        synchronized (DEFAULT_COVER_CACHE) {
            Bitmap mem = DEFAULT_COVER_CACHE.get(assetName);
            if (mem != null && !mem.isRecycled()) return mem;
        }
        try (InputStream is = context.getAssets().open(assetName)) {
            Bitmap bmp = BitmapFactory.decodeStream(is);
            if (bmp != null) {
                synchronized (DEFAULT_COVER_CACHE) {
                    DEFAULT_COVER_CACHE.put(assetName, bmp);
                }
            }
            return bmp;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 确保文件封面（file.png），异步加载，主线程回调
     */
    public static void ensureFileCover(Context context, Executor bgExec,
                                        Handler mainHandler, Consumer<Bitmap> callback) {
        bgExec.execute(() -> {
            // No per-file work is done here: every file gets the same cached file.png bitmap,
            // loaded on bgExec and posted to the handler.
            Bitmap bmp = loadAssetCover(context, "file.png");
            mainHandler.post(() -> callback.accept(bmp));
        });
    }

    /** 获取回收站目录（files/trash） */
    public static File getTrashDir(Context context) {
        // Created on demand, so listTrash, moveToTrash and clearTrash always work against an
        // existing folder.
        File dir = new File(context.getFilesDir(), "trash");
        if (!dir.exists()) dir.mkdirs();
        return dir;
    }

    /** 将文件移动到回收站（删除同名封面）。返回移动的文件数量 */
    public static int moveToTrash(Context context, File f) {
        // Returns the number of regular files moved. Folders are flattened, so the trash holds
        // files only.
        if (f == null || !f.exists()) return 0;
        if (f.isDirectory()) {
            int moved = 0;
            File[] children = f.listFiles();
            if (children != null) {
                // Every child file is moved one by one into the flat trash, including the .cover
                // marker and files without .enc.
                for (File c : children) moved += moveToTrash(context, c);
            }
            // Deleting a folder works only if it is empty, so the folder stays whenever a child
            // could not be moved.
            try { f.delete(); } catch (Exception ignored) {}
            return moved;
        }
        File trash = getTrashDir(context);
        // 删除同名封面文件
        File cover = coverFileOf(f);
        // The side-car cover image is deleted, not moved, before the file itself goes to trash.
        if (cover.exists()) cover.delete();
        // 目标名称保持不变，若冲突则追加后缀
        String base = f.getName();
        File dest = new File(trash, base);
        int idx = 1;
        // The suffix goes before the first dot, e.g. a.jpg.vid.enc → a_1.jpg.vid.enc, then _2, and
        // so on, so the type marker stays intact.
        while (dest.exists()) {
            int dot = base.indexOf('.');
            String name = dot > 0 ? base.substring(0, dot) : base;
            String ext = dot > 0 ? base.substring(dot) : "";
            dest = new File(trash, name + "_" + idx + ext);
            idx++;
        }
        boolean ok = f.renameTo(dest);
        // Returns 1 only if the rename worked; a failed rename leaves the file where it was.
        return ok ? 1 : 0;
    }

    /** 清理旧的 .cover.jpg 孤立文件（封面已改为内存缓存，磁盘缓存不再使用） */
    public static void cleanLegacyCoverFiles(Context context) {
        File base = context.getFilesDir();
        if (base == null || !base.exists()) return;
        cleanLegacyCoverRecursive(base);
    }

    private static void cleanLegacyCoverRecursive(File dir) {
        File[] files = dir.listFiles();
        if (files == null) return;
        for (File f : files) {
            if (f.isDirectory()) {
                cleanLegacyCoverRecursive(f);
            } else if (f.getName().toLowerCase().endsWith(".cover.jpg")) {
                f.delete();
            }
        }
    }

    /** 列出回收站内全部文件（按修改时间从新到旧） */
    public static File[] listTrash(Context context) {
        File dir = getTrashDir(context);
        File[] fs = dir.listFiles();
        if (fs == null) return new File[0];
        // Sorted newest first by lastModified, by comparing b with a.
        Arrays.sort(fs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return fs;
    }

    /** 彻底删除回收站内全部内容，返回删除的数量 */
    public static int clearTrash(Context context) {
        File[] fs = listTrash(context);
        int del = 0;
        for (File f : fs) {
            // Only successful deletes are counted; File.delete fails on any folder that is not
            // empty.
            if (f.delete()) del++;
        }
        return del;
    }

    /** 从回收站恢复到隐藏目录，按类型推断目标目录 */
    public static File restoreFromTrash(Context context, File trashFile) {
        if (trashFile == null || !trashFile.exists()) return null;
        String name = trashFile.getName();
        String lower = name.toLowerCase();
        // The type is read from markers inside the name, checked in the order .vid., .aud.,
        // .file.; anything else, including a plain "cat.enc", goes to hide_images.
        String dirName = lower.contains(".vid.") ? "hide_video" :
                lower.contains(".aud.") ? "hide_audio" :
                        lower.contains(".file.") ? "hide_file" : "hide_images";
        File dest = new File(context.getFilesDir(), dirName);
        // The singular folder is the default. The plural one is used only if the singular is
        // missing and the plural exists; otherwise the singular is created below.
        if (!dest.exists()) {
            // 若目标不存在，尝试复数命名
            String alt = (dirName.equals("hide_video")?"hide_videos":
                    dirName.equals("hide_audio")?"hide_audios":
                            dirName.equals("hide_file")?"hide_files": null);
            if (alt != null) {
                File altDir = new File(context.getFilesDir(), alt);
                if (altDir.exists() && altDir.isDirectory()) dest = altDir;
            }
        }
        if (!dest.exists()) dest.mkdirs();
        // 目标文件名：尽量保持原名，冲突则追加时间戳
        File out = new File(dest, name);
        // On a clash, a millisecond timestamp goes before the first dot, e.g. a.jpg.vid.enc →
        // a_<millis>.jpg.vid.enc.
        if (out.exists()) {
            int dot = name.indexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            long ts = System.currentTimeMillis();
            out = new File(dest, base + "_" + ts + ext);
        }
        // Returns the new location, or null if the rename failed and the file is still in trash.
        boolean ok = trashFile.renameTo(out);
        return ok ? out : null;
    }

    // ===== 导出目录偏好 =====

    /**
     * 导出目录选择回调。
     */
    public interface ExportDirListener {
        /**
         * 选定目录后回调。
         * @param relPath MediaStore 相对路径（如 "Pictures/隐身相册"）
         */
        void onDirSelected(String relPath);
    }

    /**
     * 将加密文件解密并导出到外部公共目录或通过 MediaStore 导出到系统媒体库。
     * @param context 应用上下文
     * @param encFile 加密文件（xxx.ext.vid.enc / xxx.ext.aud.enc / xxx.ext.file.enc / xxx.enc）
     * @param type    导出类型（TYPE_IMAGE/VIDEO/AUDIO/FILE）
     * @param relPath 相对路径，如 "Pictures/隐身相册"
     * @return 是否成功
     */
    public static boolean exportEncFileToSystem(Context context, File encFile, int type, String relPath) {
        if (encFile == null || !encFile.exists()) return false;
        String pwd = context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString("album_password", "123456");
        // 根据加密文件名推断原始文件名（去掉 .enc 和类型标记）
        String encName = encFile.getName();
        // Only a trailing .enc is stripped, so "clip.mp4.vid.enc" becomes "clip.mp4.vid".
        if (encName.endsWith(".enc")) encName = encName.substring(0, encName.length() - 4);
        String displayName;
        String mime;
        int mediaType;
        switch (type) {
            case TYPE_VIDEO:
                // "clip.mp4.vid" gives "clip.mp4" as video/mp4. With no extension, "clip.vid"
                // becomes "clip.mp4" and falls back to video/mp4.
                displayName = stripTypeMarker(encName, ".vid");
                mime = hasExt(displayName) ? mimeOf(displayName) : "video/mp4";
                if (!hasExt(displayName)) displayName += ".mp4";
                mediaType = TYPE_VIDEO;
                break;
            case TYPE_AUDIO:
                // Audio mirrors video: "song.aud" with no extension becomes "song.mp3" with
                // audio/mpeg.
                displayName = stripTypeMarker(encName, ".aud");
                mime = hasExt(displayName) ? mimeOf(displayName) : "audio/mpeg";
                if (!hasExt(displayName)) displayName += ".mp3";
                mediaType = TYPE_AUDIO;
                break;
            case TYPE_FILE:
                // Files keep whatever extension was stored before .file and are always exported as
                // application/octet-stream.
                displayName = stripTypeMarker(encName, ".file");
                mime = "application/octet-stream";
                mediaType = TYPE_FILE;
                break;
            case TYPE_IMAGE:
            default:
                // Image names carry no extension, so .jpg is appended, e.g. "cat.enc" exports as
                // "cat.jpg".
                displayName = encName + ".jpg";
                mime = "image/jpeg";
                mediaType = TYPE_IMAGE;
                break;
        }
        // The decrypted plaintext exists only for the length of the export; finally attempts to
        // delete it on every exit.
        File tmpOut = new File(context.getCacheDir(), "export_" + System.currentTimeMillis() + ".tmp");
        try {
            // 解密到临时文件
            if (!AesFileUtil.decryptFile(encFile, tmpOut, pwd)) return false;
            // 导出到系统媒体库或公共目录
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                return writeViaMediaStore(context, tmpOut, displayName, mime, relPath, mediaType);
            } else {
                return writeToPublicDir(context, tmpOut, displayName, relPath, mediaType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (tmpOut.exists()) tmpOut.delete();
        }
    }

    /** 剥离类型标记后缀，如 xxx.vid -> xxx */
    private static String stripTypeMarker(String name, String marker) {
        // Only a suffix match is stripped, e.g. "clip.mp4.vid" with ".vid" gives "clip.mp4". A
        // name without the marker comes back unchanged.
        return name.endsWith(marker) ? name.substring(0, name.length() - marker.length()) : name;
    }

    /** 判断文件名是否已含扩展名 */
    private static boolean hasExt(String name) {
        // "clip.mp4" counts as having an extension; "clip", ".mp4" and "clip." do not.
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1;
    }

    /** 根据扩展名推断 MIME */
    private static String mimeOf(String name) {
        int dot = name.lastIndexOf('.');
        // Unknown or missing extensions map to application/octet-stream, and .mov and .m4v are
        // reported as video/mp4.
        String ext = dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
        switch (ext) {
            case "mp4": case "m4v": case "mov": return "video/mp4";
            case "mp3": return "audio/mpeg";
            case "m4a": case "aac": return "audio/mp4";
            case "wav": return "audio/wav";
            case "ogg": return "audio/ogg";
            case "flac": return "audio/flac";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "pdf": return "application/pdf";
            default: return "application/octet-stream";
        }
    }

    /**
     * 通过 MediaStore（Android Q+）导出文件。
     * @param relPath  传入 "Pictures/隐身相册" 或 "DCIM/隐身相册" 等
     * @param mediaType 决定使用哪个 MediaStore 集合
     */
    private static boolean writeViaMediaStore(Context ctx, File src, String displayName,
                                               String mime, String relPath, int mediaType) {
        try {
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            cv.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, mime);
            // file 类型统一用 Download 集合；其他类型用各自对应的集合
            Uri collection;
            // Each type is inserted into its own collection, and TYPE_FILE goes to Downloads. The
            // relative path must be valid for that collection or insert may fail and return false.
            switch (mediaType) {
                case TYPE_VIDEO:
                    collection = android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    break;
                case TYPE_AUDIO:
                    collection = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                    break;
                case TYPE_FILE:
                    collection = android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                    break;
                case TYPE_IMAGE:
                default:
                    collection = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    break;
            }
            // The path is normalized first, so "/DCIM/Album/" is stored as "DCIM/Album".
            cv.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, normalizeRelPath(relPath));
            Uri uri = ctx.getContentResolver().insert(collection, cv);
            if (uri == null) return false;
            try (InputStream is = new java.io.FileInputStream(src);
                 java.io.OutputStream os = ctx.getContentResolver().openOutputStream(uri)) {
                // A null output stream returns false without writing anything.
                if (os == null) return false;
                byte[] buf = new byte[8 * 1024];
                int len;
                while ((len = is.read(buf)) > 0) os.write(buf, 0, len);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 写入外部公共存储空间（Android 9 及以下使用此策略）。
     * @param relPath 相对目录路径（如 "Pictures/隐身相册"），顶级目录决定公共目录，其余作为子目录
     */
    private static boolean writeToPublicDir(Context ctx, File src, String displayName,
                                             String relPath, int mediaType) {
        String base;
        try {
            // E.g. "DCIM/Album/Trip" maps to DIRECTORY_DCIM plus "Album/Trip". An unknown top
            // folder such as "Documents" maps to Pictures, with the rest kept as the subfolder.
            String norm = normalizeRelPath(relPath);
            int slash = norm.indexOf('/');
            String top = slash > 0 ? norm.substring(0, slash) : norm;
            String sub = slash > 0 ? norm.substring(slash + 1) : "";
            switch (top.toLowerCase(Locale.ROOT)) {
                case "dcim": base = Environment.DIRECTORY_DCIM; break;
                case "download": case "downloads": base = Environment.DIRECTORY_DOWNLOADS; break;
                case "movies": base = Environment.DIRECTORY_MOVIES; break;
                case "music": base = Environment.DIRECTORY_MUSIC; break;
                default: base = Environment.DIRECTORY_PICTURES; break;
            }
            File dir;
            if (sub.isEmpty()) {
                dir = Environment.getExternalStoragePublicDirectory(base);
            } else {
                dir = new File(Environment.getExternalStoragePublicDirectory(base), sub);
            }
            // A folder that is missing and cannot be created makes the export fail.
            if (!dir.exists() && !dir.mkdirs()) return false;
            File out = new File(dir, displayName);
            try (InputStream is = new java.io.FileInputStream(src);
                 java.io.OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8 * 1024];
                int len;
                while ((len = is.read(buf)) > 0) os.write(buf, 0, len);
            }
            // 旧系统需要刷新媒体库
            android.media.MediaScannerConnection.scanFile(ctx, new String[]{out.getAbsolutePath()}, null, null);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /** 规范化相对路径：去除首尾空白和斜杠 */
    private static String normalizeRelPath(String relPath) {
        // Null, blank or slash-only input falls back to the default Pictures path. Otherwise only
        // the outer slashes are trimmed, e.g. "/DCIM/Album/" gives "DCIM/Album".
        if (relPath == null) return "Pictures/隐身相册";
        String s = relPath.trim();
        while (s.startsWith("/")) s = s.substring(1);
        while (s.endsWith("/")) s = s.substring(0, s.length() - 1);
        if (s.isEmpty()) return "Pictures/隐身相册";
        return s;
    }

    /**
     * 验证导出目录路径是否为用户可见的外部目录（MediaStore 可访问范围内）。
     * 禁止：/data/user/0/*、/data/data/*、/storage/emulated/0/Android/data/包名/*
     * 允许：Pictures/DCIM/Movies/Music/Download 及其子目录
     */
    public static boolean isValidRelativePath(String path) {
        if (path == null) return false;
        String s = path.trim();
        if (s.isEmpty()) return false;
        // 必须在常用公共目录下，不允许应用私有目录
        String lower = s.toLowerCase(Locale.ROOT);
        // Matching ignores case but needs the slash, so "Pictures" alone is rejected while
        // "Pictures/x" passes. "Downloads/" is not in the accepted list.
        if (lower.startsWith("pictures/") || lower.startsWith("dcim/")
                || lower.startsWith("movies/") || lower.startsWith("music/")
                || lower.startsWith("download/")) {
            return true;
        }
        return false;
    }

    /** 显示导出目录选择 Dialog */
    public static void showExportDirDialog(Context context, String title, String[] options,
                                            String defaultDir, ExportDirListener listener) {
        android.content.SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // Read once when the dialog opens; it is only used to prefill the custom input.
        String currentDir = prefs.getString(KEY_EXPORT_DIR, defaultDir);
        // 构建带"自定义..."选项的列表
        String[] items = new String[options.length + 1];
        System.arraycopy(options, 0, items, 0, options.length);
        items[options.length] = context.getString(R.string.export_custom_dir);
        new android.app.AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(items, (dialog, which) -> {
                    if (which < options.length) {
                        String selected = items[which];
                        // Preset choices are saved without checks; only custom input goes through
                        // isValidRelativePath.
                        prefs.edit().putString(KEY_EXPORT_DIR, selected).apply();
                        listener.onDirSelected(selected);
                    } else {
                        // 用户选择"自定义..."，弹出输入框
                        showCustomDirInput(context, title, currentDir, listener);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /** 弹出自定义导出目录输入框 */
    private static void showCustomDirInput(Context context, String title, String defaultVal, ExportDirListener listener) {
        android.widget.EditText et = new android.widget.EditText(context);
        et.setHint(R.string.export_dir_hint);
        et.setText(defaultVal);
        et.setSelection(et.getText().length());
        et.setSingleLine(true);
        // Converts 16 dp to pixels, e.g. density 2.0 gives 32 px of padding.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        et.setPadding(pad, pad, pad, pad);
        new android.app.AlertDialog.Builder(context)
                .setTitle(R.string.export_custom_dir)
                .setView(et)
                .setPositiveButton(R.string.confirm, (d, w) -> {
                    String val = et.getText().toString().trim();
                    // Invalid input shows a toast, and nothing is saved or reported to the
                    // listener.
                    if (isValidRelativePath(val)) {
                        android.content.SharedPreferences prefs =
                                context.getSharedPreferences("config", Context.MODE_PRIVATE);
                        prefs.edit().putString(KEY_EXPORT_DIR, val).apply();
                        listener.onDirSelected(val);
                        d.dismiss();
                    } else {
                        android.widget.Toast.makeText(context,
                                R.string.export_dir_invalid, android.widget.Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * 恢复结果：成功数量与失败列表
     */
    public static final class ReEncResult {
        /**
         * ok counts files re-encrypted by reEncryptForRestore, and failed lists the files it could
         * not convert.
         */
        public int ok = 0;
        public final List<File> failed = new ArrayList<>();
    }

}

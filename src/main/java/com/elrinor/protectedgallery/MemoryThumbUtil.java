/*
 * Produces downscaled thumbnails for gallery files and keeps them in a process-wide LRU cache
 * keyed by absolute path plus requested size. getThumbFromEncFile checks the cache first. Files
 * without an ".enc" suffix are decoded straight from disk through decodePlainThumb. Other files
 * have their key and IV header read through AesFileUtil, the rest decrypted with AES/GCM into
 * memory, and the result decoded from that byte array. Both decode paths size their output with
 * computeSampleSize, and failures on the encrypted path surface as AesDecryptException, whose Type
 * separates a wrong password from a damaged file.
 */
package com.elrinor.protectedgallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 轻量缩略图工具：仅缩略图使用，独立 AES/GCM 解密
 * 采用 FileInputStream + 小块更新模式解密
 */
public class MemoryThumbUtil {
    // -------------------------- 核心常量 --------------------------
    private static final String ALGORITHM = "AES/GCM/NoPadding";
    private static final int GCM_TAG_LENGTH = 16;
    private static final int GCM_IV_LENGTH = 12;

    // 内存缓存池
    private static LruCache<String, Bitmap> memoryCache;

    // 初始化内存缓存：最大容量 = 应用可用内存的 1/8
    static {
        // The heap limit is converted to kilobytes so the cache budget and sizeOf use the same
        // unit; for example, a 256 MB limit gives 262144 KB and a cache of 32768 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Each entry is weighed by its pixel memory in KB, so a 200x200 ARGB_8888 bitmap
                // (160000 bytes) counts as 156.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    // -------------------------- 核心方法 --------------------------
    /**
     * 仅缩略图：从内存缓存/未加密文件/加密文件加载
     *
     * @param encFile       加密文件
     * @param password      密码
     * @param thumbSize     缩略图目标尺寸
     * @return 缩略图 Bitmap
     * @throws AesDecryptException 解密异常
     */
    public static Bitmap getThumbFromEncFile(File encFile, String password, int thumbSize) throws AesDecryptException {
        // 同一文件按不同尺寸请求时各自缓存
        String cacheKey = encFile.getAbsolutePath() + "#" + thumbSize;

        // 1. 优先从内存缓存读取
        Bitmap bitmap = memoryCache.get(cacheKey);
        // Cached bitmaps are handed out shared; if a caller has recycled one, it can no longer be
        // drawn, so it is rebuilt below instead of returned.
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        // 清理已回收的缓存
        if (bitmap != null) {
            memoryCache.remove(cacheKey);
        }

        // 2. 本地图片（非加密）
        if (!encFile.getName().toLowerCase().endsWith(".enc")) {
            bitmap = decodePlainThumb(encFile, thumbSize);
            if (bitmap != null) {
                memoryCache.put(cacheKey, bitmap);
            }
            return bitmap;
        }

        // 3. 加密文件解密【分块读取解密】
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(encFile);

            // 读取 IV
            byte[] iv = new byte[GCM_IV_LENGTH];
            // File layout is the header that AesFileUtil.readKeyAndIv reads (salt and 12-byte IV)
            // followed by the GCM ciphertext with its 16-byte tag at the end.
            SecretKey key = AesFileUtil.readKeyAndIv(fis, password, iv);
            if (key == null) {
                throw new AesDecryptException(AesDecryptException.Type.FILE_CORRUPT, "IV 长度不足，文件截断或损坏", null);
            }

            // GCMParameterSpec takes the tag length in bits, so 16 bytes becomes 128.
            GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH * 8, iv);
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, spec);

            // 使用小缓冲区分块解密
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192]; // 8k 小块
            int len;
            while ((len = fis.read(buffer)) != -1) {
                // update may return null while the cipher holds back output, hence the check;
                // either way the whole plaintext is in memory before decoding starts.
                byte[] out = cipher.update(buffer, 0, len);
                if (out != null) os.write(out);
            }
            // 提交最后一块（GCM 校验）
            byte[] finalOut = cipher.doFinal();
            if (finalOut != null) os.write(finalOut);

            byte[] decryptedData = os.toByteArray();

            // 4. 缩放解码
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass only fills outWidth and outHeight, so the sample size is chosen
            // before any pixels are allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(decryptedData, 0, decryptedData.length, options);
            options.inSampleSize = computeSampleSize(options, thumbSize);
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(decryptedData, 0, decryptedData.length, options);

            if (bitmap != null) {
                memoryCache.put(cacheKey, bitmap);
            }
            return bitmap;

        } catch (BadPaddingException e) {
            throw new AesDecryptException(AesDecryptException.Type.PASSWORD_WRONG, "GCM 校验失败，密码错误或文件被篡改", e);
        } catch (IOException e) {
            throw new AesDecryptException(AesDecryptException.Type.FILE_CORRUPT, "文件读取/截断损坏", e);
        } catch (AesDecryptException e) {
            // 上面已分好类（如 IV 长度不足），原样抛出
            throw e;
        } catch (Exception e) {
            // Catches the remaining checked and runtime failures, such as an unavailable algorithm
            // or a key rejected by init.
            throw new AesDecryptException(AesDecryptException.Type.OTHER, "解密未知异常: " + e.getMessage(), e);
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (Exception ignore) {}
            }
        }
    }

    // 计算缩小比例
    private static int computeSampleSize(BitmapFactory.Options options, int target) {
        // The divisor doubles until both sides fit within target; for 4000x3000 and target 200 it
        // goes 2, 4, 8, 16, 32 and returns 32, giving about 125x93.
        int size = 1;
        int w = options.outWidth;
        int h = options.outHeight;
        while (w / size > target || h / size > target) {
            size *= 2;
        }
        return size;
    }

    // 解码本地未加密图片
    private static Bitmap decodePlainThumb(File file, int thumbSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // A missing or undecodable file leaves the bounds at zero or below, so null is returned
        // and nothing is cached.
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;

        options.inSampleSize = computeSampleSize(options, thumbSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * Carries a Type so callers can react to a wrong password differently from a damaged file
     * without parsing the message.
     */
    public static class AesDecryptException extends Exception {
        public final Type type;

        public AesDecryptException(Type t) {
            super(t.name());
            this.type = t;
        }

        public AesDecryptException(Type t, String msg) {
            super(msg);
            this.type = t;
        }

        public AesDecryptException(Type t, String msg, Throwable tr) {
            super(msg, tr);
            this.type = t;
        }

        public enum Type {
            PASSWORD_WRONG,    // 密码错误
            FILE_CORRUPT,      // 文件损坏
            OTHER
        }
    }

    /** 全局清理缓存 */
    public static void clearCache() {
        // The cache does not override entryRemoved, so evicted bitmaps are dropped from the cache
        // but not recycled.
        memoryCache.evictAll();
    }
}

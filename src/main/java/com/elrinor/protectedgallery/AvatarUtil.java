/*
 * Turns images into a 256-pixel circular PNG kept at one fixed path under the app's files
 * directory. Each time one is written, it records a version number in the shared "config"
 * preferences. Images come either from a Uri, decoded with power-of-two subsampling and
 * centre-cropped by cropCircle, or as a finished bitmap from the crop screen. Both saves write the
 * same file, so each overwrites the last. loadAvatar reads that file back and falls back to a
 * default drawable.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * 头像处理工具类。
 *
 * <p>原图会被裁剪为圆形 PNG（圆外透明），存放在应用私有目录下。</p>
 */
public final class AvatarUtil {

    /** 头像边长（像素） */
    public static final int AVATAR_SIZE = 256;

    private static final String TAG = "AvatarUtil";
    private static final String PREFS = "config";
    private static final String KEY_AVATAR_VERSION = "avatar_version";
    private static final String AVATAR_DIR = "avatars";
    private static final String AVATAR_FILE = "avatar.png";

    private AvatarUtil() {}

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** 头像文件（固定路径），不保证存在 */
    public static File avatarFile(Context context) {
        // Creating the directory is a side effect of merely asking for the path; if creation
        // fails, opening the file for writing throws, and both save methods catch that.
        File dir = new File(context.getFilesDir(), AVATAR_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, AVATAR_FILE);
    }

    /** 当前头像版本号（0 表示未设置） */
    public static int getVersion(Context context) {
        // A missing key reads as 0; every successful save replaces it.
        return prefs(context).getInt(KEY_AVATAR_VERSION, 0);
    }

    private static void bumpVersion(Context context) {
        prefs(context).edit()
                .putInt(KEY_AVATAR_VERSION, (int) System.currentTimeMillis())
                .apply();
    }

    /**
     * 从 Uri 读取位图，裁剪为正方形后保存为圆形头像。
     *
     * @return 是否保存成功
     */
    public static boolean saveFromUri(Context context, Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            // Decodes through the sampled path (it opens the Uri itself), so a large camera photo
            // does not run out of memory.
            Bitmap source = decodeUri(context, uri, AVATAR_SIZE * 8);
            if (source == null) {
                return false;
            }
            Bitmap cropped = cropCircle(source, AVATAR_SIZE);
            // cropCircle always returns a new bitmap, so the decoded source can be freed here.
            source.recycle();

            File dst = avatarFile(context);
            // try-with-resources closes the stream even when compress throws; the catch below then
            // skips bumpVersion and returns false.
            try (FileOutputStream out = new FileOutputStream(dst)) {
                cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            cropped.recycle();
            bumpVersion(context);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "save avatar failed", e);
            return false;
        }
    }

    /**
     * 将位图居中裁剪为正方形并缩放到目标边长，再裁出圆形区域，
     * 圆外区域全透明（ARGB 背景透明）。
     */
    public static Bitmap cropCircle(Bitmap source, int size) {
        int w = source.getWidth();
        int h = source.getHeight();
        int edge = Math.min(w, h);
        // A 3000 by 2000 source gives edge 2000, x 500 and y 0, which keeps the middle square.
        int x = (w - edge) / 2;
        int y = (h - edge) / 2;
        Bitmap square = Bitmap.createBitmap(source, x, y, edge, edge);
        Bitmap scaled = Bitmap.createScaledBitmap(square, size, size, true);
        // The square is freed only when it is a separate copy, so a caller's bitmap is never
        // recycled here.
        if (square != source) {
            square.recycle();
        }

        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // With SRC_IN, the result keeps the bitmap's pixels only where the circle has alpha, so
        // this colour never shows; only the circle's shape and anti-aliased edge matter.
        paint.setColor(0xFF4CAF50);
        float c = size / 2f;
        canvas.drawCircle(c, c, c, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        Rect dst = new Rect(0, 0, size, size);
        canvas.drawBitmap(scaled, dst, dst, paint);
        // A source that is already a square of the target size comes back from both calls above
        // unchanged; it is the caller's bitmap and stays usable.
        if (scaled != source) {
            scaled.recycle();
        }
        return result;
    }

    /**
     * 直接保存已构建好的位图（用于裁剪界面传回的最终头像）。
     *
     * @return 是否保存成功
     */
    public static boolean saveBitmap(Context context, Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        try {
            File dst = avatarFile(context);
            try (FileOutputStream out = new FileOutputStream(dst)) {
                // PNG is lossless and ignores the quality argument; the caller keeps ownership of
                // the bitmap and frees it.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            bumpVersion(context);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "save avatar bitmap failed", e);
            return false;
        }
    }

    /**
     * 从 Uri 解码位图，按采样率控制内存，供裁剪界面使用。
     *
     * @param maxSide 解码后最长边上限（像素）
     */
    public static Bitmap decodeUri(Context context, Uri uri, int maxSide) {
        if (uri == null) {
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the header for the size; a content stream cannot be
            // rewound, so the Uri is opened again for the real decode.
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    return null;
                }
                BitmapFactory.decodeStream(in, null, bounds);
            }
            int w = bounds.outWidth;
            int h = bounds.outHeight;
            if (w <= 0 || h <= 0) {
                return null;
            }
            int sample = 1;
            int longest = Math.max(w, h);
            // For a 4000-pixel longest side and a maxSide of 2048, 4000 / 1 exceeds it, so sample
            // becomes 2, and 4000 / 2 = 2000 stops the loop, decoding about 2000 by 1500.
            while (longest / sample > maxSide) {
                sample *= 2;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    return null;
                }
                // decodeStream returns null for data it cannot decode, which callers treat as a
                // load failure.
                return BitmapFactory.decodeStream(in, null, opts);
            }
        } catch (Exception e) {
            Log.w(TAG, "decode uri failed", e);
            return null;
        }
    }

    /**
     * 将已保存的头像加载到 ImageView；无头像则显示默认人像。
     */
    public static void loadAvatar(Context context, ImageView target) {
        File file = avatarFile(context);
        if (file.exists()) {
            // A file that exists but cannot be decoded also falls through to the default image.
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap != null) {
                target.setImageBitmap(bitmap);
                return;
            }
        }
        target.setImageResource(R.drawable.ic_person);
    }
}

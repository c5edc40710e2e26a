/*
 * Static helpers that choose the storage or media runtime permission for the device's API level,
 * then check or request it. From API 33 the helpers use the per-type READ_MEDIA_* permissions;
 * below that, reads use READ_EXTERNAL_STORAGE and writes use WRITE_EXTERNAL_STORAGE. Each request
 * passes its own request code, so the activity's permission result callback can tell which request
 * was answered. Export counts as granted from API 29 without a check.
 */
package com.elrinor.protectedgallery;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtil {

    /**
     * Distinct request codes, compared against the code delivered to the activity's permission
     * result callback.
     */
    public static final int REQUEST_IMAGE_PERM = 1001;
    public static final int REQUEST_VIDEO_PERM = 1002;

    public static final int REQUEST_FILE_PERM  = 1003;
    public static final int REQUEST_AUDIO_PERM = 1004;

    /** 图库保险箱：保存文件到公共媒体目录时的“写权限” */
    public static final int REQUEST_WRITE_MEDIA_PERM = 1005;

    /** 恢复/导出：写权限（仅 Android 9 及以下需要） */
    public static final int REQUEST_EXPORT_PERM = 1006;

    /**
     * Media type codes accepted by the write-media helpers.
     */
    public static final int MEDIA_TYPE_IMAGE = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;


    /**
     * Any unrecognised media type falls through to the image permission.
     */
    private static String writePermFor(int mediaType) {
        // API 33 及以上没有写媒体权限，改用对应的读媒体权限
        switch (mediaType) {
            case MEDIA_TYPE_VIDEO:
                return Manifest.permission.READ_MEDIA_VIDEO;
            case MEDIA_TYPE_AUDIO:
                return Manifest.permission.READ_MEDIA_AUDIO;
            case MEDIA_TYPE_IMAGE:
            default:
                return Manifest.permission.READ_MEDIA_IMAGES;
        }
    }

    /**
     * 是否有“写公共媒体目录”的权限。
     * - API < 33：WRITE_EXTERNAL_STORAGE
     * - API >= 33：READ_MEDIA_IMAGES / READ_MEDIA_VIDEO / READ_MEDIA_AUDIO
     */
    public static boolean hasWriteMediaPermission(Activity act, int mediaType) {
        // TIRAMISU is API 33, where the per-type media permissions begin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(act, writePermFor(mediaType))
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(act, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }

    /** 申请“写公共媒体目录”权限 */
    public static void requestWriteMediaPermission(Activity act, int mediaType) {
        String[] perms;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[]{ writePermFor(mediaType) };
        } else {
            perms = new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE };
        }
        // Asynchronous: the user's answer comes back to the activity's result callback with
        // REQUEST_WRITE_MEDIA_PERM.
        ActivityCompat.requestPermissions(act, perms, REQUEST_WRITE_MEDIA_PERM);
    }

    public static boolean hasImagePermission(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(act,
                    Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(act,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static void requestImagePermission(Activity act) {
        String[] perms;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[]{ Manifest.permission.READ_MEDIA_IMAGES };
        } else {
            perms = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE };
        }
        // The result arrives later in the activity callback under REQUEST_IMAGE_PERM.
        ActivityCompat.requestPermissions(act, perms, REQUEST_IMAGE_PERM);
    }

    public static boolean hasVideoPermission(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(act,
                    Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(act,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static void requestVideoPermission(Activity act) {
        String[] perms;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[]{ Manifest.permission.READ_MEDIA_VIDEO };
        } else {
            perms = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE };
        }
        // The result arrives later in the activity callback under REQUEST_VIDEO_PERM.
        ActivityCompat.requestPermissions(act, perms, REQUEST_VIDEO_PERM);
    }

    public static boolean hasAudioPermission(Activity act) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(act,
                    Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(act,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static void requestAudioPermission(Activity act) {
        String[] perms;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[]{ Manifest.permission.READ_MEDIA_AUDIO };
        } else {
            perms = new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE };
        }
        // The result arrives later in the activity callback under REQUEST_AUDIO_PERM.
        ActivityCompat.requestPermissions(act, perms, REQUEST_AUDIO_PERM);
    }

    // 文件类型：API 33 及以上沿用音频权限
    public static boolean hasFilePermission(Activity act) {
        // Matches requestFilePermission, so a granted request makes this check pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return ContextCompat.checkSelfPermission(act,
                    Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(act,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static void requestFilePermission(Activity act) {
        String[] perms;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            perms = new String[] { Manifest.permission.READ_MEDIA_AUDIO };
        } else {
            perms = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
        }
        // Uses its own request code even though on API 33 and up the permission is the same as the
        // audio one.
        ActivityCompat.requestPermissions(act, perms, REQUEST_FILE_PERM);
    }

    /**
     * 恢复/导出：
     * - Android 10+：视为可写
     * - Android 9 及以下：需要 WRITE_EXTERNAL_STORAGE
     */
    public static boolean hasExportWritePermission(Activity act) {
        // Q is API 29; from there this returns true without asking the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            // Android 9 及以下以 WRITE_EXTERNAL_STORAGE 为准
            return ContextCompat.checkSelfPermission(
                    act,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) == PackageManager.PERMISSION_GRANTED;
        }
    }

    /** 申请 WRITE_EXTERNAL_STORAGE，用于恢复/导出 */
    public static void requestExportPermission(Activity act) {
        // Always requests WRITE_EXTERNAL_STORAGE regardless of API level; the answer arrives under
        // REQUEST_EXPORT_PERM.
        ActivityCompat.requestPermissions(
                act,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                REQUEST_EXPORT_PERM
        );
    }
}

/*
 * Tracks whether the user holds a lifetime membership and enforces per-category import quotas for
 * free users. Membership is a single boolean in the private "config" SharedPreferences, read by
 * isVip and written by activateVip. Usage is measured by walking two candidate hidden directories
 * per category under the app's files directory and counting matching files. canImport compares
 * that count plus the requested amount with the category limit. showUpgradeDialog shows usage for
 * all four categories, and its upgrade button leads through startPurchase to activateVip.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * 终身会员管理器
 * <p>
 * - VIP 状态存储在 SharedPreferences{@value #PREFS_NAME}
 * - 免费用户按文件夹类型（IMAGE/AUDIO/VIDEO/FILE）限额
 */
public final class VipManager {

    // ==================== 限额常量 ====================
    public static final int LIMIT_IMAGE = 200;  // 图片
    public static final int LIMIT_AUDIO = 20;   // 音频
    public static final int LIMIT_VIDEO = 20;   // 视频
    public static final int LIMIT_FILE  = 100;   // 文件

    /**
     * Category codes are contiguous from 0 to 3, which showUpgradeDialog relies on when it
     * range-checks limitType against TYPE_IMAGE..TYPE_FILE.
     */
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_FILE  = 3;

    /** 会员价格（元） */
    public static final int PRICE_YUAN = 28;

    private static final String PREFS_NAME = "config";
    private static final String KEY_IS_VIP  = "is_vip";

    private VipManager() {}

    /**
     * Every read and write goes through this private file, so isVip sees a value as soon as
     * activateVip has applied it in memory.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 查询当前是否 VIP */
    public static boolean isVip(Context ctx) {
        // Defaults to false, so a fresh install or a cleared preference file counts as a free
        // user.
        return prefs(ctx).getBoolean(KEY_IS_VIP, false);
    }

    /** 开通终身会员 */
    public static void activateVip(Context ctx) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following isVip call already returns true.
        prefs(ctx).edit().putBoolean(KEY_IS_VIP, true).apply();
    }

    /** 类型名称 */
    public static String typeName(Context ctx, int type) {
        switch (type) {
            case TYPE_IMAGE: return ctx.getString(R.string.vip_quota_image);
            case TYPE_AUDIO: return ctx.getString(R.string.vip_quota_audio);
            case TYPE_VIDEO: return ctx.getString(R.string.vip_quota_video);
            case TYPE_FILE:  return ctx.getString(R.string.vip_quota_file);
            // An unknown type yields an empty label rather than throwing.
            default:         return "";
        }
    }

    /** 获取某个类型对应的限额 */
    public static int getLimit(int type) {
        switch (type) {
            case TYPE_IMAGE: return LIMIT_IMAGE;
            case TYPE_AUDIO: return LIMIT_AUDIO;
            case TYPE_VIDEO: return LIMIT_VIDEO;
            case TYPE_FILE:  return LIMIT_FILE;
            // An unknown type gets no effective cap, so canImport never blocks it.
            default:         return Integer.MAX_VALUE;
        }
    }

    /** 获取某类对应的隐藏存储目录名 */
    private static String[] dirNamesForType(int type) {
        // Two spellings are scanned per category; countByType walks both and sums what it finds.
        switch (type) {
            case TYPE_IMAGE: return new String[]{"hide_images", "hide_image"};
            case TYPE_AUDIO: return new String[]{"hide_audio", "hide_audios"};
            case TYPE_VIDEO: return new String[]{"hide_video", "hide_videos"};
            case TYPE_FILE:  return new String[]{"hide_file", "hide_files"};
            default:         return new String[0];
        }
    }

    /** 统计指定类型目录下文件数（递归子目录） */
    public static int countByType(Context ctx, int type) {
        // Files are collected as absolute paths in a set, so the result is the number of distinct
        // matching paths across both directories.
        Set<String> total = new HashSet<>();
        for (String d : dirNamesForType(type)) {
            File dir = new File(ctx.getFilesDir(), d);
            // Only TYPE_IMAGE uses the broader extension rule in collectFiles; audio, video and
            // file types all take the ".enc"-only branch.
            collectFiles(dir, type == TYPE_IMAGE, total);
        }
        return total.size();
    }

    /** 递归收集指定类型的文件 */
    private static void collectFiles(File dir, boolean imgOrFile, Set<String> total) {
        // A directory that was never created simply contributes nothing, so a new user counts 0.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return;
        File[] files = dir.listFiles();
        // listFiles returns null on an I/O error or missing permission; that directory is then
        // skipped instead of failing the count.
        if (files == null) return;
        for (File f : files) {
            // Subdirectories are walked recursively, with the same matching rule at every depth.
            if (f.isDirectory()) { collectFiles(f, imgOrFile, total); continue; }
            String n = f.getName().toLowerCase();
            boolean match;
            if (imgOrFile) {
                // Cover images, ".dur" files and rich-text notes are excluded; of the rest, only
                // .enc, .jpg, .jpeg and .png count. For example, "a.cover.jpg" is rejected even
                // though it ends in ".jpg".
                match = !n.endsWith(".cover") && !n.endsWith(".cover.jpg")
                        && !n.endsWith(".dur") && !EncFileAdapter.isRichTextNote(f)
                        && (n.endsWith(".enc") || n.endsWith(".jpg") || n.endsWith(".jpeg") || n.endsWith(".png"));
            } else {
                // Only encrypted ".enc" entries count here, again excluding rich-text notes.
                match = n.endsWith(".enc") && !EncFileAdapter.isRichTextNote(f);
            }
            if (match) total.add(f.getAbsolutePath());
        }
    }

    /**
     * 判断 count 个本类型文件是否可以导入
     * <p>VIP 用户：永远可导入。免费用户：当前数量 + count <= 限额。
     */
    public static boolean canImport(Context ctx, int type, int count) {
        // A zero or negative request is always allowed, without reading preferences or scanning
        // the disk.
        if (count <= 0) return true;
        if (isVip(ctx)) return true;
        // Example: a free user with 195 images can import 5 (195 + 5 = 200 <= 200) but not 6 (201
        // > 200).
        int current = countByType(ctx, type);
        return current + count <= getLimit(type);
    }

    /**
     * 弹出升级对话框
     *
     * @param ctx       上下文
     * @param limitType 触发限额的类型（不在 TYPE_IMAGE~TYPE_FILE 范围内时不显示超限提示）
     */
    public static void showUpgradeDialog(final Context ctx, int limitType) {
        // A member gets a toast instead of the dialog, so the usage scan below only runs for free
        // users.
        if (isVip(ctx)) {
            Toast.makeText(ctx, R.string.vip_already, Toast.LENGTH_SHORT).show();
            return;
        }

        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        View dialogView = LayoutInflater.from(ctx).inflate(R.layout.dialog_vip_upgrade, null);

        // 当前用量
        final int imgCount  = countByType(ctx, TYPE_IMAGE);
        final int audCount  = countByType(ctx, TYPE_AUDIO);
        final int vidCount  = countByType(ctx, TYPE_VIDEO);
        final int fileCount = countByType(ctx, TYPE_FILE);

        // Each row shows "current / limit", e.g. "37 / 200" for images.
        setUsage(dialogView, R.id.tvVipImgUsage,   imgCount,  LIMIT_IMAGE);
        setUsage(dialogView, R.id.tvVipAudioUsage, audCount,  LIMIT_AUDIO);
        setUsage(dialogView, R.id.tvVipVideoUsage, vidCount,  LIMIT_VIDEO);
        setUsage(dialogView, R.id.tvVipFileUsage,  fileCount, LIMIT_FILE);

        // The exceed line stays in its layout-defined state unless limitType is one of the four
        // categories; that category is counted again here for the message.
        if (limitType >= TYPE_IMAGE && limitType <= TYPE_FILE) {
            TextView tv = dialogView.findViewById(R.id.tvVipExceed);
            tv.setVisibility(View.VISIBLE);
            tv.setText(ctx.getString(R.string.vip_quota_exceed,
                    typeName(ctx, limitType), getLimit(limitType),
                    countByType(ctx, limitType)));
        }

        final AlertDialog dialog = new AlertDialog.Builder(ctx)
                .setView(dialogView)
                .setCancelable(true)
                .create();

        // The upgrade dialog is dismissed before the payment confirmation opens, so the two never
        // stack.
        dialogView.findViewById(R.id.btnVipUpgrade).setOnClickListener(v -> {
            dialog.dismiss();
            startPurchase(ctx);
        });
        dialogView.findViewById(R.id.btnVipCancel)
                .setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private static void setUsage(View parent, int textViewId, int current, int limit) {
        TextView tv = parent.findViewById(textViewId);
        // Plain string concatenation, e.g. current 3 and limit 20 give "3 / 20".
        tv.setText(current + " / " + limit);
    }

    /** 支付流程：确认后直接开通会员 */
    private static void startPurchase(Context ctx) {
        // Shows the price from PRICE_YUAN in the confirmation message. The positive button calls
        // activateVip and shows a success toast; the negative button has no listener and only
        // closes the dialog.
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.vip_confirm_pay_title)
                .setMessage(ctx.getString(R.string.vip_confirm_pay_msg, PRICE_YUAN))
                .setPositiveButton(R.string.vip_confirm_pay_ok, (d, w) -> {
                    // 模拟支付成功
                    activateVip(ctx);
                    Toast.makeText(ctx, R.string.vip_upgrade_success, Toast.LENGTH_LONG).show();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}

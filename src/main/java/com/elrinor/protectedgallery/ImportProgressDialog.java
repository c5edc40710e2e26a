/*
 * Shows a modal progress dialog that the user cannot cancel while several files import, and maps
 * each file's phase progress onto one 0–100 bar. show must run on the UI thread. update and
 * dismiss post to a main-looper handler, so they can be called from worker threads, while
 * dismissNow runs directly on the calling thread. phaseProgress turns an ImageUtil import phase
 * into the fraction of one file that is done, ready to pass to update.
 */
package com.elrinor.protectedgallery;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 导入照片/视频时使用的进度对话框
 */
public class ImportProgressDialog {
    
    // 单个文件导入过程中各阶段对应的进度占比
    private static final float SUB_START     = 0.15f;   // 阶段起始
    /**
     * The fraction of one file's share of the bar reached after each phase.
     */
    private static final float SUB_TRANSCODE = 0.55f;   // 转码完成
    private static final float SUB_ENCRYPT   = 0.85f;   // 拷贝+加密完成


    private final Context context;
    /**
     * Clamped to at least 1 so the division in update never divides by zero.
     */
    private final int total;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Dialog dialog;
    private TextView tvTitle;
    private TextView tvFile;
    private TextView tvStatus;
    private ProgressBar bar;
    /**
     * Starts at -1 so the first update always sets the bar.
     */
    private int lastPercent = -1;

    public ImportProgressDialog(Context context, int total) {
        this.context = context;
        this.total = Math.max(total, 1);
    }

    /** 显示对话框（可重复调用：若已显示则不再创建新窗口） */
    public void show() {
        // A call while the dialog is showing does nothing; after a dismiss, a new dialog is built.
        if (dialog != null && dialog.isShowing()) return;

        Dialog d = new Dialog(context, R.style.ImportProgressDialogTheme);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_import_progress, null);

        tvTitle  = view.findViewById(R.id.tvImportTitle);
        tvFile   = view.findViewById(R.id.tvImportFile);
        tvStatus = view.findViewById(R.id.tvImportStatus);
        bar      = view.findViewById(R.id.pbImportBar);

        // 初始文案
        tvTitle.setText(context.getString(R.string.import_progress_title, 0, total));
        tvFile.setText("");
        tvStatus.setText(context.getString(R.string.import_progress_hint));
        bar.setMax(100);
        bar.setProgress(0);

        d.setContentView(view);

        // 不允许用户取消
        d.setCancelable(false);
        d.setCanceledOnTouchOutside(false);

        Window window = d.getWindow();
        if (window != null) {
            // 去掉默认背景
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // 背景变暗
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.45f);
            window.setGravity(Gravity.CENTER);
            // 大小自适应内容
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        dialog = d;
        // If show fails, dialog stays null, so later update calls return early and do nothing.
        try {
            dialog.show();
        } catch (Throwable ignored) {
            // 万一 Activity 已销毁等情况，避免崩溃
            dialog = null;
        }
    }

    /**
     * 更新进度
     * @param index        当前第几个文件（1~total）
     * @param fileName     当前文件名，可为 null（表示不更新）
     * @param statusText   当前阶段文案（如“正在加密…”），可为 null（不更新）
     * @param phaseProgress 0~1（本阶段进度）
     */
    public void update(final int index, final String fileName,
                       final String statusText, final float phaseProgress) {
        // Out-of-range input is clamped before posting, for example index 0 to 1 and phase 1.3 to
        // 1.
        final int safeIndex = Math.max(1, Math.min(index, total));
        final float safePhase = Math.max(0f, Math.min(phaseProgress, 1f));

        handler.post(() -> {
            // Updates that arrive after a dismiss, or after a failed show, are ignored.
            if (dialog == null || !dialog.isShowing()) return;

            if (tvTitle != null) {
                tvTitle.setText(
                        context.getString(R.string.import_progress_title, safeIndex, total)
                );
            }
            if (fileName != null && tvFile != null) {
                tvFile.setText(fileName);
            }
            if (statusText != null && tvStatus != null) {
                tvStatus.setText(statusText);
            }
            if (bar != null) {
                // Example: total 4, index 3, phase 0.55 gives (2 + 0.55) / 4 = 0.6375, which
                // rounds to 64%.
                float globalP = (safeIndex - 1 + safePhase) / total;
                int percent = Math.round(Math.max(0f, Math.min(globalP, 1f)) * 100f);
                // setProgress is skipped when the rounded percent is unchanged.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    bar.setProgress(percent);
                }
            }
        });
    }

    /** 关闭对话框（会切回主线程），结束后执行 onDismiss（仍在主线程）。 */
    public void dismiss(final Runnable onDismiss) {
        // Going through the same handler keeps the order, so updates posted earlier are applied
        // before the dialog closes.
        handler.post(() -> {
            dismissNow();
            if (onDismiss != null) onDismiss.run();
        });
    }

    /** 主线程上立即关闭，不再额外切线程 */
    public void dismissNow() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Throwable ignored) {
        }
        // Cleared even if dismiss threw, so the next show builds a new dialog.
        dialog = null;
    }


    /**
     * For example, IMPORT_PHASE_TRANSCODE gives 0.55 and IMPORT_PHASE_ENCRYPT gives 0.85, while
     * the copy phase or any unknown value gives 0.15.
     */
    public static float phaseProgress(int phaseOrdinal) {
        switch (phaseOrdinal) {
            case ImageUtil.IMPORT_PHASE_TRANSCODE: return SUB_TRANSCODE;
            case ImageUtil.IMPORT_PHASE_ENCRYPT: return SUB_ENCRYPT;
            case ImageUtil.IMPORT_PHASE_COPY:
            default: return SUB_START;
        }
    }
}

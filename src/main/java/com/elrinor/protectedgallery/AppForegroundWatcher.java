/*
 * Counts started activities and, 700 ms after the count drops to zero, treats the app as
 * backgrounded: it stops shared audio playback and deletes the registered external temp files. A
 * start during that delay cancels the pending check, so moving between activities does not set off
 * cleanup. The foreground flag limits cleanup to once per trip to the background.
 */
package com.elrinor.protectedgallery;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/**
 * 全局前后台观察：统一监听 Activity 生命周期，在应用退到后台时停止音频播放并清理本应用的外部临时文件。
 */
public class AppForegroundWatcher implements Application.ActivityLifecycleCallbacks {
    // 后台判定参数：BACKGROUND_DELAY_MS 用于消抖短暂页面切换，
    // startedCount/foreground 用于识别“真正退到后台”这一状态，防止重复触发清理。
    private static final long BACKGROUND_DELAY_MS = 700L;

    /**
     * Main-looper handler, so the delayed check runs on the same thread as the lifecycle
     * callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable backgroundCheck = this::confirmBackground;
    private int startedCount = 0;
    private boolean foreground = false;

    @Override public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // 进入可见态：任一 Activity start 即视为应用在前台，并取消待执行的后台清理任务。
        startedCount++;
        handler.removeCallbacks(backgroundCheck);
        foreground = true;
    }

    @Override public void onActivityResumed(@NonNull Activity activity) { }
    @Override public void onActivityPaused(@NonNull Activity activity) { }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // 离开可见态：最后一个 Activity stop 后延迟判定是否真正退到后台，避免页面切换导致的误触发清理。
        startedCount--;
        // Clamped so an extra stop without a matching start cannot push the count negative and
        // keep it from reaching zero later.
        if (startedCount < 0) startedCount = 0;
        if (startedCount == 0) {
            handler.removeCallbacks(backgroundCheck);
            // Any earlier pending check is dropped, which restarts the 700 ms window.
            handler.postDelayed(backgroundCheck, BACKGROUND_DELAY_MS);
        }
    }

    @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }
    @Override public void onActivityDestroyed(@NonNull Activity activity) { }

    private void confirmBackground() {
        // 后台清理：只在确认“真正离开前台”后停止播放并清理临时文件。
        if (startedCount == 0 && foreground) {
            // Cleared first, so a later check before the next start does nothing.
            foreground = false;
            AudioPlaybackManager.get().stop();
            AudioPlaybackManager.get().cleanupExternalTempFiles();
        }
    }
}

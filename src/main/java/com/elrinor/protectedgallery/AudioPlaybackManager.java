/*
 * Lazily created singleton that plays one decrypted plain audio file at a time through MediaPlayer
 * and owns that file: the file is deleted when playback stops, is replaced, or fails to start.
 * Pages attach state, progress and replay-count listeners. Every notification is posted to the
 * main thread and reads the listener when it runs, so clearing a listener stops later updates.
 * Looping replays the track on completion up to a replay limit. A separate set holds external temp
 * files that cleanupExternalTempFiles deletes together.
 */
package com.elrinor.protectedgallery;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** 全局音频播放管理器（单例），在多个页面之间共享播放状态。 */
public class AudioPlaybackManager {

    /**
     * volatile is required for the double-checked locking in get() to publish a fully built
     * instance.
     */
    private static volatile AudioPlaybackManager instance;

    public interface OnStateChangeListener {
        void onStateChanged(String currentTitle, boolean isPlaying);
    }

    public interface OnProgressListener {
        void onProgress(int positionMs, int durationMs);
    }

    public interface OnReplayCountListener {
        void onReplayCountChanged(int replayCount);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    /**
     * Plain file currently being played; stopInternal deletes it.
     */
    private File plainFile;
    private String currentTitle;
    private OnStateChangeListener listener;
    private OnProgressListener progressListener;
    private Runnable progressRunnable;
    /**
     * Replays done since the current play started; reset on each play and stop.
     */
    private int replayCount = 0;
    /**
     * 0 means unlimited replays; setReplayLimit clamps negatives to 0.
     */
    private int replayLimit = 0;
    private boolean loopEnabled = true;
    /**
     * Cached after prepare(); 0 when nothing is loaded.
     */
    private int duration = 0;
    private boolean isPaused = false;
    private OnReplayCountListener replayCountListener;
    /**
     * Accessed only inside blocks synchronized on the set itself.
     */
    private final Set<File> externalTempFiles = new HashSet<>();

    private AudioPlaybackManager() {
    }

    public static AudioPlaybackManager get() {
        if (instance == null) {
            synchronized (AudioPlaybackManager.class) {
                if (instance == null) {
                    instance = new AudioPlaybackManager();
                }
            }
        }
        return instance;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Sends an update at once when something is loaded, so a page attaching mid-track or while
     * paused shows the position without waiting for a 500 ms tick.
     */
    public void setOnProgressListener(OnProgressListener listener) {
        this.progressListener = listener;
        if (listener != null && (isPlaying() || isPaused())) {
            mainHandler.post(() -> listener.onProgress(getCurrentPosition(), getDuration()));
        }
    }

    public void setOnReplayCountListener(OnReplayCountListener listener) {
        this.replayCountListener = listener;
        if (listener != null && (isPlaying() || isPaused())) {
            mainHandler.post(() -> listener.onReplayCountChanged(replayCount));
        }
    }

    public boolean isLoopEnabled() {
        return loopEnabled;
    }

    public void setLoopEnabled(boolean loop) {
        this.loopEnabled = loop;
    }

    public void setReplayLimit(int limit) {
        this.replayLimit = Math.max(0, limit);
    }

    public int getReplayLimit() {
        return replayLimit;
    }

    public int getReplayCount() {
        return replayCount;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public boolean isPaused() {
        return player != null && isPaused;
    }

    public String getCurrentTitle() {
        return currentTitle;
    }

    /**
     * Prefers the value cached at prepare, then asks the player, or gives 0 with no player.
     */
    public int getDuration() {
        if (duration > 0) return duration;
        return player != null ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    /**
     * The update reports the requested position rather than reading it back, since MediaPlayer
     * seeks asynchronously.
     */
    public void seekTo(int ms) {
        if (player != null) {
            player.seekTo(ms);
            // 任务执行时再检查监听器：页面暂停时已被清空
            mainHandler.post(() -> {
                if (progressListener != null)
                    progressListener.onProgress(ms, getDuration());
            });
        }
    }

    /**
     * Acts only while actually playing; pausing also stops the progress ticks.
     */
    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            isPaused = true;
            stopProgressUpdates();
            notifyState();
        }
    }

    /**
     * Acts only after pause(); progress ticks start again.
     */
    public void resume() {
        if (player != null && isPaused) {
            player.start();
            isPaused = false;
            startProgressUpdates();
            notifyState();
        }
    }

    /**
     * Replaces any current playback. A null or missing file only notifies listeners and leaves the
     * old playback running.
     */
    public void play(File plainFile, String title) {
        if (plainFile == null || !plainFile.exists()) {
            notifyState();
            return;
        }
        // 重播同一临时文件时，停止旧播放不能删掉它
        if (plainFile.equals(this.plainFile)) this.plainFile = null;
        // The old player is released and its file deleted before the new one is prepared, so
        // player is null during preparation.
        stopInternal();
        MediaPlayer newPlayer = new MediaPlayer();
        try {
            newPlayer.setDataSource(plainFile.getAbsolutePath());
            newPlayer.setOnCompletionListener(mp -> {
                // player == mp ties replays to the current player. With a limit of 2 the track
                // plays 3 times: completions at count 0 and 1 replay it, and the third sees 2 < 2
                // false and stops.
                if (loopEnabled && player == mp) {
                    // 重复播放N次：0=无限, >0=限制次数
                    if (replayLimit == 0 || replayCount < replayLimit) {
                        replayCount++;
                        notifyReplayCount();
                        mp.seekTo(0);
                        mp.start();
                        return;
                    }
                }
                stop();
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            newPlayer.setOnErrorListener((mp, what, extra) -> {
                stop();
                return true;
            });
            newPlayer.prepare();
            // Clamped because getDuration returns a negative value when the length is unknown.
            duration = Math.max(0, newPlayer.getDuration());
            newPlayer.start();
            isPaused = false;
            replayCount = 0;
            notifyReplayCount();
            startProgressUpdates();
        } catch (Exception e) {
            e.printStackTrace();
            try { newPlayer.release(); } catch (Exception ignored) {}
            // The new plain file is deleted here because it was never stored in this.plainFile,
            // where stopInternal would find it.
            safeDelete(plainFile);
            notifyState();
            return;
        }
        // Fields are set only after start succeeds, so a failed play leaves the manager empty.
        this.player = newPlayer;
        this.plainFile = plainFile;
        this.currentTitle = title;
        notifyState();
    }

    public void stop() {
        stopInternal();
        notifyState();
    }

    /** 登记外部存储中的解密临时文件。 */
    public void registerExternalTempFile(File tmpFile) {
        // Null is ignored, and the set keeps a file registered twice only once.
        if (tmpFile == null) return;
        synchronized (externalTempFiles) { externalTempFiles.add(tmpFile); }
    }

    /** 清理所有登记的外部存储解密临时文件（进入后台时调用）。 */
    public void cleanupExternalTempFiles() {
        synchronized (externalTempFiles) {
            // Only registered files are deleted; the file currently playing is tracked separately
            // and is left alone.
            for (File f : externalTempFiles) safeDelete(f);
            externalTempFiles.clear();
        }
    }

    /**
     * Resets all playback state, releases the old player, deletes its plain file and clears the
     * title. It does not notify, so play() can notify once after loading.
     */
    private void stopInternal() {
        stopProgressUpdates();
        duration = 0;
        isPaused = false;
        replayCount = 0;
        MediaPlayer oldPlayer = player;
        // Cleared before release so callbacks comparing against player no longer match the old
        // one.
        player = null;
        if (oldPlayer != null) {
            try {
                if (oldPlayer.isPlaying())
                    oldPlayer.stop();
            } catch (Exception ignored) {
            }
            try {
                oldPlayer.release();
            } catch (Exception ignored) {
            }
        }
        File oldFile = plainFile;
        plainFile = null;
        safeDelete(oldFile);
        currentTitle = null;
    }

    /**
     * Failures are swallowed; a file that cannot be deleted is left in place.
     */
    private void safeDelete(File file) {
        try {
            if (file != null && file.exists())
                file.delete();
        } catch (Exception ignored) {
        }
    }

    private void notifyState() {
        // Values are captured now, so the posted task reports the state at call time, not when it
        // runs.
        String title = currentTitle;
        boolean playing = isPlaying();
        mainHandler.post(() -> {
            if (listener != null)
                listener.onStateChanged(title, playing);
        });
    }

    private void notifyReplayCount() {
        int count = replayCount;
        mainHandler.post(() -> {
            if (replayCountListener != null)
                replayCountListener.onReplayCountChanged(count);
        });
    }

    private void startProgressUpdates() {
        stopProgressUpdates();
        // Ticks every 500 ms on the main thread and stops rescheduling once nothing is playing.
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isPlaying()) return;
                if (progressListener != null) {
                    progressListener.onProgress(getCurrentPosition(), getDuration());
                }
                mainHandler.postDelayed(this, 500);
            }
        };
        // The first tick runs on the next main-loop pass, not synchronously.
        mainHandler.post(progressRunnable);
    }

    private void stopProgressUpdates() {
        if (progressRunnable != null) {
            mainHandler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }
}

/*
 * Static dispatcher that releases an object according to its type: close for AutoCloseable, an
 * orderly shutdown for executors, recycle for TypedArray, release for the two media classes.
 * Checks run in order and the first match wins. Any other object, including null, gets an
 * IllegalArgumentException.
 */
package com.elrinor.protectedgallery;

import android.content.res.TypedArray;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/** 统一资源释放门面：工具类通过本类关闭资源。 */
public final class ResourceCloser {
    private ResourceCloser() { }

    public static void close(Object resource) throws Exception {
        // 资源释放分发入口：按资源类型选择对应的关闭、回收或释放方式。
        if (resource instanceof AutoCloseable) {
            ((AutoCloseable) resource).close();
            return;
        }
        if (resource instanceof ExecutorService) {
            shutdownExecutor((ExecutorService) resource);
            return;
        }
        if (resource instanceof TypedArray) {
            ((TypedArray) resource).recycle();
            return;
        }
        if (resource instanceof MediaMetadataRetriever) {
            ((MediaMetadataRetriever) resource).release();
            return;
        }
        if (resource instanceof MediaDrm) {
            ((MediaDrm) resource).release();
            return;
        }
        unsupported(resource);
    }

    private static void shutdownExecutor(ExecutorService executor) {
        // The common pool is shared by the whole process, so it is never shut down here.
        if (executor == ForkJoinPool.commonPool()) {
            return;
        }
        if (executor.isTerminated()) {
            return;
        }
        // Waits in one-day slices until terminated; the first interrupt escalates to shutdownNow,
        // and later interrupts only resume the wait.
        executor.shutdown();
        boolean interrupted = false;
        while (!executor.isTerminated()) {
            try {
                executor.awaitTermination(1, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                if (!interrupted) {
                    executor.shutdownNow();
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            // The interrupt status is restored so callers still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
    }

    private static void unsupported(Object resource) {
        // 不支持类型兜底：把不支持的资源类型显式失败暴露出来，避免静默吞掉从而制造资源泄漏。
        throw new IllegalArgumentException();
    }
}

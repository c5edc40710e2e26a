/*
 * Exposes the @JavascriptInterface methods to JavaScript in a WebView and forwards each call to
 * the matching Callback method; with a null callback every call does nothing.
 */
package com.elrinor.protectedgallery;

import android.webkit.JavascriptInterface;

/**
 * JS Bridge 把 WebView 内编辑器触发的事件转交给 Java 侧的回调。
 */
public class EditorJsBridge {

    public interface Callback {
        /** JS 请求选择颜色 */
        void onPickColor();
        /** JS 请求选择本地图片 */
        void onPickImage();
        /** JS 请求选择本地音频 */
        void onPickAudio();
        /** JS 请求插入外部链接 */
        void onInsertLink();
        /** JS 请求导出图片，参数为图片数据 */
        void onExportImage(String dataUrl);
        /** JS 端编辑器初始化完毕 */
        void onReady();
    }

    /**
     * Set once at construction and may be null.
     */
    private final Callback cb;

    public EditorJsBridge(Callback cb) {
        this.cb = cb;
    }

    /**
     * WebView calls these methods on a background thread of its own, not the main thread, so
     * Callback implementations that touch views must switch threads.
     */
    @JavascriptInterface
    public void onReady() {
        if (cb != null) cb.onReady();
    }

    @JavascriptInterface
    public void onPickColor() {
        if (cb != null) cb.onPickColor();
    }

    @JavascriptInterface
    public void onPickImage() {
        if (cb != null) cb.onPickImage();
    }

    @JavascriptInterface
    public void onPickAudio() {
        if (cb != null) cb.onPickAudio();
    }

    @JavascriptInterface
    public void onInsertLink() {
        if (cb != null) cb.onInsertLink();
    }

    @JavascriptInterface
    public void onExportImage(String dataUrl) {
        // The data string is passed on unchanged, without any checking.
        if (cb != null) cb.onExportImage(dataUrl);
    }
}

/*
 * 替身（stand-in）：代替应用真实的版本服务器（UpdateConfig.VERSION_CHECK_URL）。
 * 用 JDK 的 HttpServer 在 127.0.0.1 的空闲端口上，按路径提供交给它的文件夹里的文件：
 * 版本 JSON 与 APK 安装包；没有的文件回答 404。运行时把设置 update_version_url 指向 url("version.json")。
 */
package com.elrinor.protectedgallery;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

final class UpdateServer implements AutoCloseable {
    private final File root;
    private final HttpServer server;

    UpdateServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** 文件夹中 name 文件的地址 */
    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private void serve(HttpExchange ex) throws IOException {
        File f = new File(root, ex.getRequestURI().getPath());
        if (!"GET".equals(ex.getRequestMethod()) || !f.isFile()) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", f.getName().endsWith(".json")
                ? "application/json" : "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

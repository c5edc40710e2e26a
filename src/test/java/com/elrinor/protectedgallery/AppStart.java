/*
 * Launches the app exactly as App.launch does and renders the first page's decor view into an
 * ARGB_8888 bitmap at the configured screen size and density. Native graphics mode makes the
 * drawing produce real pixels. The PNG path comes from the screenshot system property, with
 * target/start.png as the fallback, and is printed with the page's class name.
 */
package com.elrinor.protectedgallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 应用的启动入口（README 的启动命令）：在宿主 Robolectric 中按清单解析启动器 Activity，
 * 像系统一样启动它，并把第一个页面截图保存为 target/start.png。
 * 不是测试：名称不以 Test 结尾，mvn test 不会运行它，用 -Dtest=AppStart 启动。
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity first = App.launch();
        View root = first.getWindow().getDecorView();
        // createBitmap throws IllegalArgumentException if either dimension is zero, so this relies
        // on setup inside launch having laid the window out.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("screenshot", "target/start.png"));
        try (FileOutputStream fos = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        System.out.println("Started " + first.getClass().getSimpleName() + ", screenshot: " + out.getAbsolutePath());
    }
}

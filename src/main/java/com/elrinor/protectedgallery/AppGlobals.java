/*
 * Application subclass that keeps the application context for static access. At startup it
 * migrates import defaults, removes legacy cover files, then registers two lifecycle watchers.
 */
package com.elrinor.protectedgallery;

import android.app.Application;
import android.content.Context;

/** 应用全局初始化：在应用启动时执行导入相关默认值迁移，清理旧版 covers 遗留文件，并注册全局生命周期观察。 */
public class AppGlobals extends Application {
  private static Context appContext;

  @Override
  public void onCreate() {
    super.onCreate();
    appContext = getApplicationContext();
    // 迁移导入相关的默认设置
    SettingsUtil.migrateImportDefaults(appContext);
    // 启动时清理遗留的 covers 文件
    ImageUtil.cleanLegacyCoverFiles(appContext);
    // 统一监听 Activity 生命周期：切到后台时停止音频播放并清理本应用的外部临时文件。
    registerActivityLifecycleCallbacks(new AppForegroundWatcher());
    registerActivityLifecycleCallbacks(new FontScaleWatcher());
  }

  /**
   * Returns null until onCreate has run.
   */
  public static Context getContext() {
    return appContext;
  }
}

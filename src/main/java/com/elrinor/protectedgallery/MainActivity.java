/*
 * Hosts five pages in a ViewPager2 and keeps the bottom navigation bar and the pager in step. A
 * tab tap moves the pager without animation, and every page change, whether from a swipe or a tap,
 * checks the matching tab and saves the page index through SettingsUtil. On creation the activity
 * applies the stored night mode before inflating the layout, then restores the saved page, falling
 * back to the first page for out-of-range values. onResume recreates the activity when the night
 * mode setting has changed, and onDestroy deletes temporary decrypted files.
 */
package com.elrinor.protectedgallery;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * 主页面：底部 5 个 Tab —— 图片 / 音频 / 视频 / 文件 / 我的 ——
 * 用 ViewPager2 承载对应的 Fragment，底部 BottomNavigationView 与 ViewPager2 双向联动，
 * 支持手势左右滑动切换。
 */
public class MainActivity extends AppCompatActivity {

    /**
     * These are page indices; the bottom menu's items must appear in the same order because tabs
     * are checked with getItem(position).
     */
    private static final int PAGE_IMAGE = 0;
    private static final int PAGE_AUDIO = 1;
    private static final int PAGE_VIDEO = 2;
    private static final int PAGE_FILE  = 3;
    private static final int PAGE_MINE  = 4;

    private BottomNavigationView bottomNav;
    private ViewPager2 viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 在 setContentView 之前应用夜间模式
        AppCompatDelegate.setDefaultNightMode(mapNightMode(SettingsUtil.getNightMode(this)));
        setContentView(R.layout.activity_main);

        bottomNav = findViewById(R.id.bottomNav);
        viewPager = findViewById(R.id.viewPager);

        viewPager.setAdapter(new NavPagerAdapter(this));

        // An unknown item id returns false, which leaves the tab unchecked and the pager where it
        // was.
        bottomNav.setOnItemSelectedListener(item -> {
            int position = pageOf(item.getItemId());
            if (position < 0) return false;
            // smoothScroll=false：立即切换
            viewPager.setCurrentItem(position, false);
            return true;
        });

        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // 用户手势滑动 / 底部 tab 点击切换都会触发，将底部 tab 与之保持联动，并持久化当前页
                bottomNav.getMenu().getItem(position).setChecked(true);
                // Saving here covers both tab taps and swipes, so the restore below reopens
                // whichever page was shown last.
                SettingsUtil.saveLastNavPage(MainActivity.this, position);
            }
        });

        // 恢复上次首页，并同步底部 tab 选中态
        int lastPage = SettingsUtil.getLastNavPage(this);
        // An invalid stored value, for example -1 or 7, restores the image page.
        if (lastPage < PAGE_IMAGE || lastPage > PAGE_MINE) lastPage = PAGE_IMAGE;
        viewPager.setCurrentItem(lastPage, false);
        // The tab is checked directly here as well, rather than relying on the page callback.
        bottomNav.getMenu().getItem(lastPage).setChecked(true);
    }

    /** 底部 tab id → ViewPager 位置 */
    private int pageOf(int itemId) {
        if (itemId == R.id.nav_image) return PAGE_IMAGE;
        if (itemId == R.id.nav_audio) return PAGE_AUDIO;
        if (itemId == R.id.nav_video) return PAGE_VIDEO;
        if (itemId == R.id.nav_file)  return PAGE_FILE;
        if (itemId == R.id.nav_mine)  return PAGE_MINE;
        return -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.menu_modify_password) {
            Intent intent = new Intent(this, SetPasswordActivity.class);
            intent.putExtra(SetPasswordActivity.EXTRA_MODE, SetPasswordActivity.MODE_ALBUM_PWD); // 修改密码模式
            startActivity(intent);
            return true;
        }
        if (item.getItemId() == R.id.menu_batch_rename) {
            // 批量改名仅对图片页的列表选择生效；否则给出提示
            ImageFragment frag = findImageFragment();
            // Batch rename acts only on an added image page whose isSelectionActive() is true; in
            // every other case only a hint is shown.
            if (frag != null && frag.isSelectionActive()) {
                frag.batchRenameSelected();
            } else {
                Toast.makeText(this, R.string.batch_rename_hint_select, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** 在已添加的 Fragment 里找 ImageFragment，取不到返回 null */
    private ImageFragment findImageFragment() {
        // Only fragments the pager has currently added are scanned, so an image page not among
        // them yields null.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (f instanceof ImageFragment && f.isAdded()) return (ImageFragment) f;
        }
        return null;
    }

    /** 权限在 Activity 上申请：结果交给当前显示的页签（ViewPager2 只让当前页菜单可见） */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment f : getSupportFragmentManager().getFragments())
            if (f.isMenuVisible()) f.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 重新应用状态栏颜色
        SettingsUtil.applyStatusBarColor(this);
        // 夜间模式发生变化时重建界面
        int target = mapNightMode(SettingsUtil.getNightMode(this));
        // The value is compared with the process-wide default so that a change made on another
        // screen is applied on return. recreate() then reloads the resources, and the early return
        // skips the update check, which runs again in the recreated activity's onResume.
        if (AppCompatDelegate.getDefaultNightMode() != target) {
            AppCompatDelegate.setDefaultNightMode(target);
            recreate();
            return;
        }
        // 静默检查新版本
        UpdateManager.checkSilently(this);
    }

    @Override
    protected void onDestroy() {
        // This also runs when recreate() follows a night mode change, so temporary decrypted files
        // never outlive an activity instance.
        super.onDestroy();
        // 清理所有解密临时文件
        AesFileUtil.cleanTempDecryptFiles(this);
    }

    /** 将设置中的夜间模式值映射为 AppCompatDelegate 常量 */
    private static int mapNightMode(int mode) {
        // Any stored value other than light or dark, including unknown ones, follows the system
        // setting.
        switch (mode) {
            case SettingsUtil.NIGHT_LIGHT: return AppCompatDelegate.MODE_NIGHT_NO;
            case SettingsUtil.NIGHT_DARK: return AppCompatDelegate.MODE_NIGHT_YES;
            default: return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
        }
    }

    /** 五个 Tab 对应的 Fragment 适配器。createFragment 按位置返回对应的 Fragment 实例。 */
    private static class NavPagerAdapter extends FragmentStateAdapter {
        NavPagerAdapter(@NonNull FragmentActivity fa) {
            super(fa);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Positions outside the known pages fall back to the image page, the same as
            // PAGE_IMAGE.
            switch (position) {
                case PAGE_AUDIO: return new AudioFragment();
                case PAGE_VIDEO: return new VideoFragment();
                case PAGE_FILE:  return new FileFragment();
                case PAGE_MINE:  return new MineFragment();
                case PAGE_IMAGE:
                default:         return new ImageFragment();
            }
        }

        @Override
        public int getItemCount() {
            // This count must match both the number of page constants and the number of bottom
            // menu items.
            return 5;
        }
    }
}

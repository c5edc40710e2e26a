/*
 * Reads the grid column count and spacing from saved settings. The column count follows the
 * current screen orientation, and the spacing is turned from dp into whole pixels.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 界面工具：网格列数与间距，均取自设置页保存的值。
 */
public final class UIUtil {

    private UIUtil() {
    }

    /** 当前屏幕方向对应的网格列数（横屏 / 竖屏分别设置） */
    public static int getSpanCount(Context context) {
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return SettingsUtil.getGridLandscapeCols(context);
        }
        return SettingsUtil.getGridPortraitCols(context);
    }

    /** 网格间距：设置中的 dp 值换算为像素 */
    public static int getGridSpacingPx(Context context) {
        // Adding 0.5 before the int cast rounds non-negative values to the nearest pixel. For
        // example, 6 dp at density 2.625 gives 15.75 + 0.5 = 16.25, which truncates to 16.
        return (int) (SettingsUtil.getGridSpacingDp(context)
                * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}

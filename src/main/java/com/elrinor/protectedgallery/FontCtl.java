/*
 * Resizes the text of an activity, or of a dialog that is showing. Both entry points walk the
 * window's decor view tree, and for every TextView they convert its current pixel size to sp, let
 * SettingsUtil classify it into a level, and set the size to that level's base size times the
 * user's scale for that level. The new size depends only on the level, not on the exact current
 * size.
 */
package com.elrinor.protectedgallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 对Activity和对话框进行字号处理
 */
public final class FontCtl {
    private FontCtl() {

    }

    /* 对Activity内所有的TextView进行字号处理 */
    public static void apply(Activity activity) {
        if (activity == null) {
            return;
        }

        View root = activity.getWindow().getDecorView();
        // scaledDensity converts px to sp: for example, 42 px at 2.625 is 16 sp.
        float scaledDensity = activity.getResources().getDisplayMetrics().scaledDensity;
        traverse(root, activity, scaledDensity);
    }

    /* 对对话框内的所有TextView进行字号处理 */
    public static void apply(Dialog dialog) {
        // A dialog that is not showing is skipped, so call this after show().
        if (dialog == null || !dialog.isShowing()) {
            return;
        }

        View root = dialog.getWindow().getDecorView();
        Context context = dialog.getContext();
        float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
        traverse(root, context, scaledDensity);
    }

    /* 私有 遍历整个View树，并找出TextView */
    private static void traverse(View view, Context context, float scaledDensity) {
        if (view instanceof TextView) {
            TextView textView = (TextView)view;
            int style = Typeface.NORMAL;
            if (textView.getTypeface() != null) {
                style = textView.getTypeface().getStyle();
            }

            float currentPx = textView.getTextSize();
            // The size is classified in sp so that the same text lands in the same level on any
            // density.
            float currentSp = currentPx / scaledDensity;

            String level = SettingsUtil.classifyFont(currentSp);

            float ratio = SettingsUtil.getFontScale(context, level);
            
            // 获取该等级的基准字号
            float baseSp;
            switch(level) {
                case SettingsUtil.FONT_TITLE: baseSp = SettingsUtil.FONT_BASE_TITLE; break;
                case SettingsUtil.FONT_BODY:  baseSp = SettingsUtil.FONT_BASE_BODY; break;
                case SettingsUtil.FONT_SMALL: baseSp = SettingsUtil.FONT_BASE_SMALL; break;
                // Any level other than title, body or small falls back to the caption base size.
                default:                      baseSp = SettingsUtil.FONT_BASE_CAPTION; break;
            }

            // For example, a ratio of 1.2 makes the text 20% larger than the level's base size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, baseSp * ratio);
        }

        // 如果还是ViewGroup，就继续向下遍历
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            // Recursion is depth-first, so a nested TextView at any depth is reached.
            for (int i = 0; i < group.getChildCount(); i++) {
                traverse(group.getChildAt(i), context, scaledDensity);
            }
        }
    }
}

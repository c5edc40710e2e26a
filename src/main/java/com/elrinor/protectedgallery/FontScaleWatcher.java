/*
 * Resizes every TextView of each resumed Activity to the font-size setting: each view is first set
 * back to the sp size recorded the first time it was seen, and then FontCtl.apply scales it.
 * onActivityResumed installs one global-layout listener per window. That listener repeats the
 * whole pass only when a TextView without a recorded base appears.
 */
package com.elrinor.protectedgallery;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

/**
 * 全局字号：每个 Activity 显示后按设置中的字号比例处理其全部 TextView（FontCtl.apply）。
 * FontCtl 按当前字号分级，重复处理会叠加放大，所以先把每个 TextView 恢复到记录在
 * R.id.tag_font_base_sp 的原始 sp（与 SettingsActivity 的预览相同），再应用比例。
 * 之后加入的视图（ViewPager2 的 Fragment 页、列表项）在布局完成时同样处理；
 * 没有新视图时不做任何改动，避免每次布局都触发新的布局。
 */
public class FontScaleWatcher implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The Boolean tag on the decor view marks that the listener is already installed. It can't
        // be read as a base size, because resetToBase only reads Float tags and only on TextViews.
        if (decor.getTag(R.id.tag_font_base_sp) == null) {
            decor.setTag(R.id.tag_font_base_sp, Boolean.TRUE);
            decor.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
                // After a pass every TextView carries a tag, so the layout caused by resizing
                // finds nothing new and ends here instead of looping.
                if (hasNewTextView(activity.getWindow().getDecorView())) apply(activity);
            });
        }
        // This runs on every resume, so coming back from the settings screen rescales each view
        // from its recorded base rather than from its last scaled size.
        apply(activity);
    }

    private static void apply(Activity activity) {
        resetToBase(activity.getWindow().getDecorView(),
                activity.getResources().getDisplayMetrics().scaledDensity);
        FontCtl.apply(activity);
    }

    private static boolean hasNewTextView(View v) {
        if (v instanceof TextView && v.getTag(R.id.tag_font_base_sp) == null) return true;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasNewTextView(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /** 首次遇到的 TextView 记录原始 sp；已记录的恢复到原始 sp */
    private static void resetToBase(View v, float scaledDensity) {
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            Object base = tv.getTag(R.id.tag_font_base_sp);
            if (base instanceof Float) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, (Float) base);
            } else {
                // On first sight the size is stored as px divided by scaledDensity. For example,
                // 42px at scaledDensity 3.0 is stored as 14f sp, and later passes restore exactly
                // that value.
                tv.setTag(R.id.tag_font_base_sp, tv.getTextSize() / scaledDensity);
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                resetToBase(group.getChildAt(i), scaledDensity);
            }
        }
    }

    @Override public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) { }
    @Override public void onActivityStarted(@NonNull Activity activity) { }
    @Override public void onActivityPaused(@NonNull Activity activity) { }
    @Override public void onActivityStopped(@NonNull Activity activity) { }
    @Override public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) { }
    @Override public void onActivityDestroyed(@NonNull Activity activity) { }
}

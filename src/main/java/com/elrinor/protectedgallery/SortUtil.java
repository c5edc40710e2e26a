/*
 * Sorts lists in place using the stored sort field and order. Names are compared with a Collator
 * for the Chinese locale and times as longs, and the comparator is reversed for descending order.
 * Collections.sort is stable, so items with equal keys keep their prior relative order.
 * sortItemsKeepFirst removes one chosen item, sorts the rest, and puts that item back at index 0.
 */
package com.elrinor.protectedgallery;

import android.content.Context;

import java.io.File;
import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * 统一排序工具。
 * 按时间：lastModified；按名称：使用中文 Collator 比较。
 */
public class SortUtil {

    /**
     * Created once and reused for every name comparison.
     */
    private static final Collator CN_COLLATOR = Collator.getInstance(Locale.CHINESE);

    /** 对 File 列表排序 */
    public static void sortFiles(Context context, List<File> files) {
        // A null or empty list returns before any settings are read.
        if (files == null || files.isEmpty()) return;
        Comparator<File> cmp;
        if (SettingsUtil.SORT_FIELD_NAME.equals(SettingsUtil.getSortField(context))) {
            cmp = (a, b) -> CN_COLLATOR.compare(a.getName(), b.getName());
        } else {
            // File.lastModified returns 0 for a missing file, so such files sort as oldest.
            cmp = Comparator.comparingLong(File::lastModified);
        }
        // Stored order defaults to descending, so newest or Z-A comes first unless ascending was
        // chosen.
        if (SettingsUtil.SORT_ORDER_DESC.equals(SettingsUtil.getSortOrder(context))) {
            cmp = cmp.reversed();
        }
        // Sorts in place, so the list must be mutable.
        Collections.sort(files, cmp);
    }

    /** 对通用列表排序 */
    public static <T> void sortItems(Context context, List<T> items,
                                     Function<T, String> nameGetter,
                                     Function<T, Long> timeGetter) {
        // A null or empty list returns before any settings are read.
        if (items == null || items.isEmpty()) return;
        Comparator<T> cmp;
        if (SettingsUtil.SORT_FIELD_NAME.equals(SettingsUtil.getSortField(context))) {
            // Null names compare as empty strings, which places them first in ascending order.
            cmp = (a, b) -> CN_COLLATOR.compare(
                    nullToEmpty(nameGetter.apply(a)),
                    nullToEmpty(nameGetter.apply(b)));
        } else {
            // Null times count as 0, so those items sort as oldest: first in ascending order and
            // last in descending order.
            cmp = Comparator.comparingLong(x -> {
                Long t = timeGetter.apply(x);
                return t == null ? 0L : t;
            });
        }
        if (SettingsUtil.SORT_ORDER_DESC.equals(SettingsUtil.getSortOrder(context))) {
            cmp = cmp.reversed();
        }
        Collections.sort(items, cmp);
    }

    /** 排序后把置顶项移到第一位（置顶恒在最前） */
    public static <T> void sortItemsKeepFirst(Context context, List<T> items, T keepFirst,
                                              Function<T, String> nameGetter,
                                              Function<T, Long> timeGetter) {
        if (items == null || items.isEmpty()) return;
        // Found by equals, and only the first occurrence is pinned; an item not in the list leaves
        // idx at -1 and nothing is pinned.
        int idx = keepFirst == null ? -1 : items.indexOf(keepFirst);
        // The pinned item is removed before sorting so it does not take part in the comparison.
        T saved = idx >= 0 ? items.remove(idx) : null;
        sortItems(context, items, nameGetter, timeGetter);
        // Reinserted at index 0 whatever the sort order, so the pinned item always leads the list.
        if (saved != null) items.add(0, saved);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}

/*
 * Shows a single-choice dialog with four sort presets and preselects the one that matches the
 * stored field and order. A tap saves the choice through SettingsUtil, closes the dialog, then
 * calls the listener so the caller can re-sort. Cancel closes the dialog without saving or
 * notifying.
 */
package com.elrinor.protectedgallery;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * 排序对话框：时间从新到旧/从旧到新/名称 Z-A/A-Z 四选一。
 */
public class SortDialog {

    /**
     * Called with no arguments after the new sort is saved; the receiver reads the new values back
     * from SettingsUtil.
     */
    public interface OnApplyListener {
        void onApply();
    }

    public static void show(Context context, OnApplyListener listener) {
        String field = SettingsUtil.getSortField(context);
        String order = SettingsUtil.getSortOrder(context);

        // The item order defines the indexes: indexOf and apply both assume 0 is newest first, 1
        // oldest first, 2 name Z-A and 3 name A-Z.
        CharSequence[] items = {
                context.getString(R.string.sort_desc_time),
                context.getString(R.string.sort_asc_time),
                context.getString(R.string.sort_desc_name),
                context.getString(R.string.sort_asc_name)
        };
        int checked = indexOf(field, order);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.sort_title);
        // which is the tapped item's index, passed straight to apply.
        builder.setSingleChoiceItems(items, checked, (dialog, which) -> {
            apply(context, which);
            dialog.dismiss();
            // The listener runs after the settings are written, so a re-sort here sees the new
            // field and order.
            if (listener != null) listener.onApply();
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Maps the stored pair to an item index, for example name with asc gives 3 and time with desc
     * gives 0.
     */
    private static int indexOf(String field, String order) {
        if (SettingsUtil.SORT_FIELD_NAME.equals(field)) {
            return SettingsUtil.SORT_ORDER_ASC.equals(order) ? 3 : 2;
        }
        return SettingsUtil.SORT_ORDER_ASC.equals(order) ? 1 : 0;
    }

    private static void apply(Context context, int which) {
        switch (which) {
            // The default branch covers index 0 and any unexpected index, saving time descending.
            default:
                SettingsUtil.setSortField(context, SettingsUtil.SORT_FIELD_TIME);
                SettingsUtil.setSortOrder(context, SettingsUtil.SORT_ORDER_DESC);
                break;
            case 1:
                SettingsUtil.setSortField(context, SettingsUtil.SORT_FIELD_TIME);
                SettingsUtil.setSortOrder(context, SettingsUtil.SORT_ORDER_ASC);
                break;
            case 2:
                SettingsUtil.setSortField(context, SettingsUtil.SORT_FIELD_NAME);
                SettingsUtil.setSortOrder(context, SettingsUtil.SORT_ORDER_DESC);
                break;
            case 3:
                SettingsUtil.setSortField(context, SettingsUtil.SORT_FIELD_NAME);
                SettingsUtil.setSortOrder(context, SettingsUtil.SORT_ORDER_ASC);
                break;
        }
    }
}

/*
 * Shows a bottom sheet dialog with one row per supplied action, each a label and a round icon
 * button filled with the action's colour, plus a cancel button. A tap on any row button closes the
 * sheet before that action's listener runs.
 */
package com.elrinor.protectedgallery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

/** 通用底部菜单组件。 支持自定义彩色圆形图标按钮。 提供 Action 模型和 show 方法，点击后自动收起弹框。 */
public class AddActionSheet {

    /**
     * Immutable description of one row; listener may be null, in which case the button only closes
     * the sheet.
     */
    public static class Action {
        public final CharSequence label;
        public final int iconRes;
        public final int circleColor;
        public final View.OnClickListener listener;
        public Action(CharSequence label, int iconRes, int color, View.OnClickListener l) {
            this.label = label; this.iconRes = iconRes; this.circleColor = color; this.listener = l;
        }
    }

    public static void show(Context ctx, Action... actions) {
        BottomSheetDialog dialog = new BottomSheetDialog(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.sheet_add_actions, null);
        LinearLayout container = view.findViewById(R.id.sheetRowsContainer);
        LayoutInflater inflater = LayoutInflater.from(ctx);

        for (Action action : actions) {
            // Inflated against the container without attaching, so the row gets the container's
            // layout params; it is added explicitly at the end of the loop.
            View row = inflater.inflate(R.layout.sheet_add_action_row, container, false);
            ((TextView) row.findViewById(R.id.rowLabel)).setText(action.label);
            ImageButton btn = row.findViewById(R.id.rowButton);
            // A fresh oval drawable per row lets each button carry its own circleColor.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(action.circleColor);
            btn.setBackground(circle);
            btn.setImageResource(action.iconRes);
            // SRC_IN turns every opaque icon pixel white, whatever the icon's own colours, so it
            // stands out on the coloured circle.
            btn.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            // Dismiss comes first, then the listener runs with the clicked button as its view.
            btn.setOnClickListener(v -> { dialog.dismiss(); if (action.listener != null) action.listener.onClick(v); });
            container.addView(row);
        }

        view.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.show();
    }
}

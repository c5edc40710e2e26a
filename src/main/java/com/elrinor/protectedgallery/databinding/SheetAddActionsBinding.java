/*
 * Binds the sheet_add_actions layout, rooted in a LinearLayout, to its Button btnCancel and the
 * LinearLayout sheetRowsContainer. Callers either inflate or pass an existing root to bind. bind
 * checks btnCancel first and sheetRowsContainer second, and throws on the first one it cannot
 * find.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

/**
 * 添加操作弹窗（底部 Sheet）
 *
 * <p>操作行放入 sheetRowsContainer，底部为取消按钮</p>
 */
public final class SheetAddActionsBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * Typed as Button, so the layout must provide a Button or subclass under this id, or the
     * assignment in bind throws ClassCastException.
     */
    @NonNull
    public final Button btnCancel;

    @NonNull
    public final LinearLayout sheetRowsContainer;

    private SheetAddActionsBinding(
        @NonNull LinearLayout rootView,
        @NonNull Button btnCancel,
        @NonNull LinearLayout sheetRowsContainer
    ) {
        this.rootView = rootView;
        this.btnCancel = btnCancel;
        this.sheetRowsContainer = sheetRowsContainer;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetAddActionsBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for inflating without a parent and without attaching.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetAddActionsBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // The inflater never attaches the layout itself, so the returned view is always this
        // layout's root, which bind then casts.
        View root = inflater.inflate(R.layout.sheet_add_actions, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SheetAddActionsBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // A null result from either lookup exits this block with id naming that view, skipping
        // construction.
        missingId: {
            id = R.id.btnCancel;
            Button btnCancel = ViewBindings.findChildViewById(rootView, id);
            if (btnCancel == null) {
                break missingId;
            }

            id = R.id.sheetRowsContainer;
            LinearLayout sheetRowsContainer = ViewBindings.findChildViewById(rootView, id);
            if (sheetRowsContainer == null) {
                break missingId;
            }

            return new SheetAddActionsBinding((LinearLayout) rootView, btnCancel, sheetRowsContainer);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

/*
 * Binds the sheet_add_action_row layout, whose root is a LinearLayout, to its two required
 * children, an ImageButton and a TextView. inflate produces the view tree and hands it to bind.
 * bind looks up rowButton, then rowLabel, and constructs the binding only when both exist.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

/**
 * 添加菜单行模板（图标 + 标签）
 */
public final class SheetAddActionRowBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final ImageButton rowButton;

    @NonNull
    public final TextView rowLabel;

    private SheetAddActionRowBinding(
        @NonNull LinearLayout rootView,
        @NonNull ImageButton rowButton,
        @NonNull TextView rowLabel
    ) {
        this.rootView = rootView;
        this.rowButton = rowButton;
        this.rowLabel = rowLabel;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static SheetAddActionRowBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated row carries no container layout params and stays detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static SheetAddActionRowBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // A supplied parent is used only for layout params at this point. Adding to it happens
        // below, and only when attachToParent is true.
        View root = inflater.inflate(R.layout.sheet_add_action_row, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static SheetAddActionRowBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // If rowButton is missing, rowLabel is never searched and the exception names rowButton,
        // since id still holds its value.
        missingId: {
            id = R.id.rowButton;
            ImageButton rowButton = ViewBindings.findChildViewById(rootView, id);
            if (rowButton == null) {
                break missingId;
            }

            id = R.id.rowLabel;
            TextView rowLabel = ViewBindings.findChildViewById(rootView, id);
            if (rowLabel == null) {
                break missingId;
            }

            // The root must be a LinearLayout, or this cast throws ClassCastException.
            return new SheetAddActionRowBinding((LinearLayout) rootView, rowButton, rowLabel);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

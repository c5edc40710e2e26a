/*
 * Wraps one inflated item_photo_list view tree in an object whose final fields hold its seven
 * required child views, so callers reach them without their own id lookups. Both inflate overloads
 * end in bind. bind finds every child beneath the root before the private constructor runs, so a
 * binding either has all seven views or is never created. bind can also be called alone on a view
 * inflated elsewhere.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

/**
 * 照片列表项
 *
 * <p>显示文件名/大小/日期和可勾选的缩略图</p>
 */
public final class ItemPhotoListBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageView ivCheck;

    @NonNull
    public final ImageView ivNoteBadge;

    @NonNull
    public final ImageView ivThumb;

    @NonNull
    public final TextView tvFileDate;

    @NonNull
    public final TextView tvFileName;

    @NonNull
    public final TextView tvFileSize;

    /**
     * Declared as a plain View, so any view class under this id satisfies the lookup in bind.
     */
    @NonNull
    public final android.view.View vMask;

    private ItemPhotoListBinding(
        @NonNull FrameLayout rootView,
        @NonNull ImageView ivCheck,
        @NonNull ImageView ivNoteBadge,
        @NonNull ImageView ivThumb,
        @NonNull TextView tvFileDate,
        @NonNull TextView tvFileName,
        @NonNull TextView tvFileSize,
        @NonNull android.view.View vMask
    ) {
        this.rootView = rootView;
        this.ivCheck = ivCheck;
        this.ivNoteBadge = ivNoteBadge;
        this.ivThumb = ivThumb;
        this.tvFileDate = tvFileDate;
        this.tvFileName = tvFileName;
        this.tvFileSize = tvFileSize;
        this.vMask = vMask;
    }

    /**
     * Returns the same FrameLayout passed to the constructor, narrowing the View type declared by
     * ViewBinding.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemPhotoListBinding inflate(@NonNull LayoutInflater inflater) {
        // Passes no parent, so the root gets no layout params from a container and is left
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemPhotoListBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here, so inflate returns this layout's root rather than the
        // parent. A given parent only supplies layout params. Attaching, when asked for, happens
        // on the next lines and needs a non-null parent.
        View root = inflater.inflate(R.layout.item_photo_list, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemPhotoListBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // Each step records its id before searching, so a break leaves id set to the first child
        // that was not found. For example, if ivCheck and ivNoteBadge resolve but ivThumb is null,
        // the remaining four lookups are skipped and the message names ivThumb.
        missingId: {
            id = R.id.ivCheck;
            ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
            if (ivCheck == null) {
                break missingId;
            }

            id = R.id.ivNoteBadge;
            ImageView ivNoteBadge = ViewBindings.findChildViewById(rootView, id);
            if (ivNoteBadge == null) {
                break missingId;
            }

            id = R.id.ivThumb;
            ImageView ivThumb = ViewBindings.findChildViewById(rootView, id);
            if (ivThumb == null) {
                break missingId;
            }

            id = R.id.tvFileDate;
            TextView tvFileDate = ViewBindings.findChildViewById(rootView, id);
            if (tvFileDate == null) {
                break missingId;
            }

            id = R.id.tvFileName;
            TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
            if (tvFileName == null) {
                break missingId;
            }

            id = R.id.tvFileSize;
            TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
            if (tvFileSize == null) {
                break missingId;
            }

            id = R.id.vMask;
            android.view.View vMask = ViewBindings.findChildViewById(rootView, id);
            if (vMask == null) {
                break missingId;
            }

            // Throws ClassCastException if rootView is not a FrameLayout, even when all children
            // were found.
            return new ItemPhotoListBinding((FrameLayout) rootView, ivCheck, ivNoteBadge, ivThumb, tvFileDate,
                    tvFileName, tvFileSize, vMask);
        }
        // Converts the numeric id back to its resource name for the error message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

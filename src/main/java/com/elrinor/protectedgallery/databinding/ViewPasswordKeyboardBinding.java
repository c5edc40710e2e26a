/*
 * Binds the view_password_keyboard layout, rooted in a LinearLayout, to fourteen required
 * children: ten FrameLayouts key0 to key9, two FrameLayouts keyIconLeft and keyIconRight, and the
 * two ImageViews ivIconLeft and ivIconRight. inflate builds the tree, and bind resolves all
 * fourteen ids before the private constructor stores them in final fields, so a binding never
 * exists with some keys missing. The frame and the image for each side icon are separate fields,
 * so callers reach both the FrameLayout and the ImageView without walking the hierarchy.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

/**
 * 数字键盘（PIN 输入）
 *
 * <p>0-9 数字键 + 左右两个图标键</p>
 */
public final class ViewPasswordKeyboardBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    /**
     * ivIconLeft and ivIconRight are looked up independently of keyIconLeft and keyIconRight; bind
     * does not check that each image sits inside its frame.
     */
    @NonNull
    public final ImageView ivIconLeft;

    @NonNull
    public final ImageView ivIconRight;

    /**
     * Each digit key is typed as FrameLayout, so the layout must use FrameLayout or a subclass for
     * key0 through key9, or bind throws ClassCastException on assignment.
     */
    @NonNull
    public final FrameLayout key0;

    @NonNull
    public final FrameLayout key1;

    @NonNull
    public final FrameLayout key2;

    @NonNull
    public final FrameLayout key3;

    @NonNull
    public final FrameLayout key4;

    @NonNull
    public final FrameLayout key5;

    @NonNull
    public final FrameLayout key6;

    @NonNull
    public final FrameLayout key7;

    @NonNull
    public final FrameLayout key8;

    @NonNull
    public final FrameLayout key9;

    @NonNull
    public final FrameLayout keyIconLeft;

    @NonNull
    public final FrameLayout keyIconRight;

    /**
     * Takes the fourteen children in the same order bind finds them: image views first, then digit
     * keys, then icon frames. Reordering parameters of the same type would swap fields without any
     * compile error.
     */
    private ViewPasswordKeyboardBinding(
        @NonNull LinearLayout rootView,
        @NonNull ImageView ivIconLeft,
        @NonNull ImageView ivIconRight,
        @NonNull FrameLayout key0,
        @NonNull FrameLayout key1,
        @NonNull FrameLayout key2,
        @NonNull FrameLayout key3,
        @NonNull FrameLayout key4,
        @NonNull FrameLayout key5,
        @NonNull FrameLayout key6,
        @NonNull FrameLayout key7,
        @NonNull FrameLayout key8,
        @NonNull FrameLayout key9,
        @NonNull FrameLayout keyIconLeft,
        @NonNull FrameLayout keyIconRight
    ) {
        this.rootView = rootView;
        this.ivIconLeft = ivIconLeft;
        this.ivIconRight = ivIconRight;
        this.key0 = key0;
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
        this.key4 = key4;
        this.key5 = key5;
        this.key6 = key6;
        this.key7 = key7;
        this.key8 = key8;
        this.key9 = key9;
        this.keyIconLeft = keyIconLeft;
        this.keyIconRight = keyIconRight;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the LinearLayout root, narrowing ViewBinding's View return type.
        return rootView;
    }

    @NonNull
    public static ViewPasswordKeyboardBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent, so no container layout params are applied and the view is
        // left detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ViewPasswordKeyboardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Passing false keeps the inflate result equal to the keyboard root even when a parent is
        // given; the parent then only supplies layout params. attachToParent with a null parent
        // throws at the addView call below.
        View root = inflater.inflate(R.layout.view_password_keyboard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ViewPasswordKeyboardBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // Lookups run ivIconLeft, ivIconRight, then key0 to key9, then the two icon frames. On a
        // layout missing both key3 and key7, the break after key3 leaves id at key3, so only key3
        // is reported.
        missingId: {
            id = R.id.ivIconLeft;
            ImageView ivIconLeft = ViewBindings.findChildViewById(rootView, id);
            if (ivIconLeft == null) {
                break missingId;
            }

            id = R.id.ivIconRight;
            ImageView ivIconRight = ViewBindings.findChildViewById(rootView, id);
            if (ivIconRight == null) {
                break missingId;
            }

            id = R.id.key0;
            // findChildViewById searches the root's descendants, not the root, and yields null
            // when none has the id.
            FrameLayout key0 = ViewBindings.findChildViewById(rootView, id);
            if (key0 == null) {
                break missingId;
            }

            id = R.id.key1;
            FrameLayout key1 = ViewBindings.findChildViewById(rootView, id);
            if (key1 == null) {
                break missingId;
            }

            id = R.id.key2;
            FrameLayout key2 = ViewBindings.findChildViewById(rootView, id);
            if (key2 == null) {
                break missingId;
            }

            id = R.id.key3;
            FrameLayout key3 = ViewBindings.findChildViewById(rootView, id);
            if (key3 == null) {
                break missingId;
            }

            id = R.id.key4;
            FrameLayout key4 = ViewBindings.findChildViewById(rootView, id);
            if (key4 == null) {
                break missingId;
            }

            id = R.id.key5;
            FrameLayout key5 = ViewBindings.findChildViewById(rootView, id);
            if (key5 == null) {
                break missingId;
            }

            id = R.id.key6;
            FrameLayout key6 = ViewBindings.findChildViewById(rootView, id);
            if (key6 == null) {
                break missingId;
            }

            id = R.id.key7;
            FrameLayout key7 = ViewBindings.findChildViewById(rootView, id);
            if (key7 == null) {
                break missingId;
            }

            id = R.id.key8;
            FrameLayout key8 = ViewBindings.findChildViewById(rootView, id);
            if (key8 == null) {
                break missingId;
            }

            id = R.id.key9;
            FrameLayout key9 = ViewBindings.findChildViewById(rootView, id);
            if (key9 == null) {
                break missingId;
            }

            id = R.id.keyIconLeft;
            FrameLayout keyIconLeft = ViewBindings.findChildViewById(rootView, id);
            if (keyIconLeft == null) {
                break missingId;
            }

            id = R.id.keyIconRight;
            FrameLayout keyIconRight = ViewBindings.findChildViewById(rootView, id);
            if (keyIconRight == null) {
                break missingId;
            }

            // Reached only when all fourteen lookups succeed; the cast then requires the root to
            // be a LinearLayout.
            return new ViewPasswordKeyboardBinding((LinearLayout) rootView, ivIconLeft, ivIconRight, key0, key1, key2,
                    key3, key4, key5, key6, key7, key8, key9, keyIconLeft, keyIconRight);
        }
        // getResourceName turns the stored id into its readable resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

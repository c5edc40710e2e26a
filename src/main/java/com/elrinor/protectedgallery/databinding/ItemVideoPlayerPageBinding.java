/*
 * Wraps one inflated item_video_player_page view tree in an object holding twelve required child
 * views: four ImageButtons, two LinearLayouts, a ProgressBar, a SeekBar, two TextViews and two
 * views of project classes. Either inflate overload ends in bind, which resolves all twelve ids in
 * turn beneath the root. bind builds the binding only if none is missing; otherwise it throws for
 * the first absent one. The fields are final and set once, so each binding is tied to exactly one
 * view tree, and a new tree needs a new bind call.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.CenterVideoView;
import com.elrinor.protectedgallery.R;
import com.elrinor.protectedgallery.ZoomFrameLayout;

public final class ItemVideoPlayerPageBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final ImageButton btnFullscreen;

    @NonNull
    public final ImageButton btnLoop;

    @NonNull
    public final ImageButton btnPlayPause;

    @NonNull
    public final ImageButton btnRotate;

    @NonNull
    public final LinearLayout controlBar;

    @NonNull
    public final LinearLayout overlayTop;

    @NonNull
    public final ProgressBar pbLoading;

    @NonNull
    public final SeekBar seekBar;

    @NonNull
    public final TextView tvCurTime;

    @NonNull
    public final TextView tvDurTime;

    /**
     * Typed with a project class, so the layout must declare this id as CenterVideoView or a
     * subclass; any other view under the id makes the assignment in bind throw ClassCastException.
     */
    @NonNull
    public final CenterVideoView videoView;

    /**
     * The same type rule as videoView applies here with ZoomFrameLayout.
     */
    @NonNull
    public final ZoomFrameLayout zoomContainer;

    private ItemVideoPlayerPageBinding(
        @NonNull FrameLayout rootView,
        @NonNull ImageButton btnFullscreen,
        @NonNull ImageButton btnLoop,
        @NonNull ImageButton btnPlayPause,
        @NonNull ImageButton btnRotate,
        @NonNull LinearLayout controlBar,
        @NonNull LinearLayout overlayTop,
        @NonNull ProgressBar pbLoading,
        @NonNull SeekBar seekBar,
        @NonNull TextView tvCurTime,
        @NonNull TextView tvDurTime,
        @NonNull CenterVideoView videoView,
        @NonNull ZoomFrameLayout zoomContainer
    ) {
        this.rootView = rootView;
        this.btnFullscreen = btnFullscreen;
        this.btnLoop = btnLoop;
        this.btnPlayPause = btnPlayPause;
        this.btnRotate = btnRotate;
        this.controlBar = controlBar;
        this.overlayTop = overlayTop;
        this.pbLoading = pbLoading;
        this.seekBar = seekBar;
        this.tvCurTime = tvCurTime;
        this.tvDurTime = tvDurTime;
        this.videoView = videoView;
        this.zoomContainer = zoomContainer;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        // Hands back the FrameLayout that bind cast from its argument.
        return rootView;
    }

    @NonNull
    public static ItemVideoPlayerPageBinding inflate(@NonNull LayoutInflater inflater) {
        // Equivalent to the three-argument form with a null parent and no attaching, so the root
        // gets no layout params from a container.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemVideoPlayerPageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with attachToRoot false keeps the returned view as this layout's own root,
        // which bind needs. The parent only lends its layout params here.
        View root = inflater.inflate(R.layout.item_video_player_page, parent, false);
        if (attachToParent) {
            // Attaching by hand needs a non-null parent; a null parent with attachToParent true
            // throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemVideoPlayerPageBinding bind(@NonNull View rootView) {
        // The body of this method is generated in a way you would not otherwise write.
        // This is done to optimize the compiled bytecode for size and performance.
        int id;
        // The labeled block lets any failed lookup jump straight to the throw below, with id still
        // holding the id it was searching for. For example, a missing seekBar stops the search
        // after seven successful lookups and reports seekBar, even if later ids are missing too.
        missingId: {
            id = R.id.btnFullscreen;
            // findChildViewById searches beneath rootView, not rootView itself, and returns null
            // when no descendant carries the id.
            ImageButton btnFullscreen = ViewBindings.findChildViewById(rootView, id);
            if (btnFullscreen == null) {
                break missingId;
            }

            id = R.id.btnLoop;
            ImageButton btnLoop = ViewBindings.findChildViewById(rootView, id);
            if (btnLoop == null) {
                break missingId;
            }

            id = R.id.btnPlayPause;
            ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
            if (btnPlayPause == null) {
                break missingId;
            }

            id = R.id.btnRotate;
            ImageButton btnRotate = ViewBindings.findChildViewById(rootView, id);
            if (btnRotate == null) {
                break missingId;
            }

            id = R.id.controlBar;
            LinearLayout controlBar = ViewBindings.findChildViewById(rootView, id);
            if (controlBar == null) {
                break missingId;
            }

            id = R.id.overlayTop;
            LinearLayout overlayTop = ViewBindings.findChildViewById(rootView, id);
            if (overlayTop == null) {
                break missingId;
            }

            id = R.id.pbLoading;
            ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
            if (pbLoading == null) {
                break missingId;
            }

            id = R.id.seekBar;
            SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
            if (seekBar == null) {
                break missingId;
            }

            id = R.id.tvCurTime;
            TextView tvCurTime = ViewBindings.findChildViewById(rootView, id);
            if (tvCurTime == null) {
                break missingId;
            }

            id = R.id.tvDurTime;
            TextView tvDurTime = ViewBindings.findChildViewById(rootView, id);
            if (tvDurTime == null) {
                break missingId;
            }

            id = R.id.videoView;
            CenterVideoView videoView = ViewBindings.findChildViewById(rootView, id);
            if (videoView == null) {
                break missingId;
            }

            id = R.id.zoomContainer;
            ZoomFrameLayout zoomContainer = ViewBindings.findChildViewById(rootView, id);
            if (zoomContainer == null) {
                break missingId;
            }

            // The FrameLayout cast runs only after every child is found, so a root of another type
            // fails with ClassCastException rather than the missing-view message.
            return new ItemVideoPlayerPageBinding((FrameLayout) rootView, btnFullscreen, btnLoop, btnPlayPause,
                    btnRotate, controlBar, overlayTop, pbLoading, seekBar, tvCurTime, tvDurTime, videoView,
                    zoomContainer);
        }
        String missingId = rootView.getResources().getResourceName(id);
        // The message carries the resolved resource name of the first missing id.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}

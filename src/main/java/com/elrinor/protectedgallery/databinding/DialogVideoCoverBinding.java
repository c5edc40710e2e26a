/*
 * Binds R.layout.dialog_video_cover: a LinearLayout root containing a Button, an ImageButton, a
 * VideoView, a SeekBar and two TextViews. inflate builds the tree and forwards it to bind, which
 * looks the six children up in field order and throws at the first absent one, naming it by
 * resource name. Since the constructor is private, a returned binding always holds all six child
 * views.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

/**
 * Dialog 视频封面帧选择
 */
public final class DialogVideoCoverBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnCapture;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final VideoView coverVideo;

  @NonNull
  public final SeekBar seekCover;

  @NonNull
  public final TextView tvCurTime;

  @NonNull
  public final TextView tvDurTime;

  private DialogVideoCoverBinding(@NonNull LinearLayout rootView, @NonNull Button btnCapture,
      @NonNull ImageButton btnPlayPause, @NonNull VideoView coverVideo,
      @NonNull SeekBar seekCover, @NonNull TextView tvCurTime, @NonNull TextView tvDurTime) {
    this.rootView = rootView;
    this.btnCapture = btnCapture;
    this.btnPlayPause = btnPlayPause;
    this.coverVideo = coverVideo;
    this.seekCover = seekCover;
    this.tvCurTime = tvCurTime;
    this.tvDurTime = tvDurTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVideoCoverBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is detached and has no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVideoCoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false makes inflate return the layout root; when attachToParent is true the root is
    // added by hand, so parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_video_cover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVideoCoverBinding bind(@NonNull View rootView) {
    int id;
    // id is written before each lookup so a break leaves it on the failed ID; for example, with
    // only seekCover missing, btnCapture, btnPlayPause and coverVideo are found first and id ends
    // as R.id.seekCover.
    missingId: {
      id = R.id.btnCapture;
      Button btnCapture = ViewBindings.findChildViewById(rootView, id);
      if (btnCapture == null) {
        break missingId;
      }

      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.coverVideo;
      VideoView coverVideo = ViewBindings.findChildViewById(rootView, id);
      if (coverVideo == null) {
        break missingId;
      }

      id = R.id.seekCover;
      SeekBar seekCover = ViewBindings.findChildViewById(rootView, id);
      if (seekCover == null) {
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

      // Only reached once all six lookups succeed; the cast requires a LinearLayout root.
      return new DialogVideoCoverBinding((LinearLayout) rootView, btnCapture, btnPlayPause,
          coverVideo, seekCover, tvCurTime, tvDurTime);
    }
    // The message carries the resource name of the stored id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

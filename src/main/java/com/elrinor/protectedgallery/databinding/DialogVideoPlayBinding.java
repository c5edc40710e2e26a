/*
 * Binds R.layout.dialog_video_play: a LinearLayout root containing an ImageButton, a VideoView, a
 * SeekBar and two TextViews. inflate creates the tree and hands it to bind, which resolves the
 * five children in field order and throws on the first missing one. bind is the only caller of the
 * private constructor, so all fields of a returned binding are set.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Dialog 视频播放
 */
public final class DialogVideoPlayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnPlayPause;

  @NonNull
  public final VideoView playVideo;

  @NonNull
  public final SeekBar seekPlay;

  @NonNull
  public final TextView tvCurTime;

  @NonNull
  public final TextView tvDurTime;

  private DialogVideoPlayBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnPlayPause, @NonNull VideoView playVideo,
      @NonNull SeekBar seekPlay, @NonNull TextView tvCurTime, @NonNull TextView tvDurTime) {
    this.rootView = rootView;
    this.btnPlayPause = btnPlayPause;
    this.playVideo = playVideo;
    this.seekPlay = seekPlay;
    this.tvCurTime = tvCurTime;
    this.tvDurTime = tvDurTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogVideoPlayBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent leaves the root detached, with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogVideoPlayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the returned view is the layout root; addView attaches it
    // afterwards and needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_video_play, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogVideoPlayBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup so a break leaves it on the failed ID; if playVideo and
    // tvDurTime were both missing, only playVideo would be reported because the checks stop there.
    missingId: {
      id = R.id.btnPlayPause;
      ImageButton btnPlayPause = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayPause == null) {
        break missingId;
      }

      id = R.id.playVideo;
      VideoView playVideo = ViewBindings.findChildViewById(rootView, id);
      if (playVideo == null) {
        break missingId;
      }

      id = R.id.seekPlay;
      SeekBar seekPlay = ViewBindings.findChildViewById(rootView, id);
      if (seekPlay == null) {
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

      // Reached after all five lookups succeed; the cast needs a LinearLayout root, else it throws
      // ClassCastException.
      return new DialogVideoPlayBinding((LinearLayout) rootView, btnPlayPause, playVideo, seekPlay,
          tvCurTime, tvDurTime);
    }
    // The resource name of id lets the message identify the missing view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

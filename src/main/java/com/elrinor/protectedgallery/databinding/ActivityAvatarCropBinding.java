/*
 * Binds the avatar crop screen's views. inflate loads activity_avatar_crop and bind looks up the
 * action bar, the cancel and confirm text views and the AvatarCropView by ID. The result holds
 * them with the ConstraintLayout root, or bind throws NullPointerException naming the first
 * missing ID. Callers show getRoot and wire the two buttons to the crop view.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.AvatarCropView;
import com.elrinor.protectedgallery.R;

public final class ActivityAvatarCropBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout actionBar;

  @NonNull
  public final TextView btnCropCancel;

  @NonNull
  public final TextView btnCropConfirm;

  @NonNull
  public final AvatarCropView cropView;

  /**
   * Reached only from bind, after all four views have been found.
   */
  private ActivityAvatarCropBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout actionBar, @NonNull TextView btnCropCancel,
      @NonNull TextView btnCropConfirm, @NonNull AvatarCropView cropView) {
    this.rootView = rootView;
    this.actionBar = actionBar;
    this.btnCropCancel = btnCropCancel;
    this.btnCropConfirm = btnCropConfirm;
    this.cropView = cropView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAvatarCropBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAvatarCropBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only provides layout params during inflation; the view is added to it manually
    // and only when attachToParent is true, which then requires a non-null parent.
    View root = inflater.inflate(R.layout.activity_avatar_crop, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAvatarCropBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Each lookup first stores its ID in id, so a break leaves id pointing at the missing view.
      id = R.id.actionBar;
      LinearLayout actionBar = ViewBindings.findChildViewById(rootView, id);
      if (actionBar == null) {
        break missingId;
      }

      id = R.id.btnCropCancel;
      TextView btnCropCancel = ViewBindings.findChildViewById(rootView, id);
      if (btnCropCancel == null) {
        break missingId;
      }

      id = R.id.btnCropConfirm;
      TextView btnCropConfirm = ViewBindings.findChildViewById(rootView, id);
      if (btnCropConfirm == null) {
        break missingId;
      }

      id = R.id.cropView;
      AvatarCropView cropView = ViewBindings.findChildViewById(rootView, id);
      if (cropView == null) {
        break missingId;
      }

      // The root must be a ConstraintLayout for this cast to succeed.
      return new ActivityAvatarCropBinding((ConstraintLayout) rootView, actionBar, btnCropCancel,
          btnCropConfirm, cropView);
    }
    // The resource name makes the error message readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

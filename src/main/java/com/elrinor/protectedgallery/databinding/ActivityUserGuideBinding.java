/*
 * Binds the user guide layout's root, its back ImageView and a LinearLayout named
 * guideBlockContainer. inflate builds R.layout.activity_user_guide and passes it to bind. bind
 * looks up both ids in order and throws a NullPointerException naming the first one it cannot
 * find.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

public final class ActivityUserGuideBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  /**
   * Declared as LinearLayout, so callers can add child views to it at run time. The layout must
   * use a LinearLayout or a subclass for this id.
   */
  @NonNull
  public final LinearLayout guideBlockContainer;

  private ActivityUserGuideBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull LinearLayout guideBlockContainer) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.guideBlockContainer = guideBlockContainer;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityUserGuideBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityUserGuideBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_user_guide, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * The view passed in must itself be a LinearLayout, since the cast below would otherwise fail
   * with ClassCastException.
   */
  @NonNull
  public static ActivityUserGuideBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.guideBlockContainer;
      LinearLayout guideBlockContainer = ViewBindings.findChildViewById(rootView, id);
      if (guideBlockContainer == null) {
        break missingId;
      }

      return new ActivityUserGuideBinding((LinearLayout) rootView, btnBack, guideBlockContainer);
    }
    // If btnBack is present but guideBlockContainer is not, id still holds
    // R.id.guideBlockContainer, and its resource name ends the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_image_page layout's FrameLayout root to its two children, a ZoomImageView and a
 * ProgressBar. inflate builds the tree and delegates to bind, and bind checks both children before
 * creating the instance, so neither field is null.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;
import com.elrinor.protectedgallery.ZoomImageView;

public final class ItemImagePageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as the app's own ZoomImageView; if the view with this ID has another class, the
   * assignment in bind throws ClassCastException.
   */
  @NonNull
  public final ZoomImageView ivZoom;

  @NonNull
  public final ProgressBar pbLoading;

  private ItemImagePageBinding(@NonNull FrameLayout rootView, @NonNull ZoomImageView ivZoom,
      @NonNull ProgressBar pbLoading) {
    this.rootView = rootView;
    this.ivZoom = ivZoom;
    this.pbLoading = pbLoading;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemImagePageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attachment is kept out of LayoutInflater so it returns the new root rather than the parent;
   * addView attaches afterwards when asked.
   */
  @NonNull
  public static ItemImagePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_image_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming ivZoom or pbLoading, whichever is found missing first.
   */
  @NonNull
  public static ItemImagePageBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.ivZoom;
      ZoomImageView ivZoom = ViewBindings.findChildViewById(rootView, id);
      if (ivZoom == null) {
        break missingId;
      }

      id = R.id.pbLoading;
      ProgressBar pbLoading = ViewBindings.findChildViewById(rootView, id);
      if (pbLoading == null) {
        break missingId;
      }

      return new ItemImagePageBinding((FrameLayout) rootView, ivZoom, pbLoading);
    }
    // id is the last ID tried, which is the one missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

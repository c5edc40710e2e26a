/*
 * Provides typed references to the five children of the item_folder_row layout and its FrameLayout
 * root. inflate creates the layout and delegates to bind, and bind verifies each required child
 * before calling the private constructor. A binding therefore always holds a complete set of
 * non-null views, which are fixed after construction.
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

public final class ItemFolderRowBinding implements ViewBinding {
  /**
   * Private root, returned by getRoot as a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView btnRowMenu;

  @NonNull
  public final ImageView ivRowCover;

  @NonNull
  public final ImageView ivRowIcon;

  @NonNull
  public final TextView tvRowName;

  @NonNull
  public final TextView tvRowSub;

  /**
   * Stores what bind resolved; it is never called with missing views.
   */
  private ItemFolderRowBinding(@NonNull FrameLayout rootView, @NonNull ImageView btnRowMenu,
      @NonNull ImageView ivRowCover, @NonNull ImageView ivRowIcon, @NonNull TextView tvRowName,
      @NonNull TextView tvRowSub) {
    this.rootView = rootView;
    this.btnRowMenu = btnRowMenu;
    this.ivRowCover = ivRowCover;
    this.ivRowIcon = ivRowIcon;
    this.tvRowName = tvRowName;
    this.tvRowSub = tvRowSub;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Convenience form that inflates without a parent and without attaching.
   */
  @NonNull
  public static ItemFolderRowBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passing false to LayoutInflater keeps the returned view as this layout's root, which bind then
   * casts; attachment happens through a separate addView when attachToParent is true.
   */
  @NonNull
  public static ItemFolderRowBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_folder_row, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Checks btnRowMenu, ivRowCover, ivRowIcon, tvRowName and tvRowSub in that order, throwing
   * NullPointerException for the first one absent and ClassCastException if the root is not a
   * FrameLayout.
   */
  @NonNull
  public static ItemFolderRowBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.btnRowMenu;
      ImageView btnRowMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnRowMenu == null) {
        break missingId;
      }

      id = R.id.ivRowCover;
      ImageView ivRowCover = ViewBindings.findChildViewById(rootView, id);
      if (ivRowCover == null) {
        break missingId;
      }

      id = R.id.ivRowIcon;
      ImageView ivRowIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivRowIcon == null) {
        break missingId;
      }

      id = R.id.tvRowName;
      TextView tvRowName = ViewBindings.findChildViewById(rootView, id);
      if (tvRowName == null) {
        break missingId;
      }

      id = R.id.tvRowSub;
      TextView tvRowSub = ViewBindings.findChildViewById(rootView, id);
      if (tvRowSub == null) {
        break missingId;
      }

      return new ItemFolderRowBinding((FrameLayout) rootView, btnRowMenu, ivRowCover, ivRowIcon,
          tvRowName, tvRowSub);
    }
    // Reports only the ID of the lookup that failed, so it names a single missing view even when
    // several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Gives typed access to the two children of the item_folder layout, an icon and a name label,
 * under a LinearLayout root. inflate creates the view tree and delegates to bind, and bind checks
 * both children in order before building the instance, so neither field is ever null.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

public final class ItemFolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivFolderIcon;

  @NonNull
  public final TextView tvFolderName;

  /**
   * Private so that instances only come from bind, which has already checked both views.
   */
  private ItemFolderBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivFolderIcon,
      @NonNull TextView tvFolderName) {
    this.rootView = rootView;
    this.ivFolderIcon = ivFolderIcon;
    this.tvFolderName = tvFolderName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * LayoutInflater is not asked to attach because it would then return the parent; parent is
   * passed only for layout params, and addView attaches the root afterwards when requested.
   */
  @NonNull
  public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_folder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * If ivFolderIcon is absent, the lookup for tvFolderName is never made and the error names
   * ivFolderIcon.
   */
  @NonNull
  public static ItemFolderBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.ivFolderIcon;
      ImageView ivFolderIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivFolderIcon == null) {
        break missingId;
      }

      id = R.id.tvFolderName;
      TextView tvFolderName = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderName == null) {
        break missingId;
      }

      return new ItemFolderBinding((LinearLayout) rootView, ivFolderIcon, tvFolderName);
    }
    // Builds the message from the resource name of whichever ID failed last.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

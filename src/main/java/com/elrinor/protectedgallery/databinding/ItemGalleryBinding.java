/*
 * Wraps the item_gallery layout, a MaterialCardView holding five required children, in typed
 * fields. inflate builds the tree and hands the root to bind, and bind resolves every child in
 * declaration order before building the instance. Since construction happens only after all
 * lookups succeed, each field is non-null and never reassigned.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.elrinor.protectedgallery.R;

public final class ItemGalleryBinding implements ViewBinding {
  /**
   * Exposed via getRoot; bind casts to MaterialCardView, so another root class fails with
   * ClassCastException.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final ImageView ivNoteBadge;

  @NonNull
  public final ImageView ivThumb;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final View vMask;

  /**
   * Private, so any binding comes from bind with all five views already checked.
   */
  private ItemGalleryBinding(@NonNull MaterialCardView rootView, @NonNull ImageView ivCheck,
      @NonNull ImageView ivNoteBadge, @NonNull ImageView ivThumb, @NonNull TextView tvFileName,
      @NonNull View vMask) {
    this.rootView = rootView;
    this.ivCheck = ivCheck;
    this.ivNoteBadge = ivNoteBadge;
    this.ivThumb = ivThumb;
    this.tvFileName = tvFileName;
    this.vMask = vMask;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGalleryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Attachment is left off in LayoutInflater, which would otherwise return the parent; parent only
   * provides layout params, and addView attaches afterwards if requested.
   */
  @NonNull
  public static ItemGalleryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_gallery, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * A missing child raises NullPointerException naming it; lookups after the first failure are not
   * made.
   */
  @NonNull
  public static ItemGalleryBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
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

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.vMask;
      View vMask = ViewBindings.findChildViewById(rootView, id);
      if (vMask == null) {
        break missingId;
      }

      return new ItemGalleryBinding((MaterialCardView) rootView, ivCheck, ivNoteBadge, ivThumb,
          tvFileName, vMask);
    }
    // Resolves the failed ID to its resource name for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Binds the item_enc_file_grid layout to seven typed child references plus its ConstraintLayout
 * root. inflate builds the layout and forwards the new root to bind, while bind alone resolves the
 * children and raises an error when one is absent. An instance therefore only exists when every
 * required view was found, and its fields never change after construction.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

public final class ItemEncFileGridBinding implements ViewBinding {
  /**
   * Private so callers reach the root through getRoot, which returns it typed as ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final ImageView ivGridIcon;

  @NonNull
  public final ImageView ivNoteBadge;

  @NonNull
  public final TextView tvDuration;

  @NonNull
  public final TextView tvExtBadge;

  @NonNull
  public final TextView tvGridName;

  @NonNull
  public final View vMask;

  /**
   * Stores references found by bind; reachable only from bind.
   */
  private ItemEncFileGridBinding(@NonNull ConstraintLayout rootView, @NonNull ImageView ivCheck,
      @NonNull ImageView ivGridIcon, @NonNull ImageView ivNoteBadge, @NonNull TextView tvDuration,
      @NonNull TextView tvExtBadge, @NonNull TextView tvGridName, @NonNull View vMask) {
    this.rootView = rootView;
    this.ivCheck = ivCheck;
    this.ivGridIcon = ivGridIcon;
    this.ivNoteBadge = ivNoteBadge;
    this.tvDuration = tvDuration;
    this.tvExtBadge = tvExtBadge;
    this.tvGridName = tvGridName;
    this.vMask = vMask;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and no attachment.
   */
  @NonNull
  public static ItemEncFileGridBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflation never attaches directly, since LayoutInflater would then return the parent rather
   * than this layout's root; attachment, when asked for, is a separate addView after inflation.
   */
  @NonNull
  public static ItemEncFileGridBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_enc_file_grid, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Fails with NullPointerException on the first missing child, in field declaration order, and
   * with ClassCastException if the root is not a ConstraintLayout.
   */
  @NonNull
  public static ItemEncFileGridBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.ivCheck;
      ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.ivGridIcon;
      ImageView ivGridIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivGridIcon == null) {
        break missingId;
      }

      id = R.id.ivNoteBadge;
      ImageView ivNoteBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivNoteBadge == null) {
        break missingId;
      }

      id = R.id.tvDuration;
      TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvDuration == null) {
        break missingId;
      }

      id = R.id.tvExtBadge;
      TextView tvExtBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvExtBadge == null) {
        break missingId;
      }

      id = R.id.tvGridName;
      TextView tvGridName = ViewBindings.findChildViewById(rootView, id);
      if (tvGridName == null) {
        break missingId;
      }

      id = R.id.vMask;
      View vMask = ViewBindings.findChildViewById(rootView, id);
      if (vMask == null) {
        break missingId;
      }

      return new ItemEncFileGridBinding((ConstraintLayout) rootView, ivCheck, ivGridIcon,
          ivNoteBadge, tvDuration, tvExtBadge, tvGridName, vMask);
    }
    // Uses the ID left over from the failed lookup, so the message names exactly one missing view
    // even if several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

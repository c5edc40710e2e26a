/*
 * Binds the item_folder_card layout, whose root is a MaterialCardView, to six typed child
 * references. inflate creates the tree and then calls bind, while bind can also wrap a tree
 * created elsewhere. bind looks the children up in declaration order and constructs the binding
 * only when all six exist, so each public field is fixed and non-null for the instance's lifetime.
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

public final class ItemFolderCardBinding implements ViewBinding {
  /**
   * Returned by getRoot; bind casts the inflated root to MaterialCardView, so the layout's top
   * element must be of that class.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Typed ImageView; the lookup's assignment fails with ClassCastException if the view with this
   * ID is of another class.
   */
  @NonNull
  public final ImageView btnFolderMenu;

  @NonNull
  public final View dimMask;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final ImageView ivFolderIcon;

  @NonNull
  public final TextView tvFolderName;

  @NonNull
  public final TextView tvFolderSub;

  /**
   * Only bind constructs instances, once all six lookups have returned non-null views.
   */
  private ItemFolderCardBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageView btnFolderMenu, @NonNull View dimMask, @NonNull ImageView ivCover,
      @NonNull ImageView ivFolderIcon, @NonNull TextView tvFolderName, @NonNull TextView tvFolderSub) {
    this.rootView = rootView;
    this.btnFolderMenu = btnFolderMenu;
    this.dimMask = dimMask;
    this.ivCover = ivCover;
    this.ivFolderIcon = ivFolderIcon;
    this.tvFolderName = tvFolderName;
    this.tvFolderSub = tvFolderSub;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFolderCardBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachment off so the returned view is this layout's own root and not the
   * parent; addView then attaches it when requested.
   */
  @NonNull
  public static ItemFolderCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_folder_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Stops at the first absent child: with dimMask missing, the ivCover and later lookups are
   * skipped and the error names dimMask.
   */
  @NonNull
  public static ItemFolderCardBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.btnFolderMenu;
      ImageView btnFolderMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnFolderMenu == null) {
        break missingId;
      }

      id = R.id.dimMask;
      View dimMask = ViewBindings.findChildViewById(rootView, id);
      if (dimMask == null) {
        break missingId;
      }

      id = R.id.ivCover;
      ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
      if (ivCover == null) {
        break missingId;
      }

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

      id = R.id.tvFolderSub;
      TextView tvFolderSub = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderSub == null) {
        break missingId;
      }

      return new ItemFolderCardBinding((MaterialCardView) rootView, btnFolderMenu, dimMask, ivCover,
          ivFolderIcon, tvFolderName, tvFolderSub);
    }
    // getResourceName turns the failed ID into its full resource name so the message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

/*
 * Holds direct references to the views of the item_enc_file layout so callers can read and set
 * them without repeated lookups. Callers either inflate, which builds the view tree and then hands
 * it to bind, or call bind on a tree that already exists, such as a reused item view. bind casts
 * the root and resolves all nine required children before the private constructor stores them, so
 * every public field is non-null once an instance exists.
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

public final class ItemEncFileBinding implements ViewBinding {
  /**
   * Exposed only through getRoot; typed as FrameLayout because bind casts the root to that class.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final ImageView ivFileIcon;

  @NonNull
  public final ImageView ivNoteBadge;

  @NonNull
  public final TextView tvExtBadge;

  @NonNull
  public final TextView tvFileDate;

  @NonNull
  public final TextView tvFileDuration;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final View vMask;

  /**
   * Called only from bind, after every lookup has succeeded; it does no checks of its own.
   */
  private ItemEncFileBinding(@NonNull FrameLayout rootView, @NonNull ImageView ivCheck,
      @NonNull ImageView ivFileIcon, @NonNull ImageView ivNoteBadge, @NonNull TextView tvExtBadge,
      @NonNull TextView tvFileDate, @NonNull TextView tvFileDuration,
      @NonNull TextView tvFileName, @NonNull TextView tvFileSize, @NonNull View vMask) {
    this.rootView = rootView;
    this.ivCheck = ivCheck;
    this.ivFileIcon = ivFileIcon;
    this.ivNoteBadge = ivNoteBadge;
    this.tvExtBadge = tvExtBadge;
    this.tvFileDate = tvFileDate;
    this.tvFileDuration = tvFileDuration;
    this.tvFileName = tvFileName;
    this.tvFileSize = tvFileSize;
    this.vMask = vMask;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root gets no layout params from a container until the caller adds
   * it somewhere.
   */
  @NonNull
  public static ItemEncFileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * LayoutInflater is always told not to attach, because with attachment it would return the
   * parent instead of the new root, and bind would then search and cast the wrong view. Passing
   * parent still lets the root take its layout params from that container before the optional
   * addView.
   */
  @NonNull
  public static ItemEncFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_enc_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Throws NullPointerException naming the first required child that is absent, and
   * ClassCastException if rootView is not a FrameLayout or a child has a class other than its
   * field's type.
   */
  @NonNull
  public static ItemEncFileBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.ivCheck;
      ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.ivFileIcon;
      ImageView ivFileIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivFileIcon == null) {
        break missingId;
      }

      id = R.id.ivNoteBadge;
      ImageView ivNoteBadge = ViewBindings.findChildViewById(rootView, id);
      if (ivNoteBadge == null) {
        break missingId;
      }

      id = R.id.tvExtBadge;
      TextView tvExtBadge = ViewBindings.findChildViewById(rootView, id);
      if (tvExtBadge == null) {
        break missingId;
      }

      id = R.id.tvFileDate;
      TextView tvFileDate = ViewBindings.findChildViewById(rootView, id);
      if (tvFileDate == null) {
        break missingId;
      }

      id = R.id.tvFileDuration;
      TextView tvFileDuration = ViewBindings.findChildViewById(rootView, id);
      if (tvFileDuration == null) {
        break missingId;
      }

      id = R.id.tvFileName;
      TextView tvFileName = ViewBindings.findChildViewById(rootView, id);
      if (tvFileName == null) {
        break missingId;
      }

      id = R.id.tvFileSize;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.vMask;
      View vMask = ViewBindings.findChildViewById(rootView, id);
      if (vMask == null) {
        break missingId;
      }

      return new ItemEncFileBinding((FrameLayout) rootView, ivCheck, ivFileIcon, ivNoteBadge,
          tvExtBadge, tvFileDate, tvFileDuration, tvFileName, tvFileSize, vMask);
    }
    // id still holds the lookup that failed; if ivNoteBadge is absent, the message carries that
    // ID's full resource name in the package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

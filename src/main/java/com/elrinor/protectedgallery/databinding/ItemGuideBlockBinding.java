/*
 * Binds the item_guide_block layout's three text views and its LinearLayout root. inflate creates
 * the layout and passes the root to bind, which looks up tvDesc, tvIndex and tvTitle in that order
 * and builds the binding only if all three exist. Each field is final and non-null afterwards.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

public final class ItemGuideBlockBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvDesc;

  @NonNull
  public final TextView tvIndex;

  @NonNull
  public final TextView tvTitle;

  /**
   * Reachable only from bind, once all three text views have been found.
   */
  private ItemGuideBlockBinding(@NonNull LinearLayout rootView, @NonNull TextView tvDesc,
      @NonNull TextView tvIndex, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.tvDesc = tvDesc;
    this.tvIndex = tvIndex;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGuideBlockBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * LayoutInflater is not asked to attach, so it returns this layout's root and not the parent;
   * addView performs the attachment separately when requested.
   */
  @NonNull
  public static ItemGuideBlockBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_guide_block, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * With both tvDesc and tvTitle absent, only tvDesc is reported, since the first failed lookup
   * ends the search.
   */
  @NonNull
  public static ItemGuideBlockBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one breaks out to the error below.
    int id;
    missingId: {
      id = R.id.tvDesc;
      TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvDesc == null) {
        break missingId;
      }

      id = R.id.tvIndex;
      TextView tvIndex = ViewBindings.findChildViewById(rootView, id);
      if (tvIndex == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      return new ItemGuideBlockBinding((LinearLayout) rootView, tvDesc, tvIndex, tvTitle);
    }
    // The message carries the full resource name of the one ID that failed.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

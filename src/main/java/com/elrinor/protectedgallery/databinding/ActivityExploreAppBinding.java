/*
 * Binds the explore screen's views: inflate loads activity_explore_app, and bind finds the back
 * icon, the visit button and the site text view by ID. It wraps them with the LinearLayout root. A
 * missing view makes bind throw NullPointerException that names its ID.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

public final class ActivityExploreAppBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final Button btnVisitSite;

  @NonNull
  public final TextView tvSite;

  /**
   * Private constructor, used only by bind after the three views are found.
   */
  private ActivityExploreAppBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull Button btnVisitSite, @NonNull TextView tvSite) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnVisitSite = btnVisitSite;
    this.tvSite = tvSite;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityExploreAppBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExploreAppBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the parent only supplies layout params, then adds the view itself when
    // attachToParent is true, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_explore_app, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExploreAppBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id tracks the current lookup, so after a break it identifies the missing view.
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnVisitSite;
      Button btnVisitSite = ViewBindings.findChildViewById(rootView, id);
      if (btnVisitSite == null) {
        break missingId;
      }

      id = R.id.tvSite;
      TextView tvSite = ViewBindings.findChildViewById(rootView, id);
      if (tvSite == null) {
        break missingId;
      }

      // Requires the layout root to be a LinearLayout for the cast.
      return new ActivityExploreAppBinding((LinearLayout) rootView, btnBack, btnVisitSite, tvSite);
    }
    // Name of the missing ID, used for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

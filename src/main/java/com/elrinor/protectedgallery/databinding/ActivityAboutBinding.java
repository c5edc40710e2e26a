/*
 * Holds typed references to the about screen's views. inflate loads the activity_about layout and
 * passes its root to bind, which looks up six required child views by ID. bind returns them
 * together with the ScrollView root, or throws if any is absent. Callers set getRoot as the
 * content view and then use the public fields.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final LinearLayout featuresContainer;

  @NonNull
  public final TextView tvAboutContact;

  @NonNull
  public final TextView tvAboutCopyright;

  @NonNull
  public final TextView tvAboutVersion;

  @NonNull
  public final LinearLayout usageContainer;

  /**
   * Private, so an instance exists only after bind has found every view.
   */
  private ActivityAboutBinding(@NonNull ScrollView rootView, @NonNull ImageButton btnBack,
      @NonNull LinearLayout featuresContainer, @NonNull TextView tvAboutContact,
      @NonNull TextView tvAboutCopyright, @NonNull TextView tvAboutVersion,
      @NonNull LinearLayout usageContainer) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.featuresContainer = featuresContainer;
    this.tvAboutContact = tvAboutContact;
    this.tvAboutCopyright = tvAboutCopyright;
    this.tvAboutVersion = tvAboutVersion;
    this.usageContainer = usageContainer;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root is inflated standalone and attached nowhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and adds the view afterwards, so the parent only supplies
    // layout params; attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id is set before each lookup, so after a break it holds the ID of the view that was not
      // found.
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.featuresContainer;
      LinearLayout featuresContainer = ViewBindings.findChildViewById(rootView, id);
      if (featuresContainer == null) {
        break missingId;
      }

      id = R.id.tvAboutContact;
      TextView tvAboutContact = ViewBindings.findChildViewById(rootView, id);
      if (tvAboutContact == null) {
        break missingId;
      }

      id = R.id.tvAboutCopyright;
      TextView tvAboutCopyright = ViewBindings.findChildViewById(rootView, id);
      if (tvAboutCopyright == null) {
        break missingId;
      }

      id = R.id.tvAboutVersion;
      TextView tvAboutVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvAboutVersion == null) {
        break missingId;
      }

      id = R.id.usageContainer;
      LinearLayout usageContainer = ViewBindings.findChildViewById(rootView, id);
      if (usageContainer == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ScrollView; any other root type fails here with
      // ClassCastException.
      return new ActivityAboutBinding((ScrollView) rootView, btnBack, featuresContainer,
          tvAboutContact, tvAboutCopyright, tvAboutVersion, usageContainer);
    }
    // Converts the numeric ID to its resource name for the message; a missing view aborts binding
    // instead of yielding a partly filled object.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

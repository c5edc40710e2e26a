/*
 * Binds R.layout.dialog_import_progress: a LinearLayout root with two ProgressBars and three
 * TextViews beneath it. inflate builds the tree and forwards its root to bind, which looks the
 * five children up in field order and throws at the first one absent. Only bind calls the private
 * constructor, so every field of a returned binding is non-null.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

/**
 * Dialog 导入进度
 */
public final class DialogImportProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ProgressBar pbImportBar;

  @NonNull
  public final ProgressBar pbImportSpinner;

  @NonNull
  public final TextView tvImportFile;

  @NonNull
  public final TextView tvImportStatus;

  @NonNull
  public final TextView tvImportTitle;

  private DialogImportProgressBinding(@NonNull LinearLayout rootView,
      @NonNull ProgressBar pbImportBar, @NonNull ProgressBar pbImportSpinner,
      @NonNull TextView tvImportFile, @NonNull TextView tvImportStatus,
      @NonNull TextView tvImportTitle) {
    this.rootView = rootView;
    this.pbImportBar = pbImportBar;
    this.pbImportSpinner = pbImportSpinner;
    this.tvImportFile = tvImportFile;
    this.tvImportStatus = tvImportStatus;
    this.tvImportTitle = tvImportTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogImportProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // Without a parent the root is left detached and carries no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogImportProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false to inflate returns the layout root rather than the parent; attachToParent true
    // is then honoured by addView, which requires parent to be non-null.
    View root = inflater.inflate(R.layout.dialog_import_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogImportProgressBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup first stores its ID in id, so a break out of this block leaves id on the missing
    // view; for example, with pbImportSpinner absent, id ends as R.id.pbImportSpinner and the last
    // three lookups never run.
    missingId: {
      id = R.id.pbImportBar;
      ProgressBar pbImportBar = ViewBindings.findChildViewById(rootView, id);
      if (pbImportBar == null) {
        break missingId;
      }

      id = R.id.pbImportSpinner;
      ProgressBar pbImportSpinner = ViewBindings.findChildViewById(rootView, id);
      if (pbImportSpinner == null) {
        break missingId;
      }

      id = R.id.tvImportFile;
      TextView tvImportFile = ViewBindings.findChildViewById(rootView, id);
      if (tvImportFile == null) {
        break missingId;
      }

      id = R.id.tvImportStatus;
      TextView tvImportStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvImportStatus == null) {
        break missingId;
      }

      id = R.id.tvImportTitle;
      TextView tvImportTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvImportTitle == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed; the cast requires a LinearLayout root.
      return new DialogImportProgressBinding((LinearLayout) rootView, pbImportBar, pbImportSpinner,
          tvImportFile, tvImportStatus, tvImportTitle);
    }
    // The resource name of the stored id makes the message identify the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

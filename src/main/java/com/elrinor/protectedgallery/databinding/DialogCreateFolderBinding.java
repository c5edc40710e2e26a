/*
 * Binds R.layout.dialog_create_folder, a LinearLayout root holding an EditText and a TextView.
 * inflate builds the tree and calls bind, which resolves both children by ID and returns an
 * instance only when both exist; otherwise it throws, naming the first missing view.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

/**
 * Dialog 创建文件夹
 */
public final class DialogCreateFolderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etFolderName;

  @NonNull
  public final TextView tvDialogTitle;

  private DialogCreateFolderBinding(@NonNull LinearLayout rootView, @NonNull EditText etFolderName,
      @NonNull TextView tvDialogTitle) {
    this.rootView = rootView;
    this.etFolderName = etFolderName;
    this.tvDialogTitle = tvDialogTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogCreateFolderBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root stays detached and gets no layout params from one.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogCreateFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the returned view is the layout root; attaching happens through
    // addView and needs a non-null parent.
    View root = inflater.inflate(R.layout.dialog_create_folder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogCreateFolderBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before each lookup so the break leaves it on the failed ID; etFolderName is
    // checked first, so if both are missing only it is reported.
    missingId: {
      id = R.id.etFolderName;
      EditText etFolderName = ViewBindings.findChildViewById(rootView, id);
      if (etFolderName == null) {
        break missingId;
      }

      id = R.id.tvDialogTitle;
      TextView tvDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDialogTitle == null) {
        break missingId;
      }

      // The root must be a LinearLayout or this cast throws ClassCastException.
      return new DialogCreateFolderBinding((LinearLayout) rootView, etFolderName, tvDialogTitle);
    }
    // The message carries the full resource name of the missing ID, e.g.
    // com.elrinor.protectedgallery:id/etFolderName.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}

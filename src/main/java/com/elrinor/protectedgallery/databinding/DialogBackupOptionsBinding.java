/*
 * Wraps R.layout.dialog_backup_options, a LinearLayout root holding one ListView. The inflate
 * overloads create the tree and hand it to bind, the only way to get an instance, which throws if
 * the list is absent.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

/**
 * Dialog 备份选项列表
 */
public final class DialogBackupOptionsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ListView lvBackupOptions;

  private DialogBackupOptionsBinding(@NonNull LinearLayout rootView,
      @NonNull ListView lvBackupOptions) {
    this.rootView = rootView;
    this.lvBackupOptions = lvBackupOptions;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogBackupOptionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogBackupOptionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the layout root; addView below needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.dialog_backup_options, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogBackupOptionsBinding bind(@NonNull View rootView) {
    // With a single required child, the lookup and its failure check sit inline, with no labelled
    // block to track which ID failed.
    int id = R.id.lvBackupOptions;
    ListView lvBackupOptions = ViewBindings.findChildViewById(rootView, id);
    if (lvBackupOptions == null) {
      String missingId = rootView.getResources().getResourceName(id);
      throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    // The cast needs the root to be a LinearLayout.
    return new DialogBackupOptionsBinding((LinearLayout) rootView, lvBackupOptions);
  }
}

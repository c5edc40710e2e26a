/*
 * Binds the backup management screen: inflate loads activity_backup_manage and bind resolves eight
 * required child views by ID. Those views are the back and change-directory icons, the create and
 * restore buttons, the backup RecyclerView and three text views. The binding keeps them with the
 * LinearLayout root. If any ID is absent, bind throws NullPointerException with the resource name
 * instead of returning a partial binding.
 */
package com.elrinor.protectedgallery.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.elrinor.protectedgallery.R;

public final class ActivityBackupManageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final ImageView btnChangeDir;

  @NonNull
  public final AppCompatButton btnCreate;

  @NonNull
  public final AppCompatButton btnRestoreFile;

  @NonNull
  public final RecyclerView rvBackups;

  @NonNull
  public final TextView tvBackupDir;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvTitle;

  /**
   * Private; instances come only from bind, once every field can be filled.
   */
  private ActivityBackupManageBinding(@NonNull LinearLayout rootView, @NonNull ImageView btnBack,
      @NonNull ImageView btnChangeDir, @NonNull AppCompatButton btnCreate,
      @NonNull AppCompatButton btnRestoreFile, @NonNull RecyclerView rvBackups,
      @NonNull TextView tvBackupDir, @NonNull TextView tvEmpty, @NonNull TextView tvTitle) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnChangeDir = btnChangeDir;
    this.btnCreate = btnCreate;
    this.btnRestoreFile = btnRestoreFile;
    this.rvBackups = rvBackups;
    this.tvBackupDir = tvBackupDir;
    this.tvEmpty = tvEmpty;
    this.tvTitle = tvTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBackupManageBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent; nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBackupManageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with attachToRoot false so the parent only supplies layout params, then added
    // explicitly; attachToParent true requires parent to be non-null.
    View root = inflater.inflate(R.layout.activity_backup_manage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBackupManageBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id is overwritten before each lookup, so when a break occurs it still holds the ID that
      // was not found and the message below can name it.
      id = R.id.btnBack;
      ImageView btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnChangeDir;
      ImageView btnChangeDir = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeDir == null) {
        break missingId;
      }

      id = R.id.btnCreate;
      AppCompatButton btnCreate = ViewBindings.findChildViewById(rootView, id);
      if (btnCreate == null) {
        break missingId;
      }

      id = R.id.btnRestoreFile;
      AppCompatButton btnRestoreFile = ViewBindings.findChildViewById(rootView, id);
      if (btnRestoreFile == null) {
        break missingId;
      }

      // The backup list is required like the other views, even when tvEmpty is the view meant to
      // show that there are no items.
      id = R.id.rvBackups;
      RecyclerView rvBackups = ViewBindings.findChildViewById(rootView, id);
      if (rvBackups == null) {
        break missingId;
      }

      id = R.id.tvBackupDir;
      TextView tvBackupDir = ViewBindings.findChildViewById(rootView, id);
      if (tvBackupDir == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // The cast assumes a LinearLayout root and throws ClassCastException for any other root
      // type.
      return new ActivityBackupManageBinding((LinearLayout) rootView, btnBack, btnChangeDir,
          btnCreate, btnRestoreFile, rvBackups, tvBackupDir, tvEmpty, tvTitle);
    }
    // Resolves the failing ID to its name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
